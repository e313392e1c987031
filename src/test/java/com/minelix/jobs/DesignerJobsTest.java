/*
 * Robolectric tests that drive the configuration screens reached from Tools: the attribute editor,
 * the report and list designers, the drop-down lists and the translation editor. Each test reaches
 * Tools through tools(), which seeds data on its first call, and then moves between screens by
 * clicking visible text and taking the activity each click started from AppRun.follow. The
 * clicking helpers idle the main looper after each interaction, so that by the next assertion the
 * work started by that interaction has run. After the UI steps, most tests reload element types,
 * translations or drop-downs from the application, so the checks see what was stored and not only
 * what a screen shows.
 */
package com.minelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.minelix.AppRun;
import com.minelix.administration.AdminDataValueReport;
import com.minelix.administration.AdminDropDownDefinitionList;
import com.minelix.administration.AdminElementTypeItem;
import com.minelix.appserver.AppServer;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.datavalue.DataValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A9-A13: attributes, report and list designers, drop-downs and translations, from Tools -> Configuration. */
@RunWith(RobolectricTestRunner.class)
public class DesignerJobsTest {
	/**
	 * Device id for which data() also adds a user. The attribute tests that delete a field or
	 * change a shipped field's type start on this device.
	 */
	private static final String ADMIN = "0000000000000000";
	/**
	 * Device id of an ordinary device. On this device, the tests expect shipped fields to be
	 * refused as structural.
	 */
	private static final String DEVICE = "3f2a9c1d5e7b8a60";
	/**
	 * Fresh folder for each test, removed when the test ends. It holds the served app-server data
	 * and the files written for import.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The application under test, shared by all helpers. Tests read and reload its stored types,
	 * translations and drop-downs to check what the screens saved.
	 */
	private final FrameWorkApplication app = (FrameWorkApplication) RuntimeEnvironment.getApplication();

	@Before
	public void runTasksInTurn() {
		// Makes each paused AsyncTask run on the calling thread as soon as it is executed. Without
		// this, a click's background work would stay queued and the next assertion would see the
		// state from before the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the app on this device (the company, and on the admin device its user, made first) and opens Tools. */
	private Activity tools(String device) {
		// Seeds only when no COMPANY element exists. A second tools() call in the same test
		// therefore reopens Tools without adding a duplicate company or user.
		if (app.getAllElmts(app.getElmtType("COMPANY")).isEmpty())
			data(device);
		Activity register = AppRun.start(device);
		// The assertion fails if the register's options menu did not handle the TOOLS item, so a
		// missing entry stops the test here and not at a later, less clear step.
		assertTrue(shadowOf(register).clickMenuItem(DefaultActivityOptionsMenu.TOOLS));
		return AppRun.follow(register, null);
	}

	private void data(String device) {
		// The company is always added. A user login is added as well when the device is ADMIN.
		AppRun.add("COMPANY", "NAME", "Corner Shop");
		if (device.equals(ADMIN))
			AppRun.add("USER", "LOGIN", "admin_user");
	}

	/** Clicks as AppRun.click does, then idles. */
	static void tap(View root, String text) {
		AppRun.click(root, text);
		// Idling after the click lets the handlers the click posted finish before the caller looks
		// at the screen or follows a started activity.
		AppRun.idle();
	}

	static Activity open(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
		// Returns the activity started by the tap, so each call moves the test one screen deeper.
		return AppRun.follow(a, null);
	}

	static View dialog() {
		// Root view of the most recently shown dialog, so that callers can search it by text, tag
		// or widget class.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	static void choose(int item) {
		// Clicks the list entry at that index in the latest alert dialog. Tests use indices such
		// as 0 for an edit or open entry and 1 for a delete entry in the dialog that opens from a
		// row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppRun.idle();
	}

	static void menu(Activity a, int id) {
		// Fails if the activity did not handle the menu item id. The ids are the positions the
		// designers give their options, such as 0 for adding.
		assertTrue(shadowOf(a).clickMenuItem(id));
		AppRun.idle();
	}

	/** The texts of a list screen's rows, as its adapter draws them. */
	static List<String> rows(Activity a) {
		ListView lv = ((ListActivity) a).getListView();
		List<String> out = new ArrayList<String>();
		// Each row view is built fresh, with a null convertView, so the text comes from the
		// adapter alone and not from what happens to be laid out. Several views inside one row are
		// joined by a space, which gives "Drop-down lists UNIT" when a header sits above a label.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(String.join(" ", AppRun.texts(lv.getAdapter().getView(i, null, lv))));
		return out;
	}

	/** Clicks the row whose drawn text ends with text. */
	static Activity row(Activity a, String text) {
		ListView lv = ((ListActivity) a).getListView();
		List<String> rows = rows(a);
		// The first row whose joined text ends with the given text wins. Because only the end is
		// compared, a row carrying a header still matches its label, and "Product*" matches a row
		// ending in that literal asterisk.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).endsWith(text)) {
				// Passes the position as the id as well, because these list screens are driven by
				// position.
				lv.performItemClick(null, i, i);
				AppRun.idle();
				return AppRun.follow(a, null);
			}
		// Lists every row's text in the failure message, so a renamed or missing label shows what
		// was actually drawn.
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** The row at position to, drawn into the row view of position from, as a scrolled list recycles it. */
	static View recycled(Activity a, int from, int to) {
		ListView lv = ((ListActivity) a).getListView();
		// Builds the view for position from, then passes it as convertView when drawing position
		// to, as a ListView does when it reuses a row that scrolled away. Tests count the children
		// of the result to catch a header left behind or missing after reuse.
		return lv.getAdapter().getView(to, lv.getAdapter().getView(from, null, lv), lv);
	}

	private static void longPress(Activity a, int position) {
		ListView lv = ((ListActivity) a).getListView();
		// Calls the long-click listener directly with no row view. The position doubles as the id,
		// and the listener opens the row's option dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		AppRun.idle();
	}

	private static void type(View root, String text) {
		// Fills the first EditText under root. It suits dialogs that have a single input box, such
		// as a new value or a language code.
		AppRun.first(root, EditText.class).setText(text);
	}

	/**
	 * Row 1 of the type list, then entry 0 of its menu, opens that type's attributes; the nine
	 * expected rows show it is the product type. Rating is row 6, counting Name as row 0, so the
	 * long press followed by entry 1 removes it. Menu item 0, which would add an attribute, shows
	 * the dialog whose title is the not-entirely-available translation. After a reload, Rating has
	 * no tag, Barcode keeps its scan type, and its English label is the new text.
	 */
	@Test
	public void attributesAreEditedAndDeletedOnTheAdminDeviceAndAddingEndsAtTheFreeVersionDialog() {
		Activity types = open(tools(ADMIN), "Attributes");
		((ListActivity) types).getListView().performItemClick(null, 1, 1);
		choose(0);
		Activity attributes = AppRun.follow(types, null);
		assertEquals(Arrays.asList("Name", "Price", "Barcode", "Photo", "Sales tax", "Unit", "Rating", "Category", "Stock"), rows(attributes));

		Activity barcode = row(attributes, "Barcode");
		((EditText) barcode.getWindow().getDecorView().findViewWithTag("EN")).setText("EAN code");
		tap(barcode.getWindow().getDecorView(), "Save");
		assertTrue(barcode.isFinishing());
		// Position 6 is Rating in the list just asserted, with Name at position 0.
		longPress(attributes, 6);
		choose(1);
		assertFalse(rows(attributes).contains("Rating"));

		menu(attributes, 0);
		assertEquals(app.getTranslation("INT_Functionality_not_Entirely_Available"),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

		// Reloads types and English translations from storage, so the checks below see saved
		// values and not objects that the screens edited in memory.
		app.loadElmtTypes();
		app.loadAllTranslations("EN");
		ElmtType product = app.getElmtType("PRODUCT");
		assertNull(product.getDataValue("RATING").Tag);
		assertEquals(DataValue.DVScan, product.getDataValue("BARCODE").Type);
		assertEquals("EAN code", app.loadTranslation("ITEM_BARCODE", "EN"));
		// A newly built attribute screen for PRODUCT must show the renamed label in place of
		// Barcode and no Rating row, which proves both edits were stored.
		Intent again = new Intent(app, AdminElementTypeItem.class).putExtra("ETTAG", "PRODUCT");
		assertEquals(Arrays.asList("Name", "Price", "EAN code", "Photo", "Sales tax", "Unit", "Category", "Stock"),
				rows(Robolectric.buildActivity(AdminElementTypeItem.class, again).setup().get()));
	}

	/**
	 * Renames the section label, removes Rating, adds Category and edits Name's label and value
	 * height, then reloads the report definition and checks each change.
	 */
	@Test
	public void reportDesignerKeepsSectionLabelsItemsAndItemPropertiesAfterReload() {
		Activity reports = open(tools(DEVICE), "Report designer");
		assertTrue(rows(reports).contains("Line on the register"));
		Activity designer = row(reports, "Product*");
		// Tapping the section's label token opens a dialog whose EN box holds the label text. Its
		// Save restarts the designer, which is why the designer is followed again afterwards.
		tap(designer.getWindow().getDecorView(), "ENTITY_PRODUCT");
		((EditText) dialog().findViewWithTag("EN")).setText("Goods");
		tap(dialog(), "Save");
		designer = AppRun.follow(designer, null);

		// Clicks the first child of the row that holds Rating. The final check expects Rating to
		// be gone from the reopened designer.
		View rating = (View) AppRun.find(designer.getWindow().getDecorView(), "Rating").getParent();
		((ViewGroup) rating).getChildAt(0).performClick();
		// Entry 0 of the Add Item menu opens a list of fields. Picking Category closes that list
		// and adds the field to the designer.
		tap(designer.getWindow().getDecorView(), "Add Item");
		choose(0);
		Activity pick = AppRun.follow(designer, null);
		row(pick, "Category");
		assertTrue(pick.isFinishing());

		Activity property = open(designer, "Name");
		((EditText) property.getWindow().getDecorView().findViewWithTag("LABEL_TOKEN_EN")).setText("Product name");
		((EditText) property.getWindow().getDecorView().findViewWithTag("Value Height")).setText("80");
		tap(property.getWindow().getDecorView(), "Save");
		assertTrue(property.isFinishing());

		app.loadElmtTypes();
		app.loadAllTranslations("EN");
		ReportDefinition rD = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT"));
		assertEquals("Goods", app.getTranslation(rD.lSD.get(0).Label));
		List<String> tags = new ArrayList<String>();
		for (ItemFormat item : rD.lSD.get(0).lLD.get(0).lDV)
			tags.add(item.Tag);
		// Rating's tag is gone. The picked Category is appended at the end as HASFORTYPE, after
		// the TYPE::NAME::HASFORTYPE item that was already present.
		assertEquals(Arrays.asList("NAME", "PRICE", "BARCODE", "PHOTO", "SALESTAX", "UNIT", "TYPE::NAME::HASFORTYPE", "STOCK", "HASFORTYPE"), tags);
		ItemFormat name = rD.lSD.get(0).lLD.get(0).lDV.get(0);
		assertEquals(80, name.ValueHeight);
		assertEquals("Product name", app.getTranslation(name.LabelToken));
		// Reopening the designer from Tools shows the header token, the added Category and no
		// Rating, so the changes survive a fresh screen and not only the in-memory definition.
		String shown = AppRun.texts(row(open(tools(DEVICE), "Report designer"), "Product*").getWindow().getDecorView()).toString();
		assertTrue(shown, shown.contains("RF_PRODUCT_HEADER_0") && shown.contains("Category") && !shown.contains("Rating"));
	}

	/**
	 * Menu item 7 opens a background dialog, whose spinner position 2 is stored as blue.jpg. Menu
	 * item 6 previews the report as a PDF, which is opened through a view intent that points at a
	 * file. The try/finally stops the served app server even when an assertion fails.
	 */
	@Test
	public void reportDesignerStoresItsBackgroundAndPreviewsThePdfs() throws Exception {
		AppServer server = AppRun.serve(tmp.newFolder("server"));
		try {
			AppRun.add("INVOICE", "NOTE", "Table 4");
			Activity designer = row(open(tools(DEVICE), "Report designer"), "Ticket*");
			menu(designer, 7);
			AppRun.first(dialog(), Spinner.class).setSelection(2);
			tap(dialog(), "Save");
			menu(designer, 6);

			// The preview is not rendered on screen. It is handed to another app as an
			// application/pdf view intent, and the test reads the file named in its data URI.
			Intent view = shadowOf(designer).getNextStartedActivity();
			assertEquals("application/pdf", view.getType());
			byte[] pdf = Files.readAllBytes(new File(view.getData().getPath()).toPath());
			// The first four bytes of any PDF file are the ASCII characters %PDF. This checks that
			// a PDF was written without parsing it.
			assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
			app.loadElmtTypes();
			assertEquals("blue.jpg", ElmtType.getReportDefinition("RF_INVOICE", app.getElmtType("INVOICE")).BackImg);

			// a type without an RF_<type>_EXPORT report previews with its default export report
			AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "4.20");
			designer = row(open(tools(DEVICE), "Report designer"), "Product*");
			menu(designer, 6);
			// PDFBox extracts the preview's text. It must contain the product's name and its price
			// exactly as entered.
			try (PDDocument d = Loader.loadPDF(new File(shadowOf(designer).getNextStartedActivity().getData().getPath()))) {
				String text = new PDFTextStripper().getText(d);
				assertTrue(text, text.contains("Apple") && text.contains("4.20"));
			}
		} finally {
			AppRun.unserve(server);
		}
	}

	/**
	 * Adds Barcode through menu item 0. Edits the first column's text size through entry 0 of its
	 * row menu. Deletes the second column through entry 1: with Name, Price and Barcode listed,
	 * that removes Price and leaves Name and Barcode. A reload then checks the stored list
	 * definition and a freshly opened designer.
	 */
	@Test
	public void listDesignerAddsEditsAndDeletesColumnsOnTheAdminDevice() {
		Activity lists = open(tools(ADMIN), "List designer");
		Activity designer = row(lists, "Product*");
		assertEquals(Arrays.asList("Name", "Price"), rows(designer));
		menu(designer, 0);
		choose(0);
		Activity pick = AppRun.follow(designer, null);
		row(pick, "Barcode");
		assertTrue(pick.isFinishing());

		ListView lv = ((ListActivity) designer).getListView();
		// Clicks a row view built by the adapter, not the view on screen, which is enough to open
		// that row's option dialog.
		lv.getAdapter().getView(0, null, lv).performClick();
		choose(0);
		((EditText) dialog().findViewWithTag("TextSize")).setText("22");
		tap(dialog(), "Save");
		lv.getAdapter().getView(1, null, lv).performClick();
		choose(1);
		assertEquals(Arrays.asList("Name", "Barcode"), rows(designer));

		app.loadElmtTypes();
		List<ListItemFormat> items = app.getElmtType("PRODUCT").getListDefinition("LF_PRODUCT").ListItems;
		assertEquals(2, items.size());
		assertEquals("BARCODE", items.get(1).Tag);
		// The text size was set on the column at index 0, Name, and it is still there after the
		// reload.
		assertEquals(22, items.get(0).TextSize);
		assertEquals(Arrays.asList("Name", "Barcode"), rows(row(open(tools(ADMIN), "List designer"), "Product*")));
	}

	/**
	 * Edits the UNIT list: "box" is appended, row 1 ("kg") is renamed "kilogram", and row 2
	 * ("litre") is deleted, leaving piece, kilogram, box. A new SIZE list then gets the value
	 * "large". The stored drop-downs, the list screen and a new product form's UNIT spinner are
	 * checked afterwards.
	 */
	@Test
	public void dropDownValuesAndListsAreAddedEditedAndDeleted() {
		Activity tools = tools(DEVICE);
		Activity lists = open(tools, "Drop-down lists");
		// METHOD's row, under UNIT's header, redrawn for UNIT keeps one header and one label
		assertEquals(2, ((ViewGroup) recycled(lists, 1, 0)).getChildCount());
		Activity unit = row(lists, "UNIT");
		assertEquals(Arrays.asList("piece", "kg", "litre"), rows(unit));
		menu(unit, 0);
		type(dialog(), "box");
		tap(dialog(), "Save");
		((ListActivity) unit).getListView().performItemClick(null, 1, 1);
		choose(0);
		type(dialog(), "kilogram");
		tap(dialog(), "Save");
		((ListActivity) unit).getListView().performItemClick(null, 2, 2);
		choose(1);
		// "box" was added at the end. After "litre" at row 2 was deleted, it is the third value.
		assertEquals(Arrays.asList("piece", "kilogram", "box"), rows(unit));

		// Menu item 0 of the lists screen opens a dialog for a new list tag. Saving it opens the
		// new list, which is then followed.
		menu(lists, 0);
		((EditText) dialog().findViewWithTag("TV_TAG")).setText("SIZE");
		tap(dialog(), "Save");
		Activity size = AppRun.follow(lists, null);
		menu(size, 0);
		type(dialog(), "large");
		tap(dialog(), "Save");

		app.loadAllDropDown();
		app.loadAllTranslations("EN");
		assertEquals(Arrays.asList("large"), Arrays.asList(app.getDropDown("3")));
		// The first row carries the screen header, which is joined to UNIT's label. The new SIZE
		// list comes last.
		assertEquals(Arrays.asList("Drop-down lists UNIT", "METHOD", "SIZE"), rows(open(tools, "Drop-down lists")));
		// The product form offers the values kept.
		app.setCurrentElmt(new Elmt(app.getElmtType("PRODUCT")));
		// A form for a new product is built directly. Its UNIT spinner must offer the three values
		// kept, in the order they are stored.
		Activity form = Robolectric.buildActivity(ReportTab.class, new Intent(app, ReportTab.class).putExtra("NEWELMT", "")).setup().get();
		SpinnerAdapter units = ((Spinner) form.getWindow().getDecorView().findViewWithTag("UNIT")).getAdapter();
		assertEquals(3, units.getCount());
		assertEquals(Arrays.asList("piece", "kilogram", "box"), Arrays.asList(units.getItem(0), units.getItem(1), units.getItem(2)));
	}

	/**
	 * On a first start, the company form is saved with currency EUR, which adds EUR to the
	 * automatic CURRENCY drop-down. The test then adds USD and renames EUR to EURO from the Tools
	 * screen. The stored order is EURO then USD, both on screen and in the application's list.
	 */
	@Test
	public void autoDropDownValuesAreAddedAndEdited() {
		Activity form = AppRun.start(DEVICE);
		((EditText) form.getWindow().getDecorView().findViewWithTag("NAME")).setText("Corner Shop");
		((EditText) form.getWindow().getDecorView().findViewWithTag("CURRENCY")).setText("EUR");
		tap(form.getWindow().getDecorView(), "Save");
		// The second start opens the register, because the company now exists.
		Activity register = AppRun.start(DEVICE);
		shadowOf(register).clickMenuItem(DefaultActivityOptionsMenu.TOOLS);
		Activity lists = open(AppRun.follow(register, null), "Drop-down lists");
		Activity currency = row(lists, "CURRENCY");
		assertEquals(Arrays.asList("EUR"), rows(currency));
		menu(currency, 0);
		type(dialog(), "USD");
		tap(dialog(), "Save");
		((ListActivity) currency).getListView().performItemClick(null, 0, 0);
		choose(0);
		type(dialog(), "EURO");
		tap(dialog(), "Save");
		assertEquals(Arrays.asList("EURO", "USD"), rows(currency));
		assertEquals(Arrays.asList("EURO", "USD"), app.getAutoDropDown("CURRENCY", "COMPANY").ListOfValue);
	}

	/**
	 * Menu item 1 adds the languages FR and DE. The Tools token gets EN and FR texts. Menu item 2
	 * deletes spinner position 2, which the check on languages shows is DE, leaving EN and FR.
	 * Loading translations for a language then makes getTranslation return that language's text.
	 */
	@Test
	public void aTokenIsTranslatedInANewLanguageAndALanguageIsDeleted() {
		Activity tools = tools(DEVICE);
		Activity list = open(tools, "Translation");
		menu(list, 1);
		type(dialog(), "FR");
		tap(dialog(), "Save");
		menu(list, 1);
		type(dialog(), "DE");
		tap(dialog(), "Save");
		row(list, "Tools");
		((EditText) dialog().findViewWithTag("EN")).setText("Utilities");
		((EditText) dialog().findViewWithTag("FR")).setText("Outils");
		tap(dialog(), "Save");
		// The list shows the token's English text, so the new EN value appears at once.
		assertTrue(rows(list).contains("Utilities"));
		menu(list, 2);
		AppRun.first(dialog(), Spinner.class).setSelection(2);
		tap(dialog(), "Delete");

		app.loadAllTranslations("EN");
		assertEquals(Arrays.asList("EN", "FR"), app.languages);
		assertEquals("Outils", app.loadTranslation("INT_Tools", "FR"));
		assertEquals("Utilities", app.getTranslation("INT_Tools"));
		app.loadAllTranslations("FR");
		assertEquals("Outils", app.getTranslation("INT_Tools"));
	}

	/**
	 * Menu item 0 writes the translations as XML and offers the file through a chooser that wraps
	 * ACTION_SEND. Menu item 4 starts a mail intent. Menu item 3 asks a file picker for an XML
	 * file, and the picked file's translations are imported. The English text with markup and an
	 * accented letter must survive export, import and a re-save in the editor unchanged.
	 */
	@Test
	public void translationsAreExportedSentAndImported() throws Exception {
		Activity list = open(tools(DEVICE), "Translation");
		menu(list, 1);
		type(dialog(), "FR");
		tap(dialog(), "Save");
		row(list, "Tools");
		((EditText) dialog().findViewWithTag("EN")).setText("Tools & <b>café</b>");
		tap(dialog(), "Save");
		menu(list, 0);
		Intent chooser = shadowOf(list).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File export = new File(Environment.getExternalStorageDirectory(), "PosVendor/cashregister/Export/export_translations.xml");
		assertEquals(Uri.fromFile(export), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String xml = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
		// In the export, & < > are written as entities and the accented letter as a numeric
		// character reference. A language with no text is written as an empty element.
		assertTrue(xml, xml.contains("<ElementDefinition><TOKEN>INT_Tools</TOKEN><EN>Tools &amp; &lt;b&gt;caf&#233;&lt;/b&gt;</EN><FR></FR></ElementDefinition>"));
		menu(list, 4);
		send = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("info@posvendor.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		File file = tmp.newFile("fr.xml");
		// Fills the FR element of the exported XML, so the import can be seen to add a French
		// text.
		Files.write(file.toPath(), xml.replace("<FR></FR>", "<FR>Outils</FR>").getBytes(StandardCharsets.UTF_8));
		menu(list, 3);
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_FILE", pick.getAction());
		// Returns the picked file to the activity as a successful result. Idling then lets the
		// import finish before the checks.
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		AppRun.idle();
		assertEquals("Outils", app.loadTranslation("INT_Tools", "FR"));
		// The entities are decoded on import, so the stored English text is the raw markup and not
		// its escaped form.
		assertEquals("Tools & <b>café</b>", app.loadTranslation("INT_Tools", "EN"));
		// the editor shows the stored markup, and its Save keeps it
		row(list, "Tools & <b>café</b>");
		tap(dialog(), "Save");
		assertEquals("Tools & <b>café</b>", app.loadTranslation("INT_Tools", "EN"));
	}

	@Test
	public void dropDownsOpenFromTheTypeMenuOfTheAdminDevice() {
		// Saves a CURRENCY value for COMPANY first, so that the company type has an automatic
		// drop-down to list.
		app.saveAutoDropDownDefinition("CURRENCY", "EUR", 0, "COMPANY");
		// Entry 2 of the row-1 type menu lists its drop-down definitions, and UNIT opens
		// AdminDropDownDefinitionList. Entry 3 of the row-0 type menu lists its automatic
		// drop-downs, where Currency shows the value saved above.
		Activity types = open(tools(ADMIN), "Attributes");
		((ListActivity) types).getListView().performItemClick(null, 1, 1);
		choose(2);
		Activity dropDowns = AppRun.follow(types, null);
		// A row view built for the first row, which carries a header, is reused for METHOD and
		// must show only METHOD's label.
		assertEquals(Arrays.asList("METHOD"), AppRun.texts(recycled(dropDowns, 0, 1)));
		Activity unit = row(dropDowns, "UNIT");
		assertTrue(unit instanceof AdminDropDownDefinitionList);
		assertEquals(Arrays.asList("piece", "kg", "litre"), rows(unit));
		((ListActivity) types).getListView().performItemClick(null, 0, 0);
		choose(3);
		Activity currency = row(AppRun.follow(types, null), "Currency");
		assertEquals(Arrays.asList("EUR"), rows(currency));
	}

	/**
	 * The type at row 2 has an Icon attribute whose editor spinner shows Image. Saving without a
	 * change keeps DVImage on the stored TYPE ICON field.
	 */
	@Test
	public void imageAndLaterTypesOpenAndKeepTheirType() {
		Activity types = open(tools(ADMIN), "Attributes");
		((ListActivity) types).getListView().performItemClick(null, 2, 2);
		choose(0);
		Activity icon = row(AppRun.follow(types, null), "Icon");
		assertEquals("Image", AppRun.first(icon.getWindow().getDecorView(), Spinner.class).getSelectedItem());
		tap(icon.getWindow().getDecorView(), "Save");
		app.loadElmtTypes();
		assertEquals(DataValue.DVImage, app.getElmtType("TYPE").getDataValue("ICON").Type);
	}

	/**
	 * On an ordinary device, opening or long-pressing Name shows the structural notice. Price is
	 * then made non-structural in memory only. A type chosen in its editor and cancelled leaves it
	 * Financial. Reopening shows Financial, and Save stores Financial.
	 */
	@Test
	public void onANormalDeviceShippedFieldsAreStructuralAndOthersKeepTheirType() {
		Activity types = open(tools(DEVICE), "Attributes");
		Activity attributes = row(types, "Product");
		row(attributes, "Name");
		assertTrue(AppRun.texts(dialog()).contains("This item is structural"));
		longPress(attributes, 0);
		assertTrue(AppRun.texts(dialog()).contains("This item is structural"));

		app.getElmtType("PRODUCT").getDataValue("PRICE").IsStructural = false;
		Activity price = row(attributes, "Price");
		// a type chosen and then cancelled is not kept
		AppRun.first(price.getWindow().getDecorView(), Spinner.class).setSelection(0);
		// Idling lets the spinner's selection listener run, so the cancelled choice has really
		// been applied to the editor before Cancel is pressed.
		AppRun.idle();
		tap(price.getWindow().getDecorView(), "Cancel");
		assertEquals(DataValue.DVFinancial, app.getElmtType("PRODUCT").getDataValue("PRICE").Type);
		price = row(attributes, "Price");
		assertTrue(price instanceof AdminDataValueReport);
		assertEquals("Financial", AppRun.first(price.getWindow().getDecorView(), Spinner.class).getSelectedItem());
		tap(price.getWindow().getDecorView(), "Save");
		app.loadElmtTypes();
		assertEquals(DataValue.DVFinancial, app.getElmtType("PRODUCT").getDataValue("PRICE").Type);
	}

	/**
	 * A long press on Name followed by entry 0 shows the structural notice. Entry 3 of Add Item
	 * appends an EMPTY_LINE. Its entry 0 opens no property screen, and after a reload the empty
	 * line is still the last item of the first layout.
	 */
	@Test
	public void onANormalDeviceTheDesignerEditsNoShippedFieldNorAnEmptyLine() {
		Activity designer = row(open(tools(DEVICE), "Report designer"), "Product*");
		((View) AppRun.find(designer.getWindow().getDecorView(), "Name").getParent()).performLongClick();
		choose(0);
		assertTrue(AppRun.texts(dialog()).contains("This item is structural"));
		tap(designer.getWindow().getDecorView(), "Add Item");
		choose(3);
		View line = AppRun.find(designer.getWindow().getDecorView(), "EMPTY_LINE");
		((View) line.getParent()).performLongClick();
		choose(0);
		// A null here means no property screen was started for the empty line.
		assertNull(shadowOf(designer).getNextStartedActivity());
		app.loadElmtTypes();
		List<ItemFormat> items = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT")).lSD.get(0).lLD.get(0).lDV;
		assertEquals("EMPTY_LINE", items.get(items.size() - 1).Tag);
	}
}
