/*
 * Builds, in code and without a layout file, an admin screen that edits the application's shared
 * menu defaults object: a shortcut element type, an add-new switch, a list of expert search types
 * and a list of specific search fields. Widgets write straight into app.MenuDefault, and
 * app.saveMenuDefault persists it, either from the options menu Save or from a dialog's Save
 * button. After a dialog save the activity starts a fresh copy of itself and finishes, so the
 * lists are rebuilt from the updated object. Specific search rows are matched to list entries by
 * their position among the children of sectionSS.
 */
package com.minelix.administration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.ElmtType;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.SearchField;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdminMenuDefaultActivity extends Activity {
	private FrameWorkApplication app;  
	/**
	 * Shortcut element type picker, kept as a field because both dialog Save buttons and the
	 * options menu Save read its current selection.
	 */
	private Spinner sShortCut;
	/**
	 * Menu item id for the Save option; Menu.NONE is 0, and it is the only id
	 * onOptionsItemSelected handles.
	 */
	private static final int SAVE = Menu.NONE;
	

	/**
	 * Assembles the whole screen under one ScrollView; the header layout mainLl receives every
	 * section in turn, and the ScrollView becomes the content view at the end.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (FrameWorkApplication)getApplication();
		List<ElmtType> lET = app.getElmtTypes();
		GeneralInformation generalInformation = app.gI;
		
		ScrollView mainSv = new ScrollView(this);
		app.gI.getBackground(mainSv);
		LinearLayout mainLl = generalInformation.getHeader(this, "Admin: Menu Default", "Report",null);
		mainSv.addView(mainLl);
		
		
		LinearLayout lL2 = new LinearLayout(this);
		sShortCut = new Spinner(this); sShortCut.setTag("SHORTCUT");
		sShortCut.setPadding(10, 10, 10, 30);
		sShortCut.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 1f)); 
		
		// Two passes over the element types: the first counts the eligible ones to size the array,
		// the second fills it in the same order. A type is skipped when its Type is "1" or its tag
		// is "USER"; for example, five types of which one is USER and one has Type "1" give a
		// three-entry array.
		int nbrEt = 0;
		//Get Number of ElmtType
		for (int i=0; i<lET.size();i++){
			if(!(lET.get(i).Type.equals("1") || lET.get(i).tag.equals("USER"))){
				nbrEt++; 
			}
		}
		
		String[] array_spinner_et = new String[nbrEt];
		int j = 0;
		
		for (int i=0; i<lET.size();i++){

			if(!(lET.get(i).Type.equals("1") || lET.get(i).tag.equals("USER"))){
				array_spinner_et[j] = lET.get(i).tag;
				j++; 
			} 
		}
		if (array_spinner_et != null){
			ArrayAdapter<String> adapterdd=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,array_spinner_et);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sShortCut.setAdapter(adapterdd);
			sShortCut.setOnItemSelectedListener(new MyOnItemSelectedListener());
			// Preselects the stored shortcut by finding its tag's position in array_spinner_et,
			// which is also the order the adapter shows.
			sShortCut.setSelection(Arrays.asList(array_spinner_et).indexOf(app.MenuDefault.ShortCutET));
		}
				 
			
        
		lL2.addView(sShortCut);
		mainLl.addView(lL2);
		
		LinearLayout llAddNew = new LinearLayout(this);
		mainLl.addView(llAddNew);
		llAddNew.setOrientation(LinearLayout.HORIZONTAL);
		
		CheckBox cBAddNew = new CheckBox(this);
		cBAddNew.setText("Enable Add New");
		cBAddNew.setTextColor(Color.BLACK);
		cBAddNew.setChecked(app.MenuDefault.EnableAddNew);
		// Writes the flag into the shared MenuDefault at once; it reaches storage only when
		// saveMenuDefault runs from one of the Save actions.
		cBAddNew.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
	            if (isChecked) { 	app.MenuDefault.EnableAddNew = true;
	            } 	else {	app.MenuDefault.EnableAddNew = false; }
	        }
	    });
		llAddNew.addView(cBAddNew);
		
		// Expert Search
			final LinearLayout lLBody = new LinearLayout(this);
			lLBody.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));
			lLBody.setOrientation(LinearLayout.VERTICAL); lLBody.setPadding(10, 10, 10, 10);
			
			LinearLayout lLTitle = new LinearLayout(this); lLTitle.setOrientation(LinearLayout.HORIZONTAL);
			lLBody.addView(lLTitle);
			
			TextView title = new TextView(this); 
			title.setText(Html.fromHtml("<b>"+app.getTranslation("INT_Expert_Search")+"</b>"));
			title.setTextColor(Color.parseColor("#FF9900"));
			title.setGravity(Gravity.CENTER_HORIZONTAL); 
			title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));
			title.setHeight(30);
			lLTitle.addView(title);
			
			ImageButton bAddExpertSearch = new ImageButton(this); 
			bAddExpertSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_add)); bAddExpertSearch.setAdjustViewBounds(true); bAddExpertSearch.setMaxHeight(70);
			bAddExpertSearch.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 6f));
			bAddExpertSearch.setOnClickListener(new View.OnClickListener() {
			    public void onClick(View v) {
			    	
			    	// This dialog lists every element type except USER, so unlike the shortcut
			    	// spinner it also offers types whose Type is "1".
			    	final CustomizeDialog cd = new CustomizeDialog(AdminMenuDefaultActivity.this, app.getTranslation("INT_Select_the_Entity_to_Display"),app);

			    	List<String> lET= new ArrayList<String>();
					for(ElmtType eT :app.getElmtTypes()){
						if(!eT.tag.equals("USER")){lET.add(eT.tag);}
					}
					final Spinner sExpertSearch = cd.addSpinner(lET,null);
											
					Button bSave = cd.addButton(app.getTranslation("INT_Save"));
					bSave.setOnClickListener(new View.OnClickListener() { 					
						@Override public void onClick(View v) {	
								// Save also records the current shortcut choice, then appends the
								// chosen type; the add does no duplicate check, so picking the
								// same type twice lists it twice.
								String shortCut = sShortCut.getSelectedItem().toString();
								app.MenuDefault.ShortCutET = shortCut;
								String expertSearch = sExpertSearch.getSelectedItem().toString();
								app.MenuDefault.ListExpertSearch.add(expertSearch);
								app.saveMenuDefault();
								
								// Starting a new copy of this activity and finishing the current
								// one rebuilds every section from the saved MenuDefault, which is
								// how the new entry appears.
								Intent intent = new Intent(AdminMenuDefaultActivity.this ,AdminMenuDefaultActivity.class);
								startActivity(intent);
								cd.cancel(); finish();
							}
						});
					cd.addButton(app.getTranslation("INT_Cancel"),"CANCEL");
				
					cd.show();
			    }
			});
			lLTitle.addView(bAddExpertSearch);
			
			final LinearLayout section = new LinearLayout(AdminMenuDefaultActivity.this);
			// Display List Element
				section.setOrientation(LinearLayout.VERTICAL); section.setPadding(5, 5, 5, 5);section.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
				// One tappable row per expert search tag; the tag is also stored on the TextView
				// so the delete handler knows which entry to drop.
				for(final String eTES: app.MenuDefault.ListExpertSearch){ 
					LinearLayout lLES = new LinearLayout(AdminMenuDefaultActivity.this);
					section.addView(lLES);
						// Description
						TextView tvEs = new TextView(AdminMenuDefaultActivity.this); 
						lLES.addView(tvEs);
		
						tvEs.setText(eTES); tvEs.setTextColor(Color.BLACK); tvEs.setTextSize(15);
						tvEs.setTag(eTES);
						tvEs.setOnClickListener(new View.OnClickListener() { 
						    public void onClick(final View v) 
						    { 
						    	
						    	
						    	final CharSequence[] items = {app.getTranslation("INT_Delete")}; final AlertDialog.Builder adb = new AlertDialog.Builder(AdminMenuDefaultActivity.this); 
						        adb.setItems(items, new DialogInterface.OnClickListener() 
						        { 
						            public void onClick(DialogInterface dialog, int item) 
						            { 
						                // Removes only the first entry equal to the row's tag and
						                // leaves the loop right after, since the list has just
						                // changed; the row view is then taken out of section. The
						                // removal stays in memory until a Save persists it.
						                if(item == 0){  String att = v.getTag().toString();
						                    	for(String eTES : app.MenuDefault.ListExpertSearch){
						                    		if(eTES.equals(att)){
						                    			app.MenuDefault.ListExpertSearch.remove(eTES); break;
						                    		}
						                    	}
						                    					                    	
						                    	section.removeView((LinearLayout) v.getParent());
						                    } 
						            } 
						        }); adb.show();
						    } });

					}
		// End Expert Search
		
		
		// Specific Search
		LinearLayout lLSpecificSearch = new LinearLayout(this);
		lLSpecificSearch.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1f));
		lLSpecificSearch.setOrientation(LinearLayout.VERTICAL); lLSpecificSearch.setPadding(10, 10, 10, 10);
		
		LinearLayout lLTitleSS = new LinearLayout(this); lLTitleSS.setOrientation(LinearLayout.HORIZONTAL);
		lLSpecificSearch.addView(lLTitleSS);
		
		TextView titleSS = new TextView(this); 
		titleSS.setText(Html.fromHtml("<b>"+app.getTranslation("INT_Specific_Search")+"</b>"));
		titleSS.setTextColor(Color.parseColor("#FF9900"));
		titleSS.setGravity(Gravity.CENTER_HORIZONTAL); 
		titleSS.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));
		titleSS.setHeight(30);
		lLTitleSS.addView(titleSS);
		
		ImageButton bAddSpecificSearch = new ImageButton(this); 
		bAddSpecificSearch.setImageDrawable(getResources().getDrawable(R.drawable.icon_add)); bAddSpecificSearch.setAdjustViewBounds(true); bAddSpecificSearch.setMaxHeight(70);
		bAddSpecificSearch.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 6f));
		bAddSpecificSearch.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Empty strings and id 1000 open the dialog in add mode: 1000 tells the Save
		    	// handler to append a new SearchField instead of editing one.
		    	displaySpecificSearchDialog("", "", "","",1000);    	
		    }});
		lLTitleSS.addView(bAddSpecificSearch);
		
		final LinearLayout sectionSS = new LinearLayout(AdminMenuDefaultActivity.this);
			// Display List Element
			sectionSS.setOrientation(LinearLayout.VERTICAL); sectionSS.setPadding(5, 5, 5, 5);sectionSS.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			for(SearchField sF : app.MenuDefault.ListSearchField){
				LinearLayout lLES = new LinearLayout(AdminMenuDefaultActivity.this);
				sectionSS.addView(lLES);
				// Description
				TextView tvEs = new TextView(AdminMenuDefaultActivity.this); 
				lLES.addView(tvEs);

				tvEs.setText(sF.Attribute); tvEs.setTextColor(Color.BLACK); tvEs.setTextSize(25);
				tvEs.setTag(sF.Attribute);
				// The view id carries the field's list index when the screen is built. The click and
				// delete handlers look the field up by the row's place in sectionSS, which follows the
				// list as rows are deleted.
				tvEs.setId(app.MenuDefault.ListSearchField.indexOf(sF));
				tvEs.setOnClickListener(new View.OnClickListener() { 
				    public void onClick(View v) 
				    { 
				    	// The row's place is read at the click, so a delete above it shifts both the
				    	// list and the rows alike.
				    	int index = sectionSS.indexOfChild((View) v.getParent());
				    	SearchField sf = app.MenuDefault.ListSearchField.get(index); 
				    	displaySpecificSearchDialog(sf.ElmtType, sf.Attribute, sf.Condition, sf.Direction,index);
				    } });
				tvEs.setOnLongClickListener(new View.OnLongClickListener() { 
				    public boolean onLongClick(final View v) 
				    { 
				    	
				    	final CharSequence[] items = {app.getTranslation("INT_Delete")}; final AlertDialog.Builder adb = new AlertDialog.Builder(AdminMenuDefaultActivity.this); 
				        adb.setItems(items, new DialogInterface.OnClickListener() 
				        { 
				            public void onClick(DialogInterface dialog, int item) 
				            { 
				                if(item == 0){  
				                    	 // The row's index among the children of sectionSS is read
				                    	 // before the row is removed, so it names the same
				                    	 // position in ListSearchField; removing the list entry
				                    	 // first keeps both in step.
				                    	 app.MenuDefault.ListSearchField.remove(sectionSS.indexOfChild((View) v.getParent())); 
				                    	 sectionSS.removeView((LinearLayout) v.getParent());
				                    } 
				            } 
				        }); adb.show();
				    	return true;
				    } }
				);
			}
		
		
		// Section order on screen: the expert search block with its rows, then the specific search
		// title, then its rows.
		lLBody.addView(section);
		 
		mainLl.addView(lLBody); //final frame
		mainLl.addView(lLSpecificSearch); //title
		mainLl.addView(sectionSS); //values
   
		setContentView(mainSv);
		
		
	}
	
	/**
	 * Opens the add or edit dialog for a specific search field. etTag and dvTag preselect the type
	 * and attribute, condition and direction prefill the text boxes, and id is the field's index
	 * in ListSearchField, or 1000 for a new one.
	 */
	private void displaySpecificSearchDialog(final String etTag, final String dvTag, String condition, String direction, final int id){
			
    	final CustomizeDialog cd = new CustomizeDialog(this, app.getTranslation("INT_Select_the_Entity_to_Display"),app);

    	List<String> lET= new ArrayList<String>();
		for(ElmtType eT :app.getElmtTypes()){
			if(!eT.tag.equals("USER")){lET.add(eT.tag);}
		}
		// The preselection is passed as the text of etTag's index in the type list; for a new
		// field etTag is "" and, unless some type has that tag, this gives "-1".
		final Spinner sSpecificSearch = cd.addSpinner(lET,String.valueOf(lET.indexOf(etTag))); 
		
		sSpecificSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						// Attribute choices are built from the data values of the type selected at
						// pos, so changing the type spinner changes this list.
						@Override public void onItemSelected(AdapterView<?> parent,	final View view, int pos, long id) {
							List<String> ldv = new ArrayList<String>();
							// Example: a type with data values NAME and PRICE gives NAME, PRICE,
							// RANDOM, MAPSHORTCUT. The ATTRIBUTE spinner is found by tag under the
							// selected view's grandparent, then set to the position of dvTag in
							// that list.
							for (DataValue dv : app.getElmtType(parent.getItemAtPosition(pos).toString()).lDV){ ldv.add(dv.Tag);}
							
							ldv.add("RANDOM"); ldv.add("MAPSHORTCUT");
							String[] array_spinner_search = new String[ldv.size()];
							for(int i=0;i<ldv.size();i++){array_spinner_search[i] = ldv.get(i);}
							
							ArrayAdapter<String> adapterdd=new ArrayAdapter<String>(app.getBaseContext(), android.R.layout.simple_spinner_item,array_spinner_search);
							adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							((Spinner)((LinearLayout)view.getParent().getParent()).findViewWithTag("ATTRIBUTE")).setAdapter(adapterdd);
							
							((Spinner)((LinearLayout)view.getParent().getParent()).findViewWithTag("ATTRIBUTE")).setSelection(ldv.indexOf(dvTag));
							
						
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
				
						}
					});
		     
			// The attribute spinner starts empty; its choices come from the type spinner's
			// selection listener, which finds it through the ATTRIBUTE tag set just below.
			List<String> lA= new ArrayList<String>();
			
			//create Spinner DataValue and set its tag
			
			
			final Spinner sAttributes = cd.addSpinner(lA,null); sAttributes.setTag("ATTRIBUTE");
			
			LinearLayout llCondition = new LinearLayout(app.getBaseContext()); cd.addLinearLayout(llCondition); llCondition.setOrientation(LinearLayout.HORIZONTAL);
	
				TextView tv = new TextView(app.getBaseContext()); llCondition.addView(tv);tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));tv.setText("INT_Condition");
				
				// Condition and direction are free text and are stored exactly as typed.
				final EditText et = new EditText(app.getBaseContext());llCondition.addView(et); et.setText(condition);
				et.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));
			
			LinearLayout llDirection = new LinearLayout(app.getBaseContext()); cd.addLinearLayout(llDirection); llCondition.setOrientation(LinearLayout.HORIZONTAL);
			
			final TextView tvDirection = new TextView(app.getBaseContext()); llDirection.addView(tvDirection);tvDirection.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));tvDirection.setText("INT_Direction");
			
			final EditText etDirection = new EditText(app.getBaseContext());llDirection.addView(etDirection); 
			etDirection.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT, 1f));
			etDirection.setText(direction);
						
			
			Button bSave = cd.addButton(app.getTranslation("INT_Save"));
			bSave.setOnClickListener(new View.OnClickListener() { 					
						@Override public void onClick(View v) {	
							// The shortcut is copied only when the spinner has a selection,
							// because with no eligible types getSelectedItem returns null.
							if (sShortCut.getSelectedItem()!= null){
								String shortCut = sShortCut.getSelectedItem().toString();
								app.MenuDefault.ShortCutET = shortCut;}
							
							SearchField sF = new SearchField();
							// Any id other than 1000 is taken as an index into ListSearchField,
							// and that existing object is changed in place.
							if (id != 1000){ sF = app.MenuDefault.ListSearchField.get(id); }
							
							sF.ElmtType = sSpecificSearch.getSelectedItem().toString();
							sF.Attribute = sAttributes.getSelectedItem().toString();
							sF.Condition = et.getText().toString();
							sF.Direction = etDirection.getText().toString();
							
							// an edited field is already in the list
							if (id == 1000){ app.MenuDefault.ListSearchField.add(sF); }
							app.saveMenuDefault();
														
							// As with expert search, restarting the activity redraws the list from
							// the saved object.
							Intent intent = new Intent(AdminMenuDefaultActivity.this ,AdminMenuDefaultActivity.class);
							startActivity(intent);
							cd.cancel(); finish();
						}
					});
			cd.addButton(app.getTranslation("INT_Cancel"),"CANCEL");
		
			cd.show();		
		
	}

	 
	  @Override
		protected void onStart() {
			super.onStart();
			// Reports this screen's start and stop to Google Analytics through EasyTracker, paired
			// across onStart and onStop.
			EasyTracker.getInstance().activityStart(this);
    }

	  @Override
		protected void onStop() {
			super.onStop();
			EasyTracker.getInstance().activityStop(this);
    }
	  
	  @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // A single Save item with the system save icon.
	        menu.add(0, SAVE, 0, app.getTranslation("INT_Save")).setIcon(android.R.drawable.ic_menu_save);
	        return true;
	    }
	  
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Save copies the shortcut selection and persists MenuDefault, which also stores the
	        // add-new flag and any deletions made on this screen; other item ids return false as
	        // not handled here.
	        boolean result = true;
	        switch (item.getItemId()) {
	            case SAVE: 
	            	String shortCut = sShortCut.getSelectedItem().toString();
					app.MenuDefault.ShortCutET = shortCut;
					
	            	app.saveMenuDefault();
	            	
	                break;

	            default:
	                result = false;
	                break;
	        }
	        return result;
	    }
	
	
	/**
	 * Does nothing on selection; the shortcut spinner's value is read only when a Save runs.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener { 
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { }

		public void onNothingSelected(AdapterView parent) {} }
	
	
}
