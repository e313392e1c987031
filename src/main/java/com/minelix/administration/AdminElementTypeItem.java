/*
 * Lists the attributes (data values) of one element type and lets the user edit or delete them, or
 * pick one for a report or list designer. The element type tag and the optional designer context
 * arrive as intent extras. A tap either appends the picked attribute to a report section or list
 * definition and closes, or opens AdminDataValueReport for editing. A long press offers Edit or
 * Delete, and Delete also drops any search field bound to that attribute. The adapter is rebuilt
 * after a delete and on restart because it wraps a sublist of the element type's data values.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SearchField;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class AdminElementTypeItem extends ListActivity {
	private LinearLayout						mainLl;
	private ElmtType							eT;
	private FrameWorkApplication	app;
	private AdminElementTypeItemAdapter	adapter;
	private String								etTag;
	/**
	 * Null in plain editing mode; set to "REPORTDESIGNER" or "LISTDESIGNER" when a designer opened
	 * this screen to pick an attribute.
	 */
	private String								oldIntentType;
	/**
	 * Index into the report definition's sections; it is 0 when the SECTIONID extra is absent.
	 */
	private int									sectionId;
	private String								reportTag;
	private Bundle	objetbunble;
	private static final int		ADD_ELMT			= 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		objetbunble = this.getIntent().getExtras();
		etTag = "";
		if (objetbunble != null && objetbunble.containsKey("ETTAG")) {
			etTag = getIntent().getStringExtra("ETTAG");
		}
		
		// A TYPE extra means a designer started this screen, so the section index and report tag
		// are read as well.
		if (objetbunble != null && objetbunble.containsKey("TYPE")) {
			etTag = getIntent().getStringExtra("ETTAG");
			oldIntentType = getIntent().getStringExtra("TYPE");
			sectionId = getIntent().getIntExtra("SECTIONID", 0);
			reportTag = getIntent().getStringExtra("REPORTTAG");
		}
		
		app = (FrameWorkApplication) getApplication();
		// The element type must exist, and its lDV needs at least two entries, or the subList call
		// below throws.
		eT = app.getElmtType(etTag);
	
		mainLl = app.gI.getHeader(this, app.getTranslation("INT_Attributes"), "List", null);
		setContentView(mainLl);

		// The first two data values are never listed, so adapter row p is eT.lDV index p + 2, e.g.
		// row 0 shows lDV[2]; the sublist is a view over eT.lDV.
		List<DataValue> lDataValue = eT.lDV.subList(2, eT.lDV.size());
		adapter = new AdminElementTypeItemAdapter(lDataValue, app);
		setListAdapter(adapter);

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
				AdminElementTypeItem.this.onItemClickAction(position);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> av, android.view.View v, int pos, long id) {
				final DataValue dv = (DataValue) adapter.getItem(pos);
				
				// Structural attributes are read-only unless isFxb reports otherwise; in that case
				// only an informational dialog is shown.
				if (dv.IsStructural && !DefaultActivityOptionsMenu.isFxb(AdminElementTypeItem.this, app)){
					CustomizeDialog cd = new CustomizeDialog(AdminElementTypeItem.this, app.getTranslation("INT_This_Item_is_Structural"), app);
					cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					cd.show();
				} else {
					CharSequence[] items = {app.getTranslation("INT_Edit"),app.getTranslation("INT_Delete")};

					AlertDialog.Builder adb = new AlertDialog.Builder(AdminElementTypeItem.this);
					adb.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item == 0){
								Intent intent = new Intent(AdminElementTypeItem.this, AdminDataValueReport.class);
								intent.putExtra("DVTAG", dv.Tag);
								intent.putExtra("ETTAG", eT.tag);
								startActivity(intent);
							}else if (item == 1) {
								// The full-list index is taken here and used for the removal
								// below, after the search-field cleanup.
								int idPosition = eT.lDV.indexOf(dv);
							
								//Delete SearchField, if necessary
								List<String> searchField = new ArrayList<String>();
								for (SearchField sd : eT.lSearchField)
									searchField.add(sd.Attribute);
								if (searchField.contains(dv.Tag)){
									for (SearchField sd : eT.lSearchField){
										if (sd.Attribute.equals(dv.Tag)){
											// Breaking right after the removal stops the for-each
											// loop from going on over a list it has just changed;
											// only the first matching search field is removed.
											eT.lSearchField.remove(sd);
											break;
										}
									}
									app.saveSearchField(eT.tag);
								}							
								
								// Saving writes the shortened list; the old adapter's sublist view
								// is undefined after this structural change, so a new one is built
								// over a fresh sublist.
								eT.lDV.remove(idPosition);
								app.saveFDD(eT.lDV, eT);

								List<DataValue> lDataValue = eT.lDV.subList(2, eT.lDV.size());
								adapter = new AdminElementTypeItemAdapter(lDataValue, app);
								((ListView)mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);	

							}
						}
					});
					adb.show();
				}
				return true;
			}
		});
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


	/***************************************/
	/** On Click e Menu Functions         **/
	/***************************************/
	private void onItemClickAction(final int position) {
		
		// The position comes from the adapter, which skips the first two data values.
		DataValue dv = (DataValue) adapter.getItem(position);
	
			if (oldIntentType != null && oldIntentType.equals("REPORTDESIGNER")){
				ItemFormat itemF = new ItemFormat();
				itemF.Tag = dv.Tag;
				
				// The attribute is appended to the data values of the first line (index 0) of
				// section sectionId, then the report definition is saved.
				ReportDefinition rD = ElmtType.getReportDefinition(reportTag, eT);
				(rD.lSD.get(sectionId).lLD.get(0).lDV).add(itemF);
				      
		    	app.saveRS(rD);   	
		    	
				finish();	
			} else if (oldIntentType != null && oldIntentType.equals("LISTDESIGNER")){
				ListItemFormat lItemFormat = new ListItemFormat();
				lItemFormat.Tag = dv.Tag;
				
				// LISTTAG names the list definition within this element type; the new list item
				// holds only the attribute's tag.
				String listTag = getIntent().getStringExtra("LISTTAG");
				eT.getListDefinition(listTag).ListItems.add(lItemFormat);
				
				app.saveLD(eT);
				
				finish();
			} else {
				if (dv.IsStructural && !DefaultActivityOptionsMenu.isFxb(this, app)){
					CustomizeDialog cd = new CustomizeDialog(this, app.getTranslation("INT_This_Item_is_Structural"), app);
					cd.addButton(app.getTranslation("INT_Cancel"), "CANCEL");
					cd.show();
				} else {
					Intent intent = new Intent(this, AdminDataValueReport.class);
					intent.putExtra("DVTAG", dv.Tag);
					intent.putExtra("ETTAG", eT.tag);
					startActivity(intent);
				}
			}
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Reloads the element type when returning, for example after an edit or an add in
		// AdminDataValueReport, and rebinds the list view.
		eT = app.getElmtType(etTag);
		adapter = new AdminElementTypeItemAdapter(eT.lDV.subList(2, eT.lDV.size()), app);
		((ListView)mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
	}


	
	/** Menu **/
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ADD_ELMT, 0, "Add Item").setIcon(android.R.drawable.ic_menu_add);
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ADD_ELMT:
				// Adding attributes opens AdminDataValueReport in new-item mode unless the app
				// version is "Free", which gets an info message instead.
				if (!app.app_version.equals("Free")){
					Intent intent = new Intent(this, AdminDataValueReport.class);
					intent.putExtra("KEYETNEWITEM", etTag);
					startActivity(intent);
					this.onPause();
				} else {
					app.gI.infoFreeVersion(this);
				}
				return true;
			default:
				return false;
		}
	}
}
