/*
 * Builds the search and browse screen: a "last added" shortcut section, expert-search buttons, a
 * grid of specific-search buttons and one list button per element type, all created in code inside
 * a scroll view. onCreate prepares the shared application state and header, then buildReport adds
 * every section below the header; getOnRestart later strips those sections and calls buildReport
 * again so they reflect changed data. The search buttons all end in loadResultofSearch, which
 * opens one element in ReportTab, a list in ElementList, or shows a no-result toast. The fields
 * ScanEtTag and ScanAttributes carry the chosen search field from a scan button to
 * onActivityResult, and the loadSharedElements task fills the shortcut section once the server
 * list arrives.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.administration.AdminElementType;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.SearchField;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class SearchTab extends Activity  {
	
	/**
	 * Menu item id for the cash register entry; onOptionsItemSelected matches on it and simply
	 * finishes this activity.
	 */
	private static final int GOTOCASHREGISTER = 6;
	private GeneralInformation generalInformation;
	private FrameWorkApplication app;
	private LinearLayout mainLl;
	/**
	 * Set by a scan button just before the scanner starts, and read in onActivityResult to know
	 * which element type to search.
	 */
	private String ScanEtTag;
	/**
	 * Attribute tag of the scan search field; when it is still null at scan result time,
	 * onActivityResult only shows a retry toast for the attribute lookup.
	 */
	private String ScanAttributes;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application object holds the shared element types, settings and translations that
        // every later step reads.
        app = ((FrameWorkApplication) getApplication());
        generalInformation = app.gI;
        
        // Setup activity and load tables to variables. 
        if (app.appSettings.DefaultActivity.equals(this.getLocalClassName())) {
        	// As the configured default activity, this screen becomes the application's activity
        	// reference and triggers the automatic synch; otherwise it only takes that role when
        	// no activity holds it yet.
        	app.ac = this;       	
    		app.gI.AutoSynch(this);  
        } else {
        	if (app.ac == null) {
        	app.ac = this;
        	}
        }
        
        // Element types not loaded yet: load them, start a fresh copy of this activity and finish
        // this one; finish() does not return early, so the rest of onCreate still runs on the
        // loaded types.
        if (app.getElmtTypes()==null) {      	
        	app.loadElmtTypes();
        	Intent intent = new Intent(this, SearchTab.class);
        	startActivity(intent);
        	finish();
        }
        
        ScrollView mainSv = new ScrollView(this);

	    // Get background and header
        generalInformation.getBackground(mainSv);
        mainLl = new LinearLayout(this);
        mainSv.addView(mainLl);
        mainLl.setOrientation(LinearLayout.VERTICAL);
        
        // The header gets the "HOME" marker when this is the default activity and "MANAGER"
        // otherwise.
        if (app.appSettings.DefaultActivity.equals(this.getLocalClassName()))
        	mainLl.addView(generalInformation.getHeader(this, getString(R.string.app_name_laucher),"HOME", null));
        else
        	mainLl.addView(generalInformation.getHeader(this, getString(R.string.app_name_laucher),"MANAGER", null));
	    setContentView(mainSv);	
	    
	 // Call buildreport to populate it
	    buildReport();
	    
	    
	}
	
	/**
	 * Adds every section below the header, in order: shortcut section, expert-search buttons,
	 * specific-search rows, then the list buttons; getOnRestart relies on the header being child 0
	 * so it can drop all of these and call this again.
	 */
	private void buildReport() {
		
		// Adds the shortcut section showing the last added element.
	    if (app.getElmtTypes().size()>1)
	    	mainLl.addView(getSection());
	    
	    //Create Expert Search Button
	    
	    LinearLayout llExpertSearch = new LinearLayout(this);
	    llExpertSearch.setOrientation(LinearLayout.VERTICAL);
	    llExpertSearch.setPadding(10, 30, 10, 10);
	    mainLl.addView(llExpertSearch);
	    
	    // One expert-search button per tag in ListExpertSearch; each opens SearchActivity with
	    // that type's tag under the extra "ETTAG".
	    for (final String sEt : app.MenuDefault.ListExpertSearch ){
	    	
	    	NewCustomButton bExpertSearch = new NewCustomButton(this,app);
	    	bExpertSearch.setBitmap(android.R.drawable.ic_menu_search);
	    	bExpertSearch.setText(app.getTranslation("INT_Expert_Search"));
	    	bExpertSearch.setLayoutParams(new LinearLayout
	    			.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
	    	llExpertSearch.addView(bExpertSearch);
			bExpertSearch.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v){
					Intent intentSearch = new Intent(SearchTab.this, SearchActivity.class);
					intentSearch.putExtra("ETTAG",app.getElmtType(sEt).tag);
					startActivity(intentSearch);					
				}
			});
	    }			
		    
	    //Create Specific Search Button
	    if (app.MenuDefault.ListSearchField.size()!=0){
	    	
		    final LinearLayout llSpecificSearch = new LinearLayout(this);
		    llSpecificSearch.setOrientation(LinearLayout.VERTICAL);
		    mainLl.addView(llSpecificSearch);
		    

		    TextView tvSpecificSearch = new TextView(this);
		    tvSpecificSearch.setTextColor(Color.BLACK);
		    tvSpecificSearch.setText(app.getTranslation("INT_Specific_Search"));
		    tvSpecificSearch.setPadding(20,10,10,0);
		    llSpecificSearch.addView(tvSpecificSearch);
		    
		    LinearLayout llSearchField = new LinearLayout(this);
		    llSpecificSearch.addView(llSearchField);
		    llSearchField.setPadding(10,0,10,0);
		    llSearchField.setOrientation(LinearLayout.HORIZONTAL);
		    int pos = 0;
		    
	    	// Field positions 0 and 1 share the first row; at position 2 a second row is started
	    	// and every later field joins it, so five fields give rows of 2 and 3.
	    	for (final SearchField sf : app.MenuDefault.ListSearchField) {
	    		LinearLayout lLSearchFieldBody = new LinearLayout(this);
	    	    lLSearchFieldBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
	    	    
	    	    // Only the field at index 1 gets a one-pixel left padding, separating the two
	    	    // buttons of the first row.
	    	    if (app.MenuDefault.ListSearchField.indexOf(sf) == 1){
	    	    	lLSearchFieldBody.setPadding(1, 0, 0, 0);
	    	    }
	    	    DataValue matchedAttributes = new DataValue(); 
	    	    // Keeps the last attribute of the element type whose Tag equals the search field's
	    	    // attribute; with no match the default DataValue stays and decides which button
	    	    // branch below is taken.
	    	    for (DataValue sDv : app.getElmtType(sf.ElmtType).lDV){
		    		
		    		if (sf.Attribute.equals(sDv.Tag)){
	    				matchedAttributes = sDv;
	    			}
		    	}	
	    	    final DataValue searchAttributes = matchedAttributes;
	    	    
	    	    if (pos == 2){
	    	    	llSearchField = new LinearLayout(this);
	    	    	llSearchField.setOrientation(LinearLayout.HORIZONTAL);
	    	    	llSpecificSearch.addView(llSearchField);
	    	    	llSearchField.setPadding(10,0,10,0);
	    	    }
	    	    
	    	    llSearchField.addView(lLSearchFieldBody);
	    	    final NewCustomButton bSpecificSearch = new NewCustomButton(this,app);
		    	lLSearchFieldBody.addView(bSpecificSearch);
		    	bSpecificSearch.setLayoutParams(new LinearLayout
		    			.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
		    	
		    	// The button kind is chosen by the attribute name first ("MAPSHORTCUT", "RANDOM"),
		    	// then by the matched attribute's data type.
		    	if (sf.Attribute.equals("MAPSHORTCUT")) {
		    		bSpecificSearch.setBitmap(android.R.drawable.ic_menu_mapmode);
		    		bSpecificSearch.setText("Map");
		    		bSpecificSearch.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				Intent showMap = new Intent(SearchTab.this,ShowMap.class);
				    		// Starts the map screen with request code 10; onActivityResult only
				    		// acts on code 8, so its result is not handled here.
				    		startActivityForResult(showMap,10);
		    			}
		    		});
		    	} else if (sf.Attribute.equals("RANDOM")) {
		    		bSpecificSearch.setBitmap(R.drawable.ic_menu_cards);
		    		bSpecificSearch.setText("Random");
		    		bSpecificSearch.setOnClickListener(new OnClickListener() {
		    			@Override
	    				public void onClick(View v){
				    		// Passing the attribute "RANDOM" as the search value makes
				    		// loadResultofSearch take its random-pick branch instead of querying.
				    		loadResultofSearch(sf.ElmtType, null,null,sf.Attribute);    					
	    				}
		    		});
		    			  		    		
		    	} else if ((searchAttributes.Type == DataValue.DVScan)){
		    		bSpecificSearch.setBitmap(R.drawable.ic_menu_barcode);
			    	bSpecificSearch.setText(app.getTranslation(searchAttributes.Label));
		    		bSpecificSearch.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				// Remember the element type and attribute before scanning, because the
		    				// scan result arrives later in onActivityResult with no link to this
		    				// button.
		    				ScanEtTag = sf.ElmtType;
		    				ScanAttributes = sf.Attribute;
		    				generalInformation.onBtnScan(SearchTab.this);
		    			}
		    		});
		    	} else if ((searchAttributes.Type == DataValue.DVDate) ||
		    		   (searchAttributes.Type == DataValue.DVHour) ||
		    		   (searchAttributes.Type == DataValue.DVReminder)) {

		    		// Date, hour and reminder attributes get date-range buttons; the Condition
		    		// text is both the translated label and the view tag the click handler
		    		// searches on.
		    		if (sf.Condition.equals("INT_WEEK")){
	    				bSpecificSearch.setBitmap(android.R.drawable.ic_menu_week);
	    			} else {
	    				bSpecificSearch.setBitmap(android.R.drawable.ic_menu_day);
	    			}
		            bSpecificSearch.setText(app.getTranslation(sf.Condition));
		            bSpecificSearch.setTag(sf.Condition);
		            bSpecificSearch.setOnClickListener(new View.OnClickListener() {
		            	@Override
		            	public void onClick(View v) {
			    			String field = null;
			    			SearchField matchedSf = null;
			    			// The last search field whose Condition equals the button tag supplies
			    			// Direction, so fields sharing a Condition all use that last field's
			    			// Direction; field is set to this button's own Condition.
			    			for (SearchField candidateSf : app.MenuDefault.ListSearchField){
			    				if (candidateSf.Condition.equals(bSpecificSearch.getTag())){
			    					field = sf.Condition;
			    					matchedSf = candidateSf;
			    				}
			    			}
			    			// Week search: Direction "1" gives the date 7 days back, anything else
			    			// 8 days ahead; the date is formatted with the device date format and
			    			// then converted to SQL form.
			    			if (field.equals("INT_WEEK")){
			    				Calendar cal = Calendar.getInstance();
				    			if (matchedSf.Direction.equals("1")){
				    				cal.add(Calendar.DAY_OF_MONTH, -7);
				    			} else {
				    				 cal.add(Calendar.DAY_OF_MONTH, 8);
				    			}
				    			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SearchTab.this);
				    			field = DataValueDateTime.formatDateTimeToSql(SearchTab.this, dateFormat.format(cal.getTime()));
			    			} else {
				    			// Day search: Direction "0" is today, "1" yesterday and any other
				    			// value two days ahead.
				    			Calendar cal = Calendar.getInstance();
				    			if (matchedSf.Direction.equals("0")){
				    				cal.add(Calendar.DAY_OF_MONTH, 0);	    				
				    			} else if (matchedSf.Direction.equals("1")){
				    				 cal.add(Calendar.DAY_OF_MONTH, -1);
				    			} else {
				    				 cal.add(Calendar.DAY_OF_MONTH, 2);
				    			}
				    			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(SearchTab.this);
				    			field = DataValueDateTime.formatDateTimeToSql(SearchTab.this, dateFormat.format(cal.getTime()));
			    			}
			    			
			    			// Direction "0" or "1" compares with " > ?", others with " < ?"; e.g.
			    			// a week button with Direction "1" finds values later than seven days
			    			// ago, while Direction "2" on a day button finds values before the day
			    			// after tomorrow.
			    			String operator = " < ?";
			    			if (matchedSf.Direction.equals("0")){
			    				operator = " > ?";
			    			}
			    			if (matchedSf.Direction.equals("1")){
			    				operator = " > ?";
			    			}
			
							loadResultofSearch(sf.ElmtType, searchAttributes,operator,field);
						}
					});
		    	} else if ((searchAttributes.Type == DataValue.DVDrop_Down)){
		    		
		    		String[] array_spinner_dd = app.getDropDown(searchAttributes.DropDown);
		    		// Condition holds a drop-down index as text; e.g. "2" with three entries shows
		    		// the third label and searches with the third token, while an index past the
		    		// end removes the button; a non-numeric Condition throws from parseInt.
		    		if ( (array_spinner_dd!= null && array_spinner_dd.length > Integer.parseInt(sf.Condition)) ) {
			    		bSpecificSearch.setBitmap(android.R.drawable.ic_menu_search);
			    		List<String> ddTokens = app.getDropDownTokens(searchAttributes.DropDown);
			    		
			    		bSpecificSearch.setTag(ddTokens.get(Integer.parseInt(sf.Condition)));    		
			    				    	
				    	bSpecificSearch.setText(array_spinner_dd[Integer.parseInt(sf.Condition)]);
			    		bSpecificSearch.setOnClickListener(new OnClickListener() {
			    			@Override
			    			public void onClick(View v){
				    			// The token stored in the tag, not the shown label, is the value
				    			// searched with " = ?".
				    			String field = bSpecificSearch.getTag().toString();   			
			    				String operator = " = ?";
			    				loadResultofSearch(sf.ElmtType, searchAttributes,operator,field);
			    			}
			    		});
		    		} else {
		    			lLSearchFieldBody.removeView(bSpecificSearch);
		    		}
		    		
		    	} else {
		    		// Any other attribute type searches for an exact match of the field's
		    		// Condition value.
		    		bSpecificSearch.setText(app.getTranslation(searchAttributes.Label));
		    		bSpecificSearch.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v){
		    				String field = sf.Condition;    				
		    				String operator = " = ?";
		    				loadResultofSearch(sf.ElmtType, searchAttributes,operator,field);
		    			}
		    		});
		    	}
		    	pos++;
	    	}
	    }	
	    // Bottom block holding a title and one button per element type that opens its full list.
	    LinearLayout bottomBar = new LinearLayout(this);
	    bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
	    bottomBar.setGravity(Gravity.BOTTOM);
	    bottomBar.setOrientation(LinearLayout.VERTICAL);
	    mainLl.addView(bottomBar);
	    bottomBar.setPadding(10,0,10,0);
	    
	    LinearLayout bottomTitle = new LinearLayout(this);
	    bottomBar.addView(bottomTitle);
	    TextView bottomTv = new TextView(this);
	    bottomTv.setTextColor(Color.BLACK);
	    bottomTv.setText(app.getTranslation("INT_List_of"));
	    bottomTv.setPadding(10,10,0,0);
	    bottomTitle.addView(bottomTv);
	    
	    
	    
		for (final ElmtType eT : app.getElmtTypes() ){
			
			// A type is listed unless DefaultSearch is explicitly false; null counts as shown.
			if (!(eT.DefaultSearch != null && !eT.DefaultSearch)){
			
			LinearLayout lLList = new LinearLayout(this);
			lLList.setLayoutParams(new FrameLayout
	    			.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER));
			lLList.setPadding(0,0,0,1); 
			bottomBar.addView(lLList);
			
			//Add Lists button
		    NewCustomButton b = new NewCustomButton(this,app);
		    b.setBitmap(android.R.drawable.ic_menu_view);
		    b.setLayoutParams(new FrameLayout
	    			.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER));
		    b.setText(app.getTranslation("ENTITY_"+eT.tag));
		    
		
		    b.setOnClickListener(new OnClickListener() {
		    	@Override
		    	public void onClick(View v) {
		    		
		    			LaunchElementList(eT.tag);   
		        		
					}	
				});
		    lLList.addView(b);
			}
			
		}
	}
		
	@Override
	public void onBackPressed(){
		// Back handling is delegated to the shared default options helper.
		DefaultActivityOptionsMenu.GetBackButtonAction(this, app);
	}
	
	/**
	 * Reloads the type's full element list first when a previous search left HasToReloadList set,
	 * so ElementList does not show the stale search result; the flag itself is not cleared here.
	 */
	public void LaunchElementList(String elmttTag){
		if (app.getElmtType(elmttTag).HasToReloadList){
			app.getElmtType(elmttTag).currentElmts = app.getAllElmts(app.getElmtType(elmttTag));
		}
		Intent intent = new Intent(this,ElementList.class);
		intent.putExtra("ELMTTTAG",elmttTag);
		startActivity(intent);
	}
	
	
	/**
	 * Builds the "last added" section for the shortcut element type, or type index 1 when none is
	 * configured, with optional add and bulk-scan buttons in its title row.
	 */
	public LinearLayout getSection(){
		List<Elmt> compar = new ArrayList<Elmt>();
		ElmtType ett;
		List<Elmt> lEToDisplay;
		
		if ((app.MenuDefault.ShortCutET == null) || (app.MenuDefault.ShortCutET.equals(""))){
			ett = app.getElmtTypes().get(1);
		} else {
			ett = app.getElmtType(app.MenuDefault.ShortCutET);
		}
		lEToDisplay = ett.currentElmts;
		

		LinearLayout lLBody = new LinearLayout(this);
		lLBody.setTag("SHORTCUT");
		lLBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1));
		lLBody.setOrientation(LinearLayout.VERTICAL);
		lLBody.setPadding(10, 0, 10, 0);

		// Create title for section
		LinearLayout lLTitle = new LinearLayout(this);
		lLTitle.setOrientation(LinearLayout.HORIZONTAL);
		lLTitle.setPadding(10, 10, 10, 5);

		lLTitle.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
		lLBody.addView(lLTitle);
		
		
		TextView title = new TextView(this);
		title.setText(Html.fromHtml("<b>"+app.getTranslation("INT_Last_added")+"</b>")); 
		title.setTextColor(Color.parseColor("#FF9900"));
		title.setGravity(Gravity.CENTER);
		//Explanation of weight: sum must be superior to weight for a item, and then the remaining space is divided by weight
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
    	lLTitle.addView(title);
    	
    	// Add buttons appear only if the type allows new elements, the app is unlocked and the
    	// menu enables adding.
    	if (ett.CanCreateNew){
    	if (!app.appSettings.Lock && app.MenuDefault.EnableAddNew) {
    	    	    
    	    // Add a scanner button in the section title
    	    int layoutdivision = 1;
    	    // Each scan-typed attribute adds a bulk-scan button with weight 4 and halves the add
    	    // button's weight from 8 to 4.
    	    for (final DataValue value : ett.lDV){
    	    	if (value.Type ==  DataValue.DVScan){	
    	    		layoutdivision = 2;
    	    		title.setPadding(70, 0, 0, 0);
    	    		ImageButton bAddScanElement = new ImageButton(this);
    	    		bAddScanElement.setImageDrawable(getResources().getDrawable(R.drawable.icon_addscanner));
    	    		bAddScanElement.setScaleType(ImageView.ScaleType.CENTER);
    	    		bAddScanElement.setAdjustViewBounds(true);
    	    		bAddScanElement.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,4));
    	    		bAddScanElement.setOnClickListener(new OnClickListener() {
    	    			@Override
    	    			public void onClick(View v) {
    	    				// A new empty element of this type becomes the current element, and
    	    				// ReportTab opens with "BULKSCAN" and "NEWELMT" set.
    	    				Elmt newE = new Elmt(app.getElmtType(ett.tag));
    	    				app.setCurrentElmt(newE);
    	    				Intent intent = new Intent(SearchTab.this, ReportTab.class);
    	    				intent.putExtra("BULKSCAN", 1);
    	    				intent.putExtra("NEWELMT", "");
        	    			startActivity(intent);
    	    			}
    	    		});
    	        	lLTitle.addView(bAddScanElement);    	    	
    	    	}
    	    }    	    
    		
    		title.setPadding(70, 0, 0, 0);
    		
    		ImageButton bAddRelationElement = new ImageButton(this);
    		bAddRelationElement.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
    		bAddRelationElement.setAdjustViewBounds(true);
    		bAddRelationElement.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,8/layoutdivision));
    		bAddRelationElement.setOnClickListener(new OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				
						// In the "Limited" version, five or more existing elements of this type
						// show the limit warning instead of opening a new element.
						if (app.app_version.equals("Limited") && (app.getElmtType(ett.tag).currentElmts.size() > 4)){
		     					app.gI.GetLimitedWarning(SearchTab.this);
		     				} else {
    				
    				//builds data into elmt structure
    				Elmt newE = new Elmt(app.getElmtType(ett.tag));
    				app.setCurrentElmt(newE);
    				
    				// Launches report activity
    				Intent intent = new Intent(SearchTab.this, ReportTab.class);	    							
    				intent.putExtra("NEWELMT", "");
	    			startActivity(intent);
	    			
	    			}
    			}    			
    		});
        	lLTitle.addView(bAddRelationElement);
    	} 
    	}
    	
		
		// Create section 
	    LinearLayout section = new LinearLayout(this);
	    section.setOrientation(LinearLayout.VERTICAL);
	    section.setPadding(5, 15, 5, 15);
	    section.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
	    
		    TextView tv = new TextView(this);
		    
	    // Weight sum 1 lets the single child take the section's full width.
	    section.setWeightSum(1);
	    lLBody.addView(section);
		
	    // With elements present only the last inserted one is shown, drawn by each item format of
	    // the type's first list definition.
	    if (lEToDisplay.size() > 0) {
	    		    	
	    	ListDefinition lD = ett.sList.get(0);
	    		
	    		final LinearLayout llItemFormat = new LinearLayout(this);
		    	llItemFormat.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
			    llItemFormat.setOrientation(LinearLayout.VERTICAL);

		    	int lastId = app.getLastInsertedId(ett);
		    	Elmt e = app.getElmtByIdPkeyFromCurrentList(String.valueOf(lastId), ett.tag);
		    	// The last inserted element may be missing from the cached list, so the full list
		    	// is reloaded once and the lookup repeated; if it is still missing, null is handed
		    	// to the item formats.
		    	if (e==null){
		    		ett.currentElmts = app.getAllElmts(ett);
		    		e = app.getElmtByIdPkeyFromCurrentList(String.valueOf(lastId), ett.tag);
		    	}
				
				for (final ListItemFormat item : lD.ListItems){
					item.GetView(app, e, this, llItemFormat);
				}
				
				// The view id stores the element's id so the click handler can look the element up
				// again when tapped.
				llItemFormat.setId(lastId);
				
				llItemFormat.setOnClickListener(new OnClickListener(){
					@Override
	    			public void onClick(View v) {
	    				
	    				app.setCurrentElmt(app.getElmtByIdPkeyFromCurrentList(String.valueOf(llItemFormat.getId()), ett.tag));		    								
	    				// Launches report activity
	    				Intent intent = new Intent(SearchTab.this, ReportTab.class);	    							
		    			startActivity(intent);
	    			}    			
	    		});
				
				// Only gives press feedback: highlight on down, cleared on up or cancel; returning
				// false lets the click listener still fire.
				llItemFormat.setOnTouchListener(new OnTouchListener() {
			        @Override
			        public boolean onTouch(View v, MotionEvent event) {

			            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			            	// PRESSED						
							llItemFormat.setBackgroundColor(Color.parseColor("#FF659EC7"));

			            } else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
			                // RELEASED
							llItemFormat.setBackgroundDrawable(null);

			            } else if (event.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
			                // CANCELLED
			            	llItemFormat.setBackgroundDrawable(null);

			            } 
			            return false;
			        }
			    });
			
		    	section.addView(llItemFormat);
		    
		} else {
	    	// Type "1" elements come from the server: a tagged progress bar is shown and
	    	// loadSharedElements replaces it when done; other types show an empty-list hint.
	    	if (ett.Type.equals("1")){
	    		
	    		LinearLayout pbLl = new LinearLayout(this);
				pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
	    		ProgressBar pb = new ProgressBar(this);
	    		pb.setTag("PROGRESSBAR");
    		
	    		pbLl.addView(pb);
	    		section.addView(pbLl);
	    		
	    		// Load sharedElements from server
		    	loadSharedElements sharedLoader = new loadSharedElements(ett.tag);
		    	sharedLoader.execute(ett.tag);
		    	// Marks that the shared list is being shown; getOnRestart resets this flag when it
		    	// rebuilds the screen.
		    	app.SharedList = true;
	    	} else {
	    		tv.setTextColor(Color.BLACK);
			    tv.setText(app.getTranslation("INT_Not") +" "+ app.getTranslation(ett.label) + app.getTranslation("INT_Click_Cross"));
			    section.addView(tv);
			}
		}		
	    
	    return lLBody;
		
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// The Free version may hold an AdView tagged "ADMOB"; its loading is stopped while paused.
		if (app.app_version.equals("Free")){
			AdView av = (AdView)mainLl.findViewWithTag("ADMOB");
			if (av != null){
				av.stopLoading();
			}
		}
		super.onPause();
	}
	

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics tracking is started and stopped together with the activity's visible lifetime.
		EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Rebuilds the sections after returning to this screen, except when the shortcut type is a
	 * shared type "1", whose server-loaded section is left as is.
	 */
	public void getOnRestart(){
		
		if (app.MenuDefault.ShortCutET == null || app.MenuDefault.ShortCutET.equals("")||
				(!app.getElmtType(app.MenuDefault.ShortCutET).Type.equals("1"))){
			app.SharedList = false;
			
			if ((app.MenuDefault.ShortCutET != null) && (!app.MenuDefault.ShortCutET.equals(""))){
				// A pending reload of the shortcut type's list is done here and the flag cleared,
				// so the shortcut section shows the full list again.
				if (app.getElmtType(app.MenuDefault.ShortCutET).HasToReloadList){
					app.getElmtType(app.MenuDefault.ShortCutET).currentElmts = app.getAllElmts(app.getElmtType(app.MenuDefault.ShortCutET));
					app.getElmtType(app.MenuDefault.ShortCutET).HasToReloadList = false;
				}
			}
			
			// remove View and rebuild report	
			mainLl.removeViews(1, mainLl.getChildCount() - 1);
	    	buildReport();
		}
    	
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		getOnRestart();	
	}
	
	@Override
    public void onDestroy() {
		// In the Free version the AdView, if present, is destroyed with the activity.
		if (app.app_version.equals("Free")){
			AdView av = (AdView)mainLl.findViewWithTag("ADMOB");
			if (av != null){
				av.destroy();
			}
		}
        super.onDestroy();
    }
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// The menu is cleared and rebuilt on every opening, so lock state and settings changes
    	// show at once.
    	menu.clear();
    	onCreateOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {  
    	// The cash register entry appears only when "CashRegister" is the configured default
    	// activity.
    	if (app.appSettings.DefaultActivity.equals("CashRegister")){
    		menu.add(0, GOTOCASHREGISTER, 0, app.getTranslation("INT_Go_To_CashRegister")).setIcon(R.drawable.ic_menu_calculate);
    	}
    	if (app.appSettings.DefaultActivity.equals(this.getLocalClassName())){
    		DefaultActivityOptionsMenu.GetOptionMenu(this, app, menu);
    	}
    	if (!app.appSettings.Lock){
    		// Bulk scan appears when unlocked and the shortcut type names a bulk-scan attribute;
    		// it reads the type from ShortCutET.
    		if (!app.getElmtType(app.MenuDefault.ShortCutET).BulkScanDV.equals("")){
    			menu.add(0,DefaultActivityOptionsMenu.BULK_SCAN,0,app.getTranslation("INT_Bulk_Scan")).setIcon(R.drawable.ic_menu_bulk_scan);
    		}
    	}
    	
        return true;
    }
	
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
			Intent intent = null;

	        switch (item.getItemId()) {
	        case DefaultActivityOptionsMenu.TOOLS:
	        	intent = new Intent(this, AdminToolsActivity.class);
    	    	startActivity(intent);

	            return true;
	        case GOTOCASHREGISTER:
	        	// Both this item and EXIT just finish this activity.
	        	finish();
	            return true;
	        case DefaultActivityOptionsMenu.EXIT:
	        	finish();
	            return true;
	        case DefaultActivityOptionsMenu.ADMIN:

    	    	intent = new Intent(this, AdminElementType.class);
    	    	startActivity(intent);

	            return true;
	        case DefaultActivityOptionsMenu.CREATEUSER:
        		// A user can only be created while the USER type has no elements; otherwise a
        		// toast says one exists.
        		if (app.getElmtType("USER").currentElmts.size()==0) {
        			generalInformation.displayUserDialog(this);
        		} else {
        			Toast t = Toast.makeText(this, app.getTranslation("INT_User_Exist"), Toast.LENGTH_SHORT);
	 				t.show();	
        		}
	            return true;
	        case DefaultActivityOptionsMenu.UNLOCK:
        		generalInformation.displayUnlockDialog(this);
	            return true;
	        case DefaultActivityOptionsMenu.BULK_SCAN:
	        	 // Bulk scan from the menu starts a new shortcut-type element in ReportTab with
	        	 // both extras set, like the section's scan button.
	        	 Elmt newE = new Elmt(app.getElmtType(app.MenuDefault.ShortCutET));
	    		 app.setCurrentElmt(newE);
		    		
		    		// Launches report activity
		    	 intent = new Intent(this, ReportTab.class);
		    		intent.putExtra("BULKSCAN", "");
		    		intent.putExtra("NEWELMT", "");
	    		 startActivity(intent);	    		 
	            return true;
		    case DefaultActivityOptionsMenu.PRO_VERSION:
				Intent openMarket = new Intent(Intent.ACTION_VIEW);
				 // Opens the store page of the package name with "free" removed, then falls
				 // through to return false.
				 openMarket.setData(Uri.parse("market://details?id="+app.getPackageName().replace("free", "")));
				 startActivity(openMarket);
		    	break;
	        }

	        // Unhandled items and PRO_VERSION return false, letting the framework continue its own
	        // handling.
	        return false;
	}
	

	/**
	 * Runs a search and routes by result count: none shows a toast, one opens it in ReportTab,
	 * more are stored as the type's current list and shown in ElementList.
	 */
	private void loadResultofSearch(String eTTag, DataValue dvToSearch, String operator, String field){
		
		ElmtType eT = app.getElmtType(eTTag);
		List<Elmt> lElmt = new ArrayList<Elmt>();
		// The value "RANDOM" skips the query and picks one element at random from the type's
		// cached list; an empty list gives the no-result toast.
		if (field.equals("RANDOM")){
			 //	randomize result from current element list
				if (eT.currentElmts.size() != 0){
					Random rand = new Random();
					// nextInt(size) returns 0 to size-1, so the index is always valid; e.g. size 5
					// picks one of indices 0 to 4.
					int index = rand.nextInt(eT.currentElmts.size());
					lElmt.add(eT.currentElmts.get(index));
					if (lElmt.size() != 0) {
						app.setCurrentElmt(lElmt.get(0));
						Intent intent = new Intent(SearchTab.this, ReportTab.class);
						startActivity(intent);
					}

				} else {
					Toast t = Toast.makeText(this, app.getTranslation("INT_No_Result"), Toast.LENGTH_SHORT);		 				
	 				t.show();
				}		   	  

		} else {
			lElmt = app.searchByDataValue(eT,dvToSearch,operator,field); 
			
			if (lElmt.size() == 0){
				Toast t = Toast.makeText(this, app.getTranslation("INT_No_Result"), Toast.LENGTH_SHORT);		 				
 				t.show();
			} else if (lElmt.size() == 1) {
				app.setCurrentElmt(lElmt.get(0));
				Intent intent = new Intent(SearchTab.this, ReportTab.class);
				startActivity(intent);
			} else {
				// The search result replaces the cached list, so HasToReloadList is set so that
				// LaunchElementList and getOnRestart reload the full list later.
				eT.currentElmts = lElmt;
    			Intent intentSearch = new Intent(this, ElementList.class);				
				intentSearch.putExtra("ELMTTTAG",eT.tag);
				intentSearch.putExtra("RELOAD","true");
				startActivity(intentSearch); 
				eT.HasToReloadList = true;
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results with request code 8 are handled as scanner output, whose text in "SCAN_RESULT"
		// becomes the exact-match search value.
		if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				// Handle successful scan
			String contents = data.getStringExtra("SCAN_RESULT");
			data.getStringExtra("SCAN_RESULT_FORMAT");
			
			DataValue sDv = new DataValue();
			// The searched attribute is resolved on a fresh element of the scanned type; without a
			// remembered attribute only a retry toast is shown and the search still runs with an
			// empty DataValue.
			if (ScanAttributes != null) {
				sDv = app.getDataValueofElement(new Elmt(app.getElmtType(ScanEtTag)),ScanAttributes);
			} else {
				Toast.makeText(this, "Try again!", Toast.LENGTH_SHORT).show();
			}
			String operator = " = ?";
			loadResultofSearch(ScanEtTag,sDv,operator,contents);		
		
			}
			
		}
	}
	
	/**
	 * Loads a shared element type's list from the server off the UI thread, then swaps the
	 * section's progress bar for a short list of those elements.
	 */
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> {
		private String Type;
		private String etTag;
		
		public loadSharedElements(String type){
			// The constructor's value is kept in Type, but doInBackground takes the tag from its
			// first parameter; both callers here pass the same tag.
			this.Type = type;
		}
		
		
		@Override
		protected Integer doInBackground(String... params) {
			// Runs on a background thread; the retrieved list directly replaces the type's cached
			// current elements.
			etTag = params[0];
			WebServiceConnection wsc = new WebServiceConnection(SearchTab.this,app.getElmtType(etTag),app);
			app.getElmtType(params[0]).currentElmts =  wsc.retreiveSharedElementFromMysql("0");
			return 1;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// The progress bar may already be gone if the screen was rebuilt, in which case
			// nothing is changed.
			if (mainLl.findViewWithTag("PROGRESSBAR")!=null){
				LinearLayout ll = (LinearLayout) mainLl.findViewWithTag("PROGRESSBAR").getParent();
				ll.removeAllViews();
				
				List<Elmt> lElmt = app.getElmtType(etTag).currentElmts;
				// Only the last two elements are shown; e.g. five elements give subList(3, 5),
				// indices 3 and 4.
				if (lElmt.size()>2){
					lElmt = lElmt.subList(lElmt.size()-2, lElmt.size());
				}
				final ListView lv = new ListView(SearchTab.this);
				lv.setId(android.R.id.list);
				
				ElementListAdapter adapter = new ElementListAdapter(lElmt,SearchTab.this,etTag,false,app, null);
				lv.setAdapter(adapter);
				
				lv.setLayoutParams(new LinearLayout
				    			.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,1));
				lv.setOnItemClickListener(new OnItemClickListener() {
	
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// A tapped row becomes the current element and opens in ReportTab.
						Elmt eSelected = (Elmt) lv.getItemAtPosition(position);
						app.setCurrentElmt(eSelected);
						Intent intent = new Intent(SearchTab.this, ReportTab.class);
						startActivity(intent);
						
					}
				  });
				lv.setPadding(5, 0, 5, 0);
	    		// Fixing the list's height to its rows lets it sit inside the outer scroll view
	    		// without its own scrolling.
	    		GeneralInformation.setListViewHeightBasedOnChildren(lv);
				ll.addView(lv);	
			}	
			}
		}


}
