/*
 * Shows element types as list rows with translated labels. For a new row, getView builds a
 * vertical LinearLayout with one TextView, stores an ElmtTypeListItem holder as the tag and points
 * the holder's eTName at that TextView. For a recycled row, replaceView rewrites that same
 * TextView with the translation for the item now at the position. Context and LayoutInflater come
 * from the application's base context.
 */
package com.minelix.administration;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.ElmtType;

import java.util.List;

public class AdminElementTypeAdapter extends BaseAdapter{

	private Context context;
	private List<ElmtType> elmtTypes;	
	private LayoutInflater mInflater;
	private FrameWorkApplication app;

	public AdminElementTypeAdapter(List<ElmtType> elmtTypes, FrameWorkApplication m_app) 
	{
		this.elmtTypes = elmtTypes;
		this.app = m_app;
		this.context = app.getBaseContext();
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.elmtTypes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only when the list is null.
		return (elmtTypes == null) ? null : elmtTypes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ElmtTypeListItem listItem;

		if (convertView == null)
		{
			// The item is looked up here only for new rows; recycled rows get theirs through
			// replaceView.
			ElmtType elmtType = (ElmtType) getItem(position);
			listItem = new ElmtTypeListItem(context);
			
			LinearLayout mainLl;
			TextView tv;

			mainLl = new LinearLayout(context);
			mainLl.setOrientation(LinearLayout.VERTICAL);
			mainLl.setMinimumHeight(50);
			mainLl.setPadding(10, 15, 0, 15);

			tv = new TextView(context);
			tv.setTextColor(Color.BLACK);
			tv.setText(app.getTranslation(elmtType.label));
			tv.setTextSize(15);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
			// The holder shares the visible TextView, so replaceView's setText changes what the
			// row displays.
			listItem.eTName = tv;
			mainLl.addView(tv);

			convertView = mainLl;

			convertView.setTag(listItem);
		}else{

			listItem = (ElmtTypeListItem) convertView.getTag();
			replaceView(elmtTypes.get(position), listItem);
		}
		return convertView;
	}

	/**
	 * Returns the same holder it was given, after setting the translated label.
	 */
	private ElmtTypeListItem replaceView(ElmtType elmtType,ElmtTypeListItem lItem)
	{
		lItem.eTName.setText(app.getTranslation(elmtType.label));
		return lItem;
	}

	/**
	 * Holder stored as the row's tag; it is not itself placed in the layout.
	 */
	public class ElmtTypeListItem extends LinearLayout{

		private Context context;
		private TextView eTName;
		private ElmtType elmtType;

		public ElmtTypeListItem(Context context)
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
		 * setTask swaps eTName for a new TextView that is not attached, so after calling it
		 * replaceView would no longer reach the row's visible label.
		 */
		public void setTask(ElmtType elmtType)
		{
			this.elmtType = elmtType;
			eTName = new TextView(this.context);
			eTName.setText(this.elmtType.label);
		}

		public ElmtType getElmt()
		{
			return elmtType;
		}
	}

}
