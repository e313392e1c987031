/*
 * Opens briefly when a notification is tapped and reads the element id, name and type from the
 * intent. It reloads the element types, makes the matching element the application's current one
 * and starts ReportTab to show it. It always finishes itself at the end of onCreate.
 */
package com.minelix.alarmmanager;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.ReportTab;

/**
 * This class define the prompt in case of notification.
 *
 */
public class PromptListener extends Activity {

	private String elmtName;
	private String elmtId;
	private String elmtTypeTag;
	private FrameWorkApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		app=(FrameWorkApplication) getApplication();

	    final ScrollView svA = new ScrollView(this);
		final LinearLayout llA = new LinearLayout(this);
	    setTheme(android.R.style.Theme_Dialog);

	    llA.setOrientation(LinearLayout.VERTICAL);

	    svA.addView(llA);
	    setContentView(svA);

	    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		  Bundle objetbunble  = this.getIntent().getExtras();
		  if(objetbunble!=null){
			  // Without an ELEMENTID key nothing is loaded and no report is started.
			  if(objetbunble.containsKey("ELEMENTID")){
				  elmtId= objetbunble.getString("ELEMENTID");
				  elmtName= (String) objetbunble.get("ELEMENTNAME");
				  elmtTypeTag= (String) objetbunble.get("ELEMENTTAG");//get the value of the key
				  // Types are reloaded before the lookup that takes the type tag.
				  app.loadElmtTypes();
				  app.setCurrentElmt(app.getElmtByIdPkey(String.valueOf(elmtId),elmtTypeTag));
			 		
			  	Intent reportIntent = new Intent(this,ReportTab.class);
	    		startActivity(reportIntent);
			  }
		  }

	  // Runs on every path, so this activity closes right after creation, while any started
	  // ReportTab stays open.
	  finish();

	}


}
