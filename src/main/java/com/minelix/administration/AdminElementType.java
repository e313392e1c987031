/*
 * Lists the application's entity types (ElmtType) and lets an administrator inspect and change
 * them. onCreate builds the list from the shared FrameWorkApplication object and hides four
 * internal tags unless DefaultActivityOptionsMenu.isFxb returns true. That same check decides what
 * a row tap does: either it opens the attribute screen directly, or it shows a category dialog
 * that routes to the report, drop-down, relation, list, edit and translation screens. The options
 * menu adds entities, exports the configuration and opens default-menu settings. Create, edit,
 * delete and cancel actions reload the entity types, then start a fresh copy of this activity and
 * finish the current one, so the list is rebuilt from current data.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.ElmtType;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdminElementType extends ListActivity {
	/**
	 * Menu item ids, matched in onOptionsItemSelected; they must stay distinct from each other.
	 */
	private static final int ADD_ELMTTYPE = 0;
	private static final int SEND_CONFIG = 1;
	private static final int MENU_DEFAULT = 2;
	private FrameWorkApplication app;
	/**
	 * Row index of the last tapped item, written by the click listener and read later by the
	 * dialog callbacks to fetch the same ElmtType from the adapter.
	 */
	private int position;
	private AdminElementTypeAdapter adapter;
	private int elementTypeId;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();
		List<ElmtType> elmtTypes = new ArrayList<ElmtType>();
		// In the isFxb mode every entity type is listed; otherwise the types tagged USER,
		// ISSHAREDWITH, COMMENT and LEAD are filtered out, so adapter positions refer to the
		// filtered list.
		if (!DefaultActivityOptionsMenu.isFxb(AdminElementType.this, app)) {
			for (ElmtType eT : app.getElmtTypes()) {
				if (!eT.tag.equals("USER")
						&& !eT.tag.equals("ISSHAREDWITH")
						&& !eT.tag.equals("COMMENT")
						&& !eT.tag.equals("LEAD"))
					elmtTypes.add(eT);
			}
		} else {
			// The application's own list is used here, so the adapter and the application share
			// one list object in this mode.
			elmtTypes = app.getElmtTypes();
		}

		GeneralInformation generalInformation = app.gI;
		// The activity's content is the header view built by GeneralInformation, titled with the
		// translation of INT_Entity.
		setContentView(generalInformation.getHeader(this,
				app.getTranslation("INT_Entity"), "List", null));
		adapter = new AdminElementTypeAdapter(elmtTypes, app);
		setListAdapter(adapter);

		ListView lv = getListView();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Saved in the field because the dialog's click listener runs later and needs to
				// know which row was tapped.
				position = pos;
				CharSequence[] items = null;
				// In the isFxb mode the menu labels are prepared here and shown below; their index
				// order must match the item numbers 0 to 7 tested in the dialog listener.
				if (DefaultActivityOptionsMenu.isFxb(AdminElementType.this, app)) {
					items = new String[] { "Attributes", "Report",
							"Drop-Downs", "Auto Drop-Downs", "Relation",
							"List", "Edit", "Translation" };
				} else {
					// Outside the isFxb mode there is no category dialog: the tap goes straight to
					// the attribute screen, identified by the entity tag in the ETTAG extra.
					ElmtType eT = (ElmtType) adapter.getItem(position); // attributes
																		// of
																		// selected
																		// eT
					Intent intent = new Intent(AdminElementType.this,
							AdminElementTypeItem.class);
					intent.putExtra("ETTAG", eT.tag);
					startActivity(intent);
				}
				if (DefaultActivityOptionsMenu.isFxb(AdminElementType.this, app)) {
					AlertDialog.Builder adb = new AlertDialog.Builder(
							AdminElementType.this);
					adb.setTitle("Select category");
					adb.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Each branch compares the chosen index with a fixed position in the
							// label array above, so reordering those labels requires renumbering
							// these tests.
							if (item == 0) {
								ElmtType eT = (ElmtType) adapter
										.getItem(position); // attributes of
															// selected eT
								Intent intent = new Intent(
										AdminElementType.this,
										AdminElementTypeItem.class);
								intent.putExtra("ETTAG", eT.tag);
								startActivity(intent);
							}
							if (item == 1) {
								final ElmtType eT = (ElmtType) adapter
										.getItem(position);
								if (DefaultActivityOptionsMenu.isFxb(
										AdminElementType.this, app)) {

									// Both arrays get one extra slot at the end for the "New"
									// entry. With two reports, indexes 0 and 1 are reports and 2
									// is "New"; items keeps the raw report tags passed to the
									// designer, while itemsTranslated holds what the user sees.
									CharSequence[] itemsTranslated = new CharSequence[eT.lReports
											.size() + 1];
									CharSequence[] items = new CharSequence[eT.lReports
											.size() + 1];
									for (int i = 0; i < eT.lReports.size(); i++) {
										itemsTranslated[i] = app
												.getTranslation(eT.lReports
														.get(i).Tag);
										items[i] = eT.lReports.get(i).Tag;
									}
									itemsTranslated[eT.lReports.size()] = "New";

									AlertDialog.Builder adb2 = new AlertDialog.Builder(
											AdminElementType.this);
									adb2.setTitle("Select the Report");
									adb2.setItems(itemsTranslated,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int item) {
													// The last index is the appended "New" entry; every
													// lower index is an existing report.
													if (item == eT.lReports
															.size()) {
														final CustomizeDialog cd = new CustomizeDialog(
																AdminElementType.this,
																"Tag of the Report",
																app);
														final EditText et = cd
																.addEditText();
														// Prefills the tag with a naming prefix, for example
														// "RF_CLIENT_" for entity CLIENT, which the user
														// completes.
														et.setText("RF_"
																+ eT.tag + "_");

														Button bSave = cd
																.addButton("Save");
														bSave.setOnClickListener(new View.OnClickListener() {
															public void onClick(
																	View v) {
																String tag = et
																		.getText()
																		.toString();
																ReportDefinition newRD = new ReportDefinition();
																newRD.Tag = tag;
																// The new ReportDefinition is added to the in-memory
																// entity before the designer opens, so the designer
																// can find it by the REPORTTAG extra.
																eT.lReports
																		.add(newRD);

																Intent intent = new Intent(
																		AdminElementType.this,
																		AdminReportDesignerActivity.class);
																intent.putExtra(
																		"ETTAG",
																		eT.tag);
																intent.putExtra(
																		"REPORTTAG",
																		tag);
																startActivity(intent);
																// The custom dialog is closed after the designer is
																// started; the report tag stays in eT.lReports.
																cd.cancel();
															}
														});
														cd.show();
													} else {
														Intent intent = new Intent(
																AdminElementType.this,
																AdminReportDesignerActivity.class);
														intent.putExtra("ETTAG",
																eT.tag);
														intent.putExtra(
																"REPORTTAG",
																items[item]);
														startActivity(intent);
													}
												}
											});
									adb2.show();
									// Returns so that the fallback below, which opens a report
									// named "RF_" plus the entity tag, is skipped.
									return;
								}
								Intent intent = new Intent(AdminElementType.this, AdminReportDesignerActivity.class);
								intent.putExtra("ETTAG", eT.tag);
								intent.putExtra("REPORTTAG", "RF_" + eT.tag);
								startActivity(intent);

							}
							if (item == 2) {
								ElmtType eT = (ElmtType) adapter
										.getItem(position);
								Intent intent = new Intent(
										AdminElementType.this,
										AdminDropDownList.class);
								// Both drop-down entries open the same screen; the TYPE extra, "0"
								// here and "1" for the auto variant, tells it which kind to show.
								intent.putExtra("TYPE", "0");
								intent.putExtra("ETTAG", eT.tag);
								startActivity(intent);
							}
							if (item == 3) {
								ElmtType eT = (ElmtType) adapter
										.getItem(position);
								Intent intent = new Intent(
										AdminElementType.this,
										AdminDropDownList.class);
								intent.putExtra("TYPE", "1");
								intent.putExtra("ETTAG", eT.tag);
								startActivity(intent);

							}
							if (item == 4) {
								// Opens the relation list without an entity tag, unlike the other
								// entries.
								Intent intent = new Intent(
										AdminElementType.this,
										AdminRelationList.class);
								startActivity(intent);
							}
							if (item == 5) {
								final ElmtType eT = (ElmtType) adapter
										.getItem(position);

								// Same layout as the report picker: one slot per existing list tag
								// plus a trailing "New" entry, but the labels are the raw tags
								// rather than translations.
								CharSequence[] items = new CharSequence[eT.sList
										.size() + 1];
								for (int i = 0; i < eT.sList.size(); i++) {
									items[i] = eT.sList.get(i).Tag;
								}
								items[eT.sList.size()] = "New";
								AlertDialog.Builder adb2 = new AlertDialog.Builder(
										AdminElementType.this);
								adb2.setTitle("Select the list");
								adb2.setItems(items,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int item) {
												// The index equal to the list count is the "New"
												// entry.
												if (item == eT.sList.size()) {
													final CustomizeDialog cd = new CustomizeDialog(
															AdminElementType.this,
															"Tag of the List",
															app);
													final EditText et = cd
															.addEditText();
													// Prefills the tag with "LF_" plus the entity tag
													// and an underscore, which the user completes.
													et.setText("LF_" + eT.tag
															+ "_");
													Button bSave = cd
															.addButton("Save");
													bSave.setOnClickListener(new View.OnClickListener() {
														public void onClick(
																View v) {
															String tag = et
																	.getText()
																	.toString();
															ListDefinition newlD = new ListDefinition();
															newlD.Tag = tag;
															// Registers the new ListDefinition on the entity
															// before launching the list designer with the
															// LISTTAG extra.
															eT.sList
																	.add(newlD);

															Intent intent = new Intent(
																	AdminElementType.this,
																	AdminListDesigner.class);
															intent.putExtra(
																	"ETTAG",
																	eT.tag);
															intent.putExtra(
																	"LISTTAG",
																	tag);
															startActivity(intent);
															cd.cancel();
														}
													});
													cd.show();
												} else {
													Intent intent = new Intent(
															AdminElementType.this,
															AdminListDesigner.class);
													intent.putExtra("ETTAG",
															eT.tag);
													intent.putExtra("LISTTAG",
															items[item]);
													startActivity(intent);
												}
											}
										});
								adb2.show();
							}
							// Editing happens in a dialog built by editElementType, not in a
							// separate activity.
							if (item == 6) {
								ElmtType eT = (ElmtType) adapter
										.getItem(position);
								editElementType(eT);
							}
							if (item == 7) {
								Intent intent = new Intent(
										AdminElementType.this,
										AdminTranslationList.class);
								startActivity(intent);
							}
						}
					});
					adb.show();
				}
			}
		});
		if (DefaultActivityOptionsMenu.isFxb(AdminElementType.this, app)) {
			// Long-press deletion is registered only in the isFxb mode.
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> av, View v,
						final int pos, long id) {
					CharSequence[] items = new CharSequence[1];
					items[0] = app.getTranslation("INT_Delete");

					AlertDialog.Builder adb = new AlertDialog.Builder(
							AdminElementType.this);
					adb.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								// pos is the long-pressed row, captured as final, so this does not
								// depend on the position field.
								ElmtType eT = (ElmtType) adapter.getItem(pos);
								app.DeleteElementType(eT);
								// After deletion the entity types are reloaded and this activity
								// is restarted, so the list no longer shows the removed entry.
								app.loadElmtTypes();

								Intent intent = new Intent(
										AdminElementType.this,
										AdminElementType.class);
								startActivity(intent);
								finish();
							}
						}
					});
					adb.show();
					return true;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Outside the isFxb mode no items are added, yet true is still returned.
		if (DefaultActivityOptionsMenu.isFxb(AdminElementType.this, app)) {
			menu.add(0, ADD_ELMTTYPE, 0, "Add New Entity").setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(0, SEND_CONFIG, 0, "Send Config").setIcon(
					android.R.drawable.ic_menu_send);
			menu.add(0, MENU_DEFAULT, 0, "Menu Default").setIcon(
					android.R.drawable.ic_menu_send);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ADD_ELMTTYPE:
			AlertDialog.Builder adb = new AlertDialog.Builder(
					AdminElementType.this);
			adb.setTitle("New Entity");

			LinearLayout mainLL = new LinearLayout(AdminElementType.this);
			mainLL.setOrientation(LinearLayout.VERTICAL);

			LinearLayout lL2 = new LinearLayout(AdminElementType.this);
			TextView tvTag = new TextView(AdminElementType.this);
			tvTag.setHeight(60);
			tvTag.setText("Tag");
			// With both children at FILL_PARENT the larger weight (4) yields the smaller share, so
			// the label is narrower than the field.
			tvTag.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4f));
			lL2.addView(tvTag);
			final EditText etTag = new EditText(this);
			etTag.setHeight(60);
			etTag.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			lL2.addView(etTag);
			mainLL.addView(lL2);

			LinearLayout lL3 = new LinearLayout(AdminElementType.this);
			TextView tvLabel = new TextView(AdminElementType.this);
			tvLabel.setHeight(60);
			tvLabel.setText("Label");
			tvLabel.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4f));
			lL3.addView(tvLabel);
			final EditText etLabel = new EditText(this);
			etLabel.setHeight(60);
			etLabel.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			lL3.addView(etLabel);
			mainLL.addView(lL3);
			LinearLayout finalLl = new LinearLayout(this);
			Button bSave = new Button(AdminElementType.this);
			bSave.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			bSave.setText("Save");
			bSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The tag is normalised before use: "my shop" becomes "MY SHOP", then
					// "MYSHOP".
					String newTag = etTag.getText().toString().toUpperCase();
					newTag = newTag.replace(" ", "");

					for (ElmtType eT : app.getElmtTypes()) {
						// Rejects a tag that is empty or already used by an existing entity; both
						// cases show the same toast and keep the dialog open.
						if (eT.tag.equals(newTag) || newTag.equals("")) {
							Toast.makeText(app.getApplicationContext(),
									"This Tag already exist!", Toast.LENGTH_SHORT).show();
							return;
						}
					}
					String label = etLabel.getText().toString();

					// Names derive from the lowercase tag, so MYSHOP gives table
					// tbl_element_myshop, key myshop_id_pkey and prefix myshop_.
					app.CreateNewElementType(newTag, label, "tbl_element_"
							+ newTag.toLowerCase(), newTag.toLowerCase()
							+ "_id_pkey", newTag.toLowerCase() + "_");
					// Reloading refreshes the application's entity list before the restarted
					// activity reads it in onCreate.
					app.loadElmtTypes();

					Intent intent = new Intent(AdminElementType.this,
							AdminElementType.class);
					startActivity(intent);
					finish();
				}
			});
			Button cancelButton = new Button(AdminElementType.this);
			cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			cancelButton.setText("Cancel");
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Cancel restarts the activity instead of dismissing the dialog; the dialog
					// closes because its activity finishes.
					Intent intent = new Intent(AdminElementType.this,
							AdminElementType.class);
					startActivity(intent);
					finish();
				}
			});
			finalLl.addView(bSave);
			finalLl.addView(cancelButton);
			mainLL.addView(finalLl);
			adb.setView(mainLL);
			adb.show();

			return true;

		case SEND_CONFIG:
			sendConfig();
			return true;
		case MENU_DEFAULT:
			Intent intent = new Intent(AdminElementType.this,
					AdminMenuDefaultActivity.class);
			startActivity(intent);

			return true;
		default:
			return false;
		}
	}

	private void sendConfig() {
		// Builds one text by concatenation in a fixed order: the table query for every entity,
		// then the persisted-format query for every entity, then drop-downs, relations, default
		// menu, translations and app settings.
		List<ElmtType> leT = app.getElmtTypes();
		String myBodyText = "";
		for (ElmtType et : leT)
			myBodyText += app.generateQueryTblElement(et);
		for (ElmtType et : leT)
			myBodyText += app.generateQueryPersistedFormat(et);
		myBodyText += app.generateQueryDropDown();
		myBodyText += app.generateQueryRelations();
		myBodyText += app.generateQueryMenuDefault();
		myBodyText += app.generateQueryTranslations();
		myBodyText += app.generateQueryAppSettings();
		try {
			String FILENAME = "config.txt";
			String string = myBodyText;

			// The same text is first written to the app's private storage as config.txt.
			FileOutputStream fos = openFileOutput(FILENAME,
					Context.MODE_PRIVATE);
			fos.write(string.getBytes());
			fos.close();
		
			// It is then written again to an Export folder under external storage, named from the
			// app_name string, because the sharing intent needs a file URI.
			String path = "CamelDroid/"
					+ getString(R.string.app_name) + "/Export/";
			File root = new File(Environment.getExternalStorageDirectory(),
					path);

			if (!root.exists()) {
				// mkdirs creates every missing parent folder in the path.
				root.mkdirs(); // this will create folder.
			}

			File configFile = new File(root, FILENAME); // file path to save
			FileWriter writer = new FileWriter(configFile);
			writer.append(string);
			writer.flush();
			writer.close();
			Uri fileUri = Uri.fromFile(configFile);

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("*/*");

			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (IOException e) {
			// An IOException during either write stops the export, and no chooser is shown.
			e.toString();
		}

	}

	/**
	 * Builds and shows a scrollable dialog with the entity's fields. Save copies the widget values
	 * back onto eT, persists them through the application and restarts the activity.
	 */
	private void editElementType(ElmtType eT) {
		AlertDialog.Builder adb = new AlertDialog.Builder(AdminElementType.this);
		adb.setTitle(eT.label);

		ScrollView sv = new ScrollView(this);
		LinearLayout mainLL = new LinearLayout(AdminElementType.this);
		mainLL.setOrientation(LinearLayout.VERTICAL);
		// The ScrollView becomes the dialog's view, so long forms with many languages can scroll.
		sv.addView(mainLL);

		LinearLayout lL2 = new LinearLayout(AdminElementType.this);
		TextView tvTag = new TextView(AdminElementType.this);
		tvTag.setHeight(60);
		tvTag.setText("Tag");
		tvTag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				4f));
		lL2.addView(tvTag);

		EditText etTag = new EditText(AdminElementType.this);
		etTag.setHeight(60);
		// The tag is shown in an editable field, but Save never reads it back.
		etTag.setText(eT.tag);
		etTag.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1f));
		lL2.addView(etTag);
		mainLL.addView(lL2);

		final CheckBox CanCreateNew;
		final CheckBox Synch;
		final CheckBox cBDisplaySearch;
		// One label row per configured language; each EditText is tagged with its language string
		// so Save can find it again with findViewWithTag.
		for (String lang : app.languages) {
			LinearLayout lL3 = new LinearLayout(AdminElementType.this);
			TextView tvLabel = new TextView(AdminElementType.this);
			tvLabel.setHeight(60);
			tvLabel.setText("Label " + lang);
			tvLabel.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 4f));
			lL3.addView(tvLabel);
			EditText etLabel = new EditText(this);
			etLabel.setTag(lang);
			etLabel.setHeight(60);
			// Prefills each row with the stored translation of "ENTITY_" plus the tag in that
			// language.
			etLabel.setText(app.loadTranslation("ENTITY_" + eT.tag, lang));
			etLabel.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			lL3.addView(etLabel);
			mainLL.addView(lL3);
		}
		LinearLayout lL4;
		lL4 = new LinearLayout(AdminElementType.this);
		mainLL.addView(lL4);
		TextView tvEtType = new TextView(AdminElementType.this);
		tvEtType.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		tvEtType.setText("Entity Type");
		lL4.addView(tvEtType);
		final Spinner sEtType = new Spinner(AdminElementType.this);
		sEtType.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		// The spinner position is what gets stored: "0" is OnGsm, "1" Online, "2" Online and
		// OnGsm.
		String[] array_spinner = new String[3];
		array_spinner[0] = "OnGsm";
		array_spinner[1] = "Online";
		array_spinner[2] = "Online and OnGsm";
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sEtType.setAdapter(adapter);
		sEtType.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// eT.Type selects the spinner item only when it parses as an integer; otherwise the
		// spinner keeps its first entry.
		if (DataValue.isInteger(eT.Type))
			sEtType.setSelection(Integer.parseInt(eT.Type), true);
		lL4.addView(sEtType);

		final LinearLayout LlCanCreateNew = new LinearLayout(AdminElementType.this);
		LlCanCreateNew.setOrientation(LinearLayout.HORIZONTAL);
		CanCreateNew = new CheckBox(AdminElementType.this);
		CanCreateNew.setText("Can Create New");
		CanCreateNew.setChecked(eT.CanCreateNew);
		LlCanCreateNew.addView(CanCreateNew);
		mainLL.addView(LlCanCreateNew);

		final LinearLayout LlSynch = new LinearLayout(AdminElementType.this);
		LlSynch.setOrientation(LinearLayout.HORIZONTAL);
		Synch = new CheckBox(AdminElementType.this);
		Synch.setText("Has to be Synch");
		Synch.setChecked(eT.HasToBeSynch);
		LlSynch.addView(Synch);
		mainLL.addView(LlSynch);

		final LinearLayout LlDisplaySearch = new LinearLayout(AdminElementType.this);
		LlDisplaySearch.setOrientation(LinearLayout.HORIZONTAL);
		cBDisplaySearch = new CheckBox(AdminElementType.this);
		cBDisplaySearch.setText("Display in SearchTab");
		cBDisplaySearch.setChecked(eT.DefaultSearch);
		LlDisplaySearch.addView(cBDisplaySearch);
		mainLL.addView(LlDisplaySearch);

		LinearLayout lLGoogleImage = new LinearLayout(AdminElementType.this);
		mainLL.addView(lLGoogleImage);
		TextView tvGoogleImage = new TextView(AdminElementType.this);
		tvGoogleImage.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
		tvGoogleImage.setText("Google Image");
		lLGoogleImage.addView(tvGoogleImage);
		final Spinner sGoogleImage = new Spinner(AdminElementType.this);
		sGoogleImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		// The Google Image choices are the tags of the entity's data values, in lDV order.
		String[] array_spinner_dv = new String[eT.lDV.size()];
		for (int i = 0; i < eT.lDV.size(); i++) {
			array_spinner_dv[i] = eT.lDV.get(i).Tag;
		}

		ArrayAdapter<String> adapter_dv = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, array_spinner_dv);
		adapter_dv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sGoogleImage.setAdapter(adapter_dv);
		sGoogleImage.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Preselects the data value whose tag matches GoogleImageDV by finding its index in lDV.
		sGoogleImage.setSelection(
				eT.lDV.indexOf(eT.getDataValue(eT.GoogleImageDV)), true);
		lLGoogleImage.addView(sGoogleImage);

		LinearLayout lLBulkScan = new LinearLayout(AdminElementType.this);
		mainLL.addView(lLBulkScan);
		TextView tvBulkScan = new TextView(AdminElementType.this);
		tvBulkScan.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 3f));
		tvBulkScan.setText("Bulk Scan");
		lLBulkScan.addView(tvBulkScan);
		final EditText eTBulkScan = new EditText(AdminElementType.this);
		eTBulkScan.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		eTBulkScan.setText(eT.BulkScanDV);
		lLBulkScan.addView(eTBulkScan);
		
		LinearLayout lLIdentificationMask= new LinearLayout(AdminElementType.this);
		
		TextView tvIdentificationMask = new TextView(AdminElementType.this);
		tvIdentificationMask.setHeight(60);
		tvIdentificationMask.setText("Identification Mask");
		tvIdentificationMask.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				4f));
		lLIdentificationMask.addView(tvIdentificationMask);

		EditText etIdentificationMask = new EditText(AdminElementType.this);
		etIdentificationMask.setTag("IdentificationMask");
		etIdentificationMask.setHeight(60);
		etIdentificationMask.setText(eT.IdentificationMask);
		etIdentificationMask.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
				1f));
		lLIdentificationMask.addView(etIdentificationMask);
		mainLL.addView(lLIdentificationMask);
		
		LinearLayout finalLl = new LinearLayout(this);
		Button bSave = new Button(AdminElementType.this);
		bSave.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		bSave.setText("Save");
		bSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The label becomes a translation key, "ENTITY_CLIENT" for tag CLIENT, and each
				// language's text is stored under that key.
				eT.label = "ENTITY_" + eT.tag;
				for (String lang : app.languages) {
					// Relies on the language tag set on each label field; a language without its
					// own field would give null here.
					EditText etLabel = (EditText) mainLL.findViewWithTag(lang);
					app.insertTranslation(eT.label, etLabel.getText()
							.toString(), lang);
				}
				if (CanCreateNew.isChecked())
					eT.CanCreateNew = true;
				else
					eT.CanCreateNew = false;

				if (cBDisplaySearch.isChecked())
					eT.DefaultSearch = true;
				else
					eT.DefaultSearch = false;

				if (Synch.isChecked()) {
					// A missing data value shows up as a returned object with a null Tag; in that
					// case an integer HASTOBEDELETED column definition is added to lDV first, so
					// the following getDataValue call finds it.
					if (eT.getDataValue("HASTOBEDELETED").Tag == null) {
						DataValue dv = new DataValue();
						dv.Label = "";
						dv.AutoDropDown = false;
						dv.DropDown = "";
						dv.ColumnName = "has_to_be_deleted";
						dv.Tag = "HASTOBEDELETED";
						dv.AllowOwnData = true;
						dv.Type = DataValue.DVInteger;
						eT.lDV.add(dv);
					}
					// The column is added whenever synch is checked, including when the data value
					// already existed.
					app.addNewColumn(
							eT.getDataValue("HASTOBEDELETED"), eT);
					eT.HasToBeSynch = true;
				} else
					eT.HasToBeSynch = false;
				// Stores the spinner position as text, matching the integer parse used when the
				// dialog opens.
				eT.Type = String.valueOf(sEtType.getSelectedItemPosition());
				// Stores the selected data-value tag; with no data values the selection is null
				// and the text "null" is stored.
				eT.GoogleImageDV = String.valueOf(sGoogleImage.getSelectedItem());
				eT.BulkScanDV = eTBulkScan.getText().toString();
				eT.IdentificationMask = etIdentificationMask.getText().toString();
				// Persists the updated data-value list and entity fields, then reloads so the
				// restarted activity shows the saved state.
				app.saveFDD(eT.lDV, eT);
				app.loadElmtTypes();
				Intent intent = new Intent(AdminElementType.this,
						AdminElementType.class);
				startActivity(intent);
				finish();
			}
		});
		Button cancelButton = new Button(AdminElementType.this);
		cancelButton.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		cancelButton.setText("Cancel");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent = new Intent(AdminElementType.this,
						AdminElementType.class);
				startActivity(intent);
				finish();
			}
		});
		finalLl.addView(bSave);
		finalLl.addView(cancelButton);
		mainLL.addView(finalLl);
		adb.setView(sv);
		adb.show();
	}

	/**
	 * Attached to both spinners but does nothing; their values are read directly from the spinners
	 * when Save is pressed.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

}
