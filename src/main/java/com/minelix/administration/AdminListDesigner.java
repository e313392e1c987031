/*
 * Edits one list definition: the screen shows its items and offers menu actions to add, choose the
 * action type and sort. Element type and list tags come from intent extras and select lD, whose
 * ListItems the adapter shows directly. "Existing Item" sends the user to AdminElementTypeItem in
 * LISTDESIGNER mode, which appends and saves there. "Relation Item" uses a relation dialog whose
 * save button appends here. The Action dialog saves a type of "0" (Report) or "1" (Relation), plus
 * a relation tag as direction when the type is "1".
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.Relation;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits one list definition of an element type: its items, its action type and its sort
 * order.
 */
public class AdminListDesigner extends ListActivity {
	private LinearLayout						mainLl;
	private ListDefinition						lD;
	private FrameWorkApplication				app;
	private AdminListDesignerAdapter				adapter;
	private String								eTTag;
	private String								listTag;
	/**
	 * The Action dialog that is currently open; MyOnItemSelectedListener adds the relation spinner
	 * to it.
	 */
	private CustomizeDialog						cm;
	private CustomizeDialog						relationItemCM;
	private static final int					ACTION			= 1;
	private static final int					SORT_ELMT			= 2;
	/**
	 * Set only once "Relation" has been selected in the Action dialog; the save handler reads it
	 * only when the type is "1".
	 */
	private Spinner 							sDirection;
	private static final int		ADD_ELMT			= 0;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (FrameWorkApplication) getApplication();
		
		Bundle objetbunble = this.getIntent().getExtras();
   		eTTag = "";
   		listTag = "";
   		// LISTTAG is read only together with ETTAG; otherwise both tags stay "".
   		if (objetbunble != null && objetbunble.containsKey("ETTAG")){
   			eTTag = this.getIntent().getStringExtra("ETTAG");
   			listTag = this.getIntent().getStringExtra("LISTTAG");
   		}
		
		ElmtType eT = app.getElmtType(eTTag);	
		lD = eT.getListDefinition(listTag);
		
		mainLl = app.gI.getHeader(this, "Admin: Drop-down Definition", "List", null);
		
		setContentView(mainLl);
		
		adapter = new AdminListDesignerAdapter(lD.ListItems, app, eT, listTag, this);
		setListAdapter(adapter);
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
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the adapter over lD.ListItems when coming back from another activity, such as
		// the attribute picker, and rebinds the list view.
		adapter = new AdminListDesignerAdapter(lD.ListItems, app, app.getElmtType(eTTag), listTag, this);
		((ListView)mainLl.findViewWithTag("LISTVIEW")).setAdapter(adapter);
	}


	/*****************************/
	/** Menu **/
	/*****************************/

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, ADD_ELMT, Menu.NONE,"Add Item").setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, ACTION, Menu.NONE,"Action").setIcon(android.R.drawable.ic_menu_add);
		menu.add(Menu.NONE, SORT_ELMT, Menu.NONE,app.getTranslation("INT_Sort")).setIcon(android.R.drawable.ic_menu_sort_by_size);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case ADD_ELMT:
				getAddNewItemDialog();
				return true;
			case ACTION:
				cm = new CustomizeDialog(this, "Action", app);
				//Action Spinner
				List<String> ls = new ArrayList<String>();
				ls.add("Report");
				ls.add("Relation");
				final Spinner sAction = cm.addSpinner(ls, null);
				sAction.setOnItemSelectedListener(new MyOnItemSelectedListener());				
				Button saveButton = cm.addButton(app.getTranslation("INT_Save"));
				saveButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The type is stored as the spinner position, so "Report" becomes "0" and
						// "Relation" becomes "1".
						lD.Type = String.valueOf(sAction.getSelectedItemPosition());
						if (lD.Type.equals("1"))
							lD.Direction = String.valueOf(sDirection.getSelectedItem());
						
						app.saveLD(app.getElmtType(eTTag));
						cm.cancel();
						}
					});
				
				Button cancelButton = cm.addButton(app.getTranslation("INT_Cancel"));
				cancelButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {						
						cm.cancel();
						}
					});
				
				cm.show();
				
				return true;
			case SORT_ELMT:
				lD.DisplaySortListDialog(this, app, eTTag);
				
				return true;
			default:
				return false;
		}
	}

	private void getAddNewItemDialog() {
		 
		final CharSequence[] items = {"Existing Item", "Relation Item"};
 
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Select Item Type");
		adb.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0){
					// The picker appends the chosen attribute to this list definition and saves it
					// itself, then finishes.
					Intent intent = new Intent(AdminListDesigner.this, AdminElementTypeItem.class);
					intent.putExtra("TYPE", "LISTDESIGNER");
					intent.putExtra("ETTAG", eTTag);
					intent.putExtra("LISTTAG", lD.Tag);
					startActivity(intent);
				}
				    
				if (item == 1){
					
					// The relation dialog returns its save button, which carries the dialog as its
					// tag; the dialog's own tag holds the item tag to add.
					Button saveButton = Relation.addRelationItem(AdminListDesigner.this, app, eTTag);
					
					saveButton.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							CustomizeDialog cDialog = (CustomizeDialog) v.getTag();
							String dataRequest = (String) cDialog.getTag();
							
							ListItemFormat itemF = new ListItemFormat();
							itemF.Tag = dataRequest;
							lD.ListItems.add(itemF);
							app.saveLD(app.getElmtType(eTTag));
							// The adapter shares lD.ListItems, so notifying it is enough to show
							// the appended item.
							adapter.notifyDataSetChanged();
							cDialog.cancel();
						}
					});
					
				}
			}
		});
 
		adb.show();
	}	
	
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		
		public void onItemSelected(AdapterView<?> parent,
				View view, int pos, long id) {
			
			// Position 1 is "Relation"; each time it is selected, a spinner of the tags of
			// relations whose target is this element type is added to the dialog, and sDirection
			// points to the newest one.
			if (pos == 1){
				List<String> ls = new ArrayList<String>();
				
				for(Relation r: app.getRelations())
					if (r.ElmtTypeTagTarget.equals(eTTag)){
						ls.add(r.Tag);
				}
				
				sDirection = cm.addSpinner(ls, null);
			}
		}
	
		public void onNothingSelected(AdapterView parent) {
		  // Do nothing.
		}
	}
}
