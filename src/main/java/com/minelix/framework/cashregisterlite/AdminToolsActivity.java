/*
 * Builds the administration tools screen: a scrolling column of icon-and-label rows under grey
 * group headers, where each row opens a dialog, an activity or a store page. Which rows exist
 * depends on substrings of the app name and on the app_version tier. Data jobs such as export,
 * import, backup, restore and bulk send first pick an element type through elementTypeSecectDialog
 * and selectAction. They then go through loadFile, which shows a progress dialog and runs
 * loadSharedElements in the background, dispatching on a type string. Settings dialogs write
 * app.appSettings, save it and restart the start activity through reloadStartActivity, which
 * depends on the activity held in app.ac.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.administration.AdminElementType;
import com.minelix.administration.AdminListItem;
import com.minelix.administration.AdminTranslationList;
import com.minelix.externalclass.Base64;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Export;
import com.minelix.structural.FWExport;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.Provider;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.layout.CustomShape;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything is built in code with no layout resource; state shared between the steps of one job
 * is kept in fields because the steps run in separate callbacks or threads.
 */
public class AdminToolsActivity extends Activity {

	/**
	 * Application object that holds the element types, translations and settings; almost every
	 * handler reads or writes through it.
	 */
	private FrameWorkApplication app;
	private GeneralInformation generalInformation;
	private LinearLayout mainLl;

	/**
	 * Request codes for the file picker; onActivityResult tells XML imports from FDX imports by
	 * these values, not by the action codes below.
	 */
	private static final int REQUEST_CODE_PICK_XML = 0;
	private static final int REQUEST_CODE_PICK_FDX = 1;
	public static final String ICON_ID = null;
	/**
	 * Tag of the element type chosen for CSV or XML export; selectAction sets it before loadFile
	 * starts, and the background task reads it instead of its own parameter.
	 */
	private String sendXMLtoEmailEt;

	/**
	 * Action codes passed from elementTypeSecectDialog to selectAction's switch; they are
	 * independent of the request codes above even where the numbers match.
	 */
	protected static final int EXPORT_XML = 0;
	protected static final int IMPORT_XML = 1;
	protected static final int DELETE_ELEMENT_TYPE = 2;
	/**
	 * Tag of the element type an import goes into, set by openFile before the picker starts and
	 * read once the picked file is processed in the background; it is static, so it is shared by
	 * every instance of this activity.
	 */
	private static String ETTYPE_TAG;
	protected static final int SEND_ALL_ELEMENT = 4;
	protected static final int IMPORT_FDX = 3;
	protected static final int EXPORT_LIST = 6;
	protected static final int SELECT_PROVIDER = 5;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();
		this.generalInformation = app.gI;
		// app.ac is only filled when empty, so it keeps the first activity that registered;
		// reloadStartActivity and the lock and colour handlers later finish that activity and
		// clear the slot.
		if (app.ac == null)
		{
			app.ac = this;

		}

		final LinearLayout scView = new LinearLayout(this);
		generalInformation.getBackground(scView);
		LinearLayout.LayoutParams scParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);

		scView.setLayoutParams(scParam);
		setContentView(scView);

		// The header helper returns the layout that receives the body, so everything below is
		// added to mainLl rather than to scView.
		mainLl = generalInformation.getHeader(this, app.getTranslation("INT_Tools"), "", null);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams mainLlParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		mainLl.setLayoutParams(mainLlParam);
		scView.addView(mainLl);

		LinearLayout mainLl2 = new LinearLayout(this);
		LinearLayout.LayoutParams mainLl2Param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		mainLl2.setLayoutParams(mainLl2Param);
		mainLl2.setPadding(10, 10, 10, 10);
		mainLl.addView(mainLl2);

		// Scrollview
		ScrollView svBody = new ScrollView(this);
		svBody.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		LinearLayout.LayoutParams svBodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		svBody.setLayoutParams(svBodyParams);
		mainLl2.addView(svBody);

		LinearLayout lLBody = new LinearLayout(this);
		lLBody.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lLBodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1);
		lLBody.setLayoutParams(lLBodyParams);

		lLBody.setPadding(2, 2, 2, 2);
		svBody.addView(lLBody);

		String versionName = "";
		// If the package cannot be found, versionName stays empty and the header shows the app
		// name followed by " version " and nothing else.
		try {
			versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		LinearLayout firstGroupHeader = createGroupHeader(lLBody, getString(R.string.app_name_laucher) + " version "
				+ versionName);
		// The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
		// only the two top corners are rounded with 20 px and the bottom stays square.
		RoundRectShape rs = new RoundRectShape(new float[] { 20, 20, 20, 20, 0, 0, 0, 0 }, null, null);
		ShapeDrawable customShape = new CustomShape(rs, Color.parseColor("#C0C0C0"), 0, 2);
		firstGroupHeader.setBackgroundDrawable(customShape);

		// ADDLISTENER-------------------------------------------------------------------------------------------------
		String appName = getString(R.string.app_name);
		// Sales tax is stored as the Formula of the PRODUCT type's SALESTAX data value, not as an
		// app setting, so saving it goes through saveFDD with that type's data value list.
		if (appName.contains("Discount")) {
			LinearLayout lLSalesTax = createToolButton(lLBody, R.drawable.icon_list, app.getTranslation("ITEM_SALESTAX"));
			lLSalesTax.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this, "    "
							+ app.getTranslation("INT_Settings") + "    ", app);
					final EditText etSalesTax = cd.addNumericItem(app.getTranslation("ITEM_SALESTAX"), app
							.getElmtType("PRODUCT").getDataValue("SALESTAX").Formula);
					Button bSave = cd.addButton(app.getTranslation("INT_Save"));
					bSave.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// The text is stored as typed; the numeric field limits the input but
							// nothing here checks the value.
							app.getElmtType("PRODUCT").getDataValue("SALESTAX").Formula = etSalesTax.getText()
									.toString();
							app.saveFDD(app.getElmtType("PRODUCT").lDV, app.getElmtType("PRODUCT"));
							cd.cancel();
						}
					});
					cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					cd.show();
				}
			});
		}

		LinearLayout ivAbout = createToolButton(lLBody, R.drawable.tools_about, app.getTranslation("About"));
		ivAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				launchAbout();
			}
		});

		// Rows wrapped in this check are hidden when the app name contains "permispeche"; the same
		// test repeats for many rows below.
		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout ibRate = createToolButton(lLBody, R.drawable.tools_rate, app.getTranslation("INT_Rate"));
			ibRate.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setData(Uri.parse("market://details?id=" + app.getPackageName()));
					startActivity(intent2);
				}
			});
		}

		LinearLayout ibHelp = createToolButton(lLBody, R.drawable.tools_help, app.getTranslation("INT_Help"));
		ibHelp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String url = "http://www.appmaker.example/features/";
				Intent intent = new Intent(AdminToolsActivity.this, BrowserActivity.class);
				intent.putExtra("URL", url);
				startActivity(intent);
			}
		});

		LinearLayout ibComment = createToolButton(lLBody, R.drawable.tools_comment, app.getTranslation("INT_Comment"));
		ibComment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(AdminToolsActivity.this, SendMailActivity.class);
				startActivity(intent);
			}
		});

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout ibUser = createToolButton(lLBody, R.drawable.icon_list_user,
					app.getTranslation("INT_User_Info"));
			ibUser.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With at least one USER element the existing user dialog opens, otherwise the
					// dialog for entering a new user.
					if (app.getElmtType("USER").currentElmts.size() > 0) {
						app.gI.displayExistingUserDialog(AdminToolsActivity.this);
					} else {
						app.gI.displayUserDialog(AdminToolsActivity.this);
					}
				}
			});
		}

		createGroupHeader(lLBody, app.getTranslation("INT_Data"));

		LinearLayout emailCVS = createToolButton(lLBody, R.drawable.tools_export, app.getTranslation("INT_Export"));
		emailCVS.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				elementTypeSecectDialog(app.getTranslation("INT_Select_the_Entity_to") + " "
						+ app.getTranslation("INT_Export"), app.getTranslation("INT_Export"), EXPORT_XML);
			}
		});

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout ibImportCSV = createToolButton(lLBody, R.drawable.tools_import, app.getTranslation("INT_Import"));
			ibImportCSV.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// For these app names on the Free tier a notice is shown first; OK still opens
					// the import chooser, and the IMPORTFILE branch of loadSharedElements decides
					// how many records are read.
					if ((getString(R.string.app_name).contains("scannedproduct")
							|| getString(R.string.app_name).contains("Vocabulary")
							|| getString(R.string.app_name).contains("Prayer")) && app.app_version.equals("Free")) {
						Builder adb = new AlertDialog.Builder(AdminToolsActivity.this);
						adb.setTitle(app.getTranslation("INT_Functionality_not_Entirely_Available"));
						adb.setIcon(R.drawable.icon_list);
						adb.setMessage(app.getTranslation("INT_Functionality_not_Entirely_Available_Text"));

						adb.setNeutralButton("OK", new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								elementTypeSecectDialog(app.getTranslation("INT_Select_the_Entity_to") + " "
										+ app.getTranslation("INT_Import"), app.getTranslation("INT_Import"),
										IMPORT_XML);
							}
						});
						adb.setPositiveButton(app.getTranslation("INT_Buy"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent2 = new Intent(Intent.ACTION_VIEW);
								// Removing "free" from the package name gives the store id opened
								// by the Buy button.
								intent2.setData(Uri.parse("market://details?id="
										+ app.getPackageName().replace("free", "")));
								startActivity(intent2);
							}
						});

						adb.create();
						adb.show();
					}

					else if (app.app_version.equals("Free") == false) {
						elementTypeSecectDialog(app.getTranslation("INT_Select_the_Entity_to") + " "
								+ app.getTranslation("INT_Import"), app.getTranslation("INT_Import"), IMPORT_XML);
					} else {
						generalInformation.infoFreeVersion(AdminToolsActivity.this);
					}

				}
			});
		}

		LinearLayout ibSave = createToolButton(lLBody, R.drawable.tools_save, app.getTranslation("INT_Backup"));
		ibSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				final CustomizeDialog cmBackup = new CustomizeDialog(AdminToolsActivity.this, "   "
						+ app.getTranslation("INT_Backup") + "   ", app);
				cmBackup.setBody(app.getTranslation("INT_Backup_Name"));
				final EditText et = cmBackup.addEditText();
				// The default backup name is year, month, day, "_", hour and minute with no zero
				// padding; Calendar.MONTH is zero based, hence the plus one.
				StringBuilder backupName = new StringBuilder();
				backupName.append(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
				backupName.append(String.valueOf(Calendar.getInstance().get(Calendar.MONTH) + 1));
				backupName.append(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
				backupName.append("_");
				backupName.append(String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
				backupName.append(String.valueOf(Calendar.getInstance().get(Calendar.MINUTE)));

				et.setText(backupName.toString());

				cmBackup.addButton(app.getTranslation("INT_Backup")).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The name becomes a sub-folder of the Backup directory, and createBackup
						// writes one XML file per element type into it.
						loadFile(et.getText().toString(), "CREATEBACKUP");
						cmBackup.cancel();
					}

				});

				cmBackup.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						cmBackup.cancel();
					}

				});

				cmBackup.show();
			}
		});

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout ibRetreiveElmt = createToolButton(lLBody, R.drawable.tools_restore, app.getTranslation("INT_Restore"));
			ibRetreiveElmt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (app.app_version.equals("Free") == false) {

						final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this, "   "
								+ app.getTranslation("INT_Restore") + "   ", app);

						// File to check if there is a backup
						String directory = Environment.getExternalStorageDirectory() + ("/CamelDroid/")
								+ app.getString(R.string.app_name) + "/Backup/";
						// Creating the directory first means listFiles has a directory to list, so
						// the loop below gets an array and the spinner simply shows no entries
						// when there are no backups.
						File root = new File(directory);
						if (root.exists() == false) {
							root.mkdirs();
						}

						File[] sdDirfiles = root.listFiles();
						List<String> listDir = new ArrayList<String>();
						// Only sub-folders count as backups, matching the folder per backup that
						// createBackup writes.
						for (File f : sdDirfiles) {
							if (f.isDirectory()) {
								listDir.add(f.getName());
							}
						}
						final Spinner sp = cd.addSpinner(listDir, null);

						cd.addButton(app.getTranslation("INT_Restore")).setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// With no backup folders the spinner has no selection, so the
								// button only closes the dialog.
								if (sp.getSelectedItem() != null)
									loadFile(String.valueOf(sp.getSelectedItem()), "RESTOREBACKUP");
								cd.cancel();
							}
						});

						cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
						cd.show();
					} else {
						generalInformation.infoFreeVersion(AdminToolsActivity.this);
					}

				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout ibTrash = createToolButton(lLBody, R.drawable.tools_delete, app.getTranslation("INT_Delete"));
			ibTrash.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					elementTypeSecectDialog(app.getTranslation("INT_Select_the_Entity_to") + " "
							+ app.getTranslation("INT_Delete"), app.getTranslation("INT_Delete"), DELETE_ELEMENT_TYPE);

				}
			});
		}
		if (app.getString(R.string.app_name).contains("permispeche") == false
				&& app.getString(R.string.app_name).contains("Invoices") == false) {
			LinearLayout lLChart = createToolButton(lLBody, R.drawable.icon_charts, app.getTranslation("INT_Charts"));
			lLChart.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent(AdminToolsActivity.this, ChartActivity.class);
					startActivity(intent);
				}
			});
		}

		// Auto synch is reached through displaySettingsDialog case 6 and only on non-Free tiers.
		LinearLayout lLAutoSynch = createToolButton(lLBody, R.drawable.ic_menu_refresh, app.getTranslation("INT_Auto_Synch"));
		lLAutoSynch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (app.app_version.equals("Free") == false) {
					displaySettingsDialog(6);
				} else {
					generalInformation.infoFreeVersion(AdminToolsActivity.this);
				}
			}
		});

		// FDX import exists only in apps whose name contains "Recipe" and uses its own request
		// code so the result is parsed as recipes.
		if (app.getString(R.string.app_name).contains("Recipe")) {
			LinearLayout ibImportFDX = createToolButton(lLBody, android.R.drawable.ic_menu_set_as,
					app.getTranslation("INT_Import_FDX"));
			ibImportFDX.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (app.app_version.equals("Free") == false) {
						elementTypeSecectDialog(app.getTranslation("INT_Select_the_Entity_to") + " "
								+ app.getTranslation("INT_Import"), app.getTranslation("INT_Import"), IMPORT_FDX);
					} else {
						generalInformation.infoFreeVersion(AdminToolsActivity.this);
					}
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false
				&& app.getString(R.string.app_name).contains("cashregister") == false) {
			LinearLayout lLLock = createToolButton(lLBody, R.drawable.ic_padlock, app.getTranslation("INT_Lock"));
			lLLock.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this, app.getTranslation("INT_Lock"),
							app);
					// The checkbox starts from the saved lock flag and the pin field from the
					// saved pin code.
					final CheckBox cb = cd.addCheckBox(app.appSettings.Lock, app.getTranslation("INT_Lock"));

					LinearLayout llPinCode = new LinearLayout(AdminToolsActivity.this);
					TextView tvPinCode = new TextView(AdminToolsActivity.this);
					tvPinCode.setTextColor(app.appSettings.TextDialogColor);
					tvPinCode.setText("Pin Code : ");
					tvPinCode.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 1));
					llPinCode.addView(tvPinCode);

					final EditText etPinCode = new EditText(AdminToolsActivity.this);
					etPinCode.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT, 1));
					llPinCode.addView(etPinCode);
					etPinCode.setInputType(InputType.TYPE_CLASS_NUMBER);
					etPinCode.setText(app.appSettings.Pincode);

					cd.addLinearLayout(llPinCode);

					Button bSave = cd.addButton(app.getTranslation("INT_Save"));
					bSave.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (cb.isChecked()) {
								app.appSettings.Lock = true;
							} else {
								app.appSettings.Lock = false;
							}

							// The pin code is saved as entered, including when empty.
							app.appSettings.Pincode = etPinCode.getText().toString();

							app.saveAppSettings();
							// The activity held in app.ac is finished and a new one of the same
							// class is started; since the slot is cleared in this handler, it is
							// empty by the time the new activity is created.
							app.ac.finish();
							Intent intent = new Intent(AdminToolsActivity.this, app.ac.getClass());
							startActivity(intent);
							app.ac = null;
							cd.cancel();
							killActivity();

						}
					});
					cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					cd.show();
				}
			});
		}

		createGroupHeader(lLBody, app.getTranslation("INT_Customization"));

		// The company row edits the first COMPANY element, or a new unsaved one when there is
		// none, through ReportTab.
		if (appName.contains("Invoices") || appName.contains("cashregister") || appName.contains("permispeche")) {
			LinearLayout lLCompany = createToolButton(lLBody, R.drawable.icon,
					app.getTranslation(app.getElmtType("COMPANY").label));
			lLCompany.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Elmt company;
					if (app.getElmtType("COMPANY").currentElmts.size() == 0) {
						company = new Elmt(app.getElmtType("COMPANY"));
						app.setCurrentElmt(company);
					} else {
						company = app.getElmtType("COMPANY").currentElmts.get(0);
						// An existing company is made editable before it is handed to the report
						// screen.
						company.isEditable = true;
						app.setCurrentElmt(company);
					}
					// Tells the report screen to open in edit mode.
					app.reportEditability = true;
					Intent intent = new Intent(AdminToolsActivity.this, ReportTab.class);
					startActivity(intent);
				}
			});
		}

		if (appName.contains("cashregister")) {
			LinearLayout lLCashRegisterSettings = createToolButton(lLBody, R.drawable.icon,
					app.getTranslation("INT_Cash_Register_Settings"));
			lLCashRegisterSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(5);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout lLLanguage = createToolButton(lLBody, R.drawable.ic_menu_language, app.getTranslation("INT_language"));
			lLLanguage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(0);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout lLTheme = createToolButton(lLBody, R.drawable.tools_settings, app.getTranslation("INT_Select_Theme"));
			lLTheme.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(1);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout lLGoogleImage = createToolButton(lLBody, R.drawable.tools_restore, app.getTranslation("INT_GoogleImage"));
			lLGoogleImage.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(2);
				}
			});
		}

		// The delete-after-send option only appears for app names containing pantry, caddie or
		// fridge.
		if (appName.contains("pantry") || appName.contains("caddie") || appName.contains("fridge")) {
			LinearLayout lLDeleteAfterSend = createToolButton(lLBody, R.drawable.tools_delete,
					app.getTranslation("INT_DeleteAfterSend"));
			lLDeleteAfterSend.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(3);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout lLTextSize = createToolButton(lLBody, R.drawable.ic_menu_text_size,
					app.getTranslation("INT_Text_Size"));
			lLTextSize.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displaySettingsDialog(4);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			LinearLayout lLTranslation = createToolButton(lLBody, R.drawable.ic_menu_translations,
					app.getTranslation("INT_Translation"));
			lLTranslation.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AdminToolsActivity.this, AdminTranslationList.class);
					startActivity(intent);
				}
			});
		}

		if (app.getString(R.string.app_name).contains("permispeche") == false
				&& app.getString(R.string.app_name).contains("Invoices") == false
				&& app.getString(R.string.app_name).contains("Recipe") == false) {
			LinearLayout lLNotification = createToolButton(lLBody, R.drawable.exclamation_mark, app.getTranslation("INT_Notification"));
			lLNotification.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this,
							app.getTranslation("INT_Notification"), app);

					final CheckBox cbDisplayNotification = cd.addCheckBox(
							app.appSettings.DisplayQuantityNotification, app.getTranslation("INT_Display_Notification"));

					final EditText etQuantityNotification = cd.addNumericItem(app.getTranslation("INT_Quantity"),
							String.valueOf(app.appSettings.DisplayQuantityNotificationValue));

					Button bSave = cd.addButton(app.getTranslation("INT_Save"));
					bSave.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (cbDisplayNotification.isChecked()) {
								app.appSettings.DisplayQuantityNotification = true;
							} else {
								app.appSettings.DisplayQuantityNotification = false;
							}

							// A quantity that is not an integer returns here, keeping the dialog
							// open; the checkbox choice above is already set in memory but not
							// saved.
							try {
								app.appSettings.DisplayQuantityNotificationValue = Integer.parseInt(etQuantityNotification
										.getText().toString());
							} catch (NumberFormatException e) {
								return;
							}

							app.saveAppSettings();
							cd.cancel();

						}
					});
					cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					cd.show();
				}
			});
		}

		LinearLayout lLColor = createToolButton(lLBody, R.drawable.color_panel, "    " + app.getTranslation("INT_Color")
				+ "    ");

		lLColor.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this,
						app.getTranslation("INT_Color"), app);

				final Button bColor = cd.addButtonColorPicker(app.getTranslation("INT_Line_Color"),
						app.appSettings.LineColor);

				final Button bHeaderFirstColor = cd.addButtonColorPicker(
						app.getTranslation("INT_HEADER_FIRST_COLOR"), app.appSettings.HeaderFirstColor);

				final Button bHeaderEndColor = cd.addButtonColorPicker(
						app.getTranslation("INT_HEADER_SECOND_COLOR"), app.appSettings.HeaderEndColor);

				final Button bPopupTextColor = cd.addButtonColorPicker(
						app.getTranslation("INT_POPUP_TEXT_COLOR"), app.appSettings.TextDialogColor);

				LinearLayout llReset = new LinearLayout(AdminToolsActivity.this);
				llReset.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, 1));
				Button bReset = new Button(AdminToolsActivity.this);
				bReset.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT, 1));
				llReset.addView(bReset);

				bReset.setText(app.getTranslation("INT_Reset"));
				bReset.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Reset uses a light header and black dialog text for theme 1 and the dark
						// blue header with white text for every other theme; the line colour is
						// the same for all themes.
						if (app.appSettings.Theme == 1) {
							app.appSettings.HeaderFirstColor = Color.LTGRAY;
							app.appSettings.HeaderEndColor = Color.parseColor("#C8FFFFFF");
							app.appSettings.TextDialogColor = Color.BLACK;

						} else {
							app.appSettings.HeaderFirstColor = Color.parseColor("#4291CA");
							app.appSettings.HeaderEndColor = Color.parseColor("#102839");
							app.appSettings.TextDialogColor = Color.WHITE;

						}
						app.appSettings.LineColor = Color.parseColor("#659EC7");

						app.saveAppSettings();
						cd.cancel();

						reloadStartActivity();
					}
				});
				cd.addLinearLayout(llReset);

				Button bSave = cd.addButton(app.getTranslation("INT_Save"));
				bSave.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The value stored for each colour is the id of its picker button, read at
						// save time.
						app.appSettings.LineColor = bColor.getId();
						app.appSettings.HeaderFirstColor = bHeaderFirstColor.getId();
						app.appSettings.HeaderEndColor = bHeaderEndColor.getId();
						app.appSettings.TextDialogColor = bPopupTextColor.getId();
						app.saveAppSettings();
						// Unlike reloadStartActivity, this always restarts on SearchTab, whatever
						// the default activity is.
						app.ac.finish();
						Intent intent = new Intent(AdminToolsActivity.this, SearchTab.class);
						startActivity(intent);
						app.ac = null;
						cd.cancel();
						killActivity();
					}
				});
				cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
				cd.show();
			}
		});

		// The Configuration group, with the attribute, report, list and drop-down designers, is
		// only built when the app name lacks "permispeche".
		if (app.getString(R.string.app_name).contains("permispeche") == false) {
			createGroupHeader(lLBody, app.getTranslation("INT_Configuration"));

			LinearLayout lLAttributes = createToolButton(lLBody, R.drawable.admin_item_designer,
					app.getTranslation("INT_Attributes"));

			lLAttributes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AdminToolsActivity.this, AdminElementType.class);
					startActivity(intent);

				}
			});

			LinearLayout lLReportDesigner = createToolButton(lLBody, R.drawable.admin_report_designer,
					app.getTranslation("INT_Report_Designer"));

			lLReportDesigner.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AdminToolsActivity.this, AdminListItem.class);
					// AdminListItem is shared by three designers; the TYPE extra 1, 2 or 3 picks
					// the report, list or drop-down designer.
					intent.putExtra("TYPE", 1);
					startActivity(intent);

				}
			});

			LinearLayout lLListDesigner = createToolButton(lLBody, R.drawable.admin_list_designer,
					app.getTranslation("INT_List_Designer"));

			lLListDesigner.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AdminToolsActivity.this, AdminListItem.class);
					intent.putExtra("TYPE", 2);
					startActivity(intent);

				}
			});

			LinearLayout lLDropDownDesigner = createToolButton(lLBody, R.drawable.admin_drop_down_designer,
					app.getTranslation("INT_Drop_Downs"));

			lLDropDownDesigner.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(AdminToolsActivity.this, AdminListItem.class);
					intent.putExtra("TYPE", 3);
					startActivity(intent);
				}
			});
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * Downloads elements as a JSON array from the remote select script, creates each one locally,
	 * writes any base64 image to the element type's folder and reloads the element types.
	 */
	private void retreiveElementFromMysql() {
		String result = "";
		InputStream is = null;
		// http post
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost("http://www.appmaker.example/select.php");
			// The POST carries no body; the script's response is read in full.
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception e) {
			// On a network failure the stream stays null; the read below then fails inside its own
			// catch, result stays empty and the JSON parse logs an error, so nothing is created.
			Toast.makeText(this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();
		}
		// convert response to string
		try {
			// The response is decoded as ISO-8859-1 through an 8-character buffer, and a newline
			// is appended after each line.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");

			}
			is.close();

			result = sb.toString();
		} catch (Exception e) {
			Log.e("log_tag", "Error converting result " + e.toString());
		}

		// parsing data
		try {
			// Each entry needs element_type_tag and xml, plus image, where "0" means no image, and
			// cameldroid_id_pkey, which names the image file.
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				String eTTag = json_data.getString("element_type_tag");
				Elmt e = app.getElmtType(eTTag).createElmtFromXml(json_data.getString("xml"), app);
				// The element is created before its image is handled, so a failed image write
				// still leaves the element in place without a photo path.
				app.createElmt(e, true);

				if (!json_data.getString("image").equals("0")) {
					try {
						String sdcard = Environment.getExternalStorageDirectory().toString();
						File appDir = new File(sdcard + "/CamelDroid/" + getString(R.string.app_name));
						File f = new File(sdcard + "/CamelDroid/" + getString(R.string.app_name) + "/" + eTTag + "/");
						String imagePath = sdcard + "/CamelDroid/" + getString(R.string.app_name) + "/" + eTTag + "/"
								+ json_data.getString("cameldroid_id_pkey") + ".jpeg";
						// The type folder must lie under the app folder and the image file under
						// the type folder, after resolving "..", otherwise the image is skipped;
						// for example a tag of "../x" fails the first check.
						if (!isInsideFolder(appDir, f) || !isInsideFolder(f, new File(imagePath))) {
							throw new IOException("Invalid image path: " + imagePath);
						}
						// mkdir creates only the last folder, so the app folder must already exist
						// for the image to be written.
						f.mkdir();
						Base64.decodeToFile(json_data.getString("image"), imagePath);

						// Every photo attribute of the element points to the single downloaded
						// image.
						for (DataValue dv : e.Attributes) {
							if (dv.Type == DataValue.DVPhoto) {
								dv.Value = imagePath;
							}
						}
						// The element is saved again, matched on "ID", so its stored attributes
						// include the image path.
						app.saveElmt(e, "ID", true);

					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			app.loadElmtTypes();

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

	/**
	 * Compares canonical paths, so "." and ".." are resolved first; the appended separator means
	 * the base itself and a sibling with the same prefix, such as App and AppX, both return false.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Opens SearchTab and closes this screen.
	 */
	public void LaunchSearchTab() {
		Intent intent = new Intent(this, SearchTab.class);
		startActivity(intent);
		this.finish();

	}

	/**
	 * The dialog text depends on app_version: "Paid", "Limited" or any other value each get their
	 * own translated text.
	 */
	public void launchAbout() {
		final CustomizeDialog cd = new CustomizeDialog(this, app.getTranslation("INT_About_This_App"), app);
		Context context = getBaseContext();

		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		cd.setBody(getString(R.string.app_name_laucher) + " version " + versionName);
		if (app.app_version.equals("Paid")) {
			cd.setBody(app.getTranslation("INT_About_This_App_Text_Paid"));
		} else if (app.app_version.equals("Limited")) {
			cd.setBody(app.getTranslation("INT_Limited_Functionality"));
		} else {
			cd.setBody(app.getTranslation("INT_About_This_App_Text"));
		}

		cd.addButton("Ok", "CANCEL");
		Button bMoreInfo = cd.addButton(app.getTranslation("INT_More_Info"));
		bMoreInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent2 = new Intent(Intent.ACTION_VIEW);
				// Paid users are sent to a store search for the publisher's apps, others to the
				// paid package, found by removing "free" from this package name.
				if (app.app_version.equals("Paid")) {
					intent2.setData(Uri.parse("market://search?q=appmaker&c=apps"));
				} else {
					intent2.setData(Uri.parse("market://details?id=" + app.getPackageName().replace("free", "")));
				}
				startActivity(intent2);
				cd.cancel();
			}
		});

		Button bContact = cd.addButton(app.getTranslation("INT_Contact"));
		bContact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("*/*");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@appmaker.example" });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name_laucher));
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				cd.cancel();
			}
		});

		cd.show();

	}

	/**
	 * Lists the element types a data action may work on and hands the choice to selectAction; for
	 * export, named list exports are appended after the types.
	 */
	private void elementTypeSecectDialog(String title, String buttonLabel, final int type) {
		List<ElmtType> lET = app.getElmtTypes();
		final List<String> lEtToDisplay = new ArrayList<String>();
		final List<String> lEtTagToDisplay = new ArrayList<String>();
		int j = 0;
		int nbrEt = 0;
		// Types with Type "1" and the USER, COMPANY and LEAD types are left out; this first pass
		// only counts the types that remain.
		for (int i = 0; i < lET.size(); i++) {
			if (!lET.get(i).Type.equals("1") && !lET.get(i).tag.equals("USER") && !lET.get(i).tag.equals("COMPANY")
					&& !lET.get(i).tag.equals("LEAD")) {

				nbrEt++;
			}
		}
		// The display labels and the tags are filled side by side so a spinner position maps to
		// its tag by index.
		for (int i = 0; i < lET.size(); i++) {
			if (!lET.get(i).Type.equals("1") && !lET.get(i).tag.equals("USER") && !lET.get(i).tag.equals("COMPANY")
					&& !lET.get(i).tag.equals("LEAD")) {
				lEtToDisplay.add(app.getTranslation("ENTITY_" + lET.get(i).tag));
				lEtTagToDisplay.add(lET.get(i).tag);
				j++;
			}

		}
		// Only EXPORT_XML (0) adds the FWExport entries; their tags are not element type tags,
		// which is how the Save handler tells them apart.
		if (type == 0 && app.ListFWExport.size() > 0) {
			for (FWExport FWexp : app.ListFWExport) {
				lEtToDisplay.add(app.getTranslation(FWexp.Tag));
				lEtTagToDisplay.add(FWexp.Tag);
			}
		}

		final CustomizeDialog cd = new CustomizeDialog(this, title, app);
		// The count covers element types only, so with exactly one eligible type the action starts
		// at once and the FWExport entries are never offered.
		if (nbrEt == 1) {
			// the unshown dialog is passed so that selectAction can cancel it safely
			selectAction(type, lEtTagToDisplay.get(0), cd);
		} else {
			final Spinner s = cd.addSpinner(lEtToDisplay, null);
			cd.addButton(app.getTranslation("INT_Save")).setOnClickListener(new OnClickListener() {

				public void onClick(View v) {

					// A tag that matches no element type can only be an FWExport tag, so the PDF
					// list export runs instead of the requested action.
					String tagToExport = lEtTagToDisplay.get(s.getSelectedItemPosition());
					ElmtType eT = app.getElmtType(tagToExport);

					if (eT != null) {
						selectAction(type, tagToExport, cd);
					} else {
						selectAction(EXPORT_LIST, tagToExport, cd);
					}

				}
			});
			cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
			cd.show();
		}
	}

	/**
	 * Runs the chosen action for one element type tag; each case closes the chooser dialog it was
	 * given and opens the next step.
	 */
	private void selectAction(final int type, final String tagToExport, Dialog adb) {
		switch (type) {
		case EXPORT_XML: {

			// dialog with two options
			Builder adb2 = new AlertDialog.Builder(AdminToolsActivity.this);
			// Position 0 exports CSV and position 1 XML; both store the tag in sendXMLtoEmailEt
			// before loadFile starts, because the background task reads that field and is given a
			// null path.
			CharSequence[] items = { "CSV", "XML" };
			adb2.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					if (item == 0) {
						sendXMLtoEmailEt = tagToExport;
						loadFile(null, "SENDCSVTOEMAIL");
					}
					if (item == 1) {

						sendXMLtoEmailEt = tagToExport;
						loadFile(null, "SENDXMLTOEMAIL");
					}

				}
			});

			adb2.show();
			adb.cancel();
			break;
		}
		// SELECT_PROVIDER is not produced by the buttons on this screen; the case still works for
		// any element type that has providers.
		case SELECT_PROVIDER: {
			adb.cancel();

			final CustomizeDialog cm = new CustomizeDialog(AdminToolsActivity.this,
					app.getTranslation("INT_Select_Provider"), app);
			final List<String> lProvider = new ArrayList<String>();
			String selectedItem = null;
			int i = 0;
			for (Provider pp : app.getElmtType(tagToExport).lProviders) {
				lProvider.add(pp.Name);
				// The spinner's default is passed as a position index in a string, so the
				// preferred provider's index in lProviders is recorded.
				if (pp.Tag.equals(app.getElmtType(tagToExport).PreferredProvider)) {
					selectedItem = String.valueOf(i);
				}
				i++;
			}
			final Spinner sProvider = cm.addSpinner(lProvider, selectedItem);

			Button bSave = cm.addButton(app.getTranslation("INT_Save"));
			bSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The choice is matched back to a provider by name; if two providers share a
					// name, each match is assigned and saved in turn and the last one wins.
					for (Provider pp : app.getElmtType(tagToExport).lProviders) {
						if (sProvider.getSelectedItem().toString().equals(pp.Name)) {
							app.getElmtType(tagToExport).PreferredProvider = pp.Tag;
							app.saveProvider(app.getElmtType(tagToExport));
						}

					}
					cm.cancel();
				}
			});
			Button bCancel = cm.addButton(app.getTranslation("INT_Cancel"));
			bCancel.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					cm.cancel();
				}
			});
			cm.show();
			break;
		}

		// Builds the export helper for this activity and shows a PDF preview of the named list
		// export.
		case EXPORT_LIST: {
			adb.cancel();

			Export ex = new Export(app, this);
			FWExport fwE = FWExport.GetFWExport(tagToExport, app);
			ex.previewListPDF(fwE);

			break;
		}
		// Both imports store the tag through openFile before the picker starts; the file is
		// processed once the picker returns to onActivityResult.
		case IMPORT_XML: {

			openFile(tagToExport, REQUEST_CODE_PICK_XML);
			adb.cancel();
			break;

		}
		case IMPORT_FDX: {

			openFile(tagToExport, REQUEST_CODE_PICK_FDX);
			adb.cancel();
			break;

		}
		case DELETE_ELEMENT_TYPE: {
			adb.cancel();
			final CustomizeDialog cmDelete = new CustomizeDialog(this, app.getTranslation("INT_Delete_All_Data"),
					app);
			cmDelete.addButton(app.getTranslation("INT_Delete")).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// After deleting, the type is flagged so its list is rebuilt, and this screen
					// closes.
					app.deleteAllElements(tagToExport);
					app.getElmtType(tagToExport).HasToReloadList = true;
					AdminToolsActivity.this.finish();
					Toast.makeText(AdminToolsActivity.this, "Delete finished", Toast.LENGTH_SHORT).show();
					cmDelete.cancel();

				}
			});
			cmDelete.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					cmDelete.cancel();

				}
			});
			cmDelete.show();
			break;
		}

		// Sends every current element of the type to the web service in the background; the final
		// else branch of loadSharedElements does the sending.
		case SEND_ALL_ELEMENT: {
			ProgressDialog progressDialog = new ProgressDialog(AdminToolsActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(app.getTranslation("INT_Loading"));
			progressDialog.setCancelable(false);
			progressDialog.show();
			loadSharedElements loader = new loadSharedElements(progressDialog, "SEND_ALL_ELEMENT");
			loader.execute(tagToExport);
			adb.cancel();
			break;
		}
		}
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	/**
	 * Asks the OpenIntents file manager to pick a file, using the given request code; if no app
	 * handles the action, offers its store page.
	 */
	private void openFile(String eTTag, int Type) {
		// Stored before the picker starts because the result arrives in a later callback that only
		// gets the file URI.
		ETTYPE_TAG = eTTag;
		Intent intent = new Intent("org.openintents.action.PICK_FILE");

		intent.setData(Uri.parse("file://"));
		intent.putExtra("org.openintents.extra.TITLE", "Select file to open");
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Open");
		try {
			startActivityForResult(intent, Type);
		} catch (ActivityNotFoundException e) {
			final CustomizeDialog cd = new CustomizeDialog(AdminToolsActivity.this, "OI File Manager not found", app);
			cd.setBody("You need to install OI File Manager a Free and powerfull file manager");
			Button bSave = cd.addButton("OK");
			bSave.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent2 = new Intent(Intent.ACTION_VIEW);
					intent2.setData(Uri.parse("market://details?id=org.openintents.filemanager"));
					startActivity(intent2);
					cd.cancel();
				}
			});
			cd.addButton("Cancel", "CANCEL");
			cd.show();
		}
	}

	/**
	 * Analytics start and stop are paired with the activity's visible lifetime.
	 */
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

	/**
	 * Only successful picks are handled; a cancelled pick does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if ((requestCode == REQUEST_CODE_PICK_XML) && (RESULT_OK == resultCode)) {

			// Any failure while reading the URI, such as a null result intent, ends in an error
			// toast instead of an import.
			try {
				Uri outputFileUri = data.getData();
				String path = null;
				// Only the URI's path is used, so the file is read as a plain file path.
				path = outputFileUri.getPath();
				loadFile(path, "IMPORTFILE");
			} catch (Exception e) {
				Toast.makeText(this, "Error: try again", Toast.LENGTH_SHORT).show();
			}
		}

		// Unlike the XML case, this path has no try/catch around reading the result.
		if ((REQUEST_CODE_PICK_FDX == requestCode) && (RESULT_OK == resultCode)) {
			Uri outputFileUri = data.getData();
			String path = outputFileUri.getPath();
			loadFile(path, "LOADFDXFILE");
		}

	}

	/**
	 * Entry point for every background data job: type selects the branch in loadSharedElements and
	 * path is passed as its single parameter, a file path, backup name or null.
	 */
	final void loadFile(String path, String type) {
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(app.getTranslation("INT_Loading"));
		// The loadSharedElements constructor sets the dialog cancelable again, so this value does
		// not last.
		progressDialog.setCancelable(false);
		progressDialog.show();
		loadSharedElements loader = new loadSharedElements(progressDialog, type);
		loader.execute(path);
	}

	/**
	 * Returns the "_data" column of the first row the content resolver gives for the URI, read
	 * through a managed cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { "_data" };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow("_data");
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * Runs one data job off the UI thread, chosen by the type string, and reports the outcome in
	 * onPostExecute; the return value 0 means the input file could not be read, 1 that the branch
	 * ran.
	 */
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> {
		private ProgressDialog progressDialog;
		private List<Elmt> lE;
		private DataValue dv;
		private LinearLayout layoutItem;
		private String[] stringToLoad;
		private String type;

		public loadSharedElements(DataValue dataValue, LinearLayout layout, String taskType) {
			dv = dataValue;
			this.layoutItem = layout;
			this.type = taskType;
		}

		/**
		 * The progress dialog is made cancelable here, after loadFile made it non-cancelable.
		 */
		public loadSharedElements(ProgressDialog progress, String taskType) {
			progressDialog = progress;
			progressDialog.setCancelable(true);
			this.type = taskType;
		}

		/**
		 * params[0] is the path or name from loadFile, or the element type tag for
		 * SEND_ALL_ELEMENT.
		 */
		protected Integer doInBackground(String... params) {
			if (type.equals("SENDXMLTOEMAIL")) {
				sendXMLtoEmail(sendXMLtoEmailEt, progressDialog);
			} else if (type.equals("SENDCSVTOEMAIL")) {
				Export ex = new Export(app, AdminToolsActivity.this);
				ex.generateCSVFile(app.getElmtType(sendXMLtoEmailEt).currentElmts, app.getElmtType(sendXMLtoEmailEt),
						";", progressDialog);
			} else if (type.equals("CREATEBACKUP")) {
				createBackup(progressDialog, params[0]);
			} else if (type.equals("RESTOREBACKUP")) {
				restoreBackup(progressDialog, params[0]);
			} else if (type.equals("IMPORTFILE")) {
				String documentAsString = generalInformation.readXmlFile(params[0]);
				if (documentAsString == null)
					return 0;
				// Each record ends with the closing tag, so the last piece is whatever follows the
				// final record; for three records followed by "</NewDataSet>" the split gives four
				// pieces and three are read.
				String[] records = documentAsString.split("</ElementDefinition>");

				int lenght = 0;
				// && binds before ||, so the full file is read unless the tier is "Limited", or
				// the app name contains Vocabulary or Prayer on the Free tier.
				if (!app.app_version.equals("Limited")
						&& (!getString(R.string.app_name).contains("Vocabulary")
								&& !getString(R.string.app_name).contains("Prayer") || !app.app_version.equals("Free"))) {
					lenght = records.length - 1;
				} else {
					// Restricted imports stop after five records; for example a file of twelve
					// records yields five elements.
					lenght = Math.min(5, records.length - 1);
				}

				progressDialog.setMax(records.length);
				for (int i = 0; i < lenght; i++) {
					String s = records[i];
					s = s + "</ElementDefinition>";
					// The split removed the closing tag, so it is added back to give
					// createElmtFromXml a whole record.
					Elmt e = app.getElmtType(ETTYPE_TAG).createElmtFromXml(s, app);
					// A record with no ELEMENTID, or one whose ELEMENTID matches no stored element
					// of its type, is created; otherwise the stored element is overwritten by
					// matching on ELEMENTID.
					if (e.getDataValueofElement("ELEMENTID").Value == null
							|| e.getDataValueofElement("ELEMENTID").Value.equals("")
							|| app.getElmtByElmtIdFkey(e.getDataValueofElement("ELEMENTID").Value, e.Type) == null) {
						app.createElmt(e, true);
					} else {
						e.isNew = false;
						app.saveElmt(e, "ELEMENTID", true);

					}
					progressDialog.incrementProgressBy(1);
				}
				// Reloads the element types so the screens see the imported elements.
				app.loadElmtTypes();
			} else if (type.equals("LOADFDXFILE")) {

				String documentAsString = generalInformation.readXmlFile(params[0]);
				if (documentAsString == null)
					return 0;
				String[] records = documentAsString.split("</Recipe>");
				progressDialog.setMax(records.length);
				// Recipes are split on their closing tag the same way, and the last piece after
				// the final tag is skipped.
				for (int i = 0; i < records.length - 1; i++) {
					String s = records[i];
					s = s + "</Recipe>";
					Elmt e = app.createElmtFromFDX(s, ETTYPE_TAG);
					app.createElmt(e, true);
					progressDialog.incrementProgressBy(1);
				}

			} else {
				// Elements are sent together with the first USER element, so with no user nothing
				// is sent but the job still returns 1.
				if (app.getElmtType("USER").currentElmts.size() != 0) {
					WebServiceConnection wc = new WebServiceConnection(AdminToolsActivity.this,
							app.getElmtType(params[0]), app);
					progressDialog.setMax(app.getElmtType(params[0]).currentElmts.size());
					for (Elmt e : app.getElmtType(params[0]).currentElmts) {
						wc.sendToMysql(e, app.getElmtType("USER").currentElmts.get(0));
						progressDialog.incrementProgressBy(1);
					}
				}
			}
			return 1;
		}

		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * Every branch closes the progress dialog except the final else, which only shows a toast.
		 */
		protected void onPostExecute(Integer result) {

			if (type.equals("SENDXMLTOEMAIL") || type.equals("SENDCSVTOEMAIL")) {
				progressDialog.cancel();

			} else if (type.equals("CREATEBACKUP")) {
				progressDialog.cancel();
				Toast.makeText(AdminToolsActivity.this, app.getTranslation("INT_Backup_Done"), Toast.LENGTH_SHORT)
						.show();
			} else if (type.equals("IMPORTFILE") || type.equals("LOADFDXFILE") || type.equals("SEND_ALL_ELEMENT")) {
				progressDialog.cancel();
				// Imports and bulk send report "Elements loaded" for result 1 and "Error: try
				// again" when the file could not be read.
				Toast.makeText(AdminToolsActivity.this, result == 1 ? "Elements loaded" : "Error: try again",
						Toast.LENGTH_SHORT).show();

			} else if (type.equals("RESTOREBACKUP")) {
				progressDialog.cancel();
				Toast.makeText(AdminToolsActivity.this, app.getTranslation("INT_Restore_Done"), Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(AdminToolsActivity.this, "Elements loaded", Toast.LENGTH_SHORT).show();
			}
		}

		protected void onProgressUpdate(Integer... values) {

		}
	}

	/**
	 * Builds an XML dataset of one element type, writes it to private storage and to the external
	 * Export folder, then offers the external copy to a send chooser.
	 */
	private void sendXMLtoEmail(String eTTag, ProgressDialog progressDialog) {

		String myBodyText = "<?xml version='1.0'?><NewDataSet>";
		ElmtType eT = app.getElmtType(eTTag);
		progressDialog.setMax(eT.currentElmts.size());
		// With more than one element all are written; with exactly one, that element plus one
		// empty template; with none, two empty templates, so the file always holds at least two
		// records.
		if (eT.currentElmts.size() > 1) {
			for (Elmt e : eT.currentElmts) {
				myBodyText += eT.writeXmlElementForUser(e, app);
				progressDialog.incrementProgressBy(1);
			}
		} else if (eT.currentElmts.size() == 0) {
			Elmt tempE = new Elmt(eT);
			myBodyText += eT.writeXmlElementForUser(tempE, app);
			Elmt tempE2 = new Elmt(eT);
			myBodyText += eT.writeXmlElementForUser(tempE2, app);
		} else {
			myBodyText += (eT.writeXmlElementForUser(eT.currentElmts.get(0), app));
			Elmt tempE2 = new Elmt(eT);
			myBodyText += eT.writeXmlElementForUser(tempE2, app);
		}
		try {
			final Date date = new Date();
			// The current time in milliseconds is part of the name, so repeated exports of the
			// same type do not overwrite each other.
			String FILENAME = "export_" + eT.label + String.valueOf(date.getTime()) + ".xml";

			myBodyText += "</NewDataSet>";

			FileOutputStream fos = openFileOutput(FILENAME, MODE_PRIVATE);
			fos.write(myBodyText.getBytes());
			fos.close();
			String path = "CamelDroid/" + getString(R.string.app_name) + "/Export/";
			// The attachment URI below points to this external copy.
			File root = new File(Environment.getExternalStorageDirectory(), path);
			if (root.exists() == false) {
				root.mkdirs();
			}

			File exportFile = new File(root, FILENAME);
			FileWriter writer = new FileWriter(exportFile);
			writer.append(myBodyText);
			writer.flush();
			writer.close();

			Uri fileUri = Uri
					.fromFile(new File(Environment.getExternalStorageDirectory(), path + FILENAME));
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("*/*");
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, fileUri);
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));

		} catch (IOException ex) {

		}
	}

	/**
	 * Writes one XML file per element type, named from the type label, into the Backup folder
	 * named by BackupName; an existing backup of the same name has its same-named files replaced.
	 */
	private void createBackup(ProgressDialog progressDialog, String BackupName) {
		List<ElmtType> lET = app.getElmtTypes();
		for (ElmtType eT : lET) {

			String myBodyText = "<?xml version='1.0'?><NewDataSet>";

			// The progress maximum is reset for each type, so the bar tracks only the type being
			// written.
			progressDialog.setMax(eT.currentElmts.size());

			for (Elmt e : eT.currentElmts) {
				// Uses writeXmlElement, not the writeXmlElementForUser form used by email export.
				myBodyText += eT.writeXmlElement(e);
				progressDialog.incrementProgressBy(1);
			}
			myBodyText += "</NewDataSet>";
			String directory = Environment.getExternalStorageDirectory() + "/CamelDroid/"
					+ app.getString(R.string.app_name) + "/Backup/" + BackupName + "/";
			try {
				String sFileName = "export_" + eT.label + ".xml";

				File root = new File(directory);
				if (root.exists() == false) {
					root.mkdirs();
				}

				File backupFile = new File(root, sFileName);
				FileWriter writer = new FileWriter(backupFile);
				writer.append(myBodyText);
				writer.flush();
				writer.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces current data with a named backup: every eligible type is emptied first, then
	 * refilled from its file, and the types are reloaded at the end.
	 */
	private void restoreBackup(ProgressDialog progressDialog, String BackupName) {
		List<ElmtType> lET = app.getElmtTypes();
		for (ElmtType eT : lET) {

			// Types with Type "1", USER and COMPANY keep their data; LEAD is not excluded here,
			// unlike in the selection dialog.
			if (!eT.Type.equals("1") && !eT.tag.equals("USER") && !eT.tag.equals("COMPANY")) {
				app.deleteAllElements(eT.tag);
			}
		}

		// The second pass uses the same filter, so only the types emptied above are read back.
		for (ElmtType eT : app.getElmtTypes()) {
			if (eT.Type.equals("1") || eT.tag.equals("USER") || eT.tag.equals("COMPANY")) {
				continue;
			}

			String sFileName = "export_" + eT.label + ".xml";
			String path = "/CamelDroid/" + getString(R.string.app_name) + "/Backup/" + BackupName + "/";
			String documentAsString = generalInformation.readXmlFile(Environment.getExternalStorageDirectory() + path
					+ sFileName);
			// A type whose backup file is missing or unreadable stays empty after the restore,
			// since it was already cleared.
			if (documentAsString != null) {
				String[] records = documentAsString.split("</ElementDefinition>");

				int lenght = 0;
				// As with imports, the piece after the last closing tag is skipped; restore has no
				// record limit.
				lenght = records.length - 1;

				progressDialog.setMax(records.length);
				for (int i = 0; i < lenght; i++) {
					String s = records[i];
					s = s + "</ElementDefinition>";
					Elmt e = eT.createElmtFromXml(s, app);
					app.createElmt(e, true);
					progressDialog.incrementProgressBy(1);
				}
			}
		}
		app.loadElmtTypes();
	}

	private void killActivity() {
		this.finish();
	}

	/**
	 * Shows one settings form chosen by SettingCase and saves it; each control gets a fixed id (0
	 * to 3, 6, or 40 to 43) so the Save handler can find it in cd.mainLL.
	 */
	private void displaySettingsDialog(final int SettingCase) {
		final CustomizeDialog cd = new CustomizeDialog(this, "    " + app.getTranslation("INT_Settings") + "    ", app);

		// Yes is position 0 and No position 1; the yes/no settings store the position, so 0 means
		// yes.
		List<String> lTrueFalse = new ArrayList<String>();
		lTrueFalse.add(app.getTranslation("INT_Yes"));
		lTrueFalse.add(app.getTranslation("INT_No"));

		switch (SettingCase) {
		case 0:
			cd.addTextView(app.getTranslation("INT_language"));
			// The language spinner is preselected at the index of the current language.
			cd.addSpinner(app.languages, String.valueOf(app.languages.indexOf(app.appSettings.userLanguage))).setId(0);
			break;
		case 1:
			cd.addTextView(app.getTranslation("INT_Select_Theme"));
			List<String> lTheme = new ArrayList<String>();
			lTheme.add("0");
			lTheme.add("1");
			lTheme.add("2");
			// Themes are offered as "0", "1" and "2" and stored as the position, which equals the
			// number shown.
			cd.addSpinner(lTheme, String.valueOf(app.appSettings.Theme)).setId(1);
			break;
		case 2:
			cd.addTextView(app.getTranslation("INT_GoogleImage"));
			cd.addSpinner(lTrueFalse, String.valueOf(app.appSettings.googleImage)).setId(2);
			break;
		case 3:
			cd.addTextView(app.getTranslation("INT_DeleteAfterSend"));
			cd.addSpinner(lTrueFalse, String.valueOf(app.appSettings.deleteAfterSend)).setId(3);
			break;
		case 4:
			cd.addNumericItem(app.getTranslation("INT_Text_Size"), String.valueOf(app.appSettings.TitleSize)).setId(40);
			cd.addNumericItem(app.getTranslation("INT_Icon_Size"), String.valueOf(app.appSettings.IconSize)).setId(41);
			break;

		case 5:
			cd.addNumericItem(app.getTranslation("INT_Nbr_Button"), String.valueOf(app.appSettings.NbrButtonCashRegister))
					.setId(42);
			cd.addTextView(app.getTranslation("INT_DisplayAddButton"));
			// The spinner starts at "0" (yes) when the add button is shown and at "1" (no)
			// otherwise.
			cd.addSpinner(lTrueFalse, app.appSettings.DisplayAddButtonCashRegister ? "0" : "1").setId(43);
			break;
		case 6:
			cd.addTextView(app.getTranslation("INT_Auto_Synch"));
			cd.addCheckBox(app.appSettings.AutoSynch, app.getTranslation("INT_Auto_Synch")).setId(6);
			break;
		}

		Button bSave = cd.addButton(app.getTranslation("INT_Save"));
		bSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The same SettingCase picks which controls are read back, so the two switches
				// must stay in step.
				switch (SettingCase) {
				case 0:
					app.appSettings.userLanguage = ((Spinner) cd.mainLL.findViewById(0)).getSelectedItem().toString();
					app.loadAllTranslations(app.appSettings.userLanguage);
					break;
				case 1:
					// Choosing theme 1 also switches to light header colours and black dialog
					// text; every other theme gets the dark blue pair and white text, replacing
					// any custom colours.
					app.appSettings.Theme = ((Spinner) cd.mainLL.findViewById(1)).getSelectedItemPosition();
					if (app.appSettings.Theme == 1) {
						app.appSettings.HeaderFirstColor = Color.parseColor("#32808080");
						app.appSettings.HeaderEndColor = Color.parseColor("#C8FFFFFF");
						app.appSettings.TextDialogColor = Color.BLACK;

					} else {
						app.appSettings.HeaderFirstColor = Color.parseColor("#4291CA");
						app.appSettings.HeaderEndColor = Color.parseColor("#102839");
						app.appSettings.TextDialogColor = Color.WHITE;

					}
					break;
				case 2:
					app.appSettings.googleImage = ((Spinner) cd.mainLL.findViewById(2)).getSelectedItemPosition();
					break;
				case 3:
					app.appSettings.deleteAfterSend = ((Spinner) cd.mainLL.findViewById(3)).getSelectedItemPosition();
					break;
				case 4:
					// A value that is not an integer returns and keeps the dialog open; if only
					// the icon size fails, the text size is already set in memory but not saved.
					try {
						app.appSettings.TitleSize = Integer.parseInt(((EditText) cd.mainLL.findViewById(40)).getText()
								.toString());

						app.appSettings.IconSize = Integer.parseInt(((EditText) cd.mainLL.findViewById(41)).getText()
								.toString());
					} catch (NumberFormatException e) {
						return;
					}
					break;
				case 5:
					try {
						int nbrButton = Integer.parseInt(((EditText) cd.mainLL.findViewById(42)).getText().toString());
						// The register divides its width by this number, so less than one is refused.
						if (nbrButton < 1)
							return;
						app.appSettings.NbrButtonCashRegister = nbrButton;
					} catch (NumberFormatException e) {
						return;
					}

					// Position 1 (No) hides the add button, and any other position shows it.
					if (((Spinner) cd.mainLL.findViewById(43)).getSelectedItemPosition() == 1) {
						app.appSettings.DisplayAddButtonCashRegister = false;
					} else {
						app.appSettings.DisplayAddButtonCashRegister = true;
					}
					break;
				case 6:
					if (((CheckBox) cd.mainLL.findViewById(6)).isChecked()) {
						app.appSettings.AutoSynch = true;
					} else {
						app.appSettings.AutoSynch = false;
					}
					break;
				}
				// Every case that gets here saves all settings and restarts the start activity, so
				// a change takes effect immediately.
				app.saveAppSettings();
				cd.cancel();
				reloadStartActivity();
			}
		});
		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
		cd.show();
	}

	/**
	 * Adds one tappable row to ll, an icon and a bold label followed by a 1 px black divider, and
	 * returns the row so the caller can attach its click listener.
	 */
	public LinearLayout createToolButton(LinearLayout ll, int image, String label) {
		final LinearLayout lLTool = new LinearLayout(this);
		LinearLayout.LayoutParams lLToolParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lLTool.setLayoutParams(lLToolParam);
		lLTool.setGravity(Gravity.CENTER);
		ll.addView(lLTool);
		lLTool.setOrientation(LinearLayout.HORIZONTAL);

		ImageView ivIcon = new ImageView(this);
		ivIcon.setAdjustViewBounds(true);
		ivIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 4));
		ivIcon.setScaleType(ScaleType.CENTER);
		lLTool.addView(ivIcon);

		Bitmap bm = BitmapFactory.decodeResource(app.getResources(), image);
		// The icon is shrunk first, then padded so it sits centred in a square of 50 dp scaled by
		// the screen ratio.
		bm = app.gI.ShrinkBitmap(bm, 40, 40);

		if (bm != null) {
			Double screenSize = 50.0 * app.gI.GetScreenRatio();

			// For example a 40 by 40 bitmap with a ratio of 1.5 gives a 75 px square and 17 px
			// padding on each side; a bitmap larger than the square gives negative padding.
			int paddingV = (screenSize.intValue() - bm.getHeight()) / 2;
			int paddinbH = (screenSize.intValue() - bm.getWidth()) / 2;

			ivIcon.setPadding(paddinbH, paddingV, paddinbH, paddingV);
			ivIcon.setImageBitmap(bm);
		}

		TextView tvLabel = new TextView(this);
		lLTool.addView(tvLabel);
		tvLabel.setText(Html.fromHtml("<b>" + label + "</b>"));
		tvLabel.setTextColor(Color.BLACK);
		tvLabel.setTextSize(15);
		tvLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		tvLabel.setGravity(Gravity.LEFT);

		LinearLayout llItemFormatLine = new LinearLayout(this);
		llItemFormatLine.setBackgroundColor(Color.BLACK);
		llItemFormatLine.setMinimumHeight(1);
		ll.addView(llItemFormatLine);

		// The row turns blue while pressed and clears on release or cancel.
		lLTool.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					lLTool.setBackgroundColor(Color.parseColor("#FF659EC7"));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					lLTool.setBackgroundDrawable(null);
				} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					lLTool.setBackgroundDrawable(null);
				}
				// Returning false leaves the event unconsumed, so the click listener set by the
				// caller still fires.
				return false;
			}
		});

		return lLTool;
	}

	/**
	 * Adds a header bar in the list header colour with a divider below and returns the bar; the
	 * first header also gets a rounded background in onCreate.
	 */
	private LinearLayout createGroupHeader(LinearLayout ll, String text) {
		LinearLayout llGroup = new LinearLayout(this);
		llGroup.setBackgroundColor(app.appSettings.ListHeaderColor);
		// The "GROUPHEADER" tag marks header bars apart from tool rows.
		llGroup.setTag("GROUPHEADER");
		TextView tvGroup = new TextView(this);
		tvGroup.setPadding(10, 5, 10, 5);
		tvGroup.setTextColor(Color.BLACK);
		tvGroup.setText(text);
		llGroup.addView(tvGroup);
		ll.addView(llGroup);

		LinearLayout llItemFormatLine = new LinearLayout(this);
		llItemFormatLine.setBackgroundColor(Color.BLACK);
		llItemFormatLine.setMinimumHeight(1);
		ll.addView(llItemFormatLine);

		return llGroup;
	}

	/**
	 * Finishes the activity stored in app.ac and this screen, then starts SearchTab, or
	 * CashRegister when that is the default activity; app.ac must be set when this runs.
	 */
	private void reloadStartActivity() {

		app.ac.finish();
		Intent intent = new Intent(AdminToolsActivity.this, SearchTab.class);
		if (app.appSettings.DefaultActivity.equals("CashRegister")) {
			intent = new Intent(this, CashRegister.class);
		}
		startActivity(intent);
		killActivity();

	}

}
