package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.minelix.structural.CustomButton;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;

/**
 * Entry screen. It stores the screen size for other screens, then usually moves on to the search
 * or cash-register screen and closes itself.
 */
public class WelcomePage extends Activity {

	private FrameWorkApplication app;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//Init the Application variable
		app = (FrameWorkApplication) getApplication();

		//create the main scroll layout
		ScrollView mainSv = new ScrollView(this);
		//Create the main linear layout
		LinearLayout mainLl = new LinearLayout(this);
		mainLl.setOrientation(LinearLayout.VERTICAL);
		//Add the main linear layout to the main scroll view
		mainSv.addView(mainLl);
		//Set the main view as the content view of the class
		setContentView(mainSv);
		
		
		//Get the screen demension
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Stored on the application object so CustomButton and later screens can size themselves
		// without measuring again.
		app.screenWidth = metrics.widthPixels;
		app.screenHeight = metrics.heightPixels;
		
		
		//Test if the Welcome page should be skip
		if(app.getString(R.string.app_welcome_page).equals("Yes")){
			ElmtType eTComapny = app.getElmtType("COMPANY");
			//Test if the user haven't enter any company yet
			if(eTComapny!=null&&eTComapny.currentElmts.size() == 0)
			{
				// LaunchSearchTab is started first, so the report screen opened below sits on top
				// of it.
				app.ac = this;
				
				
				//Launch the Search tab
				LaunchSearchTab();
				
				//Create the company element
				Elmt company = new Elmt(app.getElmtType("COMPANY"));
				
				//Set the Current elements with the company
				app.reportEditability = true;
				// Both the application-wide flag and the element's own flag are set, so the new
				// company opens as editable.
				company.isEditable = true;
				app.setCurrentElmt(company);
				
				//Launch the report page
				Intent intent = new Intent(this, ReportTab.class);
				startActivity(intent);
				//Kill this activity
				this.finish();
			}else{
				//Otherwise, launch the Search page
				LaunchSearchTab();
			}
		}else{
			//Otherwise, launch the Search page
			LaunchSearchTab();
		}
		
		//Create a linear layout, that will contain the sWelcome image
		LinearLayout welcomeLl = new LinearLayout(this);
		//Add the welcome layout to the main layout
		mainLl.addView(welcomeLl);
		
		//Add the welcome Image
		ImageView ivWelcomeImage = new ImageView(this);
		// The views below are built even when finish() has already been called, since finish does
		// not stop onCreate from running.
		welcomeLl.addView(ivWelcomeImage);
		
		//Create a Layout, that will contain the new user button
		LinearLayout lLNewUser = new LinearLayout(this);
		lLNewUser.setPadding(10, 50, 10, 10);
		//Add this layout to the main layout
		mainLl.addView(lLNewUser);
		//Add the New User | Sign Up Button
		
		CustomButton newUser = new CustomButton(this, app.screenWidth, app.screenHeight, app);
		lLNewUser.addView(newUser);
		newUser.setText("New User");
		newUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Create a user Elmt
				app.setCurrentElmt(new Elmt(app.getElmtType("USER")));
				//Launch the report page
				Intent intent = new Intent(WelcomePage.this, ReportTab.class);
				startActivity(intent);
				//Kill this activity
				finish();
				
			}
		});
		
		
		
	}

	/**
	 * Starts whichever screen the settings name as default, then closes this one. Any value other
	 * than "CashRegister" opens SearchTab.
	 */
	public void LaunchSearchTab(){
		//If the default activity is the cash register
		if(app.appSettings.DefaultActivity.equals("CashRegister")){

			Intent intent = new Intent(this, CashRegister.class);
			startActivity(intent);
			//Kill this activity
			this.finish();
		}else{
			Intent intent = new Intent(this, SearchTab.class);
			startActivity(intent);
			//Kill this activity
			this.finish();
		}
	}
	
}
