/*
 * Holds one record as a type tag plus a list of DataValue attributes, and looks values up by tag.
 * A record built from an ElmtType gets a new DataValue for each field definition, with date, hour
 * and reminder fields made as DataValueDateTime, so values set on the record stay apart from the
 * type's definitions. GetCalculatedValue resolves either a local tag or a
 * TypeElement::TagDV::TypeRelation reference through the application's relations, then runs the
 * formula calculator on the field it finds.
 */
package com.minelix.structural;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.util.ArrayList;
import java.util.List;

public class Elmt {
	public int Id;
	public String Type;
	public List<DataValue> Attributes;
	public Boolean isNew;
	public String modification_date;
	public Boolean isOnline;
	public Boolean isEditable;
	public Boolean isLoading = false;
	public int IdPkey;
	

	/**
	 * Builds a shell for an existing record; Attributes stays null here, so callers must fill it
	 * before any lookup by tag.
	 */
	public Elmt(int i, String iType) {
		this.Id = i;
		this.Type = iType;
		this.isNew = false;
		this.isOnline = false;
		this.isEditable = true;
	}
	
	/**
	 * Marks the record new and copies only the definition fields listed below; Value and Id are
	 * left at their defaults.
	 */
	public Elmt(ElmtType eT) {
		this.Type = eT.tag;
		this.isNew = true;
		this.isOnline = false;

		Attributes = new ArrayList<DataValue>();

		int j = 0;
		for (DataValue dv : eT.lDV) {
			DataValue newDV = new DataValue();
			
			// Date, hour and reminder fields need the date-time subclass; every other type uses a
			// plain DataValue.
			if (dv.Type == DataValue.DVDate || dv.Type == DataValue.DVHour || dv.Type == DataValue.DVReminder){
				newDV = new DataValueDateTime();
			}
			
			newDV.Tag = dv.Tag;
			newDV.Type = dv.Type;
			newDV.Label = dv.Label;
			newDV.AllowOwnData = dv.AllowOwnData;
			newDV.ColumnName = dv.ColumnName;
			newDV.DropDown = dv.DropDown;
			newDV.AutoDropDown = dv.AutoDropDown;
			newDV.Mandatory = dv.Mandatory;
			
			Attributes.add(newDV);
			j++;
		}
	}
	
	/**
	 * Linear search on an exact tag match; returns the first hit, or null when no attribute has
	 * that tag.
	 */
	public DataValue getDataValueofElement(String Tag){
		DataValue dv = null;
		
		for (DataValue iDV : Attributes){
			if (iDV.Tag.toString().equals(Tag.toString())){
				dv = iDV;
				break;
			}
		}
		
		return dv;
	}

	public DataValue GetCalculatedValue(String tag, FrameWorkApplication app) {
		//Mettre après l'élément courant, la référence de la DV
		Elmt e = null;
		DataValue dv;
		List<Elmt> lEToDisplay;
		
		// For a reference such as A::B::C, B is the field tag and C the relation; only the first
		// related record is used.
		if (tag.contains("::")){
			//séparer en 3 TypeElement::TagDV::TypeRelation
			String[] sRelation = tag.split("::");
			String s = sRelation[1];
			lEToDisplay = app.getElmtRelation(sRelation[2], this);
			// With no related record, the field comes from a blank record of type A, and e stays
			// null, so no formula is computed for it.
			if (lEToDisplay.size() > 0){
				e = lEToDisplay.get(0);
				dv = e.getDataValueofElement(s);
			}else{
				//traiter le cas à zéro
				dv = (new Elmt(app.getElmtType(sRelation[0]))).getDataValueofElement(s);
			}
		}else{
			//dans l'élment
			e = this;				
			dv = this.getDataValueofElement(tag);
		}
		
		// Formulas are applied only when a concrete record was found, whether this one or a
		// related one.
		if (e != null){		
			dv = Calculator.calculateDVFormula(dv, e, app.getElmtType(e.Type), app);
		}			

		return dv;
	}
    
}
