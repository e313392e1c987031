package com.minelix.structural;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** U8: a list sorted on a field that some elements leave blank. */
@RunWith(RobolectricTestRunner.class)
public class ElmtComparatorTest {

	/** The values, as a list sorted ascending on the PRODUCT field tag holds them. */
	private static String sorted(String tag, String... values) {
		List<Elmt> products = new ArrayList<Elmt>();
		for (String value : values) {
			Elmt e = new Elmt(app().getElmtType("PRODUCT"));
			e.getDataValueofElement(tag).Value = value;
			products.add(e);
		}
		ListDefinition list = new ListDefinition();
		list.SortTag = tag;
		list.SortOrder = 0;
		// The sort works on the list in place, so the same list is read back afterwards.
		list.sortListofElmt(products);
		List<String> out = new ArrayList<String>();
		for (Elmt e : products)
			out.add(e.getDataValueofElement(tag).Value);
		return out.toString();
	}

	@Test
	public void blanksSortFirstInTextAndNumberFields() {
		// Both fields put the empty value first, before every filled one: BARCODE as text, STOCK
		// as a number.
		assertEquals("[, 3, 5]", sorted("BARCODE", "5", "", "3"));
		assertEquals("[, 5, 7]", sorted("STOCK", "7", "", "5"));
	}
}
