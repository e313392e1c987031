/*
 * Lists the values of one drop-down and lets the user add, edit and delete them. onCreate reads an
 * int TYPE, DDLABEL and ETTAG from the intent and resolves ddIntern: plain drop-downs are found by
 * Label among the application's drop-downs, and auto drop-downs come from getAutoDropDown. The
 * list shows ddIntern.ListOfValue. The add button, the options menu and the Edit action all open
 * editDropDownDefinition, which saves through the application. Delete removes a value both from
 * storage and from the local list. After saving an auto drop-down, ddIntern is reloaded and a new
 * adapter is set.
 */
package com.minelix.administration;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DropDown;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.List;

public class AdminDropDownDefinitionList extends ListActivity {

	private ListItemAdaptater adapter;
	private int type;
	/**
	 * ddIntern's ListOfValue backs the adapter, so changes made to that list in place appear after
	 * notifyDataSetChanged.
	 */
	private DropDown ddIntern ;
	private String ddLabel;
	private String eTTag;
	private static final int ADD_ELMT=0;
	private FrameWorkApplication app;
	/**
	 * UPDATE and INSERT are the mode values passed to editDropDownDefinition.
	 */
	private int UPDATE = 1;
	private int INSERT = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.app = (FrameWorkApplication)this.getApplication();
		List<DropDown> lDD = app.getDropDowns();
		Bundle objetbunble  = this.getIntent().getExtras();
		// Without a TYPE extra, type keeps its default of 0 and ddLabel and eTTag stay null.
		if(objetbunble != null && objetbunble.containsKey("TYPE"))
		{
			type = this.getIntent().getIntExtra("TYPE", 0);
			ddLabel = this.getIntent().getStringExtra("DDLABEL");
			eTTag = this.getIntent().getStringExtra("ETTAG");
		}
		
		if(type == DropDown.DropDown)
		{
			// When several drop-downs share the label, the last match wins.
			for(DropDown dd : lDD){
				if(dd.Label.equals(ddLabel))
				{
					ddIntern = dd;
				}

			}
		}
		else{
			ddIntern = app.getAutoDropDown(ddLabel, eTTag);
		}

		CustomImage bAdd=new CustomImage(this, app, android.R.drawable.ic_menu_add);
		bAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editDropDownDefinition("",INSERT);
			}
		});
		
		
		this.setContentView(app.gI.getHeader(this, "Admin: Drop-down Definition","List", bAdd));
		adapter = new ListItemAdaptater(ddIntern.ListOfValue,app);
		this.setListAdapter(adapter);
		
	}


	@Override
	protected void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}


	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id)
	{    	

		CharSequence[] items = {"Edit","Delete" };

		final AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Select Action");
		adb.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{

				if (item == 0)
				{
					// Values in ListOfValue are read as String tokens.
					String sToEdit=(String)adapter.getItem(position);
					editDropDownDefinition(sToEdit,UPDATE);
					
				}
				
				if(item == 1)
				{	
					String sToDelete=(String)adapter.getItem(position);
		    		// The token is read before the local removal; removing the same index
		    		// afterwards makes the row disappear without reloading the list.
		    		app.deleteDropDownDefinition(sToDelete, ddIntern);
					ddIntern.ListOfValue.remove(position);
					adapter.notifyDataSetChanged();
					getListView().setAdapter(adapter);
				}

			}
		});

		adb.show();
	}




	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuItem addMenu=menu.add(Menu.NONE,ADD_ELMT,Menu.NONE,"Add Item");
		addMenu.setIcon(android.R.drawable.ic_menu_add); 
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result=true;
		switch (item.getItemId())
		{
		case ADD_ELMT:
			editDropDownDefinition("",INSERT);
			break;

		default:
			result=false;
			break;
		}
		return result;
	}
	
	/**
	 * token is the current value ("" when inserting) and mode is INSERT or UPDATE. A plain
	 * drop-down shows the token's translation in the field, while an auto drop-down shows the raw
	 * token.
	 */
	private void editDropDownDefinition(final String token, final int mode)
	{

		CustomizeDialog adb = new CustomizeDialog(this, "    " + app.getTranslation("INT_Label") + "    ",app);

		final TextView tvDd = adb.addEditText();

		if(type == DropDown.DropDown){
			tvDd.setText(app.getTranslation(token));
		}
		else{
			tvDd.setText(token);
		}
		
		Button bSave = adb.addButton(this.app.getTranslation("INT_Save"));

		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mode == INSERT)
				{
				if(type == DropDown.DropDown)
				{
					app.saveDropDownDefinition(ddIntern,tvDd.getText().toString());
				}
				else{
					// For an auto drop-down, the list is reloaded after saving and a new adapter
					// is built, so the stored list is what gets shown.
					app.saveAutoDropDownDefinition(ddIntern.Label, tvDd.getText().toString(),ddIntern.Id, eTTag);
					ddIntern = app.getAutoDropDown(ddLabel, eTTag);
					adapter = new ListItemAdaptater(ddIntern.ListOfValue,app);
					
				}
				}
				else
				{ 
					// An auto drop-down updates the stored value found by the old token and the
					// drop-down id, then reloads. A plain drop-down keeps its token and stores the
					// entered text as that token's translation in the user's language.
					if(type == DropDown.AutoDropDown){
						app.UpdateAutoDropDownDefinition(tvDd.getText().toString(), token, ddIntern.Id);
						ddIntern = app.getAutoDropDown(ddLabel, eTTag);
						adapter = new ListItemAdaptater(ddIntern.ListOfValue,app);
					}
					else{
						app.insertTranslation(token, tvDd.getText().toString(), app.appSettings.userLanguage);
					}
				}
				// Reattaching the adapter picks up an adapter rebuilt above, since `adapter` may
				// now refer to a new object.
				adapter.notifyDataSetChanged();
				getListView().setAdapter(adapter);
				adb.cancel();;
			}
		});

		adb.addButton(app.getTranslation("INT_Cancel"), "CANCEL");


		adb.show();
	}
	
	
	
	
}
