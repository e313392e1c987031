/*
 * Robolectric tests that drive the app's search, linking and field screens through real activities
 * and dialogs. Each test seeds records with AppRun.add, opens the manager or a report, clicks
 * views found by tag or text, and then checks both what the screen shows and what the database
 * stored. The helpers manager, next, report and lastOutside chain screens together. They idle the
 * main looper so that pending posts and started activities take effect before the next step looks
 * at the view tree. Intents sent to other apps are answered by hand with receiveResult, and stored
 * reloads a record to prove a value was persisted.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.minelix.AppRun;
import com.minelix.appserver.AppServer;
import com.minelix.framework.cashregisterlite.BrowserActivity;
import com.minelix.framework.cashregisterlite.DisplayImageActivity;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.framework.cashregisterlite.SearchActivity;
import com.minelix.externalclass.EAN13CodeBuilder;
import com.minelix.structural.CustomDrawing;
import com.minelix.structural.CustomImage;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.Provider;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.Relation;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.datavalue.DataValueDateTime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ElementSearchJobsTest {

	/** Starts the app, saves the company form, goes to the manager (SearchTab). */
	private Activity manager() {
		// AppRun.start fills this list with the activities it opens, so the register screen stays
		// reachable at index 0 after the form in front of it.
		List<Activity> opened = new ArrayList<Activity>();
		Activity top = AppRun.start("3f2a9c1d5e7b8a60", opened);
		((EditText) top.getWindow().getDecorView().findViewWithTag("NAME")).setText("Shop");
		// Saving the company form is what lets the register's menu offer the manager entry used
		// next.
		AppRun.click(top, "Save");
		AppRun.menu(opened.get(0), "Go to manager");
		return next(opened.get(0));
	}

	private static Activity next(Activity a) {
		// Idling both before and after the follow lets the start request be delivered, and then
		// lets the new screen finish laying out and posting its work.
		ShadowLooper.idleMainLooper();
		Activity top = AppRun.follow(a, null);
		ShadowLooper.idleMainLooper();
		return top;
	}

	private static String texts(Activity a) {
		// Idles first so text set by posted callbacks is in the tree when it is collected.
		ShadowLooper.idleMainLooper();
		return String.valueOf(AppRun.texts(a.getWindow().getDecorView()));
	}

	private static View tag(Activity a, String tag) {
		return a.getWindow().getDecorView().findViewWithTag(tag);
	}

	/** The last Intent the screen sent to another app (scanner, camera, gallery). */
	private static Intent lastOutside(Activity a) {
		// Flushes the looper so the outgoing Intent is recorded. If no Intent left the app,
		// get(-1) throws IndexOutOfBoundsException.
		next(a);
		return AppRun.outside.get(AppRun.outside.size() - 1);
	}

	private Elmt stored(Elmt e) {
		// Reloads the record by its ID and type, so assertions see the stored value rather than
		// the in-memory one.
		return app().getElmtByIdPkey(e.getDataValueofElement("ID").Value, e.Type);
	}

	private String sqlDate(int daysFromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, daysFromToday);
		// Shifts today by the given days, formats it with the device's date format, then converts
		// that text to SQL form. For example, -2 gives the date two days ago.
		return DataValueDateTime.formatDateTimeToSql(app(), android.text.format.DateFormat.getDateFormat(app()).format(cal.getTime()));
	}

	private static Intent scanned(String code) {
		// Mimics the scanner's result extras, with the code and its format, as handed back through
		// receiveResult.
		return new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "EAN_13");
	}

	/** Opens the element's report as the list or the search opens it. */
	private Activity report(Activity from, Elmt e) {
		// The report screen reads the current element, so it must be set before ReportTab starts.
		app().setCurrentElmt(e);
		from.startActivity(new Intent(from, ReportTab.class));
		return next(from);
	}

	/** U9: the shipped quick-search buttons (drop-down, scan, week); one hit opens its report, none shows a toast. */
	@Test
	public void quickSearchButtonsOfTheDefaultMenuOpenTheirHits() {
		// Apple is the only piece-unit product; the barcodes let the scan search tell the two
		// products apart.
		AppRun.add("PRODUCT", "NAME", "Apple", "UNIT", "VLD_PIECE_0", "BARCODE", "4006381333931");
		AppRun.add("PRODUCT", "NAME", "Flour", "UNIT", "VLD_KG_1", "BARCODE", "5012345678900");
		AppRun.add("INVOICE", "DATE", sqlDate(-2), "NOTE", "recent");
		// One invoice is two days old and one is twenty, so only the first falls inside the week
		// search.
		AppRun.add("INVOICE", "DATE", sqlDate(-20), "NOTE", "old");
		Activity st = manager();

		AppRun.click(st, "piece");
		String shown = texts(next(st));
		assertTrue(shown, shown.contains("Apple") && !shown.contains("Flour"));

		AppRun.click(st, "Barcode");
		Intent scan = lastOutside(st);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		// Answers the scanner Intent with Flour's code, which should open Flour's hit alone.
		shadowOf(st).receiveResult(scan, Activity.RESULT_OK, scanned("5012345678900"));
		shown = texts(next(st));
		assertTrue(shown, shown.contains("Flour") && !shown.contains("Apple"));

		AppRun.click(st, "Barcode");
		shadowOf(st).receiveResult(lastOutside(st), Activity.RESULT_OK, scanned("9999999999994"));
		// A code matching no product leaves the manager on top instead of opening a screen.
		assertEquals(st, next(st));
		assertEquals("No result", ShadowToast.getTextOfLatestToast());

		AppRun.click(st, "This week");
		shown = texts(next(st));
		assertTrue(shown, shown.contains("recent") && !shown.contains("old"));
	}

	/** U10: the expert search on a field lists the hits; a search without hits shows "No result". */
	@Test
	public void searchByFieldShowsTheHits() {
		AppRun.add("PRODUCT", "NAME", "Apple");
		AppRun.add("PRODUCT", "NAME", "Pineapple");
		AppRun.add("PRODUCT", "NAME", "Flour");
		Activity st = manager();
		AppRun.click(st, "Expert search");
		Activity search = next(st);
		List<View> searches = new ArrayList<View>();
		// Only the text views inside a NewCustomButton labelled Search are kept, and their parent
		// button is the clickable view. The last one found is clicked below.
		for (View v : AppRun.all(search.getWindow().getDecorView(), View.class))
			if ("Search".equals(AppRun.textOf(v)) && v.getParent() instanceof com.minelix.structural.NewCustomButton)
				searches.add((View) v.getParent());
		EditText field = AppRun.all(search.getWindow().getDecorView(), EditText.class).get(0);
		field.setText("zzz");
		// With "zzz" no product matches, so the search screen stays on top.
		searches.get(searches.size() - 1).performClick();
		assertEquals(search, next(search));
		// The no-result view is checked through its minimum height of 60.
		assertEquals(60, ((android.widget.TextView) tag(search, "NORESULT")).getMinHeight());
		field.setText("apple");
		searches.get(searches.size() - 1).performClick();
		Activity list = next(search);
		ListView lv = ((ElementList) list).getListView();
		// "apple" matches both Apple and Pineapple but not Flour, so the list adapter holds 2
		// rows.
		assertEquals(2, lv.getAdapter().getCount());
		String shown = texts(list);
		assertTrue(shown, shown.contains("Pineapple") && !shown.contains("Flour"));
	}

	/** The expert search's providers: the spinner lists the type's providers but ALL, each picked by its own entry. */
	@Test
	public void providerSpinnerListsAndPicksTheShownProviders() {
		Activity st = manager();
		List<Provider> products = app().getElmtType("PRODUCT").lProviders;
		// Moves the last provider of the product type to the front, so the check below sees the
		// spinner follow the list's current order.
		products.add(0, products.remove(products.size() - 1));
		AppRun.click(st, "Expert search");
		Activity search = next(st);
		Spinner providers = AppRun.first(search.getWindow().getDecorView(), Spinner.class);
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < providers.getAdapter().getCount(); i++)
			labels.add(String.valueOf(providers.getAdapter().getItem(i)));
		assertEquals("[My Product, Product search, Product page]", labels.toString());
		// Picking the second provider should load that provider's own search fields into the
		// second spinner.
		providers.setSelection(1);
		ShadowLooper.idleMainLooper();
		Spinner fields = AppRun.all(search.getWindow().getDecorView(), Spinner.class).get(1);
		assertEquals(2, fields.getAdapter().getCount());

		// A user type whose preferred provider the locked settings hide: the own list stays selected.
		Provider directory = new Provider();
		directory.Tag = "DIRECTORY";
		directory.Name = "Directory";
		directory.lSF = new ArrayList<com.minelix.structural.SearchField>();
		app().getElmtType("USER").lProviders.add(directory);
		app().getElmtType("USER").PreferredProvider = "DIRECTORY";
		// With the settings locked and a user-added preferred provider, the spinner must still
		// stand at position 0.
		app().appSettings.Lock = true;
		// Builds the search screen directly with ETTAG set to USER, since the manager offers no
		// route to this type here.
		search = Robolectric.buildActivity(SearchActivity.class, new Intent(app(), SearchActivity.class).putExtra("ETTAG", "USER")).setup().get();
		ShadowLooper.idleMainLooper();
		providers = AppRun.first(search.getWindow().getDecorView(), Spinner.class);
		assertEquals(0, providers.getSelectedItemPosition());
		assertTrue(texts(search), texts(search).contains("Search"));
	}

	/** An online scan search whose scanner is cancelled leaves the online search working. */
	@Test
	public void onlineSearchWorksAfterACancelledScan() throws Exception {
		AppServer server = AppRun.serve(Files.createTempDirectory("server").toFile());
		try {
			// The served catalogue holds one line with code, name and price, so the online search
			// can find Flour by name.
			Files.write(server.file("catalogue.txt").toPath(), "5012345678900;Flour;1.20;\n".getBytes(StandardCharsets.UTF_8));
			Activity st = manager();
			AppRun.click(st, "Expert search");
			Activity search = next(st);
			AppRun.first(search.getWindow().getDecorView(), Spinner.class).setSelection(1);
			ShadowLooper.idleMainLooper();
			Spinner fields = AppRun.all(search.getWindow().getDecorView(), Spinner.class).get(1);
			// Choosing field 1 makes the online search ask the scanner for a code first, and the
			// scan is cancelled below.
			fields.setSelection(1);
			ShadowLooper.idleMainLooper();
			AppRun.click(search, "Online search");
			Intent scan = lastOutside(search);
			assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
			shadowOf(search).receiveResult(scan, Activity.RESULT_CANCELED, null);
			// Switching back to field 0 is a text search, which must still reach the server after
			// the cancelled scan.
			fields.setSelection(0);
			ShadowLooper.idleMainLooper();
			AppRun.first(search.getWindow().getDecorView(), EditText.class).setText("flour");
			AppRun.click(search, "Online search");
			Activity list = next(search);
			assertTrue(list instanceof ElementList);
			assertEquals("Flour", ((Elmt) ((ElementList) list).getListView().getAdapter().getItem(0)).getDataValueofElement("NAME").Value);
		} finally {
			// Stops the server in finally so a failed assertion does not leave it running for
			// later tests.
			AppRun.unserve(server);
		}
	}

	/** U11: a ticket's lines: Add New, Add Existing (both write the ticket into the line), unlink by long-press. */
	@Test
	public void linkLinesToATicketAddNewAddExistingAndUnlink() {
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "3");
		Elmt ticket = AppRun.add("INVOICE", "NOTE", "t1");
		// A line for Apple with quantity -5 and no ticket yet, to be picked later through Add
		// Existing.
		Elmt loose = AppRun.add("ENTRY", "HASFORENTRY", apple.getDataValueofElement("ID").Value, "QUANTITY", "-5");
		String ticketId = ticket.getDataValueofElement("ID").Value;
		Activity st = manager();
		Activity rt = report(st, ticket);
		tag(rt, "HASFORDOCUMENT").performClick();
		// Item 0 of the relation dialog is Add New, which opens a line form already tied to the
		// ticket.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity line = next(rt);
		((EditText) tag(line, "QUANTITY")).setText("-2");
		AppRun.click(line, "Save");
		assertTrue(line.isFinishing());
		// Index 1 is read as the new line, since the loose entry was added first at index 0.
		Elmt added = app().getElmtType("ENTRY").currentElmts.get(1);
		assertEquals(ticketId, stored(added).getDataValueofElement("HASFORDOCUMENT").Value);
		assertEquals("-2", stored(added).getDataValueofElement("QUANTITY").Value);
		// Calls onRestart by reflection so the report reloads as if the line form had just closed
		// over it.
		ReflectionHelpers.callInstanceMethod(rt, "onRestart");
		String shown = texts(rt);
		// Price 3 times the new quantity -2 gives 6.00.
		assertTrue(shown, shown.contains("Apple") && shown.contains("6.00"));

		tag(rt, "HASFORDOCUMENT").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ElementList pick = (ElementList) next(rt);
		for (int i = 0; i < pick.getListView().getAdapter().getCount(); i++)
			if (pick.getListView().getAdapter().getItem(i) == loose)
				pick.getListView().performItemClick(null, i, i);
		assertTrue(pick.isFinishing());
		assertEquals(ticketId, stored(loose).getDataValueofElement("HASFORDOCUMENT").Value);
		ReflectionHelpers.callInstanceMethod(rt, "onRestart");
		assertEquals(2, app().getElmtRelation("HASFORDOCUMENT", ticket).size());
		shown = texts(rt);
		// Both lines now count: 3 × 2 + 3 × 5 = 21.00.
		assertTrue(shown, shown.contains("21.00"));

		List<View> lines = new ArrayList<View>();
		for (View v : AppRun.all(rt.getWindow().getDecorView(), View.class))
			if ("LIST".equals(v.getTag()) && v.isLongClickable())
				lines.add(v);
		assertEquals(2, lines.size());
		lines.get(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, app().getElmtRelation("HASFORDOCUMENT", ticket).size());
		// The entry count drops from two to one, so the first long-press choice removes the line
		// record, not only the link.
		assertEquals(1, app().getAllElmts(app().getElmtType("ENTRY")).size());
	}

	/** A report section (type 1) over relation tag, listing and opening the other type, stored as the designer stores it. */
	private void linkSection(String type, String relation, String other) {
		// Fetches the type's report definition; changes to it take effect only after saveRS, and
		// the tests reload the types afterwards.
		ReportDefinition rd = ElmtType.getReportDefinition("RF_" + type, app().getElmtType(type));
		SectionDefinition s = new SectionDefinition();
		s.Type = "1";
		s.Label = "ENTITY_" + other;
		s.ListFormatTag = "LF_" + other;
		s.ReportTag = "RF_" + other;
		s.lLD.add(new LayoutDefinition());
		// The section's one layout carries the type's ID value, retagged with the relation so that
		// the section lists the related records.
		s.lLD.get(0).addDataValue(app().getElmtType(type).getDataValue("ID"));
		s.lLD.get(0).lDV.get(0).Tag = relation;
		rd.lSD.add(s);
		app().saveRS(rd);
	}

	/** Opens the section's Add New (0) or Add Existing (1) on the report of e and returns the screen it opens. */
	private Activity link(Activity from, Elmt e, int choice) {
		Activity rt = report(from, e);
		// The section's control is found by the tag ALSOIN, which is the relation tag that every
		// caller passes to linkSection.
		tag(rt, "ALSOIN").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return next(rt);
	}

	private void addNew(Activity from, Elmt e, String name) {
		Activity form = link(from, e, 0);
		((EditText) tag(form, "NAME")).setText(name);
		AppRun.click(form, "Save");
		// A finishing form shows that Save accepted the record and closed it.
		assertTrue(form.isFinishing());
	}

	private void addExisting(Activity from, Elmt e, Elmt picked) {
		ElementList pick = (ElementList) link(from, e, 1);
		// Picks the given record by identity in the offered list; the picker must then finish.
		for (int i = 0; i < pick.getListView().getAdapter().getCount(); i++)
			if (pick.getListView().getAdapter().getItem(i) == picked)
				pick.getListView().performItemClick(null, i, i);
		assertTrue(pick.isFinishing());
	}

	/** On the admin device (first user admin_user), the admin screen from the default one; a type row's choice made. */
	private Activity admin(int row, int choice) {
		AppRun.add("USER", "LOGIN", "admin_user");
		AppRun.add("COMPANY", "NAME", "Shop");
		Activity register = AppRun.start("0000000000000000");
		// clickMenuItem returns true only if the register handled menu item 102.
		assertTrue(shadowOf(register).clickMenuItem(102));
		Activity admin = next(register);
		((ListView) admin.findViewById(android.R.id.list)).performItemClick(null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		return admin;
	}

	/** U11 over an explicit relation made in A15 (n-n: a link table): Add New and Add Existing from both reports write link rows each side shows. */
	@Test
	public void linkOverAnExplicitRelationFromBothSides() {
		// Opens the relations list from the admin screen with row 0 and choice 4, then adds a
		// relation named alsoin through the menu's form.
		ListActivity relations = (ListActivity) next(admin(0, 4));
		AppRun.menu(relations, "Add Item");
		View form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		AppRun.all(form, EditText.class).get(0).setText("alsoin");
		AppRun.all(form, EditText.class).get(1).setText("Also in");
		List<Spinner> spinners = AppRun.all(form, Spinner.class);
		spinners.get(0).setSelection(1);
		spinners.get(1).setSelection(1);
		spinners.get(2).setSelection(2);
		AppRun.dialogClick("Save");
		relations = (ListActivity) next(relations);
		// Reopens the list entry at position 4 to set two more spinners in its dialog before
		// saving again.
		relations.getListView().performItemClick(null, 4, 4);
		spinners = AppRun.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class);
		spinners.get(2).setSelection(1);
		spinners.get(4).setSelection(0);
		AppRun.dialogClick("Save");
		relations = (ListActivity) next(relations);
		Relation r = app().getRelations("ALSOIN");
		// The relation is stored as type 1, going from PRODUCT's ELEMENTID column to TYPE's ID
		// column.
		assertEquals("1 PRODUCT ELEMENTID TYPE ID", r.Type + " " + r.ElmtTypeTagSource + " " + r.ColumnSource + " " + r.ElmtTypeTagTarget + " " + r.ColumnTarget);
		linkSection("PRODUCT", "ALSOIN", "TYPE");
		linkSection("TYPE", "ALSOIN", "PRODUCT");
		// Reloads the element types so that the two sections just saved appear on both reports.
		app().loadElmtTypes();
		Elmt fruit = AppRun.add("TYPE", "NAME", "Fruit");
		Elmt veg = AppRun.add("TYPE", "NAME", "Veg");
		Elmt pear = AppRun.add("PRODUCT", "NAME", "Pear");

		addNew(relations, fruit, "Apple");
		// Pear was added first, so the product made through Add New sits at index 1.
		Elmt apple = app().getElmtType("PRODUCT").currentElmts.get(1);
		addExisting(relations, fruit, pear);
		addNew(relations, apple, "Fresh");
		addExisting(relations, apple, veg);

		List<String> rows = new ArrayList<String>();
		Cursor c = app().database.rawQuery("SELECT productalsoin_id_fkey, alsointype_id_fkey FROM tbl_element_alsoin", null);
		while (c.moveToNext())
			rows.add(c.getString(0) + ">" + c.getString(1));
		c.close();
		String a = apple.getDataValueofElement("ELEMENTID").Value, f = fruit.getDataValueofElement("ID").Value;
		// Fruit and Veg take TYPE indexes 0 and 1, so Fresh, made through Add New from Apple's
		// report, is at index 2.
		String fresh = app().getElmtType("TYPE").currentElmts.get(2).getDataValueofElement("ID").Value;
		// Product sides use ELEMENTID and type sides use ID, matching the relation's columns, and
		// the four rows follow the four link steps in order.
		assertEquals("[" + a + ">" + f + ", " + pear.getDataValueofElement("ELEMENTID").Value + ">" + f + ", " + a + ">" + fresh + ", "
				+ a + ">" + veg.getDataValueofElement("ID").Value + "]", rows.toString());
		String shown = texts(report(relations, fruit));
		assertTrue(shown, shown.contains("Apple") && shown.contains("Pear"));
		shown = texts(report(relations, apple));
		// Apple's report lists the type it was added under as well as the two types linked from
		// its own side.
		assertTrue(shown, shown.contains("Fruit") && shown.contains("Fresh") && shown.contains("Veg"));
		assertTrue(texts(report(relations, veg)).contains("Apple"));
		assertTrue(texts(report(relations, pear)).contains("Fruit"));
	}

	/** U12: the scanner's code goes into the barcode field and is stored; read-only, a tap shows the EAN-13 large. */
	@Test
	public void scanIntoAFieldAndShowTheCodeLarge() {
		Activity st = manager();
		List<ImageButton> plus = AppRun.all(tag(st, "SHORTCUT"), ImageButton.class);
		// The last ImageButton in the shortcut bar opens a new product form.
		plus.get(plus.size() - 1).performClick();
		Activity form = next(st);
		tag(form, "BARCODE").performClick();
		Intent scan = lastOutside(form);
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		shadowOf(form).receiveResult(scan, Activity.RESULT_OK, scanned("4006381333931"));
		// The form shows the code as built by EAN13CodeBuilder, and the same built text is
		// expected again on the large view.
		String bars = new EAN13CodeBuilder("4006381333931").getCode();
		assertTrue(texts(form).contains(bars));
		((EditText) tag(form, "NAME")).setText("Apple");
		AppRun.click(form, "Save");
		// It is the only product, so index 0 is the one just saved.
		Elmt p = app().getElmtType("PRODUCT").currentElmts.get(0);
		assertEquals("4006381333931", stored(p).getDataValueofElement("BARCODE").Value);

		Activity ro = report(st, p);
		// On the read-only report, tapping the barcode opens a DisplayImageActivity instead of the
		// scanner.
		tag(ro, "BARCODE").performClick();
		Activity big = next(ro);
		assertTrue(big instanceof DisplayImageActivity);
		assertTrue(texts(big).contains(bars));
	}

	/** U13: bulk scan: scan mode dialog, the scanned product's quantity dialog, a stock line saved and the stock shown. */
	@Test
	public void bulkScanCountsTheStock() {
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "BARCODE", "4006381333931");
		Activity st = manager();
		AppRun.menu(st, "Bulk scan");
		Activity rt = next(st);
		// The scan mode dialog is checked by the full list of its texts, in the order shown.
		assertEquals("[Bulk scan, +1 Quantity, -1 Quantity, One element per scan, Cancel]",
				String.valueOf(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())));
		AppRun.dialogClick("+1 Quantity");
		// After a scan, the quantity dialog proposes 1 for a +1 scan.
		shadowOf(rt).receiveResult(lastOutside(rt), Activity.RESULT_OK, scanned("4006381333931"));
		EditText quantity = AppRun.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
		assertEquals("1", quantity.getText().toString());
		quantity.setText("4");
		// Cancel still leaves a stock line with the typed 4, and no second product is created.
		AppRun.dialogClick("Cancel");
		assertEquals(1, app().getAllElmts(app().getElmtType("PRODUCT")).size());
		List<Elmt> counted = app().getElmtRelation("HASFORENTRY", stored(apple));
		assertEquals(1, counted.size());
		assertEquals("4", counted.get(0).getDataValueofElement("QUANTITY").Value);
		String shown = texts(rt);
		// The report's stock text combines the scanned quantity: "Stock: , 4".
		assertTrue(shown, shown.contains("Apple") && shown.contains("Stock: , 4"));
	}

	/** U14: photo field: gallery pick, rotate, stored; read-only tap shows it full; camera; delete. */
	@Test
	public void photoFieldCameraGalleryRotateDeleteAndView() throws IOException {
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple");
		Activity st = manager();
		Activity rt = report(st, apple);
		AppRun.menu(rt, "Edit");
		tag(rt, "PHOTO").performClick();
		// Item 1 of the photo dialog is the gallery, sent out as a chooser Intent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = lastOutside(rt);
		assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
		// The picked file's name contains a space, and it lives in the app cache.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked photo.png");
		Bitmap bm = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(rt).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String photo = apple.getDataValueofElement("PHOTO").Value;
		// The stored photo is a separate file, not the picked one.
		assertTrue(photo, new File(photo).isFile() && !photo.equals(picked.getPath()));
		List<ImageView> shownPhotos = new ArrayList<ImageView>();
		for (ImageView v : AppRun.all(rt.getWindow().getDecorView(), ImageView.class))
			if ("PHOTO".equals(v.getTag()) && v.getDrawable() != null)
				shownPhotos.add(v);
		assertEquals(1, shownPhotos.size());
		AppRun.all(tag(rt, "IMAGECONTROL"), ImageView.class).get(0).performClick();
		// The bitmap was 40 × 20, so one rotation of it gives a width of 20.
		assertEquals(20, BitmapFactory.decodeFile(photo).getWidth());
		AppRun.click(rt, "Save");
		assertEquals(photo, stored(apple).getDataValueofElement("PHOTO").Value);

		Activity ro = report(st, apple);
		tag(ro, "PHOTO").performClick();
		Activity full = next(ro);
		assertTrue(full instanceof DisplayImageActivity);
		// The full-screen view receives the photo's path in the URI extra.
		assertEquals(photo, full.getIntent().getStringExtra("URI"));

		// Registered before the camera is chosen, so the file Uri handed to the camera app gets an
		// answer from MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		rt = report(st, apple);
		AppRun.menu(rt, "Edit");
		tag(rt, "PHOTO").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lastOutside(rt).getAction());
		String shot = apple.getDataValueofElement("PHOTO").Value;
		// Choosing the camera already sets a new .jpeg file path on the element.
		assertTrue(shot, shot.endsWith(".jpeg") && !shot.equals(photo) && new File(shot).isFile());
		tag(rt, "PHOTO").performClick();
		// Item 3 of the photo dialog deletes the photo, which leaves the stored value null.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertEquals(null, stored(apple).getDataValueofElement("PHOTO").Value);
	}

	/** The media scanner the platform asks when a file:// Uri leaves for the camera app. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true makes the provider usable once Robolectric sets it up.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// No query is answered; the tests only reach call.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** U15: the ticket's signature opens the drawing pad; the drawing is stored with the ticket and shown. */
	@Test
	public void signatureFieldIsDrawnAndStored() {
		Elmt ticket = AppRun.add("INVOICE", "NOTE", "t1");
		Activity st = manager();
		Activity rt = report(st, ticket);
		AppRun.menu(rt, "Edit");
		tag(rt, "SIGNATURE").performClick();
		Activity draw = next(rt);
		assertTrue(draw instanceof DisplayImageActivity);
		CustomDrawing pad = AppRun.all(draw.getWindow().getDecorView(), CustomDrawing.class).get(0);
		long t = SystemClock.uptimeMillis();
		// One stroke: down at (10, 10), ten moves of +15 and +8 ending at (160, 90), then up there
		// at 300 ms.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++)
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 8, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 160, 90, 0));
		AppRun.click(draw, "Save");
		assertTrue(draw.isFinishing());
		// onRestart reloads the report so the saved drawing shows in the signature view.
		ReflectionHelpers.callInstanceMethod(rt, "onRestart");
		assertNotNull(((ImageView) tag(rt, "SIGNATURE")).getDrawable());
		AppRun.click(rt, "Save");
		String signature = stored(ticket).getDataValueofElement("SIGNATURE").Value;
		// The stored signature is a .png whose decoded width is 500, whatever the size of the pad.
		assertTrue(signature, signature.endsWith(".png") && BitmapFactory.decodeFile(signature).getWidth() == 500);
	}

	/** U25: form buttons of a report designed with FW_BUTTON items: add to a shown field, save and close, open a report. */
	@Test
	public void formButtonsSetAddValuesAndCloseOrOpenAReport() {
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "2");
		ReportDefinition rd = ElmtType.getReportDefinition("RF_PRODUCT", app().getElmtType("PRODUCT"));
		ItemFormat plus = new ItemFormat();
		plus.Tag = "FW_BUTTON";
		plus.LabelToken = "INT_Next";
		// The formula adds 1 to PRICE: Apple's price of 2 becomes "3.0", and CLOSE_REPORT then
		// finishes the report.
		plus.Formula = "PRICE=1";
		plus.ButtonAction = "CLOSE_REPORT";
		ItemFormat open = new ItemFormat();
		open.Tag = "FW_BUTTON";
		open.LabelToken = "INT_Search";
		// An empty formula changes nothing; the action names a report tag, so the button opens
		// that report.
		open.Formula = "";
		open.ButtonAction = "RF_PRODUCT";
		rd.lSD.get(0).lLD.get(0).lDV.add(plus);
		rd.lSD.get(0).lLD.get(0).lDV.add(open);
		app().saveRS(rd);
		// Reloads the types so the two buttons appear on the product report.
		app().loadElmtTypes();
		Activity st = manager();
		Activity rt = report(st, app().getElmtType("PRODUCT").currentElmts.get(0));
		AppRun.menu(rt, "Edit");
		AppRun.click(rt, "Next");
		assertEquals("3.0", stored(apple).getDataValueofElement("PRICE").Value);
		assertTrue(rt.isFinishing());
		rt = report(st, app().getElmtType("PRODUCT").currentElmts.get(0));
		AppRun.menu(rt, "Edit");
		// The button labelled by INT_Search shows "Search"; it closes this report and opens
		// ReportTab with REPORT_TAG set to RF_PRODUCT.
		AppRun.click(rt, "Search");
		Activity other = next(rt);
		assertTrue(rt.isFinishing());
		assertTrue(other instanceof ReportTab);
		assertEquals("RF_PRODUCT", other.getIntent().getStringExtra("REPORT_TAG"));
	}

	/** U16: the colour field's picker sets the category's colour. */
	@Test
	public void colourPickerSetsTheCategoryColour() {
		Activity st = manager();
		AppRun.click(st, "Category");
		Activity list = next(st);
		// The first CustomImage in the category list opens a new category form.
		AppRun.all(list.getWindow().getDecorView(), CustomImage.class).get(0).performClick();
		Activity form = next(list);
		tag(form, "COLOR").performClick();
		GridView grid = AppRun.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).get(0);
		// Picks the fourth colour; the value stored is that grid item's string form.
		grid.performItemClick(null, 3, 3);
		((EditText) tag(form, "NAME")).setText("Fruit");
		AppRun.click(form, "Save");
		Elmt cat = app().getElmtType("TYPE").currentElmts.get(0);
		assertEquals(String.valueOf(grid.getAdapter().getItem(3)), stored(cat).getDataValueofElement("COLOR").Value);
	}

	/** U17: an empty map field fills from the location; the URL and the map of the company found in its list open in the in-app browser. */
	@Test
	public void urlAndMapFieldsOpenTheBrowserAndTheMapFillsFromTheLocation() {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		// The GPS provider is enabled and given a position before the app starts, so the empty
		// location field can fill in from it.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.85);
		here.setLongitude(2.35);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		List<Activity> opened = new ArrayList<Activity>();
		Activity form = AppRun.start("3f2a9c1d5e7b8a60", opened);
		ShadowLooper.idleMainLooper();
		((EditText) tag(form, "NAME")).setText("Shop");
		((EditText) tag(form, "WEBSITE")).setText("http://shop.example/");
		AppRun.click(form, "Save");
		Elmt company = app().getElmtType("COMPANY").currentElmts.get(0);
		// The location is stored as latitude and longitude joined by a comma.
		assertEquals("48.85,2.35", stored(company).getDataValueofElement("LOCATION").Value);
		AppRun.menu(opened.get(0), "Go to manager");
		Activity st = next(opened.get(0));
		AppRun.click(st, "Company");
		Activity list = next(st);
		((ElementList) list).getListView().performItemClick(null, 0, 0);
		Activity ro = next(list);
		tag(ro, "WEBSITE").performClick();
		Activity web = next(ro);
		assertTrue(web instanceof BrowserActivity);
		assertEquals("http://shop.example/", web.getIntent().getStringExtra("URL"));
		// The map button is the first ImageButton beside the location field.
		AppRun.all((View) tag(ro, "LOCATION").getParent(), ImageButton.class).get(0).performClick();
		Activity map = next(ro);
		assertTrue(map instanceof BrowserActivity);
		// The map URL carries the stored coordinates as its q parameter.
		assertEquals("http://maps.google.com/maps?q=48.85,2.35", map.getIntent().getStringExtra("URL"));
	}
}
