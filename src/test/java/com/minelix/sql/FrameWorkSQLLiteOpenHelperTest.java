/*
 * Runs the app on the database its SQLite helper creates. A product created through createElmt
 * must be found by a fresh load with its name, price and ELEMENTID. A product list item's sizes,
 * position, text size and gravity must survive saveLD followed by loadElmtTypes.
 */
package com.minelix.sql;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.Elmt;
import com.minelix.structural.ListItemFormat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started on the database the helper creates. */
@RunWith(RobolectricTestRunner.class)
public class FrameWorkSQLLiteOpenHelperTest {
	/**
	 * This is the Robolectric application cast to the app's class. Both tests work on its loaded
	 * types and its database.
	 */
	private final FrameWorkApplication app = (FrameWorkApplication) RuntimeEnvironment.getApplication();

	@Test
	public void aCreatedProductIsFoundByAFreshLoad() {
		Elmt product = new Elmt(app.getElmtType("PRODUCT"));
		product.getDataValueofElement("NAME").Value = "Coffee";
		product.getDataValueofElement("PRICE").Value = "3";
		app.createElmt(product, true);
		// Reloading before the read means the product comes back from the table, not from the
		// object just created.
		app.loadElmtTypes();
		List<Elmt> products = app.getAllElmts(app.getElmtType("PRODUCT"));
		assertEquals(1, products.size());
		assertEquals("Coffee", products.get(0).getDataValueofElement("NAME").Value);
		assertEquals("3", products.get(0).getDataValueofElement("PRICE").Value);
		assertEquals(product.getDataValueofElement("ELEMENTID").Value, products.get(0).getDataValueofElement("ELEMENTID").Value);
	}

	@Test
	public void aSavedListKeepsItsSizes() {
		ListItemFormat item = app.getElmtType("PRODUCT").sList.get(0).ListItems.get(0);
		item.LabelHeight = 30;
		item.ValueWidth = 3;
		item.Row = 1;
		item.Column = 2;
		item.TextSize = 20;
		item.Gravity = Gravity.RIGHT;
		item.Width = 4;
		// saveLD stores the type's list formats, and the reload reads them back into new objects
		// whose fields are compared.
		app.saveLD(app.getElmtType("PRODUCT"));
		app.loadElmtTypes();
		ListItemFormat read = app.getElmtType("PRODUCT").sList.get(0).ListItems.get(0);
		assertEquals(30, read.LabelHeight);
		assertEquals(3, read.ValueWidth);
		assertEquals(1, read.Row);
		assertEquals(2, read.Column);
		assertEquals(20, read.TextSize);
		assertEquals(Gravity.RIGHT, read.Gravity);
		assertEquals(4, read.Width);
	}
}
