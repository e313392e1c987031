/*
 * Robolectric tests for the element manager: listing elements, creating them, editing them with
 * each kind of editor, deleting, copying, sorting and grouping them, and the mandatory-field
 * checks on save. manager() passes through the first-start company form and opens the manager from
 * the register menu. add() stores an element and then rereads its type's list, so screens opened
 * afterwards show it. The checks read the tables through rows(sql), and tests that need a server
 * start one in a temporary folder and post data to it with OnlineJobsTest.post.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.minelix.jobs.OnlineJobsTest.post;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelix.AppRun;
import com.minelix.appserver.AppServer;
import com.minelix.framework.cashregisterlite.DisplayImageActivity;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs U3-U8: browse, create, edit, delete, copy and sort elements from the manager screen and the forms. */
@RunWith(RobolectricTestRunner.class)
public class ElementJobsTest {
	/**
	 * Fresh folder for each test, used as the served app server's storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** First start: saves the company form, then opens the manager from the register's menu. */
	private Activity manager() {
		// Collects the activities started during the first start. The company form comes back as
		// the return value, and the register opened after Save is the first collected entry.
		List<Activity> opened = new ArrayList<Activity>();
		Activity company = AppRun.start("3f2a9c1d5e7b8a60", opened);
		text(company, "NAME", "Shop");
		AppRun.click(company, "Save");
		AppRun.menu(opened.get(0), "Go to manager");
		return AppRun.follow(opened.get(0), null);
	}

	private Elmt add(String type, String... tagValues) {
		// Stores the element through AppRun.add, which writes it to the database.
		Elmt e = AppRun.add(type, tagValues);
		// as stored: the type's list is read back from the database
		app().getElmtType(type).currentElmts = app().getAllElmts(app().getElmtType(type));
		return e;
	}

	/** The rows of a query, each row's columns joined by "|". */
	private List<String> rows(String sql, String... args) {
		// Runs raw SQL with bound arguments on the application's database. Each result row becomes
		// one string, with its columns joined by "|".
		List<String> out = new ArrayList<String>();
		Cursor c = app().database.rawQuery(sql, args);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				row.append(i == 0 ? "" : "|").append(c.getString(i));
			out.add(row.toString());
		}
		// The cursor is closed once all rows are read, before the list is returned.
		c.close();
		return out;
	}

	private static void text(Activity a, String tag, String value) {
		((EditText) a.getWindow().getDecorView().findViewWithTag(tag)).setText(value);
	}

	private static String shown(Activity a) {
		// All texts of the window, joined by List.toString, for contains checks and failure
		// messages.
		return AppRun.texts(a.getWindow().getDecorView()).toString();
	}

	/** Opens the list of the "List of" button label on the manager screen. */
	private static ElementList list(Activity manager, String label) {
		// Clicks the manager button labelled with the type and takes the ElementList screen the
		// click started.
		AppRun.click(manager, label);
		return (ElementList) AppRun.follow(manager, null);
	}

	/** The texts of the list's rows, as laid out on the screen. */
	private static List<String> listRows(ElementList l) {
		ListView lv = l.getListView();
		// Measures and lays the list out at 480 by 2000 pixels, so that the ListView creates its
		// child views. Only rows that fit in that height are returned, with any group headers they
		// draw.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 2000);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			out.add(AppRun.texts(lv.getChildAt(i)).toString());
		return out;
	}

	/**
	 * Finds the adapter position of the element whose NAME value equals the name. It fails with an
	 * AssertionError when no element matches.
	 */
	private static int position(ElementList l, String name) {
		for (int i = 0; i < l.getListAdapter().getCount(); i++)
			if (name.equals(((Elmt) l.getListAdapter().getItem(i)).getDataValueofElement("NAME").Value))
				return i;
		throw new AssertionError("no row " + name);
	}

	/** Long-presses the row and picks the entry of the menu that opens. */
	private static void longPress(ElementList l, int position, String entry) {
		// Calls the long-click listener with no view and id 0. It then clicks the entry of the
		// latest alert dialog whose label equals entry, and fails if the dialog has no such label.
		ListView lv = l.getListView();
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < d.getItems().length; i++)
			if (entry.equals(String.valueOf(d.getItems()[i]))) {
				d.clickOnItem(i);
				return;
			}
		throw new AssertionError("no entry " + entry);
	}

	/**
	 * The cast to T is unchecked. A caller that expects the wrong activity class fails with a
	 * ClassCastException at the assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(ElementList l, String name) {
		// Clicks the row of the named element and returns the screen the click opened, which is a
		// form or, for a parent list, a child ElementList.
		l.getListView().performItemClick(null, position(l, name), 0);
		return (T) AppRun.follow(l, null);
	}

	/** Opens the date or hour picker of the field and sets it through the dialog. */
	private static String pick(Activity a, String tag, int... value) {
		// The picker is opened by the sibling at index 1 of the field's parent, which is the
		// button next to the text box.
		TextView field = (TextView) a.getWindow().getDecorView().findViewWithTag(tag);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// A DatePickerDialog takes year, zero-based month and day, so (2024, 2, 15) is 15 March
		// 2024. A time dialog takes hour and minute.
		if (d instanceof DatePickerDialog)
			((DatePickerDialog) d).updateDate(value[0], value[1], value[2]);
		else
			((TimePickerDialog) d).updateTime(value[0], value[1]);
		((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Returns the field's text after the dialog's positive button is pressed, as formatted for
		// the device's locale.
		return field.getText().toString();
	}

	/**
	 * Bread was added last, and the manager shows it. The Product list holds Apple, and opening
	 * Apple shows a form with its name. Clicking Bread on the manager makes it the current element
	 * and opens its form.
	 */
	@Test
	public void u3ListAndLastAddedOpenTheElementsForm() {
		add("PRODUCT", "NAME", "Apple", "PRICE", "1.5");
		add("PRODUCT", "NAME", "Bread", "PRICE", "2");
		Activity manager = manager();
		assertTrue(shown(manager), shown(manager).contains("Bread"));

		ElementList products = list(manager, "Product");
		assertTrue(listRows(products).toString(), listRows(products).toString().contains("Apple"));
		assertTrue(shown(open(products, "Apple")).contains("Apple"));

		AppRun.click(manager, "Bread");
		ReportTab last = (ReportTab) AppRun.follow(manager, null);
		assertEquals("Bread", app().getCurrentElmt().getDataValueofElement("NAME").Value);
		assertTrue(shown(last), shown(last).contains("Bread"));
	}

	/**
	 * The first image button in the SHORTCUT area opens a new form, which is saved with a name and
	 * price. A second element is added from the Product list's Add menu without a price. The
	 * ifnull in the query turns Tea's missing price into an empty column.
	 */
	@Test
	public void u4CreateFromTheManagerAndFromTheListMenuAndSave() {
		Activity manager = manager();
		AppRun.first(manager.getWindow().getDecorView().findViewWithTag("SHORTCUT"), ImageButton.class).performClick();
		ReportTab form = (ReportTab) AppRun.follow(manager, null);
		text(form, "NAME", "Milk");
		text(form, "PRICE", "0.99");
		AppRun.click(form, "Save");
		assertTrue(form.isFinishing());

		ElementList products = list(manager, "Product");
		AppRun.menu(products, "Add");
		form = (ReportTab) AppRun.follow(products, null);
		text(form, "NAME", "Tea");
		AppRun.click(form, "Save");
		// Sorted by name, the result shows both saves stored, Milk with its price and Tea with
		// none.
		assertEquals("[Milk|0.99, Tea|]", rows("select name, ifnull(price,'') from tbl_product order by name").toString());
		assertTrue(listRows(products).toString().contains("Tea"));
	}

	/**
	 * Covers each editor kind. Company text fields keep a newline, the checkbox is stored as
	 * "true", and the currency joins the automatic drop-down. A product's spinner stores the key
	 * of its chosen value and the rating is stored as 4.0. The colour grid stores the picked item.
	 * A ticket's date and time come from pickers, and a line's quantity is stored with its product
	 * link.
	 */
	@Test
	public void u5EditEachEditorKindAndStore() {
		List<Activity> opened = new ArrayList<Activity>();
		Activity company = AppRun.start("3f2a9c1d5e7b8a60", opened);
		text(company, "NAME", "Shop");
		text(company, "ADDRESS", "1 Main Street\nTown");
		text(company, "WEBSITE", "http://shop.example");
		text(company, "CURRENCY", "CHF");
		((CheckBox) company.getWindow().getDecorView().findViewWithTag("CURRENCYDISPLAY")).setChecked(true);
		AppRun.click(company, "Save");
		assertEquals("[Shop|1 Main Street\nTown|http://shop.example|CHF|true]",
				rows("select name, address, website, currency, currencydisplay from tbl_company").toString());
		assertTrue(app().getAutoDropDown("CURRENCY", "COMPANY").ListOfValue.contains("CHF"));
		AppRun.menu(opened.get(0), "Go to manager");
		Activity manager = AppRun.follow(opened.get(0), null);

		add("PRODUCT", "NAME", "Apple");
		ElementList products = list(manager, "Product");
		longPress(products, 0, "Edit");
		ReportTab form = (ReportTab) AppRun.follow(products, null);
		text(form, "PRICE", "2.5");
		((Spinner) form.getWindow().getDecorView().findViewWithTag("UNIT")).setSelection(1);
		((RatingBar) form.getWindow().getDecorView().findViewWithTag("RATING")).setRating(4);
		AppRun.click(form, "Save");
		// Spinner position 1 is stored as its value key VLD_KG_1 and not as the "kg" label. The
		// rating is stored as a decimal.
		assertEquals("[Apple|2.5|VLD_KG_1|4.0]", rows("select name, price, unit, rating from tbl_product").toString());

		ElementList categories = list(manager, "Category");
		AppRun.menu(categories, "Add");
		form = (ReportTab) AppRun.follow(categories, null);
		text(form, "NAME", "Fruit");
		form.getWindow().getDecorView().findViewWithTag("COLOR").performClick();
		GridView colours = AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
		colours.performItemClick(null, 2, 2);
		AppRun.click(form, "Save");
		// The stored colour is whatever the grid adapter holds at position 2, so the check does
		// not depend on a fixed colour value.
		assertEquals("[Fruit|" + colours.getAdapter().getItem(2) + "]", rows("select name, color from tbl_type").toString());

		ElementList tickets = list(manager, "Ticket");
		AppRun.menu(tickets, "Add");
		form = (ReportTab) AppRun.follow(tickets, null);
		String day = pick(form, "DATE", 2024, 2, 15);
		String hour = pick(form, "TIME", 14, 5);
		text(form, "NOTE", "paid later");
		AppRun.click(form, "Save");
		// Month 2 in the picker is March. The date is stored as 2024-03-15 with a midnight time,
		// while the time column holds the text the picker wrote into the field.
		assertEquals("[2024-03-15 00:00:00|" + hour + "|paid later]", rows("select date, time, note from tbl_invoice where note is not null").toString());
		// The field shows the date in the device's short date format, not in the stored form.
		assertEquals(day, android.text.format.DateFormat.getDateFormat(app()).format(new java.util.GregorianCalendar(2024, 2, 15).getTime()));

		ElementList lines = list(manager, "Line");
		AppRun.menu(lines, "Add");
		form = (ReportTab) AppRun.follow(lines, null);
		text(form, "QUANTITY", "3");
		AppRun.click(form, "Save");
		// The new line is linked to the first product in memory, the Apple added above.
		assertEquals("[3|" + app().getElmtType("PRODUCT").currentElmts.get(0).getDataValueofElement("ID").Value + "]",
				rows("select quantity, hasforentry_id_fkey from tbl_entry").toString());
	}

	/**
	 * Deleting a ticket from its list marks its row with has_to_be_deleted = 1 and leaves the row
	 * in the table. Its lines and payments, linked through the ticket id, are removed, and the
	 * list empties. A product deleted from its form's menu, after the confirm dialog, is removed
	 * from the table and the form closes.
	 */
	@Test
	public void u6DeleteFromTheListAndFromTheForm() {
		Elmt ticket = add("INVOICE", "NOTE", "old");
		String id = ticket.getDataValueofElement("ID").Value;
		add("ENTRY", "HASFORDOCUMENT", id, "QUANTITY", "-1");
		add("PAYMENT", "HASFORPAYMENT", id, "AMOUNT", "3");
		add("PRODUCT", "NAME", "Apple");
		Activity manager = manager();

		ElementList tickets = list(manager, "Ticket");
		longPress(tickets, 0, "Delete");
		assertEquals("[1]", rows("select has_to_be_deleted from tbl_invoice").toString());
		assertEquals("[]", rows("select entry_id_pkey from tbl_entry union all select payment_id_pkey from tbl_payment").toString());
		assertEquals(0, tickets.getListAdapter().getCount());

		ElementList products = list(manager, "Product");
		ReportTab form = open(products, "Apple");
		AppRun.menu(form, "Delete");
		AppRun.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		assertTrue(form.isFinishing());
		assertEquals("[]", rows("select name from tbl_product").toString());
	}

	/**
	 * Copy from the long-press menu stores a second row with the same values and adds a row to the
	 * list. Editing the copy then changes only the copy.
	 */
	@Test
	public void u7CopyFromTheListLongPress() {
		add("PRODUCT", "NAME", "Apple", "PRICE", "1.5");
		ElementList products = list(manager(), "Product");
		longPress(products, 0, "Copy");
		assertEquals("[Apple|1.5, Apple|1.5]", rows("select name, price from tbl_product").toString());
		assertEquals(2, listRows(products).size());
		// the copy's Edit opens it editable
		int copy = products.getListAdapter().getItem(0) == app().getElmtType("PRODUCT").currentElmts.get(0) ? 1 : 0;
		// The original is the first element of the type's in-memory list. The copy is whichever of
		// adapter rows 0 and 1 is not that object, so renaming it to Pear leaves Apple.
		longPress(products, copy, "Edit");
		ReportTab form = (ReportTab) AppRun.follow(products, null);
		text(form, "NAME", "Pear");
		AppRun.click(form, "Save");
		assertEquals("[Apple, Pear]", rows("select name from tbl_product order by name").toString());
	}

	/** A read-only form that went to the background (the barcode shown large) stores an edit made on return. */
	@Test
	public void anEditAfterAReadOnlyVisitIsStored() {
		add("PRODUCT", "NAME", "Apple", "PRICE", "4.20", "BARCODE", "4006381333931");
		ReportTab form = open(list(manager(), "Product"), "Apple");
		// Clicking the barcode opens DisplayImageActivity, which sends the form to the background.
		form.getWindow().getDecorView().findViewWithTag("BARCODE").performClick();
		assertTrue(AppRun.follow(form, null) instanceof DisplayImageActivity);
		// Saving instance state and then calling onRestart stands in for the form going to the
		// background and coming back before Edit is chosen.
		form.onSaveInstanceState(new Bundle());
		ReflectionHelpers.callInstanceMethod(form, "onRestart");
		AppRun.menu(form, "Edit");
		text(form, "PRICE", "4.35");
		AppRun.click(form, "Save");
		assertEquals("[4.35]", rows("select price from tbl_product").toString());
	}

	/**
	 * Spinner position 3 of the sort dialog sorts by unit, and the checkbox turns grouping on; the
	 * choice is stored in the LF_PRODUCT persisted format. Rows come out as kg: Apple, Cherry,
	 * then piece: Bread, with a label only on the first row of each group. A row reused for a
	 * header row must have as many children as a newly built one.
	 */
	@Test
	public void u8SortAndGroupTheList() {
		add("PRODUCT", "NAME", "Apple", "UNIT", "VLD_KG_1");
		add("PRODUCT", "NAME", "Bread", "UNIT", "VLD_PIECE_0");
		add("PRODUCT", "NAME", "Cherry", "UNIT", "VLD_KG_1");
		ElementList products = list(manager(), "Product");
		AppRun.menu(products, "Sort");
		Dialog d = ShadowDialog.getLatestDialog();
		AppRun.first(d.getWindow().getDecorView(), Spinner.class).setSelection(3);
		AppRun.first(d.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		AppRun.click(d.getWindow().getDecorView(), "Sort");
		assertTrue(rows("select pdf_data from tbl_persisted_format where pdf_tag = 'LF_PRODUCT'").get(0).contains("<Group>true</Group>"));
		// sorted by unit, each unit's label heading its group
		assertEquals("[[kg, Apple], [Cherry], [piece, Bread]]", listRows(products).toString());
		// Cherry's row, under Apple's header, redrawn for Apple holds one header as a new row does
		ListView lv = products.getListView();
		ViewGroup fresh = (ViewGroup) lv.getAdapter().getView(0, null, lv);
		ViewGroup recycled = (ViewGroup) lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv);
		// Building row 1 first and passing it as convertView for row 0 must give the same child
		// count as a fresh row 0.
		assertEquals(fresh.getChildCount(), recycled.getChildCount());
	}

	/**
	 * Save with an empty mandatory Name keeps the form open, shows the toast and stores nothing.
	 * Once Name is filled in, the Save in the options menu stores the product.
	 */
	@Test
	public void saveRefusesAnEmptyMandatoryFieldAndTheMenuSaveStores() {
		ElementList products = list(manager(), "Product");
		AppRun.menu(products, "Add");
		ReportTab form = (ReportTab) AppRun.follow(products, null);
		AppRun.click(form, "Save");
		assertFalse(form.isFinishing());
		assertEquals("Fill in the mandatory fields", ShadowToast.getTextOfLatestToast());
		assertEquals("[]", rows("select name from tbl_product").toString());

		text(form, "NAME", "Tea");
		AppRun.menu(form, "Save");
		assertEquals("[Tea]", rows("select name from tbl_product").toString());
	}

	/**
	 * The hour is the epoch instant formatted with the device's time format. It must show
	 * unchanged in the edit form and be stored again unchanged after Save.
	 */
	@Test
	public void anEditedTicketKeepsItsHour() {
		String hour = android.text.format.DateFormat.getTimeFormat(app()).format(new java.util.Date(0));
		add("INVOICE", "TIME", hour, "NOTE", "noon");
		ElementList tickets = list(manager(), "Ticket");
		// The long press is on the last row of the ticket list.
		longPress(tickets, tickets.getListAdapter().getCount() - 1, "Edit");
		ReportTab form = (ReportTab) AppRun.follow(tickets, null);
		assertEquals(hour, ((TextView) form.getWindow().getDecorView().findViewWithTag("TIME")).getText().toString());
		AppRun.click(form, "Save");
		assertEquals("[" + hour + "]", rows("select time from tbl_invoice where note = 'noon'").toString());
	}

	/**
	 * Adds a UNIT column to the product list definition in memory only. The row must show the
	 * label "kg" for the stored key VLD_KG_1.
	 */
	@Test
	public void aDropDownColumnShowsTheLabelOfTheStoredValue() {
		add("PRODUCT", "NAME", "Apple", "UNIT", "VLD_KG_1");
		ListItemFormat unit = new ListItemFormat();
		unit.Tag = "UNIT";
		unit.Row = 1;
		app().getElmtType("PRODUCT").sList.get(0).ListItems.add(unit);
		ElementList products = list(manager(), "Product");
		assertTrue(listRows(products).toString(), listRows(products).get(0).contains("kg"));
	}

	/**
	 * Setting the category list's Type to "1" and Direction to HASFORTYPE makes a category row
	 * open a child list. A product added there shows the "Category: " relation label, 50 pixels
	 * high when measured at most 480 wide, and is stored linked to that category.
	 */
	@Test
	public void aChildListAddsLinkedElementsAndTheFormShowsTheRelationLabel() {
		add("TYPE", "NAME", "Drinks");
		add("TYPE", "NAME", "Fruit");
		ListDefinition categories = app().getElmtType("TYPE").sList.get(0);
		categories.Type = "1";
		categories.Direction = "HASFORTYPE";
		ElementList fruit = open(list(manager(), "Category"), "Fruit");
		AppRun.menu(fruit, "Add");
		ReportTab form = (ReportTab) AppRun.follow(fruit, null);
		View label = AppRun.find(form.getWindow().getDecorView(), "Category: ");
		label.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
		assertEquals(50, label.getMeasuredHeight());
		text(form, "NAME", "Apple");
		AppRun.click(form, "Save");
		assertEquals("[Apple|Fruit]", rows("select p.name, t.name from tbl_product p join tbl_type t on p.hasfortype_id_fkey = t.type_id_pkey").toString());
	}

	/** A mandatory hour left empty, or a mandatory photo never taken, refuses the save as an empty box does. */
	@Test
	public void saveRefusesAnEmptyMandatoryHourOrPhoto() {
		// The Mandatory flags are set in memory after the manager opens. A ticket without a time
		// is refused with the toast and kept after an hour is picked. A product without a photo is
		// refused and nothing is stored.
		Activity manager = manager();
		app().getElmtType("INVOICE").getDataValue("TIME").Mandatory = true;
		app().getElmtType("PRODUCT").getDataValue("PHOTO").Mandatory = true;
		ElementList tickets = list(manager, "Ticket");
		AppRun.menu(tickets, "Add");
		ReportTab form = (ReportTab) AppRun.follow(tickets, null);
		text(form, "NOTE", "later");
		AppRun.click(form, "Save");
		assertFalse(form.isFinishing());
		assertEquals("Fill in the mandatory fields", ShadowToast.getTextOfLatestToast());
		String hour = pick(form, "TIME", 14, 5);
		AppRun.click(form, "Save");
		assertEquals("[" + hour + "]", rows("select time from tbl_invoice where note = 'later'").toString());

		ElementList products = list(manager, "Product");
		AppRun.menu(products, "Add");
		form = (ReportTab) AppRun.follow(products, null);
		text(form, "NAME", "Tea");
		AppRun.click(form, "Save");
		assertFalse(form.isFinishing());
		assertEquals("[]", rows("select name from tbl_product").toString());
	}

	/** A category added from a product's category section is stored, and the product linked to it, only when saved. */
	@Test
	public void aCategoryAddedFromAProductIsStoredOnlyOnSave() {
		add("PRODUCT", "NAME", "Apple");
		// Builds a section of Type "1" that lists TYPE elements through LF_TYPE and RF_TYPE. Its
		// only item is made from the product's ID field and retagged HASFORTYPE.
		ReportDefinition rd = ElmtType.getReportDefinition("RF_PRODUCT", app().getElmtType("PRODUCT"));
		SectionDefinition s = new SectionDefinition();
		s.Type = "1";
		s.Label = "ENTITY_TYPE";
		s.ListFormatTag = "LF_TYPE";
		s.ReportTag = "RF_TYPE";
		s.lLD.add(new LayoutDefinition());
		s.lLD.get(0).addDataValue(app().getElmtType("PRODUCT").getDataValue("ID"));
		s.lLD.get(0).lDV.get(0).Tag = "HASFORTYPE";
		rd.lSD.add(s);
		// Stores the changed report and reloads the types, so the product form is built from the
		// stored definition.
		app().saveRS(rd);
		app().loadElmtTypes();
		ReportTab report = open(list(manager(), "Product"), "Apple");
		report.getWindow().getDecorView().findViewWithTag("HASFORTYPE").performClick();
		// Entry 0 of the section's dialog opens a form for a new category. No category row exists
		// until that form is saved.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ReportTab form = (ReportTab) AppRun.follow(report, null);
		assertEquals("[]", rows("select type_id_pkey from tbl_type").toString());
		text(form, "NAME", "Fruit");
		AppRun.click(form, "Save");
		assertEquals("[Apple|Fruit]", rows("select p.name, t.name from tbl_product p join tbl_type t on p.hasfortype_id_fkey = t.type_id_pkey").toString());
		assertEquals("[Fruit]", rows("select name from tbl_type").toString());
	}

	/** A new element of a shared type asks for the user account when it is saved, not when its form opens. */
	@Test
	public void aNewSharedElementAsksForTheUserOnSaveOnly() {
		// Setting the product type's Type to "1" makes it a shared type in memory. The second
		// SHORTCUT button opens a new product form with no dialog. The dialog asking to create a
		// user appears only on Save.
		Activity manager = manager();
		app().getElmtType("PRODUCT").Type = "1";
		AppRun.all(manager.getWindow().getDecorView().findViewWithTag("SHORTCUT"), ImageButton.class).get(1).performClick();
		ReportTab form = (ReportTab) AppRun.follow(manager, null);
		assertEquals(null, ShadowDialog.getLatestDialog());
		text(form, "NAME", "Tea");
		AppRun.click(form, "Save");
		assertEquals("[Create user, Login, Password, E-mail, Create user, Cancel]", AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
	}

	/** A ticket whose lines are a shared type shows, in its lines section, the lines that the server holds. */
	@Test
	public void aSharedLinesSectionShowsTheServersLines() throws Exception {
		// The served app server runs for this test only and is stopped in the finally block.
		AppServer server = AppRun.serve(tmp.newFolder("server"));
		try {
			Elmt apple = add("PRODUCT", "NAME", "Apple", "PRICE", "3");
			Elmt ticket = add("INVOICE", "NOTE", "t1");
			Activity manager = manager();
			// Lines become a shared type. The line built here links the ticket through its
			// ELEMENTID and Apple through its ID, and is posted to the server only, not stored
			// locally.
			app().getElmtType("ENTRY").Type = "1";
			Elmt line = new Elmt(app().getElmtType("ENTRY"));
			line.getDataValueofElement("HASFORDOCUMENT").Value = ticket.getDataValueofElement("ELEMENTID").Value;
			line.getDataValueofElement("HASFORENTRY").Value = apple.getDataValueofElement("ID").Value;
			line.getDataValueofElement("QUANTITY").Value = "-2";
			post(server, "insertdata06.php", "s_eltttag", "ENTRY", "s_cameldroid_id_pkey", "line1", "s_isShared", "0",
					"s_xml", app().getElmtType("ENTRY").writeXmlElement(line));
			ElementList tickets = list(manager, "Ticket");
			// Clicks the row whose NOTE is "t1"; only one ticket has that note.
			for (int i = 0; i < tickets.getListAdapter().getCount(); i++)
				if ("t1".equals(((Elmt) tickets.getListAdapter().getItem(i)).getDataValueofElement("NOTE").Value))
					tickets.getListView().performItemClick(null, i, 0);
			ReportTab report = (ReportTab) AppRun.follow(tickets, null);
			// Idling lets the server request for the shared lines finish before the report's text
			// is read.
			AppRun.idle();
			assertTrue(shown(report), shown(report).contains("Line, Apple, -2, 3, 6.00"));
		} finally {
			AppRun.unserve(server);
		}
	}

	/** Counting into the product's own number field: a quantity cleared in the dialog adds nothing. */
	@Test
	public void bulkScanIntoAnOwnFieldWithTheQuantityCleared() {
		// Apple starts with sales tax 2. Setting BulkScanDV to SALESTAX makes the bulk scan count
		// into that field, as the "+1 Sales tax" dialog entry shows.
		add("PRODUCT", "NAME", "Apple", "BARCODE", "4006381333931", "SALESTAX", "2");
		Activity manager = manager();
		app().getElmtType("PRODUCT").BulkScanDV = "SALESTAX";
		AppRun.menu(manager, "Bulk scan");
		Activity rt = AppRun.follow(manager, null);
		AppRun.dialogClick("+1 Sales tax");
		AppRun.follow(rt, null);
		// Returns a scan of Apple's barcode to the most recent intent sent outside the app.
		shadowOf(rt).receiveResult(AppRun.outside.get(AppRun.outside.size() - 1), Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		// The quantity box of the dialog that follows is cleared before Cancel. The stored sales
		// tax must still be 2.
		AppRun.first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("");
		AppRun.dialogClick("Cancel");
		assertEquals("[Apple|2]", rows("select name, salestax from tbl_product").toString());
	}
}
