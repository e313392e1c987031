/*
 * Admin screen that edits one report definition of an element type. It shows the report's sections
 * with their items or relation row and lets the user add, delete and reorder them, edit section
 * headers, and set relation and report properties. Each handler changes the shared rD in place,
 * persists it with app.saveRS, and then either calls BuildReport to redraw or starts a fresh
 * instance of this activity with the ETTAG and REPORTTAG extras and finishes this one. onRestart,
 * onRestoreInstanceState and onCreate all look up eT first and then rD through it. The
 * section-properties dialog and its spinner listener share the lRToDisplay field.
 */
package com.minelix.administration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.ElmtType;
import com.minelix.structural.Export;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AdminReportDesignerActivity extends Activity{
	
	/**
	 * Container that BuildReport empties and refills on every redraw. The header and the Add
	 * Section button sit outside it, so they survive redraws.
	 */
	private LinearLayout mainLl;
	private FrameWorkApplication app;
	private Context ctx;
	/**
	 * Read from the ETTAG and REPORTTAG extras. Every restart of this activity passes both on
	 * again, so the new instance opens the same report.
	 */
	private String etTag;
	private String reportTag;
	/**
	 * Report being edited. Handlers change it in place and then persist it with app.saveRS before
	 * redrawing or restarting.
	 */
	private ReportDefinition rD;
	private ElmtType eT;
	private boolean canBeSave;
	/**
	 * Relations offered in the last opened section-properties dialog. Spinner positions index into
	 * this list, so the selection listener and that dialog's Save button both read it by position.
	 */
	private ArrayList<Relation> lRToDisplay;
	
	private CustomizeDialog relationItemCM; 
	
	/**
	 * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int PREVIEW_EXPORT = 6;
	private static final int REPORT_PROPERTY = 7;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        Bundle objetbunble  = this.getIntent().getExtras();
        
        // The extras are read only when the ETTAG key is present; otherwise etTag stays empty and
        // reportTag keeps its default.
        etTag = "";
        if(objetbunble!= null && objetbunble.containsKey("ETTAG")){
        	etTag  = getIntent().getStringExtra("ETTAG");
        	reportTag = getIntent().getStringExtra("REPORTTAG");
        }
        
        app =(FrameWorkApplication) this.getApplication();
        		
        eT = app.getElmtType(etTag);
        		        
        // The report is found through the element type, so this lookup must follow the one above;
        // onRestart and onRestoreInstanceState repeat the same order.
        rD = ElmtType.getReportDefinition(reportTag, eT);
        
        ctx =app.getApplicationContext();
        		
		ScrollView mainSv = new ScrollView(this);
		
		app.gI.getBackground(mainSv);
		
		LinearLayout llBase= app.gI.getHeader(this, app.getTranslation("INT_Report_Designer"), "Report", null);
		
		mainSv.addView(llBase);
		
        mainLl= new LinearLayout(this);
 		mainLl.setOrientation(LinearLayout.VERTICAL);
 		
 		llBase.addView(mainLl);
		        
        setContentView(mainSv);
                
        // Runs after setContentView and fills mainLl, which is already inside the scroll view.
        BuildReport();
        
        Button bAddSection = new Button(this);
        bAddSection.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1));
        
        bAddSection.setText("Add Section");
        
        bAddSection.setOnClickListener(new View.OnClickListener() {
			
   		 @Override
			public void onClick(View v) {         
				
   		CharSequence items[] = {"Same Entity","Relation Entity"};
   		AlertDialog.Builder adb = new AlertDialog.Builder(AdminReportDesignerActivity.this);
		adb.setTitle("Select category");
		
		adb.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {

			
			// Both choices add a section holding one new LayoutDefinition; the second also sets
			// Type "1". BuildReport draws a section of Type "0" as an item list and any other type
			// as a relation row.
			if(item == 0)
		        {	
		        	SectionDefinition sDef = new SectionDefinition();   
		        	
		        	LayoutDefinition ld = new LayoutDefinition();
		        	
		        	sDef.lLD = new LinkedList<LayoutDefinition>();
		        	sDef.lLD.add(ld);
			    	
			        rD.lSD.add(sDef);
				    
				   app.saveRS(rD);
				   
			        // The screen is replaced instead of redrawn in place: a new instance gets the
			        // same tags and this one finishes, so onCreate draws the added section.
			        Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportDesignerActivity.class);
			        	    
			        	    intent.putExtra("ETTAG", etTag); 	    
			        	    intent.putExtra("REPORTTAG", rD.Tag);

			        	   startActivity(intent);
			        
			        finish();
		        }
			if(item == 1)
	        {	
				// The relation choice is refused with a toast when the app_name string resource
				// contains "myreports".
				if(!app.getString(R.string.app_name).contains("myreports")){
		        	SectionDefinition sDef = new SectionDefinition();   
		        	
		        	LayoutDefinition ld = new LayoutDefinition();
		        	
		        	sDef.lLD = new LinkedList<LayoutDefinition>();
		        	sDef.Type = "1";
		        	sDef.lLD.add(ld);		        	
			    	
			        rD.lSD.add(sDef);
				    
				   app.saveRS(rD);
				   
			        Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportDesignerActivity.class);
			        	    
			        	    intent.putExtra("ETTAG", etTag); 	    
			        	    intent.putExtra("REPORTTAG", rD.Tag);

			        	   startActivity(intent);
			        
			        finish();
				}else{
					Toast.makeText(AdminReportDesignerActivity.this, "Coming soon...", Toast.LENGTH_SHORT).show();
				}
	        }

		    }});
		    
		adb.show();	        
   		 
         }});
        
        // The Add Section button is shown only when isFxb returns true; the section delete buttons
        // follow the same check.
        if(DefaultActivityOptionsMenu.isFxb(this,app)){
        llBase.addView(bAddSection);
        }
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so EasyTracker sees both ends of the activity's
		// visible period.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	  

	/**
	 * Redraws the whole report from rD and is called after every in-place change. Each section
	 * gets a header row and a white framed box; bPosition is stored as the view id on the title,
	 * buttons, rows and Add Item button, so handlers recover the section index with getId().
	 */
	private void BuildReport() {
		
		mainLl.removeAllViews();
		
		// Equals the index of sF in rD.lSD during the pass, because it rises by one at the end of
		// each section. Many views share the same id, and it serves only as this index.
		int bPosition =0;
		
		for(final SectionDefinition sF : rD.lSD){		
			
			LinearLayout lLBody = new LinearLayout(this);
			lLBody.setOrientation(LinearLayout.VERTICAL);
			lLBody.setPadding(20, 20, 20, 20);
			
			final LinearLayout fl = new LinearLayout(this);
			fl.setOrientation(LinearLayout.VERTICAL);
			fl.setPadding(20, 20, 20, 20);
			
			LinearLayout lLTitle = new LinearLayout(this);
			lLTitle.setOrientation(LinearLayout.HORIZONTAL);
			final TextView title =  new TextView(this); 
			
			// A null or empty Label shows a placeholder prompt. Otherwise the Label is wrapped in
			// bold tags and passed through Html.fromHtml, so HTML inside it is rendered.
			if(sF.Label != null && !sF.Label.isEmpty()){
				title.setText(Html.fromHtml("<b>" + sF.Label + "</b>"));
			}else{
				title.setText(Html.fromHtml("<b>< Click to Input the header ></b>"));
			}
			
			title.setTextColor(Color.parseColor("#FF9900"));
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1));
			title.setHeight(60);
			title.setId(bPosition);
			
			title.setOnClickListener(new View.OnClickListener() {
	        	
				public void onClick(View v) {

				// The title id is the section index, which loadAddLabelDialog passes to
				// rD.lSD.get.
				loadAddLabelDialog(title.getId());

				}});
			
			 final ImageButton sdeleteButton = new ImageButton(this);
		     sdeleteButton.setId(bPosition);
		     sdeleteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_delete));
		        sdeleteButton.setOnClickListener(new View.OnClickListener() {
		        	
					public void onClick(View v) {

                     // The section is removed by object, not by index, then the report is saved
                     // and redrawn in place.
                     rD.lSD.remove(sF);
					 
					 app.saveRS(rD);
					 
					 BuildReport();
					 
					}});
		        
		     final ImageButton supButton = new ImageButton(this);
		        supButton.setId(bPosition);
		       supButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_up));
		        supButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

					 // Example: sections [A, B, C]. Up on C finds index 2, removes C and inserts
					 // it at 1, giving [A, C, B]. Up on A finds index 0 and does nothing.
					 int newdvID = rD.lSD.indexOf(sF);
					 
					 if(newdvID!=0){						
					 rD.lSD.remove(sF);
				     
					 rD.lSD.add(newdvID -1, sF);
					 
					 app.saveRS(rD);
					 
					 BuildReport();
					}
					 
					}});
		        
		        final ImageButton sdownButton = new ImageButton(this);		        
		        sdownButton.setId(bPosition);
		       sdownButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_down));
		       sdownButton.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

					 int newdvID = rD.lSD.indexOf(sF);
					 
					 // Down on the last of three sections finds index 2, and 3 < 3 is false, so
					 // nothing moves.
					 if(newdvID+1<rD.lSD.size()){						
					 rD.lSD.remove(sF);
				     
					 rD.lSD.add(newdvID+1, sF);
					 
					 app.saveRS(rD);
					 
					 BuildReport();
					}
					 
					}});
		      
		        if(DefaultActivityOptionsMenu.isFxb(this,app)){
		        lLTitle.addView(sdeleteButton);
		    }
		        // Header row order: optional delete, up, down, then the title filling the rest.
		        lLTitle.addView(supButton);
		        lLTitle.addView(sdownButton);
		        lLTitle.addView(title);
		        lLBody.addView(lLTitle);
				
			for(final LayoutDefinition lD : sF.lLD){
				
				// A layout whose lDV is null gets no rows, no Add Item button and no relation row.
				if(lD.lDV!= null ){		
					
					if(sF.Type.equals("0")){
					for(final ItemFormat dv : lD.lDV){
			
					LinearLayout lDV = new LinearLayout(this);
					// The row carries its ItemFormat as its tag and the section index as its id;
					// the click handler reads both back from the view.
					lDV.setTag(dv);
					lDV.setId(bPosition);
					lDV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			
					TextView etDV = new TextView(this);
					etDV.setText(eT.getDataValueLabel(dv.Tag, app));
					etDV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1));
					etDV.setTextColor(Color.BLACK);
					etDV.setHeight(60);
					etDV.setGravity(Gravity.CENTER_HORIZONTAL);
					etDV.setGravity(Gravity.CENTER_VERTICAL);
					
					lDV.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
						ItemFormat itemF = (ItemFormat) v.getTag();					
						
						Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportItemProperty.class);
						// ITEMFPOSITION is the item's index in this layout's list and SDPOSITION
						// is the section index. Both are sent to AdminReportItemProperty with the
						// element type and report tags.
						intent.putExtra("ITEMFPOSITION",lD.lDV.indexOf(itemF));
						intent.putExtra("SDPOSITION", v.getId());  
		        	    
						intent.putExtra("ETTAG", eT.tag);
						intent.putExtra("REPORTTAG", rD.Tag); 
		        	   startActivity(intent);
							
						}});
					
					// Items tagged FW_BUTTON get no long-click menu, so they cannot be opened in
					// AdminDataValueReport from here.
					if(!dv.Tag.equals("FW_BUTTON")){
					lDV.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(final View v) {
					CharSequence items[] = {app.getTranslation("INT_Edit")};
					AlertDialog.Builder adb = new AlertDialog.Builder(AdminReportDesignerActivity.this);
					adb.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
						
					     if(item == 0)
					        {		
					    	    ItemFormat itemF = (ItemFormat) v.getTag();
							    DataValue dv = eT.getDataValue(itemF.Tag);
							    
							    // Editing the data value is allowed when the tag has no "::" and
							    // the value is not structural, or when isFxb is true in any case.
							    // Otherwise a dialog explains that the item is structural. An
							    // EMPTY_LINE has no data value, so its IsStructural is null.
							    if(!itemF.Tag.contains("::") && !Boolean.TRUE.equals(dv.IsStructural) || DefaultActivityOptionsMenu.isFxb(AdminReportDesignerActivity.this,app)){
							    
							    // Only a data value with a tag opens AdminDataValueReport, which
							    // receives it as DVTAG.
							    if(dv.Tag != null){	
						    		
								        Intent intent = new Intent(AdminReportDesignerActivity.this,AdminDataValueReport.class);
								        
								        intent.putExtra("DVTAG", dv.Tag);
								        
								        intent.putExtra("ETTAG", eT.tag);
								        
								        startActivity(intent);
						    		}
							}else{
					        	
					        	CustomizeDialog cd = new CustomizeDialog(AdminReportDesignerActivity.this, app.getTranslation("INT_This_Item_is_Structural"), app);
					    		cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					    		
					    		cd.show();
					        }
					        }
					    }});
					adb.show();
							
					return true;
					}});
					}
					
					// Highlights the row while it is pressed and clears the background on release
					// or cancel. Returning false leaves the event unconsumed, so the row's click
					// and long-click listeners still fire.
					lDV.setOnTouchListener(new LinearLayout.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

					if ( event.getAction() == MotionEvent.ACTION_DOWN ) {							
					lDV.setBackgroundColor(Color.parseColor("#FF659EC7"));
					} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
					lDV.setBackgroundDrawable(null);
					} else if ( event.getAction() == MotionEvent.ACTION_CANCEL ) {
					lDV.setBackgroundDrawable(null);
				     } 
					
					return false;
					}});
					
			   final ImageButton deleteButton = new ImageButton(this);
			        deleteButton.setId(bPosition);
			        deleteButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_delete));
			        deleteButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
	
						
						 // Delete, up and down all act on the first LayoutDefinition of the
						 // section whose index is the button id.
						 rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.remove(dv);
						 
						 app.saveRS(rD);
						 
						 BuildReport();
						 
						}});
			        
			       final ImageButton upButton = new ImageButton(this);
			        upButton.setId(bPosition);
			         upButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_up));
			       upButton.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View v) {
	
							 // Same move rule as for sections: the first item cannot go up, and
							 // the last cannot go down.
							 int newdvID = rD.lSD.get(upButton.getId()).lLD.get(0).lDV.indexOf(dv);
							 
							 if(newdvID!=0){						
							 rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.remove(dv);
						     
							 rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.add(newdvID -1, dv);
							 
							 app.saveRS(rD);
							 
							 BuildReport();
							}
							 
							}});
					        
					        final ImageButton downButton = new ImageButton(this);
					        downButton.setId(bPosition);
					        downButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_down));
					        downButton.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
			
									 // Example: items [X, Y]. Down on Y finds index 1, and 2 < 2
									 // is false, so nothing moves. Down on X removes it and
									 // reinserts it at index 1, giving [Y, X].
									 int newdvID = rD.lSD.get(upButton.getId()).lLD.get(0).lDV.indexOf(dv);
									 
									 if(newdvID+1<rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.size()){						
									 rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.remove(dv);
								     
									 rD.lSD.get(deleteButton.getId()).lLD.get(0).lDV.add(newdvID+1, dv);
									 
									 app.saveRS(rD);
									 
									 BuildReport();
									}
									 
									}});
			        
	                lDV.addView(deleteButton);
					lDV.addView(upButton);
					lDV.addView(downButton);
					
					lDV.addView(etDV);
					
					fl.addView(lDV);
					}
				
								
				   	// One Add Item button is added per layout of an item section, after that
				   	// layout's rows. Its id is the section index, which is sent as SECTIONID.
				   	Button bAdd = new Button(this);
					bAdd.setText("Add Item");
					fl.addView(bAdd);
					
					bAdd.setId(bPosition);
			        bAdd.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View v) {
					
					 // The Button choice (index 4) is offered only when isFxb is true. Without it
					 // the list has four entries, so item 4 cannot be picked.
					 CharSequence items[] = new String[4];
							
							if(DefaultActivityOptionsMenu.isFxb(AdminReportDesignerActivity.this,app)){							

					         items = new String[] {"Existing Item","New Item","Relation Item", "Empty Line","Button"};
				
							}else{
					
					         items = new String[4];
					         items[0]= "Existing Item";
					         items[1]= "New Item";
					         items[2]= "Relation Item";
					         items[3]= "Empty Line";
						
							}

				
			        AlertDialog.Builder adb = new AlertDialog.Builder(AdminReportDesignerActivity.this);
			        adb.setTitle("Select Item Type");
			        adb.setItems(items, new DialogInterface.OnClickListener() {
			        
				    public void onClick(DialogInterface dialog, int item) {
				    
				    // Existing Item and New Item hand off to other activities with SECTIONID and
				    // both tags. When this activity is later restarted, onRestart reloads rD and
				    // redraws.
				    if(item == 0)
			        {
						Intent intent = new Intent(AdminReportDesignerActivity.this,AdminElementTypeItem.class);
						intent.putExtra("TYPE", "REPORTDESIGNER");	
						intent.putExtra("SECTIONID", bAdd.getId());
		        	    
		        	    intent.putExtra("ETTAG", etTag); 	    
		        	    intent.putExtra("REPORTTAG", rD.Tag);

		        	   startActivity(intent);
		        	   
		        	   onStop();

					    }
				    
				   if(item == 1)
			        {
				    
				// New Item is blocked when app_version equals "Free", and app.gI.infoFreeVersion
				// is called instead.
				if(app.app_version.equals("Free"))	
				{
					app.gI.infoFreeVersion(AdminReportDesignerActivity.this);
			    
				}else{
				
	            Intent intent = new Intent(AdminReportDesignerActivity.this,AdminDataValueReport.class);
				intent.putExtra("TYPE", "REPORTDESIGNER");
				intent.putExtra("SECTIONID", bAdd.getId());
				
        	    intent.putExtra("ETTAG", etTag); 	    
        	    intent.putExtra("REPORTTAG", rD.Tag);

        	   startActivity(intent);
        	   
        	   onStop();
				}
			    }		
				
				   if(item == 2)
			        {
					   // Relation.addRelationItem returns the dialog's save button. The handler
					   // below gets the dialog from the button's tag and the chosen data request
					   // string from the dialog's tag, then stores that string as the new item's
					   // tag.
					   Button saveButton = Relation.addRelationItem(AdminReportDesignerActivity.this, app,etTag);
						
						saveButton.setOnClickListener(new View.OnClickListener() {
				        	
							public void onClick(View v) {
							
								CustomizeDialog cDialog = (CustomizeDialog) v.getTag();
								
								String dataRequest = (String)cDialog.getTag();
								
						    	ItemFormat itemF = new ItemFormat();
						    	
						    	// For reports whose tag contains "_EXPORT_", ItemFormatExport is
						    	// called on the new item before its tag is set.
						    	if(rD.Tag.contains("_EXPORT_")){
						    		
						    		itemF.ItemFormatExport();
						    	}
							
						    	itemF.Tag = dataRequest;
						    	
						    	// Relation, empty-line and button items are appended to this
						    	// layout's list (lD), then the report is saved and redrawn in
						    	// place.
						    	lD.lDV.add(itemF);
						    	
						    	app.saveRS(rD);
						    	
						    	cDialog.cancel();
						    	
						    	BuildReport();
						    	
							}});
											    
					   }
				   
				   if(item == 3)
			        {
					   ItemFormat itemF = new ItemFormat();
			    	
				    	// Empty lines and buttons are stored as items with the fixed tags
				    	// EMPTY_LINE and FW_BUTTON.
				    	itemF.Tag = "EMPTY_LINE";
					
				    	lD.lDV.add(itemF);
				    	
				    	app.saveRS(rD);
				    	
				    	BuildReport();
				    	
					}
				   
				   if(item == 4)
			        { 
					   ItemFormat itemF = new ItemFormat();
					   itemF.Tag = "FW_BUTTON";
					   lD.lDV.add(itemF);
					   
					   app.saveRS(rD);
				    	
				    	BuildReport();
					}

					}
		    
				});
				    
				adb.show();	
			
					}});
					// Item sections get no relation row
					continue;
					}
				
				// Sections of any other type show one relation row per layout. It displays the
				// first item's tag, or a prompt when the list is empty.
				canBeSave = false;
				
				LinearLayout sRelation = new LinearLayout(this);
				sRelation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
				
				final TextView etDV = new TextView(this);
				sRelation.addView(etDV);
				
				if(lD.lDV.size()>0){
				etDV.setText(lD.lDV.get(0).Tag);
				// The tag is set only when an item exists.
				etDV.setTag(lD.lDV.get(0).Tag);
				}else{
				etDV.setText("Click to add a relation");
				}

				etDV.setId(bPosition);
				etDV.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT,1));
				etDV.setTextColor(Color.BLACK);
				etDV.setHeight(60);
				etDV.setGravity(Gravity.CENTER_HORIZONTAL);
				etDV.setGravity(Gravity.CENTER_VERTICAL);
				
					// Only when isFxb is true can the row be clicked. The click opens
					// getSectionProperties with the first item to edit, or a new ItemFormat when
					// there is none, plus the section index taken from the row id.
					if(DefaultActivityOptionsMenu.isFxb(this,app)){

					etDV.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {

					if(lD.lDV.size()>0){
					getSectionProperties(lD.lDV.get(0),sF,etDV.getId());
					}else{
					getSectionProperties(new ItemFormat(),sF,etDV.getId());
					}
					}});
					 }
					canBeSave = true;
					
					fl.addView(sRelation);
				}
				}
			// Incremented after all layouts of the section, so every view of one section shares
			// one id.
			bPosition ++;
			
			fl.setBackgroundColor(Color.WHITE);
			fl.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			lLBody.addView(fl);
	        mainLl.addView(lLBody);
	        
			}	
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		 
		// Fetches eT and rD again through app and redraws, so the screen is built from what those
		// lookups now return rather than from the objects held before the activity stopped.
		eT = app.getElmtType(etTag);
		rD = ElmtType.getReportDefinition(reportTag, eT);
		
		BuildReport(); 
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

    	// Preview passes eT.currentElmts.get(0) in onOptionsItemSelected, so the item is added
    	// only when that list is non-empty.
    	if (eT.currentElmts.size()>0) 
    	menu.add(0, PREVIEW_EXPORT, 0, app.getTranslation("INT_Preview")).setIcon(android.R.drawable.ic_menu_view);
    	
    	menu.add(0, REPORT_PROPERTY, 0,app.getTranslation("INT_Properties")).setIcon(android.R.drawable.ic_dialog_info);
    	
    	return true;

    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Stays false for any id other than the two added in onCreateOptionsMenu.
		boolean consumed = false;
		
		switch(item.getItemId()){
		
    	case (PREVIEW_EXPORT):
    		
    		Export export = new Export(app, this);
    		    		
    		export.previewPDF(eT.currentElmts.get(0));
    		
    		consumed = true;
    		
    		break;
    		
    	case (REPORT_PROPERTY):
    		
    		final CustomizeDialog propertiesDialog = new CustomizeDialog(this,"Properties",app);
			
    		List<String> ls2 = new ArrayList<String>();
			ls2.add("");
			ls2.add("red.jpg");
			ls2.add("blue.jpg");
			ls2.add("green.jpg");
			ls2.add("orange.jpg");
			ls2.add("flower.jpg");
			ls2.add("nature.jpg");
			
			// The current background is preselected by passing its index in ls2 as a string. For
			// example, "blue.jpg" gives "2", and a name not in the list gives "-1".
			final Spinner sBackGround = propertiesDialog.addSpinner(ls2, String.valueOf(ls2.indexOf(rD.BackImg)) , "Background Image", 2);
			
			propertiesDialog.addButton(app.getTranslation("INT_Save")).setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					// Save stores the selected file name and persists it. Cancel only closes the
					// dialog and leaves rD unchanged.
					rD.BackImg = sBackGround.getSelectedItem().toString();
					
					app.saveRS(rD);
					
					propertiesDialog.cancel();
				}
				
			});
			
			propertiesDialog.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
				propertiesDialog.cancel();
				}
			
			});
			
			propertiesDialog.show();
    		
    		consumed = true;
    		
    		break;
    		
    	}
    	
    	return consumed;

    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Save UI state changes to the savedInstanceState. 
	  savedInstanceState.putString("ETTAG", etTag);
	  // Only the two tags are saved; onRestoreInstanceState looks up eT and rD from them again.
	  savedInstanceState.putString("REPORTTAG", rD.Tag);
	  
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		 
	  // Restore UI state from the savedInstanceState. 
	  etTag = savedInstanceState.getString("ETTAG");
	  // Uses app, which onCreate has already set, since the framework calls this method after
	  // onCreate.
	  eT = app.getElmtType(etTag);
	  rD = ElmtType.getReportDefinition(savedInstanceState.getString("REPORTTAG"),eT);
	  
	  super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * id is the section index. Translations are stored per language under the section's header
	 * key rD.Tag + "_HEADER_" + n, for example report "R1", section 2 gives "R1_HEADER_2". A
	 * section keeps the key it was given; one without takes the first n from id that no other
	 * section holds. That key is then saved as the section Label.
	 */
	private void loadAddLabelDialog(final int id) {

		CustomizeDialog adb = new CustomizeDialog(this,"Header Label",app);

		String key = rD.lSD.get(id).Label;
		// Example: report R1, where section 1 has a null Label and section 2 holds "R1_HEADER_1".
		// With n=1 the key R1_HEADER_1 is taken, so key becomes null and the loop goes on. With
		// n=2 the key R1_HEADER_2 is free, and the loop ends. A Label that already starts with the
		// prefix skips the loop entirely.
		for(int n = id; key == null || !key.startsWith(rD.Tag +"_HEADER_"); n++){
			key = rD.Tag +"_HEADER_" +n;
			for(SectionDefinition sD : rD.lSD)
				if(sD.Label != null && sD.Label.equals(key))
					key = null;
		}
		final String headerKey = key;

		for(String lang : app.languages){

			// One field per language, prefilled from app.loadTranslation for the chosen key.
			EditText etLabel = adb.addEditText("Label " + lang, app.loadTranslation(headerKey, lang),1);

			// Tag each field with its language
			etLabel.setTag(lang);

		}

		Button bSave = adb.addButton("Save");

		bSave.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {

				for(String lang : app.languages){

					// Each field is found again by the language tag set above, so every language
					// in app.languages needs its own field.
					app.insertTranslation(headerKey, ((EditText)adb.mainLL.findViewWithTag(lang)).getText().toString(), lang);
					
				}
				
				// The Label stores the key itself; the typed text for each language was just
				// passed to insertTranslation under that key.
				rD.lSD.get(id).Label = headerKey;
				
				app.saveRS(rD);

				// Restarts the designer with the same tags, so onCreate draws the new header.
				Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportDesignerActivity.class);

				intent.putExtra("ETTAG", etTag);  
				intent.putExtra("REPORTTAG", rD.Tag);

				startActivity(intent);

				finish();

			}

		});

		adb.addButton("Cancel","CANCEL");

		adb.show();	

	}
	
	/**
	 * Opens the relation-properties dialog for section sD at index idPosition and edits itemF,
	 * which becomes the section's only item on Save. Choosing a relation refills the list and
	 * report spinners through MyOnItemSelectedListener. Save copies the checkboxes, spinners and
	 * color fields into sD and itemF, writes sD back into rD, persists, and restarts the activity.
	 */
	private void getSectionProperties(final ItemFormat itemF,final SectionDefinition sD,final int idPosition){
    	
    	AlertDialog.Builder adb =new AlertDialog.Builder(AdminReportDesignerActivity.this);
		
		adb.setTitle("Section Relation Properties");
 		
		LinearLayout mainLL = new LinearLayout(this);
		mainLL.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout lLRelationToken = new LinearLayout(this);
		
		mainLL.addView(lLRelationToken);
		
        final Spinner sRelation = new Spinner(this);
        
        lLRelationToken.addView(sRelation);
		
        sRelation.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
	        
	    List<Relation> lR = app.getRelations();
		
		 lRToDisplay = new ArrayList<Relation>();
		 
		 ElmtType eT = app.getElmtType(etTag);
		
		// Keep relations touching this element type, plus every type 1 relation
		for(Relation r : lR){
		// Example: with eT.tag "A", a relation from "B" to "A" is kept, and one from "B" to "C" is
		// kept only if its Type is 1.
		if(r.ElmtTypeTagTarget.equals(eT.tag)||r.ElmtTypeTagSource.equals(eT.tag)||r.Type==1){
				
			lRToDisplay.add(r);
			
			}
		}
		
		String[] array_spinner = new String[lRToDisplay.size()];
		int i =0;
		
		for(Relation r1 : lRToDisplay){
			
		array_spinner[i] = r1.Name;
		
		i++;

		}		
		// With no relations the spinner gets no adapter or listener, so the list and report
		// spinners stay empty.
		if(lRToDisplay.size()>0){
		
	     ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);      
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           sRelation.setAdapter(adapter);
	        
           sRelation.setId(idPosition);
	     
        int position =0;
       
   	        
        
	        for(Relation r : lRToDisplay){
	        	
	        	 // Preselects the relation whose tag matches the section's first item tag, and
	        	 // stays at 0 when there is no match or no item. Example: tags [R1, R2, R3] with
	        	 // first item R2 give position 1.
	        	 if(sD.lLD.get(0).lDV.size()>0)   	{	
	        	if(r.Tag.equals(sD.lLD.get(0).lDV.get(0).Tag)){
	        		
	        		position = lRToDisplay.indexOf(r);
	        	}
	            }
	        }
	        
	      // The listener is attached before setSelection, so the initial selection fills the list
	      // and report spinners for that relation.
	      sRelation.setOnItemSelectedListener(new MyOnItemSelectedListener(mainLL,sD));
	        
          sRelation.setSelection(position, true);
		}
	        
	        LinearLayout lLListFormat = new LinearLayout(this);
			
			mainLL.addView(lLListFormat);
	        
			Spinner sListFormat = new Spinner(this);
	        
			// Both format spinners are found again by these tags, from the selection listener and
			// from Save.
			sListFormat.setTag("LISTFORMAT");
			
			lLListFormat.addView(sListFormat);
			
			sListFormat.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			
			LinearLayout lLReportFormat = new LinearLayout(this);
			
			mainLL.addView(lLReportFormat);
	        
			Spinner sReportFormat = new Spinner(this);
	        
			sReportFormat.setTag("REPORTFORMAT");
			
			lLReportFormat.addView(sReportFormat);
			
			sReportFormat.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
	        
	        LinearLayout LlAutoOpen = new LinearLayout(this);
	        LlAutoOpen.setOrientation(LinearLayout.HORIZONTAL);
	        final CheckBox cbAutoOpen = new CheckBox(this);
	        cbAutoOpen.setText("Auto Open List");
	        // The three checkboxes start from the section's flags and are copied back to it on
	        // Save.
	        cbAutoOpen.setChecked(sD.AutoOpen);
	        LlAutoOpen.addView(cbAutoOpen);
	        mainLL.addView(LlAutoOpen);
	        
	        LinearLayout LlAddNew = new LinearLayout(this);
	        LlAddNew.setOrientation(LinearLayout.HORIZONTAL);
	        final CheckBox AddNew = new CheckBox(this);
	        AddNew.setText("Add New");
	        AddNew.setChecked(sD.AddNew);
	        LlAddNew.addView(AddNew);
	        mainLL.addView(LlAddNew);
	        
	        LinearLayout LlAddExisting = new LinearLayout(this);
	        LlAddExisting.setOrientation(LinearLayout.HORIZONTAL);
	        final CheckBox AddExisting = new CheckBox(this);
	        AddExisting.setText("Add Existing");
	        AddExisting.setChecked(sD.AddExisting);
	        LlAddExisting.addView(AddExisting);
	        mainLL.addView(LlAddExisting);
	       

			LinearLayout lLBackColor = new LinearLayout(this);
			mainLL.addView(lLBackColor);
			
			TextView tvBackColor = new TextView(this);
			tvBackColor.setHeight(60);
			tvBackColor.setText("Back Color");
			tvBackColor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,2));
			lLBackColor.addView(tvBackColor);
			
			final EditText etBackColor = new EditText(this);
			etBackColor.setHeight(60);
			etBackColor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			etBackColor.setText(String.valueOf(itemF.BackColor));
			lLBackColor.addView(etBackColor);
			
			LinearLayout lLTextColor = new LinearLayout(this);
			mainLL.addView(lLTextColor);
			
			TextView tvTextColor = new TextView(this);
			tvTextColor.setHeight(60);
			tvTextColor.setText("Text Color");
			tvTextColor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,2));
			lLTextColor.addView(tvTextColor);
			
			final EditText etTextColor = new EditText(this);
			etTextColor.setHeight(60);
			etTextColor.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			etTextColor.setText(String.valueOf(itemF.TextColor));
			lLTextColor.addView(etTextColor);	        
	        
	        LinearLayout finalLl = new LinearLayout(this);

			Button bSave = new Button(this);
			bSave.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			bSave.setText("Save");
			
			bSave.setOnClickListener(new View.OnClickListener() {
				
	    		 @Override
				public void onClick(View v) {
	    			 
	    			// With no relation offered there is nothing to store.
	    			if(sRelation.getSelectedItemPosition() < 0)
	    				return;
	     			if(AddExisting.isChecked()){ 
	       			sD.AddExisting = true;
	        	}else{
	        		sD.AddExisting = false;
	        	}
	    			 
	     			if(AddNew.isChecked()){ 
	       			sD.AddNew = true;
	        	}else{
	        		sD.AddNew = false;
	        	}
	     			
	        	if(cbAutoOpen.isChecked()){ 
	        			sD.AutoOpen = true;
	        	}else{
	        		sD.AutoOpen = false;
	        	}			
	        
	        	// itemF takes the chosen relation's tag, and the list and report formats are
	        	// stored as the selected spinner text.
	        	itemF.Tag = lRToDisplay.get(sRelation.getSelectedItemPosition()).Tag;
	        	sD.ListFormatTag = ((Spinner) mainLL.findViewWithTag("LISTFORMAT")).getSelectedItem().toString();  
				sD.ReportTag = ((Spinner) mainLL.findViewWithTag("REPORTFORMAT")).getSelectedItem().toString(); 	
	            itemF.BackColor = etBackColor.getText().toString();
				itemF.TextColor = etTextColor.getText().toString();
				
				// The section's first layout is emptied and itemF is put at index 0, so a relation
				// section holds exactly one item. The set call then writes sD back at its index
				// before saving.
				if(sD.lLD.get(0).lDV.size()>0){
				sD.lLD.get(0).lDV.clear();
				}
				sD.lLD.get(0).lDV.add(0, itemF);
				
				rD.lSD.set(idPosition, sD);
				
	        	app.saveRS(rD);
	        	
	            Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportDesignerActivity.class);
	    
	        	intent.putExtra("ETTAG", etTag);  	    
	        	intent.putExtra("REPORTTAG", rD.Tag);

	            startActivity(intent);
	        
	            finish();
	        
	}});
			
			
			Button cancelButton = new Button(this);
			cancelButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,1));
			cancelButton.setText("Cancel");
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
		            // Cancel also restarts the activity with the same tags, but saves nothing.
		            Intent intent = new Intent(AdminReportDesignerActivity.this,AdminReportDesignerActivity.class);
					    
		        	intent.putExtra("ETTAG", etTag); 
		        	intent.putExtra("REPORTTAG", rD.Tag);

		            startActivity(intent);
		          
		            finish();
				}
			});
			
			finalLl.addView(bSave);
			
			finalLl.addView(cancelButton);
			
			mainLL.addView(finalLl);
			
	        // Save and Cancel are plain buttons inside this view rather than dialog buttons; each
	        // ends by starting a fresh designer and finishing this one.
	        adb.setView(mainLL);
	        
			adb.show();	 
	}  
	    
    /**
     * Refills the list-format and report-format spinners of one properties dialog whenever a
     * relation is picked. It reads lRToDisplay by position, so it must be attached to the spinner
     * built from that list.
     */
    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
    	
    	private SectionDefinition sD;
    	
    	private LinearLayout mainLL;
    	
    	public MyOnItemSelectedListener(LinearLayout m_mainLL,SectionDefinition m_sD){
    		
    		mainLL = m_mainLL;
    		
    		sD = m_sD;
    	}
    	
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

        Relation relation = lRToDisplay.get(pos);
		
		Spinner sListFormat = (Spinner) mainLL.findViewWithTag("LISTFORMAT");
		
        ElmtType eTRelation;
		
		// Use the element type on the other side of the relation
		if(eT.tag.equals(relation.ElmtTypeTagSource)){
			
		eTRelation = app.getElmtType(relation.ElmtTypeTagTarget);

		}else{
			
		eTRelation = app.getElmtType(relation.ElmtTypeTagSource);
		
		}
	
		// The list spinner shows each list definition tag of that type and preselects the one
		// equal to sD.ListFormatTag, or the first when none matches.
		String[] array_spinnerList = new String[eTRelation.sList.size()];
		int i =0;
		
		for(ListDefinition ld : eTRelation.sList){
			
		array_spinnerList[i] = ld.Tag;
		
		i++;

		}	
		
    if(lRToDisplay.size()>0){
    	 ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(AdminReportDesignerActivity.this, android.R.layout.simple_spinner_item, array_spinnerList);      
	         adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	 sListFormat.setAdapter(adapter1);
    	 sListFormat.setOnItemSelectedListener(new MyOnItemSelectedListenerItemFormat());
	         int position =0;
    
	         for(ListDefinition l : eTRelation.sList){
	        	 
	        	 if(l.Tag.equals(sD.ListFormatTag)){
	        		 
	        		 position = eTRelation.sList.indexOf(l);
	        	 }
	         }
	        
	         sListFormat.setSelection(position, true); 
    	
    }			
	 Spinner sReportFormat = (Spinner) mainLL.findViewWithTag("REPORTFORMAT");
		 
	// The report spinner is filled the same way from the type's reports, and preselects the one
	// equal to sD.ReportTag.
	String[] array_spinnerReport = new String[eTRelation.lReports.size()];
	i =0;
	
	for(ReportDefinition rd : eTRelation.lReports){
		
	array_spinnerReport[i] = rd.Tag;
	
	i++;

	}
if(lRToDisplay.size()>0){
	
	 ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(AdminReportDesignerActivity.this, android.R.layout.simple_spinner_item, array_spinnerReport);      
	         adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	 sReportFormat.setAdapter(adapter2);
	 sReportFormat.setOnItemSelectedListener(new MyOnItemSelectedListenerItemFormat());
	         int position =0;
  
	         for(ReportDefinition rd : eTRelation.lReports){
	        	 
	        	 if(rd.Tag.equals(sD.ReportTag)){
	        		 
	        		 position = eTRelation.lReports.indexOf(rd);
	        	 }
	         }
	        
	         sReportFormat.setSelection(position, true); 
	
}	
        }

		public void onNothingSelected(AdapterView parent) {
		}
    }
    
    /**
     * Attached to both format spinners but does nothing; their values are read only when Save is
     * pressed.
     */
    public class MyOnItemSelectedListenerItemFormat implements AdapterView.OnItemSelectedListener{
    	
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

        }
		public void onNothingSelected(AdapterView parent) {
		}
    }
}
