package com.minelix.structural;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.minelix.AppRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** U21: the register's category buttons, one named with a line break at its end. */
@RunWith(RobolectricTestRunner.class)
public class CustomButtonCRTest {

	@Test
	public void aNameEndingInALineBreakIsShownOnItsButton() {
		// The trailing line break is part of the stored name.
		AppRun.add("TYPE", "NAME", "Drinks\n");
		Activity register = AppRun.startShop("3f2a9c1d5e7b8a60");
		// The exact text with its line break, so a trimmed label would not match.
		assertTrue(AppRun.texts(register.getWindow().getDecorView()).contains("Drinks\n"));
	}
}
