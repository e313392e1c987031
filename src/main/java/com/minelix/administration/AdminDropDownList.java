/*
 * Lists either the plain drop-downs or the auto drop-downs of one element type, chosen by the
 * string TYPE extra ("0" for plain, anything else for auto with ETTAG). Tapping a row opens
 * AdminDropDownDefinitionList for that drop-down and passes its label and kind as an int TYPE. The
 * options menu offers Add Item only for plain drop-downs. Its dialog saves a new drop-down, then
 * starts a fresh copy of this screen and finishes the current one, so the list is rebuilt.
 */
package com.minelix.administration;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.DropDown;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

public class AdminDropDownList extends ListActivity {


	private AdminDropDownAdapter adapter;
	private FrameWorkApplication app;
	/**
	 * "0" selects plain drop-downs; any other value selects auto drop-downs of eTTag.
	 */
	private String type;
	private String eTTag;
	private int elementId;
	private static final int ADD_ELMT=0;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Bundle objetbunble  = this.getIntent().getExtras();
		if(objetbunble != null && objetbunble.containsKey("TYPE"))
		{
			type = this.getIntent().getStringExtra("TYPE");

			eTTag = this.getIntent().getStringExtra("ETTAG");

		}
		app = (FrameWorkApplication)this.getApplication();

		List<DropDown> lDD = new ArrayList<DropDown>();

		if(type.equals("0")){
			lDD = app.getDropDowns();
		}
		else{
			// Auto drop-downs are limited to the element type named by ETTAG.
			lDD = app.GetAllAutoDropDown(eTTag);
		}

		this.setContentView(app.gI.getHeader(this, "Admin: Drop-down", "List",null));
		// The adapter gets the same type and eTTag, so it picks the matching way to label rows.
		adapter = new AdminDropDownAdapter(lDD,app, eTTag, type);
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
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l,v,position,id);

		DropDown dd = (DropDown)adapter.getItem(position);

		Intent intent = new Intent(AdminDropDownList.this, AdminDropDownDefinitionList.class);

		// The definition screen reads "TYPE" as an int and looks the drop-down up by "DDLABEL".
		if(type.equals("0")){
			intent.putExtra("TYPE", DropDown.DropDown);
			intent.putExtra("DDLABEL",dd.Label);	
		}
		else{
			intent.putExtra("TYPE", DropDown.AutoDropDown);
			intent.putExtra("DDLABEL", dd.Label);
			intent.putExtra("ETTAG", eTTag);	
		}

		startActivity(intent);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{

		// Auto drop-down lists get no menu items, yet the method still returns true so the menu is
		// shown.
		if(type.equals("0")){
			MenuItem addMenu=menu.add(Menu.NONE,ADD_ELMT,Menu.NONE,"Add Item");
			addMenu.setIcon(android.R.drawable.ic_menu_add);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result=true;
		switch (item.getItemId())
		{
		case ADD_ELMT:

			final CustomizeDialog adb = new CustomizeDialog(this, "    " +
					app.getTranslation("INT_Label") + "    ",app);

			final TextView tvDd = adb.addEditText();


			Button bSave = adb.addButton(this.app.getTranslation("INT_Save"));

			bSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					// Empty input saves nothing, but the screen still finishes below.
					if(!tvDd.getText().toString().equals(""))
					{
						app.saveDropDown(tvDd.getText().toString());

						// The new instance is started with TYPE "0", so it reopens the plain
						// drop-down list that includes the new entry; loadAllDropDown then reloads
						// the application's drop-downs.
						Intent intentXto=new Intent(AdminDropDownList.this,AdminDropDownList.class);
						intentXto.putExtra("TYPE", "0");
						AdminDropDownList.this.startActivity(intentXto);

						app.loadAllDropDown();
					}

					AdminDropDownList.this.finish();


				}


			});

			// The Cancel button gets the "CANCEL" tag and no listener here.
			adb.addButton(app.getTranslation("INT_Cancel"), "CANCEL");

			adb.show();	

			break;

		default:
			result=false;
			break;
		}
		return result;
	}



}
