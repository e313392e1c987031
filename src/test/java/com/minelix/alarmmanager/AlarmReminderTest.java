/*
 * A single test that schedules a reminder for an unsaved ticket, reads the request code and
 * ELEMENTID extra from the shadow alarm manager's pending intent, then cancels the reminder.
 */
package com.minelix.alarmmanager;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.minelix.AppRun;
import com.minelix.structural.Elmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/** U20: the alarm of an element not stored yet, which has no ID, goes under the table's next id. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReminderTest {

	@Test
	public void aNewTicketsAlarmIsSetAndCancelledUnderTheNextId() {
		// One stored ticket makes the asserted next id 2 rather than the first one.
		AppRun.add("INVOICE", "NOTE", "first");
		Elmt ticket = new Elmt(app().getElmtType("INVOICE"));
		ticket.getDataValueofElement("NOTE").Value = "Call Mr Brown";
		AlarmReminder reminder = new AlarmReminder(app(), "2030-05-20 21:30:00", app(), ticket);
		reminder.activateAlarm();
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// The earliest scheduled alarm's operation is the PendingIntent that carries the id, both
		// as request code and as an extra.
		ShadowPendingIntent set = shadowOf(alarms.peekNextScheduledAlarm().operation);
		assertEquals(2, set.getRequestCode());
		assertEquals("2", set.getSavedIntent().getStringExtra("ELEMENTID"));
		// Cancelling must match the same PendingIntent, so no alarm is left.
		reminder.desactivateAlarm();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
