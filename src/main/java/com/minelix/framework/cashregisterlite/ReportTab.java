/*
 * Shows one element as a form built at run time from a report definition, and copies what the user
 * enters back into that element. onCreate picks the element, its type and the report definition
 * from the application object and the intent extras, builds the header, then calls buildReport.
 * buildReport tags each field's view with the field's tag, and SaveElement later finds the same
 * views by tag and casts them to read values back, so the two methods must agree on both tags and
 * view classes. Editing mode, the current element and the relations live on the shared application
 * object, and other screens of this class are opened with extras such as REPORT_TAG and ADDNEW.
 * Scans, image downloads, relation loading and sharing run in the loadSharedElements task, whose
 * post-execute step redraws the form.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.alarmmanager.FWNotification;
import com.minelix.custom.Custom;
import com.minelix.externalclass.EAN13CodeBuilder;
import com.minelix.structural.Calculator;
import com.minelix.structural.CustomButtonCR;
import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DropDown;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Export;
import com.minelix.structural.FWContact;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.MyLocation;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.Provider;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SearchField;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.UserAsyncTask;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;
import com.minelix.structural.layout.CustomShape;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The menu id constants below are the ids given to menu.add and matched in onOptionsItemSelected.
 * Editing mode is kept in the application's reportEditability rather than here, so every screen of
 * this class reads the same flag.
 */
public class ReportTab extends Activity{
	private static final int SHARED_ELMT = 0;
	private static final int DELETE_ELMT = 1;
	private static final int EDIT_ELMT = 2;
	private static final int BULK_SCAN = 3;
	private static final int SELECT_PROVIDER = 4;
	private static final int EXPORT_ELMT = 5;
	private static final int PREVIEW_EXPORT = 6;
	private static final int SAVE_ELMT = 7;
	private static final int CHOOSE_REPORT_EXPORT = 8;
	private static final int SEND_TO_MY_CADDIE = 9;
	private static final boolean debugOutput=false;
	
	/**
	 * Tag of the field that a camera, gallery, scan or online image result is written to. It is
	 * set before the external activity or task starts, read when the result arrives, and kept
	 * across instance state.
	 */
	private String dvTag;
	private FrameWorkApplication app;
	/**
	 * Element shown by this screen. It is replaced during bulk scanning and on restore, so
	 * handlers read it when they run rather than capturing it.
	 */
	private Elmt e;
	private ElmtType eT;
	/**
	 * Scratch field reused by buildReport for the field being built. Once the build ends it points
	 * at the last field handled, so click handlers look up their own field again by the view's
	 * tag.
	 */
	private DataValue dvElement;
	/**
	 * Report chosen once in onCreate. buildReport copies it into rD, and SaveElement walks rD, so
	 * both passes see the same sections in the same order.
	 */
	private ReportDefinition rDOriginal;
	private ReportDefinition rD;
	protected static final int DIALOG_TIME_PICKER = 1;
	private LinearLayout mainLl;
	/**
	 * Set when the user opens a related item or starts an add-new or add-existing action.
	 * onSaveInstanceState then stores the edits in the database, and onDisplayChange is not set.
	 */
	private boolean clickOnSectionItem=false;
	/**
	 * When true, saving a new element closes the screen. It is cleared for ADDNEW and for the USER
	 * type, so the save button takes another path.
	 */
	private boolean returnToList=true;
	private GeneralInformation generalInformation;
	/**
	 * True when the screen was opened with ADDNEW. etIdFrom, etTagFrom and tagRelationFrom then
	 * name the element and relation that the new element is linked to on save.
	 */
	private Boolean addNew=false;
	private boolean createUser=false;
	/**
	 * True while a bulk scan runs. A scan result then stores or merges the scanned element and
	 * asks for a quantity, and a provider lookup also stores the element.
	 */
	private Boolean bulkScan=false;
	/**
	 * Set once an online image search has run for a photo. displayPhoto then adds back and next
	 * buttons, which step googleImageControlsId, the index of the search result to fetch.
	 */
	private Boolean googleImageControls=false;
	private int googleImageControlsId=0;
	/**
	 * Read and cleared by SaveElement. When it is set, the save only makes e current again and
	 * stores nothing, even with saveDb true.
	 */
	private boolean onDisplayChange;
	/**
	 * Set by buildReport when the form contains a scan field. The options menu then offers bulk
	 * scan and provider selection while editing.
	 */
	private Boolean displayBulkScan=false;
	private Boolean GoogleImage=false;
	private String etIdFrom;
	private String etTagFrom;
	private String tagRelationFrom;
	/**
	 * Counts finished per-provider scan lookups when the preferred provider is ALL, so the loading
	 * dialog closes only after the last lookup.
	 */
	private int nbrProviders =0;
	private static final int GALLERY_REQUEST_CODE = 5;
	private static final int CAMERA_REQUEST_CODE  = 6;
	private Uri outputFileUri;
    /**
     * Relation currently in use. onCreate, each relation section in buildReport and SaveElement
     * all overwrite it, so its value is whatever the last of these set.
     */
    private Relation r;
    /**
     * Text view meant to receive the date chosen in the date dialog. It is set by the reminder
     * field's click handler before the dialog opens.
     */
    private TextView datePickerInput;
    private static final int DIALOG_DATE_PICKER = 0;
	
    //application onCreate function, called by the android system
    public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the element and its type must be known before a report definition
		// can be looked up, and the header mainLl must exist before buildReport, which adds the
		// body to it.
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();    	
		//Get the current elmt
		e = app.getCurrentElmt();
		generalInformation = app.gI;
		// app.ac is only filled if it is still empty, so the first screen that starts keeps it.
		if (app.ac==null) app.ac = this;
		//if there is no current elmt create new one
		if (e==null)
		{
			// With no current element, the types are loaded and a blank element of the second type
			// in the list is made current, so the rest of onCreate has an element to work on.
			app.loadElmtTypes();
			e = new Elmt(app.getElmtTypes().get(1));
			app.setCurrentElmt(e);
		}	  
		//get current element type	
		eT = app.getElmtType(e.Type);
		
		Bundle objetbunble  = this.getIntent().getExtras();
		
		//get report by tag
		if (objetbunble!= null && objetbunble.containsKey("REPORT_TAG"))
		{
			// REPORT_TAG names a specific report of the type. If the extra is missing or matches
			// no report, the default named RF_ plus the type tag is used; a type tagged ITEM falls
			// back to RF_ITEM.
			rDOriginal = ElmtType.getReportDefinition(getIntent().getStringExtra("REPORT_TAG"), eT);
		}
			
		if (rDOriginal== null)
		{
			rDOriginal = ElmtType.getReportDefinition("RF_"+eT.tag,eT);
		}
		// NEWELMT marks the element as new and turns editing on straight away, so the form opens
		// with input boxes and the save header.
		if (objetbunble!= null && objetbunble.containsKey("NEWELMT"))
		{
			e.isNew=true;
			e.isEditable=true;
			app.reportEditability=true;
		}
		if (objetbunble!= null && objetbunble.containsKey("ADDNEW"))
		{
			// ADDNEW means the screen was opened from another element's relation section. The new
			// element is linked to the element named by the FROM extras instead of returning to a
			// list. If several relations carry the TAGRELATION tag, the loop keeps the last match.
			e.isNew=true;
			returnToList=false;
			e.isEditable=true;
			app.reportEditability=true;
			addNew= true;
			etTagFrom = getIntent().getStringExtra("ELMTTTAGFROM");
			etIdFrom = getIntent().getStringExtra("ELMTIDFROM");
			tagRelationFrom=getIntent().getStringExtra("TAGRELATIONFROM");
			//get relationship
			String tagRelation=getIntent().getStringExtra("TAGRELATION");
			for (Relation r : app.getRelations())
			{
				if (r.Tag.equals(tagRelation))
				{
					this.r=r;
				}
			}
		}
				
		//Bulk scan option
		if (objetbunble!= null && objetbunble.containsKey("BULKSCAN"))
		{
			//if this is from android bulk scan popup
			if (getIntent().getIntExtra("BULKSCAN",0)==1)
			{		
				// A BULKSCAN value of 1 starts one scan at once. Any other value turns on bulk
				// mode and opens the quantity dialog.
				generalInformation.onBtnScan(ReportTab.this);
			}
			else
			{
				bulkScan = true;
				//Get the target dv
				if (eT.BulkScanDV.contains("::"))
				{
					// A BulkScanDV of the form type::field::relation points at a field of another
					// element type, so the label is read from that type's definition. A plain tag
					// is read from the current element.
					String[] dvRelation=eT.BulkScanDV.split("::");
					generalInformation.displayBulkScanDialog(this,app.getElmtType(dvRelation[0]).getDataValue(dvRelation[1]).Label);
				}
				else
					generalInformation.displayBulkScanDialog(this,e.getDataValueofElement(eT.BulkScanDV).Label);
			}
		}
        
		if (eT.tag.equals("USER"))
		{
			// USER elements never return to a list after saving, so the save goes through the
			// later branches instead.
			returnToList =false;
		}
		
		LinearLayout rootLl =  new LinearLayout(this);

		//get the main background from general information
		generalInformation.getBackground(rootLl);
		this.setContentView(rootLl);
		//get the header of the landing page
		CustomImage bRight = null;

		// A null isEditable means no earlier screen set it. The element becomes editable but the
		// form starts read-only, so the header shows the edit button.
		if (e.isEditable==null)
		{
			e.isEditable=true;
			app.reportEditability=false;
		}
	
		//no header button for shared element types or types that cannot be created
		if (eT.Type.equals("1")||eT.CanCreateNew==false)
		{
			bRight = null;
		}
		//define header button
		else if (e.isEditable  && app.reportEditability)
		{
			// Editing is already on, so the header button saves straight away.
			bRight = new CustomImage(this,app,android.R.drawable.ic_menu_save);
			getSaveIcon(bRight);
		}
		else if (e.isEditable && app.reportEditability==false)
		{
			if (eT.tag.equals("USER"))
				bRight = null;
			else
			{
				// Editable element shown read-only: the header shows edit. Its click turns editing
				// on, swaps the icon to save and rebuilds the form. The tag lets the click find
				// the button again inside mainLl.
				bRight = new CustomImage(this,app,android.R.drawable.ic_menu_edit);
				bRight.setTag("BUTTON_BRIGHT");
				bRight.setOnClickListener(new 	View.OnClickListener() {
					public void onClick(View v) {
						app.reportEditability=true;
						getSaveIcon((CustomImage)mainLl.findViewWithTag("BUTTON_BRIGHT"));
						buildReport();
						}});
			}
		}
		else if (e.isOnline)
		{
			
			// Element that is online and not editable here: the header imports it into local
			// storage. In the free version a dialog is shown first. Its OK button still imports
			// while the IMPORT restriction count is under 6, and its Buy button opens the store.
			bRight = new CustomImage(this,app,android.R.drawable.ic_menu_set_as);
			bRight.setOnClickListener(new 	View.OnClickListener() {
				public void onClick(View v) {
					//if is free version print a message
					//else import
					if (app.app_version.equals("Free"))
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
						adb.setTitle(app.getTranslation("INT_Functionality_not_Entirely_Available"));
						adb.setIcon(R.drawable.icon_list);
						adb.setMessage(app.getTranslation("INT_Functionality_not_Entirely_Available_Text"));
						if (app.SearchRestriction("IMPORT")<6)
						{
							adb.setNeutralButton("OK",  new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									app.createElmt(e, true);
									Toast.makeText(ReportTab.this,app.getTranslation("INT_Imported"),
									Toast.LENGTH_SHORT).show();
									// HasToReloadList tells the type's list screen to reload, so
									// the imported element appears there.
									eT.HasToReloadList=true;
								}});
						}
						adb.setPositiveButton(app.getTranslation("INT_Buy"),  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
							    // The store page opened is that of the package name with "free"
							    // removed; a package ending in "free" gives the same name without
							    // that suffix.
							    intent.setData(Uri.parse("market://details?id="+app.getPackageName().replace("free","")));
							    startActivity(intent);						    	
							}});
						adb.create();
						adb.show();
					}
					else
					{
						// ELEMENTID is blanked before createElmt, so the local copy is created
						// with an empty ELEMENTID.
						e.getDataValueofElement("ELEMENTID").Value="";
						app.createElmt(e, true);
						Toast.makeText(ReportTab.this,app.getTranslation("INT_Imported"),
								   Toast.LENGTH_SHORT).show();
						eT.HasToReloadList=true;
					}
			}});
		}
		
		//set save button
		if (bRight!= null ) bRight.setTag("BUTTON_BRIGHT");
		
		//LEAD uses the launcher name as header
		if (eT.tag.equals("LEAD"))
			mainLl = generalInformation.getHeader(this,getString(R.string.app_name_laucher),"LEAD",null);
		else
			mainLl = generalInformation.getHeader(this,app.getTranslation("INT_Report"),"Report",bRight);
		
		
		// The header layout becomes the page, and buildReport adds the scrolling body below it.
		rootLl.addView(mainLl);
		//buildReport
	    buildReport();	 
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// The analytics start here pairs with the stop in onStop, so each visible period of the
		// screen is tracked.
		EasyTracker.getInstance().activityStart(this); 
	}
 
	@Override
	protected void onStop() {
		super.onStop();
	    EasyTracker.getInstance().activityStop(this); 
	}


    /*
     * Turn the header button into a save button
     */
	private void getSaveIcon(CustomImage bRight) {
		
		// USER elements keep their header button as it is. For other types the button becomes
		// save, with id 1, which buildReport reads as editing on, and a click that stores the
		// element and rebuilds the form.
		if (!eT.tag.equals("USER"))
		{
			bRight.setImage(android.R.drawable.ic_menu_save);
			bRight.setId(1);

			bRight.setOnClickListener(new 	View.OnClickListener() {

			public void onClick(View v) {
				SaveElement(true,true);
				}});
		}
	}
	//build the report
    private void buildReport()
{
    	
	// Rebuilds the whole body on each call: the old FW_THEBODY view is removed and a new scroll
	// view is made. It can therefore run again after saves, edits, size changes or task results
	// without doubling the views.
	rD = rDOriginal;
	
	//Edit button has been pressed so set element as editable
	
	CustomImage cImage = (CustomImage)mainLl.findViewWithTag("BUTTON_BRIGHT");
	if (cImage!=null)
	{
		// A header button with id 1 has already become a save button, so editing is forced back on
		// even if something cleared the flag.
		if (cImage.getId()==1)	
			app.reportEditability=true;
	}
	
	//all content of report goes in the body 
	mainLl.removeView(mainLl.findViewWithTag("FW_THEBODY"));
	//create a scrollview
	ScrollView sVTheBody = new ScrollView(this);
	sVTheBody.setTag("FW_THEBODY");
	
	//linearlayout inside report body
	LinearLayout llTheBody =new LinearLayout(this);
	llTheBody.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
	llTheBody.setOrientation(LinearLayout.VERTICAL);
	
	//add the llTheBody to the scrollview
	sVTheBody.addView(llTheBody);
	
	//add add the scrollview to the mainLL
	mainLl.addView(sVTheBody);

	//For each section in the report
	for (SectionDefinition sF : rD.lSD  )
	{	
		//linearlayout for the entire fieldset (title fields ... )
		LinearLayout lLBody = new LinearLayout(this);
		// Each section gets lLBody, which holds a title row lLTitle and a field box fl. The fields
		// then go into one layoutLD per layout definition inside fl.
		lLBody.setOrientation(LinearLayout.VERTICAL);
		lLBody.setPadding(10,10,10,10);
	
		//linearlayout around fields
		LinearLayout fl = new LinearLayout(this);
		fl.setOrientation(LinearLayout.VERTICAL);
		
		fl.setPadding(3,3, 3, 3);
		
		//linearlayout for the title of the fieldset
		LinearLayout lLTitle = new LinearLayout(this);
		lLTitle.setOrientation(LinearLayout.HORIZONTAL);
		
		//title text view
		TextView title = new TextView(this);
		title.setTextColor(Color.parseColor("#FF9900"));
		title.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		title.setPadding(70, 0, 0, 0); 
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1));
		lLTitle.addView(title);
		
		if (sF.Label!="")
		{	
			title.setHeight(30);
			title.setSingleLine(false);
			title.setText(Html.fromHtml("<b>"+app.getTranslation(sF.Label)+"</b>"));
		}
		
		//static form or relation: add the title and the fields to lLBody
		if (sF.Type.equals("0")|| sF.Type.equals("1"))
		{
			// Only section types 0 (static form) and 1 (relation) attach the title and the field
			// box. For any other type, lLBody stays empty but is still added to the body.
			lLBody.addView(lLTitle);
			fl.setBackgroundColor(Color.WHITE);
			// LEAD forms keep the plain white box. Other types get the shared background drawable.
			if (!eT.tag.equals("LEAD"))
				fl.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			
			lLBody.addView(fl);
		}
		 
		//it is a relation add a plus button to add element of the relation
		 if (sF.Type.equals("1")) 
		 {
			 // In a relation section, the first item of the first layout definition carries the
			 // relation tag. this.r becomes the matching relation, with the last match winning,
			 // and the layout loop below reuses it for this section.
			 if (sF.lLD.get(0).lDV.size()>0)
			 {
			 ItemFormat dv =  sF.lLD.get(0).lDV.get(0) ;
			 String  relationTag = dv.Tag;
			 for (Relation r : app.getRelations())
				{
					if (r.Tag.equals(dv.Tag))
						{
						this.r=r;
						}
				}

				//set tag for further display
				lLBody.setTag("LIST");
				//if AllowAddExisting add a plus button
				if ((sF.AddExisting||sF.AddNew) && app.appSettings.Lock==false)
				{
			
				// The plus button appears only if the section allows adding and the settings are
				// not locked. Its tag holds the relation tag read on click, and ListHasToBeRefresh
				// makes the type's list reload.
				ImageButton bAddRelationElement = new ImageButton(this);
				bAddRelationElement.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
				bAddRelationElement.setTag(relationTag);
				bAddRelationElement.setAdjustViewBounds(true);				
				bAddRelationElement.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,8));
				//add new
				bAddRelationElement.setOnClickListener(new 	View.OnClickListener() {
						
					public void onClick(View v) {
						eT.ListHasToBeRefresh=true;
						getAddNewAddExistingAction(bAddRelationElement.getTag().toString(),sF);
				}});
			
				lLTitle.addView(bAddRelationElement);
				}
			 }
		 }
		 						
		 for (LayoutDefinition lD :  sF.lLD  )
			{
				//layout around fields, has to be define like this can add relation layout in different fieldset
				LinearLayout layoutLD = new LinearLayout(this);
				layoutLD.setOrientation(LinearLayout.VERTICAL);
				layoutLD.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
				fl.addView(layoutLD);
			
				//if static form display each datavalue inside the section
				if (sF.Type.equals("0"))
				 {
					 // Static form: each ItemFormat of the layout definition becomes one row, or
					 // joins the previous row when it is a further column.
					 for (ItemFormat dv : lD.lDV)
					{
				     
				     LinearLayout layoutItem = new LinearLayout(this);
						layoutItem.setGravity(Gravity.CENTER_VERTICAL);
						layoutItem.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
						layoutItem.setPadding(5,5,5,5); 
					
					//define layout item, set tag for further display
						layoutItem.setTag("LAYOUT_ITEM_"+lD.lDV.indexOf(dv));
						//if new mulitple column
						if (dv.Column>0 && lD.lDV.indexOf(dv)>0)
						{
							// A field with Column above 0 that is not first shares the previous
							// field's row. The row is found by its LAYOUT_ITEM_ index tag and
							// re-tagged with this field's index, so a later column finds it too.
							// For fields 0, 1 and 2 with Column 0, 1 and 1, all three land in one
							// row tagged _0, then _1, then _2.
							layoutItem = (LinearLayout)layoutLD.findViewWithTag("LAYOUT_ITEM_"+String.valueOf(lD.lDV.indexOf(dv)-1));
							layoutItem.setTag("LAYOUT_ITEM_"+lD.lDV.indexOf(dv));
						}
						else
							layoutLD.addView(layoutItem);
					
						// EMPTY_LINE adds a blank spacer whose height is the item's LabelHeight.
						if (dv.Tag.equals("EMPTY_LINE"))
						{
							//define empty line and add it to layoutItem
							LinearLayout llEmptyLine = new LinearLayout(this);
							llEmptyLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dv.LabelHeight,1));
							layoutItem.addView(llEmptyLine);
							
						}
						
						//if it is fw_button define graphic of the button, text and action
						if (dv.Tag.equals("FW_BUTTON") && app.reportEditability)
						{
							// Form buttons are only drawn while editing. ButtonType 0 gives a
							// plain button and 1 a custom button; any other type leaves an empty
							// view.
							layoutItem.setPadding(0,0,0,5);
							View fwButton = new View(this);
							
							if (dv.ButtonType==0)
							{
								fwButton = new Button(this);
								((Button)fwButton).setGravity(android.view.Gravity.CENTER_HORIZONTAL| android.view.Gravity.CENTER_VERTICAL);
								fwButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,2));
								((Button)fwButton).setText(app.getTranslation(dv.LabelToken));
								
							}
							else if (dv.ButtonType==1)
							{
								
								// The last argument is the screen width divided by five times
								// ValueHeight, in integer maths. For example, a width of 480 and a
								// height of 48 give 2.
								fwButton = new CustomButtonCR(this,app,app.gI.ParseColor(dv.BackColor),app.screenWidth-15,dv.ValueWidth,dv.ValueHeight,app.screenWidth/(5*dv.ValueHeight));
								((CustomButtonCR)fwButton).setText(app.getTranslation(dv.LabelToken));
								//set space on the left
								LinearLayout v = new LinearLayout(this);
								v.setMinimumWidth(5);
								layoutItem.addView(v);
								
								if (dv.Image!=null && !dv.Image.equals(""))
								{
									// The image name is resolved as a drawable resource of the
									// app's own package and drawn on the button at size 50.
									int imageId = app.getResources().getIdentifier(dv.Image, "drawable", app.getPackageName());
									((CustomButtonCR)fwButton).setBitmap(imageId,50);
								}		
							}
							
							// The ItemFormat is kept as the view's tag, so the click reads its
							// Formula and ButtonAction from the view it was given.
							fwButton.setTag(dv);
							layoutItem.addView(fwButton);
		
							//button action
							fwButton.setOnClickListener(new 	View.OnClickListener() {
									
								public void onClick(View v) {
									boolean saveOk=true;
									// Which behaviour runs depends on the app_name string
									// resource. The first match runs the formula and the button
									// action, the second only saves, and any other build opens the
									// contact picker.
									if (app.getString(R.string.app_name).equals("cashregister"))
									{
										ItemFormat iFButton = (ItemFormat)v.getTag();
										if (iFButton.Formula.contains("="))
										{
											// A formula of the form tag=value changes the field
											// with that tag. RESET clears it. An empty field that
											// accepts own data takes the value, two numbers are
											// added as doubles, and anything else is replaced. For
											// example, a value of 2 with QTY=1 gives 3.0.
											String[] sRelation=iFButton.Formula.split("=");
										
											DataValue dvButton= e.getDataValueofElement(sRelation[0]);
											View vButton=mainLl.findViewWithTag(sRelation[0]);
											//if there is a relation and the DataValue exists on the report:
											if (dvButton!= null && sRelation.length>1)
											{	
												if (sRelation[1].equals("RESET"))
													dvButton.Value="";
												else if (dvButton.Value!=null && dvButton.Value.equals("") && dvButton.AllowOwnData)
													dvButton.Value=sRelation[1];
												else
												{
										
													if (DataValue.isNumeric(dvButton.Value)&&DataValue.isNumeric(sRelation[1]))
													{
														Double dQnt = Double.valueOf(dvButton.Value) + Double.valueOf(sRelation[1]);
														dvButton.Value =  String.valueOf(dQnt);
													}
													else
														dvButton.Value=sRelation[1];
												}
												// the field's box on the form shows the new value, as saving reads the boxes back
												if (vButton instanceof TextView) ((TextView)vButton).setText(dvButton.Value);
											}									
										}
										
										
										else if  (iFButton.Formula.contains("Custom.SendJson"))
										{
											//save element, if save NOT Ok then dont send json
										
										saveOk = SaveElement(true,true);
											// After the save, saveOk is set to false when PASSWORD
											// and PASSWORDVERIFY differ, which blocks the user
											// creation and the JSON send below.
											if (!e.getDataValueofElement("PASSWORD").Value.equals(e.getDataValueofElement("PASSWORDVERIFY").Value))
											{
												Toast.makeText(ReportTab.this, "Passwords don't match", Toast.LENGTH_SHORT).show();
												saveOk =false;
											}										
										if (saveOk)
										{
											
											//create new element
											Elmt eUser = new Elmt(app.getElmtType("USER"));
											// On success, a USER element is filled from NAME,
											// PASSWORD and EMAIL and sent by UserAsyncTask, then
											// the current element itself is sent as JSON.
											eUser.getDataValueofElement("LOGIN").Value= e.getDataValueofElement("NAME").Value;
											eUser.getDataValueofElement("PASSWORD").Value= e.getDataValueofElement("PASSWORD").Value;
											eUser.getDataValueofElement("EMAIL").Value= e.getDataValueofElement("EMAIL").Value;
								
											//create user
											UserAsyncTask loader = new UserAsyncTask("NEWUSER", ReportTab.this, app,eUser);
											loader.execute("");
									
											WebServiceConnection wc = new WebServiceConnection(ReportTab.this,eT,app);
											wc.sendJsonRequest(e);
										}
										
										}
										// CLOSE_REPORT saves only if the earlier steps worked, then
										// closes the report; any other action opens the report with
										// that tag and closes this one.
										if (iFButton.ButtonAction!= null && !iFButton.ButtonAction.equals(""))
										{
											
											if (iFButton.ButtonAction.equals("CLOSE_REPORT"))
											{
												// Because && stops early, SaveElement(true,false)
												// only runs when the earlier steps succeeded. No
												// rebuild is asked for, since the screen is about to
												// finish.
												if (saveOk && SaveElement(true,false))
												{
													app.reportEditability=false;
													finish();
												}
												
											}
											else
											{
											
											// Any other action opens a new report screen for the
											// same current element, using the action text as its
											// report tag, and closes this one.
											Intent intent = new Intent(ReportTab.this, ReportTab.class);
											intent.putExtra("REPORT_TAG",iFButton.ButtonAction );
											startActivity(intent);
											finish();
											}
										}
									}
									else if  (app.getString(R.string.app_name).equals("Discount"))
									{
										SaveElement(true,true);
									}
									else
									{
									//get contact
										Uri uri = ContactsContract.Contacts.CONTENT_URI;
										Intent intent = new Intent(Intent.ACTION_PICK, uri);
										// Request code 9 is matched in onActivityResult, which
										// copies the chosen contact's values into the element.
										startActivityForResult(intent, 9);
									
									}
								}});
					
						}
							
						else if (dv.Tag.contains("::"))
						{
							//get relation and target
							String[] sRelation = dv.Tag.split("::");
							// Tags of the form type::field::relation show a value taken from a
							// related element of another type. sRelation[0] is that type, [1] the
							// field shown, and [2] the relation tag, which also names the field on
							// this element that stores the key.
							ElmtType eTRelation = app.getElmtType(sRelation[0]);
							String tag=sRelation[1];
							
							//Display dropdown
							TextView tvitemLabel = new TextView(this);
							tvitemLabel.setText(app.getTranslation(eTRelation.label)+": ");
							tvitemLabel.setGravity(Gravity.CENTER_VERTICAL);
							tvitemLabel.setTextColor(Color.BLACK);
							if (dv.LabelHeight!=0) tvitemLabel.setHeight(dv.LabelHeight);
						

							//get relationship information(tags)
							Relation r = null;
							// The relation is found by the third part of the tag; if several
							// match, the last one is kept.
							for (Relation r2 : app.getRelations())
							{
								if (r2.Tag.equals(sRelation[2]))
									r=r2;
							}
					
							//set view of dropdown
							tvitemLabel.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.LabelWidth));
							layoutItem.addView(tvitemLabel);
							//if element editable display a list of value
							if (app.reportEditability)
							{
								//get dropdown from spinner
								Spinner sDropDown = new Spinner(this);
					
								sDropDown.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
								sDropDown.setMinimumHeight(dv.ValueHeight);
								sDropDown.setTag(dv.Tag);
								//set the text and value of the dropdown tokens are values
								String[][] relationKeysLabels = app.getAutoDropDownRelation(eTRelation,r.ColumnTarget, tag,true) ;
					
								// relationKeysLabels[0] holds the keys (the values of the
								// relation's target column) and [1] the labels. The spinner shows
								// the labels, and SaveElement maps the selected index back into
								// [0].
								String[] array_spinner_dd= new String[0];
								if (relationKeysLabels.length>0)
								{
									array_spinner_dd = new String[relationKeysLabels[0].length];
									for (int i=0;i<relationKeysLabels[0].length;i++)
									{
										array_spinner_dd[i]=relationKeysLabels[1][i];
									}
								}

					
								ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_spinner_dd );
								adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								sDropDown.setAdapter(adapterdd);
								if (array_spinner_dd.length>0)
								{
									try{
										// The spinner is set to the entry whose key equals the
										// stored value. If no key matches, or the key field is
										// missing and an exception is caught, the default first
										// entry stays selected.
										dvElement = e.getDataValueofElement(sRelation[2]);

										//get the index of the element
										for (int i=0;i<relationKeysLabels[0].length;i++)
										{
											if (dvElement.Value.equals(relationKeysLabels[0][i]))
											{
												//set the selected item of the spinner
												sDropDown.setSelection(i, true);
											}	
										}
									}
									catch (Exception e)
									{
										
									}
								}
								layoutItem.addView(sDropDown);
							}
							else
							{
							//read only: display the related value
								TextView sDropDown = new TextView(this);
								sDropDown.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
								sDropDown.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
								if (e.getDataValueofElement(sRelation[2]).Value!=null)
								{
									// Read-only view: the related element whose target column
									// equals the stored key is searched for, and its field
									// sRelation[1] is shown. With no match, the text stays empty.
									List<Elmt> leRelation = app.searchByDataValue(eTRelation,eTRelation.getDataValue(r.ColumnTarget),"= ?",e.getDataValueofElement(sRelation[2]).Value);
									if (leRelation.size()>0)
									{
										Elmt eRelation = leRelation.get(0);									
										sDropDown.setText(eRelation.getDataValueofElement(sRelation[1]).Value);
										sDropDown.setTextColor(Color.BLACK);
										
									}

								}
								layoutItem.addView(sDropDown);
							
							}
						}
						else //assign a view to the object with specific format
						{
							// A field missing from the element falls back to the type's definition
							// with the same tag, the last match winning. A tag found in neither
							// place draws nothing.
							dvElement = e.getDataValueofElement(dv.Tag);
							if (dvElement==null)
							{
							
								for (DataValue dvTemp : eT.lDV)
								{
									if (dvTemp.Tag.equals(dv.Tag))
										dvElement=dvTemp;
								}
							}
							if (dvElement!= null)
							{
							// The report tag is published on the application before the formula
							// step. dvElement becomes whatever calculateDVFormula returns, and a
							// null Value becomes an empty string so the branches below can compare
							// it.
							app.reportTag=rD.Tag;
							dvElement = Calculator.calculateDVFormula(dvElement, e, eT, app);
									
							if (dvElement.Value==null) dvElement.Value="";
							//long text and rating bar are displayed vertically
							if (dvElement.Type==DataValue.DVLong_Text || dvElement.Type==DataValue.DVRating_Bar)
									layoutItem.setOrientation(LinearLayout.VERTICAL);
							else
								layoutItem.setOrientation(LinearLayout.HORIZONTAL);
							
								//if photo
								if (dvElement.Type==DataValue.DVPhoto)
								{
									//remote or online image: download it if it is not on the device
									if (dvElement.Value!=null && dvElement.Value.contains("http://") || (e.isOnline && dvElement.Value!=null && !dvElement.Value.equals("null") && !dvElement.Value.equals("")))
									{
										File f = new File(dvElement.Value);
										//file does not exists
										if (!f.exists())
										{
											LinearLayout pbLl =new LinearLayout(this);
											pbLl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
											pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
											ProgressBar pb = new ProgressBar(this);
											pbLl.addView(pb);
											layoutItem.addView(pbLl, 0);
											
											//Add async task to load image
											loadSharedElements loader = new loadSharedElements(dvElement,layoutItem,"IMAGE");
											loader.execute(dvElement.Value);
										}
										else
										{	
											displayPhoto(dvElement,layoutItem);
										}
									}
									else
									{
											displayPhoto(dvElement,layoutItem);
									}
										
			
								}//if it is image or drawing
								else if (dvElement.Type==DataValue.DVImage || dvElement.Type==DataValue.DVDrawing    )
								{
									// Image and drawing fields share one view, tagged with the
									// field tag. The tag is read on click to find the field again.
									ImageView bImage = new ImageView(this);
									bImage.setTag(dvElement.Tag);
									bImage.setScaleType(ScaleType.CENTER);		
									bImage.setAdjustViewBounds(true);
									//if it has an image
									if (dvElement.Value!=null && dvElement.Value!="")
									{
										//display the image
										Bitmap bm =  generalInformation.ShrinkBitmap(dvElement.Value, 300, 300);								
										// The stored image is shrunk to fit 300 by 300 before it
										// is shown, and the view's height is capped at 200.
										bImage.setImageBitmap(bm);
										bImage.setMaxHeight(200);
										bImage.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
								}
								else
								{
									
									// With no image, a centred 70 by 70 icon is shown, either
									// drawing or image depending on the field type.
									layoutItem.setGravity(Gravity.CENTER);
									bImage.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
									//display the image icon
								    if (dvElement.Type==DataValue.DVDrawing)
								    	bImage.setBackgroundResource(R.drawable.icon_drawing);
								    else
								    	bImage.setBackgroundResource(R.drawable.icon_image);
									
									bImage.setMinimumHeight(70);
									bImage.setMinimumWidth(70);
								}
									
								layoutItem.addView(bImage);					
								//photo button define photo and image menu 
								bImage.setOnClickListener(new 	View.OnClickListener() {
								
								public void onClick(View v) {
									// the field clicked, found by the view's tag (the field dvElement points at has moved on since the build)
									DataValue dvElement = e.getDataValueofElement(v.getTag().toString());
										// A drawing opens the drawing screen with SIGNATURE when
										// the field accepts own data and editing is on. Otherwise
										// it shows the stored file. Image fields open the gallery
										// picker.
										if (dvElement.Type==DataValue.DVDrawing) //Drawing
										{
											if (dvElement.AllowOwnData && app.reportEditability)
											{
												Intent intent = new Intent(ReportTab.this, DisplayImageActivity.class);
												intent.putExtra("SIGNATURE", "");
												startActivity(intent);
												
											}
											else
											{
												Intent intent = new Intent(ReportTab.this, DisplayImageActivity.class);
												intent.putExtra("URI", dvElement.Value);
												startActivity(intent);
											}
										}
										else //Image
										{											
										// The view's tag is the field tag, and onBtnPickGallery
										// stores it in dvTag so the gallery result knows which
										// field to fill.
										onBtnPickGallery(bImage.getTag().toString());
										}
								}});	
								}
						    	      
								
								//Scan
								else if (dvElement.Type==DataValue.DVScan)
								{
									//set displayBulkScan
									displayBulkScan=true;
									// A stored code is drawn by displayCodeBar. If that throws, a
									// scan icon is shown instead, and an empty value also shows
									// the scan icon.
									if (dvElement.Value!=null  && !dvElement.Value.equals("") )
									{
										try {
												//display the barcode
												layoutItem.setGravity(Gravity.CENTER);					
												layoutItem.addView(displayCodeBar(dvElement));
										}
										//if it is not a barcode display an image
										catch(Exception e)
										{
											layoutItem.setGravity(Gravity.CENTER);
											layoutItem.addView(displayScanImage(dvElement));
										}
									}
									else
									{
									layoutItem.setGravity(Gravity.CENTER);
									layoutItem.addView(displayScanImage(dvElement));
									}
								}
								//Date and hours
								else if (dvElement.Type==DataValue.DVDate||dvElement.Type==DataValue.DVHour || dvElement.Type==DataValue.DVReminder)
								{	
									// Date, hour and reminder fields build their own views through
									// DataValue.getView, which is given the row and the item
									// format.
									dvElement.getView(this, app, e, layoutItem, dv);
								}
								//Boolean CheckBox
								else if (dvElement.Type==DataValue.DVBoolean)
								{		
										// The value is stored as the text true or false;
										// parseBoolean treats any other text as unchecked. The box
										// can only be clicked when the field accepts own data and
										// editing is on.
										CheckBox cbItem = new CheckBox(this);
										cbItem.setText(app.getTranslation(dvElement.Label));
										cbItem.setTextColor(Color.BLACK);
										cbItem.setTag(dvElement.Tag);
										cbItem.setChecked(Boolean.parseBoolean(dvElement.Value));
										if (!dvElement.AllowOwnData || app.reportEditability==false)
											cbItem.setClickable(false);
										layoutItem.addView(cbItem);
								}
								else
								{									
									
								//define label
									TextView tvitemLabel = new TextView(this);
										
											tvitemLabel.setText(app.getTranslation(dvElement.Label)+": ");
											tvitemLabel.setGravity(android.view.Gravity.LEFT | android.view.Gravity.CENTER_VERTICAL);
											tvitemLabel.setTextColor(Color.BLACK);
											// The label is only added when LabelWidth is non-zero.
											// LabelWidth is then its layout weight, so a width of
											// 0 hides the label entirely.
											if (dv.LabelWidth!=0)
											{
												tvitemLabel.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.LabelWidth));										
												layoutItem.addView(tvitemLabel);
											}
																	
								//if DropDown
								if (dvElement.Type==DataValue.DVDrop_Down)
								{
									// The spinner shows the labels from getDropDown, while the
									// stored value is the token at the same position in
									// getDropDownTokens; SaveElement reads it back by index. For
									// example, tokens A and B with Value B select position 1.
									if (dvElement.AllowOwnData && app.reportEditability)
									{
										Spinner sDropDown = new Spinner(this);
										sDropDown.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
										sDropDown.setMinimumHeight(dv.ValueHeight);
										sDropDown.setTag(dvElement.Tag);
										
										String[] array_spinner_dd = app.getDropDown(dvElement.DropDown);
										ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_spinner_dd );
										adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
										sDropDown.setAdapter(adapterdd);
										List<String> ddTokens = app.getDropDownTokens(dvElement.DropDown);
										if (array_spinner_dd.length>0)
										{
											if (ddTokens.contains(dvElement.Value))
													{
														int position =ddTokens.indexOf(dvElement.Value);
														sDropDown.setSelection(position);
													}
										}
										layoutItem.addView(sDropDown);
									}
									else
									{
										//convert into text view if not allow own data
										TextView sDropDown = new TextView(this);
										sDropDown.setGravity(dv.Gravity);
										sDropDown.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
										sDropDown.setTextColor(Color.BLACK);
										sDropDown.setText(app.getTranslation(dvElement.Value));
										layoutItem.addView(sDropDown);
									}
								
								}
									else if (dvElement.Type==DataValue.DVReminder)
									{
										String[] results=dvElement.Value.split("|");
										CustomizeDialog cdReminder = new CustomizeDialog(ReportTab.this,app.getTranslation("INT_Select_Date"),app);		
										String label="";
										if (results[0].equals(""))
											label=app.getTranslation("INT_Select_Date");
										else
											label = DataValue.parseDate(results[0], ReportTab.this);
										  final TextView selectDate = cdReminder.addTextView(label);
		
									      selectDate.setOnClickListener(new View.OnClickListener(){ 
												
											@Override	   
									        public void onClick(View v) { 
									        	datePickerInput=selectDate;
									           onCreateDialog(DIALOG_DATE_PICKER).show();
									        } 	        
									      });
									}
									else if (dvElement.Type==DataValue.DVRating_Bar)
									{
										// Five-star bar. Each rating change writes the new float
										// as text straight into the element's field, so a rating
										// of 3.5 is stored as "3.5" without waiting for a save.
										RatingBar rBar = new RatingBar(this);
										rBar.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
										rBar.setMinimumHeight(dv.ValueHeight);
										rBar.setTag(dvElement.Tag);
										rBar.setNumStars(5);
										if (DataValue.isNumeric(dvElement.Value))
											rBar.setRating(Float.parseFloat(dvElement.Value));
										//if editable allow the user to modify the rating
										if (dvElement.AllowOwnData && app.reportEditability)
										{
											rBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
											{
												//Rating has been modified, set Datavalue
												public void onRatingChanged(RatingBar ratingBar, float newRating,
														boolean fromUser) {
													e.getDataValueofElement(rBar.getTag().toString()).Value=String.valueOf(newRating);												
												}});
										}
										else
										{											
											rBar.setIsIndicator(true);										
										}
										layoutItem.addView(rBar);
									}
									else if (dvElement.Type==DataValue.DVColor)
									{
										//create button
										
										Button bColor = new Button(this);
										bColor.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,2));
										bColor.setTag(dvElement.Tag);
										// The color is kept as an integer in text form. The picker
										// dialog gets the element's field and the button, both
										// found through the button's tag.
										if (dvElement.Value!=null && !dvElement.Value.equals("") && DataValue.isInteger(dvElement.Value))
											bColor.setBackgroundColor(Integer.parseInt(dvElement.Value));
										bColor.setOnClickListener(new 	View.OnClickListener() {
											
											public void onClick(View v) {
												CustomizeDialog cdColorPicker = new CustomizeDialog(ReportTab.this,"Color Picker",app);
												cdColorPicker.addColorPicker(e.getDataValueofElement(bColor.getTag().toString()), bColor);
												cdColorPicker.show();
												}});
										layoutItem.setGravity(Gravity.CENTER);
										layoutItem.addView(bColor);			
									}
									else if (dvElement.Type==DataValue.DVGoogle_Map)
									{
										LinearLayout llGoogleMap= new LinearLayout(this);
										llGoogleMap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1)); 
										//invisible edittext
										EditText eTHided = new EditText(this);	
										eTHided.setWidth(0);
										eTHided.setLayoutParams(new LinearLayout.LayoutParams(		0, LayoutParams.WRAP_CONTENT,0));
										llGoogleMap.addView(eTHided);

										// The location text carries the field tag, so
										// locationResult can find it and fill in coordinates. An
										// empty value starts a location request when the form is
										// built.
										TextView tvLocation = new TextView(this);
										tvLocation.setPadding(5, 0, 0, 0);
										llGoogleMap.addView(tvLocation);
										tvLocation.setTag(dvElement.Tag);
										tvLocation.setGravity(dv.Gravity);
										tvLocation.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
										tvLocation.setText(dvElement.Value);
										tvLocation.setTextColor(Color.BLACK);
										//launch current location
										if (dvElement.Value==null || dvElement.Value.equals("") )
										{
											MyLocation myLocation = new MyLocation();
												myLocation.getLocation(this, locationResult);
										}							
										ImageButton bMap = new ImageButton(this);
										llGoogleMap.addView(bMap);								
										bMap.setImageDrawable(getResources().getDrawable(R.drawable.icon_google_map));
										bMap.setAdjustViewBounds(true);	
										bMap.setMaxHeight(70);
										bMap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,4));
										//open the map
										bMap.setOnClickListener(new 	View.OnClickListener() {
												
											public void onClick(View v) {
												if (app.isOnline())
												{
													String latlong="";
													// The map button uses the value of the last Google
													// map field in the element's attributes, which is
													// not necessarily the row it sits in.
													for (DataValue dvLocation : e.Attributes)
													{
														if (dvLocation.Type==DataValue.DVGoogle_Map)
														{
															latlong = dvLocation.Value;
														}
													}

													Intent intent = new Intent(ReportTab.this, BrowserActivity.class);
													intent.putExtra("URL", "http://maps.google.com/maps?q="+latlong);
													startActivity(intent);
												}
												else
												{	
													Toast.makeText(ReportTab.this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();
												}
										
										}});
							
										layoutItem.addView(llGoogleMap);
			
									}
								else
								{
									//display edit text if editable
									if (dvElement.AllowOwnData && app.reportEditability)
									{
										// Editable inputs are EditTexts tagged with the field tag.
										// SaveElement casts the tagged view to EditText for text,
										// numeric, financial, URL and password fields, so those
										// must stay EditTexts while editing.
										final EditText tv2 = new EditText(this);
										tv2.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
										tv2.setFocusable(true);
										tv2.setFocusableInTouchMode(true);
										tv2.setHeight(dv.ValueHeight);
										tv2.setText(dvElement.Value);										
										tv2.setTag(dvElement.Tag);
										tv2.setGravity(android.view.Gravity.TOP);
										tv2.setHorizontallyScrolling(true);
									
										//if it is numeric
										if (dvElement.Type==DataValue.DVNumeric||dvElement.Type==DataValue.DVFinancial)
									    {
											
											// Numeric and financial boxes sit in llValueNumeric.
											// With AutoDropDown set, they get minus and plus
											// buttons on either side and centred text.
											LinearLayout llValueNumeric = new LinearLayout(this);
											llValueNumeric.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
											layoutItem.addView(llValueNumeric);
											tv2.setLayoutParams(new LinearLayout.LayoutParams(		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
											tv2.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
											//set the padding of the element
											tv2.setPadding(20, 0, 20, 0);										
											
							    				//set autodropdown
												if (dvElement.AutoDropDown!=null && dvElement.AutoDropDown)
												{
													
													tv2.setGravity(Gravity.CENTER);
													
													// Minus and plus only change the text. Integers step
													// by 1 and other numbers by 1.0, so 2.5 becomes 1.5;
													// non-numbers become 0. An empty box becomes 0 with
													// minus and 1 with plus. The element gets the value
													// on the next save.
													ImageButton bMinus = new ImageButton(this);
													llValueNumeric.addView(bMinus);		
													llValueNumeric.addView(tv2);
													bMinus.setImageDrawable(getResources().getDrawable(R.drawable.icon_minus));
													bMinus.setAdjustViewBounds(true);	
													bMinus.setMaxHeight(70);
													bMinus.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,2));
													//decrease
													bMinus.setOnClickListener(new 	View.OnClickListener() {
														//on CLick 
														public void onClick(View v) {
															//if not null
															if (tv2.getText().toString().equals("")==false)
															{
																//if Integer
																if (DataValue.isInteger(tv2.getText().toString())==true)															
																	tv2.setText(String.valueOf(Integer.parseInt(tv2.getText().toString())-1));
																																		
																else if (DataValue.isNumeric(tv2.getText().toString())==true)
																	tv2.setText(String.valueOf(Double.parseDouble(tv2.getText().toString())-1));
																else
																	tv2.setText("0");																
															}
															else
															{
																tv2.setText("0");
															}}});
													ImageButton bPlus = new ImageButton(this);
													llValueNumeric.addView(bPlus);								
													bPlus.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
													bPlus.setAdjustViewBounds(true);	
													bPlus.setMaxHeight(70);
													bPlus.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,2));
													//increase
													bPlus.setOnClickListener(new 	View.OnClickListener() {
													public void onClick(View v) {
														if (tv2.getText().toString().equals("")==false)
														{
															//integer
															if (DataValue.isInteger(tv2.getText().toString())==true)															
																tv2.setText(String.valueOf(Integer.parseInt(tv2.getText().toString())+1));
															else if (DataValue.isNumeric(tv2.getText().toString())==true)
																tv2.setText(String.valueOf(Double.parseDouble(tv2.getText().toString())+1));
															else
																tv2.setText("0");
														}
														else
														{
															tv2.setText("1");
														}}});
												
										}
											else
											{
												// The hint comes from the type's definition of the
												// field, so it is the same for every element of that
												// type.
												tv2.setHint(app.getTranslation(this.eT.getDataValue(dvElement.Tag).Hint));
												llValueNumeric.addView(tv2);
												tv2.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
											}	
									    }
										else
										{
											//Short text, long text, password
											if (dvElement.Type==DataValue.DVShort_Text )
											{
												// Short text boxes allow several lines and
												// capitalise sentences.
												tv2.setSingleLine(false);
												tv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
												tv2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
												//if it is auto drop down	
												if (dvElement.AutoDropDown!=null && dvElement.AutoDropDown)
												{
													// With AutoDropDown on, an AutoCompleteTextView
													// carrying the field tag takes the place of tv2, so
													// tv2 is never added. The value list comes from
													// getAutoDropDown for this field and type, and a
													// side button shows the same list as a dialog.
													AutoCompleteTextView atv2 = new AutoCompleteTextView(this);
													atv2.setHint(app.getTranslation(this.eT.getDataValue(dvElement.Tag).Hint));
													atv2.setHeight(dv.ValueHeight);
													atv2.setText(dvElement.Value);										
													atv2.setTag(dvElement.Tag);
													atv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
													atv2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
													
													LinearLayout llAutoDropDown = new LinearLayout(this);
													llAutoDropDown.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
													
													ImageButton bAutoDropDown = new ImageButton(this);
										
    												Bitmap bitmap = BitmapFactory.decodeResource(app.getResources(),R.drawable.admin_drop_down_designer  );
									    
								    			    // The drop-down icon is decoded from resources and
								    			    // shrunk to 30 by 30 before it is placed on the
								    			    // button.
								    			    bitmap = app.gI.ShrinkBitmap(bitmap,30,30); 
								    			    bAutoDropDown.setImageBitmap(bitmap); 
								    			    bAutoDropDown.setLayoutParams(new LinearLayout.LayoutParams( 		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,4));

													//get the list of values for the auto dropdown
													DropDown dd = app.getAutoDropDown(dvElement.Tag,this.eT.tag);
													List<String> displayedValue = dd.ListOfValue;
													
													final String[] items = new String[displayedValue.size()];
													displayedValue.toArray(items);

													ArrayAdapter<String> adapterATV2 = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
													bAutoDropDown.setOnClickListener(new 	View.OnClickListener() {

														public void onClick(View v) {
															
												    		AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
												    			adb.setItems(items, new DialogInterface.OnClickListener() {
															            
															           public void onClick(DialogInterface dialog, int item) {
   
															        	// Picking an entry fills the box, then
															        	// SaveElement(false,true) copies all view values
															        	// into the element without storing them and rebuilds
															        	// the form.
															        	atv2.setText(items[item].toString());
															        	SaveElement(false,true);
															            }
															        });

												    			adb.show();
														}});
													atv2.setAdapter(adapterATV2);
													
													llAutoDropDown.addView(atv2);
													llAutoDropDown.addView(bAutoDropDown);
													layoutItem.addView(llAutoDropDown);
												}
												else
												{
												tv2.setHint(app.getTranslation(this.eT.getDataValue(dvElement.Tag).Hint));
										
												layoutItem.addView(tv2);
												tv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
												}
											
											}
											else if (dvElement.Type==DataValue.DVLong_Text)
											{
												//EditText Layout
												tv2.setSingleLine(false);
												// Long text is a multi-line box with the type's
												// hint. Its row was made vertical earlier, so the
												// label sits above the box.
												tv2.setHint(app.getTranslation(this.eT.getDataValue(dvElement.Tag).Hint));
												layoutItem.addView(tv2);
												tv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
											}
											else
											{
												//password is *, set input to DVPassword
												if (dvElement.Type==DataValue.DVPassword)
												{
													// Password fields hide what is typed but still keep
													// the text in the element as typed.
													tv2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
												}
												
												tv2.setHint(app.getTranslation(this.eT.getDataValue(dvElement.Tag).Hint));
												
												layoutItem.addView(tv2);
												tv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));
											
											}
										}					
									}
								else
								{
									//display the value as text
								    TextView tv2 = new TextView(this);
								
									//display the element
									tv2.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,dv.ValueWidth));		
									// Read-only display: the value is shown as text tagged with
									// the field tag, so lookups by tag still find a view.
									tv2.setText(dvElement.Value);											
									tv2.setTextColor(Color.BLACK);
									tv2.setTextSize(14);
									tv2.setTag(dvElement.Tag);
									//if numeric, price align center								
									if (app.reportEditability && (dvElement.Type==DataValue.DVNumeric ||dvElement.Type==DataValue.DVFinancial))
										tv2.setGravity(Gravity.CENTER);								
									else
										tv2.setGravity(dv.Gravity)	;						
									tv2.setSingleLine(false);
									tv2.setClickable(true);
									layoutItem.addView(tv2);
									//display url in blue
									if (dvElement.Type== DataValue.DVUrl)
									{
										// URLs are shown in blue. A tap opens the in-app browser
										// with the text, or shows a no-internet toast when
										// offline.
										tv2.setTextColor(Color.BLUE);
										//set onclick launch browser
										tv2.setOnClickListener(new 	View.OnClickListener() {
											
											public void onClick(View v) {
												if (!app.isOnline())
													Toast.makeText(ReportTab.this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();
												else
												{
												Intent intent = new Intent(ReportTab.this, BrowserActivity.class);
												intent.putExtra("URL", tv2.getText().toString());
										
												startActivity(intent);
												}}});
									
										}							
									}
								}
								}

							}
						}
					}
				}
				else
				{
					 	//Relation layout and linear list item layout around
					    LinearLayout lLRelation = new LinearLayout(this);
					  
					    // Relation sections list their items in lLRelation. Items of a shared type
					    // (type 1) are loaded in the background behind a progress bar tagged
					    // PROGRESSBAR, which the task removes. Local items are read and drawn at
					    // once.
					    lLRelation.setOrientation(LinearLayout.VERTICAL);
						layoutLD.addView(lLRelation);

					    List<Elmt> eToDisplay = new ArrayList<Elmt>();
					 //for relation
					
					if (lD.lDV.size()>0)
					 {

						ItemFormat dv =  lD.lDV.get(0) ;
						//get tag
						String  relationTag = dv.Tag;
						dvElement = e.getDataValueofElement(dv.Tag);
						//if it is a external dd
						if (app.getElmtType(r.ElmtTypeTagSource).Type.equals("1"))
						{
    						// r here is the relation picked earlier in this build from the
    						// section's first item. Its source type decides whether the items are
    						// local or loaded online.
    						LinearLayout pbLl =new LinearLayout(this);
    						pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
    						ProgressBar pb = new ProgressBar(this);
    						pbLl.addView(pb);
    						lLRelation.addView(pbLl, 0);
    						pbLl.setTag("PROGRESSBAR");
    						
    						if (r.Type==r.TYPE_IMPLICITE)
    						{
    							// Implicit relations send a request made from the item tag and the
    							// element's ELEMENTID; a tag REL with id 42 gives <REL>42</REL>.
    							// Explicit relations pass the relation tag, and the task follows
    							// the link elements.
    							String request = "<"+dv.Tag+">"+app.getDataValueofElement(e,"ELEMENTID").Value+"</"+dv.Tag+">";
    							loadSharedElements loader = new loadSharedElements(dvElement,lLRelation,"RELATION");
    							loader.relation=r;
    							loader.section=sF;
    							loader.execute(request,r.ElmtTypeTagSource);
    						}
    						else
    						{
    							loadSharedElements loader = new loadSharedElements(dvElement,lLRelation,"EXPLICITE_RELATION");
    							loader.relation=r;
    							loader.section=sF;
    							loader.execute(r.Tag);
    							
    						}
						}
						else
						{
						// Local relation items are read through getElmtRelation with the relation
						// tag and drawn at once.
						eToDisplay=app.getElmtRelation(relationTag,e);
					 
					 	displaySectionRelation(eToDisplay, lLRelation, r,sF);
						}
					 }
					 	
					    lLRelation.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));		
				}
			}		
		 	llTheBody.addView(lLBody);
		}
		   
		
		//add button save and cancel
		 if (rD.editable&&app.reportEditability )
		 {		
			  
			 // Save and Cancel are only shown when the report definition is editable and editing
			 // is on.
			 LinearLayout llButtons = new LinearLayout(this);
			 llButtons.setOrientation(LinearLayout.HORIZONTAL);
			 llButtons.setPadding(10, 0, 10, 10);
		      
		      NewCustomButton bSave = new NewCustomButton(this,app);
		     bSave.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
		     bSave.setBitmap(android.R.drawable.ic_menu_save);
		     bSave.setText(app.getTranslation("INT_Save"));
		      bSave.setOnClickListener(new 	View.OnClickListener() {
		      public void onClick(View v) {
		    
		    	  //save element; a refused save (empty mandatory field) keeps the form open
		    	  Boolean canSave = SaveElement(true,false);
		    	 		    	  
		    	  if (canSave)
		    	  {
			    	// After a save: a new element with returnToList closes the screen. A new
			    	// element added from a relation reopens the element it came from, so its
			    	// relation section shows the new link. Anything else closes.
			    	if (e.isNew && returnToList)
					{
						app.reportEditability=false;
						finish();
					}
			    	else if (e.isNew && addNew)
					{
						//get the element from
						Elmt eFrom = app.getElmtByElmtIdFkey(etIdFrom, etTagFrom);

						// For shared types, the origin element is only reopened once a USER
						// element exists; otherwise the screen stays open.
						if (app.getElmtType(e.Type).Type.equals("1"))
						{	
							ElmtType eTUser= app.getElmtType("USER");
							//only when a user has been set
							if (eTUser.currentElmts.size()!=0)
							{
								//add relation
								app.setCurrentElmt(eFrom);
								app.reportEditability=false;								
								Intent intent = new Intent(ReportTab.this, ReportTab.class);
								startActivity(intent);
								finish();
							}
						}
						else
						{
							//add relation
							app.setCurrentElmt(eFrom);
							Intent intent = new Intent(ReportTab.this, ReportTab.class);
							app.reportEditability=false;
							startActivity(intent);
							finish();
						}
					}
					else
					{
						app.reportEditability=false;
						finish();
					}
		    	  }
		      }});
		      
		      llButtons.addView(bSave);
		      
		      NewCustomButton bCancel = new NewCustomButton(this,app);
		      bCancel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
		      bCancel.setBitmap(android.R.drawable.ic_menu_close_clear_cancel);
		      bCancel.setText(app.getTranslation("INT_Cancel"));
		      bCancel.setOnClickListener(new 	View.OnClickListener() {
		    	      public void onClick(View v) {
		    	    	  // Cancel only leaves editing and closes. Values already copied into the
		    	    	  // in-memory element by earlier SaveElement calls that did not store
		    	    	  // remain on it.
		    	    	  app.reportEditability=false;
		    	    	  finish();
		      }});
		      llButtons.addView(bCancel);
		      llTheBody.addView(llButtons);		
		 
		   // A new element gets the form's starting values copied into it right after the build,
		   // without storing anything.
		   if (e.isNew)
		   {
		    	  //save element
				  SaveElement(false,false);			  
		   } 
		 }
}


//Section, list definition in the main body of the report
private void displaySectionRelation(List<Elmt> lE,LinearLayout sectionRelation,Relation r,SectionDefinition sF)
{	
	
	//if there is a ListDefinition
	if (lE.size()>0)
	{
		
		// The list format comes from the first related element's type. At most MaxItem elements
		// are shown, taken from the end of lE; with 7 elements and MaxItem 5, indexes 6 down to 2
		// are drawn.
		ListDefinition lD =	app.getElmtType(lE.get(0).Type).getListDefinition(sF.ListFormatTag);
	    int itemToDisplay=0;
		
	    //if the number to display is smaller than the display number
	    // else nbr item is the maxitem
	    if (lE.size()<lD.MaxItem)
	    	itemToDisplay=lE.size();
	    else
	    	itemToDisplay=lD.MaxItem;
	
	    //for each Elmt
		for (int i=1;i<=itemToDisplay;i++)
		{
			final Elmt eRelation= lE.get(lE.size()-i);
							
					//define the listdefinition
			        LinearLayout llItemFormat = new LinearLayout(this);
			        llItemFormat.setOrientation(LinearLayout.VERTICAL);
			        for (ListItemFormat dv : lD.ListItems)
			        {
						// Each list item format adds its own part of the row for the related
						// element.
						dv.GetView(app,eRelation,this,llItemFormat);	
			        }	
    				// A tap opens the related element in the section's report. USER elements are
    				// not opened. clickOnSectionItem makes the save on leaving go to the database.
    				llItemFormat.setOnClickListener(new 	View.OnClickListener() {
    					@Override
    								public void onClick(View v) {
    								//if it is not a USER
    								if (!eRelation.Type.equals("USER"))
    								{
    									clickOnSectionItem=true;
    									eT.ListHasToBeRefresh=true;
    									app.setCurrentElmt(eRelation);	
	    								Intent intent = new Intent(ReportTab.this, ReportTab.class);
	    								 intent.putExtra("REPORT_TAG", sF.ReportTag);
	    								startActivity(intent);
    								}}});
    			
    				llItemFormat.setOnLongClickListener(new 	View.OnLongClickListener() {

    					@Override
    					public boolean onLongClick(View v) {
    						 // Long press offers delete. When the relation's source type is the
    						 // current element's type, only the link is removed; otherwise the
    						 // related element itself is deleted. The form is then rebuilt.
    						 final CharSequence[] items = { app.getTranslation("INT_Delete") };
    		

    						 AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
    							adb.setItems(items, new DialogInterface.OnClickListener() {
    						           public void onClick(DialogInterface dialog, int item) {
    						        	   if (item==0)
    						        	   {
    						        		   if (r.ElmtTypeTagSource.equals(e.Type))
    						        			app.deleteRelation(eRelation,e,r);
    						        		   else
    						        			app.deleteElmt(eRelation);
    						        		 
    						        		   buildReport();
						        	   }
    								} 
    								});
    						   adb.show();
    						return true;
    					}});
			        
					app.gI.setLlOnTouchListener(llItemFormat,null);
					//add label
					llItemFormat.setTag("LIST");
					sectionRelation.addView(llItemFormat);

					//display lines between item except the last one
					if (lE.indexOf(eRelation)!=0 || lE.size()>5)
					{
						LinearLayout llItemFormatLine = new LinearLayout(this);
						llItemFormatLine.setBackgroundColor(Color.BLACK);
						llItemFormatLine.setMinimumHeight(2);		
						sectionRelation.addView(llItemFormatLine);
					}
							
				}
				
					//define layout for expand/collapse
					//if number of items is higher than 5
					if (lE.size()>5)
					{
						
						// With more than five related elements, a bar toggles MaxItem between 5
						// and the full count, then rebuilds. With 12 items and MaxItem 5, a tap
						// sets 12 and the next sets 5. MaxItem is changed on the list definition
						// object itself, so the choice carries into later builds.
						LinearLayout llBottomBar = new LinearLayout(this);
				    	RoundRectShape rs = new RoundRectShape(
		    				    new float[] { 0, 0, 0, 0, 20, 20, 20, 20 }, null,
		    				    null);
						ShapeDrawable customShape =  new CustomShape(rs,app.appSettings.ListHeaderColor,0,2);
						llBottomBar.setBackgroundDrawable(customShape);						

						ImageView ivExpand = new ImageView(this);
						llBottomBar.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
						//if itemdisplay is >5 the arrow will be up
						if (lD.MaxItem>5)
							ivExpand.setBackgroundResource(android.R.drawable.stat_sys_upload);
						else
							ivExpand.setBackgroundResource(android.R.drawable.stat_sys_download);		
				
				    				llBottomBar.addView(ivExpand);
				    				llBottomBar.setOnClickListener(new 	View.OnClickListener() {
										@Override
				    					public void onClick(View v) {
										if (lD.MaxItem>5)
											lD.MaxItem=5;
										else
											lD.MaxItem=lE.size();
										buildReport();
				    				}});
				
				    				app.gI.setLlOnTouchListener(llBottomBar,customShape);
					
					sectionRelation.addView(llBottomBar);
					}
	     }
	else
	{
		//if the element is new and the relation autopens add relation
			 if (e.isNew  && sF.AutoOpen)
			 {
				 // No related elements yet: a new element whose section auto-opens starts the
				 // add-existing picker at once.
				 addExisting(r.Tag);
				 clickOnSectionItem=true;
			 }
		 
			//create new linearlayout 
			sectionRelation.removeAllViews();
			// The empty section becomes one clickable row showing the label and an arrow. Its tag
			// holds the relation tag, which the click passes to the add action.
			sectionRelation.setOrientation(LinearLayout.HORIZONTAL);
			sectionRelation.setGravity(android.view.Gravity.CENTER);
			
			LinearLayout llLabel = new LinearLayout(this);
			llLabel.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
			TextView tv = new TextView(this);
			tv.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
			tv.setText(app.getTranslation(sF.Label));
			tv.setTextColor(Color.BLACK);
			llLabel.addView(tv);
			llLabel.setGravity(android.view.Gravity.CENTER);
			tv.setGravity(android.view.Gravity.CENTER);
			sectionRelation.addView(llLabel);
			
			LinearLayout llNext = new LinearLayout(this);
			llNext.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,4));
			ImageButton ibNext = new ImageButton(this);
			ibNext.setLayoutParams(new LinearLayout.LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
			llNext.addView(ibNext);
			
			llNext.setPadding(5, 10, 5, 10);
			ibNext.setBackgroundResource(R.drawable.arrow);
			sectionRelation.addView(llNext);
					
			sectionRelation.setTag(r.Tag);
			//add an onclick listener
			sectionRelation.setOnClickListener(new 	View.OnClickListener() {
				@Override
								public void onClick(View v) {
								getAddNewAddExistingAction(sectionRelation.getTag().toString(),sF);
				}});
			
			app.gI.setLlOnTouchListener(sectionRelation,null);
	}
}
//Display photo size of thumbnails
private void displayPhoto(DataValue dvPhoto,final LinearLayout layoutItem)
{
		// The photo view's tag is the field tag; the menu actions and onActivityResult read it to
		// find the field and the row. Attempts run in order: a local file shrunk to 300 by 300,
		// then an online image search when its conditions hold, then a photo icon.
		final ImageView bPhoto = new ImageView(this);
		bPhoto.setTag(dvPhoto.Tag);
		bPhoto.setAdjustViewBounds(true);
		layoutItem.setOrientation(LinearLayout.VERTICAL);
		bPhoto.setScaleType(ScaleType.CENTER);	
		
		//it is absolute path on device
		Bitmap bm =  generalInformation.ShrinkBitmap(dvPhoto.Value, 300, 300);

		if (bm!=null)
		{
			bPhoto.setImageBitmap(bm);
			bPhoto.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		}
		//if online is active
		else if (app.isOnline() && app.appSettings.googleImage==0 && dvPhoto.AllowOwnData && app.reportEditability && e.getDataValueofElement(eT.GoogleImageDV).Value!=null && !e.getDataValueofElement(eT.GoogleImageDV).Value.equals(""))
		{
			// The online image search only starts by itself when the device is online, the
			// googleImage setting is 0, the field is editable, and the element's GoogleImageDV
			// field has text to search for.
			getGoogleImage(dvPhoto, layoutItem, bPhoto);
		}
		else
		{
			layoutItem.setGravity(Gravity.CENTER);
							bPhoto.setBackgroundResource(R.drawable.icon_photo);
							bPhoto.setMinimumHeight(70);
							bPhoto.setMinimumWidth(70);
	
						    bPhoto.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
	    layoutItem.addView(bPhoto);
	
		if (dvPhoto.AllowOwnData && app.reportEditability   && dvPhoto.Type==DataValue.DVPhoto)
			{
								
				bPhoto.setOnClickListener(new 	View.OnClickListener() {

					public void onClick(View v) {
						// Editable photos get a menu. The first app-name variant offers photo,
						// image and delete. The other variant adds an online image entry at index
						// 2, which moves delete to 3.
						if (getString(R.string.app_name).contains("myreports"))
						{
							 final CharSequence[] items = { app.getTranslation("INT_Photo"),app.getTranslation("INT_Image") ,app.getTranslation("INT_Delete") };
				    		

							 AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
							adb.setItems(items, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int item) {
						        	   if (item==0)
						        	   {
						        		   //open photo
						        		   dvTag = bPhoto.getTag().toString();
						        		   // The camera is started with the field tag, and the new
						        		   // picture path is written into the field before the
						        		   // camera returns.
						        		   onBtnTakePicture(dvTag);
						        		   googleImageControls=false;
						        		   
							        	   }
						        	   if (item==1)
						        	   {
						        		   //Gallery
						        		   dvTag = bPhoto.getTag().toString();
						        		   onBtnPickGallery(bPhoto.getTag().toString());		    
						        		   googleImageControls=false;
						        		   
						        	   }
						        	   else if (item==2)
							        	   {
							        		   // Delete clears the value, then stores the element
							        		   // and rebuilds, so the icon comes back.
							        		   dvPhoto.Value=null;
							        		   SaveElement(true,true);
							        		   googleImageControls=false;
							        	   }
									 }
								 });
				    		adb.show();
						}
						else 
						{
							 final CharSequence[] items = { app.getTranslation("INT_Photo"),app.getTranslation("INT_Image") ,app.getTranslation("INT_Google_Image") , app.getTranslation("INT_Delete") };
				    		

							 AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
							adb.setItems(items, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int item) {
						        	   if (item==0)
						        	   {
						        		   // Same actions as the menu above, with the online image
						        		   // search as the third entry.
						        		   dvTag = bPhoto.getTag().toString();
						        		   onBtnTakePicture(dvTag);
						        		   googleImageControls=false;
						        	   }
						        	   if (item==1)
						        	   {
						        		   dvTag = bPhoto.getTag().toString();
						        		   onBtnPickGallery(bPhoto.getTag().toString());		    
						        		   googleImageControls=false;
						        	   } 
						        	   if (item==2)
						        	   {
						        		   if (app.isOnline())
						        		   {
						        			   // A manual online search uses the same loader as the
						        			   // automatic one and shows result
						        			   // googleImageControlsId.
						        			   getGoogleImage(dvPhoto, layoutItem, bPhoto);
						        		   } 	
						        		   else
						        			   Toast.makeText(ReportTab.this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();
						        	   }
						        	   else if (item==3)
							        	   {
							        		   dvPhoto.Value=null;
							        		   SaveElement(true,true);
							        		   googleImageControls=false;
							        	   }
									 }
								 });
				    		adb.show();
						}

				}});	
				if (bm!=null)
				{
					// The rotate button only appears when a bitmap loaded. It rotates the stored
					// file through bmRotate and remakes the element's thumbnail.
					LinearLayout imageControl = new LinearLayout(this);
					imageControl.setTag("IMAGECONTROL");
					//create rotate button
					ImageView bRotate = new ImageView(this);
					bRotate.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(),android.R.drawable.ic_menu_rotate );
		    		bitmap = generalInformation.ShrinkBitmap(bitmap,60,60); 
					bRotate.setImageBitmap(bitmap); 
					imageControl.addView(bRotate);
					layoutItem.addView(imageControl);
						
					//set onclick listener
					bRotate.setOnClickListener(new 	View.OnClickListener() {

						public void onClick(View v) {
							
							bPhoto.setImageBitmap(generalInformation.bmRotate(dvPhoto.Value));
							generalInformation.createThumbnail(dvPhoto.Value,e);
							
						}}); 	
				}
	    		
				// Back and next re-run the online image search at googleImageControlsId minus or
				// plus one, with a floor of 0: from 0, back stays at 0 and next fetches 1. The
				// free version shows an information dialog instead.
				if (googleImageControls)
				{
					//add next and back button
					LinearLayout nextBack = new LinearLayout(this);
					nextBack.setGravity(Gravity.CENTER);
					nextBack.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					layoutItem.addView(nextBack,0);
					
					ImageView iBack = new ImageView(this);
					iBack.setPadding(0, 0, 20, 0);
					Bitmap bitmapBack = BitmapFactory.decodeResource(getResources(),android.R.drawable.ic_media_rew );
					bitmapBack = generalInformation.ShrinkBitmap(bitmapBack,60,60); 
			    	iBack.setImageBitmap(bitmapBack); 
			    	nextBack.addView(iBack);
			    	iBack.setOnClickListener(new 	View.OnClickListener() {
			    	
									public void onClick(View v) {
										
									if (app.app_version.equals("Free")==false)
									{
										if (app.isOnline())
									 	{
											//get View
				    						LinearLayout pbLl =new LinearLayout(ReportTab.this);
				    						pbLl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
				    						pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
				    						ProgressBar pb = new ProgressBar(ReportTab.this);
				    						pbLl.addView(pb);
				    						//prevent double image control
				    						layoutItem.removeAllViews();		
				    						layoutItem.addView(pbLl, 0);
											loadSharedElements loader = new loadSharedElements(e,dvPhoto,layoutItem,"GOOGLEIMAGE");
										
    										googleImageControlsId=googleImageControlsId-1;
				    						if (googleImageControlsId<0) googleImageControlsId=0;
											loader.execute(dvPhoto.Value,String.valueOf(googleImageControlsId));
											googleImageControls = true;
									 	}
									}
									else
	    								generalInformation.infoFreeVersion(ReportTab.this);
										}});	
	   
					ImageView iNext = new ImageView(this);
					iNext.setPadding(20, 0, 0, 0);
	    		
					Bitmap bitmapNext = BitmapFactory.decodeResource(getResources(),android.R.drawable.ic_media_ff );
					bitmapNext = generalInformation.ShrinkBitmap(bitmapNext,60,60); 
					iNext.setImageBitmap(bitmapNext); 
			    	nextBack.addView(iNext);
					iNext.setOnClickListener(new 	View.OnClickListener() {
									public void onClick(View v) {
										if (app.app_version.equals("Free")==false)
										{
											if (app.isOnline())
										 	{
					    						LinearLayout pbLl =new LinearLayout(ReportTab.this);
					    						pbLl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
					    						pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
					    						ProgressBar pb = new ProgressBar(ReportTab.this);
					    						pbLl.addView(pb);
					    						layoutItem.removeAllViews();
					    						layoutItem.addView(pbLl, 0);
												loadSharedElements loader = new loadSharedElements(e,dvPhoto,layoutItem,"GOOGLEIMAGE");
												googleImageControlsId=googleImageControlsId+1;
												loader.execute(dvPhoto.Value,String.valueOf(googleImageControlsId));
												googleImageControls = true;
										 	}
										}
										else
		    								generalInformation.infoFreeVersion(ReportTab.this);
											}});	
						
				}
			} //add on click listener
			else if (dvPhoto.Value!=null && !dvPhoto.Value.equals(""))
			{
				// Read-only photos with a value open the full image screen when tapped.
				bPhoto.setOnClickListener(new 	View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(ReportTab.this, DisplayImageActivity.class);
						intent.putExtra("URI", dvPhoto.Value);
						startActivity(intent);
	
			}});	
			}
			
}


//load an online image for the photo
private void getGoogleImage(DataValue dvPhoto, final LinearLayout layoutItem,
		final ImageView bPhoto) {
	// The field tag goes into dvTag, which the GOOGLEIMAGE task uses to write the downloaded path
	// into the element. A spinner goes first in the row, and result number googleImageControlsId
	// is fetched.
	dvTag = bPhoto.getTag().toString();
	LinearLayout pbLl =new LinearLayout(this);
	pbLl.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
	pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
	ProgressBar pb = new ProgressBar(this);
	pbLl.addView(pb);
	layoutItem.addView(pbLl, 0);
	//add async task
	loadSharedElements loader = new loadSharedElements(e,dvPhoto,layoutItem,"GOOGLEIMAGE");
	loader.execute(dvPhoto.Value,String.valueOf(googleImageControlsId));
	googleImageControls = true;		

}
		
public void onBtnPickGallery(String tag) {
	// Opens a chooser for any image. A result with GALLERY_REQUEST_CODE copies the picked file and
	// writes the new path into the field named by dvTag.
	dvTag = tag;
	Intent intent = new Intent();
	intent.setType("image/*");
	intent.setAction(Intent.ACTION_GET_CONTENT);
	startActivityForResult(Intent.createChooser(intent,
			"Select Picture"), GALLERY_REQUEST_CODE);
}
	
	public void onBtnTakePicture(String dvTag) {
		// The camera writes to a path from getImagePath, and the path is stored in the field once
		// the camera has started. Its result comes back with request code 0, which
		// onActivityResult handles in its last branch. If no camera activity exists, the exception
		// is caught and the field is left unchanged.
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		String pictureName= generalInformation.getImagePath(e);
		try {
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT ,
					Uri.fromFile( new File(pictureName )));
			this.startActivityForResult(cameraIntent, 0);
			e.getDataValueofElement(dvTag).Value=pictureName;
			app.setCurrentElmt(e);
		} catch (ActivityNotFoundException e) {
			e.toString();
		}
	}
	
	@Override
	public void onDestroy() {
		// In the free version, the ad view found by its ADMOB tag in the header is destroyed with
		// the screen.
		if (app.app_version.equals("Free"))
		{
			AdView av = (AdView)mainLl.findViewWithTag("ADMOB");
			if (av!=null)
				av.destroy();	
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void onPause() {
		// In the free version, the ad stops loading while the screen is paused.
		if (app.app_version.equals("Free"))
		{
			
			AdView av = (AdView)mainLl.findViewWithTag("ADMOB");
			if (av!=null)
				av.stopLoading();
		}
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
				// The form is rebuilt on return, so changes made on other screens, such as a newly
				// linked item, appear.
				buildReport();
		super.onRestart();
	}
	
	@Override
	//the back key functionality  on android
    public void onBackPressed() {
		// A copy of the element is taken before the form values are pulled in, then compared field
		// by field. ID and ELEMENTID are ignored, and dates are compared after formatDate, so a
		// change of format alone does not count.
		Elmt beforeSaveE= app.copyElmt(e,false);
    	Boolean DisplaySavePopup = false;
				
		if (app.reportEditability)
		{

    		SaveElement(false,false);
	    	for (DataValue dv : e.Attributes)
	    	{
	    		String valueBeforeSaveE = beforeSaveE.getDataValueofElement(dv.Tag).Value;
	    		if (dv.Value==null) dv.Value="";
	    		if (valueBeforeSaveE==null) valueBeforeSaveE = "";
	    		
	    		if (dv.Tag.equals("ID")==false&&dv.Tag.equals("ELEMENTID")==false&&dv.Type!=DataValue.DVDate&&dv.Value.equals(valueBeforeSaveE)==false)
	    		{
	    			DisplaySavePopup = true;
	    			break;
	    		}	
	    		else if (dv.Type==DataValue.DVDate)
				{
	    			// A date only counts as changed when the old value formats to something
	    			// non-null and differs from the new value once formatted.
	    			if (DataValueDateTime.formatDate(valueBeforeSaveE)!=null && DataValueDateTime.formatDate(valueBeforeSaveE).equals(DataValueDateTime.formatDate(dv.Value))==false)
	    			{
	    				DisplaySavePopup = true;
	    				break;
	    			}
				}
	    	}
		}
		// Editing is turned off before the dialog, so the Yes and No paths both leave the element
		// read-only.
		app.reportEditability=false;
    	if (DisplaySavePopup)
    	{

  			// Yes stores the element and closes. No puts back the copied values, except ID,
  			// ELEMENTID and reminder fields, then closes.
  			final CustomizeDialog cmSave = new CustomizeDialog(this,app.getTranslation("INT_Save")+" ?",app);
  			Button bSave = cmSave.addButton(app.getTranslation("INT_Yes"));
			bSave.setOnClickListener(new 	View.OnClickListener() {
				
				public void onClick(View v) {	    				
					SaveElement(true,false);
					cmSave.cancel();
					finish();
			}});
			
			Button bNo = cmSave.addButton(app.getTranslation("INT_No"));
			bNo.setOnClickListener(new 	View.OnClickListener() {
				
				public void onClick(View v) {
					
					for (DataValue dv : e.Attributes)
					{
						//except 
						if (dv.Tag.equals("ID")==false&&dv.Tag.equals("ELEMENTID")==false&&dv.Type!=DataValue.DVReminder)
						{
							
							dv.Value = beforeSaveE.getDataValueofElement(dv.Tag).Value;
						}
							
					}
					cmSave.cancel();
					finish();
			}});	
				cmSave.show();
    	}
    	else
    	{
    		finish();
    	}
	}

	@Override
	//called when the device screen orientation changed
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);        
		//dimension screen
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// The new size is recorded on the application, where buildReport reads screenWidth for
		// custom button widths.
		app.screenWidth= metrics.widthPixels;
		app.screenHeight= metrics.heightPixels;

		//if element is being edited keep the values and rebuild the report without saving to the database
		if (app.reportEditability)
		{
			SaveElement(false,true);
		}
	}
	
	
	

@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	
	// onDisplayChange marks a rebuild of a saved element being edited that was not caused by opening
	// a section item or creating a user; the SaveElement below clears it.
	if (e.isNew==false&&clickOnSectionItem==false && createUser==false && app.reportEditability)
	onDisplayChange=true;
	//save element if element is editable
	if (app.reportEditability && clickOnSectionItem)
			SaveElement(true,false);
	else if (app.reportEditability )
			SaveElement(false,false);
	
	// After a related item was opened, the edits are stored in the database. Otherwise they are
	// only copied into the element. Both flags are kept only when they are set, so the restore
	// reads false for a missing one.
	if (e.isEditable!=null)
		savedInstanceState.putBoolean("isEditable", e.isEditable );
	
	if (app.reportEditability!=null)
		savedInstanceState.putBoolean("reportEditability", app.reportEditability );
	// Each field value is stored under its own tag, ID among them. onRestoreInstanceState can then
	// reload the element by ID and type tag and overwrite its fields.
	savedInstanceState.putString("ETTAG", e.Type );


	//save each dv
	for (DataValue dv : e.Attributes)
	{
	
		savedInstanceState.putString(dv.Tag, dv.Value );
		
	}
	
	savedInstanceState.putBoolean("bulkScan", bulkScan);
	savedInstanceState.putString("dvTag", dvTag);

	    super.onSaveInstanceState(savedInstanceState);
}
	
//restore elemment and report tab definition
@Override
public void onRestoreInstanceState(Bundle savedInstanceState) {

		
		// The element is reloaded by the saved ID and type tag and put into the type's current
		// list in place of the entry with that ID. The saved field values, flags and dvTag are
		// then written back before the rebuild.
		e= app.getElmtByIdPkey(savedInstanceState.getString("ID"),savedInstanceState.getString("ETTAG"));
		eT= app.getElmtType(savedInstanceState.getString("ETTAG"));
	
		for (Elmt e2 : app.getElmtType(e.Type).currentElmts)
		{
			if (e2.getDataValueofElement("ID").Value.equals(savedInstanceState.getString("ID")))
			{
				app.getElmtType(e.Type).currentElmts.set(app.getElmtType(e.Type).currentElmts.indexOf(e2), e);
			}
		}
	
		for (DataValue dv : e.Attributes)
		{
			
			e.getDataValueofElement(dv.Tag).Value = savedInstanceState.getString(dv.Tag);
		}

		dvTag = savedInstanceState.getString("dvTag");
		e.isEditable = savedInstanceState.getBoolean("isEditable");
		app.reportEditability = savedInstanceState.getBoolean("reportEditability");
		app.setCurrentElmt(e);	
		bulkScan=savedInstanceState.getBoolean("bulkScan");
		buildReport();
	    super.onRestoreInstanceState(savedInstanceState);
	   
}

//result from an intent
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if ( CAMERA_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
    		
                    	    // For the field named by dvTag, the photo is redrawn in the parent row
                    	    // of the view tagged with that field.
                    	    for (DataValue dv : e.Attributes)
                			{
                				
                				if (dv.Tag.equals(dvTag))
                				{                			   				
                					LinearLayout layoutItem= ((LinearLayout)(mainLl.findViewWithTag(dv.Tag).getParent()));				
                					displayPhoto(dv, layoutItem);
                				}
                			}
    	}
    	else if ( GALLERY_REQUEST_CODE == requestCode && RESULT_OK == resultCode) {
            		// The picked URI is turned into a file path and copied through copyBitmap. The
            		// copy's path becomes the value of the field named by dvTag.
            		outputFileUri = data.getData();
            	    for (DataValue dv : e.Attributes)
        			{
        				
        				if (dv.Tag.equals(dvTag))
        				{
        					dv.Value=generalInformation.copyBitmap(getRealPathFromURI(outputFileUri),e);
        					LinearLayout layoutItem= ((LinearLayout)(mainLl.findViewWithTag(dv.Tag).getParent()));
        					displayPhoto(dv, layoutItem);
        				}
        			}
    	}
    	// chosen contact
    	else if (9 == requestCode && RESULT_OK == resultCode) {
    	  // The contact's values are copied into the element by FWContact; the form is not rebuilt
    	  // here.
    	  Uri contactUri = data.getData();
  
    		  FWContact.GetContactValues(e, contactUri, app);
    	}
		

    	//Manage the result of the scan
    	else if (requestCode == 8)
    	{
    		 if (resultCode == RESULT_OK) {
    			 // Every scan-type field of the element gets the SCAN_RESULT text. The scan format
    			 // is read but not used.
    			 onDisplayChange=false;
    			 //Find the scan dv
        		  for (DataValue dv : e.Attributes)
        		    {
        		    	if (dv.Type == DataValue.DVScan)
        		    	{
        		    		  String contents = data.getStringExtra("SCAN_RESULT");
        		    		  data.getStringExtra("SCAN_RESULT_FORMAT");        		    		  
        		    		  //Save result
        		    		  e.getDataValueofElement(dv.Tag).Value=contents;
        		    		  
        		    		  //if it is a bulkscan
        		    		  if (bulkScan)
        		    		  {
        		    		  //List to see if the scan has already exists
        		    		  List<Elmt> lE = app.getListofElmtFromCurrentList(eT,dv.Tag,contents);
        		    		  // In bulk mode, an element already in the current list with the same
        		    		  // code replaces e and the new element is deleted, unless the scan
        		    		  // option is 2. Otherwise e is stored as a new element.
        		    		  if (lE.size()>0 && app.scanOption.option !=2)
        		    		  {
        		    			  app.deleteElmt(e);
        		    			  e = lE.get(0) ;
        		    		  }
        		    		  else
        		    		  {
        		    		  	 		app.saveElmt(e,"ID",true);
        		    		  }
        	   			
        		    		  // A BulkScanDV of the form type::field::relation asks for the
        		    		  // quantity on a new linked element; a plain tag asks for it on e.
        		    		  if (eT.BulkScanDV.contains("::"))
        		    		  {
        		    			  	getRelationScanElement();
        		    		  }
        		    		  else
        		    			  displayBulkScanDialog(e,e.getDataValueofElement(eT.BulkScanDV));	      		    		  
        		    		  //remap parent
        		    		  Bundle objetBundle  = this.getIntent().getExtras();
          
        		    		  if (objetBundle!= null && objetBundle.containsKey("PARENTID"))
        		    		  {
        		    			  // With PARENTID in the extras, the field named by
        		    			  // PARENTRELATIONTAG gets the parent's id, linking the scanned
        		    			  // element to it.
        		    			  e.getDataValueofElement(objetBundle.getString("PARENTRELATIONTAG")).Value = objetBundle.getString("PARENTID");
        		    		  }
        		    		   app.setCurrentElmt(e);
        		    		   if ((app.isOnline() && eT.PreferredProvider!=null)) 
        		    		   {
        		    			   // In bulk mode, the provider lookup only runs for new codes or
        		    			   // with option 2. Outside bulk mode, it runs for every scan
        		    			   // while online and a preferred provider is set.
        		    			   if (app.scanOption.option ==2 || lE.size()==0) 
                		    				  {
                		   						openBookSearch(contents,dv);
                		    		      	}
        		    		   }
        		    		  }
        		    		  else
        		    		  {
        		    		  if ((app.isOnline() && eT.PreferredProvider!=null)) 
                		   {
                		   						openBookSearch(contents,dv);
                		    		      }
        		    		      }
						        		    		  
        		    		  // The scan row, the parent of the view tagged with the field, is
        		    		  // emptied and redrawn with the stored code.
        		    		  LinearLayout llScan  = (LinearLayout)(mainLl.findViewWithTag(dv.Tag).getParent());
        		    		  llScan.removeAllViews();
        		    		 
        		    		  llScan.addView(displayCodeBar(e.getDataValueofElement(dv.Tag)));   		    			        		    		  
        
        		    	}
        		    }
    		 }
    	}
    	else if(resultCode != RESULT_OK || requestCode != 10)
    	{
    		// Any other result except a successful code 10 reopens a new report screen for the
    		// current element and closes this one. This covers cancelled camera, gallery and
    		// contact results, and the camera's request code 0; a result with code 8 never reaches
    		// this branch.
    		super.onActivityResult(requestCode, resultCode, data);
    		//refresh the view
    		Intent intent = new Intent(ReportTab.this,ReportTab.class);
	    	startActivity(intent);
    		finish();
    	} 
      
	  }

    private void getRelationScanElement() {
        // For a BulkScanDV of the form type::field::relation, a new element of the related type is
        // made, and its source column gets the value of the current element's target column. The
        // quantity is then asked for on that new element.
        String[] sRelation=eT.BulkScanDV.split("::");
		
		//add new item
		Elmt newEntry = new Elmt(app.getElmtType(sRelation[0]));
		
		//get relation
		Relation r = null;
		for (Relation r2 : app.getRelations())
		{
			if (r2.Tag.equals(sRelation[2]))
				r=r2;
		}
		
		newEntry.getDataValueofElement(r.ColumnSource).Value=e.getDataValueofElement(r.ColumnTarget).Value;
		displayBulkScanDialog(newEntry,newEntry.getDataValueofElement(sRelation[1]));
	}

		 
	//open Google product search
	final void openProductSearch(String upc) {
		Uri uri = Uri.parse("http://www.google.com/m/products?q=" + upc + "&source=zxing");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	//search the scanned code at the providers
	  final void openBookSearch(String content,DataValue dv) {
		  
		// A loading dialog is shown, then one SCAN task is started per provider other than ALL, or
		// one for the preferred provider. Each task rebuilds the form when done, and nbrProviders
		// decides when the dialog closes.
		CustomizeDialog cm = new CustomizeDialog(this,app.getTranslation("INT_Loading_data"),app);
		cm.addProgressBar();
		cm.show();
		//if all is selected
		if (eT.PreferredProvider.equals("ALL"))
		{
			//one request per provider
			for (Provider p : eT.lProviders)
			{
				if (p.Tag.equals("ALL")==false)
				{
					 loadSharedElements loader = new loadSharedElements(dv,cm, "SCAN");
					loader.providerTag=p.Tag;
					loader.execute(content);
				}
			}
		}
        else
        {
           loadSharedElements loader = new loadSharedElements(dv,cm, "SCAN");
	  		loader.execute(content);
        }
	  
	  }

	  /*Save ELement from Report Tag
	   * 
	   */
     public Boolean SaveElement(boolean saveDb, boolean reBuildReport)
     {

     	// Copies values from the form's views into the element, finding each field's view by its
     	// tag. Unless a mandatory field is empty in a call that stores, it then links and stores
     	// the element. saveDb false only copies, and reBuildReport true redraws afterwards. It
     	// returns false only when a mandatory field blocks the save.
     	boolean mandatoryItems=false;
     	
    //for each section of the report definition
    for (SectionDefinition sF : rD.lSD  )
	{
	 //for each layout definition
 		for (final LayoutDefinition lD :  sF.lLD  )
		{
 			//If the type of section is static		
 			if (sF.Type.equals("0"))
 			{
			 //for each dv of the dv layout
			for (ItemFormat dv: lD.lDV)
			{
				 //get the lement dv to check the type and save it
				DataValue dvToSave = e.getDataValueofElement(dv.Tag);
				
		 		//If it is an allow own data
				if (dvToSave!=null && dvToSave.AllowOwnData )
				{						
					
			     // The view is found by the field tag and cast according to the field type, so it
			     // relies on buildReport's tags and view classes.
			     View vItem =  mainLl.findViewWithTag(dvToSave.Tag);
				//get value from the view to editable DataValue
					 if (dvToSave.Tag.equals("LOGIN"))
					 {
						 // LOGIN has all spaces removed, so "a b" is stored as "ab".
						 dvToSave.Value = ((EditText)vItem).getText().toString().replace(" ","");
					 }
					 else if (dvToSave.Type == DataValue.DVShort_Text || dvToSave.Type == DataValue.DVLong_Text || dvToSave.Type == DataValue.DVNumeric || dvToSave.Type == DataValue.DVFinancial || dvToSave.Type == DataValue.DVUrl || dvToSave.Type == DataValue.DVPassword)
					 {
						 dvToSave.Value = ((EditText)vItem).getText().toString();
					 	//if it is a short text or long text and it is auto drop down
						 if ((dvToSave.Type == DataValue.DVShort_Text || dvToSave.Type == DataValue.DVLong_Text|| dvToSave.Type == DataValue.DVUrl) && dvToSave.AutoDropDown!=null && dvToSave.AutoDropDown)
					 		{
					 			//get the current dropdown
								DropDown dd = app.getAutoDropDown(dvToSave.Tag,e.Type);
								//if it is not a value in the dropdown

								if (dvToSave.Value.equals("")==false && dd.ListOfValue.contains(dvToSave.Value)==false)
								{
										// A new, non-empty value typed into an auto drop-down
										// field is added to that field's list, so it is offered
										// next time.
										app.saveAutoDropDownDefinition(dvToSave.Tag,dvToSave.Value,dd.Id,eT.tag);
							 	}
							} 
					 	}
					 else if (dvToSave.Type == DataValue.DVDrop_Down)
					 	{
						int index;
						
						 	// The spinner index maps into the token list, which has the same order
						 	// as the labels buildReport showed. A negative index, meaning nothing
						 	// is selected, leaves the value as it was.
						 	index = ((Spinner)vItem).getSelectedItemPosition();
						 	if (index>=0)  dvToSave.Value =app.getDropDownTokens(dvToSave.DropDown).get(index);			
					 	}
					 
					 else if (dvToSave.Type == DataValue.DVRating_Bar)
					 {
						 
						 // The rating is stored as a float in text form, e.g. "4.0".
						 dvToSave.Value =String.valueOf(((RatingBar)vItem).getRating());			
					 }
					 
					else if (dvToSave.Type == DataValue.DVDate || dvToSave.Type == DataValue.DVHour)
					 {
						
						 // Date text is turned back into SQL format before it is stored; hour text is stored as shown.
						 dvToSave.Value =dvToSave.Type == DataValue.DVHour ? ((TextView)vItem).getText().toString() : DataValueDateTime.formatDateTimeToSql(ReportTab.this, ((TextView)vItem).getText().toString());		
					 }
					 
					 else if (dvToSave.Type == DataValue.DVBoolean)
					 {
						 // Checkboxes are stored as the text true or false, matching what
						 // buildReport parses.
						 if (((CheckBox)vItem).isChecked())
							 dvToSave.Value ="true";
						 else
							 dvToSave.Value ="false";
					 }	
					//If the value is empty and mandatory 
					if (saveDb && dvToSave.Mandatory && (dvToSave.Value==null || dvToSave.Value.equals("")) && vItem!=null)
					{
						// A missing mandatory value turns that box's hint red and blocks the whole
						// save. This is only checked for calls that store and for fields that have
						// a view.
						if (vItem instanceof EditText) ((EditText)vItem).setHintTextColor(Color.RED);
						mandatoryItems =true;
	
					}
				}
				else if (dv.Tag.contains("::"))
				{
					
					View vItem = mainLl.findViewWithTag(dv.Tag);
					// For related-field spinners, the selected index maps to
					// relationKeysLabels[0], and that key is stored in the field named by the
					// relation tag.
					int position= ((Spinner)vItem).getSelectedItemPosition();

					//get relation and target
					String[] sRelation = dv.Tag.split("::");
					
					Relation r = null;
					for (Relation r2 : app.getRelations())
					{
						if (r2.Tag.equals(sRelation[2]))
							r=r2;
					}
			    	//get the values into the dropdown
					String[][] relationKeysLabels = app.getAutoDropDownRelation(app.getElmtType(sRelation[0]),r.ColumnTarget, sRelation[1],true) ;

					if (position>= 0)
					e.getDataValueofElement(sRelation[2]).Value=relationKeysLabels[0][position];
				}
		}
		}}}
	Boolean saveOk;
		if (mandatoryItems)
		{
			// The toast tells the user why nothing was saved. The empty fields already show red
			// hints.
			Toast.makeText(this,app.getTranslation("INT_Mandatory_Items"),Toast.LENGTH_SHORT).show();
			saveOk=false;
		}
		//if all manditory dv ok
		else
		{
			if (e.isNew && addNew)
			{
				// For an element added from a relation, the origin element is taken from the
				// current list, and this.r is set to the relation named by TAGRELATIONFROM.
				Elmt eFrom = app.getElmtByIdPkeyFromCurrentList(etIdFrom, etTagFrom);
				for (Relation r2 : app.getRelations())
				{
					if (r2.Tag.equals(tagRelationFrom))
					{
						this.r=r2;
					}
				}
				//if the element from is the relation source, switch
					  if (r.Type==r.TYPE_IMPLICITE) 
					  {
					
					// When the new element is the source, it takes the key from the element it
					// came from; otherwise, on saving, it is created first and the other element
					// takes its key.
					if (e.Type.equals(r.ElmtTypeTagSource))
					{
						e.getDataValueofElement(r.ColumnSource).Value=eFrom.getDataValueofElement(r.ColumnTarget).Value;
					}
					else if (saveDb)
					{
						// saveDb is cleared after this create and the origin's save, so the
						// branches below do not store e a second time and no saved toast is shown.
						app.createElmt(e, true);
						eFrom.getDataValueofElement(r.ColumnSource).Value=e.getDataValueofElement(r.ColumnTarget).Value;
						app.saveElmt(eFrom, "ID",true);
						saveDb=false;
					}
					  
				}
				else
					{
					// Explicit relations use a link element of the relation's own type, holding
					// the source key in the field tagged source type plus relation and the target
					// key in the one tagged relation plus target type. A relation R between A and
					// B gives fields AR and RB.
					Elmt eRelation = new Elmt(app.getElmtType(r.Tag));
					// the new element is stored first, so the link row gets its key
					if (saveDb) app.createElmt(e, true);
					if (r.ElmtTypeTagSource.equals(e.Type))
					{
						
						eRelation.getDataValueofElement(r.ElmtTypeTagSource+r.Tag).Value=e.getDataValueofElement(r.ColumnSource).Value;
						eRelation.getDataValueofElement(r.Tag+r.ElmtTypeTagTarget).Value=eFrom.getDataValueofElement(r.ColumnTarget).Value;
						
					}
					else
					{
						eRelation.getDataValueofElement(r.ElmtTypeTagSource+r.Tag).Value=eFrom.getDataValueofElement(r.ColumnSource).Value;
						eRelation.getDataValueofElement(r.Tag+r.ElmtTypeTagTarget).Value=e.getDataValueofElement(r.ColumnTarget).Value;
						
					}
					 if (saveDb)
					app.createElmt(eRelation, true);
				}
				
			}
			
			    //if it is a relation reload the current tab
			if (onDisplayChange)
			 {
				 // When onDisplayChange is set, nothing is stored even with saveDb true; the
				 // element is made current again and the flag is cleared.
				 app.setCurrentElmt(e);
				 onDisplayChange=false;				 
			 }
			 else if (e.isNew && saveDb)
			 {
				//shared element type
				 if (app.getElmtType(e.Type).Type.equals("1"))
				 {
					 // A new element of a shared type is sent online by the SENDELEMENT task once
					 // a USER element exists. Without one, the user dialog is shown.
					 ElmtType eTUser= app.getElmtType("USER");
					
					//checking if an user has been set

					if (eTUser.currentElmts.size()==0)
					{
						generalInformation.displayUserDialog(ReportTab.this);
					}
					else
					{
						//send the element
						loadSharedElements loader = new loadSharedElements("SENDELEMENT");
						loader.execute("");
					}
				 }
				 else if (app.getElmtType(e.Type).tag.equals("USER"))
				 {
					 
					 //save config
					 new Custom(app, this,e);
					 // A new USER element is passed to Custom and the search screen opens; it is
					 // not stored through createElmt here.
					 Intent intent = new Intent(ReportTab.this,SearchTab.class);
					   startActivity(intent);		
				 }
				 else if (saveDb)
					 app.createElmt(e, true);
			 }
			 else if (saveDb)
				 app.saveElmt(e, "ID",true);
			 
			// The saved toast only appears when something was stored in this call.
			if (saveDb)
			Toast.makeText(this,app.getTranslation("INT_Saved"),Toast.LENGTH_SHORT).show();
		  
			//if modification on Datavalue has occured rebuild the report
			if (reBuildReport)
		  buildReport();
			saveOk=true;
		}
		// saveOk is only false when a mandatory field was empty.
		return saveOk;
     }
    
    // Menu click on the report
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, because its items depend on editing state, the
        // newness of the element and the fields on the form.
        menu.clear();

        onCreateOptionsMenu(menu);

        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	
    	// A locked app shows no items. Otherwise: save while editing, share for stored elements of
    	// types other than 0, edit and delete when not editing and the type allows creation, bulk
    	// scan and provider choice while editing a form with a scan field, plus send, and an
    	// export style choice when an export report exists and the type has more than two reports.
    	if (app.appSettings.Lock==false)
    	{
	    	//if is editable
	    	if (app.reportEditability &&  e.isEditable!=null && e.isEditable )
	    		menu.add(0, SAVE_ELMT, 0,app.getTranslation("INT_Save")).setIcon(android.R.drawable.ic_menu_save);
	       	if (e.isNew==false)
	       	{
	       		//Add Share if element type is not "0"
	       		if (eT.Type.equals("0")==false)
	       			menu.add(0, SHARED_ELMT, 0,app.getTranslation("INT_Shared")).setIcon(android.R.drawable.ic_menu_share);
	       		if (app.reportEditability)
	       		{}
	       		//not currently editing and element can be created    		
	       		else if (eT.CanCreateNew)
	       		{
	       			//add Edit element
	    			menu.add(0, EDIT_ELMT, 0,app.getTranslation("INT_Edit")).setIcon(android.R.drawable.ic_menu_edit);
	    			//delete element
	       		    menu.add(0, DELETE_ELMT, 0,app.getTranslation("INT_Delete")).setIcon(android.R.drawable.ic_menu_delete);
	       		}

	       	}
	    	if (app.reportEditability)
	    	{
	    		if (displayBulkScan)
	    		{
	    			if (eT.BulkScanDV.equals("")==false)
	    				menu.add(0, BULK_SCAN, 0,app.getTranslation("INT_Bulk_Scan")).setIcon(R.drawable.ic_menu_bulk_scan);
	    			menu.add(0, SELECT_PROVIDER, 0,app.getTranslation("INT_Select_Provider")).setIcon(android.R.drawable.ic_input_get);
	    		}
	    	}
	    		menu.add(0, EXPORT_ELMT, 0,app.getTranslation("INT_Send")).setIcon(android.R.drawable.ic_menu_send);
	    		//check if there is export style
	    		if (ElmtType.getReportDefinition("RF_"+eT.tag+"_EXPORT", eT)!=null  && eT.lReports.size()>2)
	    			menu.add(0, CHOOSE_REPORT_EXPORT, 0,app.getTranslation("INT_Export_Style")).setIcon(android.R.drawable.ic_menu_gallery);
	    		
	    		if (app.getString(R.string.app_name).contains("Recipe"))
	    		{
	    			menu.add(0, SEND_TO_MY_CADDIE, 0,app.getTranslation("INT_Send_to_My_Caddie")).setIcon(android.R.drawable.ic_menu_send);
	    		}
    	}
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled=true;
        switch (item.getItemId()) {
        case SHARED_ELMT:
   			
    		//init to sent and read element
    		if (app.isOnline())
    		{
    			// Sharing needs a network and a USER element. The SENDELEMENT task sends e along
    			// with the first USER element, then closes the dialog.
    			ElmtType eTUser= app.getElmtType("USER");
    		
    			if (eTUser.currentElmts.size()==0)
    			{
    				generalInformation.displayUserDialog(ReportTab.this);
    			}
    			else
    			{
    				CustomizeDialog cm = new CustomizeDialog(ReportTab.this,app.getTranslation("INT_Loading"),app);	
    				cm.addProgressBar();
    				cm.show();
    				loadSharedElements loader = new loadSharedElements(null,cm, "SENDELEMENT");
        			loader.execute("");
    			}
    		}
    		else
    			Toast.makeText(this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();	
    		break;
	
    case DELETE_ELMT:
    		
			// Delete asks for confirmation, then removes the element and closes the screen.
			final CustomizeDialog dmDelete = new CustomizeDialog(ReportTab.this,"  "+ app.getTranslation("INT_Delete")+"  ",app);
			final Button delete = dmDelete.addButton(app.getTranslation("INT_Delete"));
			delete.setOnClickListener(new View.OnClickListener() {
		           @Override
		           public void onClick(View v) {
		        	   app.deleteElmt(e);
		        	   dmDelete.cancel();
		        	   finish();
		           }
		       });	

			dmDelete.addButton(app.getTranslation("INT_Cancel"),"CANCEL");
			dmDelete.show();	   
    		break;
    		
    	case SAVE_ELMT:
    		SaveElement(true,true);
    		break;
    	case EDIT_ELMT:
    				// Edit only turns editing on and rebuilds; the header button keeps its icon
    				// until the next build reads it.
    				app.reportEditability=true;
			        buildReport();
    		break;
    		
    		
    	case BULK_SCAN:
    		// Same quantity-label lookup as in onCreate; the scan result then follows the bulk
    		// path in onActivityResult.
    		bulkScan = true;
    		
    			//Get the target dv
    			if (eT.BulkScanDV.contains("::"))
    			{
    				String[] dvRelation=eT.BulkScanDV.split("::");
    				generalInformation.displayBulkScanDialog(this,app.getElmtType(dvRelation[0]).getDataValue(dvRelation[1]).Label);
    				
    			}
    			else
    				generalInformation.displayBulkScanDialog(this,e.getDataValueofElement(eT.BulkScanDV).Label);

    		break;
    	case SELECT_PROVIDER:
    		generalInformation.DisplaySelectProvider(this,e);
    		break;
    	case EXPORT_ELMT:
    		Export ex = new Export(app, this);
    		ex.sendElmtByEmail(e);
    		break;
    		
    	case CHOOSE_REPORT_EXPORT:
    		//Enable extra field for choosing the report layout    		
    			final CustomizeDialog dmExportReport = new CustomizeDialog(this,"  "+ app.getTranslation("INT_Export_Style")+"  ",app);
    			// Lists the reports whose tag contains RF_ plus the type plus _EXPORT, preselects
    			// the type's DefaultExportReport, and stores the choice on the type through
    			// saveFDD.
    			List<String> ls = new ArrayList<String>();
    			final List<String> lsTag = new ArrayList<String>();
    			for (ReportDefinition rD : eT.lReports)
    			{
    				if (rD.Tag.contains("RF_"+e.Type+"_EXPORT"))
    				{
    					lsTag.add(rD.Tag);
    					ls.add(app.getTranslation(rD.Tag));
    				}
    			}
    		    final Spinner sER = dmExportReport.addSpinner(ls, String.valueOf(lsTag.indexOf(eT.DefaultExportReport)));
    			final Button SaveER = dmExportReport.addButton(app.getTranslation("INT_Save"));
    			SaveER.setOnClickListener(new 	View.OnClickListener() {
					
    				public void onClick(View v) {
    					//Save value 
    					eT.DefaultExportReport=lsTag.get(sER.getSelectedItemPosition());
    					app.saveFDD(eT.lDV,eT);
    					dmExportReport.cancel();
    				}});
    			dmExportReport.addButton(app.getTranslation("INT_Cancel"),"CANCEL");
			   			
    			dmExportReport.show();
    			break;
    
    	case SEND_TO_MY_CADDIE:
    			String ingredients;
    			// Reads the INGREDIENT field as an EditText while editing and as a TextView
    			// otherwise, matching what buildReport drew.
    			View vItem =  mainLl.findViewWithTag("INGREDIENT");
    			if (app.reportEditability)
    			{
    				ingredients = ((EditText)vItem).getText().toString();
    			}
    			else
    				ingredients= ((TextView)vItem).getText().toString();
    			
    			// The text is split into lines, or on "-" when there is a single line, so "a-b"
    			// gives two entries. Each non-empty piece becomes a PRODUCT row inserted into
    			// whichever of two companion content providers isCallable finds, or both. If
    			// neither is found, an install dialog is shown and break ends the loop. Errors are
    			// ignored.
    			String[] ingredient = ingredients.split("\n");
    			
    			//if there is only one line
    			if (ingredient.length==1)
					ingredient = ingredients.split("-");
    			
				for (String ing : ingredient)
				{
					if (ing.trim().equals("")==false)
					{
						ContentValues values = new ContentValues();
						values.put("ET","PRODUCT");
						values.put("NAME", ing);
						try{
							if (generalInformation.isCallable("com.minelix.framework.caddie") &&  generalInformation.isCallable("com.minelix.framework.caddiefree") )
							{
								getContentResolver().insert(Uri.parse("content://com.minelix.framework.caddie"), values);
								getContentResolver().insert(Uri.parse("content://com.minelix.framework.caddiefree"), values);
							}
							else if (generalInformation.isCallable("com.minelix.framework.caddie") )
							{
								getContentResolver().insert(Uri.parse("content://com.minelix.framework.caddie"), values);
									}
							else if (generalInformation.isCallable("com.minelix.framework.caddiefree") )
								{
									getContentResolver().insert(Uri.parse("content://com.minelix.framework.caddiefree"), values);
									}
							else
							{
								CustomizeDialog cd= new CustomizeDialog(this, app.getTranslation("CP_MYCADDIE"),app);
								cd.setBody(app.getTranslation("INT_Missing_App"));
								Button bInstall = cd.addButton("Install");
								bInstall.setOnClickListener(new 	View.OnClickListener() {

									public void onClick(View v) {
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(Uri.parse("market://details?id=com.minelix.framework.caddiefree"));
									    startActivity(intent);						    	
									}});
							
								cd.addButton("Cancel","CANCEL");
								cd.show();
								break;
							}
						}catch(Exception e)
						{}
					}
				}
    		break;
    	default:
    		handled=false;
        }
        return handled;
    }

    
	
	private void getAddNewAddExistingAction(String relationTag,SectionDefinition sF)
	{
		//when selecting an item in the list, open the responsive report

		clickOnSectionItem=true;
		
		//If it is possible to select
		if (sF.AddExisting && sF.AddNew )
		{
			// When both adding options are allowed, a two-choice dialog asks which; otherwise the
			// one allowed runs directly. clickOnSectionItem is set first, so a save on leaving
			// goes to the database.
			final CharSequence[] items = { "Add New" , "Add Existing" };
		
			
			AlertDialog.Builder adb = new AlertDialog.Builder(ReportTab.this);
			adb.setTitle("Select category");
			adb.setItems(items, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int item) {
		        	   if (item==0)
					    {
		        		  addNew(relationTag,sF.ReportTag);
					    }
		        	   if (item==1)
					   {
		        		   addExisting(relationTag);
						}
						 	}
				 });
			adb.show();
		}
		
		else if (sF.AddNew)
			addNew(relationTag,sF.ReportTag);
		
		else if (sF.AddExisting)
			addExisting(relationTag);
	}
	/**
	 * Add Existing element
	 * select existing element
	 */
	private void addExisting(String relationTag) {
		
		//intent to go to new activity
	    final Intent intent;
	    // The target type is the other end of the relation from the current type; both relation
	    // kinds use the same rule, so a relation from A to B, opened from A, targets B.
	    String targetElmtTypeTag = "";
		
		Relation r = null;
				
		//get relation in order to decide what kind of search is done
		for (Relation r2 : app.getRelations())
		{
			if (r2.Tag.equals(relationTag))	
			{
				r=r2;
			
				//source of target
				if (r2.Type==r2.TYPE_IMPLICITE)
				{
					if (r2.ElmtTypeTagSource.equals(e.Type))
						targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagTarget).tag;
					else
						targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagSource).tag;
												
				}
				else
				{
				
					if (r2.ElmtTypeTagSource.equals(e.Type))
						targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagTarget).tag;
					else
						targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagSource).tag;
					
				}
			}
		}
		
		if (targetElmtTypeTag.equals("USER"))
		{
			// USER targets open the search screen and need a USER element to exist first. Other
			// targets open ElementList in pick mode.
			if (app.getElmtType("USER").currentElmts.size()==0)
    		generalInformation.displayUserDialog(ReportTab.this);
    	else
    	{	
    		
    		app.ac2 = this;
    	
    		intent = new Intent(ReportTab.this, SearchActivity.class );
			
			
			intent.putExtra("ETTAG", targetElmtTypeTag);
			intent.putExtra("ELMTTTAG", targetElmtTypeTag);
			intent.putExtra("ADDEXISTINGELMT", "");
			intent.putExtra("ELMTTTAGFROM", e.Type);
			// If e has no ID yet, it takes the value getLastId returns for its table, so the
			// picked element can be linked to it.
			if (e.getDataValueofElement("ID").Value==null)
				e.getDataValueofElement("ID").Value=String.valueOf(app.getLastId(app.getElmtType(e.Type).tblName));							
			intent.putExtra("ELMTIDFROM", e.getDataValueofElement("ID").Value);
			intent.putExtra("TAGRELATIONFROM",relationTag);
			intent.putExtra("TAGRELATION", r.Tag);
			startActivity(intent);
    	}
		}
		else
		{
		//run list activity
		intent = new Intent(ReportTab.this, ElementList.class );
		intent.putExtra("ELMTTTAG", targetElmtTypeTag);
		intent.putExtra("ADDEXISTINGELMT", "");//the list is used to pick an existing item
		intent.putExtra("ELMTTTAGFROM", e.Type);//to know where we came from
		if (e.getDataValueofElement("ID").Value==null)
			e.getDataValueofElement("ID").Value=String.valueOf(app.getLastId(app.getElmtType(e.Type).tblName));
				
		intent.putExtra("ELMTIDFROM", e.getDataValueofElement("ID").Value); 
		intent.putExtra("TAGRELATIONFROM",relationTag);
		intent.putExtra("TAGRELATION", r.Tag);
		
		startActivity(intent);
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		  // Queries the media DATA column and returns the first row's value as the file path.
		  String[] proj = { MediaStore.Images.Media.DATA };
		  // Without a cursor, the URI's decoded path is used as the file path.
		  Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		  String path="";
		  if (cursor!=null)
		  {
			  int column_index = cursor
			    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path=cursor.getString(column_index); 
		  }
		  else
		  {
			  path=contentUri.getPath();  
		  }
		  return  path;
		} 

private void addNew(String relationTag,String reportTag)
{
	// Finds the relation and the type at its other end, the same way addExisting does, then makes
	// a blank element of that type.
	String targetElmtTypeTag = "";
	Relation r = null;
		
		for (Relation r2 : app.getRelations())
	{
		if (r2.Tag.equals(relationTag))
		{
			r=r2;
			if (r2.Type==r2.TYPE_IMPLICITE)
			{
				if (r2.ElmtTypeTagSource.equals(e.Type))
				{
					targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagTarget).tag;
				}
				else
				{
					targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagSource).tag;
				}
			}	
			else
			{
				if (r2.ElmtTypeTagSource.equals(e.Type))
				{
					targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagTarget).tag;
				}
				else
				{
					targetElmtTypeTag = app.getElmtType(r2.ElmtTypeTagSource).tag;
				}
				
			}
		}
	}
	
	// For implicit relations where the new element is the source, its source column gets the
	// current element's target column value, linking it before it is stored.
	Elmt newE = new Elmt(app.getElmtType(targetElmtTypeTag));
	
	//link the new element to the current one
	if (r.Type==r.TYPE_IMPLICITE && r.ElmtTypeTagSource.equals(targetElmtTypeTag))
		newE.getDataValueofElement(r.ColumnSource).Value=e.getDataValueofElement(r.ColumnTarget).Value;
	
	app.setCurrentElmt(newE);

	
	Intent intent = new Intent(ReportTab.this, ReportTab.class);
	// The new screen reads ADDNEW and the FROM extras in onCreate and links the two elements on
	// save.
	intent.putExtra("ADDNEW", "");
	
	intent.putExtra("ELMTTTAGFROM", e.Type);
	
	intent.putExtra("REPORT_TAG",reportTag);
	
	if (e.getDataValueofElement("ID").Value==null)
		e.getDataValueofElement("ID").Value=String.valueOf(app.getLastId(app.getElmtType(e.Type).tblName));
	
		intent.putExtra("ELMTIDFROM", e.getDataValueofElement("ID").Value);
		
	intent.putExtra("TAGRELATIONFROM",relationTag);
	
	intent.putExtra("TAGRELATION", r.Tag);

	startActivity(intent);
	
}

//Create scan icon, adjust bounds to set layoutparams --> size of icons
private View displayScanImage(DataValue dvToDisplay)
{
	//create image View 
	ImageView scanImage  = new ImageView(this);
	// Scan icon tagged with the field tag; while editing, a tap records the tag in dvTag and
	// starts a scan.
	scanImage.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	scanImage .setScaleType(ScaleType.MATRIX);		
	scanImage .setAdjustViewBounds(true);
	scanImage.setTag(dvToDisplay.Tag);
	scanImage .setBackgroundResource(R.drawable.icon_scanner);
	scanImage .setMinimumHeight(70);
	scanImage .setMinimumWidth(70);
	
	//scan only when editable
	if (app.reportEditability)
	{
		scanImage.setOnClickListener(new 	View.OnClickListener() {
			
			public void onClick(View v) {
			
			dvTag = scanImage.getTag().toString();
			//start scan
			generalInformation.onBtnScan(ReportTab.this);
			}});
	}
	return scanImage;
}

//display the barcode with the EAN font, or a scan icon for other codes
private View displayCodeBar(DataValue dvToDisplay) {
	
	View t = null;

		  // Numeric codes of 13 or 14 digits are drawn as text in an EAN font through
		  // EAN13CodeBuilder. A 14-digit value keeps digits 2 to 14, and that shortened value is
		  // written into the field itself. Other non-empty values show the scan-ok icon.
		  if (DataValue.isNumeric(dvToDisplay.Value) && (dvToDisplay.Value.length()==13 ||dvToDisplay.Value.length()==14))
		  {
			//drop the leading digit of 14 digit codes
			if (dvToDisplay.Value.length()==14)
				dvToDisplay.Value=dvToDisplay.Value.substring(1, 14);
			t = new TextView(this);
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/EanP72Tt Normal.Ttf");
			((TextView)t).setTypeface(font);
			EAN13CodeBuilder  bb = new EAN13CodeBuilder(dvToDisplay.Value);
			((TextView)t).setText(bb.getCode());
			
			((TextView)t).setTextSize(80);
			t.setTag(dvToDisplay.Tag);
			((TextView)t).setTextColor(Color.BLACK);
			((TextView)t).setGravity(android.view.Gravity.CENTER_HORIZONTAL);
			
			t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1));
		   }
		   else if (dvToDisplay.Value.equals("")==false)
		   {
				t = new ImageView(this);
				t.setLayoutParams(new Gallery.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				((ImageView)t).setScaleType(ScaleType.MATRIX);		
				((ImageView)t).setAdjustViewBounds(true);
				t.setTag(dvToDisplay.Tag);
				t.setBackgroundResource(R.drawable.icon_scannerok);
				t.setMinimumHeight(70);
				t.setMinimumWidth(70);
				
			}
		   // t2 is a final copy of the view, so the click handler can read its tag.
		   final View t2 = t;
		  //Possible to change scan when editable
			if (app.reportEditability && dvToDisplay.AllowOwnData )
			{
					
				// While editing a field that accepts own data, a tap rescans into this field.
				t.setOnClickListener(new 	View.OnClickListener() {
		        	
					public void onClick(View v) {
	
	        		dvTag = t2.getTag().toString();
	        		generalInformation.onBtnScan(ReportTab.this);
				}});
				
			}
			else
			{
	     		t.setOnClickListener(new 	View.OnClickListener() {
	     				
	        	// Read-only taps: 13 digits open the image screen with SCAN; 8 digits ask the
	        	// zxing encoder for EAN_8; other numbers ask for UPC_A; and non-numbers ask for
	        	// text.
	        	public void onClick(View v) {
	        		//display or encode the code
	        		 if (DataValue.isNumeric(dvToDisplay.Value) && dvToDisplay.Value.length()==13)
				    	   {
				    		   	Intent intent = new Intent(ReportTab.this, DisplayImageActivity.class);
	            				intent.putExtra("SCAN",dvToDisplay.Value);
	        		    		startActivity(intent);
				    	   }
	        		 else if (DataValue.isNumeric(dvToDisplay.Value) && dvToDisplay.Value.length()==8)
				    	   {
	        				 Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
	        		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		intent.putExtra("ENCODE_FORMAT", "EAN_8");
	        		    		intent.putExtra("ENCODE_DATA", dvToDisplay.Value);
	        		    		startActivity(intent);
				    	   }
	        		 else if (DataValue.isNumeric(dvToDisplay.Value))
				    	   {
	        				 Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
	        		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		intent.putExtra("ENCODE_FORMAT", "UPC_A");
	        		    		intent.putExtra("ENCODE_DATA", dvToDisplay.Value);
	        		    		startActivity(intent);
				    	   }
				       	else
				    	   {
				       		 Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
	        		    		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		    		intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
	        		    		intent.putExtra("ENCODE_DATA", dvToDisplay.Value);
	        		    		startActivity(intent);
				    	   
				    	   }
	        				
						}
					});	
		}
		
		return t;
	}


//dialog asking the quantity of the scanned product
private void displayBulkScanDialog(final Elmt eQuantity, final DataValue dv)
{
		// The default quantity is 1 for scan options 0 and 2, and -1 otherwise. The quantity box
		// is found by its translated label, which the dialog uses as its tag.
		CustomizeDialog cm = new CustomizeDialog(this,"     "+app.getTranslation("INT_Next_Product")+"     ",app);	        		

		//define default quantity
		if (app.scanOption.option ==0 || app.scanOption.option ==2)
			cm.addNumericItem(app.getTranslation(dv.Label), "1");
		else
			cm.addNumericItem(app.getTranslation(dv.Label), "-1");
				
		cm.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new 	View.OnClickListener() {

			// Cancel ends bulk mode, stores the quantity and rebuilds the form.
			public void onClick(View v) {
					//save the quantity
				bulkScan = false;
				saveQuantity(eQuantity,((EditText)cm.mainLL.findViewWithTag(app.getTranslation(dv.Label))).getText().toString(),dv.Tag);
				buildReport();
				cm.cancel();
				
			}
		});
		
		cm.addButton(app.getTranslation("INT_Next")).setOnClickListener(new 	View.OnClickListener() {

			// Next stores the quantity, then replaces e with a blank element of the type, so the
			// next scan makes a new element, and starts the scanner again.
			public void onClick(View v) {
				//scanned quantity
				saveQuantity(eQuantity,((EditText)cm.mainLL.findViewWithTag(app.getTranslation(dv.Label))).getText().toString(),dv.Tag);
				//reset e to prevent reinsertion of same data
				e = new Elmt(eT);
				app.setCurrentElmt(e);
				//scan the next product
				generalInformation.onBtnScan(ReportTab.this);
				buildReport();
				cm.cancel();
				
			}
		});
							       	
		cm.show();	
}

//eQuantity is the element holding the quantity, dvTagQuantity the tag of the quantity dv
private void saveQuantity(Elmt eQuantity,String quantity,String dvTagQuantity)
{

	//quantity
	if (eQuantity.getDataValueofElement(dvTagQuantity).Value==null  || eQuantity.getDataValueofElement(dvTagQuantity).Value.equals(""))
		eQuantity.getDataValueofElement(dvTagQuantity).Value =quantity;
	else if (!quantity.equals(""))
		eQuantity.getDataValueofElement(dvTagQuantity).Value =String.valueOf(Double.parseDouble(eQuantity.getDataValueofElement(dvTagQuantity).Value) + Double.parseDouble(quantity));
	// An empty quantity field takes the typed text. Otherwise the typed number is added as a
	// double, so 3 and 2 give 5.0, and empty typed text leaves the field alone. The element is
	// then stored.
	app.saveElmt(eQuantity,"ID",true);
	//if true send a notification
	if (app.appSettings.DisplayQuantityNotification)
	{
		// The field checked for low stock is BulkScanDV on e or, for type::field forms, the field
		// of e whose Formula equals BulkScanDV. After the formula step, a value at or below the
		// setting raises a notification with the launcher name as title and the IdentificationMask
		// field as text.
		DataValue dvNotification=e.getDataValueofElement(eT.BulkScanDV);
    	//if it is a relation
    	if (eT.BulkScanDV.contains("::"))
    	{
    		for (DataValue dv : eT.lDV)
    		{
    			if (dv.Formula.equals(eT.BulkScanDV))
    			{
    				dvNotification=e.getDataValueofElement(dv.Tag);
    				break;
    			}
    		}
    	}
    	
    	dvNotification = Calculator.calculateDVFormula(dvNotification, e, eT, app);
		if (Double.parseDouble(dvNotification.Value)<=app.appSettings.DisplayQuantityNotificationValue)
		{
			FWNotification.CreateNotification(this, e, String.valueOf(app.getText(R.string.app_name_laucher)),e.getDataValueofElement(eT.IdentificationMask).Value,app.getTranslation(dvNotification.Label)+app.getTranslation("INT_Is_Low"));
			
		}
		
	}
}

public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}

//receives the current location and fills the Google map values
private MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
	  @Override
	  public void gotLocation(Location location) {
		 // Fills every Google map field of the element that has a view; both the text and the
		 // value become latitude,longitude in decimal degrees, so 48.85 and 2.35 give
		 // "48.85,2.35".
		 if (location != null) 
		 {

			for (DataValue dvLocation : e.Attributes)
			{
				if (dvLocation.Type==DataValue.DVGoogle_Map)
				{
					View vItem =  mainLl.findViewWithTag(dvLocation.Tag);
					TextView tvLocation = (TextView) vItem;
					if (tvLocation != null) {
						Location.convert(location.getLongitude(), Location.FORMAT_SECONDS);
						Location.convert(location.getLatitude(), Location.FORMAT_SECONDS);
						tvLocation.setText(location.getLatitude()+","+location.getLongitude());
						dvLocation.Value=location.getLatitude()+","+location.getLongitude();
					}
				}
			}
		}
	      return;
	  }
};

/*loadSharedElements is AsyncTask to load image and elements 
 */
public class loadSharedElements extends AsyncTask<String, Integer, Integer> 
{
	/**
	 * type selects the job. The caller sets relation and section for relation jobs and providerTag
	 * for per-provider scans before execute.
	 */
	private List<Elmt> lE = new ArrayList<Elmt>();
	private String type;
	private DataValue dv;
	private LinearLayout layoutItem;
	private CustomizeDialog cm;
	private Elmt eSynch;
	public String providerTag;
	public Relation relation;
	public SectionDefinition section;

	/*constructor for loaded
	 * @param dv : DataValue to load
	 * @param ll : layout to display the results
	 */
    public loadSharedElements(DataValue dv,LinearLayout ll,String type){
        this.dv =dv;
        layoutItem = ll;
        this.type=type;
    }
    /*constructor for loaded
	 * @param e : Elmt where the image is loaded
	 * @param dv : DataValue to load
	 * @param ll : layout to display the results
	 */
    public loadSharedElements(Elmt e ,DataValue dv,LinearLayout ll,String type){
        // eSynch is the element the online image path is written into and stored with.
        this.dv =dv;
        layoutItem = ll;
        this.type=type;
        eSynch=e;
    }
    
    //dv : datavalue containing the results from the scan
    //cm : CustomDialog displaying the loader
    public loadSharedElements(DataValue dv,CustomizeDialog cm,String type){
        this.dv =dv;
        this.cm=cm;
        this.type=type;
    }
    //type : load data following this type (SENDELEMENT)
    public loadSharedElements(String type){
        this.type =type;
    }
      
     @Override
    protected Integer doInBackground(String... params) {

				
		// SCAN picks the provider by providerTag, or the preferred one when none is set. The
		// search field whose Attribute equals the scanned field puts its OnlineRequest before the
		// code, so a request isbn: with code 123 gives isbn:123. Type 1 providers parse HTML from
		// Url plus request; others go through connectToGoogleAPI. Both return the element that
		// replaces e.
		if (type.equals("SCAN"))
		{
			//set the first provider tag to connect
			if (providerTag==null)
				providerTag = eT.PreferredProvider;
					
			Provider provider =null;
					
			for (Provider pp : eT.lProviders)
			{
				if (pp.Tag.equals(providerTag))
				{
					for (SearchField sf : pp.lSF)
					{
						if (sf.Attribute.equals(dv.Tag))
						{
							params[0]=sf.OnlineRequest+params[0];
							provider=pp;
						}
					}
				}
			}
	
			
			if (provider!=null)
			{
				if (provider.Type==1)
				{		
						String url = provider.Url+params[0];
						WebServiceConnection ws = new WebServiceConnection(ReportTab.this,null,app);
						e=ws.ParseHtml(e, url, eT.tag,provider.Tag);
				}
				else
				{
					WebServiceConnection wc = new WebServiceConnection(ReportTab.this,eT,app);
					e = wc.connectToGoogleAPI(params[0], e, eT,"0",providerTag);
				}
			}
		}
		else if (type.equals("IMAGE")) //if image load picture
		{
			
			// An http address is downloaded to a new local path, which becomes the field value.
			// Any other value is downloaded from the server as given.
			WebServiceConnection wc = new WebServiceConnection(ReportTab.this,eT,app);
			if (params[0].contains("http://"))
			{
				
				dv.Value=generalInformation.getImagePath(e);
				try {
					wc.downloadImageFromInternet(dv.Value, params[0]);
				} catch (URISyntaxException e) {
				}
			}
			else 
				wc.downloadImageFromServer(params[0]);
	
		}
		else if (type.equals("GOOGLEIMAGE")) //if image load picture
		{
			
			// The search text is read from the view tagged with GoogleImageDV, and the result
			// index comes from params[1]. On success the new path is written into field dvTag of
			// eSynch and stored; on any other result that field is cleared.
			WebServiceConnection wc = new WebServiceConnection(ReportTab.this,eT,app);
			String googleTag = eT.GoogleImageDV;
			EditText etSearchText = ((EditText)mainLl.findViewWithTag(googleTag));
			int result=0;
			String onlinePath;
			if (etSearchText!=null)
			{		
				String searchText = etSearchText.getText().toString();							
				String searchField= generalInformation.escapeHTML(searchText);
				onlinePath = wc.connectToGoogleImage(searchField,new Elmt(eT),eT,params[1]);						
				onlinePath = generalInformation.antiEscapeHTML(onlinePath);
				result=1;
				dv.Value=generalInformation.getImagePath(eSynch);
				try {
					result = wc.downloadImageFromInternet(dv.Value, onlinePath);
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}
			if (result==1)
			{
				eSynch.getDataValueofElement(dvTag).Value=dv.Value;
				app.saveElmt(eSynch,"ID",true);
			}
			else
				eSynch.getDataValueofElement(dvTag).Value="";
    	}
		
		else if (type.equals("RELATION")) //load related elements
		{
				
 			// params[0] is the request and params[1] the source type tag; matches are collected in
 			// lE for the post-execute step.
 			WebServiceConnection wc = new WebServiceConnection(ReportTab.this,app.getElmtType(params[1]),app);
 			wc.searchOnMysqlDv(params[0], null, lE);
            
		}
         else if (type.equals("SENDELEMENT")) //send the current element
 		{
             // Sends e with the first USER element as its owner.
             WebServiceConnection wc = new WebServiceConnection(ReportTab.this,app.getElmtType(e.Type),app);
             wc.Type=WebServiceConnection.SHARED;
             wc.sendToMysql(e,app.getElmtType("USER").currentElmts.get(0));
        	 
 		}
         else if (type.equals("EXPLICITE_RELATION"))
         {
        	 // Two steps: first the link elements whose source-type-plus-relation field equals e's
        	 // CAMELDROIDIDPKEY, then, for each link, the target element whose key equals the
        	 // link's relation-plus-target-type field. Any error leaves the results gathered so
        	 // far.
        	 Relation r = new Relation();
				//get relation and target
			
				for (Relation r2 : app.getRelations())
				{
					if (r2.Tag.equals(params[0]))
						r=r2;
				}
				
				try {
				
				WebServiceConnection wc = new WebServiceConnection(ReportTab.this,app.getElmtType(params[0]),app);
				
				String request = "<"+e.Type+r.Tag+">"+e.getDataValueofElement("CAMELDROIDIDPKEY").Value+"</"+e.Type+r.Tag+">";
				
				List<Elmt> lIntE = new ArrayList<Elmt>();
				
				wc.searchOnMysqlDv(request, null, lIntE);
				
				for (Elmt eRelation :lIntE)
				{
					request = "<CAMELDROIDIDPKEY>"+eRelation.getDataValueofElement(r.Tag+r.ElmtTypeTagTarget).Value+"</CAMELDROIDIDPKEY>";
					WebServiceConnection wc2 = new WebServiceConnection(ReportTab.this,app.getElmtType(r.ElmtTypeTagTarget),app);
					List<Elmt> lIntE2 = new ArrayList<Elmt>();
					wc2.searchOnMysqlDv(request, null, lIntE2);
								lE.addAll(lIntE2);

				}
				
				}catch (Exception e){}
         }
		  
		
       // The result value is not used; onPostExecute picks its work by type.
       return 1;
    } 

     

     @Override
    protected void onPreExecute() {
    	 super.onPreExecute();
    }

     @Override
    protected void onPostExecute(Integer result) {
    	 // With ALL, each finished task counts up until the count reaches the provider list size
    	 // minus 2, then resets and closes the dialog. With 4 entries, one of them ALL, three
    	 // tasks run and the third closes it.
    	 if (type.equals("SCAN")) 
		 {	 
    		 if (eT.PreferredProvider.equals("ALL") && nbrProviders != eT.lProviders.size()-2 )
    		 {
    			nbrProviders +=1;
    			buildReport();
    		 }
    		 else
    		 {
    			 nbrProviders=0;
    			 buildReport();
    			 if (cm!=null)
    				 cm.dismiss();
    		 }
			// In bulk mode, the element returned by the provider is stored as well.
			if (bulkScan)
			{
				app.saveElmt(e,"ID",true);
				}
		}
		else if (type.equals("IMAGE")) //Image
		{
			// The row is emptied, the element with its new photo path is stored, and the photo is
			// drawn again.
			layoutItem.removeAllViews();				
			app.saveElmt(e,"ID", true);
			displayPhoto(dv,layoutItem);

		}
		else if (type.equals("GOOGLEIMAGE")) //Image
		{
			
			// The task has already stored the element, so the row is just emptied and redrawn.
			layoutItem.removeAllViews();	
			displayPhoto(dv,layoutItem);

		}
		else if (type.equals("RELATION") || type.equals("EXPLICITE_RELATION")) //relation
		{

			layoutItem.removeView(layoutItem.findViewWithTag("PROGRESSBAR"));
			// Relation results are shown in the relation's own layout, in place of its progress bar.
			displaySectionRelation(lE, layoutItem, relation, section);
		}
		else if (type.equals("SENDELEMENT")) //element sent
		{
			// The dialog is only present when the share menu started the task, so it is checked
			// before dismissing.
			if (cm!=null)
				cm.dismiss();
			Toast.makeText(ReportTab.this, app.getTranslation("INT_Element_Loaded"), Toast.LENGTH_SHORT).show();
		}
    	 
    	 cancel(true);
    }
    
 

	@Override
	protected void onProgressUpdate(Integer... values) {
	}
	
	
}

}
