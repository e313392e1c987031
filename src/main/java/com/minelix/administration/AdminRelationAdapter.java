/*
 * Supplies list rows for a list of Relation objects, each row a horizontal LinearLayout holding
 * one TextView with the relation's Name. A RelationListItem kept as the row's tag serves as a
 * holder, so a recycled row only has its text and relation reset through setTask.
 */
package com.minelix.administration;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.structural.Relation;

import java.util.List;

public class AdminRelationAdapter extends BaseAdapter {
	private List<Relation> lR;
	private LayoutInflater mInflater;
	private Context context;
	
	public AdminRelationAdapter(List<Relation> relations, Context context) {
		this.lR=relations;
		this.context = context;
		this.mInflater = LayoutInflater.from(this.context);
	}

	public int getCount() {
		// Count and item lookup both read the relation list given to the constructor, and a row's
		// id is simply its position.
		return lR.size();
	}

	public Object getItem(int position) {
		return lR == null ? null : lR.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The row text is set when a new row view is made, and again by setTask when a convertView
	 * is recycled for another relation.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		RelationListItem rLI;
		
		if(convertView==null) {
			Relation r = (Relation) getItem(position);
			
			LinearLayout mainLl = new LinearLayout(context); 
			mainLl.setOrientation(LinearLayout.HORIZONTAL); mainLl.setMinimumHeight(50); mainLl.setPadding(10,15,0,15);
	
			TextView tv = new TextView(context);
			tv.setTextColor(Color.BLACK); tv.setText(r.Name);tv.setTextSize(15);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT, 2f));
			mainLl.addView(tv);
			
			convertView = mainLl;
	
			// The holder is never added to the layout; it only carries the TextView and the
			// current Relation for reuse.
			rLI = new RelationListItem(context);
			rLI.eTName = tv;
			convertView.setTag(rLI);
		}	else {
			rLI = (RelationListItem) convertView.getTag();
		}
		
		rLI.setTask(lR.get(position));
		return convertView;
		
	}
	
	/**
	 * Holds the Relation for a row and the row's name TextView.
	 */
	public class RelationListItem extends LinearLayout {
		/**
		 * The row's name view, assigned by the adapter after construction; setTask needs it set
		 * first.
		 */
		private TextView eTName;
		private Relation r; private Context ctxt;
		public RelationListItem(Context context) {
			super(context);
			
			new TextView(context);
		 	ctxt = context;
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
		}

		/**
		 * Shows the relation's name in the row.
		 */
		public void setTask(Relation relation) {
			r = relation; 
			eTName.setText(r.Name);
			
		}

		/**
		 * Returns the relation last passed to setTask, or null before the first call.
		 */
		public Relation getElmt() {
			return r;
		}
	}
	
}
