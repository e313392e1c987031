/*
 * List adapter that shows each string in items as one black text row, passing the string through
 * app.getTranslation before display. New rows are built in code and keep a ListItem holder as
 * their view tag. A recycled row reuses that holder and only replaces its text, so every
 * convertView must be a row built by this getView.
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

import java.util.List;

public class ListItemAdaptater extends BaseAdapter{

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Held by reference, not copied: row i shows items.get(i), and getItemId returns the position
	 * itself.
	 */
	private List<String> items;
	private FrameWorkApplication app;
	
	public ListItemAdaptater(List<String> items,FrameWorkApplication app){
		this.items = items;		
		this.app = app;
		context = this.app.getBaseContext();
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem lItem;
		// First use of a row: build the layout and store the holder as its tag, so a later recycle
		// can find the TextView.
		if (convertView==null){
			lItem = new ListItem(context);
			String label = (String) getItem(position);
			
			LinearLayout mainLl = new LinearLayout(context);
			mainLl.setOrientation(LinearLayout.HORIZONTAL);
			mainLl.setMinimumHeight(50);	
			
			TextView tv = new TextView(context);
			tv.setPadding(10,0,0,0);
			tv.setText(app.getTranslation(label));
			tv.setTextSize(20);
			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,2.0f));
			mainLl.addView(tv);
			lItem.eTName =tv;    
		
			convertView = mainLl;
			convertView.setTag(lItem);
		}else{
			// Recycled row: the tag set when the row was built gives back its TextView, which gets
			// the label for the new position.
			lItem = (ListItem) convertView.getTag();			
			replaceView(items.get(position),lItem);
		}
		
		return convertView;	
		
	}	
	
	private ListItem replaceView(String s,ListItem lItem){
		
		lItem.eTName.setText(app.getTranslation(s));
		
		return lItem;
	}
	
	
	/**
	 * View holder: getView stores the row's TextView in eTName; label is set only through setTask.
	 */
	public class ListItem extends LinearLayout{
		private TextView eTName;
		private String label;
		private Context context;
	
		public ListItem(Context context){
			super(context);
			new TextView(context);        
			this.context = context;
		}	   
	
		 @Override
		protected void onFinishInflate(){
			 super.onFinishInflate();	 
		 }    
	
		public void setTask(String Label){
			this.label =  Label;
			eTName = new TextView(context);
			eTName.setText(Label);
		}   
	
		public String getElmt(){
			return label;
		}
	
	}
	
}
