package com.minelix.structural.datavalue;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;

import com.minelix.AppRun;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.Elmt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** U20: a reminder set on a new ticket, whose reminder field holds nothing yet. */
@RunWith(RobolectricTestRunner.class)
public class DataValueDateTimeTest {

	@Test
	public void aReminderOnANewTicketIsStoredAndItsAlarmSet() {
		app().setCurrentElmt(new Elmt(app().getElmtType("INVOICE")));
		ReportTab form = Robolectric.buildActivity(ReportTab.class, new Intent(app(), ReportTab.class).putExtra("NEWELMT", "")).setup().get();
		View reminder = form.getWindow().getDecorView().findViewWithTag("REMINDER");
		((ViewGroup) reminder.getParent()).getChildAt(1).performClick();
		AppRun.idle();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AppRun.first(dialog, DatePicker.class).updateDate(2030, 4, 20);
		List<Spinner> spinners = AppRun.all(dialog, Spinner.class);
		spinners.get(spinners.size() - 1).setSelection(1);
		AppRun.click(dialog, "Save");
		AppRun.idle();
		Elmt ticket = app().getCurrentElmt();
		String stored = app().getElmtByIdPkey(ticket.getDataValueofElement("ID").Value, "INVOICE").getDataValueofElement("REMINDER").Value;
		assertTrue(stored, stored.startsWith("2030-05-20 12:00:"));
		assertEquals(1, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
	}
}
