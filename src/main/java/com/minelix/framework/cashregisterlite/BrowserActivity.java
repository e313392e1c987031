/*
 * Shows a web page in a WebView under the shared header, using the URL passed in the starting
 * intent. When the TYPE extra equals TYPE_SITE, a header button appears. Tapping it opens a
 * progress dialog and starts a loadSharedElements task on the WebView's current URL. That task
 * hands the URL, together with the ETTAG and PROVIDER extras, to WebServiceConnection.ParseHtml
 * and passes any non-null result to app.createElmt. Back steps through the WebView's history
 * before leaving, and the options menu flips the screen orientation.
 */
package com.minelix.framework.cashregisterlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.minelix.structural.CustomImage;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.Elmt;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.WebServiceConnection;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BrowserActivity extends Activity{

	private FrameWorkApplication app;
	private WebView myWebView;
	
	/**
	 * Both values come from the ETTAG and PROVIDER extras in onCreate and are read only later, on
	 * the background thread of loadSharedElements.
	 */
	private String eTTag;
	private String preferredProvider;
	
	/**
	 * The TYPE extra must equal this value for the header button to be built; a missing TYPE extra
	 * reads as 0.
	 */
	private final static int TYPE_SITE = 1;
	
	private int type;
	
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		app =(FrameWorkApplication)getApplication();
		GeneralInformation g = app.gI;
		
		Bundle objetbunble = this.getIntent().getExtras();
		// Setup runs only when the extras hold URL; otherwise myWebView stays null and type stays
		// 0, so no header button is created.
		if(objetbunble!=null && objetbunble.containsKey("URL")){
			String url = this.getIntent().getStringExtra("URL");
			preferredProvider = this.getIntent().getStringExtra("PROVIDER");
			eTTag = this.getIntent().getStringExtra("ETTAG");
			
			myWebView = new WebView(BrowserActivity.this);
			myWebView.getSettings().setBuiltInZoomControls(true);
			
			myWebView.setClickable(true);
			// Setting a WebViewClient keeps link navigation inside this WebView instead of handing
			// it to an external browser.
			myWebView.setWebViewClient(new WebViewClient( ));

			myWebView.getSettings().setJavaScriptEnabled(true);
			
			myWebView.loadUrl(url);
			
			type = this.getIntent().getIntExtra("TYPE", 0); 
		}
		
		CustomImage bRight = null;
		
		if(type==TYPE_SITE){
     		bRight = new CustomImage(this,app,android.R.drawable.ic_menu_set_as);
     		bRight.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					
					// The URL is read at click time, so it reflects the page the user has
					// navigated to, not necessarily the URL the activity started with.
					String url =myWebView.getUrl();
     		    	CustomizeDialog cm = new CustomizeDialog(BrowserActivity.this,app.getTranslation("INT_Loading_data"),app);
     				cm.addProgressBar();
     				cm.show();
     				
     				// A new task is built on each click because an AsyncTask instance can execute
     				// only once; the dialog is passed in so onPostExecute can close it.
     				loadSharedElements loader = new loadSharedElements(cm);
     				loader.execute(url);
				}
     		});
		}
		
		// bRight is null unless type matched TYPE_SITE.
		LinearLayout mainLl = g.getHeader(this,"","ReportOnline",bRight);
		

		g.getBackground(mainLl);
		
		
		mainLl.addView(myWebView);
		
		
		setContentView(mainLl);
	}
	
	public class loadSharedElements extends AsyncTask<String, Integer, Integer >{
		
		/**
		 * Type stays null on success and is set to ERROR only when ParseHtml returns null;
		 * onPostExecute reads it on the UI thread.
		 */
		private String Type;
		
		private CustomizeDialog cm;

		public loadSharedElements(CustomizeDialog m_cm){
			this.cm = m_cm;
		}
		
		protected Integer doInBackground(String... params) {
			
			// The element is created from the type that app.getElmtType returns for eTTag;
			// ParseHtml's result then replaces it, and only a non-null result is stored.
			Elmt e = new Elmt(app.getElmtType(eTTag));
			
			
			WebServiceConnection ws = new WebServiceConnection(BrowserActivity.this,null,app);
			e = ws.ParseHtml(e, params[0], eTTag, preferredProvider);
			
			if(e==null){
				Type="ERROR";
			}else{
				app.createElmt(e,true);
			}
			
			// The result is constant and onPostExecute does not use it; failure is signalled
			// through Type instead.
			return 1;
		}
		
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void onPostExecute(Integer result) {
			
			// The dialog is closed on every outcome, before the error check.
			cm.cancel();
			
			if(Type!=null && Type.equals("ERROR")){
     			Toast.makeText(BrowserActivity.this, app.getTranslation("INT_Nework_Error"), Toast.LENGTH_SHORT).show();
      		}
			
			this.cancel(true);
		}

		protected void onProgressUpdate(Integer... values) {
			
		}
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

	public void onBackPressed() 
	{
	    /* If the webview has pages to go back to, do so. 
	     * Otherwise pop the activity as normal. 
	     */

	    if(myWebView.canGoBack() == true)
	    {
	        myWebView.goBack();
	    }
	    else
	    {
	       super.onBackPressed();
	    }
	}
		
	public boolean onCreateOptionsMenu(Menu menu) {

     	menu.add(0, 0, 0,app.getTranslation("INT_Change_Orientation")).setIcon(android.R.drawable.ic_menu_always_landscape_portrait);
		return true;
     }
	
	 public boolean onOptionsItemSelected(MenuItem item) {
	     boolean salida=false;
	     switch (item.getItemId()) {
	         case (0):
	        	 
	        	 // Orientation is read from the application's base context, so landscape switches
	        	 // to portrait and any other value switches to landscape; item id 0 matches the
	        	 // item added in onCreateOptionsMenu.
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
	 
     private int lastIndexOfRegex(String str, String toFind)
     {
    	 Pattern pattern = Pattern.compile(toFind);
    	 Matcher matcher = pattern.matcher(str);

    	 // Default to not found
    	 int lastIndex = -1;

    	 // Search for the given pattern
    	 while(matcher.find())
    		 lastIndex = matcher.start();

    	 // Return the last index found
    	 return lastIndex;
     } 
}
