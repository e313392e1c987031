/*
 * Checks that building the view of a PRODUCT's PHOTO field, whose path names no file on storage,
 * leaves the stored path as it was.
 */
package com.minelix.structural.datavalue;

import static com.minelix.AppRun.app;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.minelix.AppRun;
import com.minelix.structural.Elmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** U3: a list row showing a product's photo while the photo's file cannot be read. */
@RunWith(RobolectricTestRunner.class)
public class DataValueTest {

	@Test
	public void aPhotoMissingFromStorageKeepsItsPath() {
		String path = "/sdcard/CamelDroid/cashregister/PRODUCT/apple.jpg";
		Elmt apple = AppRun.add("PRODUCT", "NAME", "Apple", "PHOTO", path);
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// Only the field's Value is checked after getView; the view it returns is not inspected.
		apple.getDataValueofElement("PHOTO").getView(screen, app(), apple);
		assertEquals(path, apple.getDataValueofElement("PHOTO").Value);
	}
}
