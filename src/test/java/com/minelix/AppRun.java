package com.minelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minelix.appserver.AppServer;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.WelcomePage;
import com.minelix.structural.Elmt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives the app as a device does: the launcher screen first, then each screen the app starts in turn. */
public final class AppRun {
	/** Intents for other apps (scanner, camera, e-mail...), which no screen here answers. */
	public static final List<Intent> outside = new ArrayList<Intent>();

	private AppRun() {
	}

	/**
	 * Starts the app-server replacement in dir and points the app at it. The app's background tasks run in turn,
	 * their results reach the screen when the main looper runs.
	 */
	public static AppServer serve(File dir) throws IOException {
		AppServer server = AppServer.start(dir);
		System.setProperty("appserver.url", server.url());
		// Background work runs at once on the calling thread. Its results are posted and wait for
		// idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/** Stops the server, and the app keeps the addresses its code names again. */
	public static void unserve(AppServer server) {
		System.clearProperty("appserver.url");
		server.stop();
	}

	/** The app under test. */
	public static FrameWorkApplication app() {
		return (FrameWorkApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs what waits on the main looper (posted work, the results of background tasks). */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a new element of the type, its fields set from the tag, value pairs. */
	public static Elmt add(String type, String... tagValues) {
		Elmt e = new Elmt(app().getElmtType(type));
		for (int i = 0; i < tagValues.length; i += 2)
			e.getDataValueofElement(tagValues[i]).Value = tagValues[i + 1];
		app().createElmt(e, true);
		return e;
	}

	/** Starts the app (its company made first) on this device; returns the default screen. */
	public static Activity startShop(String androidId) {
		add("COMPANY", "NAME", "Corner shop");
		return start(androidId);
	}

	/** Starts the app from its launcher screen on a device with this ANDROID_ID; returns the screen on top. */
	public static Activity start(String androidId) {
		return start(androidId, null);
	}

	/** start(androidId), adding each screen it opens to opened. */
	public static Activity start(String androidId, List<Activity> opened) {
		Application app = RuntimeEnvironment.getApplication();
		// Set before the launcher screen is built, so anything that reads it during setup sees
		// this id.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		return follow(Robolectric.buildActivity(WelcomePage.class).setup().get(), opened);
	}

	/** Opens, in the order they were started, the screens started since the last call; returns the last one. */
	public static Activity follow(Activity top, List<Activity> opened) {
		List<Intent> started = new ArrayList<Intent>();
		Intent intent;
		// getNextStartedActivity hands back the newest intent first; inserting at 0 restores start
		// order.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			started.add(0, intent);
		for (Intent i : started) {
			// An intent with no component is meant for another app. It is recorded, not opened.
			if (i.getComponent() == null) {
				outside.add(i);
				continue;
			}
			try {
				Class<? extends Activity> screen = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
				top = Robolectric.buildActivity(screen, i).setup().get();
			} catch (ClassNotFoundException e) {
				// A started screen class that cannot be loaded means the test setup is broken, not
				// the app.
				throw new IllegalStateException(e);
			}
			if (opened != null)
				opened.add(top);
			// Screens started during this one's setup open before the next sibling, so top ends as
			// the last screen opened depth-first.
			top = follow(top, opened);
		}
		return top;
	}

	/** The texts of the visible TextViews (buttons included) under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden view hides its whole subtree, even children that are marked visible.
		if (v.getVisibility() != View.VISIBLE)
			return;
		String text = textOf(v);
		if (text != null && text.length() > 0)
			out.add(text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** A view's text: a TextView's, or the label that the app's drawn buttons and bars paint. */
	public static String textOf(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		// Climbs only through the app's own classes, and the first class declaring "label" wins. A
		// label field that is not a String throws ClassCastException, which the catch below does
		// not swallow.
		for (Class<?> c = v.getClass(); c.getName().startsWith("com.minelix"); c = c.getSuperclass())
			try {
				Field label = c.getDeclaredField("label");
				label.setAccessible(true);
				return (String) label.get(v);
			} catch (ReflectiveOperationException e) {
			}
		return null;
	}

	/** The first visible view under v whose text is text, or null. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// textOf may return null, and equals(null) is false; text itself must not be null.
		if (text.equals(textOf(v)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Clicks the view showing text on the activity's screen. */
	public static void click(Activity a, String text) {
		click(a.getWindow().getDecorView(), text);
	}

	/** Clicks the view showing text under root (a screen's or a dialog's window), or its nearest listening parent. */
	public static void click(View root, String text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("no \"" + text + "\" in " + texts(root));
		// Stops at the decor view, whose parent is not a View. If no ancestor listens, the decor
		// view gets the click.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
	}

	/** Clicks the view showing text in the latest dialog (the view itself, not a listening parent), then idles. */
	public static void dialogClick(String text) {
		// A dialog must have been shown, or this is null and the next line throws.
		Dialog d = ShadowDialog.getLatestDialog();
		View v = find(d.getWindow().getDecorView(), text);
		if (v == null)
			throw new AssertionError(text + " in " + texts(d.getWindow().getDecorView()));
		v.performClick();
		idle();
	}

	/** Picks the options-menu entry titled title, as a tap on it does. */
	public static void menu(Activity a, String title) {
		RoboMenu m = new RoboMenu(a);
		// The menu is built fresh on each call. Entries added only in onPrepareOptionsMenu are not
		// seen.
		a.onCreateOptionsMenu(m);
		for (int i = 0; i < m.size(); i++)
			if (title.equals(String.valueOf(m.getItem(i).getTitle()))) {
				a.onOptionsItemSelected(m.getItem(i));
				return;
			}
		throw new AssertionError("no menu " + title);
	}

	/** The first view of this kind under v, shown or not, or null. */
	public static <T extends View> T first(View v, Class<T> kind) {
		List<T> found = all(v, kind);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The views of this kind under v, shown or not, in layout order. */
	public static <T extends View> List<T> all(View v, Class<T> kind) {
		List<T> out = new ArrayList<T>();
		all(v, kind, out);
		return out;
	}

	private static <T extends View> void all(View v, Class<T> kind, List<T> out) {
		// Each view is added before its children, so parents come first.
		if (kind.isInstance(v))
			out.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				all(((ViewGroup) v).getChildAt(i), kind, out);
	}
}
