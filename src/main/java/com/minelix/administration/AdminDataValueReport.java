/*
 * Lets a user create or edit one data value of an element type and write it back through the
 * application object. onCreate reads the intent to choose between a new value and an existing one
 * taken from the element type, then builds the form in code: tag, label and hint for the user's
 * language, data type, option check boxes and, when isFxb is true, a formula with provider fields.
 * The data-type spinner's listener writes the type onto dv at once and adds or removes a drop-down
 * chooser row, whose own listener writes the chosen list's Id. Save runs SaveAttributes, which
 * reads the views back by their tags, stores translations, search fields and the value list, and
 * reloads the element types. When the screen was opened from the report designer, Save also places
 * the value in a report section.
 */
package com.minelix.administration;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.DefaultActivityOptionsMenu;
import com.minelix.structural.DropDown;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.Provider;
import com.minelix.structural.SearchField;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminDataValueReport extends Activity {



	/**
	 * The value being edited: a fresh DataValue for the two new-item intents, or the element
	 * type's own instance when editing, so every write to it changes state that the rest of the
	 * application sees.
	 */
	private DataValue dv;

	/**
	 * Form container. SaveAttributes and the listeners find its fields with findViewWithTag, so
	 * each view tag set below must stay unique within it.
	 */
	private LinearLayout mainLl;
	/**
	 * Read only when isNew, to take the typed tag. For an existing value the tag is shown in a
	 * separate local TextView.
	 */
	private TextView etTag;
	private CheckBox tbExport;
	private CheckBox tbAllowSearch;
	private CheckBox tbAllowOwnData;
	private CheckBox cBAutoDropDown;
	private CheckBox cBMandatory;
	private String elementTypeTag;
	private int finalPosSpinner;
	/**
	 * Checked by the type listener before the drop-down chooser row is added.
	 */
	private boolean canBeSave;
	/**
	 * Holds the TYPE extra. Only the value "REPORTDESIGNER" makes Save also add the value to a
	 * report section.
	 */
	private String oldIntentType;
	/**
	 * Index into the report definition's section list, used with reportTag only on the
	 * report-designer path. It defaults to 0 when the extra is absent.
	 */
	private int sectionId;
	private String reportTag;
	private FrameWorkApplication app;
	/**
	 * Set in each intent branch below. SaveAttributes and Cancel branch on it.
	 */
	private Boolean isNew;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication)getApplication();

		
		// Three intent shapes are tested in order: TYPE (new value from the report designer, with
		// its section and report), ETTAG with DVTAG (edit an existing value) and KEYETNEWITEM (new
		// value for the element type named in that extra). TYPE is tested first, so an intent
		// carrying both TYPE and ETTAG is handled as new.
		Bundle objetbunble  = this.getIntent().getExtras(); 
		elementTypeTag = "";
		if (objetbunble != null && objetbunble.containsKey("TYPE")){
			elementTypeTag = getIntent().getStringExtra("ETTAG");
			oldIntentType = getIntent().getStringExtra("TYPE");
			sectionId = getIntent().getIntExtra("SECTIONID", 0);
			reportTag = getIntent().getStringExtra("REPORTTAG");
			dv = new DataValue();
			isNew = true;
		}
		else if (objetbunble != null && objetbunble.containsKey("ETTAG") ){
			elementTypeTag = getIntent().getStringExtra("ETTAG");
			String dvTag = getIntent().getStringExtra("DVTAG");
			// The edited value is the live object held by the element type. Changes made through
			// the listeners below, such as Type and DropDown, therefore land on it before Save is
			// pressed; Cancel reloads the element types to drop them.
			dv = app.getElmtType(elementTypeTag).getDataValue(dvTag);
			isNew = false;
		}
		else if (objetbunble != null && objetbunble.containsKey("KEYETNEWITEM") ){
			elementTypeTag = getIntent().getStringExtra("KEYETNEWITEM");
			dv = new DataValue();
			isNew = true;
		}

		

		// The scroll view holds the header body, which holds the padded column. Form rows go into
		// mainLl, and the Save and Cancel row goes after it in LlPadding.
		final ScrollView mainSv = new  ScrollView(this);

		app.gI.getBackground(mainSv);


		LinearLayout body = app.gI.getHeader(this, "Item Designer: " + elementTypeTag, "Report",  null);

		mainSv.addView(body);
	    setContentView(mainSv);


		LinearLayout LlPadding= new LinearLayout(this);

		LlPadding.setPadding(10, 10, 10, 10);
		LlPadding.setOrientation(LinearLayout.VERTICAL);
		LlPadding.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		body.addView(LlPadding);


		mainLl = new LinearLayout(this);
		mainLl.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		mainLl.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
		mainLl.setPadding(10, 10, 10, 10);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		LlPadding.addView(mainLl);



		LinearLayout Ll= new LinearLayout(this);
		Ll.setOrientation(LinearLayout.HORIZONTAL);

		//TAG
		TextView tvTag = new TextView(this);
		tvTag.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		tvTag.setText("Tag");
		tvTag.setTextColor(Color.BLACK);
		Ll.addView(tvTag);

		etTag = new EditText(this);
		// SaveAttributes reads etTag only for new values, so the read-only branch shows the tag in
		// its own TextView and leaves the field's EditText unused.
		if (isNew){
			etTag.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			etTag.setText(dv.Tag);
			etTag.setTextColor(Color.BLACK);
			Ll.addView(etTag);
			mainLl.addView(Ll);
		}else{
			TextView etTag = new TextView(this);
			etTag.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			etTag.setText(dv.Tag);
			etTag.setTextColor(Color.BLACK);
			Ll.addView(etTag);
			mainLl.addView(Ll);

		}

		//LABEL
		for (String lang : app.languages)
	    {
	    	// Only the user's language gets a label row. Its EditText carries the language code as
	    	// view tag, and that is how SaveAttributes finds it.
	    	if (lang.equals(app.appSettings.userLanguage)){
	    
	    		LinearLayout LlLabelToken= new LinearLayout(this);
	    		LlLabelToken.setOrientation(LinearLayout.HORIZONTAL);
	    		
	    		TextView tvLabelToken = new TextView(this);
	    		tvLabelToken.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	    		tvLabelToken.setText(app.getTranslation("INT_Label") + " " + lang);
	    		tvLabelToken.setTextColor(Color.BLACK);
	    		LlLabelToken.addView(tvLabelToken);
	    		
	    		EditText etLabelToken = new EditText(this);
	    		etLabelToken.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    		etLabelToken.setTag(lang);
	    		etLabelToken.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	    		// Prefilled with the stored translation of the value's label key for this
	    		// language.
	    		etLabelToken.setText(app.loadTranslation(dv.Label, lang));
	    		LlLabelToken.addView(etLabelToken);
	    		
	    		mainLl.addView(LlLabelToken);
	
	    	}    
	    }

		// Hint rows follow the same language rule but are tagged HINT_ plus the language, so they
		// never collide with the label fields.
		for (String lang : app.languages)
	    {
	    	if (lang.equals(app.appSettings.userLanguage)){
	    
	    		LinearLayout LlLabelToken= new LinearLayout(this);
	    		LlLabelToken.setOrientation(LinearLayout.HORIZONTAL);
	    		
	    		TextView tvLabelToken = new TextView(this);
	    		tvLabelToken.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				tvLabelToken.setText("Hint "  + lang);
	    		tvLabelToken.setTextColor(Color.BLACK);
	    		LlLabelToken.addView(tvLabelToken);
	    		
	    		EditText etLabelToken = new EditText(this);
	    		etLabelToken.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
	    		etLabelToken.setTag("HINT_" + lang);
	    		etLabelToken.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				// The hint is filled in only when its translation differs from the key itself. A
				// key that translates to itself leaves the field empty.
				if (dv.Hint != null && !dv.Hint.equals(app.getTranslation(dv.Hint)))
					etLabelToken.setText(app.getTranslation(dv.Hint));
	    		LlLabelToken.addView(etLabelToken);
	    		
	    		mainLl.addView(LlLabelToken);
	
	    	}    
	    }

	    
	    
	    //DataType
		LinearLayout LlDataType = new LinearLayout(this);
		LlDataType.setOrientation(LinearLayout.HORIZONTAL);

		TextView tvDataType = new TextView(this);
		tvDataType.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		tvDataType.setText(app.getTranslation("INT_Data_Type")); 
		tvDataType.setTextColor(Color.BLACK); 
		LlDataType.addView(tvDataType);

		Spinner sDataType = new Spinner(this);
		sDataType.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		String[] array_spinner;
		// The position of each entry must match the keys in getDVMapping and getDVMappingInv. The
		// short list is the first six entries of the long one, so positions 0 to 5 mean the same
		// type in both lists; a value whose type lies beyond them gets the long list.
		if (DefaultActivityOptionsMenu.isFxb(this, app) == true || getDVMappingInv(dv.Type) > 5)
		{
			array_spinner=new String[19];
	        array_spinner[0]= "Short Text";
	        array_spinner[1]= "Long Text";
	        array_spinner[2]= "Numeric";
	        array_spinner[3]= "Date";
	        array_spinner[4]= "Photo";
	        array_spinner[5]= "Drop-down";
	        array_spinner[6]= "Integer";
	        array_spinner[7]= "Scan";
	        array_spinner[8]= "Rating Bar";
	        array_spinner[9]= "Google Map";
	        array_spinner[10]= "Hour";
	        array_spinner[11]= "Reminder";
	        array_spinner[12]= "Url";
	        array_spinner[13]= "Financial";
	        array_spinner[14]= "Drawing";
	        array_spinner[15]= "Color";
	        array_spinner[16]= "Boolean";
	        array_spinner[17]= "Password";
	        array_spinner[18]= "Image";
		}
		else
		{
			array_spinner=new String[6];
	        array_spinner[0]= "Short Text";
	        array_spinner[1]= "Long Text";
	        array_spinner[2]= "Numeric";
	        array_spinner[3]= "Date";
	        array_spinner[4]= "Photo";
	        array_spinner[5]= "Drop-down";
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sDataType.setAdapter(adapter);
		// The listener is attached before setSelection, so the preset type also passes through it
		// and can add the drop-down row for a stored Drop-down value.
		sDataType.setOnItemSelectedListener(new MyOnItemSelectedListenerDataType());
		// getDVMappingInv knows all 19 types, each at its place in the list shown.
		sDataType.setSelection(getDVMappingInv(dv.Type), true);
		LlDataType.addView(sDataType);
		mainLl.addView(LlDataType);
		
		
		// Set after the spinner is wired. The type listener adds the drop-down row only while this
		// is true.
		canBeSave = true;

		//Auto-Drop-Down
		LinearLayout LlAutoDropDown = new LinearLayout(this);
		LlDataType.setOrientation(LinearLayout.HORIZONTAL);

		cBAutoDropDown = new CheckBox(this);
		cBAutoDropDown.setText("Auto Drop-Down");
		cBAutoDropDown.setTextColor(Color.BLACK);
		// AutoDropDown and Exportable may be null. A value with no setting yet shows the box
		// checked.
		if (dv.AutoDropDown != null)
			cBAutoDropDown.setChecked(dv.AutoDropDown);
		else
			cBAutoDropDown.setChecked(true);
		LlAutoDropDown.addView(cBAutoDropDown);
		mainLl.addView(LlAutoDropDown);

		
				LinearLayout LlAllowOwnData = new LinearLayout(this);
				LlDataType.setOrientation(LinearLayout.HORIZONTAL);

				tbAllowOwnData = new CheckBox(this);
				tbAllowOwnData.setText(app.getTranslation("Editable"));
				tbAllowOwnData.setTextColor(Color.BLACK);
				tbAllowOwnData.setChecked(dv.AllowOwnData);
		    	LlAllowOwnData.addView(tbAllowOwnData);
		    	mainLl.addView(LlAllowOwnData);

				
				LinearLayout LlExport = new LinearLayout(this);
				LlExport.setOrientation(LinearLayout.HORIZONTAL);

				tbExport =new CheckBox(this);
				tbExport.setText("Exportable");
				tbExport.setTextColor(Color.BLACK);
				if (dv.Exportable != null)
					tbExport.setChecked(dv.Exportable);
				else
					tbExport.setChecked(true);
				LlExport.addView(tbExport);
				mainLl.addView(LlExport);
				
				LinearLayout LlShearchable = new LinearLayout(this);
				LlShearchable.setOrientation(LinearLayout.HORIZONTAL);

		    	tbAllowSearch = new CheckBox(this);
		    	tbAllowSearch.setText(app.getTranslation("Allow Shearch")); 
		    	tbAllowSearch.setTextColor(Color.BLACK); 
		    	
		    	
		    	
		    	// The box starts ticked when any search field of the element type names this tag.
		    	// SaveAttributes later adds or removes the entry to match the box.
		    	for (SearchField sf : app.getElmtType(elementTypeTag).lSearchField)
				{
					if (sf.Attribute.equals(dv.Tag))
					{
						tbAllowSearch.setChecked(true);
					}
				}
		    	LlShearchable.addView(tbAllowSearch);
		    	mainLl.addView(LlShearchable);
				
				//MANDATORY
				LinearLayout LlMandatory = new LinearLayout(this);
				LlMandatory.setOrientation(LinearLayout.HORIZONTAL);

				cBMandatory = new CheckBox(this);
		    	cBMandatory.setText(app.getTranslation("Mandatory")); 
		    	cBMandatory.setTextColor(Color.BLACK); 
		    	cBMandatory.setChecked(dv.Mandatory);
		    	LlMandatory.addView(cBMandatory);
		    	mainLl.addView(LlMandatory);
		    
		   
		
		
		//Formula
		 if (DefaultActivityOptionsMenu.isFxb(this, app) == true)
			{
			 	LinearLayout LlFormula= new LinearLayout(this);
			 	LlFormula.setOrientation(LinearLayout.VERTICAL);

		        EditText eTFormula = new EditText(this);
		        eTFormula.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

		        LlFormula.addView(eTFormula);
		        eTFormula.setTag("FORMULA");
		        eTFormula.setSingleLine(false);
		        eTFormula.setHeight(100);
		        eTFormula.setGravity(Gravity.TOP);
		        eTFormula.setHorizontallyScrolling(true);
		        
		        if (dv.Formula != null)
		        	eTFormula.setText(dv.Formula);
		        
		        mainLl.addView(LlFormula);
		        
		        //Item Drop-down
		        List <String> ldv = new ArrayList<String>();for (DataValue dv : app.getElmtType(elementTypeTag).lDV)
				{
					ldv.add(dv.Tag);
				}
				
				String[] array_spinner_search=new String[ldv.size()];


				for (int i= 0; i < ldv.size(); i++)
				{
					array_spinner_search[i]=ldv.get(i);
				}
				
				Spinner sFormulaItem = new Spinner(this);
				sFormulaItem.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				LlFormula.addView(sFormulaItem);
		        ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(app.getBaseContext(), android.R.layout.simple_spinner_item, array_spinner_search);
		        adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        sFormulaItem.setAdapter(adapterdd);
		        // Picking an entry appends its tag to the formula text through
		        // MyOnItemSelectedListenerFormula.
		        sFormulaItem.setOnItemSelectedListener(new MyOnItemSelectedListenerFormula());
		       
		        
		        
		        //Génération des providers
		        for (Provider pp : app.getElmtType(elementTypeTag).lProviders)
				{
		        	LinearLayout LlProvider= new LinearLayout(this);
		        	LlProvider.setOrientation(LinearLayout.VERTICAL);
		        	
		        	TextView vtProvider = new TextView(this);
		        	vtProvider.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			        LlProvider.addView(vtProvider);
			        vtProvider.setText(pp.Name);
			        
			        EditText eTProvider = new EditText(this);
			        eTProvider.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			        LlProvider.addView(eTProvider);
			        eTProvider.setTag(pp.Tag);
			        eTProvider.setSingleLine(false);
			        eTProvider.setHeight(50);
			        eTProvider.setGravity(Gravity.TOP);
			        eTProvider.setHorizontallyScrolling(true);
			        
			        
			        if (dv.lProviders != null)
			        {
				        for (Provider dvProvider : dv.lProviders)
				        {
				        	if (dvProvider.Tag.equals(pp.Tag) && dvProvider.Value != null)
				        	{
				        		eTProvider.setText(dvProvider.Value);
				        	}
				        }
			        }
			        
			        
			        
			        mainLl.addView(LlProvider);
				}
		        

			}
		
		
		//Final buttons
		LinearLayout lLFinalButton = new LinearLayout(this);
		lLFinalButton.setPadding(0, 10, 0,0);

        lLFinalButton.setOrientation(LinearLayout.HORIZONTAL);

        NewCustomButton bSave = new NewCustomButton(this, app);

        bSave.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bSave.setBitmap(android.R.drawable.ic_menu_save);
    	bSave.setText(app.getTranslation("INT_Save"));

        bSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	// SaveAttributes returns false when a new tag is empty or already taken, leaving
            	// the screen open so the user can change it.
            	if (SaveAttributes() == true)
            	{
	            	if (oldIntentType != null && oldIntentType.equals("REPORTDESIGNER"))
	        		{
	            		// Ajout de la data value selectionnée au bon endroit dans le Report Design
						ItemFormat itemF = new ItemFormat();
						// The report entry refers to the value only by its tag.
						itemF.Tag = dv.Tag;
						
						// The item goes into the first line definition of section sectionId in the
						// report named reportTag. For example, sectionId 2 appends to the end of
						// lSD.get(2).lLD.get(0).lDV.
						ElmtType.getReportDefinition(reportTag, app.getElmtType(elementTypeTag)).lSD.get(sectionId).lLD.get(0).lDV.add(itemF);
						// The report definition is saved and the element types reloaded before the
						// activity finishes.
						app.saveRS(ElmtType.getReportDefinition(reportTag, app.getElmtType(elementTypeTag)));
						app.loadElmtTypes();
						finish();
	        		}
	            	else 
					{
						finish();
					}
            	}
            }
        });

        lLFinalButton.addView(bSave);

        NewCustomButton bCancel = new NewCustomButton(this, app);

        bCancel.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        bCancel.setBitmap(android.R.drawable.ic_menu_close_clear_cancel);
    	bCancel.setText(app.getTranslation("INT_Cancel"));

        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The listeners wrote the type and drop-down straight onto the live value; reloading
            	// the element types drops those unsaved changes.
            	if (!isNew)
            		app.loadElmtTypes();
            	finish();
            }
        });

        lLFinalButton.addView(bCancel);

		LlPadding.addView(lLFinalButton);
	}
	
	@Override
	protected void onStart()
	{
	super.onStart();
	// EasyTracker start and stop calls are paired in onStart and onStop so the activity's visible
	// period is reported to analytics.
	EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop()
	{
	super.onStop();
	EasyTracker.getInstance().activityStop(this);
	}


    /**
     * Adds a row for choosing which drop-down list the value uses, only when dv has the Drop-down
     * type. The row is tagged DROPDOWN so the type listener can find and remove it.
     */
    private void displayDropDown(DataValue dv)
    {
        if (dv.Type == DataValue.DVDrop_Down)
        {
            LinearLayout LlDropDown = new LinearLayout(this);
            LlDropDown.setTag("DROPDOWN");
            LlDropDown.setOrientation(LinearLayout.HORIZONTAL);

            TextView tvDropDown = new TextView(this);
            tvDropDown.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            tvDropDown.setText("Drop-down"); //Translation à faire
            tvDropDown.setTextColor(Color.BLACK);
            LlDropDown.addView(tvDropDown);

            Spinner sDropDown = new Spinner(this);
            sDropDown.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            List<DropDown> lDD = app.getDropDowns();
            // Spinner positions follow the order of lDD, since each label is placed at its list
            // index. MyOnItemSelectedListener relies on that order to turn a position back into an
            // Id.
            String[] array_spinner_dd=new String[lDD.size()];
            for (DropDown dd : lDD)
            {
                array_spinner_dd[lDD.indexOf(dd)] = dd.Label;
            }
            ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, array_spinner_dd);
            adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sDropDown.setAdapter(adapterdd);
            sDropDown.setOnItemSelectedListener(new MyOnItemSelectedListener());

            // A stored Id is preselected only when it parses as an integer and matches a list's
            // Id.
            if (DataValue.isInteger(dv.DropDown))
            {
                for (DropDown dd : lDD)
                {
                    if (dd.Id == Integer.parseInt(dv.DropDown))
                        sDropDown.setSelection(lDD.indexOf(dd), true);
                }
            }

            LlDropDown.addView(sDropDown);
            // Inserted at child index 4 of mainLl, right below the data-type row when one label
            // row and one hint row exist: tag 0, label 1, hint 2, type 3.
            mainLl.addView(LlDropDown, 4);
        }
    }

	public class MyOnItemSelectedListener implements OnItemSelectedListener {


		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
		{
			// The lists are fetched again and indexed by position, which assumes getDropDowns
			// returns them in the same order as when the spinner was filled.
			List<DropDown> lDD = app.getDropDowns();

			// Writes the chosen list's Id to dv immediately, not at Save. Cancel undoes it for an
			// edited value by reloading the element types.
			dv.DropDown = String.valueOf(lDD.get(pos).Id);
		}

		public void onNothingSelected(AdapterView parent) 
		{

		}
	}
	
	public class MyOnItemSelectedListenerDataType implements OnItemSelectedListener 
	{   	
			
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	    {
	    	finalPosSpinner = pos;
	    	// getDVMapping turns the position into a type constant. For example, position 5 gives
	    	// DVDrop_Down and the chooser row is added, while any other position removes the row
	    	// if present.
	    	dv.Type = getDVMapping(pos);
	    	
	    	if (dv.Type == DataValue.DVDrop_Down && canBeSave == true)
	    	{
	    		displayDropDown(dv);
	    	}
	    	else
	    	{
		    	View v = mainLl.findViewWithTag("DROPDOWN");
				if (v != null)
				{
					mainLl.removeView(v);
				}
	    	}
	    }
	
	    public void onNothingSelected(AdapterView parent) 
	    {
	      // Do nothing.
	    }
	}
	
	public class MyOnItemSelectedListenerFormula implements OnItemSelectedListener 
	{   	
			
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	    {
	    	finalPosSpinner = pos;
	    	
	    	if (parent.getChildAt(pos) == null)
	    	{
	         // The selected tag is appended to the end of the formula text, not at the cursor:
	         // formula A+ with PRICE chosen becomes A+PRICE.
	         String itemTag = (((Spinner) parent).getSelectedItem().toString());
		        ((EditText) mainLl.findViewWithTag("FORMULA")).setText(((EditText) mainLl.findViewWithTag("FORMULA")).getText() + itemTag);
	    	}
	    }
	
	    public void onNothingSelected(AdapterView parent) 
	    {
	      // Do nothing.
	    }
	}
	
	/**
	 * Maps spinner position to type constant. This must stay the exact inverse of getDVMappingInv
	 * and follow the array_spinner order. A position above 18 has no entry and fails on unboxing.
	 */
	private int getDVMapping(int position)
	{
		Map<Integer, Integer> dataValueMapping = new HashMap<Integer, Integer>();

		dataValueMapping.put(0,DataValue.DVShort_Text);
		dataValueMapping.put(1,DataValue.DVLong_Text);
		dataValueMapping.put(2,DataValue.DVNumeric);
		dataValueMapping.put(3,DataValue.DVDate);
		dataValueMapping.put(4,DataValue.DVPhoto);
		dataValueMapping.put(5,DataValue.DVDrop_Down);
		dataValueMapping.put(6,DataValue.DVInteger);
		dataValueMapping.put(7,DataValue.DVScan);
		dataValueMapping.put(8,DataValue.DVRating_Bar);
		dataValueMapping.put(9,DataValue.DVGoogle_Map);
		dataValueMapping.put(10,DataValue.DVHour);
		dataValueMapping.put(11,DataValue.DVReminder);
		dataValueMapping.put(12,DataValue.DVUrl);
		dataValueMapping.put(13,DataValue.DVFinancial);
		dataValueMapping.put(14,DataValue.DVDrawing);
		dataValueMapping.put(15,DataValue.DVColor);
		dataValueMapping.put(16,DataValue.DVBoolean);
		dataValueMapping.put(17,DataValue.DVPassword);
		dataValueMapping.put(18,DataValue.DVImage);
		return dataValueMapping.get(position);
	}

	/**
	 * Turns a type constant into its spinner position, for example DVDrop_Down gives 5. A type not
	 * listed here has no entry, and the null result fails when unboxed to int.
	 */
	private int getDVMappingInv(int type)
	{
		Map<Integer, Integer> dataValueMapping = new HashMap<Integer, Integer>();
		
		dataValueMapping.put(DataValue.DVShort_Text,0);
		dataValueMapping.put(DataValue.DVLong_Text,1);
		dataValueMapping.put(DataValue.DVNumeric,2);
		dataValueMapping.put(DataValue.DVDate,3);
		dataValueMapping.put(DataValue.DVPhoto,4);
		dataValueMapping.put(DataValue.DVDrop_Down,5);
		dataValueMapping.put(DataValue.DVInteger,6);
        dataValueMapping.put(DataValue.DVScan,7);
        dataValueMapping.put(DataValue.DVRating_Bar,8);
        dataValueMapping.put(DataValue.DVGoogle_Map,9);
        dataValueMapping.put(DataValue.DVHour,10);
        dataValueMapping.put(DataValue.DVReminder,11);
        dataValueMapping.put(DataValue.DVUrl,12);
        dataValueMapping.put(DataValue.DVFinancial,13);
        dataValueMapping.put(DataValue.DVDrawing,14);
        dataValueMapping.put(DataValue.DVColor,15);
        dataValueMapping.put(DataValue.DVBoolean,16);
        dataValueMapping.put(DataValue.DVPassword,17);
        dataValueMapping.put(DataValue.DVImage,18);
		
		return dataValueMapping.get(type);
	}
	
	

	/**
	 * Copies the form into dv and persists it, returning false only when a new value's tag is
	 * rejected. It relies on the views built in onCreate, found by their tags, and ends by
	 * reloading the element types.
	 */
	public Boolean SaveAttributes()
	{
		if (isNew)
		{
			ElmtType eT = app.getElmtType(elementTypeTag);
			// The typed tag is upper-cased and stripped of spaces and the listed punctuation. For
			// example, "unit price" becomes UNITPRICE and "a-b.c" becomes ABC.
			String newTag = etTag.getText().toString().toUpperCase().replace(" ","").replace("@","").replace(":","").replace(",","").replace(";","").replace("/","").replace("\\","").replace("<","").replace(">","").replace("=","").replace("+","").replace("*","").replace("-","").replace("#","").replace("&","").replace(".","").replace("'","").replace("!","").replace("?","").replace("\"","").replace("%","").replace("^","");
			
			
				if (newTag.equals(""))
				{
					 Toast.makeText(app.getApplicationContext(), "The tag is mandatory",  Toast.LENGTH_SHORT).show();
					 return false;
				}
				// Each existing value of the element type is compared by tag. In this loop dv is
				// that existing value, not the field, and any equal tag rejects the save.
				for (DataValue dv : eT.lDV)
				{
					if (dv.Tag.equals(newTag) || newTag == "")
					{
						 Toast.makeText(app.getApplicationContext(), "This Tag already exist!",  Toast.LENGTH_SHORT).show();
						 return false;
					}
				}
				dv.Tag = newTag;
				// The column name is the lower-case tag, so UNITPRICE is stored under unitprice.
				dv.ColumnName = dv.Tag.toLowerCase();
		}
		//Save Label
		dv.Label = "ITEM_" + dv.Tag;
	    for (String lang : app.languages)
	    {
	    	if ( mainLl.findViewWithTag(lang) != null)
	    	{
		    	app.insertTranslation(dv.Label,
		    			((EditText)mainLl.findViewWithTag(lang)).getText().toString(),
		    					lang);
	    	}
	    }
	    
		// The hint key, for example ITEM_HINT_UNITPRICE, is set only when some hint field is
		// non-empty. An empty hint leaves dv.Hint as it was.
		for (String lang : app.languages)
	    {
	    	EditText etHint = (EditText)mainLl.findViewWithTag("HINT_" + lang);
	    	if (etHint != null && !etHint.getText().toString().equals("") )
	    	{
		    	dv.Hint = "ITEM_HINT_" + dv.Tag;
	    		app.insertTranslation(dv.Hint,
		    			((EditText)mainLl.findViewWithTag("HINT_" + lang)).getText().toString(),
		    					lang);
	    	}
	    }
		
		
		
		
		//Save Editable
		if (tbAllowOwnData.isChecked() == true)
			dv.AllowOwnData = true;
		else 
			dv.AllowOwnData = false;
		
		//Save Auto-Drop-Down
		if (cBAutoDropDown.isChecked() == true)
			dv.AutoDropDown = true;
		else 
			dv.AutoDropDown = false;
		
		
		//Save Exportable
		if (tbExport.isChecked() == true)
			dv.Exportable = true;
		else 
			dv.Exportable = false;		
		
		//Save Mandatory
		if (cBMandatory.isChecked() == true)
			dv.Mandatory = true;
		else 
			dv.Mandatory = false;
		
		//Save Alllow searchable
		if (tbAllowSearch.isChecked() == true)
		{
			// Search entries are matched by an Attribute equal to the tag. An entry is added only
			// if none exists, so ticking the box for a tag already listed saves nothing.
			List<String> searchField = new ArrayList<String>();
			for (SearchField sd : app.getElmtType(elementTypeTag).lSearchField)
			{
				searchField.add(sd.Attribute);
			}
			
			if (!searchField.contains(dv.Tag))
			{
				SearchField sf = new SearchField();
				sf.Attribute = dv.Tag;
				app.getElmtType(elementTypeTag).lSearchField.add(sf);

				app.saveSearchField(elementTypeTag);
			}
		}
		else {
			List<String> searchField = new ArrayList<String>();
			for (SearchField sd : app.getElmtType(elementTypeTag).lSearchField)
			{
				searchField.add(sd.Attribute);
			}
			
			// When the box is unticked, only the first matching entry is removed, and the search
			// fields are saved only when something changed.
			if (searchField.contains(dv.Tag))
			{
			
				for (SearchField sd : app.getElmtType(elementTypeTag).lSearchField)
				{
					if (sd.Attribute.equals(dv.Tag))
					{
						app.getElmtType(elementTypeTag).lSearchField.remove(sd);
						// Leaving the loop right after remove keeps the for-each iterator from
						// moving on over the changed list.
						break;
					}
				}
				app.saveSearchField(elementTypeTag);
			}
		}

		//Save new item and formulas
		if (isNew)
		{
			// A new value gets its column first and then joins lDV, so the saveFDD call below
			// writes it along with the others.
			app.addNewColumn(dv, app.getElmtType(elementTypeTag));
			app.getElmtType(elementTypeTag).lDV.add(dv);
		}

		// FORMULA exists only when the formula section was built. Without it, dv's formula and
		// providers are left unchanged.
		EditText etFormula = ((EditText)mainLl.findViewWithTag("FORMULA"));
		if (etFormula != null)
		{
			// Spaces are removed, so "A + B" is stored as "A+B".
			dv.Formula = etFormula.getText().toString().replace(" ","");

			// Providers are rebuilt from scratch, one per provider of the element type, each
			// taking the text of the field tagged with its Tag. An empty field is stored as an
			// empty string.
			dv.lProviders = new ArrayList<Provider>();
			for (Provider pp : app.getElmtType(elementTypeTag).lProviders)
			{
				Provider tempProvider = new Provider();
				tempProvider.Tag = pp.Tag;
				tempProvider.Value = ((EditText)mainLl.findViewWithTag(pp.Tag)).getText().toString();
				dv.lProviders.add(tempProvider);
			}
		}

		// The whole lDV list of the element type is saved, then the element types are reloaded
		// from storage before returning true.
		app.saveFDD(app.getElmtType(elementTypeTag).lDV, app.getElmtType(elementTypeTag));

		app.loadElmtTypes();
		
		return true;
	}
} // end class
