/*
 * Runs the register's ticket PDF export end to end under Robolectric, against a local AppServer
 * that is started in a fresh temporary folder before each test and stopped after it. The first
 * test adds a DISCOUNT column to the entry list and a footer to the export report, then exports a
 * ticket and reads the PDF text back with PDFBox. The second test points the server URL at a
 * stopped server and expects a network-error toast and no share. The last test strips one size
 * attribute from the stored format XML and checks that a reload keeps the item's other sizes and
 * colours.
 */
package com.minelix.jobs;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.minelix.AppRun;
import com.minelix.appserver.AppServer;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Elmt;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SectionDefinition;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** U18 a ticket's PDF export, and the report layouts it is built from, as the definition holds them. */
@RunWith(RobolectricTestRunner.class)
public class StructuralJobsTest {
	/**
	 * JUnit creates a fresh temporary folder for each test and deletes it afterwards, so each
	 * test's server files are kept apart.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppServer server;

	@Before
	public void startServer() throws Exception {
		// The server must be running for the export to produce a PDF. AppRun.outside is cleared so
		// that nothing an earlier test left in it carries over.
		server = AppRun.serve(tmp.newFolder("server"));
		AppRun.outside.clear();
	}

	@After
	public void stopServer() {
		// An @After method runs even when the test fails, so the server is always stopped before
		// the next test starts its own.
		AppRun.unserve(server);
	}

	@Test
	public void ticketPdfLeavesEmptyTheFieldsItsLinesAndFooterLack() throws Exception {
		// The list of the ticket's lines names a field that lines lack, and the export's footer a
		// field deleted from tickets (Tools, attributes).
		ElmtType entries = app().getElmtType("ENTRY");
		// Entries have no DISCOUNT field, so the export must still render each line and leave this
		// column empty.
		ListItemFormat discount = new ListItemFormat();
		discount.Tag = "DISCOUNT";
		entries.sList.get(0).ListItems.add(discount);
		app().saveLD(entries);
		// SIGNATURE is deleted before the footer names it, so the footer refers to an attribute
		// tickets no longer have.
		deleteAttribute("INVOICE", "SIGNATURE");
		ElmtType tickets = app().getElmtType("INVOICE");
		ReportDefinition export = ElmtType.getReportDefinition("RF_INVOICE_EXPORT", tickets);
		SectionDefinition footer = new SectionDefinition();
		footer.Type = "3";
		// The footer gets one layout line holding NOTE, which tickets still have, and SIGNATURE,
		// which was just deleted.
		LayoutDefinition line = new LayoutDefinition();
		for (String tag : new String[] { "NOTE", "SIGNATURE" }) {
			ItemFormat item = new ItemFormat();
			item.Tag = tag;
			line.lDV.add(item);
		}
		footer.lLD.add(line);
		export.lSD.add(footer);
		app().saveRS(export);

		Elmt ticket = AppRun.add("INVOICE", "NOTE", "Table four");
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PRICE", "3");
		// The entry links the ticket and the product by their IDs. It has quantity -2 at price 3,
		// and its PDF row is expected to read "Apple -2 3 € 6.00 €".
		AppRun.add("ENTRY", "HASFORDOCUMENT", ticket.getDataValueofElement("ID").Value,
				"HASFORENTRY", apple.getDataValueofElement("ID").Value, "QUANTITY", "-2");
		Activity register = AppRun.startShop("1234567890abcdef");
		// Menu item 3 opens a dialog whose entry at index 1 starts the export. Idling lets the
		// export's work and its callback finish.
		assertTrue(shadowOf(register).clickMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.idle();
		// The PDF is shared through a chooser. The actual send intent is the chooser's
		// EXTRA_INTENT, and that intent's EXTRA_STREAM URI gives the file path on disk.
		Intent send = shadowOf(register).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(pdf.toString(), pdf.isFile());
		String text = pdfText(pdf);
		assertTrue(text, text.contains("Apple -2 3 € 6.00 €"));
		// Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
		// occurrence. "Table four" must occur exactly twice, so the footer still prints NOTE next
		// to the missing SIGNATURE.
		assertEquals(text, 2, text.split("Table four", -1).length - 1);
	}

	@Test
	public void ticketPdfThatTheServerCannotMakeIsReportedAndNotSent() throws Exception {
		AppRun.add("INVOICE", "NOTE", "Table four");
		Activity register = AppRun.startShop("1234567890abcdef");
		// A server that is started and then stopped at once leaves a URL that nothing answers. The
		// appserver.url property sends the export's request there.
		AppServer down = AppServer.start(tmp.newFolder("down"));
		System.setProperty("appserver.url", down.url());
		down.stop();
		assertTrue(shadowOf(register).clickMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppRun.idle();
		// A failed export shows the translated network-error toast and starts no activity, so
		// nothing is shared.
		assertEquals(app().getTranslation("INT_Nework_Error"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void reportAndListItemsWithoutOneSizeKeepTheirOtherSizesAndColours() {
		Cursor c = app().database.rawQuery("SELECT pdf_data FROM tbl_persisted_format WHERE pdf_tag = ?",
				new String[] { "RF_INVOICE_EXPORT" });
		c.moveToFirst();
		// replaceFirst removes only the first LabelWidth="2" in the stored export XML. That leaves
		// one item missing that size, and the item's other sizes and colour must survive the
		// reload.
		String xml = c.getString(0).replaceFirst(" LabelWidth=\"2\"", "");
		c.close();
		app().database.execSQL("UPDATE tbl_persisted_format SET pdf_data = ? WHERE pdf_tag = ?",
				new Object[] { xml, "RF_INVOICE_EXPORT" });
		// The formats are read back from the table only on this reload, so the edited XML takes
		// effect here.
		app().loadElmtTypes();
		ItemFormat date = ElmtType.getReportDefinition("RF_INVOICE_EXPORT", app().getElmtType("INVOICE")).lSD.get(0).lLD.get(0).lDV.get(0);
		assertEquals("DATE", date.Tag);
		assertEquals(10, date.LabelHeight);
		assertEquals(10, date.ValueHeight);
		assertEquals(2, date.ValueWidth);
		assertEquals("000000", date.TextColor);

		c = app().database.rawQuery("SELECT pdf_data FROM tbl_persisted_format WHERE pdf_tag = ?", new String[] { "LF_PRODUCT" });
		c.moveToFirst();
		// Unlike the call above, replace drops every LabelHeight="0" in the product list format,
		// not only the first.
		xml = c.getString(0).replace(" LabelHeight=\"0\"", "");
		c.close();
		app().database.execSQL("UPDATE tbl_persisted_format SET pdf_data = ? WHERE pdf_tag = ?", new Object[] { xml, "LF_PRODUCT" });
		app().loadElmtTypes();
		// This is the second item of the product type's first list. Its value width, column and
		// gravity must survive the missing LabelHeight.
		ListItemFormat price = app().getElmtType("PRODUCT").sList.get(0).ListItems.get(1);
		assertEquals(2, price.ValueWidth);
		assertEquals(1, price.Column);
		assertEquals(5, price.Gravity);
	}

	/** Removes the attribute from its type and stores the type, as Tools' attribute list does. */
	private static void deleteAttribute(String type, String tag) {
		// getDataValue finds the attribute by its tag and remove takes it out of the type's list.
		// saveFDD then stores the shortened list.
		ElmtType eT = app().getElmtType(type);
		eT.lDV.remove(eT.getDataValue(tag));
		app().saveFDD(eT.lDV, eT);
	}

	private static String pdfText(File f) throws Exception {
		// try-with-resources closes the loaded document even when text extraction throws.
		try (PDDocument d = Loader.loadPDF(f)) {
			return new PDFTextStripper().getText(d);
		}
	}
}
