package com.minelix.structural;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.datavalue.DataValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Page parts and helpers shared by every screen: the header page, backgrounds, bitmaps and image
 * files, the common dialogs, the scan Intent and the start of the automatic synchronisation. All
 * UI is built in code.
 */
public class GeneralInformation {
	public FrameWorkApplication app;

	/**
	 * Only stores the application: it runs before the database exists, and with null where only
	 * the bitmap helpers are used.
	 */
	public GeneralInformation(FrameWorkApplication app) { this.app = app; }

	/**
	 * The page container, vertical and not attached: in the Free version the ad row first, then
	 * the header bar (child 0, or child 1 in the Free version), then for type "List" a FrameLayout
	 * holding the ListView android.R.id.list tagged "LISTVIEW". The type also picks the icon.
	 */
	public LinearLayout getHeader(Activity ac, String title, String type, CustomImage rightButton) {
		LinearLayout mainLl = new LinearLayout(ac);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		mainLl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));

		if (app.app_version.equals("Free")) {
			// The ad sits in its own row so its weight does not take a share of the page.
			app.CreateAdMob(ac);
			LinearLayout llAdMob = new LinearLayout(ac);
			llAdMob.setGravity(Gravity.CENTER_HORIZONTAL);
			llAdMob.addView(app.adView);
			mainLl.addView(llAdMob);
		}

		LinearLayout llHeader = new LinearLayout(ac);
		llHeader.setOrientation(LinearLayout.HORIZONTAL);
		llHeader.setGravity(Gravity.CENTER_VERTICAL);
		llHeader.setPadding(5, 5, 5, 5);
		llHeader.setBackgroundDrawable(GetHeaderGradientDrawable(app.appSettings.HeaderFirstColor,
				app.appSettings.HeaderEndColor));
		mainLl.addView(llHeader);

		// Any type other than "List" and "Search" keeps the app icon.
		int icon = R.drawable.icon;
		if (type.equals("List"))
			icon = R.drawable.icon_list;
		else if (type.equals("Search"))
			icon = android.R.drawable.ic_menu_search;
		ImageView ivIcon = new ImageView(ac);
		ivIcon.setPadding(5, 5, 10, 5);
		ivIcon.setImageBitmap(ShrinkBitmap(getBitmapFromDrawableId(ac, icon), 50, 50));
		llHeader.addView(ivIcon);

		TextView tvTitle = new TextView(ac);
		// The title is read as HTML, so a '<' or '&' in it is taken as markup.
		tvTitle.setText(Html.fromHtml("<b>" + title + "</b>"));
		tvTitle.setTextColor(app.appSettings.TextDialogColor);
		// TitleSize is an offset added to 20.
		tvTitle.setTextSize(20 + app.appSettings.TitleSize);
		tvTitle.setSingleLine(false);
		// Weight 1 makes the title take the space the icon leaves, pushing the right button to the
		// end.
		tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llHeader.addView(tvTitle);

		if (rightButton != null)
			llHeader.addView(rightButton);

		if (type.equals("List")) {
			// ElementListAdapter adds its page spinner to the list's parent, a FrameLayout.
			FrameLayout flList = new FrameLayout(ac);
			flList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT, 1));
			ListView lv = new ListView(ac);
			// This id lets a ListActivity use the view as its list.
			lv.setId(android.R.id.list);
			lv.setTag("LISTVIEW");
			// A transparent cache colour keeps the page background visible while the list scrolls.
			lv.setCacheColorHint(Color.TRANSPARENT);
			flList.addView(lv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT));
			mainLl.addView(flList);
		}
		return mainLl;
	}

	/**
	 * Theme 1 is the light theme (plain white); 0 and 2 tile their pattern.
	 */
	public void getBackground(View root) {
		if (app.appSettings.Theme == 1) {
			root.setBackgroundColor(Color.WHITE);
		} else {
			// Any theme other than 0 and 1 uses the second pattern.
			int pattern = app.appSettings.Theme == 0 ? R.drawable.backgroundlist : R.drawable.backgroundlist2;
			// Given the resources, the tile is drawn at the screen's density.
			BitmapDrawable bd = new BitmapDrawable(app.getResources(), getBitmapFromDrawableId(app, pattern));
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			root.setBackgroundDrawable(bd);
		}
	}

	/**
	 * A new drawable on each call, since a drawable can back one view only.
	 */
	public Drawable GetBackGroundDrawable() {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.WHITE);
		gd.setCornerRadius(10);
		gd.setStroke(2, Color.parseColor("#C0C0C0"));
		return gd;
	}

	public Drawable GetHeaderGradientDrawable(int first, int end) {
		return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { first, end });
	}

	public Drawable GetButtonDrawable(int color) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(color);
		gd.setCornerRadius(10);
		gd.setStroke(1, Color.parseColor("#808080"));
		return gd;
	}

	/**
	 * Hex digits without "#", e.g. "336699", read as an opaque colour; an empty or unreadable value
	 * gives grey.
	 */
	public int ParseColor(String hex) {
		// The text "null" is read as empty too.
		if (hex == null || hex.equals("") || hex.equals("null"))
			return Color.GRAY;
		try {
			// OR-ing in 0xFF000000 forces full alpha, so "80336699" also gives opaque 336699.
			return Color.parseColor("#" + hex) | 0xFF000000;
		} catch (IllegalArgumentException e) {
			return Color.GRAY;
		}
	}

	/**
	 * The working result of every feature the Free version withholds.
	 */
	public void infoFreeVersion(Activity ac) {
		displayBuyDialog(ac, "INT_Functionality_not_Entirely_Available_Text");
	}

	/**
	 * The Limited version's answer once a type holds 5 elements.
	 */
	public void GetLimitedWarning(Activity ac) {
		displayBuyDialog(ac, "INT_Limited_Functionality");
	}

	private void displayBuyDialog(final Activity ac, String messageToken) {
		AlertDialog.Builder adb = new AlertDialog.Builder(ac);
		adb.setTitle(app.getTranslation("INT_Functionality_not_Entirely_Available"));
		adb.setIcon(R.drawable.icon_list);
		adb.setMessage(app.getTranslation(messageToken));
		adb.setNeutralButton("OK", null);
		adb.setPositiveButton(app.getTranslation("INT_Buy"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Every "free" in the package name is removed, not only a suffix.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The paid app is found by removing "free" from this package name.
				intent.setData(Uri.parse("market://details?id=" + app.getPackageName().replace("free", "")));
				ac.startActivity(intent);
			}
		});
		adb.create();
		adb.show();
	}

	public String readXmlFile(String path) {
		try {
			InputStream in = new FileInputStream(path);
			// The buffer is sized from the file length; a missing file gives null through the
			// catch below.
			byte[] content = new byte[(int) new File(path).length()];
			int read = 0;
			while (read < content.length) {
				// read may return fewer bytes than asked, hence the loop; a file that shrank stops
				// early and only the bytes read are decoded.
				int n = in.read(content, read, content.length - read);
				if (n < 0)
					break;
				read += n;
			}
			in.close();
			return new String(content, 0, read, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Decodes the file subsampled, then fits it in w x h; null when it is missing or no image.
	 */
	public Bitmap ShrinkBitmap(String path, int w, int h) {
		if (path == null || !new File(path).isFile())
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size and decodes no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		// Powers of two only, and only while both sides still reach w x h, so the last scaling
		// only shrinks: 1600 x 1200 into 150 x 150 decodes at 8, as 200 x 150, then scales to 150
		// x 113.
		while (w > 0 && h > 0 && options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h)
			sample = sample * 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		// An undecodable file gives null, which the overload passes through.
		return ShrinkBitmap(BitmapFactory.decodeFile(path, options), w, h);
	}

	/**
	 * Scales down, keeping the aspect, so the bitmap fits in w x h; a smaller one is returned as
	 * it is. Uses no application, so it works on an instance made with null.
	 */
	public Bitmap ShrinkBitmap(Bitmap bm, int w, int h) {
		// null, or a width or height of 0 or less, returns the bitmap unchanged.
		if (bm == null || w <= 0 || h <= 0)
			return bm;
		// The smaller ratio wins so both sides fit: 400 x 200 into 100 x 100 gives 0.25, so 100 x
		// 50.
		float ratio = Math.min((float) w / bm.getWidth(), (float) h / bm.getHeight());
		if (ratio >= 1)
			return bm;
		// At least 1 px per side, as createScaledBitmap rejects a zero side.
		return Bitmap.createScaledBitmap(bm, Math.max(1, Math.round(bm.getWidth() * ratio)),
				Math.max(1, Math.round(bm.getHeight() * ratio)), true);
	}

	/**
	 * The icon_list_<type> drawable, or icon_list when the type has none.
	 */
	public Bitmap getGenericBitmapForList(String elmtTypeTag) {
		// The tag is lowercased: "INVOICE" looks up icon_list_invoice; getIdentifier gives 0 when
		// there is none.
		int id = app.getResources().getIdentifier("icon_list_" + elmtTypeTag.toLowerCase(), "drawable",
				app.getPackageName());
		if (id == 0)
			id = R.drawable.icon_list;
		return getBitmapFromDrawableId(app, id);
	}

	/**
	 * A remote (http://) value starts one download of the element's image and gives a placeholder
	 * meanwhile; a local value gives its thumbnail, or null when there is none.
	 */
	public Bitmap getOnlineBitmap(DataValue dv, Elmt e, ImageView iv) {
		if (dv.Value.contains("http://")) {
			// DataValue asks twice in a row; the element's flag keeps it to one download, after
			// which the value is a local path.
			if (!e.isLoading) {
				e.isLoading = true;
				GetOnlineImage loader = new GetOnlineImage("IMAGE", dv, e, iv, app);
				loader.execute(dv.Value);
			}
			// The placeholder is the type's list icon.
			return ShrinkBitmap(getGenericBitmapForList(e.Type), 70, 70);
		}
		return ShrinkBitmap(getThumbnailPath(dv.Value, e), 70, 70);
	}

	/**
	 * Reads a time in the locale's short format, as DataValueDateTime writes it; null when it is
	 * not one.
	 */
	public Date getTime(String s) {
		try {
			// The format follows the device's 12/24-hour setting.
			return android.text.format.DateFormat.getTimeFormat(app).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Never null: a drawable that is no bitmap is drawn into one, and an unknown id gives icon_list.
	 */
	public Bitmap getBitmapFromDrawableId(Context ctx, int id) {
		Bitmap bm = null;
		try {
			// decodeResource gives null for a drawable that is not a bitmap file, such as an XML
			// shape.
			bm = BitmapFactory.decodeResource(ctx.getResources(), id);
			if (bm == null) {
				Drawable d = ctx.getResources().getDrawable(id);
				// A drawable without its own size, such as a plain colour, is drawn at 50 x 50.
				int width = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : 50;
				int height = d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : 50;
				bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bm);
				d.setBounds(0, 0, width, height);
				d.draw(canvas);
			}
		} catch (Resources.NotFoundException e) {
			// An unknown id falls back to icon_list, which must exist.
			bm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.icon_list);
		}
		return bm;
	}

	/**
	 * The screen density: 1 on a medium-density screen.
	 */
	public double GetScreenRatio() {
		// For example 1.5 on a high-density screen and 2 on an extra-high one.
		return app.getResources().getDisplayMetrics().density;
	}

	/**
	 * Starts a synchronisation when auto-synch is on, the device is online, a user exists and no
	 * synchronisation is running.
	 */
	public void AutoSynch(Activity ac) {
		// The USER type is checked for null before its elements are counted.
		if (app.appSettings.AutoSynch && app.isOnline() && app.getElmtType("USER") != null
				&& app.getElmtType("USER").currentElmts.size() > 0
				&& (app.lSE == null || app.lSE.getStatus() == AsyncTask.Status.FINISHED)) {
			// Only a finished task is replaced, as an AsyncTask can run only once; a pending or
			// running one blocks a second.
			app.lSE = new loadSynchElements("SYNCHRONIZE", ac, app);
			app.lSE.execute("");
		}
	}

	/**
	 * A new, unused .jpeg path under CamelDroid/<app_name>/<type>/, folders made; the empty file is
	 * created to reserve the name.
	 */
	public String getImagePath(Elmt e) {
		File folder = new File(Environment.getExternalStorageDirectory() + "/CamelDroid/"
				+ app.getString(R.string.app_name) + "/" + e.Type + "/");
		folder.mkdirs();
		// Named after the current milliseconds; a taken name counts up by one, so 1000.jpeg taken
		// gives 1001.jpeg.
		long name = System.currentTimeMillis();
		File image = new File(folder, name + ".jpeg");
		try {
			// createNewFile checks and creates in one step, so two calls never get the same name.
			while (!image.createNewFile()) {
				name++;
				image = new File(folder, name + ".jpeg");
			}
		} catch (IOException ex) {
			// An unwritable storage still gives a path; writing to it fails later.
		}
		return image.getPath();
	}

	/**
	 * The thumbnail of an image, under CamelDroid/<app_name>/<type>/thumbnails/, made when missing;
	 * the image path itself when no thumbnail can be made.
	 */
	public String getThumbnailPath(String imagePath, Elmt e) {
		if (imagePath == null || imagePath.equals(""))
			return imagePath;
		File folder = new File(Environment.getExternalStorageDirectory() + "/CamelDroid/"
				+ app.getString(R.string.app_name) + "/" + e.Type + "/thumbnails/");
		// The thumbnail carries the image's file name, so it is found again without a lookup.
		File thumbnail = new File(folder, new File(imagePath).getName());
		// An existing thumbnail is reused as it is, even after the image changed; createThumbnail
		// remakes it.
		if (!thumbnail.exists()) {
			Bitmap bm = ShrinkBitmap(imagePath, 150, 150);
			if (bm == null)
				return imagePath;
			folder.mkdirs();
			try {
				OutputStream out = new FileOutputStream(thumbnail);
				// A PNG stays PNG to keep its transparency; the quality 90 applies only to JPEG.
				bm.compress(imagePath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			} catch (IOException ex) {
				// The partial file goes, so a later call does not take it for a finished
				// thumbnail.
				thumbnail.delete();
				return imagePath;
			}
		}
		return thumbnail.getPath();
	}

	/**
	 * Makes the thumbnail again, after the image changed.
	 */
	public void createThumbnail(String imagePath, Elmt e) {
		String thumbnail = getThumbnailPath(imagePath, e);
		// When no thumbnail could be made the path is the image itself, which must not be deleted.
		if (thumbnail != null && !thumbnail.equals(imagePath)) {
			new File(thumbnail).delete();
			// The first call may have returned the old thumbnail; this one makes it from the
			// current image.
			getThumbnailPath(imagePath, e);
		}
	}

	/**
	 * Rotates the image file by 90 degrees and returns it fitted in 300 x 300 for display.
	 */
	public Bitmap bmRotate(String path) {
		if (path == null || !new File(path).isFile())
			return null;
		Bitmap bm = BitmapFactory.decodeFile(path);
		if (bm == null)
			return null;
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Filtering smooths the rotated pixels.
		Bitmap rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		try {
			OutputStream out = new FileOutputStream(path);
			// Quality 100 keeps the loss of each JPEG rewrite low.
			rotated.compress(path.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (IOException ex) {
			// When the file cannot be written the picture is shown unrotated.
			return ShrinkBitmap(bm, 300, 300);
		}
		return ShrinkBitmap(rotated, 300, 300);
	}

	/**
	 * Copies a picked image into the element's image folder; null when it cannot be read.
	 */
	public String copyBitmap(String src, Elmt e) {
		if (src == null || !new File(src).isFile())
			return null;
		// The copy always gets a .jpeg name, whatever the source's format.
		String path = getImagePath(e);
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			out.close();
		} catch (IOException ex) {
			// A partial copy is removed.
			new File(path).delete();
			return null;
		}
		return path;
	}

	/**
	 * Stores a drawn bitmap as PNG, so its transparent ground stays, in the element's image folder.
	 */
	public String saveBitmap(Bitmap bm, Elmt e) {
		if (bm == null)
			return null;
		String reserved = getImagePath(e);
		// The reserved empty .jpeg is removed so only the .png remains.
		new File(reserved).delete();
		String path = reserved.replace(".jpeg", ".png");
		try {
			OutputStream out = new FileOutputStream(path);
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException ex) {
			return null;
		}
		return path;
	}

	/**
	 * A text field tagged dvTag offering the values already typed for this field, with a button
	 * listing them all.
	 */
	public View getAutoDropDown(final Activity ac, ElmtType eT, String dvTag, boolean search) {
		LinearLayout llAutoDropDown = new LinearLayout(ac);
		llAutoDropDown.setGravity(Gravity.CENTER_VERTICAL);
		llAutoDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		final AutoCompleteTextView atv = new AutoCompleteTextView(ac);
		atv.setTag(dvTag);
		atv.setSingleLine(true);
		atv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		atv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// An edit form shows the field's hint; a search field stays plain.
		if (!search)
			atv.setHint(app.getTranslation(eT.getDataValue(dvTag).Hint));
		llAutoDropDown.addView(atv);

		// The suggestions are copied once; values typed later show when the field is built again.
		List<String> values = app.getAutoDropDown(dvTag, eT.tag).ListOfValue;
		final String[] items = new String[values.size()];
		values.toArray(items);
		atv.setAdapter(new ArrayAdapter<String>(ac, android.R.layout.simple_dropdown_item_1line, items));

		ImageButton bAutoDropDown = new ImageButton(ac);
		bAutoDropDown.setImageBitmap(ShrinkBitmap(getBitmapFromDrawableId(ac, R.drawable.admin_drop_down_designer), 30, 30));
		// With both widths FILL_PARENT the shares run inverse to the weights: the field gets four
		// fifths of the row, the button one fifth.
		bAutoDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 4));
		bAutoDropDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(ac);
				adb.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// A picked value replaces the typed text.
						atv.setText(items[item]);
					}
				});
				adb.show();
			}
		});
		llAutoDropDown.addView(bAutoDropDown);
		return llAutoDropDown;
	}

	/**
	 * Press highlight in the line colour; on release the restore drawable (or none) comes back.
	 * Returns false so the click still reaches the layout.
	 */
	public void setLlOnTouchListener(final LinearLayout ll, final ShapeDrawable restore) {
		ll.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ll.setBackgroundColor(app.appSettings.LineColor);
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					// A null restore leaves the row without a background.
					ll.setBackgroundDrawable(restore);
				}
				return false;
			}
		});
	}

	/**
	 * Creates the user account on the app server. The dialog's eTTag marks a request under way;
	 * UserAsyncTask clears it, with the spinner, when the request fails, and closes the dialog
	 * when it succeeds.
	 */
	public void displayUserDialog(final Activity ac) {
		final ElmtType eTUser = app.getElmtType("USER");
		final CustomizeDialog cd = new CustomizeDialog(ac, app.getTranslation("INT_Create_User"), app);
		final EditText etLogin = cd.addEditText(eTUser.getDataValueLabel("LOGIN", app), "", 2);
		final EditText etPassword = cd.addEditText(eTUser.getDataValueLabel("PASSWORD", app), "", 2);
		etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText etEmail = cd.addEditText(eTUser.getDataValueLabel("EMAIL", app), "", 2);
		etEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		cd.addButton(app.getTranslation("INT_Create_User")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap while a request is under way is ignored.
				if (cd.geteTTag() != null)
					return;
				// A login is stored without spaces, as the report form does.
				String login = etLogin.getText().toString().replace(" ", "");
				// Login and password are required; the email may stay empty.
				if (login.equals("") || etPassword.getText().toString().equals("")) {
					Toast.makeText(ac, app.getTranslation("INT_Mandatory_Items"), Toast.LENGTH_SHORT).show();
					return;
				}
				Elmt eUser = new Elmt(eTUser);
				eUser.getDataValueofElement("LOGIN").Value = login;
				eUser.getDataValueofElement("PASSWORD").Value = etPassword.getText().toString();
				eUser.getDataValueofElement("EMAIL").Value = etEmail.getText().toString();
				startUserTask("NEWUSER", ac, cd, eUser);
			}
		});
		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cd.show();
	}

	/**
	 * Shows the device's user; Delete removes the account from the app server and the device, Log
	 * in opens an existing account in its place.
	 */
	public void displayExistingUserDialog(final Activity ac) {
		final ElmtType eTUser = app.getElmtType("USER");
		// Only called with a user on the device; an empty list throws here.
		final Elmt eUser = eTUser.currentElmts.get(0);
		final CustomizeDialog cd = new CustomizeDialog(ac, app.getTranslation("INT_User_Info"), app);
		cd.addTextView(eTUser.getDataValueLabel("LOGIN", app), eUser.getDataValueofElement("LOGIN").Value, 2);
		cd.addTextView(eTUser.getDataValueLabel("EMAIL", app), eUser.getDataValueofElement("EMAIL").Value, 2);
		cd.SetButtonVerticalOrientation();

		cd.addButton(app.getTranslation("INT_Log_In")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The user dialog closes before the log-in dialog opens.
				cd.cancel();
				final CustomizeDialog cdLogIn = new CustomizeDialog(ac, app.getTranslation("INT_Log_In"), app);
				final EditText etLogin = cdLogIn.addEditText(eTUser.getDataValueLabel("LOGIN", app), "", 2);
				final EditText etPassword = cdLogIn.addEditText(eTUser.getDataValueLabel("PASSWORD", app), "", 2);
				etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				final Elmt eLogIn = new Elmt(eTUser);
				cdLogIn.addButton(app.getTranslation("INT_Log_In")).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (cdLogIn.geteTTag() != null)
							return;
						eLogIn.getDataValueofElement("LOGIN").Value = etLogin.getText().toString().replace(" ", "");
						eLogIn.getDataValueofElement("PASSWORD").Value = etPassword.getText().toString();
						// A log-in sends login and password only.
						eLogIn.getDataValueofElement("EMAIL").Value = "";
						startUserTask("EXISTINGUSER", ac, cdLogIn, eLogIn);
					}
				});
				cdLogIn.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
				// A successful log-in has stored the account; the former one leaves the device so
				// the device keeps one user.
				cdLogIn.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						// After a failed or cancelled log-in the new element is not in the list,
						// so the old user stays.
						if (eTUser.currentElmts.contains(eLogIn) && eTUser.currentElmts.contains(eUser))
							app.deleteElmt(eUser);
					}
				});
				cdLogIn.show();
			}
		});
		cd.addButton(app.getTranslation("INT_Delete")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cd.geteTTag() != null)
					return;
				startUserTask("DELETEUSER", ac, cd, eUser);
			}
		});
		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cd.show();
	}

	/**
	 * Runs the account call on the app server with the dialog's progress bar; UserAsyncTask closes
	 * the dialog when it is done.
	 */
	private void startUserTask(String action, Activity ac, CustomizeDialog cd, Elmt eUser) {
		// The tag is set before the task starts, so a second tap returns early.
		cd.seteTTag("USER");
		cd.addProgressBar();
		UserAsyncTask loader = new UserAsyncTask(action, ac, app, eUser);
		loader.cmDialog = cd;
		loader.execute("");
	}

	/**
	 * Asks the PIN; the right one unlocks the app and opens the screen again without the lock.
	 */
	public void displayUnlockDialog(final Activity ac) {
		final CustomizeDialog cd = new CustomizeDialog(ac, app.getTranslation("INT_UnLock"), app);

		LinearLayout llPinCode = new LinearLayout(ac);
		TextView tvPinCode = new TextView(ac);
		tvPinCode.setTextColor(app.appSettings.TextDialogColor);
		tvPinCode.setText("Pin Code : ");
		tvPinCode.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		llPinCode.addView(tvPinCode);

		final EditText etPinCode = new EditText(ac);
		etPinCode.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		// Digits only, hidden as typed.
		etPinCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		llPinCode.addView(etPinCode);
		cd.addLinearLayout(llPinCode);

		Button bUnlock = cd.addButton(app.getTranslation("INT_UnLock"));
		bUnlock.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!etPinCode.getText().toString().equals(app.appSettings.Pincode)) {
					etPinCode.setText("");
					return;
				}
				app.appSettings.Lock = false;
				app.saveAppSettings();
				// The screen is opened again so its menu is built unlocked.
				if (app.ac == ac)
					app.ac = null;
				Intent intent = new Intent(ac, ac.getClass());
				ac.startActivity(intent);
				cd.cancel();
				// The locked screen is finished so Back does not lead to it.
				ac.finish();
			}
		});
		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cd.show();
	}

	/**
	 * Sets how the scans that follow count, read by ReportTab for each scanned code: 0 adds 1, 1
	 * takes 1 away, 2 keeps one element per scan. Then starts the scanner.
	 */
	public void displayBulkScanDialog(final Activity ac, String dvLabel) {
		final CustomizeDialog cd = new CustomizeDialog(ac, app.getTranslation("INT_Bulk_Scan"), app);
		cd.SetButtonVerticalOrientation();
		String label = app.getTranslation(dvLabel);
		String[] options = { "+1 " + label, "-1 " + label, app.getTranslation("INT_One_Element_Per_Scan") };
		for (int i = 0; i < options.length; i++) {
			// The option is the button's index: 0 for +1, 1 for -1, 2 for one element per scan.
			final int option = i;
			cd.addButton(options[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					app.scanOption = new ScanOption();
					app.scanOption.option = option;
					cd.cancel();
					onBtnScan(ac);
				}
			});
		}
		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cd.show();
	}

	/**
	 * Lets the user pick the type's preferred provider; the current one is preselected by its
	 * position, passed as text, or none when it matches no provider.
	 */
	public void DisplaySelectProvider(Activity ac, Elmt e) {
		final ElmtType eT = app.getElmtType(e.Type);
		final CustomizeDialog cm = new CustomizeDialog(ac, app.getTranslation("INT_Select_Provider"), app);
		List<String> lProvider = new ArrayList<String>();
		String selectedItem = null;
		int i = 0;
		for (Provider pp : eT.lProviders) {
			lProvider.add(pp.Name);
			// If several providers carry the tag, the last one is preselected.
			if (pp.Tag.equals(eT.PreferredProvider)) {
				selectedItem = String.valueOf(i);
			}
			i++;
		}
		final Spinner sProvider = cm.addSpinner(lProvider, selectedItem);

		Button bSave = cm.addButton(app.getTranslation("INT_Save"));
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (Provider pp : eT.lProviders) {
					// Providers are matched by name; when several share the picked name each is
					// saved in turn and the last one stays.
					if (sProvider.getSelectedItem() != null && sProvider.getSelectedItem().toString().equals(pp.Name)) {
						eT.PreferredProvider = pp.Tag;
						app.saveProvider(eT);
					}
				}
				cm.cancel();
			}
		});
		cm.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cm.show();
	}

	/**
	 * Starts the barcode scanner; its result comes back with request code 8. Without a scanner the
	 * user is offered its store page.
	 */
	public void onBtnScan(Activity ac) {
		try {
			ac.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 8);
		} catch (ActivityNotFoundException e) {
			CustomizeDialog cd = new CustomizeDialog(ac, "Barcode Scanner", app);
			cd.setBody(app.getTranslation("INT_Missing_App"));
			cd.addButton("Install", "SCAN");
			cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
			cd.show();
		}
	}

	/**
	 * True when a content provider with this authority is installed.
	 */
	public boolean isCallable(String authority) {
		return app.getPackageManager().resolveContentProvider(authority, 0) != null;
	}

	/**
	 * URL-encodes a text for a request.
	 */
	public String escapeHTML(String s) {
		if (s == null)
			return "";
		try {
			// Form encoding: "a b&c" becomes "a+b%26c".
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Reverses escapeHTML, "+" becoming a space; a malformed "%" sequence returns the text
	 * unchanged.
	 */
	public String antiEscapeHTML(String s) {
		if (s == null)
			return "";
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/**
	 * Gives a ListView placed in a ScrollView the height of all its rows.
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null)
			return;
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh row for each position, without a recycled view.
			View item = adapter.getView(i, null, lv);
			// Measured without limits, each row reports its natural height.
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		// A list not yet in a layout gets LinearLayout params.
		if (params == null)
			params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0);
		// Dividers only sit between rows: three rows of 40 px with 1 px dividers and no padding
		// give 122.
		params.height = totalHeight + lv.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ lv.getPaddingTop() + lv.getPaddingBottom();
		lv.setLayoutParams(params);
	}
}
