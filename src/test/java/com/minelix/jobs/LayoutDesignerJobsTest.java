/*
 * Exercises the admin designers through their screens: the list designer, the report designer with
 * its item property screen, the relation editor and the default menu's quick-search rows. Screens
 * are reached through register, tools and admin, which create the company only when none exists,
 * open a menu item by id and follow the activity it starts. Row, dialog and choice helpers such as
 * row, rows, recycled, choose and dialog come from DesignerJobsTest. Before asserting, each test
 * reloads types, translations or the menu from storage, or reads the persisted table directly, so
 * it checks what was saved and not the objects the screens edited.
 */
package com.minelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.minelix.jobs.DesignerJobsTest.choose;
import static com.minelix.jobs.DesignerJobsTest.dialog;
import static com.minelix.jobs.DesignerJobsTest.menu;
import static com.minelix.jobs.DesignerJobsTest.open;
import static com.minelix.jobs.DesignerJobsTest.recycled;
import static com.minelix.jobs.DesignerJobsTest.row;
import static com.minelix.jobs.DesignerJobsTest.rows;
import static com.minelix.jobs.DesignerJobsTest.tap;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.minelix.AppRun;
import com.minelix.administration.AdminReportItemProperty;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SearchField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** A10, A11, A15, A16: the report and list designers, relations and the default menu, on rows and forms as a user meets them. */
@RunWith(RobolectricTestRunner.class)
public class LayoutDesignerJobsTest {
	private static final String ADMIN = "0000000000000000";
	private static final String DEVICE = "3f2a9c1d5e7b8a60";
	/**
	 * JUnit makes a new instance for each test, so this field holds that test's application.
	 */
	private final FrameWorkApplication app = (FrameWorkApplication) RuntimeEnvironment.getApplication();

	@Before
	public void runTasksInTurn() {
		// AsyncTask work runs inline, so a tap's saved result can be reloaded right after it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the app on this device (the company, and on the admin device its user, made first); returns its default screen. */
	private Activity register(String device) {
		// Only the first call creates data; the user is added together with the company, so an
		// admin-device test gets it once.
		if (app.getAllElmts(app.getElmtType("COMPANY")).isEmpty()) {
			AppRun.add("COMPANY", "NAME", "Corner Shop");
			if (device.equals(ADMIN))
				AppRun.add("USER", "LOGIN", "admin_user");
		}
		return AppRun.start(device);
	}

	private Activity tools(String device) {
		Activity register = register(device);
		// Fails the test at once if the register does not handle this menu item id.
		assertTrue(shadowOf(register).clickMenuItem(100));
		return AppRun.follow(register, null);
	}

	/** The admin screen of the admin device, then its entry (menu item or the first type's category). */
	private Activity admin(boolean menuItem, int entry) {
		Activity register = register(ADMIN);
		assertTrue(shadowOf(register).clickMenuItem(102));
		Activity admin = AppRun.follow(register, null);
		// With menuItem the entry is an options-menu index; otherwise the first list row is
		// clicked and entry picks from the choice it opens.
		if (menuItem) {
			menu(admin, entry);
		} else {
			((ListActivity) admin).getListView().performItemClick(null, 0, 0);
			choose(entry);
		}
		return AppRun.follow(admin, null);
	}

	/** The last view tagged tag under root: the one shown lowest. */
	private static EditText lastTagged(View root, String tag) {
		EditText found = null;
		// Every tagged match replaces the previous one, so the field lowest in layout order wins.
		for (EditText et : AppRun.all(root, EditText.class))
			if (tag.equals(et.getTag()))
				found = et;
		return found;
	}

	private String stored(String tag) {
		// Reads the raw stored definition for a tag, or null when no row exists.
		Cursor c = app.database.rawQuery("SELECT pdf_data FROM tbl_persisted_format WHERE pdf_tag = ?", new String[] { tag });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			// The cursor is closed in finally, so it is released whether a row was found or not.
			c.close();
		}
	}

	@Test
	public void listDesignerRowsActOnTheItemTheyShowAndAFieldLeftEmptyKeepsItsValue() {
		Activity designer = row(open(tools(ADMIN), "List designer"), "Product*");
		// Menu entry 0 then choice 0 adds a list item; Barcode is picked on the next screen and
		// appended third.
		menu(designer, 0);
		choose(0);
		row(AppRun.follow(designer, null), "Barcode");
		assertEquals(Arrays.asList("Name", "Price", "Barcode"), rows(designer));

		// The row first drawn for Name now shows Barcode; its up arrow moves Barcode.
		View barcode = recycled(designer, 0, 2);
		assertEquals(Arrays.asList("Barcode"), AppRun.texts(barcode));
		// The first ImageButton in the row is the up arrow: Barcode moves above Price, giving
		// Name, Barcode, Price.
		AppRun.all(barcode, ImageButton.class).get(0).performClick();
		assertEquals(Arrays.asList("Name", "Barcode", "Price"), rows(designer));

		// After the move Barcode is at position 1; clicking it and choosing 0 opens its property
		// dialog.
		barcode = recycled(designer, 0, 1);
		barcode.performClick();
		choose(0);
		assertTrue(AppRun.texts(dialog()).toString(), AppRun.texts(dialog()).get(0).contains("Barcode"));
		((EditText) dialog().findViewWithTag("Value Height")).setText("30.5");
		((EditText) dialog().findViewWithTag("TextSize")).setText("");
		// "30.5" is saved as 30 because ValueHeight is an int, and the emptied TextSize falls back
		// to the ListItemFormat default.
		tap(dialog(), "Save");

		app.loadElmtTypes();
		List<ListItemFormat> items = app.getElmtType("PRODUCT").getListDefinition("LF_PRODUCT").ListItems;
		assertEquals("BARCODE", items.get(1).Tag);
		assertEquals(30, items.get(1).ValueHeight);
		assertEquals(new ListItemFormat().TextSize, items.get(1).TextSize);
		// Name keeps the default height, which shows the edit went only to Barcode.
		assertEquals(new ListItemFormat().ValueHeight, items.get(0).ValueHeight);
	}

	@Test
	public void reportItemPropertiesTakeDecimalsKeepEmptyFieldsAndSaveTheFormShownAfterAReturn() {
		Activity designer = row(open(tools(DEVICE), "Report designer"), "Product*");
		tap(designer.getWindow().getDecorView(), "Name");
		// Tapping Name starts the property screen; the test builds that screen itself from the
		// recorded Intent.
		Intent property = shadowOf(designer).getNextStartedActivity();
		ActivityController<AdminReportItemProperty> screen = Robolectric.buildActivity(AdminReportItemProperty.class, property).setup();
		// The stored Column is taken before editing, to prove that a cleared Column field keeps
		// it.
		int column = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT")).lSD.get(0).lLD.get(0).lDV.get(0).Column;
		// The user leaves the screen and comes back to it.
		screen.pause().stop().restart().start().resume();
		AppRun.idle();

		View form = screen.get().getWindow().getDecorView();
		// The edits go to the lowest field with each tag, and the assertions below show that field
		// is the one saved after the return.
		lastTagged(form, "LABEL_TOKEN_EN").setText("Product name");
		lastTagged(form, "Value Height").setText("12.5");
		lastTagged(form, "Column").setText("");
		tap(form, "Save");
		// A successful save finishes the property screen.
		assertTrue(screen.get().isFinishing());

		app.loadElmtTypes();
		app.loadAllTranslations("EN");
		ItemFormat name = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT")).lSD.get(0).lLD.get(0).lDV.get(0);
		assertEquals("NAME", name.Tag);
		assertEquals("Product name", app.getTranslation(name.LabelToken));
		// "12.5" becomes 12, since only the integer part is kept.
		assertEquals(12, name.ValueHeight);
		assertEquals(column, name.Column);
	}

	@Test
	public void sectionHeadersAndItemLabelsKeepTheirTextsAfterAMoveAndARelationSectionWithoutRelationsSavesNothing() {
		Activity designer = row(open(tools(ADMIN), "Report designer"), "Product*");
		// Tapping the section header opens a dialog with one text field per language, tagged by
		// language code.
		tap(designer.getWindow().getDecorView(), "ENTITY_PRODUCT");
		((EditText) dialog().findViewWithTag("EN")).setText("Goods");
		tap(dialog(), "Save");
		designer = AppRun.follow(designer, null);
		tap(designer.getWindow().getDecorView(), "Add Section");
		// Choice 0 adds a plain section; the company part below uses choice 1 for a relation
		// section.
		choose(0);
		designer = AppRun.follow(designer, null);
		String empty = "< Click to Input the header >";
		// The new section moves above the first one, then gets its header.
		((ViewGroup) AppRun.find(designer.getWindow().getDecorView(), empty).getParent()).getChildAt(1).performClick();
		tap(designer.getWindow().getDecorView(), empty);
		((EditText) dialog().findViewWithTag("EN")).setText("Extras");
		tap(dialog(), "Save");

		app.loadElmtTypes();
		app.loadAllTranslations("EN");
		ReportDefinition rD = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT"));
		// After the move the new "Extras" section is first, and the renamed original section is
		// second and still holds NAME.
		assertEquals("Extras", app.getTranslation(rD.lSD.get(0).Label));
		assertEquals("Goods", app.getTranslation(rD.lSD.get(1).Label));
		assertEquals("NAME", rD.lSD.get(1).lLD.get(0).lDV.get(0).Tag);

		// Two buttons: the first gets its text, the second moves above it and gets its own.
		designer = row(open(tools(ADMIN), "Report designer"), "Product*");
		tap(designer.getWindow().getDecorView(), "Add Item");
		// Choice 4 adds an item that buttons() later finds as an FW_BUTTON row.
		choose(4);
		tap(designer.getWindow().getDecorView(), "Add Item");
		choose(4);
		buttonText(designer, 0, "Pay");
		// Child 1 of the second button row moves it up, so index 0 then refers to the second
		// button.
		buttons(designer).get(1).getChildAt(1).performClick();
		buttonText(designer, 0, "Print");
		app.loadElmtTypes();
		app.loadAllTranslations("EN");
		List<ItemFormat> items = ElmtType.getReportDefinition("RF_PRODUCT", app.getElmtType("PRODUCT")).lSD.get(0).lLD.get(0).lDV;
		assertEquals("Print", app.getTranslation(items.get(0).LabelToken));
		assertEquals("Pay", app.getTranslation(items.get(1).LabelToken));

		// No relation touches the company.
		designer = row(open(tools(ADMIN), "Report designer"), "Company*");
		tap(designer.getWindow().getDecorView(), "Add Section");
		choose(1);
		designer = AppRun.follow(designer, null);
		tap(designer.getWindow().getDecorView(), "Click to add a relation");
		// The relation spinner is empty because no relation involves the company type.
		assertEquals(0, AppRun.first(dialog(), Spinner.class).getCount());
		tap(dialog(), "Save");
		// Saving with no relation leaves the designer open, and the new last section stays empty
		// in storage.
		assertFalse(designer.isFinishing());
		app.loadElmtTypes();
		rD = ElmtType.getReportDefinition("RF_COMPANY", app.getElmtType("COMPANY"));
		assertTrue(rD.lSD.get(rD.lSD.size() - 1).lLD.get(0).lDV.isEmpty());
	}

	/** The designer's rows of FW_BUTTON items, in order. */
	private static List<ViewGroup> buttons(Activity designer) {
		List<ViewGroup> out = new ArrayList<ViewGroup>();
		for (ViewGroup v : AppRun.all(designer.getWindow().getDecorView(), ViewGroup.class))
			if (v.getTag() instanceof ItemFormat && "FW_BUTTON".equals(((ItemFormat) v.getTag()).Tag))
				out.add(v);
		return out;
	}

	/** Opens the properties of the designer's button at index and saves text as its English label. */
	private static void buttonText(Activity designer, int index, String text) {
		buttons(designer).get(index).performClick();
		// The property screen is built from the Intent the designer recorded for the clicked
		// button.
		Activity property = Robolectric.buildActivity(AdminReportItemProperty.class, shadowOf(designer).getNextStartedActivity()).setup().get();
		((EditText) property.getWindow().getDecorView().findViewWithTag("LABEL_TOKEN_EN")).setText(text);
		tap(property.getWindow().getDecorView(), "Save");
		assertTrue(property.isFinishing());
	}

	@Test
	public void relationRowsShowTheirOwnNamesAndAnEditKeepsTheColumnsShown() {
		// Entry 4 of the first type's category opens the relations list.
		Activity relations = admin(false, 4);
		List<String> names = rows(relations);
		// The second row's view shows only its own relation name, with no text left over from
		// another row.
		assertEquals(Arrays.asList(names.get(1)), AppRun.texts(recycled(relations, 0, 1)));

		// The list position equals the relation's index in getRelations().
		int hasForType = app.getRelations().indexOf(app.getRelations("HASFORTYPE"));
		((ListActivity) relations).getListView().performItemClick(null, hasForType, hasForType);
		AppRun.idle();
		List<Spinner> spinners = AppRun.all(dialog(), Spinner.class);
		// Type spinners list element types in getElmtTypes() order, so this index selects the user
		// type.
		int user = app.getElmtTypes().indexOf(app.getElmtType("USER"));
		// The source and the target become the user, each joined by its NAME column.
		spinners.get(1).setSelection(user);
		// Column choices are read after the type is set, so NAME is looked up among the user's
		// columns.
		spinners.get(2).setSelection(Arrays.asList(columns(spinners.get(2))).indexOf("NAME"));
		spinners.get(3).setSelection(user);
		spinners.get(4).setSelection(Arrays.asList(columns(spinners.get(4))).indexOf("NAME"));
		tap(dialog(), "Save");

		Relation edited = app.getRelations("HASFORTYPE");
		assertEquals("USER NAME USER NAME", edited.ElmtTypeTagSource + " " + edited.ColumnSource + " " + edited.ElmtTypeTagTarget + " " + edited.ColumnTarget);
		// The edit must also reach the persisted global definition, not just the in-memory
		// relation.
		assertTrue(stored("RD_GLOBAL").contains("<ColumnSource>NAME</ColumnSource>"));
	}

	private static String[] columns(Spinner s) {
		String[] out = new String[s.getCount()];
		for (int i = 0; i < out.length; i++)
			out[i] = String.valueOf(s.getItemAtPosition(i));
		return out;
	}

	@Test
	public void quickSearchRowsBelowADeletedOneAreEditedAndDeleted() {
		Activity menu = admin(true, 2);
		View screen = menu.getWindow().getDecorView();
		// A long click with choice 0 deletes the UNIT row, shifting the rows below it.
		AppRun.find(screen, "UNIT").performLongClick();
		choose(0);
		tap(screen, "DATE");
		// DATE, a row below the deleted one, must open its own invoice DATE settings.
		assertEquals("INVOICE", AppRun.all(dialog(), Spinner.class).get(0).getSelectedItem());
		assertEquals("DATE", ((Spinner) dialog().findViewWithTag("ATTRIBUTE")).getSelectedItem());
		// Closed without saving, so the row is unchanged before it is deleted.
		ShadowDialog.getLatestDialog().dismiss();
		AppRun.find(screen, "DATE").performLongClick();
		choose(0);
		// Menu entry 0 stores the menu; reloading then shows only BARCODE left.
		menu(menu, 0);

		app.loadMenuDefault();
		List<String> left = new ArrayList<String>();
		for (SearchField sF : app.MenuDefault.ListSearchField)
			left.add(sF.Attribute);
		assertEquals(Arrays.asList("BARCODE"), left);
		assertNotNull(stored("MENU_DEFAULT"));
	}
}
