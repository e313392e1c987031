/*
 * Shows, adds and relabels report definitions, list definitions or drop-downs, depending on the
 * TYPE extra the activity is started with. onCreate collects the matching entries from the
 * application object into lItems and shows them through an adapter. A tap opens the matching
 * designer screen for the row at that position. addNew shows a dialog that builds a new tag,
 * refuses duplicates, registers the entry and opens its designer straight away. lItems is shared
 * by the click handlers, the add dialog and onRestart, which rebuilds the adapter over it when the
 * user comes back from a designer.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.DropDown;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ReportDefinition;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class AdminListItem extends ListActivity  {

	/**
	 * Recreated over the same lItems whenever rows or their translated labels change, rather than
	 * updated in place.
	 */
	private AdminListItemAdaptater adapter;
	
	/**
	 * Values of the TYPE extra; they choose which collection is listed, the header label and where
	 * a tap leads. ATTRIBUTE has no branch in onCreate, so with it no rows are loaded, and a
	 * missing extra leaves type at 0.
	 */
	final static public int ATTRIBUTE = 0;
	final static public int REPORT_DESIGNER = 1;
	final static public int LIST_DESIGNER = 2;
	final static public int DROP_DOWN = 3;
	
	private int type;
	/**
	 * Rows in display order. Click handlers index this list with the adapter position, so it must
	 * always hold the same items in the same order as the adapter.
	 */
	private List<ListItemElement> lItems;
	private static final int ADD_ELMT = 0;
	private FrameWorkApplication app;

	/**
	 * Element-type tags in the same order as the spinner labels built in addNew, so a spinner
	 * position maps straight to a tag. It is filled only when addNew runs for report or list mode,
	 * and it is read later by the spinner, checkbox and Save listeners.
	 */
	private List<String> lElmtTypeTag;
	

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (FrameWorkApplication) getApplication();

        Bundle objetbunble  = this.getIntent().getExtras();
        if (objetbunble != null) {
        	if (objetbunble.containsKey("TYPE")) {
        		this.type = objetbunble.getInt("TYPE");	
        	}
        }
        
		CustomImage bAdd = new CustomImage(this, app, android.R.drawable.ic_menu_add);		
		bAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNew();			
			}
		});
		
		String labelHeader = "";
		if (this.type == REPORT_DESIGNER)
			labelHeader = app.getTranslation("INT_Report_Designer");
		else if (this.type == LIST_DESIGNER)
			labelHeader = app.getTranslation("INT_List_Designer");
		else if (this.type == DROP_DOWN)
			labelHeader = app.getTranslation("INT_Drop_Downs");
		
		
		// The add button appears in the header only in Fxb mode or in drop-down mode, which is the
		// same condition onOptionsItemSelected checks.
		if (!DefaultActivityOptionsMenu.isFxb(this, app) && this.type != DROP_DOWN)
		{
			setContentView(app.gI.getHeader(this, labelHeader, "List", null));			 
		}
        else
        {
        	setContentView(app.gI.getHeader(this, labelHeader, "List", bAdd));	
		}
		
        this.lItems = new ArrayList<ListItemElement>();
        
        switch (this.type)
        {
        case REPORT_DESIGNER:
        	for (ElmtType eT : app.getElmtTypes()) {
				for (ReportDefinition rd : eT.lReports) {
					ListItemElement newListItem = new ListItemElement();
					newListItem.Tag = rd.Tag;
					newListItem.EtTag = eT.tag;
					
					// Fxb mode lists every report. Otherwise a report is listed only if its tag
					// has no EXPORT or ends in _CUSTOM, and its element type is not USER,
					// ISSHAREDWITH, COMMENT or LEAD. For example, RF_X_EXPORT_A is hidden and
					// RF_X_EXPORT_A_CUSTOM is shown.
					if (DefaultActivityOptionsMenu.isFxb(this, app) || (!rd.Tag.contains("EXPORT") || rd.Tag.endsWith("_CUSTOM")) && !eT.tag.equals("USER") && !eT.tag.equals("ISSHAREDWITH") && !eT.tag.equals("COMMENT") && !eT.tag.equals("LEAD"))
						lItems.add(newListItem);
				}				
			}
		
					
        	break;
        case LIST_DESIGNER:
			for (ElmtType eT : app.getElmtTypes()) {
				for (ListDefinition lf : eT.sList) {
					ListItemElement newListItem = new ListItemElement();
					newListItem.Tag = lf.Tag;
					newListItem.EtTag = eT.tag;
					
					// Outside Fxb mode only list tags ending in _CUSTOM are shown, with the same
					// four element types excluded.
					if (DefaultActivityOptionsMenu.isFxb(this, app) || (lf.Tag.endsWith("_CUSTOM") && !eT.tag.equals("USER") && !eT.tag.equals("ISSHAREDWITH") && !eT.tag.equals("COMMENT") && !eT.tag.equals("LEAD")))
						lItems.add(newListItem);
				}				
			}
        	break;
        case DROP_DOWN:
        	// Global drop-downs come first, then the auto drop-downs of each element type. Type
        	// records which kind a row is, so the click handler knows which extras to send.
        	for (DropDown dd : app.getDropDowns()) {
				ListItemElement newListItem = new ListItemElement();
				newListItem.Tag = dd.Label;
				newListItem.EtTag = "INT_Drop_Downs";
				newListItem.Type  = DropDown.DropDown;
				lItems.add(newListItem);
			}
        	for (ElmtType eT : app.getElmtTypes()) {
				for (DropDown dd : app.GetAllAutoDropDown(eT.tag) )
				{
					ListItemElement newListItem = new ListItemElement();
					newListItem.Tag = dd.Label;
					newListItem.EtTag = dd.ElmtTypeTag;
					newListItem.Type  = DropDown.AutoDropDown;
					lItems.add(newListItem);
				}	
			}
        	break;
        }
	        
		adapter = new AdminListItemAdaptater(this.lItems, app, this.type);
		setListAdapter(adapter);
		ListView lv = getListView();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {			 
          
        	@Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	
            	 // lItems.get(position) is valid because the adapter was built from this same
            	 // list.
            	 switch (type)
                 {
                 case REPORT_DESIGNER:
                	 ListItemElement lItemElmt = lItems.get(position);
                	 Intent intent = new Intent(AdminListItem.this, AdminReportDesignerActivity.class);
                	 intent.putExtra("ETTAG", lItemElmt.EtTag);
                	 intent.putExtra("REPORTTAG", lItemElmt.Tag);
                	 startActivity(intent);
                	 break;
                 case LIST_DESIGNER:
                	 ListItemElement lItemElmt2 = lItems.get(position);
                	 Intent intent2 = new Intent(AdminListItem.this, AdminListDesigner.class);
                	 intent2.putExtra("ETTAG", lItemElmt2.EtTag);
                	 intent2.putExtra("LISTTAG", lItemElmt2.Tag);
                	 startActivity(intent2);
                	 break;  
                 case DROP_DOWN:
                	 ListItemElement lItemElmtDD = lItems.get(position);
                	 Intent intentDD = new Intent(AdminListItem.this, AdminDropDownDefinitionList.class);
                	 // Auto drop-downs are fetched per element type, so their screen also receives
                	 // ETTAG; global ones are identified by their label alone.
                	 if (lItemElmtDD.Type == DropDown.DropDown)
                	 {
	                	 intentDD.putExtra("TYPE", DropDown.DropDown);
                    	 intentDD.putExtra("DDLABEL", lItemElmtDD.Tag);
                	 }
                	 else
                	 {
                		 intentDD.putExtra("TYPE", DropDown.AutoDropDown);
                    	 intentDD.putExtra("DDLABEL", lItemElmtDD.Tag);
                    	 intentDD.putExtra("ETTAG", lItemElmtDD.EtTag);	
                	 }
                	 startActivity(intentDD);
                	 break;
                 }               
            }
        });
		
		// The long-press menu is offered only in Fxb mode.
		if (DefaultActivityOptionsMenu.isFxb(this, app))
		{
	        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(final AdapterView<?> av, View v,
						final int pos, long id) {

					CharSequence[] items = new CharSequence[3];

					items[0] = app.getTranslation("INT_Delete");
					items[1] = app.getTranslation("INT_Edit");
					items[2] = app.getTranslation("INT_Copy");

					

					AlertDialog.Builder adb = new AlertDialog.Builder(AdminListItem.this);
					adb.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// Edit leaves the tag itself unchanged and only stores a new
							// translation for it in the user's language, which is what the rows
							// display.
							if (item == 1) {
								// The row is read through the adapter, which must return
								// ListItemElement objects for this cast to hold.
								final String tag = ((ListItemElement)av.getItemAtPosition(pos)).Tag;
								final CustomizeDialog adb = new CustomizeDialog(AdminListItem.this,
										"    " + app.getTranslation(tag) + "    ", app);

								final EditText tvLabel = adb.addEditText();
								tvLabel.setText(app.getTranslation(tag));

								Button bSave = adb.addButton(app.getTranslation("INT_Save"));
								bSave.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// An empty text keeps the old translation, but the dialog
										// is still closed.
										if (!tvLabel.getText().toString().equals("")) {
											app.insertTranslation(tag, tvLabel.getText().toString(),	app.appSettings.userLanguage);

											// The adapter is rebuilt so the rows redraw with the
											// new translation.
											adapter = new AdminListItemAdaptater(lItems, app, type);
											getListView().setAdapter(adapter);
										}
										adb.cancel();
									}
								});

								adb.addButton(app.getTranslation("INT_Cancel"),	"CANCEL");

								adb.show();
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
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
    	// Rebuilding here shows rows added in addNew and labels changed while a designer screen
    	// was open.
    	adapter = new AdminListItemAdaptater(this.lItems, app, this.type);
    	getListView().setAdapter(adapter);
    }
            
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item is always offered, but it only acts under the condition in
        // onOptionsItemSelected.
        menu.add(Menu.NONE, ADD_ELMT, Menu.NONE, "Add Item").setIcon(android.R.drawable.ic_menu_add);       
        return true;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {       
    	
    	if ( DefaultActivityOptionsMenu.isFxb(this, app) || this.type == DROP_DOWN)
    	{

            // Handle item selection
            switch (item.getItemId()) {
                    case ADD_ELMT:   
                    		addNew();
                            return true;
                   
                    default:
                            break;
            }
    	}
		// Returning false leaves items not handled here to the default processing.
		return false;       
    } 
    
	/**
	 * In report or list mode the dialog offers an element-type spinner and a tag field tied to the
	 * selected type; in drop-down mode it offers a plain tag field. Both modes add an optional
	 * label field and Save and Cancel buttons.
	 */
	private void addNew() {
		final CustomizeDialog adb = new CustomizeDialog(this, "    " + app.getTranslation("INT_Add") + "    ", app);

		// This spinner is only a placeholder; in report or list mode it is replaced by the one
		// addSpinner returns.
		Spinner sEt = new Spinner(this);
		
		if (this.type != DROP_DOWN)
		{
			List<String> lElmtTypeLabel = new ArrayList<String>();
			lElmtTypeTag = new ArrayList<String>();
			for (ElmtType eT : app.getElmtTypes()) {
				lElmtTypeLabel.add(eT.label);
				lElmtTypeTag.add(eT.tag);
			}
			
			sEt = adb.addSpinner(lElmtTypeLabel, "0");
			sEt.setTag("S_ET");
			sEt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					// Removing the previous tag field first keeps a single view tagged TV_TAG,
					// which Save later looks up.
					adb.deleteView("LL_TV_TAG");
					
					String etTag = lElmtTypeTag.get(parent.getSelectedItemPosition());
					if (type == REPORT_DESIGNER )
					{
						// Save rebuilds the same RF_<type>_ prefix and appends only the typed text
						// to it, so entering DAILY under type ORDER gives RF_ORDER_DAILY.
						TextView tvTag = adb.addEditText("RF_" + etTag + "_", "", 1, "LL_TV_TAG");
						tvTag.setTag("TV_TAG");	
						tvTag.setHint("Tag");
						
					}
					else if (type == LIST_DESIGNER)
					{
						TextView tvTag = adb.addEditText("LF_" + etTag + "_", "", 1, "LL_TV_TAG");
						tvTag.setHint("Tag");
						tvTag.setTag("TV_TAG");	
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			
			if (type == REPORT_DESIGNER)
			{
				// Checking the box swaps the tag field to the RF_<type>_EXPORT_ prefix. Save reads
				// the checkbox state itself to decide whether the tag contains EXPORT.
				CheckBox cbExport = adb.addCheckBox(false, app.getTranslation("Export"));
				cbExport.setTag("CB_EXPORT");
				cbExport.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if ( isChecked)
						{
							// The spinner is looked up by its view tag because this listener holds
							// no reference to it.
							String etTag = lElmtTypeTag.get(((Spinner)adb.FindViewWithTag("S_ET")).getSelectedItemPosition());
							adb.deleteView("LL_TV_TAG");
							
							TextView tvTag = adb.addEditText("RF_" + etTag + "_EXPORT_", "", 1, "LL_TV_TAG");
							tvTag.setTag("TV_TAG");	
							tvTag.setHint("Tag");
						}
						else
						{
							String etTag = lElmtTypeTag.get(((Spinner)adb.FindViewWithTag("S_ET")).getSelectedItemPosition());

							adb.deleteView("LL_TV_TAG");							
							TextView tvTag = adb.addEditText("RF_" + etTag + "_", "", 1, "LL_TV_TAG");
							tvTag.setTag("TV_TAG");
							tvTag.setHint("Tag");	
						}						
					}
				});
			}
		}
		else
		{
			// In drop-down mode the typed text is the whole drop-down label, with no prefix.
			final TextView tvTag = adb.addEditText();
			tvTag.setTag("TV_TAG");
			tvTag.setHint(app.getTranslation("Tag"));	
		}		
		
		// If this is filled in, Save stores it as the translation of the new tag.
		final TextView tvLabel = adb.addEditText();
		tvLabel.setHint(app.getTranslation("Label"));
		
		Button bSave = adb.addButton(app.getTranslation("INT_Save"));
		bSave.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				switch(type)
				{
					case REPORT_DESIGNER:
						// These lookups depend on the view tags S_ET, CB_EXPORT and TV_TAG set
						// while the dialog was built.
						String etTag = lElmtTypeTag.get(((Spinner)adb.FindViewWithTag("S_ET")).getSelectedItemPosition());
						Boolean isExport = ((CheckBox)adb.FindViewWithTag("CB_EXPORT")).isChecked();
						String tag = ((TextView)adb.FindViewWithTag("TV_TAG")).getText().toString();																		
						
						// Example: type ORDER, tag DAILY and export checked give
						// RF_ORDER_EXPORT_DAILY; with export unchecked they give RF_ORDER_DAILY.
						String reportTag = "RF_" + etTag + "_" + tag;
						if (isExport)
							reportTag = "RF_" + etTag + "_EXPORT_" + tag;
						
						// Duplicates are checked only among the reports of the selected element
						// type. On a match a toast is shown and the dialog stays open.
						for (ReportDefinition rd : app.getElmtType(etTag).lReports) {
							if (rd.Tag.equals(reportTag) || reportTag == "")
							{
								 Toast.makeText(app.getApplicationContext() , "This Tag already exist!", Toast.LENGTH_SHORT).show();
								 return;
							}
						}
						
						ReportDefinition newrD = new ReportDefinition();
						newrD.Tag = reportTag;
						// The new definition is appended to the element type's report list held by
						// the app, so the designer can find it by tag.
						app.getElmtType(etTag).lReports.add(newrD);
						
						ListItemElement newListItem = new ListItemElement();
						newListItem.Tag = newrD.Tag;
						newListItem.EtTag = etTag;
						
						// Adding to lItems makes the row appear when onRestart rebuilds the
						// adapter after the designer is closed.
						lItems.add(newListItem);									
						
						adapter = new AdminListItemAdaptater(lItems, app, type);
						adapter.notifyDataSetChanged();
						
						if (!tvLabel.getText().toString().equals(""))
						{
							app.insertTranslation(reportTag, tvLabel.getText().toString(), app.appSettings.userLanguage);
						}
						
						// Open the new report directly
						 Intent intent = new Intent(AdminListItem.this, AdminReportDesignerActivity.class);
	                	 intent.putExtra("ETTAG", etTag);
	                	 intent.putExtra("REPORTTAG", reportTag);
	                	 startActivity(intent);

	                	 // The dialog is closed only after the designer has been started.
	                	 adb.cancel();
						return;
					// Lists follow the same steps as reports, with the LF_ prefix and no export
					// variant.
					case LIST_DESIGNER:
						String etTag2 = lElmtTypeTag.get(((Spinner)adb.FindViewWithTag("S_ET")).getSelectedItemPosition());
						String tag2 = ((TextView)adb.FindViewWithTag("TV_TAG")).getText().toString();																		
						
						String listTag =  "LF_" + etTag2 + "_" + tag2;
												
						// Only the selected element type's lists are searched. Example: type ORDER
						// and tag ALL give LF_ORDER_ALL, which is refused if that type already has
						// it.
						for (ListDefinition ld : app.getElmtType(etTag2).sList) {
							if (ld.Tag.equals(listTag) || listTag == "")
							{
								 Toast.makeText(app.getApplicationContext() , "This Tag already exist!", Toast.LENGTH_SHORT).show();
								 return;
							}
						}
						
						
						ListDefinition newlD = new ListDefinition();
						newlD.Tag = listTag;
						
						app.getElmtType(etTag2).sList.add(newlD);
						
						ListItemElement newListItem2 = new ListItemElement();
						newListItem2.Tag = newlD.Tag;
						newListItem2.EtTag = etTag2;
						
						lItems.add(newListItem2);
						
						adapter = new AdminListItemAdaptater(lItems, app, type);
						adapter.notifyDataSetChanged();

						if (!tvLabel.getText().toString().equals(""))
						{
							app.insertTranslation(listTag, tvLabel.getText().toString(), app.appSettings.userLanguage);
						}
						
						// Open the new list directly
						 Intent intent2 = new Intent(AdminListItem.this, AdminListDesigner.class);
						 intent2.putExtra("ETTAG", newListItem2.EtTag);
	                	 intent2.putExtra("LISTTAG", newListItem2.Tag);
	                	 startActivity(intent2);

	                	 adb.cancel();
						
						return;
					case DROP_DOWN:					
						String tagDD = ((TextView)adb.FindViewWithTag("TV_TAG")).getText().toString();										
						
						// Drop-down labels are global, so they are checked against every
						// drop-down. An empty label is refused with the same message as a
						// duplicate, also when no drop-down exists yet.
						if (tagDD.equals(""))
						{
							 Toast.makeText(app.getApplicationContext() , "This Tag already exist!", Toast.LENGTH_SHORT).show();
							 return;
						}
						for (DropDown dd : app.getDropDowns()) {
							if (dd.Label.equals(tagDD))
							{
								 Toast.makeText(app.getApplicationContext() , "This Tag already exist!", Toast.LENGTH_SHORT).show();
								 return;
							}
						}
						
						// The drop-down is saved through the app and then reloaded, so
						// getDropDowns includes it at the next duplicate check.
						app.saveDropDown(tagDD);
						app.loadAllDropDown();

						if (!tvLabel.getText().toString().equals(""))
						{
							app.insertTranslation(tagDD, tvLabel.getText().toString(), app.appSettings.userLanguage);
						}						
						
						ListItemElement newListItemDD = new ListItemElement();
						newListItemDD.Tag = tagDD;
						newListItemDD.EtTag = "Drop-Downs";
						newListItemDD.Type  = DropDown.DropDown;
						// The new drop-down is added as a global one, matching the TYPE extra sent
						// to its screen below.
						lItems.add(newListItemDD);
						
						adapter = new AdminListItemAdaptater(lItems, app, type);
						adapter.notifyDataSetChanged();
																		
						// Open the new drop-down directly
						Intent intentDD = new Intent(AdminListItem.this, AdminDropDownDefinitionList.class);
	                	intentDD.putExtra("TYPE", DropDown.DropDown);
                    	intentDD.putExtra("DDLABEL", tagDD);
	                	 
	                	 startActivity(intentDD);

	                	 adb.cancel();
						
						return;
				}
			}
		});

		adb.addButton(app.getTranslation("INT_Cancel"), "CANCEL");

		adb.show();
	}
	
	/**
	 * One row of the list. Tag is the report or list tag, or the drop-down label; EtTag is the
	 * owning element-type tag, or a fixed marker for global drop-downs; Type is set only in
	 * drop-down mode, where it tells DropDown and AutoDropDown rows apart.
	 */
	public class ListItemElement
	{		
	   public String Tag;
	   public String EtTag;
	   public int Type;
	}
	
	
}
