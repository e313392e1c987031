/*
 * Checks that the calendar control of a new INVOICE's REMINDER field, which holds no value, opens
 * a dialog containing a DatePicker.
 */
package com.minelix.structural.datavalue;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.minelix.AppRun;
import com.minelix.structural.Elmt;
import com.minelix.structural.ItemFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** U20: the reminder editor of a new ticket, whose reminder holds no value yet. */
@RunWith(RobolectricTestRunner.class)
public class DataValueDateTimeTest {

	@Test
	public void theCalendarOfAReminderWithoutValueOpensTheReminderDialog() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		Elmt ticket = new Elmt(app().getElmtType("INVOICE"));
		LinearLayout row = new LinearLayout(screen);
		// The field's view is built with reportEditability switched on.
		app().reportEditability = true;
		ticket.getDataValueofElement("REMINDER").getView(screen, app(), ticket, row, new ItemFormat());
		((ViewGroup) row.getChildAt(1)).getChildAt(1).performClick();
		AppRun.idle();
		assertNotNull(AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), DatePicker.class));
	}
}
