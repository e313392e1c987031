package com.minelix;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.minelix.appserver.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device does (README: "Start the app"): the launcher screen, then each screen it opens.
 * Prints each screen's visible texts and writes a PNG of it under target/screens. The app's data lives in
 * target/device, so a second start finds the first one's data. The app-server replacement runs beside it.
 * The screen is a phone's (720x1280 px), as the tests use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {
	private static final File DEVICE = new File("target/device");
	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() throws IOException {
		// The application loads lazily, so the seeded data is in place before AppRun.start creates
		// the app and opens its files.
		Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.minelix.framework.cashregisterlite-dataDir");
		copy(DEVICE.toPath(), data);
		AppServer server = AppServer.start(new File("target/appserver"));
		System.setProperty("appserver.url", server.url());
		List<Activity> opened = new ArrayList<Activity>();
		// The android.id system property replaces the default device id.
		AppRun.start(System.getProperty("android.id", "3f2a9c1d5e7b8a60"), opened);
		SCREENS.mkdirs();
		int n = 0;
		// Numbered in opening order, so the PNG names sort as the screens were opened.
		for (Activity screen : opened)
			show(++n + "-" + screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			show(++n + "-dialog", dialog.getWindow().getDecorView());
		// Saved only when the run gets this far. A failure above leaves target/device as it was.
		copy(data, DEVICE.toPath());
		server.stop();
	}

	private static void show(String name, View root) throws IOException {
		System.out.println("== " + name + ": " + AppRun.texts(root));
		// createBitmap rejects a zero size, so a view that was never laid out gets a 1x1 picture.
		Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		// On the first run target/device does not exist yet, and nothing is copied.
		if (!Files.isDirectory(from))
			return;
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				// Resolved from a string, so the two trees need not share a Path provider. The
				// walk visits each directory before the files in it.
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f))
					Files.createDirectories(target);
				else
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
