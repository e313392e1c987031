/*
 * Robolectric tests that reach the cash register as the app does: WelcomePage is set up and the
 * Intent it starts is built into CashRegister. The tests then drive taps, long taps, dialogs and
 * menus on its views. Data is stored beforehand through AppRun.add, starting with a COMPANY
 * element in each test. Results are checked both in the views' texts, mainly the RESULT area's
 * total and balance, and by SQL queries on the app's database. Screens opened from the register
 * are built with AppRun.follow, and back() replays the register's return by hand.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.minelix.AppRun;
import com.minelix.framework.cashregisterlite.AdminToolsActivity;
import com.minelix.framework.cashregisterlite.CashRegister;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.framework.cashregisterlite.SearchTab;
import com.minelix.framework.cashregisterlite.WelcomePage;
import com.minelix.structural.CustomImage;
import com.minelix.structural.Elmt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs U21-U24: the cash register screen, reached from the app's start (a phone-sized screen, 720 px wide). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CashRegisterJobsTest {
	/**
	 * The ID field's string value, used as the SQL parameter and in the expected "id:quantity"
	 * lines.
	 */
	private static String id(Elmt e) {
		return e.getDataValueofElement("ID").Value;
	}

	/** The app's start: WelcomePage, then the CashRegister screen built from the Intent it starts. */
	private ActivityController<CashRegister> start() {
		// Set before WelcomePage is set up, as AppRun.start does, with the same value on every
		// call.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d5e7b8a60");
		Robolectric.buildActivity(WelcomePage.class).setup();
		// Takes one started Intent; the assertion fails the test unless it names CashRegister.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(CashRegister.class.getName(), started.getComponent().getClassName());
		// Building from that Intent gives the register whatever extras WelcomePage put in it; the
		// controller is returned so tests can drive its lifecycle later.
		return Robolectric.buildActivity(CashRegister.class, started).setup();
	}

	/** Closes the screen on top and brings the register back (onRestart). */
	private static void back(Activity top, ActivityController<CashRegister> register) {
		// Robolectric keeps no back stack, so after finishing the top screen the register's return
		// is replayed through its controller, which runs onRestart and onResume.
		top.finish();
		register.pause().stop().restart().resume();
	}

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** The total and balance shown on the register. */
	private static String shown(CashRegister cr) {
		// The list's toString gives the form the tests compare, e.g. "[6.00 €, (3.50 €)]" for a
		// total and a balance.
		return AppRun.texts(screen(cr).findViewWithTag("RESULT")).toString();
	}

	/** The stored lines of a ticket: "product id:quantity". */
	private String lines(Elmt ticket) {
		// Ordered by entry_id_pkey so the list is stable; sold quantities come out negative, e.g.
		// "id:-3", and an empty ticket gives "[]".
		Cursor c = app().database.rawQuery("select hasforentry_id_fkey, quantity from tbl_entry where hasfordocument_id_fkey = ? order by entry_id_pkey", new String[] {id(ticket)});
		List<String> out = new ArrayList<String>();
		while (c.moveToNext())
			out.add(c.getString(0) + ":" + c.getString(1));
		c.close();
		return out.toString();
	}

	private static void longClick(Activity a, String text) {
		View v = AppRun.find(screen(a), text);
		if (v == null)
			throw new AssertionError("no \"" + text + "\": " + AppRun.texts(screen(a)));
		// Long-clicks the found view itself, not a listening parent as AppRun.click does.
		v.performLongClick();
	}

	/** Types n into the quantity box of the open AlertDialog and presses its positive button. */
	private static void enter(String n) {
		// Takes the latest AlertDialog, so it must be called right after the long click that
		// opened it; its first EditText is taken as the quantity box.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		AppRun.first(d.getWindow().getDecorView(), EditText.class).setText(n);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted before the test checks.
		AppRun.idle();
	}

	/** Picks the menu entry titled title from the menu onPrepareOptionsMenu builds (AppRun.menu uses onCreateOptionsMenu). */
	private static void menu(Activity a, String title) {
		Menu m = new RoboMenu(a);
		// A fresh RoboMenu on each call; the titles seen are kept only for the failure message.
		a.onPrepareOptionsMenu(m);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < m.size(); i++) {
			if (title.equals(m.getItem(i).getTitle().toString())) {
				a.onOptionsItemSelected(m.getItem(i));
				return;
			}
			titles.add(m.getItem(i).getTitle().toString());
		}
		throw new AssertionError("no menu \"" + title + "\" in " + titles);
	}

	/** Fills the report's fields (tag, value, ...) and presses its save button. */
	private static void fillAndSave(ReportTab form, String... values) {
		// values must hold tag, value pairs, and each tag must name an EditText on the form.
		for (int i = 0; i < values.length; i += 2)
			((EditText) screen(form).findViewWithTag(values[i])).setText(values[i + 1]);
		// BUTTON_BRIGHT tags the form's save button.
		screen(form).findViewWithTag("BUTTON_BRIGHT").performClick();
	}

	@Test
	public void ringUpASale() {
		AppRun.add("COMPANY", "NAME", "Shop");
		AppRun.add("TYPE", "NAME", "Food");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		Elmt cola = AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2", "BARCODE", "5012345678900", "HASFORTYPE", id(drinks));
		Elmt water = AppRun.add("PRODUCT", "NAME", "Water", "PRICE", "1.5", "HASFORTYPE", id(drinks));
		CashRegister cr = start().get();

		// Products are listed by type; clicking Drinks brings Cola and Water into view.
		AppRun.click(cr, "Drinks");
		// Each click sells one Cola, so two clicks give a line of -2.
		AppRun.click(cr, "Cola");
		AppRun.click(cr, "Cola");
		// A long click on a product asks for a quantity; entering 3 makes the Water line -3.
		longClick(cr, "Water");
		enter("3");
		((ViewGroup) screen(cr).findViewWithTag("RESULT")).getChildAt(0).performClick();
		IntentForResult scan = shadowOf(cr).getNextStartedActivityForResult();
		assertEquals(8, scan.requestCode);
		// Returning Cola's barcode sells one more: Cola goes from -2 to -3, and the total is 3 × 2
		// + 3 × 1.5 = 10.50.
		shadowOf(cr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5012345678900"));
		assertEquals("[" + id(cola) + ":-3, " + id(water) + ":-3]", lines(cr.eTicket));
		assertEquals("[10.50 €]", shown(cr));

		// Line buttons read "quantity \n name"; a plain click on a line takes one back, Cola -3 to
		// -2.
		AppRun.click(cr, "3 \n Cola");
		// On a line, the entered number is taken back: Water -3 + 2 = -1, and the total is 2 × 2 +
		// 1 × 1.5 = 5.50.
		longClick(cr, "3 \n Water");
		enter("2");
		assertEquals("[" + id(cola) + ":-2, " + id(water) + ":-1]", lines(cr.eTicket));
		assertEquals("[5.50 €]", shown(cr));
	}

	@Test
	public void linesAtZeroAreDeletedAndTheTotalFollows() {
		AppRun.add("COMPANY", "NAME", "Shop");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		Elmt cola = AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2", "HASFORTYPE", id(drinks));
		AppRun.add("PRODUCT", "NAME", "Water", "PRICE", "1.5", "HASFORTYPE", id(drinks));
		AppRun.add("PRODUCT", "NAME", "Juice", "PRICE", "3", "HASFORTYPE", id(drinks));
		CashRegister cr = start().get();
		// Lines: Cola 1, Water 2, Juice 1.
		AppRun.click(cr, "Cola");
		AppRun.click(cr, "Water");
		AppRun.click(cr, "Water");
		AppRun.click(cr, "Juice");

		// Taking back Juice's only unit deletes the line instead of keeping it at 0.
		AppRun.click(cr, "1 \n Juice");
		// Taking back 5 from a line of 2 goes past zero, and that line is deleted too.
		longClick(cr, "2 \n Water");
		enter("5");
		assertEquals("[" + id(cola) + ":-1]", lines(cr.eTicket));
		// Only Cola remains: 1 × 2 = 2.00.
		assertEquals("[2.00 €]", shown(cr));
		longClick(cr, "1 \n Cola");
		// The first item of a line's long-click menu removes the line; with no lines, the total
		// shows "0 €", without decimals.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("[]", lines(cr.eTicket));
		assertEquals("[0 €]", shown(cr));
	}

	@Test
	public void ticketsAndPayments() {
		AppRun.add("COMPANY", "NAME", "Shop");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2", "HASFORTYPE", id(drinks));
		ActivityController<CashRegister> register = start();
		CashRegister cr = register.get();
		// Kept to compare identity after a new ticket is started and the old one is reloaded.
		Elmt first = cr.eTicket;
		AppRun.click(cr, "Cola");
		AppRun.click(cr, "Cola");
		AppRun.click(cr, "Cola");

		((View) AppRun.find(screen(cr), "6.00 €").getParent()).performClick();
		ReportTab report = (ReportTab) AppRun.follow(cr, null);
		// The app's current element is the very Elmt the register holds as its ticket.
		assertSame(first, app().getCurrentElmt());
		assertTrue(AppRun.texts(screen(report)).containsAll(Arrays.asList("Ticket", "Cola", "-3", "6.00")));
		back(report, register);

		ViewGroup result = (ViewGroup) screen(cr).findViewWithTag("RESULT");
		// The last child of RESULT opens a payment form.
		result.getChildAt(result.getChildCount() - 1).performClick();
		ReportTab payment = (ReportTab) AppRun.follow(cr, null);
		// Paying 2.5 leaves 6.00 - 2.5 = 3.50, shown in parentheses as the balance.
		fillAndSave(payment, "AMOUNT", "2.5");
		back(payment, register);
		assertEquals("[6.00 €, (3.50 €)]", shown(cr));
		// The payment is stored against the ticket's id, with the amount as typed, "2.5".
		Cursor c = app().database.rawQuery("select amount from tbl_payment where hasforpayment_id_fkey = ?", new String[] {id(first)});
		assertTrue(c.moveToFirst());
		assertEquals("2.5", c.getString(0));
		c.close();

		// Clicks the first clickable CustomImage in layout order, which here starts a new ticket.
		for (View v : views(screen(cr)))
			if (v instanceof CustomImage && v.hasOnClickListeners()) {
				v.performClick();
				break;
			}
		Elmt second = cr.eTicket;
		assertNotSame(first, second);
		assertEquals("[0 €]", shown(cr));
		// The new ticket is empty, and its DATE begins with today's date in yyyy-MM-dd form.
		String date = "" + second.getDataValueofElement("DATE").Value;
		assertTrue(date, date.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
		// A second start of the app reopens this new ticket instead of creating another.
		assertEquals(id(second), id(start().get().eTicket));

		menu(cr, "Load an old ticket");
		ElementList list = (ElementList) AppRun.follow(cr, null);
		ListView lv = list.getListView();
		// Rows that are not Elmt are skipped; performItemClick is given null for the row view.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) instanceof Elmt && id((Elmt) lv.getItemAtPosition(i)).equals(id(first)))
				lv.performItemClick(null, i, i);
		// Picking a row finishes the list with a result, which Robolectric does not deliver
		// itself.
		assertTrue(list.isFinishing());
		// Hands the list's result code and intent to the register, as onActivityResult would
		// receive them.
		shadowOf(cr).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals(id(first), id(cr.eTicket));
		// The reloaded ticket shows its old total and balance again.
		assertEquals("[6.00 €, (3.50 €)]", shown(cr));

		menu(cr, "Go to manager");
		SearchTab manager = (SearchTab) AppRun.follow(cr, null);
		menu(manager, "Go to cash register");
		// Going back to the register from the manager finishes the manager screen.
		assertTrue(manager.isFinishing());
	}

	/**
	 * Every view under v, v first, in depth-first layout order, shown or not.
	 */
	private static List<View> views(View v) {
		List<View> out = new ArrayList<View>();
		out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(views(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void addAndEditCategoriesAndProductsFromTheRegister() {
		AppRun.add("COMPANY", "NAME", "Shop");
		ActivityController<CashRegister> register = start();
		CashRegister cr = register.get();
		// The first "Add" in layout order opens a form for a new type, named Drinks here.
		AppRun.click(cr, "Add");
		ReportTab form = (ReportTab) AppRun.follow(cr, null);
		fillAndSave(form, "NAME", "Drinks");
		back(form, register);
		assertTrue(AppRun.texts(screen(cr)).contains("Drinks"));

		// The product list has its own "Add", so the search is narrowed to the view tagged
		// LISTOFPRODUCT; the new product goes under the shown type, as the final join shows.
		AppRun.find(screen(cr).findViewWithTag("LISTOFPRODUCT"), "Add").performClick();
		form = (ReportTab) AppRun.follow(cr, null);
		fillAndSave(form, "NAME", "Cola", "PRICE", "2");
		back(form, register);
		assertTrue(AppRun.texts(screen(cr)).contains("Cola"));

		longClick(cr, "Cola");
		// The first item of an element's long-click menu opens its edit form.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		form = (ReportTab) AppRun.follow(cr, null);
		fillAndSave(form, "NAME", "Coke");
		back(form, register);
		longClick(cr, "Drinks");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		form = (ReportTab) AppRun.follow(cr, null);
		fillAndSave(form, "NAME", "Soft");
		back(form, register);
		// The join checks both renames, and that the product still belongs to the renamed type.
		Cursor c = app().database.rawQuery("select p.name, t.name from tbl_product p join tbl_type t on p.hasfortype_id_fkey = t.type_id_pkey", null);
		assertTrue(c.moveToFirst());
		assertEquals("Coke/Soft", c.getString(0) + "/" + c.getString(1));
		c.close();
		assertTrue(AppRun.texts(screen(cr)).containsAll(Arrays.asList("Soft", "Coke")));
	}

	@Test
	public void deletingTheShownCategoryShowsTheFirstOnesProducts() {
		AppRun.add("COMPANY", "NAME", "Shop");
		Elmt food = AppRun.add("TYPE", "NAME", "Food");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		AppRun.add("PRODUCT", "NAME", "Bread", "PRICE", "1", "HASFORTYPE", id(food));
		AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2", "HASFORTYPE", id(drinks));
		ActivityController<CashRegister> register = start();
		CashRegister cr = register.get();
		// Drinks is made the shown type before it is deleted.
		AppRun.click(cr, "Drinks");
		longClick(cr, "Drinks");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReportTab form = (ReportTab) AppRun.follow(cr, null);
		menu(form, "Delete");
		// The form's Delete entry asks for confirmation; dialogClick presses the dialog's own
		// Delete and then idles.
		AppRun.dialogClick("Delete");
		back(form, register);
		// With the shown type gone, the list falls back to the first type, Food, so Bread is
		// listed and Cola is not.
		List<String> shown = AppRun.texts(screen(cr).findViewWithTag("LISTOFPRODUCT"));
		assertTrue(shown.toString(), shown.contains("Bread") && !shown.contains("Cola"));
	}

	@Test
	public void lowStockPostsTheNotification() {
		AppRun.add("COMPANY", "NAME", "Shop");
		Elmt drinks = AppRun.add("TYPE", "NAME", "Drinks");
		Elmt cola = AppRun.add("PRODUCT", "NAME", "Cola", "PRICE", "2", "HASFORTYPE", id(drinks));
		Elmt water = AppRun.add("PRODUCT", "NAME", "Water", "PRICE", "1", "HASFORTYPE", id(drinks));
		// Entries with positive quantities and no ticket give the starting stock: Cola 4, Water
		// 10.
		AppRun.add("ENTRY", "HASFORENTRY", id(cola), "QUANTITY", "4");
		AppRun.add("ENTRY", "HASFORENTRY", id(water), "QUANTITY", "10");
		ActivityController<CashRegister> register = start();
		CashRegister cr = register.get();
		menu(cr, "Tools");
		AdminToolsActivity tools = (AdminToolsActivity) AppRun.follow(cr, null);
		AppRun.click(tools, "Notification");
		Dialog d = ShadowDialog.getLatestDialog();
		// A threshold of 2 is saved through the Notification dialog and stored as the
		// APP_DisplayQuantityNotificationValue setting.
		AppRun.first(d.getWindow().getDecorView(), EditText.class).setText("2");
		AppRun.click(d.getWindow().getDecorView(), "Save");
		back(tools, register);
		assertEquals("2", app().getPersistedFormat("APP_DisplayQuantityNotificationValue", ""));

		NotificationManager nm = (NotificationManager) cr.getSystemService(Context.NOTIFICATION_SERVICE);
		AppRun.click(cr, "Water");
		// Selling one Water leaves 9, above the threshold, so no notification is posted.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// the new line of 2 brings Cola's stock from 4 to 2
		longClick(cr, "Cola");
		enter("2");
		// A stock of exactly 2 already triggers it, so reaching the threshold counts as low.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// The notification is posted under the product's id as its notification id.
		Notification n = shadowOf(nm).getNotification(Integer.parseInt(id(cola)));
		assertEquals("Cola", shadowOf(n).getContentTitle());
		assertEquals("Stock is low", shadowOf(n).getContentText());
	}
}
