/*
 * Drives the Tools and admin screens under Robolectric and checks what each action stores, starts
 * or shows. Helpers open Tools from the register menu, click an entry by its translated label, and
 * read stored formats and row counts straight from SQLite, so assertions test persisted state
 * rather than only the screen. The admin tests start from admin(), which opens AdminElementType on
 * ADMIN_DEVICE. They then create, edit, send and delete element types and relations, and add a
 * quick search. Before each test, background tasks are set to run inline and AppRun.outside is
 * cleared, so results are ready once the main looper has run.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.minelix.AppRun;
import com.minelix.administration.AdminElementType;
import com.minelix.administration.AdminMenuDefaultActivity;
import com.minelix.administration.AdminRelationList;
import com.minelix.framework.cashregisterlite.BrowserActivity;
import com.minelix.framework.cashregisterlite.CashRegister;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.Elmt;
import com.minelix.structural.Relation;
import com.minelix.structural.SearchField;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsJobsTest {
	/**
	 * This is the device id admin() passes to startShop. The other tests start the register with
	 * "1234" or similar ids.
	 */
	private static final String ADMIN_DEVICE = "0000000000000000";

	@Before
	public void setUp() {
		// Background tasks run in turn; their results reach the screen when the main looper runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Clearing AppRun.outside means each test starts without anything a previous test left in
		// it.
		AppRun.outside.clear();
	}

	/** Opens Tools from the default screen's menu. */
	private static Activity tools(Activity register) {
		// Menu item 100 of the register starts Tools. The activity that AppRun.follow returns for
		// the register is then used as the Tools screen.
		assertTrue(shadowOf(register).clickMenuItem(100));
		return AppRun.follow(register, null);
	}

	/** Clicks a Tools entry: its listener sits on the row holding the label. */
	private static void clickTool(Activity tools, String token) {
		((View) AppRun.find(tools.getWindow().getDecorView(), app().getTranslation(token)).getParent()).performClick();
		// Idling runs the main looper, so any dialog or activity the click posts is in place
		// before the caller looks for it.
		AppRun.idle();
	}

	private static Dialog dialog() {
		// This returns the most recently shown dialog of any kind, so it must be called right
		// after the click that opens the wanted dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static <T extends View> T nth(View v, Class<T> kind, int index) {
		// The index counts views of that class in the order AppRun.all returns them. Adding a
		// field to a dialog can therefore shift which view a test edits.
		return AppRun.all(v, kind).get(index);
	}

	private static String stored(String tag) {
		Cursor c = app().database.rawQuery("SELECT pdf_data FROM tbl_persisted_format WHERE pdf_tag = ?", new String[] { tag });
		try {
			// Returns null when no format row has this tag. The delete tests rely on this to prove
			// a format was removed.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static int count(String sql, String... args) {
		Cursor c = app().database.rawQuery(sql, args);
		try {
			// Callers pass count(*) queries, which return exactly one row even when nothing
			// matches, so moveToFirst needs no check.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void aboutRateAndHelpOpenTheMarketAndTheBrowser() {
		Activity tools = tools(AppRun.startShop("1234"));
		clickTool(tools, "About");
		// About shows its text in a dialog. Both its More Info button and the Rate entry open the
		// store page keyed by the app's package name.
		assertTrue(AppRun.texts(dialog().getWindow().getDecorView()).contains(app().getTranslation("INT_About_This_App_Text")));
		AppRun.dialogClick(app().getTranslation("INT_More_Info"));
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(tools).getNextStartedActivity().getDataString());

		clickTool(tools, "INT_Rate");
		assertEquals("market://details?id=" + app().getPackageName(), shadowOf(tools).getNextStartedActivity().getDataString());

		clickTool(tools, "INT_Help");
		Intent help = shadowOf(tools).getNextStartedActivity();
		// Help opens the in-app BrowserActivity and passes the page in its URL extra.
		assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://www.appmaker.example/features/", help.getStringExtra("URL"));
	}

	@Test
	public void dataToolsBackUpAndDeleteAllAndImportAndRestoreEndAtTheFreeVersionDialog() throws Exception {
		AppRun.add("PRODUCT", "NAME", "Apple");
		Activity tools = tools(AppRun.startShop("1234"));
		// Import and Restore each open the not-available dialog instead of running. Each dialog is
		// dismissed so the next click starts with no dialog open.
		for (String gated : new String[] { "INT_Import", "INT_Restore" }) {
			clickTool(tools, gated);
			AlertDialog free = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app().getTranslation("INT_Functionality_not_Entirely_Available"), String.valueOf(shadowOf(free).getTitle()));
			free.dismiss();
		}

		clickTool(tools, "INT_Backup");
		// The name typed here becomes a folder under the external storage backup directory. The
		// product type's export file in that folder must contain the product added above.
		nth(dialog().getWindow().getDecorView(), EditText.class, 0).setText("before_delete");
		AppRun.dialogClick(app().getTranslation("INT_Backup"));
		assertEquals(app().getTranslation("INT_Backup_Done"), ShadowToast.getTextOfLatestToast());
		File backup = new File(Environment.getExternalStorageDirectory(), "CamelDroid/cashregister/Backup/before_delete/export_"
				+ app().getElmtType("PRODUCT").label + ".xml");
		assertTrue(new String(Files.readAllBytes(backup.toPath()), "UTF-8").contains("Apple"));

		clickTool(tools, "INT_Delete");
		Spinner types = nth(dialog().getWindow().getDecorView(), Spinner.class, 0);
		// Delete's type spinner starts on Product. Save picks that type, and the second Delete
		// click confirms the deletion.
		assertEquals("Product", types.getSelectedItem());
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		AppRun.dialogClick(app().getTranslation("INT_Delete"));
		assertEquals("Delete finished", ShadowToast.getTextOfLatestToast());
		// A finished delete closes Tools. Only products go: the product table is empty, and after
		// a reload the single company is still there.
		assertTrue(tools.isFinishing());
		assertEquals(0, count("SELECT count(*) FROM tbl_product"));
		app().loadElmtTypes();
		assertEquals(0, app().getElmtType("PRODUCT").currentElmts.size());
		assertEquals(1, app().getElmtType("COMPANY").currentElmts.size());
	}

	/** The height of the chart's bars: one row a day. */
	private static int chartHeight(Activity chart) {
		// A ScrollView holds a single child, which here must be the chart's bar view.
		View bars = nth(chart.getWindow().getDecorView(), ScrollView.class, 0).getChildAt(0);
		assertEquals("ChartView", bars.getClass().getSimpleName());
		// The view is measured at an exact 480 px width with unbounded height, so the height it
		// reports is what its rows need.
		bars.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		return bars.getMeasuredHeight();
	}

	@Test
	public void chartsShowTheTicketsOfEachDay() {
		// The first start's ticket is dated today: one bar.
		Activity tools = tools(AppRun.startShop("1234"));
		clickTool(tools, "INT_Charts");
		// The first start's ticket alone gives one day's height.
		int oneDay = chartHeight(AppRun.follow(tools, null));

		AppRun.add("INVOICE", "DATE", "2024-03-05");
		clickTool(tools, "INT_Charts");
		int row = chartHeight(AppRun.follow(tools, null)) - oneDay;
		// Adding a second day adds one row, and one day measures a row and a half. For example, if
		// one day is 60 and two days 100, a row is 40 and 40 + 40/2 = 60.
		assertEquals(row + row / 2, oneDay);
	}

	@Test
	public void settingsAreStoredAndReadBackOnTheNextLoad() {
		Activity tools = tools(AppRun.startShop("1234"));
		clickTool(tools, "INT_Select_Theme");
		// Picking the second theme and saving closes Tools and returns to the register. The stored
		// APP_SETTINGS XML then holds Theme 1.
		nth(dialog().getWindow().getDecorView(), Spinner.class, 0).setSelection(1);
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertTrue(tools.isFinishing());
		Activity register = AppRun.follow(tools, null);
		assertTrue(register instanceof CashRegister);
		assertTrue(stored("APP_SETTINGS").contains("<Theme>1</Theme>"));

		tools = tools(register);
		clickTool(tools, "INT_Text_Size");
		// A cleared number is refused: the dialog stays open and nothing is stored.
		Dialog sizes = dialog();
		((EditText) sizes.findViewById(40)).setText("18");
		((EditText) sizes.findViewById(41)).setText("");
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertTrue(sizes.isShowing());
		// Checking that 18 is still absent shows the valid field was not saved on its own.
		assertFalse("18".equals(stored("RR_APP_TEXTSIZE")));
		((EditText) sizes.findViewById(41)).setText("60");
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		// With both fields filled, 18 is stored under RR_APP_TEXTSIZE. The 60 is checked later as
		// IconSize, and 18 as TitleSize.
		assertEquals("18", stored("RR_APP_TEXTSIZE"));

		// Saving closed Tools again, so it is reopened from the activity that followed.
		tools = tools(AppRun.follow(tools, null));
		clickTool(tools, "INT_Notification");
		Dialog notification = dialog();
		nth(notification.getWindow().getDecorView(), CheckBox.class, 0).setChecked(true);
		// Enabling the notification with an empty threshold is refused like the empty text size.
		// Then 3 is accepted and stored.
		nth(notification.getWindow().getDecorView(), EditText.class, 0).setText("");
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertTrue(notification.isShowing());
		nth(notification.getWindow().getDecorView(), EditText.class, 0).setText("3");
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertEquals("3", stored("RR_APP_DisplayQuantityNotificationValue"));
		// No buttons a row would leave the register nothing to divide its width by: refused.
		clickTool(tools, "INT_Cash_Register_Settings");
		Dialog buttons = dialog();
		((EditText) buttons.findViewById(42)).setText("0");
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertTrue(buttons.isShowing());
		// The in-memory button count is still 5, so the refused 0 was not applied. Cancelling
		// closes the dialog without saving.
		assertEquals(5, app().appSettings.NbrButtonCashRegister);
		buttons.cancel();

		// Auto sync opens the not-available dialog instead of running.
		clickTool(tools, "INT_Auto_Synch");
		assertEquals(app().getTranslation("INT_Functionality_not_Entirely_Available"),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		app().appSettings.Theme = 0;
		app().appSettings.TitleSize = 0;
		// Zeroing the in-memory values before the load proves that the values checked below come
		// from storage.
		app().loadAppSettings();
		assertEquals(1, app().appSettings.Theme);
		assertEquals(18, app().appSettings.TitleSize);
		assertEquals(60, app().appSettings.IconSize);
		assertTrue(app().appSettings.DisplayQuantityNotification);
		assertEquals(3, app().appSettings.DisplayQuantityNotificationValue);
	}

	@Test
	public void companyDetailsAreEditedAndSaved() {
		Activity tools = tools(AppRun.startShop("1234"));
		// The company entry opens its form in a ReportTab, where each field is found by its
		// attribute tag.
		clickTool(tools, "ENTITY_COMPANY");
		Activity form = AppRun.follow(tools, null);
		assertTrue(form instanceof ReportTab);
		EditText name = (EditText) form.getWindow().getDecorView().findViewWithTag("NAME");
		assertEquals("Corner shop", name.getText().toString());
		name.setText("Bakery");
		((View) AppRun.find(form.getWindow().getDecorView(), app().getTranslation("INT_Save")).getParent()).performClick();
		AppRun.idle();
		// The new name reaches the company table, and a reload of the element types sees it too.
		assertEquals(1, count("SELECT count(*) FROM tbl_company WHERE name = ?", "Bakery"));
		app().loadElmtTypes();
		assertEquals("Bakery", app().getElmtType("COMPANY").currentElmts.get(0).getDataValueofElement("NAME").Value);
	}

	/** Opens the admin screen (AdminElementType) from the default screen of the admin device. */
	private static AdminElementType admin() {
		// A user with login admin_user is added before the register starts on ADMIN_DEVICE. Menu
		// item 102 then opens AdminElementType.
		AppRun.add("USER", "LOGIN", "admin_user");
		Activity register = AppRun.startShop(ADMIN_DEVICE);
		assertTrue(shadowOf(register).clickMenuItem(102));
		return (AdminElementType) AppRun.follow(register, null);
	}

	private static void pickCategory(AdminElementType admin, int row, int category) {
		ListView lv = admin.getListView();
		// Clicking a type row opens a dialog of categories, and the chosen index decides what
		// opens next. In these tests, 6 edits the type and 4 lists the relations.
		lv.performItemClick(null, row, lv.getItemIdAtPosition(row));
		AppRun.idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(category);
		AppRun.idle();
	}

	private static String rowText(ListView lv, int row) {
		// The row is rendered as a fresh view from the adapter and its texts are joined, so a
		// label can be matched anywhere in the row.
		return AppRun.texts(lv.getAdapter().getView(row, null, lv)).toString();
	}

	@Test
	public void adminCreatesEditsSendsAndDeletesAnElementType() throws Exception {
		AdminElementType admin = admin();
		// Seven types exist at the start. Menu item 0 opens the new-type form, whose first two
		// text fields take the tag and the label.
		assertEquals(7, admin.getListView().getAdapter().getCount());
		assertTrue(shadowOf(admin).clickMenuItem(0));
		View form = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		nth(form, EditText.class, 0).setText("supplier");
		nth(form, EditText.class, 1).setText("Supplier");
		AppRun.find(form, "Save").performClick();
		admin = (AdminElementType) AppRun.follow(admin, null);
		// The lower-case tag is stored upper-cased as SUPPLIER, an FDD_SUPPLIER format is written,
		// and the list grows to eight rows.
		assertEquals(1, count("SELECT count(*) FROM tbl_element_type WHERE elmtt_tag = ?", "SUPPLIER"));
		assertNotNull(stored("FDD_SUPPLIER"));
		assertEquals(8, admin.getListView().getAdapter().getCount());
		// A type's label is its ENTITY_ token until it is given a text.
		assertTrue(rowText(admin.getListView(), 7), rowText(admin.getListView(), 7).contains("ENTITY_SUPPLIER"));

		// The new type is the eighth row, at index 7, and category 6 opens its edit form.
		pickCategory(admin, 7, 6);
		View edit = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		((EditText) edit.findViewWithTag("EN")).setText("Suppliers");
		CheckBox inSearch = (CheckBox) AppRun.find(edit, "Display in SearchTab");
		// The checkbox is toggled from whatever state it had, so the check below expects the
		// opposite of the old state.
		boolean wasInSearch = inSearch.isChecked();
		inSearch.performClick();
		AppRun.find(edit, "Save").performClick();
		admin = (AdminElementType) AppRun.follow(admin, null);
		assertEquals("Suppliers", app().loadTranslation("ENTITY_SUPPLIER", "EN"));
		assertEquals(!wasInSearch, app().getElmtType("SUPPLIER").DefaultSearch);
		// Translations are reloaded so the row shows the new English label.
		app().loadAllTranslations("EN");
		assertTrue(rowText(admin.getListView(), 7), rowText(admin.getListView(), 7).contains("Suppliers"));

		// Menu item 1 shares the configuration through a chooser. The attached file must name the
		// new type's table.
		assertTrue(shadowOf(admin).clickMenuItem(1));
		Intent chooser = shadowOf(admin).getNextStartedActivity();
		Uri config = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new String(Files.readAllBytes(new File(config.getPath()).toPath()), "UTF-8").contains("tbl_element_supplier"));

		ListView lv = admin.getListView();
		// The long-click listener is called directly for row 7. Option 0 deletes the type, which
		// removes its type row, its table and its FDD format.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 7, 7);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		admin = (AdminElementType) AppRun.follow(admin, null);
		assertEquals(7, admin.getListView().getAdapter().getCount());
		assertEquals(0, count("SELECT count(*) FROM tbl_element_type WHERE elmtt_tag = ?", "SUPPLIER"));
		assertEquals(0, count("SELECT count(*) FROM sqlite_master WHERE name = ?", "tbl_element_supplier"));
		assertNull(stored("FDD_SUPPLIER"));
	}

	@Test
	public void adminCreatesAndDeletesARelation() {
		AdminElementType admin = admin();
		// Category 4 on the first row opens the relation list, which starts with four relations.
		pickCategory(admin, 0, 4);
		AdminRelationList relations = (AdminRelationList) AppRun.follow(admin, null);
		assertEquals(4, relations.getListView().getAdapter().getCount());
		assertTrue(shadowOf(relations).clickMenuItem(0));
		View form = dialog().getWindow().getDecorView();
		nth(form, EditText.class, 0).setText("hasformaker");
		nth(form, EditText.class, 1).setText("Maker");
		// The spinner picks here give a relation from PRODUCT to COMPANY, as the assertions below
		// confirm.
		nth(form, Spinner.class, 1).setSelection(1);
		nth(form, Spinner.class, 2).setSelection(0);
		AppRun.dialogClick("Save");
		relations = (AdminRelationList) AppRun.follow(relations, null);
		assertEquals(5, relations.getListView().getAdapter().getCount());
		assertTrue(rowText(relations.getListView(), 4).contains("Maker"));
		// The relation is stored in the RD_GLOBAL format and as a foreign key on the product
		// table, which is found in that table's SQL in sqlite_master.
		assertTrue(stored("RD_GLOBAL").contains("<RelationTag>HASFORMAKER</RelationTag>"));
		assertEquals(1, count("SELECT count(*) FROM sqlite_master WHERE name = 'tbl_product' AND sql LIKE ?", "%hasformaker_id_fkey%"));
		Relation maker = app().getRelations("HASFORMAKER");
		assertEquals("PRODUCT", maker.ElmtTypeTagSource);
		assertEquals("COMPANY", maker.ElmtTypeTagTarget);

		ListView lv = relations.getListView();
		// Deleting row 4, the relation just added, leaves four relations and removes its tag from
		// RD_GLOBAL.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 4, 4);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		relations = (AdminRelationList) AppRun.follow(relations, null);
		assertEquals(4, relations.getListView().getAdapter().getCount());
		assertFalse(stored("RD_GLOBAL").contains("HASFORMAKER"));
		app().loadRelation();
		assertEquals(4, app().getRelations().size());
	}

	@Test
	public void adminAddsAQuickSearchToTheDefaultMenu() {
		AdminElementType admin = admin();
		// Menu item 2 opens the default-menu editor. It starts with PRODUCT as the shortcut and
		// shows the existing searches on UNIT, BARCODE and DATE.
		assertTrue(shadowOf(admin).clickMenuItem(2));
		AdminMenuDefaultActivity menu = (AdminMenuDefaultActivity) AppRun.follow(admin, null);
		View screen = menu.getWindow().getDecorView();
		assertEquals("PRODUCT", ((Spinner) screen.findViewWithTag("SHORTCUT")).getSelectedItem());
		assertTrue(AppRun.texts(screen).containsAll(Arrays.asList("UNIT", "BARCODE", "DATE")));

		// The second image button opens the form for a new quick search.
		nth(screen, ImageButton.class, 1).performClick();
		AppRun.idle();
		View form = dialog().getWindow().getDecorView();
		// A user's pick: the selection reaches the listener once the spinner is laid out.
		nth(form, Spinner.class, 0).setSelection(3, true);
		AppRun.idle();
		Spinner attribute = (Spinner) form.findViewWithTag("ATTRIBUTE");
		// NOTE's index is looked up in the attribute order this test expects for the chosen type,
		// so a change to that order would move the pick.
		attribute.setSelection(Arrays.asList("ID", "ELEMENTID", "DATE", "TIME", "REMINDER", "NOTE").indexOf("NOTE"), true);
		AppRun.idle();
		assertEquals("NOTE", attribute.getSelectedItem());
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		menu = (AdminMenuDefaultActivity) AppRun.follow(menu, null);
		assertTrue(AppRun.texts(menu.getWindow().getDecorView()).contains("NOTE"));
		// The stored MENU_DEFAULT XML gains the INVOICE NOTE search and keeps PRODUCT as the
		// shortcut. After a reload the new search sits at index 3.
		assertTrue(stored("MENU_DEFAULT").contains("<ElmtType>INVOICE</ElmtType><Attribute>NOTE</Attribute>"));
		assertTrue(stored("MENU_DEFAULT").contains("<ShortCutET>PRODUCT</ShortCutET>"));
		app().loadMenuDefault();
		SearchField added = app().MenuDefault.ListSearchField.get(3);
		assertEquals("INVOICE NOTE", added.ElmtType + " " + added.Attribute);
		assertEquals("PRODUCT", app().MenuDefault.ShortCutET);
	}

	@Test
	public void aNewElementTypeReceivesElements() {
		// As AdminElementType's Save names its storage: the prefix ends with "_".
		app().CreateNewElementType("SUPPLIER", "Supplier", "tbl_element_supplier", "supplier_id_pkey", "supplier_");
		// The types are reloaded so that AppRun.add can look up the new type.
		app().loadElmtTypes();
		Elmt supplier = AppRun.add("SUPPLIER", "ELEMENTID", "s1");
		// Every column carries the "supplier_" prefix, so the creation date lands in
		// supplier_creation_date. The element's ID value equals its IdPkey.
		assertEquals(1, count("SELECT count(*) FROM tbl_element_supplier WHERE supplier_creation_date IS NOT NULL"));
		assertEquals(String.valueOf(supplier.IdPkey), supplier.getDataValueofElement("ID").Value);
		app().loadElmtTypes();
		assertEquals("s1", app().getElmtType("SUPPLIER").currentElmts.get(0).getDataValueofElement("ELEMENTID").Value);
	}

	@Test
	public void settingsSavedUnchangedStayAsTheyWere() {
		app().appSettings.DisplayAddButtonCashRegister = false;
		app().appSettings.NbrButtonCashRegister = 4;
		// Non-default values are stored first, so that saving the dialogs unchanged can be seen to
		// write the same values back.
		app().saveAppSettings();
		Activity tools = tools(AppRun.startShop("1234"));
		clickTool(tools, "INT_Cash_Register_Settings");
		// The spinner shows No, which matches the false stored above.
		assertEquals(app().getTranslation("INT_No"), nth(dialog().getWindow().getDecorView(), Spinner.class, 0).getSelectedItem());
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		assertEquals("false", stored("RR_APP_DISPLAYADDBUTTONCASHREGISTER"));
		assertEquals("4", stored("RR_APP_NBRBUTTONCASHREGISTER"));

		tools = tools(AppRun.follow(tools, null));
		clickTool(tools, "INT_GoogleImage");
		assertEquals(app().getTranslation("INT_No"), nth(dialog().getWindow().getDecorView(), Spinner.class, 0).getSelectedItem());
		// Saving this dialog unchanged keeps the add-button setting false, leaves googleImage at 1
		// and the language at EN.
		AppRun.dialogClick(app().getTranslation("INT_Save"));
		app().loadAppSettings();
		assertFalse(app().appSettings.DisplayAddButtonCashRegister);
		assertEquals(1, app().appSettings.googleImage);
		assertEquals("EN", app().appSettings.userLanguage);
	}

	@Test
	public void aCopyIsLinkedToTheCopiesThatItsRelationsInherit() {
		// A15: HASFORTYPE set to inherit copy and delete from its source, the product.
		Relation hasForType = app().getRelations("HASFORTYPE");
		// With InheritCopyDeleteFromSource set on HASFORTYPE, copying a product also copies its
		// type.
		hasForType.InheritCopyDeleteFromSource = true;
		app().saveRelation(hasForType);
		String fruit = AppRun.add("TYPE", "NAME", "Fruit").getDataValueofElement("ID").Value;
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "HASFORTYPE", fruit);

		app().loadElmtTypes();
		// After the copy the original still points at Fruit. The copy points at a new TYPE element
		// that is also named Fruit, so two types exist.
		Elmt copy = app().copyElmt(apple, true);
		assertEquals(fruit, apple.getDataValueofElement("HASFORTYPE").Value);
		app().loadElmtTypes();
		assertEquals(2, app().getElmtType("TYPE").currentElmts.size());
		String copiedType = copy.getDataValueofElement("HASFORTYPE").Value;
		assertFalse(fruit.equals(copiedType));
		for (Elmt t : app().getElmtType("TYPE").currentElmts)
			assertEquals("Fruit", t.getDataValueofElement("NAME").Value);
		// Stored: the original keeps its type, the copy names the copied one.
		for (Elmt p : app().getElmtType("PRODUCT").currentElmts)
			assertEquals(p.getDataValueofElement("ID").Value.equals(apple.getDataValueofElement("ID").Value) ? fruit
					: copiedType, p.getDataValueofElement("HASFORTYPE").Value);
	}

	@Test
	public void deletingARelationKeepsTheOthers() {
		// Only HASFORTYPE is removed: three of the four relations remain, and HASFORENTRY still
		// targets PRODUCT.
		app().deleteRelationDefinition(app().getRelations("HASFORTYPE"));
		app().loadRelation();
		assertEquals(3, app().getRelations().size());
		assertNull(app().getRelations("HASFORTYPE"));
		assertEquals("PRODUCT", app().getRelations("HASFORENTRY").ElmtTypeTagTarget);
	}
}
