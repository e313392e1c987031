/*
 * Builds a dialog entirely in code. The constructor stacks an optional title row and divider, the
 * body column and a grey button row in mainLL, wraps it in a ScrollView and sets that as the
 * content. Callers then use the add methods, which append widgets to body or buttonLl in call
 * order and return the new widget so listeners can be attached and values read. The color pickers
 * fill a six-column grid from ColorPickerAdapter. Tags such as PROGRESSBAR, or a numeric item's
 * label, let deleteView, deleteProgressBar and FindViewWithTag find views again; tag and eTTag
 * only hold caller data.
 */
package com.minelix.structural;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.datavalue.DataValue;

import java.util.List;

/**
 * Every widget goes into body or buttonLl; nothing is added to mainLL after the constructor.
 */
public class CustomizeDialog extends Dialog {
	public LinearLayout mainLL;
	/**
	 * Column that holds all content added through the add methods, searched by the tag lookups.
	 */
	private LinearLayout body;
	/**
	 * Button row; each button has weight 1, so in the default horizontal orientation the buttons
	 * share its width equally.
	 */
	private LinearLayout buttonLl;
	private Spinner sElementType;
	/**
	 * Free string slot for the caller, set and read only through seteTTag and geteTTag.
	 */
	private String eTTag;
	private Context ctx;
	private FrameWorkApplication app;
	
	/**
	 * Caller-owned object slot, separate from any view tag.
	 */
	private Object tag;

	public CustomizeDialog(Context context, String title, FrameWorkApplication m_app) {
		super(context);
		this.ctx = context;
		app=m_app;
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		
		// A window feature request has to come before setContentView, which is why it precedes
		// building the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mainLL=new LinearLayout(this.ctx);
		mainLL.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramsLLMain = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		mainLL.setLayoutParams(paramsLLMain);
		
		body=new LinearLayout(this.ctx);
		
		// With a null or empty title, no header or divider is built and body keeps its default
		// background. With a title, body takes HeaderEndColor so it continues the end color of the
		// header gradient.
		if(!(title==null || title.equals(""))){
			body.setBackgroundColor(app.appSettings.HeaderEndColor);
			LinearLayout lLTitle=new LinearLayout(this.ctx);
			lLTitle.setBackgroundDrawable(app.gI.GetHeaderGradientDrawable(app.appSettings.HeaderFirstColor,app.appSettings.HeaderEndColor));
			lLTitle.setOrientation(LinearLayout.HORIZONTAL);
			lLTitle.setGravity(Gravity.CENTER_VERTICAL);
			lLTitle.setPadding(10, 10, 10, 0);
			mainLL.addView(lLTitle);
			
			ImageView iv=new ImageView(this.ctx);
			lLTitle.addView(iv);
			iv.setAdjustViewBounds(true);
			iv.setMinimumHeight(70);
			iv.setMinimumWidth(70);
			iv.setBackgroundResource((R.drawable.icon_list));
			TextView tvTitle=new TextView(this.ctx);
			tvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
			lLTitle.addView(tvTitle);
			tvTitle.setSingleLine(false);
			tvTitle.setText(title);
			tvTitle.setTag("TITLE");
			tvTitle.setTextColor(app.appSettings.TextDialogColor);
			tvTitle.setTextSize(20);
			LinearLayout.LayoutParams llTitle = new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			tvTitle.setLayoutParams(llTitle);
			
			// Two-pixel-high strip drawn with the border drawable, acting as a divider under the
			// title.
			LinearLayout llLine=new LinearLayout(this.ctx);
			LinearLayout.LayoutParams paramsLLLine = new LinearLayout.LayoutParams( 
					LinearLayout.LayoutParams.MATCH_PARENT,
					2, 1);
			llLine.setLayoutParams(paramsLLLine);
			llLine.setBackgroundResource(R.drawable.my_border_line);
			
			mainLL.addView(llLine);
		}
		
		body.setTag("BODY");
		body.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams paramsLLBody = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);		
		body.setLayoutParams(paramsLLBody);
		body.setPadding(10, 10, 10, 10);
		mainLL.addView(body);
		
		buttonLl= new LinearLayout(this.ctx);
		
		buttonLl.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams paramsLLButton = new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);		
		buttonLl.setLayoutParams(paramsLLButton);
		
		buttonLl.setPadding(2, 2, 2, 0);
		
		buttonLl.setBackgroundColor(Color.parseColor("#808080"));
		mainLL.addView(buttonLl);
		
		// The whole stack sits in a ScrollView, so a body taller than the screen scrolls rather
		// than being cut off.
		ScrollView mainSv=new ScrollView(this.ctx);
		mainSv.addView(mainLL);
		
		this.setContentView(mainSv);
	}
	
	/**
	 * Call before or after adding buttons; the buttons then stack vertically instead of sharing
	 * one row.
	 */
	public void SetButtonVerticalOrientation(){
		buttonLl.setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Adds a wrapping message line at size 15 with extra bottom padding. Each call appends a new
	 * line and does not replace earlier text.
	 */
	public void setBody(CharSequence bodyTv) {
		TextView tv = new TextView(this.ctx);
		body.addView(tv);
		tv.setSingleLine(false);
		tv.setTextColor(app.appSettings.TextDialogColor);
		tv.setTextSize(15);
		tv.setText(bodyTv);
		tv.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv.setPadding(5, 5, 5, 10);
	}
	
	/**
	 * Full-width multi-line field with no label; the returned field is the only handle to read
	 * what was typed.
	 */
	public EditText addEditText(){
		EditText et=new EditText(this.ctx);
		body.addView(et);
		
		et.setSingleLine(false);
		et.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return et;
	}
	
	/**
	 * Same as the four-argument version with an empty row tag.
	 */
	public EditText addEditText(String label, String text, int labelWith){
		return addEditText(label,text,labelWith,"");
	}
	
	/**
	 * Label and field share one horizontal row. Both ask for full width, so a larger weight gets
	 * the smaller share. With labelWith 2, the label gets a third of the row and the field two
	 * thirds. The row, not the field, carries tagLinearLayout, so deleteView with that tag removes
	 * label and field together.
	 */
	public EditText addEditText(String label, String text, int labelWith,String tagLinearLayout) {
		LinearLayout lLLabelToken=new LinearLayout(this.ctx);
		lLLabelToken.setTag(tagLinearLayout);
		body.addView(lLLabelToken);
		TextView tvLabelToken=new TextView(this.ctx);
		tvLabelToken.setTextColor(app.appSettings.TextDialogColor);
		tvLabelToken.setText(label); 
		tvLabelToken.setSingleLine(false);
		tvLabelToken.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, labelWith));
		lLLabelToken.addView(tvLabelToken);
		EditText etLabelToken=new EditText(this.ctx);
		etLabelToken.setSingleLine(false);
		etLabelToken.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		etLabelToken.setText(text);
		lLLabelToken.addView(etLabelToken);
		return etLabelToken;
	}
	
	/**
	 * Only the actions CANCEL and SCAN do anything; any other action string gives a button whose
	 * click has no effect.
	 */
	public void addButton(final String label,final String action){
		Button button =new Button(this.ctx);
		buttonLl.addView(button);
		button.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		button.setText(label);

		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(action.equals("CANCEL"))
					CustomizeDialog.this.cancel();
				else if(action.equals("SCAN")){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.google.zxing.client.android"));
					ctx.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Grid is 640 pixels high with six columns. A pick writes the adapter item as a string into
	 * dv.Value, paints bt with it when bt is not null, then closes this dialog. The item must
	 * print as a decimal integer, or Integer.parseInt throws.
	 */
	public void addColorPicker(final DataValue dv,final Button bt){
		final GridView gridViewColors = new GridView(ctx);
		gridViewColors.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				640, 1));
		
		gridViewColors.setGravity(Gravity.CENTER);
		gridViewColors.setNumColumns(6);
		int internalSpacing = 4;
		gridViewColors.setHorizontalSpacing(internalSpacing);
		gridViewColors.setVerticalSpacing(internalSpacing);
		gridViewColors.setAdapter(new ColorPickerAdapter(ctx));
		gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				dv.Value=String.valueOf(gridViewColors.getAdapter().getItem(position));
				
				if(bt!=null)
				bt.setBackgroundColor(Integer.parseInt(dv.Value));
						
				CustomizeDialog.this.cancel();
			    
			}
		});		
		// Body is reset to wrap its content so the dialog narrows to the grid.
		body.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		body.addView(gridViewColors);
	}
	
	/**
	 * Same grid as the two-argument version but with no click handler; the caller attaches one, as
	 * addButtonColorPicker does.
	 */
	public GridView addColorPicker(){
		GridView gridViewColors = new GridView(ctx);
		gridViewColors.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				640, 1));
		
		gridViewColors.setGravity(Gravity.CENTER);
		gridViewColors.setNumColumns(6);
		int internalSpacing = 4;
		gridViewColors.setHorizontalSpacing(internalSpacing);
		gridViewColors.setVerticalSpacing(internalSpacing);
		gridViewColors.setAdapter(new ColorPickerAdapter(ctx));		
		body.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		body.addView(gridViewColors);
		
		return gridViewColors;
		
	}
	
	/**
	 * Row of a label and a white-framed color button. Both ask for full width, so with weights 2
	 * and 4 the label gets two thirds and the frame one third. The button's id stores the current
	 * color, starting at color, and callers read getId() to get the chosen value.
	 */
	public Button addButtonColorPicker(String label,final int color){
		LinearLayout llLineColor=new LinearLayout(ctx);
		llLineColor.setPadding(0, 10, 0, 10);
		llLineColor.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		TextView tvLineColor=new TextView(ctx);
		tvLineColor.setTextColor(app.appSettings.TextDialogColor);
		tvLineColor.setText(label);
		tvLineColor.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 2));
		llLineColor.addView(tvLineColor);
		
		LinearLayout llHeaderLineColorBackground=new LinearLayout(ctx);
		llHeaderLineColorBackground.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 4));
		llHeaderLineColorBackground.setBackgroundColor(Color.WHITE);
		llHeaderLineColorBackground.setPadding(5, 5, 5, 5);
		
		final Button bColor=new Button(ctx);
		bColor.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 1));
		bColor.setGravity(Gravity.LEFT);
		bColor.setId(color);
		bColor.setBackgroundColor(color);
		
		bColor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click opens a new, separate picker dialog; this dialog stays open
				// underneath.
				final CustomizeDialog cdColorPicker=new CustomizeDialog(ctx,"Color Picker",app);
				final GridView gridViewColors=cdColorPicker.addColorPicker();
				gridViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						
						String tempColor=String.valueOf(gridViewColors.getAdapter().getItem(position));
						bColor.setBackgroundColor(Integer.parseInt(tempColor));
						// The id is updated together with the background so getId() keeps matching
						// the color that is shown.
						bColor.setId(Integer.parseInt(tempColor));
						cdColorPicker.cancel();
						
					    
					}
				});	
				
				cdColorPicker.show();
				
				
			}
		});
		
		llHeaderLineColorBackground.addView(bColor);
		llLineColor.addView(llHeaderLineColorBackground);
		body.addView(llLineColor);
		
		return bColor;
		
	}
	
	/**
	 * The spinner sits in a centered wrapper row, and that wrapper is what deleteProgressBar
	 * removes.
	 */
	public void addProgressBar(){
		LinearLayout pbLl=new LinearLayout(ctx);
		pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar pb = new ProgressBar(ctx);
		pb.setTag("PROGRESSBAR");
		pbLl.addView(pb);
		body.addView(pbLl);
	}
	
	/**
	 * Removes the parent wrapper, not just the spinner, so no empty row is left. If several were
	 * added, each call removes only the first one the tag search finds.
	 */
	public void deleteProgressBar(){
		View pb=body.findViewWithTag("PROGRESSBAR");
		if(pb!=null)
			body.removeView((View)pb.getParent()); 
	}

	/**
	 * Removes the first view with that tag only when it is a direct child of body; a tagged view
	 * nested inside a row is found but stays in place.
	 */
	public void deleteView(String tag){
		View v=body.findViewWithTag(tag);
		if(v!=null)
			body.removeView(v); 
	}
	
	/**
	 * The search starts at body itself, so the tag BODY returns body.
	 */
	public View FindViewWithTag(String tag){
		return body.findViewWithTag(tag); 
	}
	
	/**
	 * A null checked leaves the checkbox in its default state.
	 */
	public CheckBox addCheckBox(Boolean checked,String label){
		CheckBox cb=new CheckBox(ctx);
		cb.setText(label);
		cb.setTextColor(app.appSettings.TextDialogColor);
		if(checked!=null)
		cb.setChecked(checked);
		
		cb.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		body.addView(cb);
		return cb;
	}
	
	/**
	 * Returns a button with no listener, so the caller decides what a click does, including
	 * whether to cancel the dialog.
	 */
	public Button addButton(String label){
		Button button =new Button(this.ctx);
		buttonLl.addView(button);
		button.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		button.setText(label);

	
		return button;
		
	}
	
	public TextView addTextView(String label) {
		TextView tv = new TextView(this.ctx);
		tv.setTextSize(20);
		tv.setTextColor(app.appSettings.TextDialogColor);
		tv.setPadding(5,0,0,0);
		body.addView(tv);
		tv.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tv.setText(label);
		return tv;
	}
	
	/**
	 * Same weighted label-and-value row as the labeled edit text, but read-only; the value view is
	 * returned, not the label.
	 */
	public TextView addTextView(String label,String text, int labelWith) {
		LinearLayout lLLabelToken=new LinearLayout(this.ctx);
		lLLabelToken.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		body.addView(lLLabelToken);
		TextView tvLabelToken=new TextView(this.ctx);
		tvLabelToken.setTextColor(app.appSettings.TextDialogColor);
		tvLabelToken.setText(label); 
		tvLabelToken.setSingleLine(false);
		tvLabelToken.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, labelWith));
		lLLabelToken.addView(tvLabelToken);
		TextView tvText=new TextView(this.ctx);
		tvText.setSingleLine(false);
		tvText.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		tvText.setText(text);
		tvText.setTextColor(app.appSettings.TextDialogColor);
		lLLabelToken.addView(tvText);
		return tvText;
	}
	
	/**
	 * Row of label (weight 2) and a value group (weight 1); with full-width requests the label
	 * gets a third and the group two thirds. Inside the group, minus, field and plus have weights
	 * 2, 1 and 2, so the field takes three fifths and each button one fifth. The field is tagged
	 * with label so FindViewWithTag(label) returns it.
	 */
	public EditText addNumericItem(String label,String value) {
		LinearLayout llNumeric=new LinearLayout(this.ctx);
		llNumeric.setGravity(Gravity.CENTER_VERTICAL);
		llNumeric.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		body.addView(llNumeric);
		
		TextView tv = new TextView(this.ctx);
		tv.setText(label);
		tv.setTextColor(app.appSettings.TextDialogColor);
		tv.setPadding(5,0,0,0);
		tv.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		llNumeric.addView(tv);
		
		LinearLayout llValueNumeric=new LinearLayout(ctx);
		llValueNumeric.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		llNumeric.addView(llValueNumeric);
		
		final EditText eT = new EditText(this.ctx);
		eT.setTag(label);
		eT.setPadding(5,0,0,0);
		eT.setInputType(InputType.TYPE_CLASS_NUMBER| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		eT.setGravity(Gravity.CENTER);
		eT.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		eT.setText(value);
		
		ImageButton bMinus=new ImageButton(ctx);
		// Order of adding sets the on-screen order: minus, field, then plus.
		llValueNumeric.addView(bMinus);
		llValueNumeric.addView(eT);
		
		bMinus.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_minus));
		bMinus.setAdjustViewBounds(true);
		bMinus.setMaxHeight(70);
		bMinus.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 2));
		
		bMinus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Integers step by 1 as int; other numbers are parsed as a double. For example,
				// "2.5" becomes "1.5". Empty or non-numeric text, such as ".", resets to 0 here
				// and to 1 in plus.
				if(DataValue.isNumeric(eT.getText().toString())){
					if(DataValue.isInteger(eT.getText().toString()))
						eT.setText(String.valueOf(Integer.parseInt(eT.getText().toString())-1));
					else
						eT.setText(String.valueOf(Double.parseDouble(eT.getText().toString())-1));
				}else
					eT.setText("0");
			}
		});
		
		ImageButton bPlus=new ImageButton(ctx);
		llValueNumeric.addView(bPlus);
		
		bPlus.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_add));
		bPlus.setAdjustViewBounds(true);
		bPlus.setMaxHeight(70);
		bPlus.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 2));
		
		bPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(DataValue.isNumeric(eT.getText().toString())){
					if(DataValue.isInteger(eT.getText().toString()))
						eT.setText(String.valueOf(Integer.parseInt(eT.getText().toString())+1));
					else
						eT.setText(String.valueOf(Double.parseDouble(eT.getText().toString())+1));
				}else
					eT.setText("1");
			}
		});
		
		
		
		return eT;
	}
	
	/**
	 * Appends a caller-built row to body as it is, without changing its layout parameters.
	 */
	public void addLinearLayout(LinearLayout ll){
		body.addView(ll);
	}
	
	/**
	 * selectedItem is a position written as a string, such as "2" for the third entry. Text that
	 * is not an integer leaves the first entry selected. The list is copied into an array for the
	 * adapter, so later changes to ls do not reach the spinner.
	 */
	public Spinner addSpinner(List<String> ls,String selectedItem){
		Spinner s=new Spinner(ctx);
		body.addView(s);
		s.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		String []array_spinner_search;
		array_spinner_search=new String[ls.size()];
		for(int i=0; i<ls.size(); i++) {
			array_spinner_search[i]=ls.get(i);
		}
		
		if(array_spinner_search!=null){
			ArrayAdapter<String> adapterdd =
	        new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, array_spinner_search);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapterdd);
			s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}
		
		if(DataValue.isInteger(selectedItem))
			s.setSelection(Integer.parseInt(selectedItem),true); 
		
		return s;
	}
	
	/**
	 * Same as the two-argument version, but inside a row with a label; the label weight width
	 * against the spinner's 1 follows the full-width rule, so a larger width gives the label less
	 * room.
	 */
	public Spinner addSpinner(List<String> ls,String selectedItem, String label, int width){
		LinearLayout lLSpinner=new LinearLayout(ctx);
		body.addView(lLSpinner);
		
		TextView tvLabel=new TextView(ctx);
		tvLabel.setTextColor(app.appSettings.TextDialogColor);
		tvLabel.setText(label);
		tvLabel.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, width));
		lLSpinner.addView(tvLabel);
		
		Spinner s=new Spinner(ctx);
		lLSpinner.addView(s);
		s.setLayoutParams(new LinearLayout.LayoutParams( 
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		
		String []array_spinner_search;
		array_spinner_search=new String[ls.size()];
		for(int i=0; i<ls.size(); i++) {
			array_spinner_search[i]=ls.get(i);
		}
		
		if(array_spinner_search!=null){
			ArrayAdapter<String> adapterdd =
	        new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, array_spinner_search);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			s.setAdapter(adapterdd);
			s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}
		
		if(DataValue.isInteger(selectedItem))
			s.setSelection(Integer.parseInt(selectedItem),true); 
		
		return s;
	}
	
	/**
	 * No-op listener, so changing the selection has no side effect; callers read the spinner's
	 * selection when they need it.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	       
	    }

	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	
	
	
	public void seteTTag(String eTTag) {
		this.eTTag = eTTag;
	}
	
	public String geteTTag() {
		return eTTag;
	}
	
	public void setTag(Object Tag){
		tag=Tag;
	}
	
	public Object getTag(){
		return tag;
	}

}
