/*
 * Tests Calculator.calculateDVFormula on an entry type built in memory. total() creates a fresh
 * application with an empty CalcCache and defines ID, QUANTITY and PRICE. It adds a SUM field
 * whose formula adds quantity and price, and a TOTAL field with the formula under test, then
 * returns TOTAL's computed value. Results come back as strings with two decimals. A formula that
 * cannot be evaluated yields a value that isNumeric rejects.
 */
package com.minelix.structural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Formulas through calculateDVFormula, on a ticket line type built here (no database needed). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CalculatorTest {

	private static String total(String formula, String quantity, String price) {
		FrameWorkApplication app = new FrameWorkApplication();
		// A new cache on every call, so no cached result carries over from one formula to the
		// next.
		app.CalcCache = new HashMap<String, String>();
		StructuralDataValue sd = new StructuralDataValue(null, null);
		sd.lDV = new ArrayList<DataValue>();
		sd.lDV.add(new DataValue("ID", "entry_id", "ID", DataValue.DVInteger, true));
		sd.lDV.add(new DataValue("QUANTITY", "quantity", "QUANTITY", DataValue.DVNumeric, true));
		sd.lDV.add(new DataValue("PRICE", "price", "PRICE", DataValue.DVFinancial, true));
		DataValue dvSum = new DataValue("SUM", "sum", "SUM", DataValue.DVFinancial, false);
		// SUM's own formula lets TOTAL refer to a computed field.
		dvSum.Formula = "{QUANTITY}+{PRICE}";
		sd.lDV.add(dvSum);
		DataValue dvTotal = new DataValue("TOTAL", "total", "TOTAL", DataValue.DVFinancial, false);
		dvTotal.Formula = formula;
		sd.lDV.add(dvTotal);
		// The type is built directly around the field list, without loading anything from a
		// database.
		ElmtType eT = new ElmtType(1, "ENTRY", null, sd);
		Elmt e = new Elmt(eT);
		e.getDataValueofElement("QUANTITY").Value = quantity;
		e.getDataValueofElement("PRICE").Value = price;
		return Calculator.calculateDVFormula(e.getDataValueofElement("TOTAL"), e, eT, app).Value;
	}

	@Test
	public void precedenceAndParentheses() {
		// Multiplication binds first: 1.5 + 3*2 = 7.50. Parentheses change that: (1.5+3)*2 = 9.00.
		// Division also binds first: 3 - 1.5/2 = 2.25.
		assertEquals("7.50", total("{QUANTITY}+{PRICE}*2", "1.5", "3"));
		assertEquals("9.00", total("({QUANTITY}+{PRICE})*2", "1.5", "3"));
		assertEquals("2.25", total("{PRICE}-{QUANTITY}/2", "1.5", "3"));
		// a field whose own formula is a sum counts as one term
		assertEquals("9.00", total("{SUM}*2", "1.5", "3"));
	}

	@Test
	public void unarySigns() {
		// 3*-1 = -3.00, and 3 - (-1) = 4.00. A leading plus leaves 3*2 = 6.00.
		assertEquals("-3.00", total("{PRICE}*-1", "1", "3"));
		assertEquals("4.00", total("{PRICE}--1", "1", "3"));
		assertEquals("6.00", total("+{PRICE}*2", "1", "3"));
	}

	/**
	 * 0 - (-2*3) = 6.00: the product is formed first, so the quantity's minus sign stays inside
	 * it.
	 */
	@Test
	public void leadingZeroMinusKeepsItsSign() {
		// the ticket line total: a sale of quantity -2 at price 3
		assertEquals("6.00", total("0-{QUANTITY}*{PRICE}", "-2", "3"));
	}

	@Test
	public void formulaThatDoesNotParseGivesNoNumber() {
		// "+*" leaves no operand between the two operators, and division by zero has no result.
		// Both give a value that is not numeric.
		assertFalse(DataValue.isNumeric(total("{PRICE}+*2", "1", "3")));
		assertFalse(DataValue.isNumeric(total("{PRICE}/0", "1", "3")));
	}
}
