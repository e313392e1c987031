/*
 * Robolectric tests of the register's online jobs, each run against a fresh AppServer that
 * startServer launches in a temporary folder and stopServer shuts down. Tests drive the UI as a
 * user would: menu and tools open screens, tap finds a visible view by its text and clicks it or
 * its nearest listening parent, fillUser fills the latest dialog's fields in layout order, and all
 * walks the visible view tree. The post helper seeds server state over HTTP as a device would.
 * Assertions then read both the server's recorded users, outbox, pdfs and elements and the app's
 * element lists, while location tests feed fixes built by place through the shadow
 * LocationManager.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.minelix.AppRun;
import com.minelix.appserver.AppServer;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.framework.cashregisterlite.ShowMap;
import com.minelix.structural.Elmt;
import com.minelix.structural.Relation;
import com.minelix.structural.SearchField;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
	/**
	 * A new folder per test, so each server starts from empty storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		// AppRun.outside is emptied after serving so nothing left in it by an earlier test carries
		// into this one.
		server = AppRun.serve(tmp.newFolder("server"));
		AppRun.outside.clear();
	}

	@After
	public void stopServer() {
		// JUnit runs @After even when the test failed, so every served instance is unserved.
		AppRun.unserve(server);
	}

	/** Picks a default-screen menu entry and follows to the screen it opens. */
	private static Activity menu(Activity a, int id) {
		// clickMenuItem returns false when no item has that id, so a missing entry fails here;
		// idle lets posted work run before the started activity is followed.
		assertTrue(shadowOf(a).clickMenuItem(id));
		AppRun.idle();
		return AppRun.follow(a, null);
	}

	private static Activity tools(String androidId) {
		// The shop is started for androidId and its menu item 100 opened; tests treat the result
		// as the Tools screen and tap its INT_* rows.
		return menu(AppRun.startShop(androidId), 100);
	}

	/** Opens the report of e as ElementList does. */
	private static ReportTab report(Elmt e) {
		// ReportTab reads the app's current element, so it must be set before the activity is
		// built; setup runs it through create to resume.
		app().setCurrentElmt(e);
		return Robolectric.buildActivity(ReportTab.class, new Intent(app(), ReportTab.class)).setup().get();
	}

	private static View root(Dialog d) {
		// A dialog's views live in its own window, so searches start from that window's decor
		// view.
		return d.getWindow().getDecorView();
	}

	/** Posts a form to the server as a device does (the test's own data). */
	private String post(String php, String... kv) throws Exception {
		return post(server, php, kv);
	}

	/**
	 * Builds an ISO-8859-1 form body that starts with s_app_name=cashregister and appends each
	 * key=value pair of kv, which must have even length; e.g. "s_login","ann" adds &s_login=ann.
	 * Only values are URL-encoded, keys go as given.
	 */
	static String post(AppServer server, String php, String... kv) throws Exception {
		StringBuilder form = new StringBuilder("s_app_name=cashregister");
		for (int i = 0; i < kv.length; i += 2)
			form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "ISO-8859-1"));
		HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/" + php).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.ISO_8859_1));
		}
		// getInputStream throws an IOException on an error status, so a refused post fails the
		// test instead of returning text.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	private static String pdfText(File f) throws Exception {
		// try-with-resources closes the loaded document even when text extraction throws.
		try (PDDocument d = Loader.loadPDF(f)) {
			return new PDFTextStripper().getText(d);
		}
	}

	/** Fills the login dialog on top and presses its button. */
	private static Dialog fillUser(String button, String... values) {
		// Values go by position: values[i] fills the i-th visible EditText in layout order; fewer
		// values leave later fields untouched, more throw IndexOutOfBoundsException.
		Dialog d = ShadowDialog.getLatestDialog();
		List<EditText> fields = all(root(d), EditText.class, new ArrayList<EditText>());
		for (int i = 0; i < values.length; i++)
			fields.get(i).setText(values[i]);
		// The button is found by its translated label, and the dialog is returned so callers can
		// check whether it closed.
		tap(root(d), app().getTranslation(button));
		return d;
	}

	private static Elmt user() {
		List<Elmt> users = app().getElmtType("USER").currentElmts;
		// Only the first current USER is read; null when the device has none.
		return users.isEmpty() ? null : users.get(0);
	}

	/** Clicks the first view showing text that, or a holder of which, listens (Tools rows, the app's buttons). */
	private static void tap(View root, String text) {
		// For each visible view whose text matches, climbs from it through its parents to the
		// first that has a click listener, clicks it and idles. The loop condition tests v, which
		// does not change during the climb, so it ends only at a listener or at a parent that is
		// not a View.
		for (View v : all(root, View.class, new ArrayList<View>()))
			for (View h = v; text.equals(AppRun.textOf(v)); h = (View) h.getParent()) {
				if (h.hasOnClickListeners()) {
					h.performClick();
					AppRun.idle();
					return;
				}
				if (!(h.getParent() instanceof View))
					break;
			}
		// Reached when no matching view or parent listens; the message lists root's texts to show
		// what was there.
		throw new AssertionError("nothing to tap: " + text + " in " + AppRun.texts(root));
	}

	private static void tap(Activity a, String token) {
		// The token is translated first, so tests name INT_* keys rather than display strings.
		tap(a.getWindow().getDecorView(), app().getTranslation(token));
	}

	/** The visible views of a kind under v, in layout order. */
	private static <T> List<T> all(View v, Class<T> kind, List<T> out) {
		// A hidden or gone view drops its whole subtree, so views inside an invisible parent are
		// never returned even if visible themselves.
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (kind.isInstance(v))
			out.add(kind.cast(v));
		// Depth-first, parent before children, which gives the layout order that fillUser and the
		// tests index into.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), kind, out);
		return out;
	}

	@Test
	public void commentSentFromToolsLandsInTheOutbox() {
		Activity tools = tools("1234567890abcdef");
		tap(tools, "INT_Comment");
		Activity mail = AppRun.follow(tools, null);
		List<EditText> fields = all(mail.getWindow().getDecorView(), EditText.class, new ArrayList<EditText>());
		fields.get(0).setText("Great register");
		fields.get(1).setText("me@example.org");
		// A send the server refuses is reported and keeps the screen with its text.
		System.setProperty("appserver.url", server.url() + "/gone");
		// With appserver.url pointed at /gone this send is refused; the toast, the unfinished
		// activity and the kept text are what get checked.
		tap(mail, "INT_Send");
		assertEquals("Network error", ShadowToast.getTextOfLatestToast());
		assertFalse(mail.isFinishing());
		assertEquals("Great register", fields.get(0).getText().toString());
		// Restored before the second send so it reaches the served instance.
		System.setProperty("appserver.url", server.url());
		// A low-memory callback on the way: the next request still reaches the server.
		app().onLowMemory();
		tap(mail, "INT_Send");

		// Exactly one mail, so the refused send left nothing in the outbox; the body joins address
		// and comment with three spaces.
		assertEquals(1, server.outbox().size());
		assertEquals("cashregister", server.outbox().get(0).subject);
		assertEquals("me@example.org   Great register", server.outbox().get(0).body);
		// A send that succeeds closes the mail screen.
		assertTrue(mail.isFinishing());
	}

	@Test
	public void userAccountIsCreatedLoggedIntoAndDeletedFromTools() throws Exception {
		// ann is created on the server first, so she holds index 0 and the account made through
		// the dialog lands at index 1.
		post("adduser02.php", "s_login", "ann", "s_password", "pw2", "s_create", "true");
		Activity tools = tools("1234567890abcdef");
		tap(tools, "INT_User_Info");
		Dialog create = fillUser("INT_Create_User", "admin_user", "pw1", "me@example.org");

		// The new account records the device's android id, and the device USER stores the server's
		// id in CAMELDROIDIDPKEY.
		AppServer.User account = server.users().get(1);
		assertEquals("admin_user", account.login);
		assertEquals("1234567890abcdef", account.mobileId);
		assertEquals(account.id, user().getDataValueofElement("CAMELDROIDIDPKEY").Value);
		assertEquals(1, app().searchByDataValue(app().getElmtType("USER"), app().getElmtType("USER").getDataValue("LOGIN"), "=?", "admin_user").size());
		assertFalse(create.isShowing());

		// Log in to the existing account "ann": it replaces the device's user.
		tap(tools, "INT_User_Info");
		// The dialog for a device that has a user shows that user's login.
		assertTrue(AppRun.texts(root(ShadowDialog.getLatestDialog())).contains("admin_user"));
		tap(root(ShadowDialog.getLatestDialog()), "Log in");
		Dialog logIn = fillUser("INT_Log_In", "ann", "pw2");
		assertFalse(logIn.isShowing());
		// Logging in replaces the device's user rather than adding one: still a single USER.
		assertEquals(1, app().getElmtType("USER").currentElmts.size());
		assertEquals("ann", user().getDataValueofElement("LOGIN").Value);
		assertEquals(server.users().get(0).id, user().getDataValueofElement("CAMELDROIDIDPKEY").Value);

		// Delete: the account leaves the server and the device.
		tap(tools, "INT_User_Info");
		tap(root(ShadowDialog.getLatestDialog()), app().getTranslation("INT_Delete"));
		// The deleted account is the logged-in ann, so admin_user is what remains on the server.
		assertEquals(1, server.users().size());
		assertEquals("admin_user", server.users().get(0).login);
		assertTrue(app().getElmtType("USER").currentElmts.isEmpty());
	}

	@Test
	public void takenLoginAndWrongPasswordAreRefused() throws Exception {
		post("adduser02.php", "s_login", "ann", "s_password", "pw2", "s_create", "true");
		Activity tools = tools("1234567890abcdef");
		tap(tools, "INT_User_Info");
		// Creating a login the server already has is refused with INT_User_Exist; the dialog stays
		// open and nothing is stored on device or server.
		Dialog create = fillUser("INT_Create_User", "ann", "other", "");
		assertEquals(app().getTranslation("INT_User_Exist"), ShadowToast.getTextOfLatestToast());
		assertTrue(create.isShowing());
		assertTrue(app().getElmtType("USER").currentElmts.isEmpty());
		assertEquals(1, server.users().size());

		// The still-open create dialog is reused for bob, who then becomes the device's user.
		fillUser("INT_Create_User", "bob", "pw3", "");
		tap(tools, "INT_User_Info");
		tap(root(ShadowDialog.getLatestDialog()), "Log in");
		// A wrong password is reported as INT_User_Dont_Exist, the dialog stays, and bob remains
		// the only user.
		Dialog logIn = fillUser("INT_Log_In", "ann", "wrong");
		assertEquals(app().getTranslation("INT_User_Dont_Exist"), ShadowToast.getTextOfLatestToast());
		assertTrue(logIn.isShowing());
		assertEquals("bob", user().getDataValueofElement("LOGIN").Value);
		assertEquals(1, app().getElmtType("USER").currentElmts.size());
	}

	@Test
	public void ticketIsSentAsPdfAndPreviewed() throws Exception {
		// The note text of this INVOICE is what both PDF checks search for.
		AppRun.add("INVOICE", "NOTE", "Table four");
		Activity register = AppRun.startShop("1234567890abcdef");
		// Menu item 3 opens a list dialog; item 1 sends and item 2 views, as the intents checked
		// below show.
		assertTrue(shadowOf(register).clickMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.idle();
		Intent chooser = shadowOf(register).getNextStartedActivity();
		// The share goes through a chooser, so the ACTION_SEND intent is the chooser's
		// EXTRA_INTENT and its stream URI holds a local file path.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(pdf.toString(), pdf.isFile());
		assertTrue(pdfText(pdf).contains("Table four"));
		// The server records each PDF, so the count grows per action: 1 after the send, 2 after
		// the preview.
		assertEquals(1, server.pdfs().size());

		assertTrue(shadowOf(register).clickMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppRun.idle();
		Intent view = shadowOf(register).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertTrue(pdfText(new File(view.getData().getPath())).contains("Table four"));
		assertEquals(2, server.pdfs().size());
	}

	@Test
	public void exportListIsPreviewedAsPdf() throws Exception {
		// DATE is now so the invoice falls in the week export chosen below; the same string
		// appears in the PDF row.
		String now = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
		Elmt ticket = AppRun.add("INVOICE", "NOTE", "Table four", "DATE", now);
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "3");
		// Quantity -2 of a product priced 3 is the line behind the 6.00 asserted in the exported
		// PDF.
		AppRun.add("ENTRY", "HASFORDOCUMENT", ticket.getDataValueofElement("ID").Value,
				"HASFORENTRY", apple.getDataValueofElement("ID").Value, "QUANTITY", "-2");
		Activity tools = tools("1234567890abcdef");
		tap(tools, "INT_Export");
		Dialog choose = ShadowDialog.getLatestDialog();
		Spinner types = all(root(choose), Spinner.class, new ArrayList<Spinner>()).get(0);
		// The spinner holds translated names, so the wanted export is found by the position of its
		// translation.
		types.setSelection(((android.widget.ArrayAdapter<String>) types.getAdapter()).getPosition(app().getTranslation("FWEXP_INVOICE_WEEK")));
		tap(root(choose), app().getTranslation("INT_Save"));
		Intent view = shadowOf(tools).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File pdf = new File(view.getData().getPath());
		assertTrue(pdf.isFile());
		// PDFTextStripper gives the header row and the ticket row as separate lines.
		assertTrue(pdfText(pdf).contains("Date Total\n" + now + " 6.00"));
		assertEquals(1, server.pdfs().size());
	}

	@Test
	public void onlineImageSearchFillsThePhotoAndGatesNextAndBack() throws Exception {
		AppRun.startShop("1234567890abcdef");
		// A new, unsaved PRODUCT is made current and its form opened with NEWELMT.
		Elmt product = new Elmt(app().getElmtType("PRODUCT"));
		app().setCurrentElmt(product);
		ReportTab report = Robolectric.buildActivity(ReportTab.class,
				new Intent(app(), ReportTab.class).putExtra("NEWELMT", "")).setup().get();
		View root = report.getWindow().getDecorView();
		((EditText) root.findViewWithTag("NAME")).setText("apple");
		// The photo opens a picker; item 2 runs the online image search using the NAME typed
		// above.
		root.findViewWithTag("PHOTO").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AppRun.idle();

		// PHOTO holds a local file path, and the server keeps its copy under images/ named after
		// the search word.
		File photo = new File(product.getDataValueofElement("PHOTO").Value);
		assertTrue(photo.isFile());
		assertTrue(server.file("images/apple.png").isFile());
		ImageView shown = (ImageView) root.findViewWithTag("PHOTO");
		assertNotNull(shown.getDrawable());

		// Back and next (the row over the photo) end at the free-version dialog; the photo stays.
		ViewGroup backNext = (ViewGroup) ((ViewGroup) shown.getParent()).getChildAt(0);
		for (int i = 0; i < 2; i++) {
			backNext.getChildAt(i).performClick();
			AppRun.idle();
			AlertDialog free = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app().getTranslation("INT_Functionality_not_Entirely_Available"),
					String.valueOf(shadowOf(free).getTitle()));
			free.dismiss();
		}
		// Same ImageView and same stored path: the dialogs changed neither.
		assertEquals(shown, root.findViewWithTag("PHOTO"));
		assertEquals(photo.toString(), product.getDataValueofElement("PHOTO").Value);
	}

	/** The lookup's catalogue on the server (the test's own products), one a line: barcode;name;price;image file. */
	private void catalogue(String lines) throws Exception {
		// Written as UTF-8 over any earlier catalogue; the image field may be left empty.
		java.nio.file.Files.write(server.file("catalogue.txt").toPath(), lines.getBytes(StandardCharsets.UTF_8));
	}

	/** Opens a new product's form from the manager, picks provider n (Select provider) unless n < 0, scans code. */
	private static View scanNew(Activity manager, int n, String code) {
		// The last ImageButton under SHORTCUT opens the new product form.
		List<ImageButton> plus = AppRun.all(manager.getWindow().getDecorView().findViewWithTag("SHORTCUT"), ImageButton.class);
		plus.get(plus.size() - 1).performClick();
		Activity form = AppRun.follow(manager, null);
		// n < 0 keeps the stored preferred provider; otherwise the spinner position is saved
		// through the Select provider menu.
		if (n >= 0) {
			AppRun.menu(form, app().getTranslation("INT_Select_Provider"));
			AppRun.first(root(ShadowDialog.getLatestDialog()), Spinner.class).setSelection(n);
			AppRun.dialogClick("Save");
		}
		form.getWindow().getDecorView().findViewWithTag("BARCODE").performClick();
		// The scan is answered as if the scanner returned SCAN_RESULT, then idled so the lookup
		// can fill the form.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		AppRun.idle();
		return form.getWindow().getDecorView();
	}

	/** Lays the list out tall enough to show its last row, as a scroll to its end does; its row count then. */
	private static int scrolledToEnd(ListView rows) {
		// A 20000-pixel height leaves room below the first page, so during idle the list reaches
		// its end as a scroll would and loads the next page; the count then is returned.
		rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 480, 20000);
		AppRun.idle();
		return rows.getAdapter().getCount();
	}

	private static String shown(View form, String tag) {
		return ((TextView) form.findViewWithTag(tag)).getText().toString();
	}

	@Test
	public void scanFillsANewProductFromThePreferredProvider() throws Exception {
		// Each scan below looks a code up through a different provider: the shipped preferred one,
		// provider 1, then provider 2.
		catalogue("4006381333931;Apple;3.50;\n5012345678900;Flour;1.20;\n");
		Activity manager = menu(AppRun.startShop("1234567890abcdef"), 0);
		// The shipped preferred provider (JSON search), then the product page, then all of them.
		View form = scanNew(manager, -1, "4006381333931");
		assertEquals("Apple", shown(form, "NAME"));
		assertEquals("3.50", shown(form, "PRICE"));
		form = scanNew(manager, 1, "5012345678900");
		assertEquals("Flour", shown(form, "NAME"));
		assertEquals("1.20", shown(form, "PRICE"));
		// Provider 2 is the choice later read back as ALL.
		form = scanNew(manager, 2, "4006381333931");
		assertEquals("Apple", shown(form, "NAME"));
		assertEquals("3.50", shown(form, "PRICE"));
		// The choice is stored: a restart reads ALL again; an unknown code leaves the fields empty.
		app().loadElmtTypes();
		assertEquals("ALL", app().getElmtType("PRODUCT").PreferredProvider);
		// This code is not in the catalogue: the barcode is kept while name and price stay empty.
		form = scanNew(manager, -1, "9999999999994");
		assertEquals("9999999999994", app().getCurrentElmt().getDataValueofElement("BARCODE").Value);
		assertEquals("", shown(form, "NAME"));
		assertEquals("", shown(form, "PRICE"));
	}

	@Test
	public void providerSearchListsTheHitsAndTheirNextPage() throws Exception {
		StringBuilder lines = new StringBuilder("5012345678900;Flour;1.20;\n");
		// Twelve green tea lines, codes 4000000000010 to 4000000000021 and prices 2.10 to 2.21,
		// next to one Flour line the search must not match.
		for (int i = 10; i < 22; i++)
			lines.append("40000000000").append(i).append(";Green tea ").append(i).append(";2.").append(i).append(";\n");
		catalogue(lines.toString());
		Activity manager = menu(AppRun.startShop("1234567890abcdef"), 0);
		AppRun.click(manager, "Expert search");
		Activity search = AppRun.follow(manager, null);
		AppRun.first(search.getWindow().getDecorView(), Spinner.class).setSelection(1);
		AppRun.idle();
		EditText words = AppRun.first(search.getWindow().getDecorView(), EditText.class);
		words.setText("coffee");
		AppRun.click(search, "Online search");
		AppRun.idle();
		// A search with no hit stays on the search screen and sets NORESULT's minimum height to
		// 60.
		assertEquals(60, ((TextView) search.getWindow().getDecorView().findViewWithTag("NORESULT")).getMinHeight());
		words.setText("green tea");
		AppRun.click(search, "Online search");
		AppRun.idle();
		ListView rows = ((ElementList) AppRun.follow(search, null)).getListView();
		// The first page holds ten hits in catalogue order; reaching the end adds the last two, so
		// item 11 is Green tea 21 at 2.21.
		assertEquals(10, rows.getAdapter().getCount());
		assertEquals("Green tea 10", ((Elmt) rows.getAdapter().getItem(0)).getDataValueofElement("NAME").Value);
		assertEquals(12, scrolledToEnd(rows));
		assertEquals("2.21", ((Elmt) rows.getAdapter().getItem(11)).getDataValueofElement("PRICE").Value);
	}

	/** An admin_user account on the server and on the device (the test's own data). */
	private Elmt adminUser() throws Exception {
		// The device USER carries 1 in ELEMENTID and CAMELDROIDIDPKEY, so elements it shares are
		// owned by 1, as the sharing test asserts.
		post("adduser02.php", "s_login", "admin_user", "s_password", "pw1", "s_create", "true");
		return AppRun.add("USER", "LOGIN", "admin_user", "PASSWORD", "pw1", "ELEMENTID", "1", "CAMELDROIDIDPKEY", "1");
	}

	@Test
	public void adminSharesAProductAndPagesTheSharedList() throws Exception {
		adminUser();
		Activity types = menu(AppRun.startShop("0000000000000000"), 102);
		ListView lv = ((android.app.ListActivity) types).getListView();
		int product = 0;
		// Scans the adapter for the PRODUCT row; an absent type would run past the end and throw.
		while (!((com.minelix.structural.ElmtType) lv.getAdapter().getItem(product)).tag.equals("PRODUCT"))
			product++;
		shadowOf(lv).performItemClick(product);
		// Item 6 opens the type's edit dialog; the spinner whose first entry is OnGsm is set to
		// position 2, saved as Type "2".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		Dialog edit = ShadowDialog.getLatestDialog();
		for (Spinner sp : all(root(edit), Spinner.class, new ArrayList<Spinner>()))
			if ("OnGsm".equals(sp.getAdapter().getItem(0)))
				sp.setSelection(2);
		tap(root(edit), "Save");
		assertEquals("2", app().getElmtType("PRODUCT").Type);

		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "3");
		ReportTab report = report(apple);
		// Menu item 0 of the report shares the product; the server's first element must be it,
		// shared and owned by 1.
		assertTrue(shadowOf(report).clickMenuItem(0));
		AppRun.idle();
		AppServer.StoredElement shared = server.elements().get(0);
		assertEquals("PRODUCT", shared.type);
		assertTrue(shared.shared);
		assertTrue(shared.xml.contains("Apple"));
		assertEquals("1", shared.owner);
		assertEquals(app().getTranslation("INT_Element_Loaded"), ShadowToast.getTextOfLatestToast());

		// Eleven more shared products: the list shows the newest ten, the next page when scrolled to the end.
		for (int i = 1; i <= 11; i++)
			post("insertdata06.php", "s_eltttag", "PRODUCT", "s_cameldroid_id_pkey", "p" + i, "s_isShared", "1",
					"s_xml", shared.xml.replace("Apple", "Pear" + i));
		// With eleven Pear copies posted as p1 to p11 there are twelve shared products; menu item
		// 1 lists them newest first, Pear11 on top and Apple last once the next page loads.
		ElementList list = Robolectric.buildActivity(ElementList.class,
				new Intent(app(), ElementList.class).putExtra("ELMTTTAG", "PRODUCT")).setup().get();
		assertTrue(shadowOf(list).clickMenuItem(1));
		AppRun.idle();
		ListView rows = (ListView) list.getWindow().getDecorView().findViewWithTag("LISTVIEW");
		assertEquals(10, rows.getAdapter().getCount());
		assertEquals("Pear11", ((Elmt) rows.getAdapter().getItem(0)).getDataValueofElement("NAME").Value);
		assertEquals(12, scrolledToEnd(rows));
		assertEquals("Apple", ((Elmt) rows.getAdapter().getItem(11)).getDataValueofElement("NAME").Value);
	}

	@Test
	public void mapQuickSearchSendsThePositionAndShowsAnotherUsers() throws Exception {
		post("adduser02.php", "s_login", "bob", "s_password", "pw2", "s_create", "true");
		post("updateuser01.php", "s_login", "bob", "s_lat_lng", "48856600|2352200");
		adminUser();
		// ShowMap shows the users named by the NICKNAME of CONTRAT elements: a type made on the admin
		// device (A14 new type CONTRAT, A15 relation NICKNAME from it), with one contract of bob.
		app().CreateNewElementType("CONTRAT", "Contract", "tbl_element_contrat", "contrat_id_pkey", "contrat_");
		Relation nickname = new Relation();
		nickname.Tag = "NICKNAME";
		nickname.ElmtTypeTagSource = "CONTRAT";
		nickname.ElmtTypeTagTarget = "USER";
		app().CreateRelation(nickname);
		app().loadElmtTypes();
		// One contract naming bob, so the map has his marker to show.
		AppRun.add("CONTRAT", "NICKNAME", "bob");
		// The Map quick search as the admin's default menu screen saves it.
		SearchField mapSearch = new SearchField();
		mapSearch.ElmtType = "PRODUCT";
		mapSearch.Attribute = "MAPSHORTCUT";
		app().MenuDefault.ListSearchField.add(mapSearch);
		// Saving persists the added quick search, which gives the manager screen its Map entry.
		app().saveMenuDefault();
		// The device knows where it is.
		ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// A last known fix exists before the map opens.
		gps.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, place(50.25, 4.5));

		Activity manager = menu(AppRun.startShop("0000000000000000"), 0);
		tap(manager, "Map");
		Activity map = AppRun.follow(manager, null);
		// Each fix is sent as degrees times a million, 50.5 becoming 50500000; the admin is users
		// index 1 because bob was created first.
		gps.simulateLocation(place(50.5, 4.25));
		AppRun.idle();
		assertEquals("50500000|4250000", server.users().get(1).position);
		// Each update shows the contracts again, in place of the last ones.
		gps.simulateLocation(place(50.75, 4.25));
		AppRun.idle();
		assertEquals("50750000|4250000", server.users().get(1).position);

		// Bob's marker: tapped, it names him; Yes returns his position.
		List<Overlay> markers = ((MapView) all(map.getWindow().getDecorView(), MapView.class, new ArrayList<MapView>()).get(0)).getOverlays();
		// Index 1 is the overlay holding bob's marker.
		assertEquals(2, markers.size());
		// onTap(int) is protected in ItemizedOverlay, so it is called by reflection on item 0.
		Method onTap = ItemizedOverlay.class.getDeclaredMethod("onTap", int.class);
		onTap.setAccessible(true);
		onTap.invoke(markers.get(1), 0);
		AlertDialog tapped = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bob", String.valueOf(shadowOf(tapped).getTitle()));
		// Yes finishes the map with bob's stored position, the one updateuser01 posted, as the
		// result extras.
		tapped.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertTrue(map.isFinishing());
		assertEquals(48856600, shadowOf(map).getResultIntent().getIntExtra("selected_latitude", 0));
		assertEquals(2352200, shadowOf(map).getResultIntent().getIntExtra("selected_longitude", 0));
	}

	@Test
	public void mapWithoutAFixWaitsForTheFirstUpdateAndStopsWhenLeft() throws Exception {
		adminUser();
		ShadowLocationManager gps = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// No last known location is set, so the first position the map can send comes from the
		// update simulated next.
		ActivityController<ShowMap> map = Robolectric.buildActivity(ShowMap.class, new Intent(app(), ShowMap.class)).setup();
		gps.simulateLocation(place(50.5, 4.25));
		AppRun.idle();
		// Only the admin exists here, so it is users index 0.
		assertEquals("50500000|4250000", server.users().get(0).position);

		// Left by Back: later updates are no longer sent.
		map.pause().stop().destroy();
		gps.simulateLocation(place(51.0, 5.0));
		AppRun.idle();
		// Unchanged position: no update is sent after destroy.
		assertEquals("50500000|4250000", server.users().get(0).position);
	}

	private static Location place(double lat, double lng) {
		// The network provider matches the one the tests enable, and the time gives the fix a
		// timestamp.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	@Test
	public void autoSynchEndsAtTheFreeVersionDialog() throws Exception {
		adminUser();
		Activity tools = tools("0000000000000000");
		// The free version answers with the not-available dialog and leaves AutoSynch off; calling
		// AutoSynch directly still records nothing in the server's synch log.
		tap(tools, "INT_Auto_Synch");
		assertEquals(app().getTranslation("INT_Functionality_not_Entirely_Available"),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertFalse(app().appSettings.AutoSynch);
		app().gI.AutoSynch(tools);
		AppRun.idle();
		assertTrue(server.synchLog().isEmpty());
	}
}
