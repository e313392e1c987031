/*
 * Feeds a list view with admin elements sorted by entity tag, showing each as a row with an
 * optional grey group header above a translated label. The constructor sorts the caller's list in
 * place, so equal tags sit next to each other. getView builds a vertical row once and keeps a
 * ListItem holder in its tag; on reuse it swaps the header child and rewrites the label.
 * displayGroupHeader compares each element's tag with the one before it, so a header appears only
 * where the tag changes. getItemText picks the label, falling back to a starred entity name for
 * the report and list designers.
 */
package com.minelix.administration;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.DropDown;
import com.minelix.structural.layout.CustomShape;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdminListItemAdaptater extends BaseAdapter {

	private List<AdminListItem.ListItemElement> lListItemElmts;
	private LayoutInflater mInflater;
	private Context context;
	private FrameWorkApplication app;
	/**
	 * Compared with AdminListItem.DROP_DOWN, REPORT_DESIGNER and LIST_DESIGNER to choose header
	 * and label text.
	 */
	private int type;

	public AdminListItemAdaptater(List<AdminListItem.ListItemElement> m_lListItems, FrameWorkApplication m_app, int m_type){
		lListItemElmts=m_lListItems;		
		app=m_app;
		context=app.getBaseContext();
		type=m_type;
		
		// Grouping by EtTag matters because displayGroupHeader only looks at the previous element;
		// the sort needs l1's EtTag to be non-null, or compareTo throws.
		Collections.sort(lListItemElmts, new Comparator<AdminListItem.ListItemElement>() {
	        @Override
	        public int compare(AdminListItem.ListItemElement l1, AdminListItem.ListItemElement l2) {
	            return l1.EtTag.compareTo(l2.EtTag);
	        }
	    });
		this.mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return lListItemElmts.size();
	}

	@Override
	public Object getItem(int position) {
		return lListItemElmts==null ? null : lListItemElmts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row holds the header at index 0 and the label at index 1; ListItem only keeps the
		// label's TextView and is never added to the row.
		if(convertView==null){
			ListItem lItem=new ListItem(context);
			String tag=((AdminListItem.ListItemElement) this.getItem(position)).EtTag;
			AdminListItem.ListItemElement lIE=lListItemElmts.get(position);

            LinearLayout mainLl = new LinearLayout(context);
            mainLl.setOrientation(LinearLayout.VERTICAL);
            mainLl.setMinimumHeight(50);
            
			TextView tv=new TextView(context);
			tv.setPadding(10, 15, 0, 15);
			tv.setText(getItemText(lIE));
			tv.setTextSize(20);
			tv.setTextColor(Color.BLACK);
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
	
			mainLl.addView(displayGroupHeader(lIE));
			mainLl.addView(tv);
			
			lItem.eTName=tv;
			
			convertView=mainLl;
			// Storing the holder lets the reuse branch reach the label without searching children.
			convertView.setTag(lItem);
			
		}
		else{
			ListItem lItem=(ListItem)convertView.getTag();
			
			// The header, tagged or an empty layout, is always the row's first child.
			((LinearLayout)convertView).removeViewAt(0);
			((LinearLayout)convertView).addView(displayGroupHeader(lListItemElmts.get(position)), 0);
			// Only the text changes here, since the header was already rebuilt for the new
			// position.
			replaceView(lListItemElmts.get(position),lItem);
						
		}
		return convertView;
	}
	
	private ListItem replaceView(AdminListItem.ListItemElement element, ListItem lItem){
		lItem.eTName.setText(getItemText(element));
		return lItem;
	}
	
	private LinearLayout displayGroupHeader(AdminListItem.ListItemElement e){
        
        LinearLayout llGroup=new LinearLayout(context);
        
        // The first row has no predecessor, so prevEtTag stays empty and the index check alone
        // decides.
        String prevEtTag="";
        String etTag=e.EtTag;
        // indexOf matches by equals and returns the first hit, so the predecessor comes from the
        // first equal element.
        if(lListItemElmts.indexOf(e)!=0)
        	prevEtTag=lListItemElmts.get(lListItemElmts.indexOf(e)-1).EtTag;
        
        // With tags [A, A, B], index 0 gets a header, index 1 does not (prev A equals A), and
        // index 2 does (prev A differs from B); a row without a header gets this empty layout, so
        // child 0 always exists.
        if((lListItemElmts.indexOf(e)==0)||(prevEtTag!=null&&!prevEtTag.equals(etTag)||(prevEtTag==null&&etTag!=null))){ //Display header only if it is the first row for the group name or if a different group is on top
        	
            llGroup.setBackgroundColor(Color.parseColor("#C0C0C0"));
            // The tag marks this layout as the row's group header.
            llGroup.setTag("GROUPHEADER");
            llGroup.setOrientation(LinearLayout.VERTICAL);                        		                        
		    
		    TextView tvGroup= new TextView(context);
		    tvGroup.setPadding(10, 0, 0, 0);
		    tvGroup.setTextColor(Color.BLACK);
		    llGroup.addView(tvGroup);
		    
            if(lListItemElmts.indexOf(e)==0){//If it is the first row, a different formatting is needed.
            	// The eight radii are corner pairs in the order top-left, top-right, bottom-right,
            	// bottom-left, so only the top corners are rounded.
            	RoundRectShape rs=new RoundRectShape(new float[] {20, 20, 20, 20, 0, 0, 0, 0}, null, null);
            	ShapeDrawable customShape=new CustomShape(rs, Color.parseColor("#C0C0C0"), Color.TRANSPARENT,2);
    		    llGroup.setBackgroundDrawable(customShape);   
            }
            
            if(type==AdminListItem.DROP_DOWN&&e.Type==DropDown.DropDown){//For DROP_DOWN, drop down elements are translated from their entity tag
            	tvGroup.setText(app.getTranslation(e.EtTag));
            }else{
            	// Other elements are grouped under the translated label of the element type found
            	// for their entity tag.
            	tvGroup.setText(app.getTranslation(app.getElmtType(e.EtTag).label));
            }
		    // A black line at least one pixel high separates the header text from the row.
		    LinearLayout llItemFormatLine=new LinearLayout(context);
		    llItemFormatLine.setBackgroundColor(Color.BLACK);
		    llItemFormatLine.setMinimumHeight(1);
		    
		    llGroup.addView(llItemFormatLine);

		}
		return llGroup;
	}
	
	private String getItemText(AdminListItem.ListItemElement lIE){
		String text=app.getTranslation(lIE.Tag);
		
		// With Tag "RF_X", EtTag "X" and no translation (getTranslation returns "RF_X"), the
		// report designer shows the translation of "ENTITY_X" plus "*"; an "LF_" tag takes this
		// branch even when translated, and other types keep the text.
		if((text.equals(lIE.Tag)&&lIE.Tag.equals("RF_"+lIE.EtTag))||lIE.Tag.equals("LF_"+lIE.EtTag)){
			if(type==AdminListItem.REPORT_DESIGNER)
				text=app.getTranslation(lIE.Tag.replace("RF", "ENTITY"))+"*";
			else if (type==AdminListItem.LIST_DESIGNER)
				text=app.getTranslation(lIE.Tag.replace("LF", "ENTITY"))+"*";
		}
		
		return text;
	}
	
	/**
	 * Row holder kept in the row's tag; the adapter uses only eTName.
	 */
	public class ListItem extends LinearLayout {
	    private Context ctxt;
	    private String eT;
	    private TextView eTName;
	
	    public ListItem(Context context) {
	        super(context);
	        TextView tvTaskName= new TextView(context);
	        ctxt= context;
	    }
	
	    @Override
	    protected void onFinishInflate() {
	        super.onFinishInflate();
	    }
	
	    /**
	     * Replaces eTName with a new TextView that is not attached to any layout.
	     */
	    public void setTask(String Label){
	    	eT=Label;
	    	eTName= new TextView(ctxt);
	    	eTName.setText(Label);
	    }
	    
	    public String getElmt(){
	    	return eT;
	    }
	}
}
