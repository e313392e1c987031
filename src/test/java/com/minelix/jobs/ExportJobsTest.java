/*
 * Drives the app's export paths end to end under Robolectric. It sends a ticket, a product list
 * and a product form through a chooser Intent, writes products to CSV and XML from the tools
 * screen, and sets, fires and cancels a ticket reminder alarm. Every test starts from the fixture
 * built in companyAndProducts: a saved company, one category and two products linked to it. The
 * private helpers walk the view tree to tap or find views by text or class. sent() idles the app
 * and returns the Intent wrapped in the last chooser recorded in AppRun.outside.
 */
package com.minelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.minelix.AppRun;
import com.minelix.alarmmanager.PromptListener;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.ReportDefinition;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** U18 send an element, U19 send a list, U20 reminder alarm, A4 Tools export. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
	/**
	 * Passed to AppRun.start for every register screen this class opens, so all tests act as the
	 * same device.
	 */
	private static final String DEVICE = "5b1e7c9a2d4f6038";
	private FrameWorkApplication app;

	@Before
	public void companyAndProducts() {
		// Runs AsyncTask work inline on the calling thread, so saves, exports and alarm scheduling
		// have finished when a click returns; otherwise assertions would read files and rows that
		// do not exist yet.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Empties the recorded outgoing Intents, so sent() can only see Intents raised by the
		// current test.
		AppRun.outside.clear();
		Activity form = AppRun.start(DEVICE);
		app = (FrameWorkApplication) form.getApplication();
		((EditText) form.getWindow().getDecorView().findViewWithTag("NAME")).setText("Corner Shop");
		AppRun.click(form, "Save");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		// Both products store the category's ID in HASFORTYPE; that link is what later yields
		// "Drinks" in the CSV category column and HASFORTYPE 1 in the tools export.
		AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2.5", "HASFORTYPE", drinks.getDataValueofElement("ID").Value);
		AppRun.add("PRODUCT", "NAME", "Water", "PRICE", "1", "HASFORTYPE", drinks.getDataValueofElement("ID").Value);
	}

	@Test
	public void sendTheTicketAsTextFromTheCashRegister() {
		Activity register = AppRun.start(DEVICE);
		// Tapping Cola twice gives it quantity 2: the body shows it as -2 with 2.5 × 2 = 5.00 €,
		// and Water adds 1.00 € for a total of 6.00 €.
		tap(register.getWindow().getDecorView(), "Cola");
		tap(register.getWindow().getDecorView(), "Cola");
		tap(register.getWindow().getDecorView(), "Water");
		AppRun.menu(register, "Send");
		// The Send menu opens an item chooser; index 0 is plain text and index 2 is the PDF
		// preview.
		ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Text", choice.getItems()[0].toString());
		assertEquals("Preview PDF", choice.getItems()[2].toString());
		choice.clickOnItem(0);
		Intent mail = sent(register);
		assertEquals("Cash Register", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is passed as the message, so a failing match prints the whole ticket text.
		assertTrue(body, body.contains("\nCola  -2  2.5 €  5.00 €  \nWater  -1  1 €  1.00 €  \n"));
		// Nothing has been paid, so the balance equals the total.
		assertTrue(body, body.endsWith("Total: 6.00 €\nPaid: 0 €\nBalance: 6.00 €\n"));
	}

	@Test
	public void sendTheProductListAsCsvFileAndAsText() throws Exception {
		Activity register = AppRun.start(DEVICE);
		AppRun.menu(register, "Go to manager");
		Activity manager = AppRun.follow(register, null);
		tap(manager.getWindow().getDecorView(), "Product");
		Activity list = AppRun.follow(manager, null);
		AppRun.menu(list, "Send");
		// Item 0 of the list's Send dialog attaches a CSV file as EXTRA_STREAM; item 1, used
		// below, sends the same rows as plain text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Uri csv = sent(list).getParcelableExtra(Intent.EXTRA_STREAM);
		// These list rows hold only name and price, with every value followed by a semicolon, the
		// last one included.
		assertEquals("Cola;2.5;\nWater;1;\n", read(new File(csv.getPath())));
		AppRun.menu(list, "Send");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Name: Cola\nPrice: 2.5\n\nName: Water\nPrice: 1\n\n", sent(list).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void anUnlinkedCategoryKeepsItsEmptyCsvColumn() throws Exception {
		// Ice is saved without HASFORTYPE, so no category is linked to it.
		AppRun.add("PRODUCT", "NAME", "Ice", "PRICE", "3");
		ElmtType products = app.getElmtType("PRODUCT");
		ListItemFormat category = new ListItemFormat();
		// A list column given a relation path as its tag; the expected CSV shows it prints the
		// linked category's name.
		category.Tag = "TYPE::NAME::HASFORTYPE";
		products.sList.get(0).ListItems.add(category);
		// The changed list definition is persisted before the list screen is built, so the new
		// screen reads the added column.
		app.saveLD(products);
		Activity list = Robolectric.buildActivity(ElementList.class,
				new Intent(app, ElementList.class).putExtra("ELMTTTAG", "PRODUCT")).setup().get();
		AppRun.menu(list, "Send");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Uri csv = sent(list).getParcelableExtra(Intent.EXTRA_STREAM);
		// Ice keeps an empty field (";;") for the unlinked category instead of losing the column,
		// so every row has the same number of fields.
		assertEquals("Cola;2.5;Drinks;\nWater;1;Drinks;\nIce;3;;\n", read(new File(csv.getPath())));
	}

	@Test
	public void sendAProductFormAsTextAndChooseTheTicketExportStyle() {
		Activity register = AppRun.start(DEVICE);
		// ReportTab is built without extras, so the product it shows is the one made current here.
		app.setCurrentElmt(app.getElmtType("PRODUCT").currentElmts.get(0));
		Activity form = Robolectric.buildActivity(ReportTab.class, new Intent(app, ReportTab.class)).setup().get();
		AppRun.menu(form, "Send");
		// The form text also carries the linked category name and the stock, fields that come from
		// the product's report layout rather than from its list.
		assertEquals("Name: Cola\nPrice: 2.5 €\nName: Drinks\nStock: 0\n", sent(form).getStringExtra(Intent.EXTRA_TEXT));
		ElmtType tickets = app.getElmtType("INVOICE");
		// The invoice export report is cloned under a new tag, which gives the style spinner a
		// second entry at position 1.
		ReportDefinition receipt = ElmtType.getReportDefinition("RF_INVOICE_EXPORT", tickets).clone();
		receipt.Tag = "RF_INVOICE_EXPORT_RECEIPT";
		tickets.lReports.add(receipt);
		AppRun.menu(register, "Export style");
		Dialog style = ShadowDialog.getLatestDialog();
		((Spinner) last(style.getWindow().getDecorView(), Spinner.class)).setSelection(1);
		// Saving with position 1 selected stores the clone's tag as the default export report.
		// loadElmtTypes rereads the types, so the assertion checks the stored value and not the
		// in-memory object.
		AppRun.click(style.getWindow().getDecorView(), "Save");
		app.loadElmtTypes();
		assertEquals("RF_INVOICE_EXPORT_RECEIPT", app.getElmtType("INVOICE").DefaultExportReport);
	}

	@Test
	public void toolsExportWritesProductsAsCsvAndXml() throws Exception {
		Elmt stillWater = app.getElmtType("PRODUCT").currentElmts.get(1);
		// Double quotes in the name test escaping: the CSV doubles each quote inside its quoted
		// field, while the XML leaves them unchanged in element text.
		stillWater.getDataValueofElement("NAME").Value = "Water \"still\"";
		// The renamed product is persisted before the tools screen exports it.
		app.saveElmt(stillWater, "ID", true);
		Activity register = AppRun.start(DEVICE);
		AppRun.menu(register, "Tools");
		Activity tools = AppRun.follow(register, null);
		// ELEMENTID values are read back at run time and spliced into the expected texts, because
		// this test does not set them.
		String cola = app.getElmtByIdPkey("1", "PRODUCT").getDataValueofElement("ELEMENTID").Value;
		String water = stillWater.getDataValueofElement("ELEMENTID").Value;
		String[] files = new String[2];
		// The same export runs twice: format 0 picks CSV and format 1 picks XML in the dialog
		// shown after the type is saved.
		for (int format = 0; format < 2; format++) {
			AppRun.click(tools, "Export");
			Dialog types = ShadowDialog.getLatestDialog();
			Spinner spinner = (Spinner) first(types.getWindow().getDecorView(), Spinner.class);
			// Position 0 of the type spinner must be the product type, which the next line checks.
			spinner.setSelection(0);
			assertEquals("Product", spinner.getSelectedItem().toString());
			AppRun.click(types.getWindow().getDecorView(), "Save");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
			File shared = new File(((Uri) sent(tools).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
			// The shared file must sit in a fixed Export folder under external storage, and a file
			// with the same name and content must exist in the app's files directory.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "CamelDroid/cashregister/Export"), shared.getParentFile());
			files[format] = read(shared);
			assertEquals(files[format], read(new File(app.getFilesDir(), shared.getName())));
		}
		// The CSV header uses display labels and quotes every value. The Category column holds the
		// HASFORTYPE id 1, not the category name.
		assertEquals("\"Id\";\"Element id\";\"Name\";\"Price\";\"Barcode\";\"Photo\";\"Sales tax\";\"Unit\";\"Rating\";\"Category\";\"Stock\";\n"
				+ "\"1\";\"" + cola + "\";\"Cola\";\"2.5\";\"\";\"\";\"\";\"\";\"\";\"1\";\"0\";\n"
				+ "\"2\";\"" + water + "\";\"Water \"\"still\"\"\";\"1\";\"\";\"\";\"\";\"\";\"\";\"1\";\"0\";\n", files[0]);
		// The XML uses column tags as element names and writes empty values as self-closing
		// elements.
		assertEquals("<?xml version='1.0'?><NewDataSet>"
				+ "<ElementDefinition><ID>1</ID><ELEMENTID>" + cola + "</ELEMENTID><NAME>Cola</NAME><PRICE>2.5</PRICE><BARCODE /><PHOTO />"
				+ "<SALESTAX /><UNIT /><RATING /><HASFORTYPE>1</HASFORTYPE><STOCK>0</STOCK></ElementDefinition>"
				+ "<ElementDefinition><ID>2</ID><ELEMENTID>" + water + "</ELEMENTID><NAME>Water \"still\"</NAME><PRICE>1</PRICE><BARCODE /><PHOTO />"
				+ "<SALESTAX /><UNIT /><RATING /><HASFORTYPE>1</HASFORTYPE><STOCK>0</STOCK></ElementDefinition></NewDataSet>", files[1]);
	}

	@Test
	public void reminderOnATicketSetsFiresAndCancelsTheAlarm() throws Exception {
		Activity register = AppRun.start(DEVICE);
		tap(register.getWindow().getDecorView(), "Water");
		// The ticket is opened from its total on the register, which already holds the tapped
		// Water line.
		Activity form = openTicket(register);
		AppRun.menu(form, "Edit");
		Elmt ticket = app.getCurrentElmt();
		((EditText) form.getWindow().getDecorView().findViewWithTag("NOTE")).setText("Call Mr Brown");
		// Choice 1 sets the alarm at the picked time; the note typed above becomes the
		// notification text.
		setReminder(form, 2030, 1);
		String stored = app.getElmtByIdPkey(ticket.getDataValueofElement("ID").Value, "INVOICE").getDataValueofElement("REMINDER").Value;
		// Only the prefix is checked, because the seconds and anything after a '|' are not fixed
		// by the picker.
		assertTrue(stored, stored.startsWith("2030-05-20 21:30:"));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The trigger time must equal the part before '|' parsed with the same pattern in the
		// default time zone, in milliseconds.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stored.split("\\|")[0]).getTime(), alarm.getTriggerAtMs());
		// Firing delivers the alarm's PendingIntent, and the idle call lets the receiver post its
		// notification.
		alarms.fireAlarm(alarm);
		AppRun.idle();
		Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Call Mr Brown", posted.tickerText);
		Intent open = shadowOf(posted.contentIntent).getSavedIntent();
		// The notification's saved Intent starts PromptListener, which must go on to the ticket's
		// ReportTab with that ticket made current.
		Activity shown = AppRun.follow(Robolectric.buildActivity(PromptListener.class, open).setup().get(), null);
		assertTrue(shown instanceof ReportTab);
		assertEquals(ticket.getDataValueofElement("ID").Value, app.getCurrentElmt().getDataValueofElement("ID").Value);
		// Choice 0 on the same form removes the reminder, and with it the scheduled alarm.
		setReminder(form, 2030, 0);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void deletingATicketCancelsItsAlarm() {
		Activity register = AppRun.start(DEVICE);
		tap(register.getWindow().getDecorView(), "Water");
		Activity form = openTicket(register);
		AppRun.menu(form, "Edit");
		setReminder(form, 2030, 1);
		AppRun.click(form, "Save");
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		// Exactly one alarm exists after saving, so the count dropping to zero below comes from
		// the delete.
		assertEquals(1, alarms.getScheduledAlarms().size());
		form = openTicket(register);
		AppRun.menu(form, "Delete");
		// The Delete button inside the confirmation dialog completes the deletion.
		AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** Opens the register's ticket by its total. */
	private Activity openTicket(Activity register) {
		// The ticket total is the first TextView whose text contains the euro sign; the click goes
		// to its parent view.
		View total = first(register.getWindow().getDecorView(), TextView.class, "€");
		((View) total.getParent()).performClick();
		return AppRun.follow(register, null);
	}

	/** Sets the ticket's reminder on 20 May of year at 21:30 with the given choice (0 none, 1 at the time). */
	private void setReminder(Activity form, int year, int choice) {
		// The view at index 1 beside the REMINDER field opens the date, time and choice dialog.
		View reminder = form.getWindow().getDecorView().findViewWithTag("REMINDER");
		((ViewGroup) reminder.getParent()).getChildAt(1).performClick();
		AppRun.idle();
		// updateDate takes a zero-based month, so 4 means May; the reminder choice lives in the
		// dialog's last Spinner.
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((DatePicker) first(dialog, DatePicker.class)).updateDate(year, 4, 20);
		((TimePicker) first(dialog, TimePicker.class)).setCurrentHour(21);
		((TimePicker) first(dialog, TimePicker.class)).setCurrentMinute(30);
		((Spinner) last(dialog, Spinner.class)).setSelection(choice);
		AppRun.click(dialog, "Save");
		// A second idle lets the save task and the alarm change run before the caller asserts.
		AppRun.idle();
	}

	/** Taps the view under v whose label, as the drawn buttons wrap it, reads text. */
	private static boolean tap(View v, String text) {
		// textOf returns null for views without text; those are skipped and only their children
		// are searched.
		String label = AppRun.textOf(v);
		// Line breaks are removed because drawn buttons wrap labels, so a label drawn as "Co\nla"
		// still matches "Cola".
		if (label != null && label.replace("\n", "").equals(text)) {
			// The click goes to the nearest ancestor that has a listener, since the matching text
			// view may not be clickable itself.
			while (!v.hasOnClickListeners())
				v = (View) v.getParent();
			return v.performClick();
		}
		// The search is depth-first in layout order and stops at the first view whose click is
		// performed.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The last view under v of the class, in layout order. */
	private static View last(View v, Class<?> kind) {
		// Later matches overwrite earlier ones, so the result is the last match in depth-first
		// order; v itself is returned only when no descendant matches.
		View found = kind.isInstance(v) ? v : null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View inner = last(((ViewGroup) v).getChildAt(i), kind);
				if (inner != null)
					found = inner;
			}
		return found;
	}

	/** The first view under v of the class (and whose text contains the given part). */
	private static View first(View v, Class<?> kind, String... part) {
		// Only part[0] is used. String.valueOf turns missing text into "null", so a view without
		// text never matches a part such as the euro sign.
		if (kind.isInstance(v) && (part.length == 0 || String.valueOf(AppRun.textOf(v)).contains(part[0])))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = first(((ViewGroup) v).getChildAt(i), kind, part);
				if (found != null)
					return found;
			}
		return null;
	}

	private static String read(File f) throws IOException {
		// The whole file is decoded as UTF-8, which keeps the euro sign and quotes intact for
		// comparison.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/** The Intent the chooser hands to another app. */
	private static Intent sent(Activity a) {
		AppRun.idle();
		AppRun.follow(a, null);
		// The last recorded Intent must be a chooser; the Intent offered to other apps is wrapped
		// inside it as EXTRA_INTENT.
		Intent chooser = AppRun.outside.get(AppRun.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
