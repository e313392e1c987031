/*
 * Builds one screen under the shared header whose content depends on which keys the starting
 * intent carries. URI shows the bitmap returned by ShrinkBitmap for that path with 600 by 600
 * limits. SCAN shows a 13-character code converted by EAN13CodeBuilder in a font loaded from
 * assets. SIGNATURE shows a drawing surface with Save and Cancel buttons. The three checks are
 * independent, so an intent with several keys stacks their sections in the order URI, SCAN,
 * SIGNATURE, and the last orientation request made wins. Save stores the drawn signature through
 * saveBitmap into the current element's SIGNATURE entry.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.minelix.externalclass.EAN13CodeBuilder;
import com.minelix.structural.CustomDrawing;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.NewCustomButton;
import com.google.analytics.tracking.android.EasyTracker;

public class DisplayImageActivity extends Activity{

	private FrameWorkApplication app;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		app =(FrameWorkApplication)getApplication();
		GeneralInformation g = app.gI;
		
		
		
		
		
		LinearLayout mainLl = g.getHeader(this,"","ReportOnline",null);
		g.getBackground(mainLl);
		
		// Every mode below adds its sections to this container, which takes weight 1 so it fills
		// the space under the header.
		LinearLayout firstSection = new LinearLayout(this);
		
		LayoutParams lPl = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1);
		firstSection.setLayoutParams(lPl);
		firstSection.setPadding(10, 10, 10, 10);
		firstSection.setOrientation(LinearLayout.VERTICAL);
		
		mainLl.addView(firstSection);
		
		
		Bundle objetbunble = this.getIntent().getExtras();
		if(objetbunble!=null && objetbunble.containsKey("URI")){
			String uri = this.getIntent().getStringExtra("URI");
	
			// The image view is always shown in portrait.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			
			LinearLayout section1 = new LinearLayout(this);
			
			
			// section1 only wraps section; both fill their parent with weight 1, and the inner one
			// carries the background and padding.
			lPl = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1);
			section1.setLayoutParams(lPl);
			
			
			firstSection.addView(section1);
			
			
			LinearLayout section = new LinearLayout(this);
			
			
			lPl = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT,1);
			section.setLayoutParams(lPl);
			
			
			section1.addView(section);
			
			section.setOrientation(LinearLayout.VERTICAL);
			section.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			section.setPadding(10, 10, 10, 10);
	
			ImageView bImage = new ImageView(this);
			bImage.setScaleType(ImageView.ScaleType.CENTER);
			bImage.setAdjustViewBounds(true);
	
			
			Bitmap bm = g.ShrinkBitmap(uri, 600, 600);
			// When ShrinkBitmap returns null, the ImageView is still added but shows nothing.
			if(bm!=null)
				bImage.setImageBitmap(bm);
	
			bImage.setLayoutParams(new Gallery.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			
			section.addView(bImage);
		}
		
		if(objetbunble!=null && objetbunble.containsKey("SCAN")){
			String scanCode = this.getIntent().getStringExtra("SCAN");
			
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
			
			
			// This section gets no layout params of its own; its TextView is given weight 1
			// further down.
			LinearLayout section = new LinearLayout(this);
			
			section.setOrientation(LinearLayout.VERTICAL);
			section.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			section.setPadding(10, 10, 10, 10);
			
			TextView t = new TextView(this);
			
			section.addView(t);
			
			
			
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/EanP72Tt Normal.Ttf");  
			t.setTypeface(font);
			
			// Text is set only for exactly 13 characters, so a 12-character code leaves the
			// TextView blank while the section is still shown.
			if(scanCode.length()==13)
				t.setText(new EAN13CodeBuilder(scanCode).getCode());
			
			t.setTextSize(200);
			t.setTextColor(Color.BLACK);
			
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			
			
			
			
			t.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));

			firstSection.addView(section);
		}
		
		if(objetbunble!=null && objetbunble.containsKey("SIGNATURE")){
			// The signature pad is always shown in landscape, overriding a portrait request made
			// above for URI or SCAN.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			
			
			LinearLayout section = new LinearLayout(this);
			section.setOrientation(LinearLayout.VERTICAL);
			section.setBackgroundDrawable(app.gI.GetBackGroundDrawable());
			section.setPadding(10, 10, 10, 10);
			
			section.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,1));
			
			
			
			// Declared final so the Save listener can read the drawn gesture when tapped.
			final GestureOverlayView gesture = new CustomDrawing(this);
			
			
			section.addView(gesture);
			
			
			firstSection.addView(section);
			
			//Save or Cancel
			LinearLayout lL2 = new LinearLayout(this);
			lL2.setOrientation(LinearLayout.HORIZONTAL);
			lL2.setPadding(10, 10, 10, 10);
			
			
			NewCustomButton b1 = new NewCustomButton(this,app);
			// Both buttons use FILL_PARENT width with weight 1, so they split the horizontal row
			// evenly.
			LinearLayout.LayoutParams btnLParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
			
			b1.setLayoutParams(btnLParam);
			b1.setBitmap(android.R.drawable.ic_menu_save);
			b1.setText(app.getTranslation("INT_Save"));
			b1.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Bitmap bm = null;
					// If nothing was drawn, getGesture is null, nothing is stored, and the
					// activity still finishes.
					if(gesture.getGesture()!=null){
						// The gesture is rendered to a 500 by 220 bitmap with no inset, drawn in
						// black.
						bm = gesture.getGesture().toBitmap(500, 220, 0, Color.BLACK);
						// The current element must already hold a SIGNATURE data value, because
						// the return of saveBitmap is assigned straight into its Value.
						app.getCurrentElmt().getDataValueofElement("SIGNATURE").Value = app.gI.saveBitmap(bm, app.getCurrentElmt());
					}
					
					finish();
				}});
			
			lL2.addView(b1);
			
			// Cancel only closes the activity and leaves the current element untouched.
			NewCustomButton b2 = new NewCustomButton(this,app);
			btnLParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,1);
			
			b2.setLayoutParams(btnLParam);
			b2.setBitmap(android.R.drawable.ic_menu_close_clear_cancel);
			b2.setText(app.getTranslation("INT_Cancel"));
			b2.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					
					finish();
				}});
			
			lL2.addView(b2);
			
			
			firstSection.addView(lL2);
			
			
			
		}
		
		// The content view is set once, after every requested section has been added.
		setContentView(mainLl);
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {

     	menu.add(0, 0, 0,app.getTranslation("INT_Change_Orientation")).setIcon(android.R.drawable.ic_menu_always_landscape_portrait);
		return true;
     }
	
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean salida=false;
	     switch (item.getItemId()) {
	         case (0):
	        	 
	        	 // Orientation is read from the application's base context: landscape switches to
	        	 // portrait, and anything else switches to landscape.
	        	 if(app.getBaseContext().getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	     			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	     		}else{ 
	     			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	     		}
	            
	        	 salida=true;
	             break;  
	         default:
	        	 salida=false; 
	     }
	     return salida;
	 }
}
