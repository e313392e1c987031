/*
 * Shows a list of DataValue items as single-line rows, each displaying the item's Tag. getView
 * builds a row the first time and stores a DataValueListItem holding its TextView in the row's
 * tag. When a row is recycled, getView fetches that holder and refreshes the text through setTask.
 */
package com.minelix.administration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.structural.datavalue.DataValue;

import java.util.List;

public class AdminSectionDesignerAdapter extends BaseAdapter {

        private List<DataValue> lDV;
        private LayoutInflater mInflater;
    	private Context context;
    	
        public AdminSectionDesignerAdapter(List<DataValue> lDv, Context context1) {
                lDV=lDv;
                context=context1;
                mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
                return lDV.size();
        }
        
        public Object getItem(int position) {
                // Returns null when no list was given; otherwise the position must be within
                // 0..getCount()-1.
                return (lDV == null) ? null : lDV.get(position);
        }

        public long getItemId(int position) {
                // Ids are just positions, so they are not stable across list changes.
                return position;
        }


        /**
         * New rows get their text set here, and setTask sets it again when a view is recycled
         * for another item.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

                 DataValueListItem dvLI;

                if (convertView == null) {
                 	
                 	DataValue dv = (DataValue)this.getItem(position);
                 	
                    // create the horizontal row showing the tag
                    LinearLayout mainLl = new LinearLayout(this.context);
                    mainLl.setOrientation(LinearLayout.HORIZONTAL);
                    // Gives each row at least 50 pixels of height, even for short text.
                    mainLl.setMinimumHeight(50); 

                    TextView tv = new TextView(context);
                    tv.setText(dv.Tag);
                    tv.setTextSize(15);
                    // specify LayoutParams of the text view inside mainLl
                    tv.setLayoutParams(
                			new LinearLayout.LayoutParams(
                              LinearLayout.LayoutParams.FILL_PARENT, 
                              LinearLayout.LayoutParams.WRAP_CONTENT,
                              2));
                    mainLl.addView(tv);
                    convertView = mainLl;
                    // This holder is not added to the row; it keeps the row's text view.
                    dvLI = new DataValueListItem(this.context);
                    dvLI.eTName = tv;
                    convertView.setTag(dvLI);
                }
                else {
                    // For a recycled row, the holder saved with setTag is reused instead of
                    // building new views.
                    dvLI = (DataValueListItem) convertView.getTag();
                }
                dvLI.setTask(lDV.get(position));

                return convertView;
        }

        /**
         * Used only as a holder: it is created as a LinearLayout but never shown. getView assigns
         * eTName before calling setTask.
         */
        public class DataValueListItem extends LinearLayout {

                private DataValue dv;
                private TextView eTName;
            	private Context ctxt;
            
                public DataValueListItem(Context context) {
                        super(context);
                        
                        new TextView(context);
                        ctxt=context;
                }

                @Override
                protected void onFinishInflate() {
                        super.onFinishInflate();

                }
            
                /**
                 * Requires eTName to be set, which getView does for every holder it creates.
                 * Records elmt so that getElmt can return it later.
                 */
                public void setTask(DataValue elmt) {
                	dv=elmt;
                    eTName.setText(dv.Tag);
                }

                public DataValue getElmt() {
                        return dv;
                }
        }
}
