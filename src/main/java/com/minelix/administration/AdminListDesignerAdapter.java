/*
 * Backs an admin list that edits one list definition of an ElmtType, chosen by listTag. Each row
 * shows an item's label with up and down buttons that move it one place. Tapping the row offers
 * Edit, which opens a CustomizeDialog of layout properties, or Delete. Every change is made on
 * elmtType.getListDefinition(listTag).ListItems and saved through app.saveLD; the move and delete
 * handlers then point items at that list and call notifyDataSetChanged. Rows are recycled, so each
 * listener reads the position from the row's ListItem tag when it fires, and getView must refresh
 * that position on reuse.
 */
package com.minelix.administration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.ElmtType;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.datavalue.DataValue;

import java.util.Arrays;
import java.util.List;

public class AdminListDesignerAdapter extends BaseAdapter {

	/**
	 * The list that getCount and getItem read; the move and delete handlers point it at the list
	 * definition's own list.
	 */
	private List<ListItemFormat> items;
	private LayoutInflater mInflater ;
	private Context context;
	private Activity activity;
	private FrameWorkApplication app;
	/**
	 * Supplies both the labels shown and the list definition that every edit changes.
	 */
	private ElmtType elmtType;
	private String listTag;

	public AdminListDesignerAdapter(List<ListItemFormat> m_items,
			FrameWorkApplication m_app, ElmtType m_elmtType, String m_listTag, Activity m_activity) {

		this.items = m_items;
		this.app = m_app;
		// Rows are built on the application's base context, while the dialogs below are built on
		// activity.
		this.context = app.getBaseContext();
		this.elmtType = m_elmtType;
		this.listTag = m_listTag;
		this.activity = m_activity;
		mInflater = LayoutInflater.from(context);
		

	}


	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// The id is just the index, so it changes whenever an item is moved or deleted.
		return position ;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A full row is built only when no view is offered for reuse; the else branch only updates
		// a recycled one.
		if (convertView == null) {   
			final ListItem listItem = new ListItem(context);
			ListItemFormat itemFormat = (ListItemFormat) getItem(position);
			LinearLayout mainLl = new LinearLayout(this.context);
			mainLl.setOrientation(LinearLayout.HORIZONTAL);
			// setMinimumHeight takes pixels, so the row is at least 50 pixels high.
			mainLl.setMinimumHeight(50);
			// Create a TextView showing the item's label
			TextView tv = new TextView(this.context);
			tv.setSingleLine(false);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setText(elmtType.getDataValueLabel(itemFormat.Tag, app));
			tv.setTextSize(15);
			tv.setTextColor(Color.BLACK);
			// Weight 2 lets the label take the row width the buttons do not use.
			tv.setLayoutParams(new LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 2f));

			listItem.textView = tv;
			
			// The dialog indices map Edit to 0 and Delete to 1. Both read listItem.position at
			// click time, not the position captured here, because the row may since show another
			// item.
			mainLl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					final CharSequence[] items = { "Edit", "Delete" };
					
					AlertDialog.Builder adb = new AlertDialog.Builder(activity);
				    adb.setTitle("Select Action");
				    adb.setItems(items, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) {
				        	if (item == 0) {
				        		getItemProperties(
										elmtType.getListDefinition(listTag).ListItems.get(listItem.position),
										listItem.position);
					        } else if (item == 1) {
					        	ListItemFormat itemFormat = elmtType.getListDefinition(listTag).ListItems.get(listItem.position);
					        	// The item is removed by object. Afterwards the whole ElmtType,
					        	// fetched again by its tag, is saved, and the adapter is pointed
					        	// at the changed list.
					        	elmtType.getListDefinition(listTag).ListItems.remove(itemFormat);
					        	app.saveLD(app.getElmtType(elmtType.tag));
					        	AdminListDesignerAdapter.this.items = elmtType.getListDefinition(listTag).ListItems;
					        	notifyDataSetChanged();
					        }
				        }
				    });
				    adb.show();
				}
			});
			
			// Highlights the row while pressed and clears it on release or cancel. Returning false
			// leaves the event unconsumed, so the click listener above still runs.
			mainLl.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
				
					if (event.getAction() == MotionEvent.ACTION_DOWN)
			        {
						v.setBackgroundColor(Color.parseColor("#FF659EC7"));
			        }
			        else if (event.getAction() == MotionEvent.ACTION_UP)
			        {
			           v.setBackgroundColor(Color.TRANSPARENT);
			        }
			        else if (event.getAction() == MotionEvent.ACTION_CANCEL)
			        {
			            v.setBackgroundColor(Color.TRANSPARENT);
			        }
			        return false;
				}
			});

			mainLl.addView(tv);
			
			ImageButton upButton = new ImageButton(this.context);
			// The handlers below ignore this id and use listItem.position, which stays correct
			// when the row is recycled.
			upButton.setId(position);
			upButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_up));
			upButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					int position = listItem.position;
					// The first item cannot move up. For position 2, the item is removed and
					// reinserted at index 1, so it trades places with its upper neighbour.
					if(position != 0){
						ListItemFormat li = elmtType.getListDefinition(listTag).ListItems.get(position);
						elmtType.getListDefinition(listTag).ListItems.remove(li);
						elmtType.getListDefinition(listTag).ListItems.add(position - 1, li);
						app.saveLD(elmtType);
						items = elmtType.getListDefinition(listTag).ListItems;
						notifyDataSetChanged();
					}

				}

			});

			mainLl.addView(upButton);

			ImageButton downButton = new ImageButton(this.context);
			downButton.setId(position);
			downButton.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_down));
			downButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					int position = listItem.position;
					// The last item cannot move down. With four items, position 3 is left alone,
					// while position 1 is removed and reinserted at index 2.
					if(position < (elmtType.getListDefinition(listTag).ListItems.size() - 1) ){
						ListItemFormat li = elmtType.getListDefinition(listTag).ListItems.get(position);
						elmtType.getListDefinition(listTag).ListItems.remove(li);
						elmtType.getListDefinition(listTag).ListItems.add(position + 1, li);
						app.saveLD(elmtType);
						items = elmtType.getListDefinition(listTag).ListItems;
						notifyDataSetChanged();
					}

				}

			});

			mainLl.addView(downButton);
			listItem.layout = mainLl;
			// Stored so that all the listeners built above act on the index this row currently
			// shows.
			listItem.position = position;
			convertView = listItem.layout;
			// The tag is how a recycled view gives back its ListItem in the else branch.
			convertView.setTag(listItem);
		} else {
			// A recycled row gets its label text and the position its listeners act on refreshed
			// here.
			final ListItem listItem = (ListItem) convertView.getTag();
			// The label comes from the list definition's list rather than from the items field.
			listItem.setTask(
					elmtType.getListDefinition(listTag).ListItems.get(position));
			listItem.position = position;
		}
		return convertView;
	}
	
	/**
	 * Opens a dialog prefilled from itemF. Nothing changes until Save, which writes every field
	 * back to the item at idPosition and saves the ElmtType.
	 */
	private void getItemProperties(final ListItemFormat itemF, final int idPosition){
		// The label is padded with spaces on both sides to widen the title.
		CustomizeDialog adb = new CustomizeDialog(activity, "       "
				+ elmtType.getDataValueLabel(itemF.Tag, app) + "          ", app);
		
		final EditText etLabelHeight = adb.addNumericItem("Label Height",
				String.valueOf(itemF.LabelHeight));
		
		final LinearLayout lLLabelWidth = new LinearLayout(activity);
		adb.addLinearLayout(lLLabelWidth);
		TextView tvLabelWidth = new TextView(activity);
		tvLabelWidth.setHeight(60);
		tvLabelWidth.setText("Label Width");
		tvLabelWidth.setTextColor(Color.WHITE);
		tvLabelWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2f));
		lLLabelWidth.addView(tvLabelWidth);
		final Spinner sLabelWidth = new Spinner(activity);

		// The width fields store the spinner index, not the percentage. A LabelWidth of 2 shows as
		// "50%", so a stored width must lie between 0 and 8.
		String[] array_spinner = new String[9];
		array_spinner[0]="0";
		array_spinner[1]="100%";
		array_spinner[2]="50%";
		array_spinner[3]="33%";
		array_spinner[4]="25%";
		array_spinner[5]="20%";
		array_spinner[6]="16.5%";
		array_spinner[7]="14%";
		array_spinner[8]="12.5%";
		// This one adapter is shared by the label, value and overall width spinners, so all three
		// offer the same nine choices.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, array_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sLabelWidth.setAdapter(adapter);
		// The listener does nothing; the selections are only read when Save is pressed.
		sLabelWidth.setOnItemSelectedListener(new MyOnItemSelectedListenerItemFormat());
		sLabelWidth.setSelection(itemF.LabelWidth, true);
		sLabelWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		lLLabelWidth.addView(sLabelWidth);
		
		final EditText etValueHeight = adb.addNumericItem("Value Height",
				String.valueOf(itemF.ValueHeight));
		
		final LinearLayout lLValueWidth = new LinearLayout(activity);
		adb.addLinearLayout(lLValueWidth);
		TextView tvValueWidth = new TextView(activity);
		tvValueWidth.setHeight(60);
		tvValueWidth.setText("Value Width");
		tvValueWidth.setTextColor(Color.WHITE);
		tvValueWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2f));
		lLValueWidth.addView(tvValueWidth);
		final Spinner sValueWidth = new Spinner(activity);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sValueWidth.setAdapter(adapter);
		sValueWidth.setOnItemSelectedListener(new MyOnItemSelectedListenerItemFormat());

		sValueWidth.setSelection(itemF.ValueWidth, true);
		sValueWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		lLValueWidth.addView(sValueWidth);
		
		final EditText etRow = adb.addNumericItem("Row",
				String.valueOf(itemF.Row));
		final EditText etColumn = adb.addNumericItem("Column",
				String.valueOf(itemF.Column));
		
		final EditText etTextSize = adb.addNumericItem("TextSize",
				String.valueOf(itemF.TextSize));
		
		final List<String> lsLabel = Arrays.asList("Left", "Right", "Center");
		final List<Integer> lsGravity = Arrays.asList(Gravity.LEFT, Gravity.RIGHT,
				Gravity.CENTER);

		// Gravity is stored as the Gravity constant itself. The spinner is given its index in
		// lsGravity, so Gravity.RIGHT shows as "Right" (index 1), and a value not in the list gives
		// -1.
		final Spinner sGravity = adb.addSpinner(lsLabel,
				String.valueOf(lsGravity.indexOf(itemF.Gravity)), "Gravity",
				2);
		
		final LinearLayout lLWidth = new LinearLayout(activity);
		adb.addLinearLayout(lLWidth);
		TextView tvWidth = new TextView(activity);
		tvWidth.setHeight(60);
		tvWidth.setText("Width");
		tvWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2f));
		lLWidth.addView(tvWidth);
		final Spinner sWidth = new Spinner(activity);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sWidth.setAdapter(adapter);
		sWidth.setOnItemSelectedListener(new MyOnItemSelectedListenerItemFormat());
		sWidth.setSelection(itemF.Width, true);
		sWidth.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1f));
		lLWidth.addView(sWidth);
		
		final Button bSave = adb.addButton("Save");
		// The tag lets Save find the item by its Tag, and the id keeps the index the result is
		// written back to.
		bSave.setTag(itemF.Tag);
		bSave.setId(idPosition);
		bSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				ListItemFormat lit = null;
				// The whole list is scanned, and the last item whose Tag equals the button's tag
				// is the one edited.
				for (ListItemFormat lit2 : elmtType.getListDefinition(listTag).ListItems){
					if (lit2.Tag.equals(bSave.getTag())){
						lit = lit2;
					}
				}
				
				// Each numeric field is read as a whole number; one left empty keeps its value.
				lit.LabelHeight = number(etLabelHeight, lit.LabelHeight);
				// Spinner positions are stored directly, matching how the width spinners were
				// prefilled from the same fields.
				lit.LabelWidth = sLabelWidth.getSelectedItemPosition();
				lit.ValueHeight = number(etValueHeight, lit.ValueHeight);
				lit.ValueWidth = sValueWidth.getSelectedItemPosition();
				lit.Row = number(etRow, lit.Row);
				lit.Column = number(etColumn, lit.Column);
				lit.TextSize = number(etTextSize, lit.TextSize);
				// This maps the chosen index back to the Gravity constant, so the lsLabel and
				// lsGravity orders must stay aligned.
				lit.Gravity = lsGravity.get(sGravity.getSelectedItemPosition());
				lit.Width = sWidth.getSelectedItemPosition();
				
				// Writes the edited item back at the index given when the dialog was opened.
				elmtType.getListDefinition(listTag).ListItems
						.set(bSave.getId(), lit);
				
				app.saveLD(app.getElmtType(elmtType.tag));
			}
		});
		
		// Adds a second button labelled Cancel; Save is the only button here with a handler that
		// changes the item.
		adb.addButton("Cancel", "CANCEL");

		adb.show();
	}

	/**
	 * The number in the field, cut to a whole one (the field takes decimals), or value when the
	 * field holds none.
	 */
	static int number(EditText et, int value) {
		String text = et.getText().toString();
		// The cast truncates toward zero, so a parsed 12.7 becomes 12 and -3.9 becomes -3.
		return DataValue.isNumeric(text) ? (int) Double.parseDouble(text) : value;
	}

	/**
	 * Every callback is empty, so a selection has no effect until Save reads the spinner
	 * positions.
	 */
	public class MyOnItemSelectedListenerItemFormat implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent,
			View view, int pos, long id) {
		}

		public void onNothingSelected(AdapterView parent) {
		// Do nothing.
		}
		}
	
	/**
	 * This class holds the row layout, its label and its position so that a recycled row can be
	 * relabelled through setTask and its listeners act on the item it shows.
	 */
	public class ListItem extends LinearLayout {
		private LinearLayout layout;
		private TextView textView;
		/**
		 * The index of the item this row currently shows, refreshed in getView whenever the row is
		 * reused.
		 */
		private int position;
		private Context context;
		
		public ListItem(Context context) {
			super(context);
			this.context = context;
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();	
		}
		
		/**
		 * Only the label changes. The textView was set when the row was first built, and the
		 * buttons need no update because they read position.
		 */
		public void setTask(ListItemFormat itemFormat) {
			textView.setText(elmtType.getDataValueLabel(itemFormat.Tag, app));
		}
		
	}

}
