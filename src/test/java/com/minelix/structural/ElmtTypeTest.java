package com.minelix.structural;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A5: a product read from an export, its unit (a list of three) given as a number. */
@RunWith(RobolectricTestRunner.class)
public class ElmtTypeTest {

	private static String unit(String value) {
		return app().getElmtType("PRODUCT").createElmtFromXml(
				"<ElementDefinition><NAME>Apple</NAME><UNIT>" + value + "</UNIT></ElementDefinition>", app())
				.getDataValueofElement("UNIT").Value;
	}

	@Test
	public void aNumberOutsideTheDropDownIsKeptAsItIs() {
		// Neither 3 nor -1 is one of the list's three entries, yet both come back unchanged.
		assertEquals("3", unit("3"));
		assertEquals("-1", unit("-1"));
	}
}
