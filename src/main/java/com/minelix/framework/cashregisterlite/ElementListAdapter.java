/*
 * Turns a list of Elmt records into ListView rows, using a ListDefinition chosen by tag on the
 * element type, or the type's first definition when the tag is not found. getView builds a
 * vertical row on first use, with an optional group header and one sub-view per ListItemFormat,
 * and keeps the value views in an ElmtListItem stored as the row's tag; a recycled row gets a new
 * header and is refilled by replaceView. When the last of at least ten online current elements is
 * drawn, a progress bar is added to the ListView's parent FrameLayout and a loadSharedElements
 * task fetches more elements, which are appended through addItem. The isLoading flag is set before
 * that task starts and cleared in its onPostExecute, so a second page load cannot start while one
 * is pending.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.minelix.structural.Calculator;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;
import com.minelix.structural.layout.CustomShape;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ElementListAdapter extends ArrayAdapter<Elmt> {
	
	/**
	 * The list given to the constructor is also handed to ArrayAdapter; getCount and getItem read
	 * it directly.
	 */
	private List<Elmt> elmts;
	private Activity activity;
	private Context context;
	private ElmtType elmtType;
	/**
	 * Set again from the parent on every getView call; page loading casts its parent to
	 * FrameLayout.
	 */
	private ListView listView;
	private FrameWorkApplication app;
	private Boolean checkBox;
	public String providerTag;
	/**
	 * Guards page loading; image tasks never read or change it.
	 */
	private Boolean isLoading = false;
	private GeneralInformation gI;
	private ListDefinition listDefinition;
	private LinearLayout mainLl;
	private Boolean GoogleImage = false;
	
	/**
	 * elmtType must exist for this name, and if m_ListTag matches no definition, sList needs at
	 * least one entry. Sorting happens once here, in place.
	 */
	public ElementListAdapter(List<Elmt> lElmts, Activity ctxt,
			String m_elmtTypeName, Boolean m_checkBox,FrameWorkApplication m_app, String m_ListTag) {
	    super(ctxt, android.R.layout.simple_list_item_1, lElmts);
	    app =m_app;
	    elmtType =app.getElmtType(m_elmtTypeName);
	    elmts = lElmts;
	    activity = ctxt;
	    context = ctxt;
	    checkBox = m_checkBox;
	    gI = m_app.gI;
	    listDefinition = elmtType.getListDefinition(m_ListTag);
	   if(listDefinition==null)
		 listDefinition = elmtType.sList.get(0);
	   listDefinition.sortListofElmt(elmts);
	   
	  }
	 
	/**
	 * Appends without re-sorting, so rows added by page loads follow the sorted ones in arrival
	 * order.
	 */
	public void addItem(Elmt m_elmt){
		elmts.add(m_elmt);
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return elmts.size();
	}

	@Override
	public Elmt getItem(int arg) {
		if (elmts != null) {
			return elmts.get(arg);
		} else {
			return null;
		}

	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean areAllItemsSelectable(){
		return true;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Requires the adapter to be attached to a ListView, since the parent is cast directly.
		listView = (ListView) parent;

		if (convertView == null) {
			ElmtListItem item = new ElmtListItem(context);
			item.setTask(getItem(position));
			Elmt e =item.elmt;
			// last online element reached: load the next page
			if(e.isOnline&&elmtType.currentElmts.size()>9&&(elmtType.currentElmts.size()-1)==elmtType.currentElmts.indexOf(e)&&!isLoading){
				isLoading= true;
				LinearLayout pB = new LinearLayout(context);
				pB.setGravity(Gravity.CENTER_HORIZONTAL);
				ProgressBar pBar =new ProgressBar(context);
				pB.addView(pBar);
				pB.setTag("PROGRESSBAR");
				pB.setMinimumHeight(100);
				FrameLayout mainL = (FrameLayout)listView.getParent();
				mainL.addView(pB);
				loadSharedElements LoadElmt = new loadSharedElements();
				LoadElmt.execute(String.valueOf(elmtType.currentElmts.size()));
			}
			
			LinearLayout mainLl = new LinearLayout(context);
			mainLl.setOrientation(LinearLayout.VERTICAL);
			
			// Added first so the header is child 0, which the recycle path relies on.
			if(listDefinition.Group){
				mainLl.addView(displayGroupHeader(e));	
			}
			
			// GetView builds the format's views inside mainLl; the returned DataValue's Tag
			// locates the "llItemValue_" container whose first child is recorded in item.
			for(ListItemFormat loopDataValue: listDefinition.ListItems){
					DataValue dvToDisplay=loopDataValue.GetView(app, e, context, mainLl);
					displayListItemFormat(e,dvToDisplay,
							(LinearLayout)mainLl.findViewWithTag("llItemValue_"+dvToDisplay.Tag),item,loopDataValue);
				
				
			}
			convertView = mainLl;
			// Stores the holder so a recycled row can refill its existing views instead of
			// rebuilding them.
			convertView.setTag(item);
		} else {
			// The recycled row keeps the views built for its first element; only their contents
			// change below.
			ElmtListItem item = (ElmtListItem)convertView.getTag();
			
			Elmt e=elmts.get(position);
			if(listDefinition.Group){
			// The header, tagged or an empty layout, is always the row's first child.
			((LinearLayout)convertView).removeViewAt(0);
			((LinearLayout)convertView).addView(displayGroupHeader(e),0);
			}
			// Also repeats the page-load check, because recycled rows never reach the first
			// branch.
			replaceView(e, item);
		}
		return convertView;
	}
	
	/**
	 * Returns an empty layout when no header is needed, so every row still has a child 0 to
	 * replace. A header is shown for the first element, or when the sort value differs from that
	 * of the element just before it in elmts.
	 */
	private LinearLayout displayGroupHeader(Elmt e){
		LinearLayout groupLl = new LinearLayout(context);
		
		if(!listDefinition.SortTag.equals("")){
			String formatedSortTag="";
			// A SortTag of the form "A::B::C" compares on field C of this element; the header then
			// shows field B of the first A element whose ELEMENTID equals that C value.
			if(listDefinition.SortTag.contains("::"))
			{
				formatedSortTag=listDefinition.SortTag.split("::")[2];			
			}else
			{
				formatedSortTag=listDefinition.SortTag;
			}
			String previousGroup="";
			String currentGroup="";
			// The first element has no predecessor, so currentGroup and previousGroup stay empty and
			// index 0 always gets a header.
			if(elmts.indexOf(e)>0){
				// Reminders are compared by their formatted date and time, dates by formatted
				// date, and anything else by raw value, so two reminders on the same formatted
				// date share one header.
				if(e.getDataValueofElement(formatedSortTag).Type==DataValue.DVReminder){
					currentGroup= DataValueDateTime.formatDateTime(context,
							DataValueDateTime.GetDateofReminder(e.getDataValueofElement(formatedSortTag).Value));
					previousGroup=DataValueDateTime.formatDateTime(context,
							DataValueDateTime.GetDateofReminder(elmts.get(elmts.indexOf(e)-1).getDataValueofElement(formatedSortTag).Value));
				}else{
				if(e.getDataValueofElement(formatedSortTag).Type==DataValue.DVDate){
					 currentGroup=DataValueDateTime.formatDate(e.getDataValueofElement(formatedSortTag).Value).toString();
					 previousGroup=DataValueDateTime.formatDate(elmts.get(elmts.indexOf(e)-1).getDataValueofElement(formatedSortTag).Value).toString();
				}else{
					 currentGroup=e.getDataValueofElement(formatedSortTag).Value;
					 previousGroup=elmts.get(elmts.indexOf(e)-1).getDataValueofElement(formatedSortTag).Value;
				}
				}
			}
			// If both values are null, no header is drawn; if only the current value is null, it
			// is.
			if(elmts.indexOf(e)==0||
					((currentGroup!=null)&&
					(!currentGroup.equals(
							previousGroup)))||((currentGroup==null)&&(previousGroup!=null))){
				groupLl.setBackgroundColor(Color.parseColor("#C0C0C0"));
				groupLl.setTag("GROUPHEADER");
				groupLl.setOrientation(LinearLayout.VERTICAL);
				TextView groupTv = new TextView(context);
				groupTv.setPadding(10, 0, 0, 0);
				groupTv.setTextColor(Color.BLACK);
				groupLl.addView(groupTv);
				if(elmts.indexOf(e)==0){
					// The first four radii round only the top-left and top-right corners, so the
					// header at the top of the list has a rounded top.
					float[] roundness = new float[] {20f,20f,20f,20f,0f,0f,0f,0f};
					RoundRectShape roundRectShape = new RoundRectShape(roundness, null, null);

					// Initialize a new ShapeDrawable with RoundRectShape
					ShapeDrawable shapeDrawable = new CustomShape(roundRectShape, Color.parseColor("#C0C0C0"),0,2);
					groupLl.setBackgroundDrawable(shapeDrawable);
				}
				if(listDefinition.SortTag.contains("::")){
					String[] dvFormat =listDefinition.SortTag.split("::");
					ElmtType elmtTypeR= app.getElmtType(dvFormat[0]);
					List<Elmt> relationsElmts =app.searchByDataValue(elmtTypeR, new Elmt(elmtTypeR).getDataValueofElement("ELEMENTID"), "=?", e.getDataValueofElement(dvFormat[2]).Value);
					if(relationsElmts.size()>0)
						groupTv.setText(relationsElmts.get(0).getDataValueofElement(dvFormat[1]).Value);
				}	
				else{if(e.getDataValueofElement(listDefinition.SortTag).Type==DataValue.DVDrop_Down){
					groupTv.setText(app.getTranslation(e.getDataValueofElement(listDefinition.SortTag).Value));
				}else{
					if(e.getDataValueofElement(listDefinition.SortTag).Type==DataValue.DVReminder){
						// Only the part before the first "|" is shown, and only when the value
						// splits into at least two parts.
						if(e.getDataValueofElement(listDefinition.SortTag).Value!=null
								&&e.getDataValueofElement(listDefinition.SortTag).Value.split("\\|").length>1){
							String[] text =e.getDataValueofElement(listDefinition.SortTag).Value.split("\\|"); 
							groupTv.setText(DataValueDateTime.formatDateTime(context,text[0]));
						}
					}
					else{if(e.getDataValueofElement(listDefinition.SortTag).Type==DataValue.DVDate){
						groupTv.setText(DataValueDateTime.formatDateTime(context,e.getDataValueofElement(listDefinition.SortTag).Value));
					}else
						groupTv.setText(e.getDataValueofElement(listDefinition.SortTag).Value);
				}}}
				// A one-pixel black line under the header text.
				LinearLayout ll2 = new LinearLayout(context);
				ll2.setBackgroundColor(Color.BLACK);
				ll2.setMinimumHeight(1);
				groupLl.addView(ll2);
			}
		}
		return groupLl;
	}
	
	/**
	 * For each ListItemFormat, finds the value (through a relation when the tag holds "::"),
	 * applies its formula, and copies the result into the matching view held by item.
	 */
	private ElmtListItem replaceView(Elmt m_Elmt, ElmtListItem item){
		Elmt e=m_Elmt;
		if(e.isOnline&&elmtType.currentElmts.size()>9&&(elmtType.currentElmts.size()-1)==elmtType.currentElmts.indexOf(e)&&!isLoading){
			isLoading= true;
			LinearLayout pB = new LinearLayout(context);
			pB.setGravity(Gravity.CENTER_HORIZONTAL);
			ProgressBar pBar =new ProgressBar(context);
			pB.addView(pBar);
			pB.setTag("PROGRESSBAR");
			pB.setMinimumHeight(100);
			FrameLayout mainL = (FrameLayout)listView.getParent();
			mainL.addView(pB);
			loadSharedElements LoadElmt = new loadSharedElements();
			LoadElmt.execute(String.valueOf(elmtType.currentElmts.size()));
		}
		
		for(ListItemFormat loopDv: listDefinition.ListItems){
			// Reset on every pass, because a relation tag below may have replaced e with a related
			// element.
			e = m_Elmt;
			DataValue dvToDisplay; 
			if(loopDv.Tag.contains("::")){
				String[] dvFormat =loopDv.Tag.split("::");
				String selectedTag =dvFormat[1]; 
				List<Elmt> eltslist =app.getElmtRelation(dvFormat[2], e);
				
				if (eltslist.size()>0){
					e = eltslist.get(0);
					dvToDisplay=e.getDataValueofElement(selectedTag);
				}else{
					// With no related element, the type's default DataValue for that tag is shown.
					dvToDisplay=app.getElmtType(dvFormat[0]).getDataValue(selectedTag);
				}
			}else{
					dvToDisplay=e.getDataValueofElement(loopDv.Tag);
			}
		
			if(dvToDisplay!=null){
			 // e may be the related element here while the element type is still the adapter's
			 // own.
			 dvToDisplay=Calculator.calculateDVFormula(dvToDisplay,e, elmtType, app);
				if((dvToDisplay.Type==DataValue.DVImage)||(dvToDisplay.Type==DataValue.DVPhoto)){
					Bitmap bm=null;
					// A temporary view is built from the value, and only its bitmap is copied into
					// the row's existing ImageView.
					BitmapDrawable b=(BitmapDrawable) ((ImageView)dvToDisplay.getView(context, app, e)).getDrawable();
				  	bm = b.getBitmap();
						if(bm!=null){
							// Centres the bitmap in an 80-pixel box: a 60 by 40 bitmap gets 10
							// pixels of padding left and right and 20 top and bottom.
							int paddingH = (80-bm.getHeight())/2;
							int paddingW = (80-bm.getWidth())/2;
							item.imageView.setPadding(paddingW, paddingH, paddingW, paddingH);
							item.imageView.setImageBitmap(bm);
						}
				}else{	if(dvToDisplay.Type==DataValue.DVRating_Bar)
							item.ratingBar.setRating(((RatingBar)dvToDisplay.getView(context, app, e)).getRating());
				else{
					for (TextView lDisplayET:item.lElmtName){
						// Text views are matched by the tag "LIST_" plus the value's Tag.
						if (lDisplayET.getTag().equals("LIST_" + dvToDisplay.Tag))
							lDisplayET.setText(((TextView)dvToDisplay.getView(context, app, e)).getText());
					}
				}}
			}
		}
		return item;
	
	}
	
	private Bitmap getOnlineBitmap(DataValue dvToDisplay, Elmt e, LinearLayout bImage){
		Bitmap bm=null;
		if(dvToDisplay.Value.contains("http://")){
			File source = new File(dvToDisplay.Value);
			if(!source.exists()){
				loadSharedElements LoadElmt = new loadSharedElements("IMAGE", dvToDisplay, e, bImage);
				LoadElmt.execute(dvToDisplay.Value);
				bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_list);
				bm = gI.ShrinkBitmap(bm, 70, 70);
			}
		}else{
			String ImagePath = gI.getThumbnailPath(dvToDisplay.Value, e);
			bm = gI.ShrinkBitmap(ImagePath, 70, 70);
		}
		return bm;
	}
	
	/**
	 * Records the first child of the value's container in item, as its image view, its rating bar
	 * or one more text view, by value type.
	 */
	private void displayListItemFormat(Elmt e, DataValue dvToDisplay, LinearLayout ll, ElmtListItem item,
			ListItemFormat lItemFormat){
		if(dvToDisplay!=null){
			checkBox=false;
			if(checkBox){
				final ImageView cb = new ImageView(context);
				cb.setBackgroundResource(R.drawable.icon_unchecked);
				cb.setAdjustViewBounds(true);
				cb.setMinimumHeight(30);
				cb.setMinimumWidth(30);
				cb.setLayoutParams(new FrameLayout.LayoutParams(30, 30, Gravity.CENTER_VERTICAL));
				cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						cb.setBackgroundResource(R.drawable.icon_checked);
						cb.setAlpha(200);
					}
				});
				mainLl.addView(cb);
			}
			if((dvToDisplay.Type==DataValue.DVImage)||(dvToDisplay.Type==DataValue.DVPhoto)){
				item.imageView=(ImageView)ll.getChildAt(0);
			}else{
				if(dvToDisplay.Type==DataValue.DVRating_Bar)
					item.ratingBar=(RatingBar)ll.getChildAt(0);
				else
					item.lElmtName.add((TextView)ll.getChildAt(0));
			}
		}
	}
	
	/**
	 * Runs in one of three modes chosen by type: "IMAGE" downloads one picture, "GOOGLEIMAGE"
	 * first looks up a picture address, and an empty type loads more list elements. Network work
	 * happens in doInBackground; view changes happen in onPostExecute.
	 */
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> { 
		
		
		private List<Elmt> loadedElmts;
		private String type; 
		private DataValue dataValue;
		private Elmt elmt;
		private LinearLayout bImage;
		public loadSharedElements(){
			type="";
		}
		public loadSharedElements(String m_type,DataValue m_dv,Elmt m_e, LinearLayout m_bImage){
			type=m_type;
			dataValue=m_dv;
			elmt=m_e;
			bImage=m_bImage;
		}
	   @Override
	   protected Integer doInBackground(String... params) {
		  if(type.equals("IMAGE")){
			  WebServiceConnection serviceC= new WebServiceConnection(context, elmtType, app);
			  // The value is replaced with the local image path before downloading, so params[0]
			  // must hold the source address and the file is written to that path.
			  dataValue.Value=gI.getImagePath(elmt);
			  try {
				serviceC.downloadImageFromInternet(dataValue.Value, params[0]);
			  } catch (URISyntaxException e) {
				e.printStackTrace();
			}
			  // The new path is saved only for elements that are not online.
			  if(!elmt.isOnline)
			  app.saveElmt(elmt, "ID", true);
		  }
		  else{if(type.equals("GOOGLEIMAGE")){
				  WebServiceConnection serviceC= new WebServiceConnection(context, elmtType, app);
				 // The search text joins two field values of the element, and is escaped before
				 // the query and unescaped afterwards.
				 String GoogleURL = gI.escapeHTML(String.valueOf(elmt.getDataValueofElement("BEERNAME").Value)+" "+String.valueOf(elmt.getDataValueofElement("BREWER").Value));
				
				GoogleURL = serviceC.connectToGoogleImage(GoogleURL,new Elmt(elmtType),elmtType,"0");
			 	GoogleURL = gI.antiEscapeHTML(GoogleURL);
				
				 dataValue.Value=gI.getImagePath(elmt);
		 		  try {
		 			serviceC.downloadImageFromInternet(dataValue.Value, GoogleURL);
		 		  } catch (URISyntaxException e) {
		 			e.printStackTrace();
		 		}
		 		  
		 		  // Copies the downloaded path into the element's own value with the same Tag
		 		  // before saving, so the image is kept with the element.
		 		  elmt.getDataValueofElement(dataValue.Tag).Value=dataValue.Value;
				  app.saveElmt(elmt, "ID", true);
				  type="IMAGE";// return the image to display on draw
				}else{
					// SharedList selects retrieval from the shared store with service type 1;
					// otherwise an online API search runs with app.onlineSearch, the providerTag
					// and params[0].
					if(app.SharedList){
					WebServiceConnection serviceC= new WebServiceConnection(context, elmtType, app);		
					serviceC.Type=1;
					loadedElmts=serviceC.retreiveSharedElementFromMysql(params[0]);
					}
					else{
						String[] Params={app.onlineSearch,"",params[0]};
					WebServiceConnection serviceC= new WebServiceConnection(context, elmtType, app);
			    	loadedElmts = serviceC.searchOnOnlineAPI(Params,providerTag);
					}
					
				
				}
		  }
	
	   return 1;
	   }
	
	   @Override
	   protected void onPreExecute() {
	     super.onPreExecute();
	   }
	
	   @Override
	   protected void onProgressUpdate(Integer... values) {
	   }
	
	   @Override
	   protected void onPostExecute(Integer result) {
		 
		 // Shows the downloaded image as a 70 by 70 thumbnail in the ImageView tagged with the
		 // value's Tag inside bImage; nothing changes when either is missing.
		 if(type.equals("IMAGE")){
			 String ImagePath = gI.getThumbnailPath(dataValue.Value, elmt);
			 Bitmap bm = gI.ShrinkBitmap(ImagePath, 70, 70);
			 ImageView imV = (ImageView) bImage.findViewWithTag(dataValue.Tag);
			
				if(bm!=null&&imV!=null){
					imV.setImageBitmap(bm);
				}
		  }else{
			  // Removes the progress bar, appends the loaded elements, then clears isLoading so
			  // the next last-row draw can load again.
			  if(!type.equals("GOOGLEIMAGE")){
	       		FrameLayout mainL = (FrameLayout)listView.getParent();
	        	mainL.removeView(mainL.findViewWithTag("PROGRESSBAR"));
	        	if(loadedElmts.size()>0){
	 				for(Elmt loopElmt: loadedElmts){
		 				addItem(loopElmt);
		   			}
	          }
	          isLoading = false;
			  }
		  }
	       cancel(true);
		}
	}
	
	static class ViewHolder {
	    public TextView textView;
	    public ImageView imageView;
	}
	
	
	/**
	 * Used here only as the row's tag, holding its element and value views; getView never adds it
	 * to the view tree.
	 */
	public class ElmtListItem extends LinearLayout {
		private Context ctxt;
		public Elmt elmt;
		public ImageView imageView;
		public RatingBar ratingBar;
		public List<TextView> lElmtName =new ArrayList<TextView>();	

		
		public ElmtListItem(Context context) {
			super(context);
			ctxt=context;
		}

		
		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
		}

		public void setTask(Elmt m_elmt){
			elmt= m_elmt;
			}
		public Elmt getElmt(){
			return 		elmt;
		}
	}

}
