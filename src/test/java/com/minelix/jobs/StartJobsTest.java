/*
 * Tests the app's first start and its exit on a device with a fixed android id. A first start
 * lands on a ReportTab for a new COMPANY; saving a name stores exactly one company, after which a
 * start opens the CashRegister. Back on the register shows a confirm dialog and finishes only
 * after Yes.
 */
package com.minelix.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.minelix.AppRun;
import com.minelix.framework.cashregisterlite.CashRegister;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.ReportTab;
import com.minelix.structural.Elmt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** U1 start and U2 exit. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private static final String DEVICE = "3f2a9c1d5e7b8a60";

	@Test
	public void firstStartAsksForTheCompanyThenLandsOnTheCashRegister() {
		Activity form = AppRun.start(DEVICE);
		assertTrue(form instanceof ReportTab);
		FrameWorkApplication app = (FrameWorkApplication) form.getApplication();
		assertEquals("COMPANY", app.getCurrentElmt().Type);
		((EditText) form.getWindow().getDecorView().findViewWithTag("NAME")).setText("Corner Shop");
		AppRun.click(form, "Save");
		assertTrue(form.isFinishing());
		// Reloading the types reads the saved company back from storage rather than memory.
		app.loadElmtTypes();
		List<Elmt> companies = app.getAllElmts(app.getElmtType("COMPANY"));
		assertEquals(1, companies.size());
		assertEquals("Corner Shop", companies.get(0).getDataValueofElement("NAME").Value);
		assertTrue(AppRun.start(DEVICE) instanceof CashRegister);
	}

	@Test
	public void backOnTheCashRegisterAsksBeforeClosing() {
		Activity form = AppRun.start(DEVICE);
		((EditText) form.getWindow().getDecorView().findViewWithTag("NAME")).setText("Corner Shop");
		AppRun.click(form, "Save");
		// The saved company makes this start open the register.
		Activity register = AppRun.start(DEVICE);
		register.onBackPressed();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertFalse(register.isFinishing());
		AppRun.click(confirm.getWindow().getDecorView(), "Yes");
		assertTrue(register.isFinishing());
	}
}
