/*
 * Edits the layout and button properties of one report item and saves them back into its report
 * definition. onCreate reads the element type, report and positions from the intent extras and
 * picks the item from the first layout of the chosen section. buildReport then builds one form row
 * per property through the add helpers. Save reads the values back, some through captured locals
 * and some by tag from mainLl, writes them into the item, persists the whole report with
 * app.saveRS and closes. Color buttons carry the chosen color in their view id, and the formula
 * field is only changed through a dialog that writes "TAG=value", "TAG=RESET" or
 * "Custom.SendJson".
 */
package com.minelix.administration;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.datavalue.DataValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdminReportItemProperty extends Activity {
	private FrameWorkApplication app;
	/**
	 * The item being edited, taken by reference from rD's lists, so assignments in Save change the
	 * report object itself before it is persisted.
	 */
	private ItemFormat itemF;	
	private ElmtType eT;
	private ReportDefinition rD;
	/**
	 * Index of the item within the section's first layout and index of the section in rD.lSD; Save
	 * uses both again, and the section index also goes into generated label keys.
	 */
	private int itemFidPosition, sDIdPosition;
	/**
	 * Kept so buildReport can look the element type up again to list its reports as button
	 * actions.
	 */
	private String etTag;
	/**
	 * Container returned by the header; the scrolling body is added to it, and Save and onRestart
	 * find views inside it by tag.
	 */
	private LinearLayout mainLl;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();
        //Load element types
        if(app.getElmtTypes()==null){
            app.loadElmtTypes();
        }
        
        Bundle objetbunble  = this.getIntent().getExtras();
        if(objetbunble!=null){
	        // The four extras are read only when ETTAG is present; otherwise eT, rD and itemF keep
	        // their defaults, which buildReport reads right away.
	        if(objetbunble.containsKey("ETTAG")){
	        	etTag = objetbunble.getString("ETTAG");
		        String reportTag = objetbunble.getString("REPORTTAG");
	            eT = app.getElmtType(etTag);
		        rD = ElmtType.getReportDefinition(reportTag,eT);
		        this.itemFidPosition = objetbunble.getInt("ITEMFPOSITION");
		        this.sDIdPosition = objetbunble.getInt("SDPOSITION");
		        // Only the first layout (index 0) of the section is used, and Save writes back
		        // into this same list.
		        this.itemF = this.rD.lSD.get(sDIdPosition).lLD.get(0).lDV.get(this.itemFidPosition);
	        }
        }
		
        LinearLayout rootLl = new LinearLayout (this);
		app.gI.getBackground(rootLl);
        setContentView(rootLl);
       
        mainLl = app.gI.getHeader(this,app.getTranslation("Report Item Property"),"Report",null);
        rootLl.addView(mainLl);
        
        buildReport();
	}
	
	private void buildReport(){
        ScrollView sVTheBody = new ScrollView(this);
        // onRestart removes the body by this tag before building it again.
        sVTheBody.setTag("FW_THEBODY");
        LinearLayout llBlueLine = new LinearLayout(this);
        llBlueLine.setOrientation(LinearLayout.VERTICAL);
        llBlueLine.setPadding(10, 10, 10, 10);
        LinearLayout llTheBody = new LinearLayout(this);
        llBlueLine.addView(llTheBody);
        llTheBody.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1));
        llTheBody.setOrientation(LinearLayout.VERTICAL);
		llTheBody.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
        sVTheBody.addView(llBlueLine);
		mainLl.addView(sVTheBody);

		// LabelWidth and ValueWidth hold positions in lWidth (0 is "0", 1 is "100%", up to 6 for
		// "16.5%"); stored values of 25 or 100 fall outside 0 to 6 and become position 1. For 25
		// the value width is reset too.
		if(this.itemF.LabelWidth == 25){ //Upgrade to 1
			this.itemF.LabelWidth = 1;
			this.itemF.ValueWidth = 1;
		}
		if(this.itemF.LabelWidth == 100){ //Upgrade to 1
			this.itemF.LabelWidth = 1;
		}
		String labelToken = app.getTranslation(this.itemF.LabelToken);
		// When the lookup gives null or hands back the key unchanged, the field starts empty
		// instead of showing the raw key.
		if (labelToken==null || labelToken.equals(this.itemF.LabelToken)){
			labelToken = "";
		}
		// Only the user's language gets a field; its tag LABEL_TOKEN_ plus the language is what
		// Save looks for once per entry of app.languages.
		EditText etLabelToken = this.addEditText("Label "+app.appSettings.userLanguage, labelToken, 2, llTheBody);
		etLabelToken.setTag("LABEL_TOKEN_"+app.appSettings.userLanguage);

		EditText etLabelHeight = new EditText(this);
		etLabelHeight.setTag("LABEL_HEIGHT");
		Spinner sLabelWidth = new Spinner(this);
		sLabelWidth.setTag("LABEL_WIDTH");
		//Label Height, Label Width, Value Height, Value Width
		List<String> lWidth = Arrays.asList("0","100%","50%","33%","25%","20%","16.5%");
		// Label rows exist only for non-button items; Save checks the same condition before
		// looking them up by tag, since a button's layout has no views with those tags.
		if(!this.itemF.Tag.equals("FW_BUTTON")){ //Not Button Format (Button dont have Label) 
			etLabelHeight = this.addNumericItem("Label Height", String.valueOf(this.itemF.LabelHeight), llTheBody);
			etLabelHeight.setTag("LABEL_HEIGHT");
			// The stored width is passed as a string position, so for example LabelWidth 3
			// preselects "33%".
			sLabelWidth = this.addSpinner(lWidth, String.valueOf(this.itemF.LabelWidth),"Label Width", 2, llTheBody);
			sLabelWidth.setTag("LABEL_WIDTH");
		}
		EditText etValueHeight = this.addNumericItem("Value Height", String.valueOf(this.itemF.ValueHeight), llTheBody);
		Spinner sValueWidth = this.addSpinner(lWidth, String.valueOf(this.itemF.ValueWidth),"Value Width", 2, llTheBody);
		//Column
		EditText etColumn = this.addNumericItem("Column", String.valueOf(this.itemF.Column), llTheBody);		
		//Back Color, Text Color
		Button bBackColor = this.addColorButton("Back Color", String.valueOf(this.itemF.BackColor), 2, llTheBody);
		Button bTextColor = this.addColorButton("Text Color", String.valueOf(this.itemF.TextColor), 2, llTheBody);
		
		//Gravity (default position on the cell)
		List<String> lsLabel = Arrays.asList("Left","Right","Center");
		// These are the Gravity constants for left, right and center in spinner order; saving maps
		// the position back through this list, e.g. position 2 saves Gravity.CENTER.
		List<Integer> lsGravity = Arrays.asList(Gravity.LEFT, Gravity.RIGHT, Gravity.CENTER);
		// indexOf gives -1 when the stored gravity is none of the three constants; the string
		// still goes to addSpinner, which selects only what DataValue.isInteger accepts.
		Spinner sGravity = this.addSpinner(lsLabel, String.valueOf(lsGravity.indexOf(this.itemF.Gravity)),"Gravity", 2, llTheBody);

		//Button Specific
		if(this.itemF.Tag.equals("FW_BUTTON")){ //Here if the format is a button
			//ButtonType (Normal, Square)
			List<String> array_spinnerButton = new ArrayList<String>();
			array_spinnerButton.add("Normal"); //0
			array_spinnerButton.add("Square"); //1
			// ButtonType is the spinner position itself: 0 for Normal, 1 for Square.
			Spinner sButtonType = this.addSpinner(array_spinnerButton, String.valueOf(this.itemF.ButtonType),"Button Type", 2, llTheBody);
			sButtonType.setTag("BUTTON_TYPE");
			//Formula
			TextView tvFormula = this.addTextViewWithButton("Formula", this.itemF.Formula, llTheBody);
			tvFormula.setTag("FORMULA");
		
			//Action
			List<String> array_spinnerButtonAction = new ArrayList<String>();
			ElmtType eT = app.getElmtType(etTag);
			// The action list is laid out as: position 0 empty, then each report tag in lReports
			// order, then CLOSE_REPORT last.
			array_spinnerButtonAction.add(""); //0 - Empty
			for(ReportDefinition rd:eT.lReports){
				array_spinnerButtonAction.add(rd.Tag); 
			}
			array_spinnerButtonAction.add("CLOSE_REPORT");
			int defaultSelection = 0;
			if(this.itemF.ButtonAction != null && !this.itemF.ButtonAction.equals("") && !this.itemF.ButtonAction.equals("CLOSE_REPORT")){
				// Example: with three reports and ButtonAction equal to the second report's tag,
				// indexOf gives 1 and the selection is 2; a tag that matches no report gives -1 +
				// 1 = 0, the empty entry.
				defaultSelection = eT.lReports.indexOf(ElmtType.getReportDefinition(this.itemF.ButtonAction,eT)) + 1;
			} else {
				if(this.itemF.ButtonAction != null && !this.itemF.ButtonAction.equals("") && this.itemF.ButtonAction.equals("CLOSE_REPORT")){
					// With three reports the list is empty, three tags, CLOSE_REPORT, so
					// CLOSE_REPORT sits at position 4, which is size() + 1.
					defaultSelection = eT.lReports.size()+1;
				}
			}
			// Save stores the selected text, not the position, so choosing the empty entry writes
			// "" as the action.
			Spinner sButtonAction = this.addSpinner(array_spinnerButtonAction, String.valueOf(defaultSelection),"Action", 2, llTheBody);
			sButtonAction.setTag("BUTTON_ACTION");
			
			EditText etImage = this.addEditText("Image", this.itemF.Image, 4, llTheBody);
			etImage.setTag("IMAGE");
		
		}
		
		
		//Save Button
		LinearLayout llButton = new LinearLayout(this);
        llButton.setPadding(0, 10, 0, 0);
        llBlueLine.addView(llButton);

		NewCustomButton bSave = new NewCustomButton(this,app);
		llButton.addView(bSave);
		bSave.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		bSave.setBitmap(android.R.drawable.ic_menu_save);
    	bSave.setText(app.getTranslation("INT_Save"));
    	bSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Save the new values
				int position = AdminReportItemProperty.this.rD.lSD.get(sDIdPosition).lLD.get(0).lDV.indexOf(itemF);
				
				//LabelToken: an item keeps the key it was given; one without takes the key of its
				//place, or of the next place whose key no item of the report holds
				String sLabelToken = AdminReportItemProperty.this.itemF.LabelToken;
				// A key counts as given only when it starts with "RSF_", the report tag, "_", the
				// item tag and "_"; any other key, or null, is replaced. Candidates are that
				// prefix plus the section index and n written back to back, each checked against
				// every item of every section and layout; a hit sets null and the loop tries n +
				// 1. Example: report R, item T, section 0, position 3 tries RSF_R_T_03, then
				// RSF_R_T_04.
				for(int n = position; sLabelToken == null || !sLabelToken.startsWith("RSF_"+AdminReportItemProperty.this.rD.Tag+"_"+AdminReportItemProperty.this.itemF.Tag+"_"); n++){
					sLabelToken = "RSF_"+AdminReportItemProperty.this.rD.Tag+"_"+AdminReportItemProperty.this.itemF.Tag+"_"+
										 String.valueOf(AdminReportItemProperty.this.sDIdPosition)+String.valueOf(n);
					for(SectionDefinition sD : AdminReportItemProperty.this.rD.lSD)
						for(LayoutDefinition lD : sD.lLD)
							for(ItemFormat item : lD.lDV)
								if(item.LabelToken != null && item.LabelToken.equals(sLabelToken))
									sLabelToken = null;
				}
				// The key is settled before the translations below, so they are stored under the
				// final key.
				AdminReportItemProperty.this.itemF.LabelToken = sLabelToken;
				//For each languages
				for(String lang : app.languages){
					if (((EditText)mainLl.findViewWithTag("LABEL_TOKEN_"+lang)) != null && !((EditText)mainLl.findViewWithTag("LABEL_TOKEN_"+lang)).getText().toString().equals("")){
						app.insertTranslation(AdminReportItemProperty.this.itemF.LabelToken, ((EditText)mainLl.findViewWithTag("LABEL_TOKEN_"+lang)).getText().toString(), lang);
					}
				}
				
				if(!AdminReportItemProperty.this.itemF.Tag.equals("FW_BUTTON")){ //Not Button Format (Button dont have Label) 
					EditText etLabelHeight = (EditText)mainLl.findViewWithTag("LABEL_HEIGHT");
					// The numeric fields allow decimals such as 2.5, which are cut to whole numbers;
					// an empty field keeps its value.
					AdminReportItemProperty.this.itemF.LabelHeight = AdminListDesignerAdapter.number(etLabelHeight, AdminReportItemProperty.this.itemF.LabelHeight);
					// The width is stored as the spinner position, matching how buildReport
					// preselects it.
					AdminReportItemProperty.this.itemF.LabelWidth = ((Spinner)mainLl.findViewWithTag("LABEL_WIDTH")).getSelectedItemPosition();
				}
				AdminReportItemProperty.this.itemF.ValueHeight = AdminListDesignerAdapter.number(etValueHeight, AdminReportItemProperty.this.itemF.ValueHeight);
				// Same position encoding as the label width.
				AdminReportItemProperty.this.itemF.ValueWidth = sValueWidth.getSelectedItemPosition();
				
				AdminReportItemProperty.this.itemF.Column = AdminListDesignerAdapter.number(etColumn, AdminReportItemProperty.this.itemF.Column);
				
				// addColorButton keeps the color integer in the button's id. Example: opaque red
				// parses to 0xFFFF0000, hex "ffff0000" has length 8, and substring(2) drops the
				// alpha byte, leaving "ff0000". A hex id of four digits or fewer leaves the old
				// color.
				if(Integer.toHexString(bBackColor.getId()).length()>4){ //In this case, the ID of the button is the color integer
					AdminReportItemProperty.this.itemF.BackColor = Integer.toHexString(bBackColor.getId()).substring(2);			
				}
				if(Integer.toHexString(bTextColor.getId()).length()>4){ //In this case, the ID of the button is the color integer
					AdminReportItemProperty.this.itemF.TextColor = Integer.toHexString(bTextColor.getId()).substring(2);			
				}
				
				// The spinner position is mapped back through the same list used to preselect it.
				AdminReportItemProperty.this.itemF.Gravity = lsGravity.get(sGravity.getSelectedItemPosition());
				
				if(AdminReportItemProperty.this.itemF.Tag.equals("FW_BUTTON")){
					AdminReportItemProperty.this.itemF.ButtonType = ((Spinner)mainLl.findViewWithTag("BUTTON_TYPE")).getSelectedItemPosition();
					// Spaces are removed before the formula is stored.
					AdminReportItemProperty.this.itemF.Formula = ((TextView)mainLl.findViewWithTag("FORMULA")).getText().toString().replace(" ", "");
					AdminReportItemProperty.this.itemF.ButtonAction = ((Spinner)mainLl.findViewWithTag("BUTTON_ACTION")).getSelectedItem().toString();
					AdminReportItemProperty.this.itemF.Image = ((EditText)mainLl.findViewWithTag("IMAGE")).getText().toString();
				}

				
				// itemF is already the element at this index, so this stores the same object in
				// place; the change reaches storage only through saveRS.
				AdminReportItemProperty.this.rD.lSD.get(sDIdPosition).lLD.get(0).lDV.set(position,AdminReportItemProperty.this.itemF);
				// The whole report definition is persisted, not just this item.
				app.saveRS(AdminReportItemProperty.this.rD);
				finish();
			}
		});
 		//Cancel Button
		NewCustomButton bCancel = new NewCustomButton(this,app); 
		llButton.addView(bCancel);
		bCancel.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		bCancel.setBitmap(android.R.drawable.ic_menu_close_clear_cancel);
    	bCancel.setText(app.getTranslation("INT_Cancel"));
    	bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel skips saveRS, but any width upgrade buildReport made is already in the
				// in-memory item.
				finish();
			}
		});
	}

	/**
	 * Adds a row with a label and a multi-line field. Both children fill the parent width, so the
	 * weights share out the shortfall: with a label weight of 2 against the field's 1, the label
	 * ends up with about a third and the field about two thirds.
	 */
	private EditText addEditText(String label, String text, int labelWith, LinearLayout ll){
		LinearLayout lLLabelToken = new LinearLayout(this);
		lLLabelToken.setPadding(15, 5, 5, 5);
		ll.addView(lLLabelToken);
		
		TextView tvLabelToken = new TextView(this);
		tvLabelToken.setTextColor(app.appSettings.TextDialogColor);
		tvLabelToken.setText(label);
		// This second call overrides TextDialogColor, so the label is black.
		tvLabelToken.setTextColor(Color.BLACK);
		tvLabelToken.setSingleLine(false);
		tvLabelToken.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,labelWith));
		lLLabelToken.addView(tvLabelToken);
		
		EditText etLabelToken = new EditText(this);
		etLabelToken.setSingleLine(false);
		etLabelToken.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		etLabelToken.setText(text);
		lLLabelToken.addView(etLabelToken);
		return etLabelToken;
	}
	
	/**
	 * Adds a row with a label and an empty Button; the text argument is not put on the button.
	 */
	private Button addButton(String label, String text, int labelWith, LinearLayout ll){
		LinearLayout lLButton = new LinearLayout(this);
		lLButton.setPadding(15, 5, 5, 5);
		ll.addView(lLButton);
		
		TextView tvButton = new TextView(this);
		tvButton.setTextColor(app.appSettings.TextDialogColor);
		tvButton.setText(label);
		tvButton.setTextColor(Color.BLACK);
		tvButton.setSingleLine(false);
		tvButton.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,labelWith));
		lLButton.addView(tvButton);
		
		Button button = new Button(this);
		button.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		lLButton.addView(button);
		return button;
	}

	private Button addColorButton(String label, String text, int labelWith, LinearLayout ll){
		final Button ColorButton = addButton(label, text, labelWith, ll);
		ColorButton.setBackgroundColor(app.gI.ParseColor(text));
		// The id doubles as storage for the color integer, which Save reads back; picking a new
		// color overwrites both background and id.
		ColorButton.setId(app.gI.ParseColor(text));
		
		ColorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final CustomizeDialog cdColorPicker = new CustomizeDialog(AdminReportItemProperty.this,"Color Picker", app);
				final GridView gridViewColors = cdColorPicker.addColorPicker();
				gridViewColors.setOnItemClickListener(new OnItemClickListener() {
				     public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				    	 // The picker adapter's item is turned into a string and parsed as the
				    	 // color integer.
				    	 String tempColor = String.valueOf(gridViewColors.getAdapter().getItem(position));
				    	 ColorButton.setBackgroundColor(Integer.parseInt(tempColor));
				    	 ColorButton.setId(Integer.parseInt(tempColor));
				    	 cdColorPicker.cancel();
				     }
		        });
				cdColorPicker.show();
			}
		});
		return ColorButton;
	}
	
	/**
	 * Adds a row showing text in a TextView with a calculator button; the TextView is returned so
	 * the dialog and Save can read and replace its text.
	 */
	private TextView addTextViewWithButton(String label, String text, LinearLayout ll){
		LinearLayout llNumeric = new LinearLayout(this);
		llNumeric.setPadding(5, 5, 5, 5);
		llNumeric.setGravity(Gravity.CENTER_VERTICAL);
		llNumeric.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		ll.addView(llNumeric);

		TextView tv = new TextView(this);
		tv.setText(label);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(5, 0, 0, 0);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,2));
		llNumeric.addView(tv);
		
		LinearLayout llValueNumeric = new LinearLayout(this);
		llValueNumeric.setLayoutParams(new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		llNumeric.addView(llValueNumeric);
		
		EditText eTHided = new EditText(this);
		eTHided.setWidth(0);
		eTHided.setLayoutParams(new LinearLayout.LayoutParams(0,
				   LinearLayout.LayoutParams.WRAP_CONTENT,0));
		llValueNumeric.addView(eTHided);
		
						TextView eT = new TextView(this);
						eT.setPadding(5, 0, 0, 0);
						llValueNumeric.addView(eT);
						eT.setGravity(Gravity.CENTER);
						eT.setLayoutParams(new LinearLayout.LayoutParams(
								           LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
						eT.setText(text);
						eT.setTextColor(Color.BLACK);

		ImageButton bCalculate = new ImageButton(this);
		llValueNumeric.addView(bCalculate);
		bCalculate.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_calculate));
		bCalculate.setAdjustViewBounds(true);
		bCalculate.setMaxHeight(70);
		bCalculate.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,4));
		bCalculate.setOnClickListener(new View.OnClickListener(){ //Button Calculate
			@Override
			public void onClick(View v) {
				// The dialog writes its result straight into this TextView.
				getFormulaBuilderDialog(eT);
			}						
		});
		return eT;
	}

	/**
	 * Adds a row with a numeric field between minus and plus buttons and returns the field,
	 * initially tagged with the label text.
	 */
	public EditText addNumericItem(String label, String value, LinearLayout ll){
		LinearLayout llNumeric = new LinearLayout(this);
		llNumeric.setPadding(5, 5, 5, 5);
		llNumeric.setGravity(Gravity.CENTER_VERTICAL);
		llNumeric.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		ll.addView(llNumeric);

		TextView tv = new TextView(this);
		tv.setText(label);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(5, 0, 0, 0);
		tv.setLayoutParams(new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,2));
		llNumeric.addView(tv);
		
		LinearLayout llValueNumeric = new LinearLayout(this);
		llValueNumeric.setLayoutParams(new LinearLayout.LayoutParams(
						   LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
		llNumeric.addView(llValueNumeric);
		
		final EditText eT = new EditText(this);
						eT.setTag(label);
						eT.setPadding(5, 0, 0, 0);
						// Digits with a decimal point are allowed, which is why the buttons below
						// handle both integers and doubles.
						eT.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						eT.setGravity(Gravity.CENTER);
						eT.setLayoutParams(new LinearLayout.LayoutParams(
								           LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
						eT.setText(value);

		ImageButton bMinus = new ImageButton(this);
		llValueNumeric.addView(bMinus);
		
		
		// Added after the minus button so the row reads minus, value, plus.
		llValueNumeric.addView(eT);
		bMinus.setImageDrawable(getResources().getDrawable(R.drawable.icon_minus));
		bMinus.setAdjustViewBounds(true);
		bMinus.setMaxHeight(70);
		bMinus.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,2));
		bMinus.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				// Integer text steps as an int and anything else as a double, so "2.5" becomes
				// "1.5"; an empty field becomes "0".
				if(!eT.getText().toString().equals("")){
					if(DataValue.isInteger(eT.getText().toString())){
						eT.setText(String.valueOf(Integer.parseInt(eT.getText().toString())-1));
					} else {
						eT.setText(String.valueOf(Double.parseDouble(eT.getText().toString())-1));
					}
				} else {
					eT.setText("0");
				}
					
			}						
		});
		
		ImageButton bPlus = new ImageButton(this);
		llValueNumeric.addView(bPlus);
		bPlus.setImageDrawable(getResources().getDrawable(R.drawable.icon_add));
		bPlus.setAdjustViewBounds(true);
		bPlus.setMaxHeight(70);
		bPlus.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,2));
		bPlus.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				// Same stepping upward, so "4" becomes "5"; an empty field becomes "1".
				if(!eT.getText().toString().equals("")){
					if(DataValue.isInteger(eT.getText().toString())){
						eT.setText(String.valueOf(Integer.parseInt(eT.getText().toString())+1));
					} else {
						eT.setText(String.valueOf(Double.parseDouble(eT.getText().toString())+1));
					}
				} else {
					eT.setText("1");
				}
				
			}						
		});
		return eT;
	}

	/**
	 * Adds a labelled spinner over a copy of ls and returns it; every caller passes the selection
	 * as a position written as a string.
	 */
	public Spinner addSpinner(List<String> ls, String selectedItem, String label, int width, LinearLayout ll){
		LinearLayout lLSpinner = new LinearLayout(AdminReportItemProperty.this);
		lLSpinner.setPadding(5, 5, 5, 5);
		ll.addView(lLSpinner);

		
		TextView tvLabel = new TextView(AdminReportItemProperty.this);
		tvLabel.setTextColor(Color.BLACK);
		tvLabel.setText(label);
		tvLabel.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,width));
		lLSpinner.addView(tvLabel);
		
		Spinner s = new Spinner(this);
		lLSpinner.addView(s);
		s.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1));
			
		String[] array_spinner_search=new String[ls.size()];
		for(int i=0;i<ls.size();i++){
			array_spinner_search[i]=ls.get(i);
		}
			
		if(array_spinner_search!=null){
				ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, array_spinner_search);
				adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				s.setAdapter(adapterdd);
				s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}
			
		// The selection is applied only for integer text, otherwise the spinner stays on its first
		// entry; for example "2" selects the third item.
		if(DataValue.isInteger(selectedItem)){
			s.setSelection(Integer.parseInt(selectedItem), true);
		}
		return s;
	}
	
	/**
	 * Installed on every spinner from addSpinner; both handlers do nothing, and values are read
	 * only when Save is pressed.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent,
				View view, int pos, long id) { 
		}
	
		public void onNothingSelected(AdapterView parent) {}
	}

	/**
	 * Opens a dialog that builds a button formula and writes it into tv on Save: a data value tag
	 * with "=value" to push, "=RESET" to reset, or "Custom.SendJson".
	 */
	private void getFormulaBuilderDialog(final TextView tv){

    	final CustomizeDialog formulaDialog = new CustomizeDialog(this,"Action", app);
        final Spinner sAction;
        String formula = (String) tv.getText();
    	// Example: "QTY=5" splits into QTY and 5. The text "=" alone gives an empty array, which
    	// is why the code checks the length before reading parts.
    	String[] sFormula = formula.split("=");
        List<String> ls = new ArrayList<String>();
        ls.add("Push Value in"); //0
        ls.add("Reset Value in"); //1
        ls.add("Custom.SendJson"); //2
        String sDefaultValue = "Push Value in";
        // The default passed is "3" for Custom.SendJson, "1" for other text without "=", and the
        // entry text "Push Value in" otherwise.
        if (formula.equals("Custom.SendJson")){
        	sDefaultValue = "3";
        } else {
	        if (!formula.contains("=") && sFormula.length>1 && sFormula[1].equals("RESET")){
	        	sDefaultValue = "2";
	        } else {
	        	if (!formula.contains("=")){
	        		sDefaultValue = "1";
	        	}
	        }
        }
        sAction = formulaDialog.addSpinner(ls,sDefaultValue);
        sAction.setTag(ls);
        sAction.setOnItemSelectedListener(new OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent,
	                    View view, int pos, long id) {
				// Ids 0 and 1 are the push and reset choices; both need a data value picker.
				if(parent.getSelectedItemId() == 0 || parent.getSelectedItemId() == 1){
					// The views from an earlier choice are removed first so switching choices does
					// not stack rows.
					formulaDialog.deleteView("SPINNER_DV");
					formulaDialog.deleteView("LL_VALUE_DV");
					List<String> lDataValues = new ArrayList<String>();
					for(DataValue dv : AdminReportItemProperty.this.eT.lDV){
						// These three tags are left out, so they cannot be the target of a
						// formula.
						if(!dv.Tag.equals("ID") && !dv.Tag.equals("ELEMENTID") && !dv.Tag.equals("HASTOBEDELETED")){
							lDataValues.add(dv.Tag);
						}
					}
					String sDefaultValueDV = "";
					if(sFormula.length>0){
						// indexOf gives -1 when the formula's first part is not among the listed
						// tags.
						sDefaultValueDV = String.valueOf(lDataValues.indexOf(sFormula[0]));
					}
					Spinner dvSpinner = formulaDialog.addSpinner(lDataValues,sDefaultValueDV);
					dvSpinner.setTag("SPINNER_DV");
					
					// Only pushing needs a value; it is prefilled from the part after "=".
					if(parent.getSelectedItemId() == 0){
						EditText dvValue = formulaDialog.addEditText("Value", "", 2, "LL_VALUE_DV");
						dvValue.setTag("VALUE_DV");
						if(sFormula.length>1){
							dvValue.setText(sFormula[1]);
						}
					}
				} else {
					formulaDialog.deleteView("SPINNER_DV");
					formulaDialog.deleteView("LL_VALUE_DV");
				}
			}

	        public void onNothingSelected(AdapterView<?> arg0) {
	        }
	        });
        
        formulaDialog.addButton(app.getTranslation("INT_Save")).setOnClickListener(new View.OnClickListener() {
  		  
 		  public void onClick(View v) {
 			 String formula="";
 			 // For push or reset the formula is rebuilt from the data value spinner; without that
 			 // spinner the field is set to an empty string.
 			 if ((sAction.getSelectedItemPosition() == 0) || (sAction.getSelectedItemId() == 1)){
	 			  View vSpinnerDV = formulaDialog.mainLL.findViewWithTag("SPINNER_DV");
	 			  if(vSpinnerDV!=null){
	 				  Spinner sDv = (Spinner)vSpinnerDV;
	 				  formula = sDv.getSelectedItem().toString();
	 				  View vValueDV = formulaDialog.mainLL.findViewWithTag("VALUE_DV");
	 				  // Example: tag QTY with value 5 gives "QTY=5"; the reset choice, or a
	 				  // missing value field, gives "QTY=RESET".
	 				  if(sAction.getSelectedItemId() == 0 && vValueDV != null){ 
	 					  EditText ValueDv = (EditText)vValueDV;
	 					  formula = formula + "=";
	 					  formula = formula + ValueDv.getEditableText();
	 				  } else {
	 					  formula = formula + "=RESET"; 
	 				  }
	 			  } 
	 			  tv.setText(formula);
 			 } else {
 				// Any other choice writes only when it is Custom.SendJson; otherwise the field is
 				// left as it was.
 				if(sAction.getSelectedItem().toString().equals("Custom.SendJson")){
 					formula = "Custom.SendJson";
 					tv.setText(formula);
 				}
 			 }
 			  formulaDialog.cancel();
 		  }
	    });
    	formulaDialog.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(new View.OnClickListener() {
  		  
 		  public void onClick(View v) {
 			 formulaDialog.cancel();
 		  }
	    });
	    formulaDialog.show();
    	
    } 
	
	//Relation Event 
	public class RelationItemSelectedListener implements OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
	            View view, int pos, long id) {

	    	String sEtRelation = "";
	    	for(Relation r : AdminReportItemProperty.this.app.getRelations()){
	    		// When several relations share the selected tag, the last match sets the target
	    		// element type.
	    		if(r.Tag.equals(parent.getSelectedItem().toString())){
	    			sEtRelation = r.ElmtTypeTagTarget;
	    		}
	    	}
	    	ElmtType eTRelation = AdminReportItemProperty.this.app.getElmtType(sEtRelation);
	    	if(eTRelation != null){
		    	List<String> ls = new ArrayList<String>();
		    	for(DataValue dv : eTRelation.lDV){
		    		ls.add(dv.Tag);
		    	}
	    	}
	    }

	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	}
	
	@Override
	protected void onRestart(){
		// The body is built again when the activity restarts so it shows the item's current values
		// after returning from another screen; the old body goes first, so that Save reads the new one.
		mainLl.removeView(mainLl.findViewWithTag("FW_THEBODY"));
		buildReport();   
		super.onRestart();
	}
}
