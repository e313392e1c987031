/*
 * Builds the rows of a ListView from a list of DropDown entries, one text line per entry. When no
 * recycled view is offered, getView builds a horizontal LinearLayout holding a single TextView and
 * tags it with a DropDownListItem. On every call it sets the label and records the entry in that
 * tag. The type string chooses the label: "0" shows the entry's Label as it is, while any other
 * value maps Label through the element type named by eTTag and then translates it.
 */
package com.minelix.administration;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.DropDown;

import java.util.List;

public class AdminDropDownAdapter extends BaseAdapter{

	private List<DropDown> dropDowns;
	private Context context;
	private String type;
	private String eTTag;
	private FrameWorkApplication app;

	/**
	 * type and m_eTTag are kept only for choosing the label in getView; the context is the
	 * application's base context.
	 */
	public AdminDropDownAdapter(List<DropDown> dropDowns, FrameWorkApplication m_app, String m_eTTag, String m_type) 
	{
		this.dropDowns = dropDowns;
		this.context = m_app.getBaseContext();
		this.eTTag = m_eTTag;
		this.app = m_app;
		this.type = m_type;
	}

	@Override
	public int getCount() {
		return this.dropDowns.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is null; an out-of-range position still fails in
		// List.get.
		return (dropDowns == null) ? null : dropDowns.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when entries are added or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		DropDownListItem listItem;
		DropDown dropDown = (DropDown) getItem(position);
		TextView tv;

		// The row view is built only when none is recycled; its label is set below for every
		// position, so a recycled convertView shows the item now at that position.
		if (convertView == null)
		{
			LinearLayout mainLl;

			mainLl = new LinearLayout(context);
			mainLl.setOrientation(LinearLayout.HORIZONTAL);
			mainLl.setMinimumHeight(50);
			mainLl.setPadding(10, 15, 0, 15);

			tv = new TextView(context);

			tv.setTextSize(15);
			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
			mainLl.addView(tv);
			convertView = mainLl;

			listItem = new DropDownListItem(context);
			convertView.setTag(listItem);
		}else{
			listItem = (DropDownListItem) convertView.getTag();
			// A recycled view is taken to be a LinearLayout like the one built above, whose first
			// child is the label TextView.
			tv = (TextView) ((LinearLayout) convertView).getChildAt(0);
		}

		// Example: with type "0" the row shows dropDown.Label directly; with "1" that Label is
		// looked up as a data value of element type eTTag, and the row shows the translation of
		// that value's Label.
		if (type.equals("0")){
			tv.setText(dropDown.Label);
		}
		else{
			String labelToken = app.getElmtType(eTTag).getDataValue(dropDown.Label).Label;
			tv.setText(app.getTranslation(labelToken));
		}

		// The tag is updated on every call, so a recycled row's holder refers to the entry now at
		// this position.
		listItem.setTask(dropDowns.get(position));

		return convertView;
	}


	/**
	 * Holder kept only as the row view's tag and never added to a layout, so its eTName TextView
	 * is not the one shown in the row.
	 */
	public class DropDownListItem extends LinearLayout{

		private Context context;
		private TextView eTName;
		private DropDown dropDown;

		public DropDownListItem(Context context)
		{
			super(context);
			eTName = new TextView(context);
			this.context = context;
		}

		@Override
		protected void onFinishInflate() 
		{
			super.onFinishInflate();
		}

		/**
		 * Each call replaces eTName with a new TextView, so setting its text does not change the
		 * visible row.
		 */
		public void setTask(DropDown dropDown)
		{
			this.dropDown = dropDown;
			eTName = new TextView(this.context);
			eTName.setText(this.dropDown.Label);
		}

		public DropDown getElmt()
		{
			return dropDown;
		}

	}
}
