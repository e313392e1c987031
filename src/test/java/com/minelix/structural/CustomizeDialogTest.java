/*
 * Checks, in a bare Robolectric activity, the minus and plus buttons beside a CustomizeDialog
 * number field. Each press steps the value by one, and a field holding only "." starts again from
 * zero.
 */
package com.minelix.structural;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A7: the minus and plus beside a number field (the low-stock value, sizes, the buttons per row). */
@RunWith(RobolectricTestRunner.class)
public class CustomizeDialogTest {

	@Test
	public void minusAndPlusOnALoneDecimalPointStartAgainFromZeroAndOne() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		EditText quantity = new CustomizeDialog(screen, "Notification", app()).addNumericItem("Quantity", "2.5");
		// The buttons are found by position in the field's parent row: child 0 is pressed as minus
		// and child 2 as plus, so reordering that row breaks this test.
		ViewGroup row = (ViewGroup) quantity.getParent();
		row.getChildAt(0).performClick();
		assertEquals("1.5", quantity.getText().toString());
		// If "." counted as 0, minus would give -1; the expected "0" shows a lone point starts
		// again from zero, and the expected "1" after plus shows the same.
		quantity.setText(".");
		row.getChildAt(0).performClick();
		assertEquals("0", quantity.getText().toString());
		quantity.setText(".");
		row.getChildAt(2).performClick();
		assertEquals("1", quantity.getText().toString());
	}
}
