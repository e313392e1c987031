/*
 * Builds the rows of the attribute list: each row is a horizontal layout with one black text view
 * showing the translated label of a data value. New rows keep their text view in a
 * DataValueListItem set as the row's tag. Recycled rows reuse that holder and only change the
 * text.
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
import com.minelix.structural.datavalue.DataValue;

import java.util.List;

public class AdminElementTypeItemAdapter extends BaseAdapter {
	private List<DataValue>			lDV;
	private FrameWorkApplication	app;
	private LayoutInflater			mInflater;
	private Context	context;

	// Constructor
	public AdminElementTypeItemAdapter(List<DataValue> dataValues, FrameWorkApplication m_app) {
		this.lDV = dataValues;
		this.app = m_app;
		// Views are built with the application's base context, not an activity context.
		this.context = app.getBaseContext();
		this.mInflater = LayoutInflater.from(this.context);
	}


	public int getCount() {
		return lDV.size();
	}


	public Object getItem(int position) {
		if (lDV == null)
			return null;
		else
			return lDV.get(position);
	}


	public long getItemId(int position) {
		// Positions double as ids, so ids are not stable when the list changes.
		return position;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		DataValueListItem dvLI;
		// A new row is built only when there is no view to recycle; the holder is attached as the
		// tag so later calls can find the text view.
		if (convertView == null) {
			
			DataValue dv = (DataValue) getItem(position);			
			dvLI = new DataValueListItem(context);
			

		    LinearLayout mainLl = new LinearLayout(context); // mainLl: Linear Layout Principal
		    mainLl.setOrientation(LinearLayout.HORIZONTAL); 
		    mainLl.setMinimumHeight(50);
		    mainLl.setPadding(10, 15, 0, 15);

		    TextView tv = new TextView(context);
		    tv.setTextColor(Color.BLACK);
		    tv.setText(app.getTranslation(dv.Label));
		    tv.setTextSize(15);
		    tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,2));		    
		    
		    dvLI.eTName = tv;

			mainLl.addView(tv);
			
			convertView = mainLl;
			convertView.setTag(dvLI);

		} else {			
			// A recycled row is updated through its holder, which keeps the layout and only swaps
			// the label text.
			dvLI = (DataValueListItem) convertView.getTag();
			dvLI = this.replaceView(lDV.get(position), dvLI);
		}
		return convertView;
	}

	
	private DataValueListItem replaceView(DataValue dv, DataValueListItem lItem) {
		lItem.eTName.setText(app.getTranslation(dv.Label));
		
		return lItem;
	}


	/**
	 * Serves as the row holder here; the adapter only reads and sets eTName, while setTask and
	 * getElmt hold a data value that the adapter itself never sets.
	 */
	public class DataValueListItem extends LinearLayout {
		private DataValue	dv;
		private Context	ctxt;	
		private TextView	eTName;
		
		
		public DataValueListItem(Context context) {
			super(context);
			
			TextView dummy = new TextView(context);
			ctxt = context;
		}


		protected void onFinishInflate() {
			super.onFinishInflate();
		}


		public void setTask(DataValue dv) {
			this.dv = dv;
			
			this.eTName = new TextView(ctxt);
			this.eTName.setText(dv.Label);
		}


		public DataValue getElmt() {
			return dv;
		}

	}
}
