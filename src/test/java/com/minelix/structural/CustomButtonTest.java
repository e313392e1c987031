/*
 * Builds the launcher's WelcomePage in a landscape 640 by 360 dp configuration at xhdpi. The test
 * checks that the first CustomButton on screen measured a width above zero and no wider than the
 * screen.
 */
package com.minelix.structural;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.minelix.AppRun;
import com.minelix.framework.cashregisterlite.WelcomePage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** U1: the launcher screen's New User button, first laid out on a phone held sideways. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class CustomButtonTest {

	@Test
	public void inLandscapeTheButtonFitsTheScreen() {
		// setup takes the activity through create, start and resume so it is laid out. Idling then
		// runs anything it posted.
		WelcomePage welcome = Robolectric.buildActivity(WelcomePage.class).setup().get();
		AppRun.idle();
		View screen = welcome.getWindow().getDecorView();
		// The first CustomButton found on the screen is the one measured.
		CustomButton newUser = AppRun.first(screen, CustomButton.class);
		assertTrue(newUser.getMeasuredWidth() + " of " + screen.getWidth(),
				newUser.getMeasuredWidth() > 0 && newUser.getMeasuredWidth() <= screen.getWidth());
	}
}
