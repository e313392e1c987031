/*
 * Computes the values of formula-backed fields on an Elmt. calculateDVFormula is the entry point
 * and takes one of three routes. "Custom." formulas go to fixed helpers. Formulas containing "::"
 * sum one field over related elements. All other formulas have their {TAG} placeholders expanded
 * recursively by replaceTag. The expanded text is evaluated by calculate for numeric and financial
 * types only. Results are kept in app.CalcCache, which is shared across calls and keyed by type
 * tag plus element ID plus field tag. A cached value is reused instead of recomputing.
 */
package com.minelix.structural;

import com.minelix.custom.Custom;
import com.minelix.externalclass.MathParserTest;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class Calculator {
	
	/**
	 * Recomputes only when the type defines a non-empty formula and the field is empty or may not
	 * keep its own data. Otherwise dv comes back unchanged.
	 */
	public static DataValue calculateDVFormula(DataValue dv,Elmt e, ElmtType eT, FrameWorkApplication app){
	
	if (eT.getDataValue(dv.Tag)!=null&&eT.getDataValue(dv.Tag).Formula!=null)
	if (!eT.getDataValue(dv.Tag).Formula.equals(""))
	if (dv.Value==null||dv.Value.equals("")||!dv.AllowOwnData){
		String orgFormula = eT.getDataValue(dv.Tag).Formula;
		
		if(orgFormula.contains("Custom.")){
			dv.Value=getCustomFormula(e, app,orgFormula);
		
		}else{
				
			// Cache key is a plain concatenation, e.g. type "INV", ID "12" and field "TOTAL" give
			// "INV12TOTAL". The cache is read only when the element has an ID.
			String keyCalcCache= eT.tag + e.getDataValueofElement("ID").Value + dv.Tag;
			
			// Check if it was already calculated
			if (e.getDataValueofElement("ID").Value!=null && app.CalcCache.containsKey(keyCalcCache)){
					dv.Value = app.CalcCache.get(keyCalcCache);
					
				} else {
					
				if (orgFormula.contains("::")) {
					String finalFormula = replaceRelationTag(orgFormula, e, app);
					dv.Value = calculate(finalFormula, dv);
					app.CalcCache.put(keyCalcCache, dv.Value);
				} else {
					String finalFormula = replaceTag(orgFormula, eT, e, app);
	
						dv.Value = calculate(finalFormula, dv);
						// Don't save if the finalFormula = Orgformula
						// Check that the value DISPLAYED is Numeric!
						// If not numeric then the calculation hasn't worked!!!
						if (dv.Value.equals(orgFormula)
								&& !DataValue.isNumeric(dv.Value)) {
							dv.Value = "";
						} else {
							app.CalcCache.put(keyCalcCache, dv.Value);
						}
					}
		
				}
				
		}

	}
		return dv;	
	}
	
	/**
	 * Picks a helper by substring match, with the first match winning. A formula naming none of
	 * them yields "".
	 */
	private static String getCustomFormula(Elmt e, FrameWorkApplication app, String orgFormula){
		String result;
		Custom c = new Custom(app, null, e);
		
		if (orgFormula.contains("Custom.getDateTimeNow"))
		result = 	c.getDateTimeNow(null);

		else if (orgFormula.contains("Custom.getCheckInCheckOut"))
			result = c.getCheckInCheckOut(app.reportTag);
		
		else if (orgFormula.contains("Custom.CompanyId"))
			result = String.valueOf(app.appSettings.CompanyId);
		else if (orgFormula.contains("Custom.getInvoiceAction1"))
			result = c.getInvoiceAction1();
		else
			result = "";
		
		return result;
	}

	/**
	 * Each {TAG} found is replaced in one of three ways. A formula field uses its own value when
	 * allowed, or else its formula expanded recursively in brackets. A plain field uses its value.
	 * An empty plain field uses "0". Formulas must not refer back to themselves, directly or
	 * through others, or the recursion does not end.
	 */
	public static String replaceTag(String formula, ElmtType eT, Elmt e, FrameWorkApplication app){
		String finalFormula = formula;
		String tempFormula;
		if (finalFormula.contains("Custom."))
			finalFormula = getCustomFormula(e, app,finalFormula);
		else {
		
		if (finalFormula.contains("::"))
			finalFormula = "(" + replaceRelationTag(finalFormula, e, app) + ")";
		
		else {
		
		for (DataValue dvS:eT.lDV)
			
			if (finalFormula.contains("{" + dvS.Tag + "}")) 
			{
				if (eT.getDataValue(dvS.Tag).Formula!=null && !eT.getDataValue(dvS.Tag).Formula.equals("")){
				
					if (e.getDataValueofElement(dvS.Tag).Value!=null&&!e.getDataValueofElement(dvS.Tag).Value.equals("")
						&&e.getDataValueofElement(dvS.Tag).AllowOwnData)
						tempFormula = e.getDataValueofElement(dvS.Tag).Value;
					else
					tempFormula = "(" + replaceTag(eT.getDataValue(dvS.Tag).Formula, eT, e, app) + ")";
					// Expanded sub-formulas go in brackets, so {A}*2 with A = "1+2" becomes
					// (1+2)*2.
					finalFormula = finalFormula.replace("{" + dvS.Tag + "}",tempFormula);
				}
				else 
					if (e.getDataValueofElement(dvS.Tag).Value!=null&&!e.getDataValueofElement(dvS.Tag).Value.equals(""))
					finalFormula = finalFormula.replace("{" + dvS.Tag + "}",e.getDataValueofElement(dvS.Tag).Value);
				 else
				finalFormula = finalFormula.replace("{" + dvS.Tag + "}","0");
			}
			System.out.println("result int replace2: "+ finalFormula);
		
		} //else relation 2
		} //else relation	
		return finalFormula;	
	}
	
	/**
	 * Expects "TYPE::FIELD::RELATION". For every related element it adds the field's cached value,
	 * own value or freshly computed formula. The values are joined with "+", e.g. related AMOUNT
	 * values 10 and 20.5 give "10+20.5". A related element with none of these adds nothing.
	 */
	private static String replaceRelationTag(String orgFormula,Elmt e, FrameWorkApplication app){
		
		String finalFormulaRelation,finalFormula="";
	
		String[] sRelation = orgFormula.split("::");
			// 0: tag of the elmtType 1: tag of the field 2: relation
		
		ElmtType eTRelation = app.getElmtType(sRelation[0]);
			//Get the eT of the relation
		
		String tag = sRelation[1];
		
		List<Elmt> eToCalculate =app.getElmtRelation(sRelation[2],e);
		Boolean fxb = true;
			// Use the Relation to define the list of element to calculate
		DataValue dvToCalculate = eTRelation.getDataValue(tag);
		// get the dataValue of the elmt to calculate
		if (eToCalculate.size()>0)			
			for (Elmt eRelation:eToCalculate)
				
				if (fxb&&app.CalcCache.containsKey( eTRelation.tag + eRelation.getDataValueofElement("ID").Value + tag)){
					finalFormula = getTheConcat(finalFormula, app.CalcCache.get( eTRelation.tag + eRelation.getDataValueofElement("ID").Value + tag));
				} else {
					
					if (eRelation.getDataValueofElement(tag).Value!=null&&!eRelation.getDataValueofElement(tag).Value.equals("")&&eRelation.getDataValueofElement(tag).AllowOwnData)
						finalFormula = getTheConcat(finalFormula, eRelation.getDataValueofElement(tag).Value);
					else {
						if (dvToCalculate.Formula!=null&&!dvToCalculate.Formula.equals("")){
							finalFormulaRelation = replaceTag(dvToCalculate.Formula, eTRelation, eRelation, app);
							finalFormulaRelation =  calculate(finalFormulaRelation,dvToCalculate);
						
							finalFormula = getTheConcat(finalFormula, finalFormulaRelation);
							// Stores each related result under that element's own key so later
							// lookups reuse it.
							app.CalcCache.put( eTRelation.tag + eRelation.getDataValueofElement("ID").Value + tag, finalFormulaRelation);	
						}
					}
				}
		// With no terms, a numeric, financial or integer field yields "0" so the enclosing
		// expression stays valid.
		if (finalFormula.equals("")&&(dvToCalculate.Type==DataValue.DVFinancial ||dvToCalculate.Type==DataValue.DVNumeric||dvToCalculate.Type==DataValue.DVInteger))
			
			finalFormula = "0";
		
		return finalFormula;
	}
	
	/**
	 * Joins with "+" only after the first term: "" and "5" give "5", then "5" and "3" give "5+3".
	 */
	private static String  getTheConcat(String formula, String valueToAdd) {
		if (!formula.equals("")) formula = formula + "+";
		formula = formula + valueToAdd;

		return formula;
	}
	
/**
 * Evaluates only numeric and financial types whose text is not already a number. Any other text is
 * returned as given.
 */
private static String calculate(String finalFormula,DataValue dv){	
	if (((dv.Type==DataValue.DVFinancial)||(dv.Type==DataValue.DVNumeric))
			&& !finalFormula.equals("0")&&!DataValue.isNumeric(finalFormula)) {
		
		// Removes zero terms so the parser gets a shorter sum, e.g. "5+0+3" becomes "5+3". A
		// leading zero is dropped after this, its sign kept.
		finalFormula=finalFormula.replace("+0.0+","+");
		finalFormula=finalFormula.replace("+0.0-","-");
		finalFormula=finalFormula.replace("+0+","+");
		finalFormula=finalFormula.replace("+0-","-");
		finalFormula=finalFormula.replace("-0.0+","+");
		finalFormula=finalFormula.replace("-0.0-","-");
		finalFormula=finalFormula.replace("-0+","+");
		finalFormula=finalFormula.replace("-0-","-");
		// Turns leftover "null" or "error" text from missing or failed values into zeros before
		// parsing.
		finalFormula=finalFormula.replace("null","0");
		finalFormula=finalFormula.replace("error","0");
		
		if(finalFormula.startsWith("0+") || finalFormula.startsWith("0-"))
			finalFormula = finalFormula.substring(1);
			try {
				// Parses the cleaned expression and formats the result, e.g. "5+3" becomes "8.00".
				finalFormula = roundTwoDecimals(MathParserTest.processEquation(finalFormula));
			} catch (Exception ex) {
				

				// On a parse failure the exception message is put in front of the formula. The
				// returned text is then not numeric.
				finalFormula = ex.getMessage()+ finalFormula;
			}
	}
	
	return finalFormula;
}

	/**
	 * "#.##" with at least two fraction digits always gives two decimals, e.g. 3.14159 becomes
	 * "3.14" and 5 becomes "5.00". The separator is '.' whatever the device locale.
	 */
	private static String roundTwoDecimals(double d) {
	    DecimalFormat twoDForm = new DecimalFormat("#.##");
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		twoDForm.setMinimumFractionDigits(2);
		twoDForm.setDecimalFormatSymbols(dfs);
	    return twoDForm.format(d);
	}
}
