/*
 * Drives three app screens under Robolectric: the PRODUCT list of ElementList, the Restore tool of
 * AdminToolsActivity in the free version, and bulk scanning in ReportTab. Each test builds its
 * data through app() and AppRun, starts the activity with Robolectric's builder, then reads views,
 * dialogs and started intents through Robolectric's shadows. The bulk-scan test depends on the
 * order of its steps: pick a mode in the first dialog, answer the scan request, then read the
 * count dialog that follows.
 */
package com.minelix.structural;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.minelix.AppRun;
import com.minelix.framework.cashregisterlite.AdminToolsActivity;
import com.minelix.framework.cashregisterlite.ElementList;
import com.minelix.framework.cashregisterlite.ReportTab;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralInformationTest {

	private Elmt addProduct(String name, String barcode) {
		return AppRun.add("PRODUCT", "NAME", name, "BARCODE", barcode);
	}

	@Test
	public void productListShowsItsElementsAsRowsOfTheHeaderListView() {
		addProduct("Apple", "4006381333931");
		addProduct("Bread", "5012345678900");

		// The ELMTTTAG extra names the element type the screen lists; with PRODUCT, the two
		// products added above are the ones expected.
		Intent intent = new Intent(app(), ElementList.class).putExtra("ELMTTTAG", "PRODUCT");
		ElementList screen = Robolectric.buildActivity(ElementList.class, intent).setup().get();

		// The list is looked up by its LISTVIEW view tag and must be the very view getListView()
		// returns, with the platform list id and a FrameLayout parent.
		ListView lv = (ListView) screen.getWindow().getDecorView().findViewWithTag("LISTVIEW");
		assertSame(screen.getListView(), lv);
		assertEquals(android.R.id.list, lv.getId());
		assertTrue(lv.getParent() instanceof FrameLayout);
		// Measuring and laying out at 480 by 800 pixels makes the ListView create its row views,
		// which the loop below reads; the height must fit both rows for the count of two to hold.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		assertEquals(2, lv.getAdapter().getCount());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			rows.add(String.valueOf(AppRun.texts(lv.getChildAt(i))));
		assertEquals(2, rows.size());
		// Each name may sit in either row, so the test holds whatever order the list sorts the two
		// products in.
		assertTrue(rows.toString(), rows.get(0).contains("Apple") || rows.get(1).contains("Apple"));
		assertTrue(rows.toString(), rows.get(0).contains("Bread") || rows.get(1).contains("Bread"));
	}

	@Test
	public void restoreInTheFreeVersionShowsTheFreeVersionDialog() {
		AdminToolsActivity tools = Robolectric.buildActivity(AdminToolsActivity.class).setup().get();
		// The tool is found by its translated label, so the lookup follows whatever language the
		// app's translations give.
		View label = AppRun.find(tools.getWindow().getDecorView(), app().getTranslation("INT_Restore"));
		// The tool's click listener sits on the row holding the label.
		((View) label.getParent()).performClick();

		// The alert must also be the latest dialog of any kind, which shows that nothing else
		// opened over it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing());
		assertEquals(app().getTranslation("INT_Functionality_not_Entirely_Available"),
				String.valueOf(shadowOf(dialog).getTitle()));
		// The positive button must lead to the store: after AppRun.idle(), the next activity
		// started from the tools screen carries the market page of the app's own package.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Intent buy = shadowOf(tools).getNextStartedActivity();
		assertEquals("market://details?id=com.minelix.framework.cashregisterlite", buy.getDataString());
	}

	@Test
	public void bulkScanModeIsTheOneReportTabUsesForTheScannedCode() {
		addProduct("Apple", "4006381333931");
		app().setCurrentElmt(new Elmt(app().getElmtType("PRODUCT")));
		// The translated label of ENTRY's QUANTITY field is used twice: in the mode's text "-1 "
		// plus the label, and as the view tag of the count field read at the end.
		String quantity = app().getTranslation(app().getElmtType("ENTRY").getDataValue("QUANTITY").Label);

		Intent intent = new Intent(app(), ReportTab.class).putExtra("BULKSCAN", "").putExtra("NEWELMT", "");
		ReportTab report = Robolectric.buildActivity(ReportTab.class, intent).setup().get();
		// Starting ReportTab with these extras shows a dialog of scan modes, from which the mode
		// counting -1 is clicked.
		Dialog modes = ShadowDialog.getLatestDialog();
		AppRun.find(modes.getWindow().getDecorView(), "-1 " + quantity).performClick();

		// Choosing the mode starts the ZXing scan with request code 8; receiveResult then hands
		// back the Apple's barcode as if it had been scanned.
		IntentForResult scan = shadowOf(report).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(8, scan.requestCode);
		shadowOf(report).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4006381333931"));

		// The known code is counted on its product, one taken away by default.
		assertEquals(1, app().getElmtType("PRODUCT").currentElmts.size());
		// The dialog after the scan holds the count field, prefilled with the -1 of the chosen
		// mode.
		Dialog next = ShadowDialog.getLatestDialog();
		EditText count = (EditText) next.getWindow().getDecorView().findViewWithTag(quantity);
		assertEquals("-1", count.getText().toString());
	}
}
