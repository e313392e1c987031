/*
 * Runs a touch cash register screen for one current invoice ticket held in eTicket. buildReport
 * throws away and rebuilds the whole layout: a result bar with total and balance, a strip of the
 * ticket's entries, a strip of type buttons and a grid of products for the selected type. Tapping
 * a product goes through addNewEntry, which merges into an existing entry or creates one;
 * BuildListOfEntry and DisplayResult then redraw only the parts they find by view tag. Element
 * data, relations and storage all go through the shared FrameWorkApplication object, and editing
 * screens open as ReportTab after the element is set as the app's current element. Lifecycle
 * callbacks, scan results and ticket-load results either rebuild the screen or replace the ticket
 * first.
 */
package com.minelix.framework.cashregisterlite;

import static android.view.ViewGroup.LayoutParams.FILL_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.administration.AdminElementType;
import com.minelix.alarmmanager.FWNotification;
import com.minelix.structural.Calculator;
import com.minelix.structural.CustomButtonCR;
import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Export;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen state lives in fields shared by all the nested listeners, so each listener reads
 * eTicket, typeIdPkey and width as they are when it fires, not as they were when it was created.
 */
public class CashRegister extends Activity{
	/**
	 * Menu item ids. They share one switch in onOptionsItemSelected with the
	 * DefaultActivityOptionsMenu ids, so no two values may be equal, or the duplicate case labels
	 * stop the switch from compiling.
	 */
	private static final int MANAGER = 0;
	private static final int ADD_ELMT = 1;
	private static final int GO_REPORT = 2;
	private static final int EXPORT_ELMT = 3;
	private static final int LOAD_TICKET = 4;
	private static final int CHOOSE_REPORT_EXPORT = 5;
	private FrameWorkApplication app;
	/**
	 * Position of the selected type in the TYPE element list, not a database key.
	 * buildListOfProduct resets it to 0 when it is past the end of that list.
	 */
	private int typeIdPkey = 0;
	/**
	 * The ticket being rung up. Entries and payments are tied to it through relation columns. It
	 * is replaced on the add button, on restore, on a loaded ticket and on restart.
	 */
	public Elmt eTicket;
	/**
	 * Base size for all cash register buttons, set by buildReport: the full screen width in
	 * portrait and half of it in landscape.
	 */
	private int width;
	private int height;
	private LinearLayout llLeftPart;
	private LinearLayout llRightPart;
	private LinearLayout mainLl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = ((FrameWorkApplication) getApplication());
		//Load the element types if they are not loaded yet
		if(app.getElmtTypes() == null){
			app.loadElmtTypes();
		}
		// When this screen is the configured start activity, it becomes the app's main activity
		// and starts the automatic sync. Otherwise it only claims that slot if nothing holds it
		// yet.
		if(app.appSettings.DefaultActivity.equals(getLocalClassName())){
			app.ac = this;
			app.gI.AutoSynch(this);
		}else if(app.ac == null){
			app.ac = this;
		}
		final CustomImage bAdd = new CustomImage(this, app, android.R.drawable.ic_menu_add);
		OnClickListener addCashRegister = new OnClickListener() {
			public void onClick(View v){
				//New ticket has to be added
				eTicket = new Elmt(app.getElmtType("INVOICE"));
				app.createElmt(eTicket, true);
				buildReport();
			}
		};
		bAdd.setOnClickListener(addCashRegister);
		// The header bar holds the title and the add button. All the cash register content goes
		// into mainLl, which is placed inside it.
		LinearLayout mainSv = app.gI.getHeader(this, getString(R.string.app_name_laucher), "HOME", bAdd);
		this.setContentView(mainSv);
		app.gI.getBackground(mainSv);
		mainLl = new LinearLayout(this);
		mainLl.setPadding(5, 5, 5, 5);
		mainSv.addView(mainLl);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		
		// Resumes the most recently inserted invoice. If the lookup yields null, buildReport
		// creates a fresh ticket.
		int lastId = app.getLastInsertedId(app.getElmtType("INVOICE"));
		eTicket = app.getElmtByIdPkeyFromCurrentList(String.valueOf(lastId), "INVOICE");
		buildReport();
	}
    	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking starts and stops with the activity's visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	} 
	/**
	 * Rebuilds the whole view tree, so it is called after any change that affects layout:
	 * rotation, a new or loaded ticket, restore and restart. Order matters here. The RESULT and
	 * LISTOFENTRY containers must be attached to mainLl before DisplayResult and BuildListOfEntry
	 * run, because both methods look their container up by tag.
	 */
	public void buildReport(){
		mainLl.removeAllViews();
		DisplayMetrics dm = new DisplayMetrics();
	    // Reads the screen size on every rebuild, so a rotation gives new values. The size is also
	    // stored on the app for other screens.
	    this.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    width = dm.widthPixels;
	    height = dm.heightPixels;
	    app.screenWidth = width;
	    app.screenHeight = height;
	    // Portrait default: the product part is stacked under the left part, with weight 20
	    // against the left part's 1.
	    LayoutParams layoutParamsllRightPart = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, 20);
	    if(width < height){
	    	mainLl.setOrientation(LinearLayout.VERTICAL);
	    }else{
	    	mainLl.setOrientation(LinearLayout.HORIZONTAL);
	    	// In landscape the left and right parts sit side by side with equal weight, separated
	    	// by a 5 pixel margin.
	    	layoutParamsllRightPart = new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, 1);
	    	layoutParamsllRightPart.setMargins(5, 0, 0, 0);
	    	//Width is half the screen
		    if(app.screenWidth < app.screenHeight){
			    width = app.screenHeight/2;
		    }else{
			    width = app.screenWidth/2;
		    }
	    }
	    llLeftPart = new LinearLayout(this);
	    llLeftPart.setOrientation(LinearLayout.VERTICAL);
	    llLeftPart.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
	    mainLl.addView(llLeftPart);
	    
	    //llRightPart is where the user add element  in the ticket
		llRightPart = new LinearLayout(this);
		llRightPart.setOrientation(LinearLayout.VERTICAL);
		mainLl.addView(llRightPart,layoutParamsllRightPart);
		
		if(eTicket == null){
			//This case should not happened, but if so, then create a new ticket
			eTicket = new Elmt(app.getElmtType("INVOICE"));
			app.createElmt(eTicket, true);
		}
		LinearLayout llResult = new LinearLayout(this);
		// DisplayResult finds this container again by this tag on every later redraw.
		llResult.setTag("RESULT");
		llResult.setPadding(5, 5, 5, 5);
		llLeftPart.addView(llResult);
		// Must run after llResult is attached, since DisplayResult searches mainLl for the RESULT
		// tag.
		DisplayResult();
		//Display an empty line
		DisplayEmptyLine(llLeftPart);
		HorizontalScrollView vsv = new HorizontalScrollView(this);
		vsv.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		vsv.setPadding(5, 5, 5, 5);
		// BuildListOfEntry finds this scroll view again by tag, empties it and fills it again.
		vsv.setTag("LISTOFENTRY");
		// Keeps the entry strip one button tall. For example, width 720 with 4 buttons per row
		// gives 180 pixels.
		vsv.setMinimumHeight(width / app.appSettings.NbrButtonCashRegister);
		vsv.setHorizontalScrollBarEnabled(false);
		llLeftPart.addView(vsv);
		if(eTicket != null){
			BuildListOfEntry();
		}
		//Display an empty line
		DisplayEmptyLine(llLeftPart);
		//Type ListView
		LinearLayout llCatHeader = new LinearLayout(this);
		llLeftPart.addView(llCatHeader);
		//Type header is the label type (Category, Dept...)
		addHeader(llCatHeader, app.getTranslation(app.getElmtType("TYPE").label));
		HorizontalScrollView vsvType = new HorizontalScrollView(this);
		vsvType.setBackgroundColor(Color.WHITE);
		vsvType.setHorizontalScrollBarEnabled(true);
		llLeftPart.addView(vsvType);
		//Display an empty line
		DisplayEmptyLine(llLeftPart);
		vsvType.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		vsvType.setPadding(5, 5, 5, 5);
		
		LinearLayout hsvListType = new LinearLayout(this);
		vsvType.addView(hsvListType);
		
		//Product list View
		LinearLayout llProductHeader = new LinearLayout(this);
		llRightPart.addView(llProductHeader);
		// In landscape the product header is left out, but llProductHeader is still added, empty.
		if(mainLl.getOrientation() == LinearLayout.VERTICAL){
			//In Vertical mode, display the product header
			addHeader(llProductHeader, app.getTranslation(app.getElmtType("PRODUCT").label));
		}
		//**************************************************
		// Types are displayed in this listview
		//**************************************************
		if(app.getElmtType("TYPE").currentElmts.size() > 0){
			//Build the products of the selected category if the list of type is greater than 0
			buildListOfProduct();
		}
		for(final Elmt e: app.getElmtType("TYPE").currentElmts){
			// Each type button takes its colour from the integer stored in the type's COLOR value.
			// It falls back to blue when that value is missing, empty or not an integer.
			int color = Color.BLUE;
			DataValue dv = e.getDataValueofElement("COLOR");
			if(dv != null && dv.Value != null && !dv.Value.equals("") && DataValue.isInteger(dv.Value)){
				color = Integer.parseInt(dv.Value);
			}
			CustomButtonCR bType = new CustomButtonCR(this, app, color, width, app.appSettings.NbrButtonCashRegister, app.appSettings.NbrButtonCashRegister, 22);
			setBitmapToCR(bType, e.getDataValueofElement("PHOTO"), 100, e);
			bType.setText(e.getDataValueofElement("NAME").Value);
			hsvListType.addView(bType);
			addPadding(hsvListType);
			OnClickListener bTypeOnClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The selection is stored as a list index, and only the product list is
					// replaced; the type strip and the ticket views stay as they are.
					typeIdPkey = app.getElmtType("TYPE").currentElmts.indexOf(e);
					// Removing the old list by tag first keeps a single product list in the right
					// part.
					llRightPart.removeView(llRightPart.findViewWithTag("LISTOFPRODUCT"));
					buildListOfProduct();
				}
			};
			bType.setOnClickListener(bTypeOnClick);
			bType.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final CharSequence[] items = { app.getTranslation("INT_Edit")};
					AlertDialog.Builder adb = new AlertDialog.Builder(CashRegister.this);
					adb.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								// ReportTab gets no element in the intent, so the type is set as
								// the app's current element, in edit mode, before the activity
								// starts.
								app.reportEditability = true;
								app.setCurrentElmt(e);
								Intent intent = new Intent(CashRegister.this, ReportTab.class);
								startActivity(intent);
							}
						}
					});
					adb.show();
					return true;
				}
			});
		}
		//************************
		// The add Button is the last button added to the list if the option is on in the setting file
		//************************
		if(app.appSettings.DisplayAddButtonCashRegister){
			CustomButtonCR bType = new CustomButtonCR(this, app, Color.parseColor("#5d891b"), width, app.appSettings.NbrButtonCashRegister, app.appSettings.NbrButtonCashRegister, 22);
			bType.setBitmap(android.R.drawable.ic_menu_add, 50);
			bType.setText(app.getTranslation("INT_Add"));
			hsvListType.addView(bType);
			OnClickListener bAddOnClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens ReportTab on a new, unsaved TYPE element, flagged with the NEWELMT
					// extra.
					Elmt newType = new Elmt(app.getElmtType("TYPE"));
					app.reportEditability = true;
					app.setCurrentElmt(newType);
					Intent intent = new Intent(CashRegister.this, ReportTab.class);
					intent.putExtra("NEWELMT", "");
					startActivity(intent);
				}
			};
			bType.setOnClickListener(bAddOnClick);
		}
	}
	/**
	 * Builds the right-hand grid for the type at typeIdPkey: the products linked to it by
	 * HASFORTYPE, laid out NbrButtonCashRegister to a row. A tap adds one unit to the ticket; a
	 * long press offers edit or a typed quantity. Callers must remove any earlier LISTOFPRODUCT
	 * view first and must make sure at least one type exists.
	 */
	private void buildListOfProduct(){
		//**************************************************
		// On Right side of the screen, products are displayed
		//**************************************************
				ScrollView scvListProduct = new ScrollView(this);
				scvListProduct.setTag("LISTOFPRODUCT");
				llRightPart.addView(scvListProduct);
				LinearLayout llListProduct = new LinearLayout(this);
				llListProduct.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
				llListProduct.setPadding(5, 5, 5, 5);
				llListProduct.setOrientation(LinearLayout.VERTICAL);
				
				scvListProduct.addView(llListProduct);
				
				//Display Products of the selected type
				if (typeIdPkey >= app.getElmtType("TYPE").currentElmts.size()) typeIdPkey = 0;
				final Elmt eType = app.getElmtType("TYPE").currentElmts.get(typeIdPkey);
				final List<Elmt> lElmtToDisplay = app.getElmtRelation("HASFORTYPE", eType);
				
				LinearLayout llRow = new LinearLayout(this);
				llRow.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT, 1));
				llRow.setOrientation(LinearLayout.HORIZONTAL);
				llListProduct.addView(llRow);
				for(final Elmt e: lElmtToDisplay){
					// Starts a new row at indices 0, N, 2N and so on. With N = 4, products 0 to 3
					// share a row and product 4 opens the next one.
					if(lElmtToDisplay.indexOf(e) % app.appSettings.NbrButtonCashRegister == 0){
						//A row contains a number of button set in the setting file
						llRow = new LinearLayout(this);
						llListProduct.addView(llRow);
						DisplayEmptyLine(llListProduct);
					}
					int productColor = Color.CYAN;
					// Products use their type's colour, not their own, with cyan as the fallback.
					DataValue dv = eType.getDataValueofElement("COLOR");
					if(dv != null && dv.Value != null && !dv.Value.equals("") && DataValue.isInteger(dv.Value)){
						productColor = Integer.parseInt(dv.Value);
					}
					CustomButtonCR bProduct = new CustomButtonCR(this, app, productColor, width, app.appSettings.NbrButtonCashRegister, app.appSettings.NbrButtonCashRegister, 22);
					setBitmapToCR(bProduct, e.getDataValueofElement("PHOTO"), 100, e);
					bProduct.setText(e.getDataValueofElement("NAME").Value);
					llRow.addView(bProduct);
					addPadding(llRow);
					OnClickListener bAddOnClick = new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap adds one unit. addNewEntry merges into the ticket's existing
							// entry for this product or creates one. The result is saved before
							// the entry strip and the totals are redrawn.
							Elmt newEntry = null;
							newEntry = addNewEntry(e, newEntry, 1);
							app.saveElmt(newEntry, "ID", true);
							BuildListOfEntry();
							DisplayResult();
						}
					};
					bProduct.setOnClickListener(bAddOnClick);
					
					bProduct.setOnLongClickListener(new OnLongClickListener() {
						
						public boolean onLongClick(View v) {
							AlertDialog.Builder adb = new AlertDialog.Builder(CashRegister.this);
							final CharSequence[] items = { app.getTranslation("INT_Edit")};
							adb.setItems(items, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int item)
								{
									if (item == 0) {
										app.setCurrentElmt(e);
										app.reportEditability = true;
										Intent intent = new Intent(CashRegister.this, ReportTab.class);
										startActivity(intent);
									}
								}
							});//End OnClickList
							// The long-press dialog holds both the edit item and a numeric
							// quantity field, shown after an X label.
							LinearLayout llInput = new LinearLayout(CashRegister.this);
							adb.setView(llInput);
							llInput.setBackgroundColor(Color.WHITE);
							TextView tvInput = new TextView(CashRegister.this);
							tvInput.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT,2));
							llInput.addView(tvInput);
							tvInput.setText("X");
							tvInput.setTextColor(Color.BLACK);
							tvInput.setTextSize(30);
							tvInput.setGravity(android.view.Gravity.CENTER);
							final EditText input = new EditText(CashRegister.this);
							llInput.addView(input);
							input.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT,2));
							input.setTextColor(Color.BLACK);
							input.setGravity(android.view.Gravity.CENTER);
							input.setInputType(InputType.TYPE_CLASS_NUMBER );
							adb.setPositiveButton(app.getTranslation("INT_Add"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Elmt newEntry = null;
									// Only a whole number is accepted; any other text does
									// nothing. For example, typing 3 on an entry holding -2 leaves
									// -5.
									if(DataValue.isInteger(input.getText().toString()))
									{
										newEntry = addNewEntry(e, newEntry, Integer.parseInt(input.getText().toString()));
										app.saveElmt(newEntry, "ID", true);
										BuildListOfEntry();
										DisplayResult();
									}
								}
							});
							adb.setNegativeButton(app.getTranslation("INT_Cancel"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							});
							adb.show();
							return true;
						}
					});
				}
				//if the add button is active
				if(app.appSettings.DisplayAddButtonCashRegister && app.getElmtType("TYPE").currentElmts.size() > 0){
					// Uses the product count to decide whether the tile needs its own row. With N
					// = 4, 8 products fill two rows, so the tile opens a third; 6 products leave
					// room for it on the second row.
					if(lElmtToDisplay.size() % app.appSettings.NbrButtonCashRegister == 0){
						//A row contains a number of button set in the setting file
						llRow = new LinearLayout(this);
						llListProduct.addView(llRow);
						DisplayEmptyLine(llListProduct);
					}
					CustomButtonCR bProduct = new CustomButtonCR(this, app, Color.parseColor("#5d891b"), width, app.appSettings.NbrButtonCashRegister, app.appSettings.NbrButtonCashRegister, 22);
					bProduct.setBitmap(android.R.drawable.ic_menu_add, 50);
					bProduct.setText(app.getTranslation("INT_Add"));
					llRow.addView(bProduct);
					OnClickListener bAddOnClick = new OnClickListener() {
						@Override
						public void onClick(View v) {
							Elmt newProduct = new Elmt(app.getElmtType("PRODUCT"));
							app.reportEditability = true;
							app.setCurrentElmt(newProduct);
							Intent intent = new Intent(CashRegister.this, ReportTab.class);
							intent.putExtra("NEWELMT", "");
							// Pre-fills the new product's HASFORTYPE source column with the
							// selected type's key, so the product is created under the type on
							// screen. typeIdPkey is read at tap time.
							Elmt eType = app.getElmtType("TYPE").currentElmts.get(typeIdPkey);
							Relation r = app.getRelations("HASFORTYPE");
							newProduct.getDataValueofElement(r.ColumnSource).Value = eType.getDataValueofElement(r.ColumnTarget).Value;
							startActivity(intent);
						}
					};
					bProduct.setOnClickListener(bAddOnClick);
				}
	}
	private void setBitmapToCR(CustomButtonCR cb, DataValue dvPhoto, int alphaPhoto, Elmt eProduct){
		if(dvPhoto != null && dvPhoto.Value != null && !dvPhoto.Value.equals("")){
			//Remote photos not yet stored locally are downloaded in the background
			if(dvPhoto.Value.contains("http://") && app.isOnline()){
				File source = new File(dvPhoto.Value);
				if(!source.exists()){
					loadSharedElements loader = new loadSharedElements(eProduct, dvPhoto, cb);
					loader.execute(dvPhoto.Value);	
				}else{
					cb.setBitmap(dvPhoto.Value, 50);
				}
			}else{
				cb.setBitmap(dvPhoto.Value, 50);
			}
		}
	}
	/**
	 * Quantities are stored as negative numbers: an entry of 3 units holds "-3". Adding `add`
	 * units subtracts it. Example: "-2" with add = 3 gives "-5", and a new entry with add = 1
	 * starts at "-1". A new entry is stored at once, so the stock check below counts it; the
	 * caller saves the returned entry.
	 */
	private Elmt addNewEntry(Elmt currentProduct, Elmt newEntry, int add){
		//Look for the same entry in the ticket
		Relation r = app.getRelations("HASFORENTRY");
		// The loop scans every entry without stopping, so when several entries share this product,
		// the last one in the list is updated.
		for(Elmt eEntry: app.getElmtRelation("HASFORDOCUMENT", eTicket)){
			// Matching uses the HASFORENTRY relation columns: the entry's source column must equal
			// the product's target column.
			if(eEntry.getDataValueofElement(r.ColumnSource).Value != null && eEntry.getDataValueofElement(r.ColumnSource).Value.equals(currentProduct.getDataValueofElement(r.ColumnTarget).Value)){
				newEntry = eEntry;
			}
		}
		if(newEntry != null){
			//Update the quantity of the entry
			newEntry.getDataValueofElement("QUANTITY").Value = String.valueOf(Math.round(Double.parseDouble(newEntry.getDataValueofElement("QUANTITY").Value) - add));
		}else{
			//Create a new Entry
			newEntry = new Elmt(app.getElmtType("ENTRY"));
			// Links the new entry first to the product, then to the ticket, each through that
			// relation's source and target columns. r is reused for the second relation.
			newEntry.getDataValueofElement(r.ColumnSource).Value = currentProduct.getDataValueofElement(r.ColumnTarget).Value;
			r = app.getRelations("HASFORDOCUMENT");
			newEntry.getDataValueofElement(r.ColumnSource).Value = eTicket.getDataValueofElement(r.ColumnTarget).Value;
			newEntry.getDataValueofElement("QUANTITY").Value = String.valueOf(-add);
			app.createElmt(newEntry, true);
		}
		//Display quantityDue Notification 
		if(app.appSettings.DisplayQuantityNotification){
			// BulkScanDV names the value to watch. When it contains "::" it is treated as formula
			// text, and the value whose Formula equals it is used instead.
			ElmtType eT = app.getElmtType(currentProduct.Type);
			DataValue dvNotification = currentProduct.getDataValueofElement(eT.BulkScanDV);
			if(eT.BulkScanDV.contains("::")){
				for(DataValue dv: eT.lDV){
					if(dv.Formula.equals(eT.BulkScanDV)){
						dvNotification = currentProduct.getDataValueofElement(dv.Tag);
						break;
					}
				}
			}
			dvNotification = Calculator.calculateDVFormula(dvNotification, currentProduct, eT, app);
			// Notifies when the computed value is at or below the threshold. With a threshold of
			// 5, a value of 5 notifies and 6 does not. The value must parse as a number.
			if(Double.parseDouble(dvNotification.Value) <= app.appSettings.DisplayQuantityNotificationValue){
				FWNotification.CreateNotification(CashRegister.this, currentProduct, String.valueOf(app.getText(R.string.app_name_laucher)), currentProduct.getDataValueofElement(eT.IdentificationMask).Value, app.getTranslation(dvNotification.Label) +app.getTranslation("INT_Is_Low"));
			}
		}
		return newEntry;
	}
	/**
	 * Empties the LISTOFENTRY strip and fills it again with one red button per entry linked to
	 * eTicket by HASFORDOCUMENT. A tap gives back one unit; a long press offers delete or a typed
	 * number of units to remove. Each path saves or deletes, then redraws this strip and the
	 * totals.
	 */
	private void BuildListOfEntry(){
		//*****************************************************************************//
		//*************************ListOfEntry in the ticket****************************//
		//*****************************************************************************//
		HorizontalScrollView vsv = (HorizontalScrollView) mainLl.findViewWithTag("LISTOFENTRY");
		vsv.removeAllViews();
		LinearLayout hsvListResult = new LinearLayout(this);
		final List<Elmt> listEntry = app.getElmtRelation("HASFORDOCUMENT", eTicket);
		if(listEntry.size() == 0){
			// An empty ticket still keeps the strip about one button tall, so the layout below
			// does not jump.
			hsvListResult.setMinimumHeight((width/app.appSettings.NbrButtonCashRegister) - 10);
		}
		vsv.addView(hsvListResult);
		// Walks the list backwards, so the last entry in the list is drawn first, at the left.
		for(int i = listEntry.size() - 1; i >= 0; i--){
			final Elmt e = listEntry.get(i);
			CustomButtonCR bEntry = new CustomButtonCR(this, app, Color.RED, width, app.appSettings.NbrButtonCashRegister, app.appSettings.NbrButtonCashRegister, 22);
			//The product photo is only shown if the entry has a corresponding product
			List<Elmt> leProduct = app.getElmtRelation("HASFORENTRY", e);
			if(leProduct.size() > 0){
				Elmt eProduct = leProduct.get(0);
				setBitmapToCR(bEntry, eProduct.getDataValueofElement("PHOTO"), 50, eProduct);
			}
			bEntry.setLayoutParams(new LayoutParams(FILL_PARENT, width/app.appSettings.NbrButtonCashRegister, 5));
			//The quantity is displayed in the button
			bEntry.setText(e.getDataValueofElement("QUANTITY").Value.replace("-", ""));
			bEntry.setText(bEntry.getText() + " \n " + e.getDataValueofElement("NAME").Value);
			hsvListResult.addView(bEntry);
			addPadding(hsvListResult);
			OnClickListener bEntryOnClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(e.getDataValueofElement("QUANTITY").Value.equals("")){
						//Should not happen
						e.getDataValueofElement("QUANTITY").Value= "0";
					}
					//MUST BE CHANGE FOR PRECISION: DOUBLE
					//Add +1 every time the user clicked on an entry
					e.getDataValueofElement("QUANTITY").Value = String.valueOf(Math.round(Double.parseDouble(e.getDataValueofElement("QUANTITY").Value) + 1));
					// One tap moves the stored value one step toward zero, so -3 becomes -2. When
					// it reaches 0 the entry is deleted instead of saved.
					if(Double.parseDouble(e.getDataValueofElement("QUANTITY").Value) == 0){
						app.deleteElmt(e);
					}else{
						app.saveElmt(e, "ID", true);
					}
					BuildListOfEntry();
					DisplayResult();
				}
			};
			bEntry.setOnClickListener(bEntryOnClick);
			bEntry.setOnLongClickListener(new OnLongClickListener() {
				
				public boolean onLongClick(View v) {
					final CharSequence[] items = { app.getTranslation("INT_Delete")};
					AlertDialog.Builder adb = new AlertDialog.Builder(CashRegister.this);
					adb.setItems(items, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int item)
						{
							if (item == 0) {
								app.deleteElmt(e);
								BuildListOfEntry();
								DisplayResult();
							}
						}
					});//End of onClick adb.AddButton
					LinearLayout llInput = new LinearLayout(CashRegister.this);
					adb.setView(llInput);
					llInput.setBackgroundColor(Color.WHITE);
					TextView tvInput = new TextView(CashRegister.this);
					tvInput.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT,2));
					llInput.addView(tvInput);
					tvInput.setText("-");
					tvInput.setTextColor(Color.BLACK);
					tvInput.setTextSize(30);
					tvInput.setGravity(android.view.Gravity.CENTER);
					final EditText input = new EditText(CashRegister.this);
					llInput.addView(input);
					input.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT,2));
					input.setTextColor(Color.BLACK);
					input.setGravity(android.view.Gravity.CENTER);
					input.setInputType(InputType.TYPE_CLASS_NUMBER );
					adb.setPositiveButton(app.getTranslation("INT_Delete"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The typed value is the number of units to remove from the entry.
							String addString = input.getText().toString();
							int add;
							if (DataValue.isInteger(addString)) {
								add = Integer.valueOf(addString);
								// Deletes when removing that many units would reach or pass zero.
								// With quantity -5, entering 5 or 7 deletes the entry; entering 2
								// stores -3.
								if(Double.parseDouble(e.getDataValueofElement("QUANTITY").Value) >= -add){
									app.deleteElmt(e);
								}else{
									//MUST BE CHANGE FOR PRECISION: DOUBLE
									e.getDataValueofElement("QUANTITY").Value = String.valueOf(Math.round(Double.parseDouble(e.getDataValueofElement("QUANTITY").Value) + add));
									app.saveElmt(e, "ID", true);
								}
								BuildListOfEntry();
								DisplayResult();
							}
						}

					});
					adb.setNegativeButton(app.getTranslation("INT_Cancel"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					adb.show();
					return true;
				}
			});
		}
	}
	/**
	 * Rebuilds the RESULT bar: the scan and add-entry buttons, a tappable block with the ticket
	 * total and, if different, its balance, and a payment button. Totals are recomputed from the
	 * ticket's formulas each time, so callers redraw this bar after any entry change.
	 */
	private void DisplayResult(){
		LinearLayout llResult = (LinearLayout) mainLl.findViewWithTag("RESULT");
		llResult.removeAllViews();
		llResult.setPadding(5, 5, 5, 5);
		llResult.setGravity(Gravity.CENTER_VERTICAL);
		ImageButton bAddScanElement = new ImageButton(this);
		bAddScanElement.setImageDrawable(getResources().getDrawable(R.drawable.icon_addscanner));	
		bAddScanElement.setScaleType(ImageView.ScaleType.CENTER);
		bAddScanElement.setAdjustViewBounds(true);
		bAddScanElement.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT, 3));
		llResult.addView(bAddScanElement);
		bAddScanElement.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onActivityResult treats request code 8 as a barcode result that carries
				// SCAN_RESULT.
				app.gI.onBtnScan(CashRegister.this);

			}
		});
		ImageButton addEntry = new ImageButton(this);
		addEntry.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
		addEntry.setAdjustViewBounds(true);
		addEntry.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT, 3));
		llResult.addView(addEntry);
		addEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// Opens ReportTab to add an entry to this ticket. The extras name the ticket's
					// type, its ID and the HASFORDOCUMENT relation, so the new entry can be linked
					// to the ticket. The entry's ID is pre-set from getLastId on the entry table.
					Elmt newEntry = new Elmt(app.getElmtType("ENTRY"));
					app.reportEditability = true;
					app.setCurrentElmt(newEntry);
					Intent intent = new Intent(CashRegister.this, ReportTab.class);
					intent.putExtra("REPORT_TAG", "RF_ENTRY_CASHREGISTER");
					intent.putExtra("ADDNEW", "");
					intent.putExtra("ELMTTTAGFROM", eTicket.Type);
					newEntry.getDataValueofElement("ID").Value = String.valueOf(app.getLastId(app.getElmtType(newEntry.Type).tblName));
					intent.putExtra("ELMTIDFROM", eTicket.getDataValueofElement("ID").Value);
					intent.putExtra("TAGRELATIONFROM", "HASFORDOCUMENT");
					intent.putExtra("TAGRELATION", "HASFORDOCUMENT");
					startActivity(intent);
			}
		});
		addPadding(llResult);
		//*************************************
		//Display Total and Rest
		//*************************************
		final LinearLayout llResult2 = new LinearLayout(this);
		llResult2.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT,1));
		llResult2.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		llResult2.setOrientation(LinearLayout.VERTICAL);
		llResult.addView(llResult2);
		//Display Total from ticket
		TextView tvResult = new TextView(this);
		tvResult.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT,1));
		llResult2.addView(tvResult);
		tvResult.setTextSize(30);
		tvResult.setTextColor(Color.BLACK);
		tvResult.setPadding(0, 0, 10, 0);
		tvResult.setGravity(Gravity.RIGHT);
		//The total must be calculated
		DataValue dvTotal = Calculator.calculateDVFormula(eTicket.getDataValueofElement("TOTAL"), eTicket, app.getElmtType(eTicket.Type) , app);
		tvResult.setText(dvTotal.GetValueWithCurrency(app));
		DataValue dvRest = Calculator.calculateDVFormula(eTicket.getDataValueofElement("BALANCE"), eTicket, app.getElmtType(eTicket.Type) , app);
		// The balance line appears only when it differs numerically from the total. For example,
		// total 20 and balance 5 adds the balance in parentheses under the total.
		if(DataValue.ToNumeric(dvTotal.Value) != DataValue.ToNumeric(dvRest.Value)){
			//Display Balance from ticket
			TextView tvRest = new TextView(this);
			tvRest.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT,1));
			llResult2.addView(tvRest);
			tvRest.setTextSize(20);
			tvRest.setTextColor(Color.BLACK);
			tvRest.setPadding(0, 0, 10, 0);
			tvRest.setGravity(Gravity.RIGHT);
			tvRest.setText("(" + dvRest.GetValueWithCurrency(app) + ")");
		}
		llResult2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//The element ticket must be set before the activity is called
					app.setCurrentElmt(eTicket);
					Intent intent2 = new Intent(CashRegister.this, ReportTab.class);
					startActivity(intent2);
			}
		});
		llResult2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Gives press feedback by swapping the background. Returning false leaves the
				// event unconsumed, so the click listener still opens the ticket.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					llResult2.setBackgroundColor(Color.parseColor("#FF659EC7"));
				} else if(event.getAction() == MotionEvent.ACTION_UP){
					llResult2.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
				}else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					llResult2.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
				}
				return false;
			}
		});
		ImageButton addPayment = new ImageButton(this);
		addPayment.setImageDrawable(getResources().getDrawable(R.drawable.ic_payment));
		addPayment.setAdjustViewBounds(true);
		addPayment.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT, 3));
		llResult.addView(addPayment);
		addPayment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
					// The new payment gets the ticket's key in its HASFORPAYMENT source column
					// before ReportTab opens, so it is already tied to this ticket.
					Elmt newPayment = new Elmt(app.getElmtType("PAYMENT"));
					Relation r = app.getRelations("HASFORPAYMENT");
					newPayment.getDataValueofElement(r.ColumnSource).Value = eTicket.getDataValueofElement(r.ColumnTarget).Value;
					app.reportEditability = true;
					app.setCurrentElmt(newPayment);
					Intent intent = new Intent(CashRegister.this, ReportTab.class);
					intent.putExtra("REPORT_TAG", "RF_ENTRY_CASHREGISTER");
					intent.putExtra("ADDNEW", "");
					intent.putExtra("ELMTTTAGFROM", eTicket.Type);
					newPayment.getDataValueofElement("ID").Value = String.valueOf(app.getLastId(app.getElmtType(newPayment.Type).tblName));
					intent.putExtra("ELMTIDFROM", eTicket.getDataValueofElement("ID").Value);
					intent.putExtra("TAGRELATIONFROM", "HASFORPAYMENT");
					intent.putExtra("TAGRELATION", "HASFORPAYMENT");
					startActivity(intent);
			}
		});
	}
	/**
	 * Shows only the ticket balance, in parentheses, inside a container tagged REST, recomputing
	 * it from the BALANCE formula.
	 */
	private void DisplayRest(){
		LinearLayout llRest = (LinearLayout) mainLl.findViewWithTag("REST");
		llRest.removeAllViews();
		llRest.setPadding(5, 5, 5, 5);
		llRest.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout llRest2 = new LinearLayout(this);
		llRest2.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT,1));
		llRest2.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		llRest.addView(llRest2);
		//Display Balance from ticket
		TextView tvRest = new TextView(this);
		tvRest.setLayoutParams(new LayoutParams(FILL_PARENT, WRAP_CONTENT,1));
		llRest2.addView(tvRest);
		tvRest.setTextSize(30);
		tvRest.setTextColor(Color.BLACK);
		tvRest.setPadding(0, 0, 10, 0);
		tvRest.setGravity(Gravity.RIGHT);
		DataValue dvRest = Calculator.calculateDVFormula(eTicket.getDataValueofElement("BALANCE"), eTicket, app.getElmtType(eTicket.Type) , app);
		tvRest.setText("(" + dvRest.GetValueWithCurrency(app) + ")");
	}
	/**
	 * Appends a 5 pixel wide spacer, used between buttons in a row.
	 */
	private void addPadding(LinearLayout ll){
		LinearLayout padding = new LinearLayout(this);
		padding.setMinimumWidth(5);
		ll.addView(padding);
	}
	/**
	 * Appends a 5 pixel high spacer, used between stacked sections.
	 */
	private void DisplayEmptyLine(LinearLayout ll){
		LinearLayout llEmptyLine = new LinearLayout(this);
		llEmptyLine.setMinimumHeight(5);
		ll.addView(llEmptyLine);
	}
	/**
	 * Adds a bold orange title that fills its parent. The text is wrapped in HTML bold tags so
	 * Html.fromHtml renders it bold.
	 */
	private void addHeader(LinearLayout ll, String txt){
		TextView title = new TextView(this);
		title.setTextColor(Color.parseColor("#FF9900"));
		title.setGravity(android.view.Gravity.CENTER);
		title.setPadding(70, 0, 0, 0);
		title.setLayoutParams(new LayoutParams(FILL_PARENT, FILL_PARENT,1)); 
		ll.addView(title);
		title.setHeight(30);
		title.setSingleLine(false);
		title.setText(Html.fromHtml("<b>" + txt + "</b>"));
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 8 carries a barcode. The first PRODUCT whose BARCODE matches gets one more
		// unit on the ticket; an unknown code changes nothing.
		if (resultCode == RESULT_OK && requestCode == 8) {
            String contents = data.getStringExtra("SCAN_RESULT");
            data.getStringExtra("SCAN_RESULT_FORMAT");
            List<Elmt> matchingProducts = app.getListofElmtFromCurrentList(app.getElmtType("PRODUCT"), "BARCODE", contents);
            if(matchingProducts.size() >0){
            	Elmt newEntry = null;
            	newEntry = addNewEntry(matchingProducts.get(0), newEntry, 1);
            	app.saveElmt(newEntry, "ID", true);
            	BuildListOfEntry();
            	DisplayResult();
            }
        }else if (resultCode == RESULT_OK && requestCode == 9) {
        	// Request code 9 returns from the ticket list opened by LOAD_TICKET. The chosen
        	// invoice ID becomes the current ticket, and the screen is rebuilt around it.
        	eTicket = app.getElmtByIdPkeyFromCurrentList(data.getStringExtra("ID"), "INVOICE");
			buildReport();
		}
	}
	@Override
	protected void onRestart() {
		// A ticket whose HASTOBEDELETED value is "1" is replaced by a new one. The screen is then
		// rebuilt so edits made on other screens show up.
		if(eTicket == null || (eTicket.getDataValueofElement("HASTOBEDELETED").Value !=null && eTicket.getDataValueofElement("HASTOBEDELETED").Value.equals("1"))){
			//No ticket or the ticket is to be deleted, then create a new ticket
			eTicket = new Elmt(app.getElmtType("INVOICE"));
			app.createElmt(eTicket, true);
		}
		buildReport();
		super.onRestart();
	}
	@Override
	public void onBackPressed() {
		// Back goes to the shared handler; the default finish is not called.
		DefaultActivityOptionsMenu.GetBackButtonAction(this, app);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// When a configuration change reaches this method, the layout is rebuilt for the new
		// screen size and orientation.
		buildReport();
	}
	@Override
	    public void onSaveInstanceState(Bundle savedInstanceState) {
	        // Only the ticket ID is kept, and eTicket must not be null here. The view tree is
	        // rebuilt from that ID on restore.
	        savedInstanceState.putString("ELMTID", eTicket.getDataValueofElement("ID").Value);
	        super.onSaveInstanceState(savedInstanceState);
	    }
	@Override
	    public void onRestoreInstanceState(Bundle savedInstanceState) {
	    	eTicket = app.getElmtByIdPkeyFromCurrentList(savedInstanceState.getString("ELMTID"), "INVOICE");
	    	buildReport();
			super.onRestoreInstanceState(savedInstanceState);
	    }
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu is cleared and rebuilt each time it opens, so its items follow the current
		// settings and report list.
		menu.clear();
		onCreateOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{		
		menu.add(0, EXPORT_ELMT, 0, app.getTranslation("INT_Send")).setIcon(android.R.drawable.ic_menu_send);
		menu.add(0, MANAGER, 0, app.getTranslation("INT_GO_TO_MANAGER")).setIcon(android.R.drawable.ic_menu_manage);
		menu.add(0, LOAD_TICKET, 0, app.getTranslation("INT_LOAD_OLD_TIKET")).setIcon(android.R.drawable.ic_search_category_default);
		if(app.appSettings.DefaultActivity.equals(this.getLocalClassName())){
			DefaultActivityOptionsMenu.GetOptionMenu(this, app, menu);
		}
		// The export-style item is offered only when an RF_INVOICE_EXPORT report exists and the
		// invoice type has more than two reports.
		if(ElmtType.getReportDefinition("RF_INVOICE_EXPORT", app.getElmtType("INVOICE")) !=  null && app.getElmtType("INVOICE").lReports.size() > 2){
			menu.add(0, CHOOSE_REPORT_EXPORT, 0, app.getTranslation("INT_Export_Style")).setIcon(android.R.drawable.ic_menu_gallery);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
			case CHOOSE_REPORT_EXPORT: {
				final CustomizeDialog dmExportReport = new CustomizeDialog(this, "  " + app.getTranslation("INT_Export_Style") + "  ", app);
				final List<String> ls = new ArrayList<String>();
				final List<String> lsTag = new ArrayList<String>();
				for(ReportDefinition rD: app.getElmtType("INVOICE").lReports){
					if(rD.Tag.contains("RF_INVOICE_EXPORT")){
						lsTag.add(rD.Tag);
						ls.add(app.getTranslation(rD.Tag));
					}
				}
				// Preselects the current default export report by its position among the matching
				// tags; the spinner shows translated names, while lsTag keeps the tags in the same
				// order.
				final Spinner sER = dmExportReport.addSpinner(ls, String.valueOf(lsTag.indexOf(app.getElmtType("INVOICE").DefaultExportReport)));
				Button SaveER = dmExportReport.addButton(app.getTranslation("INT_Save"));
				SaveER.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						// Stores the chosen tag as the invoice type's default export report and
						// saves the type definition through saveFDD.
						app.getElmtType("INVOICE").DefaultExportReport = lsTag.get(sER.getSelectedItemPosition());
						app.saveFDD(app.getElmtType("INVOICE").lDV, app.getElmtType("INVOICE"));
						dmExportReport.cancel();
					}
				});
				dmExportReport.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
				dmExportReport.show();
			}
			return true;
			case GO_REPORT:{
				app.setCurrentElmt(eTicket);
				Intent intent2 = new Intent(this, ReportTab.class);
				startActivity(intent2);
				return true;
			}
			case EXPORT_ELMT:
				Export ex = new Export(app, this);
				// Sends the current ticket by email through Export.
				ex.sendElmtByEmail(eTicket);
				return true;
		case MANAGER:
			
			Intent intent = new Intent(this, SearchTab.class);
			startActivity(intent);
			return true;
		case LOAD_TICKET:
			// Opens the invoice list so an older ticket can be chosen. The choice comes back as
			// request code 9.
			Intent intentSearch = new Intent(this, ElementList.class);
			intentSearch.putExtra("LOAD_FROM_CASH_REGISTER", "");
			intentSearch.putExtra("ELMTTTAG", eTicket.Type);
		    startActivityForResult(intentSearch, 9);
			return true;
		// These ids belong to the menu entries added by DefaultActivityOptionsMenu.GetOptionMenu.
		case DefaultActivityOptionsMenu.TOOLS:
			Intent intentAdminTools = new Intent(this, AdminToolsActivity.class);
			startActivity(intentAdminTools);
			return true;
		case DefaultActivityOptionsMenu.EXIT:
			finish();
			return true;
		case DefaultActivityOptionsMenu.ADMIN:
			Intent intent1 = new Intent(this, AdminElementType.class);
			startActivity(intent1);
			return true;
		case DefaultActivityOptionsMenu.CREATEUSER:
			// A user can only be created while none exists; otherwise a short notice is shown.
			if(app.getElmtType("USER").currentElmts.size()==0){
				app.gI.displayUserDialog(this);
			}else{
				Toast.makeText(this, app.getTranslation("INT_User_Exist"), Toast.LENGTH_SHORT).show();
			}
			return true;
		case DefaultActivityOptionsMenu.UNLOCK:
			app.gI.displayUnlockDialog(this);
			return true;
		case DefaultActivityOptionsMenu.PRO_VERSION:
			final Intent openMarket;
			openMarket = new Intent(Intent.ACTION_VIEW);
			// Builds the market link by removing the suffix from the package name, so
			// "com.example.applite" gives "com.example.app". String.replace removes every
			// occurrence, not only the one at the end.
			if(app.getPackageName().endsWith("lite")){
				openMarket.setData(Uri.parse("market://details?id=" + app.getPackageName().replace("lite", "")));
			}else{
				openMarket.setData(Uri.parse("market://details?id=" + app.getPackageName().replace("free", "")));
			}
			startActivity(openMarket);
			return true;
		}
		return false;
	}
	//*************************************************************//
	//These elements are used to load images from the network
	//*************************************************************//
	public class loadSharedElements extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Always IMAGE here, so both background steps take the image branch.
		 */
		private String type ="IMAGE";
		private DataValue dv;
		private Elmt eSynch;
		private CustomButtonCR cb;
		/**
		 * Holds the element, its PHOTO value and the button to update once the download finishes.
		 */
		public loadSharedElements(Elmt e, DataValue dvValue, CustomButtonCR button){
			dv = dvValue;
			eSynch = e;
			cb = button;
		}
        @Override
        
        protected Integer doInBackground(String... params)
        {
        	if(type.equals("IMAGE")){
        		WebServiceConnection wc = new WebServiceConnection(CashRegister.this, app.getElmtType(eSynch.Type), app);
        		if(dv.Value.contains("http://")){
        			dv.Value = app.gI.getImagePath(eSynch);
	        		try {
					wc.downloadImageFromInternet(dv.Value, params[0]);
        			} catch (URISyntaxException e) {
				} 
        		}
        		else{
        			wc.downloadImageFromServer(params[0]);
        		}
        	}
        	return 1;
        }
        
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        
        @Override
        protected void onPostExecute(Integer result)
        {
        	if(type.equals("IMAGE")){
        		if(!dv.Value.contains("http://")){
        			app.saveElmt(eSynch, "ID", true);
        			cb.setBitmap(dv.Value, 50);
        		}
        	}
        	cancel(true);
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
        	
        }
    }
}
