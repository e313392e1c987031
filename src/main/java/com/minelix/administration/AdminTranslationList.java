/*
 * Admin screen that lists the translation tokens of the app, lets the user edit each token's text
 * in every configured language, and adds, deletes, exports and imports languages. Rows come from
 * app.translations in the same order, so a row position is also an index into app.translations,
 * which the edit dialog relies on. Export serializes every token and language to XML, saves it,
 * and hands the file to a send chooser. Import asks a file picker for a path; onActivityResult
 * passes it to loadFile, which runs loadSharedElements off the UI thread to parse and store the
 * texts.
 */
package com.minelix.administration;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.CustomizeDialog;
import com.minelix.structural.Elmt;
import com.minelix.structural.Translation;
import com.minelix.structural.datavalue.DataValue;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.parser.Parser;
import org.xmlpull.v1.XmlSerializer;

public class AdminTranslationList extends ListActivity {	
	
	/**
	 * Replaced by a freshly built adapter after each save in the edit dialog, so the list shows
	 * the new texts.
	 */
	private ListItemAdaptater adapter;
	private FrameWorkApplication app;
	
	/**
	 * Menu item ids that onOptionsItemSelected switches on. openFile is called with request code
	 * 1, and onActivityResult does not check the request code.
	 */
	private static final int SEND_CONFIG = 0;
	private static final int ADD_LANG = 1;
	private static final int DELETE_LANG = 2;  
	private static final int IMPORT_LANG = 3;
	private static final int SEND_US_CONFIG = 4;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		app = (FrameWorkApplication) getApplication();
		//Layout
		LinearLayout mainLl = app.gI.getHeader(this,"Admin: Translations","List",null);
		setContentView(mainLl);
		
		// Row label per translation: its transText, or the raw token when transText is empty.
		// Order matches app.translations, so position n in the list is index n there.
		List<String> lTranslations = new ArrayList<String>();
		for(Translation t:app.translations){
			if (t.transText.equals("")){
				lTranslations.add(t.token);
			}else{
				lTranslations.add(t.transText);
			}	
		}	
		
		adapter = new ListItemAdaptater(lTranslations,app);
		setListAdapter(adapter);			
		
		ListView lv = getListView();
		lv.setDivider(this.getResources().getDrawable(android.R.color.darker_gray));
		lv.setDividerHeight(1);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {          	
            	onItemClickAction(position);				
            }
        });					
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
	
	/**
	 * Edit dialog for the translation at position, with one row per language: a label with the
	 * language code and an EditText prefilled from loadTranslation. Each EditText is tagged with
	 * its language code, which is how the Save handler finds it again, so the codes in
	 * app.languages must be distinct.
	 */
	private void onItemClickAction(final int position){
		final CustomizeDialog cd2 = new CustomizeDialog(this,app.getTranslation("INT_Translation"),app);
		
		for(String s:app.languages){
		LinearLayout ll = new LinearLayout(this);
		ll.setMinimumHeight(15);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f));	
	
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,4.0f));	
		tv.setText(s);
		ll.addView(tv);
	
		EditText et = new EditText(this);
		et.setGravity(Gravity.TOP);
		et.setSingleLine(false);
		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f));
		// Stored text is shown as it is, markup included, so Save writes back what was stored.
		et.setText(app.loadTranslation(app.translations.get(position).token,s));
		et.setTag(s);
		ll.addView(et);
		cd2.addLinearLayout(ll);	
		}
	
		//Save Button
		Button bSave = cd2.addButton(app.getTranslation("INT_Save"));
		bSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for(String s:app.languages){
					// Stores each field's text for this token under its language, finding the
					// field by its language tag.
					app.insertTranslation(app.translations.get(position).token,((EditText)cd2.mainLL.findViewWithTag(s)).getText().toString(),s);
				}
				
				// Rebuilt the same way as in onCreate so the edited texts appear in the list.
				List<String> lTranslations = new ArrayList<String>();
				for(Translation t:app.translations){
					if (t.transText.equals("")){
						lTranslations.add(t.token);
					}else{
						lTranslations.add(t.transText);
					}
				}
				adapter = new ListItemAdaptater(lTranslations,app);				
				setListAdapter(adapter);
				
				cd2.cancel();				
			}
		});
	
		//Cancel Button
		Button bCancel = cd2.addButton(app.getTranslation("INT_Cancel"));
		bCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				cd2.cancel();
			}
		});
	
		cd2.show();		
	}
	
	//Called when the activity restarts
	@Override	
	protected void onRestart(){
		super.onRestart();		
	}
	
	//Menu CreateOptionsMenu	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Items are added in display order; the id given to each, not its place, decides the
		// action taken.
		MenuItem item = menu.add(Menu.NONE,ADD_LANG,Menu.NONE,app.getTranslation("INT_Add_Language"));
        item.setIcon(android.R.drawable.ic_menu_add);

        item = menu.add(Menu.NONE,DELETE_LANG,Menu.NONE,app.getTranslation("INT_Delete_Language"));
        item.setIcon(android.R.drawable.ic_menu_delete);         
		
        item = menu.add(Menu.NONE,SEND_CONFIG,Menu.NONE,app.getTranslation("INT_Send_Translations"));
        item.setIcon(android.R.drawable.ic_menu_send); 
        
        item = menu.add(Menu.NONE,IMPORT_LANG,Menu.NONE,app.getTranslation("INT_Import_Translations"));
        item.setIcon(android.R.drawable.ic_menu_set_as);
        
        item = menu.add(Menu.NONE,SEND_US_CONFIG,Menu.NONE,app.getTranslation("INT_Send_us_your_Translations"));
        item.setIcon(android.R.drawable.ic_menu_send); 
        
		return(true);		
	}
	
	//When clicking on menu option
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
	
		switch(item.getItemId()) {
			case SEND_CONFIG:{
				sendXMLtoEmail(null); 
				break;				
			} 
			case ADD_LANG:{  
	    		final CustomizeDialog cd = new CustomizeDialog(this,app.getTranslation("   Add Language   "),app);
	    		
	    		LinearLayout ll = new LinearLayout(this);
	    		
	    		TextView tv = new TextView(this);
	    		tv.setGravity(Gravity.CENTER_VERTICAL);
	    		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f));
	    		tv.setText(app.getTranslation("INT_Language_Code") + " : ");
	    		ll.addView(tv);
	    		
	    		final EditText et = new EditText(this);	    		
	    		et.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
	    		et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f));
	    		ll.addView(et);
	    		cd.addLinearLayout(ll);    		
	    		
	    		//Save Button
	    		Button bSave = cd.addButton(app.getTranslation("INT_Save"));
	    		bSave.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Adds the code only when it is non-empty and not already in
	    				// app.languages; an empty code also takes the else branch and shows the
	    				// same toast. The dialog closes in both cases.
	    				if (!et.getText().toString().equals("")&&!app.languages.contains(et.getText().toString())){
	    					
	    					app.insertLanguage(et.getText().toString());
	    				}else{
	    					Toast.makeText(AdminTranslationList.this,"This language already exist!", Toast.LENGTH_LONG).show();
	    				}
	    				cd.cancel();
	    			}
	    		});   		
	    		
	    		//Cancel Button
	    		Button bCancel = cd.addButton(app.getTranslation("INT_Cancel"));
	    		bCancel.setOnClickListener(new View.OnClickListener() {
	    						@Override
	    						public void onClick(View v) {		
	    							cd.cancel();
	    						}
	    		});
	    		
	    		cd.show();	    	
				break;
			}
			case DELETE_LANG:{
				final CustomizeDialog cd2 = new CustomizeDialog(this,app.getTranslation("   Delete Language   "),app);
				cd2.addTextView(app.getTranslation("INT_language"));
				// Passes, as text, the position of the user's current language in app.languages to
				// addSpinner; indexOf gives -1 when that language is not listed.
				final Spinner s = cd2.addSpinner(app.languages,String.valueOf(app.languages.indexOf(app.appSettings.userLanguage)));
				s.setId(0);
	    		
	    		//Delete Button
				Button bDelete = cd2.addButton(app.getTranslation("INT_Delete"));
				bDelete.setOnClickListener(new View.OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    			    // Deletes whichever language the spinner shows when the button is pressed.
	    			    app.DeleteLanguage(String.valueOf(s.getSelectedItem()));
	    				cd2.cancel();
	    			}
	    		});
	    		
	    		//Cancel Button
	    		Button bCancel = cd2.addButton(app.getTranslation("INT_Cancel"));
	    		bCancel.setOnClickListener(new View.OnClickListener() {
	    						@Override
	    						public void onClick(View v) {		
	    							cd2.cancel();
	    						}
	    		});
	
	    		cd2.show();
	    		break;
			}
			case IMPORT_LANG:{
				openFile(1);			
	    		break;
			}
			case SEND_US_CONFIG:{
				// Same export as SEND_CONFIG, but with a fixed recipient address filled in.
				sendXMLtoEmail("info@posvendor.example"); 	    		
				break;
			}
			default:
				return false;
		}
		return true;
	}
	
	/**
	 * Builds an XML export of every translation in every language, saves it and opens a send
	 * chooser with the file attached. email goes into EXTRA_EMAIL as the only recipient;
	 * SEND_CONFIG passes null.
	 */
	private void sendXMLtoEmail(String email){
		//Send by email
		String myBodyText = "<?xml version='1.0'?><NewDataSet>";
    	
		//generate XML
		XmlSerializer serializer = Xml.newSerializer();      
    	StringWriter writer = new StringWriter();
    	try {
    		serializer.setOutput(writer);
    		
    		//Loop translations
    		for (Translation t:app.translations){  
    			// *(1)Start_TAG documents
    		    serializer.startTag("", "ElementDefinition");
    		    serializer.startTag("", "TOKEN");
    		    serializer.text(t.token);
    		    serializer.endTag("", "TOKEN");		    		   
    		    //Loop languages
    		    for (String l:app.languages){
    			    serializer.startTag("", l);    			   
    			    // The serializer escapes the text; String.valueOf writes the text "null" when
    			    // loadTranslation returns null.
    			    serializer.text(String.valueOf(app.loadTranslation(t.token,l)));
    			    serializer.endTag("", l);
    		    }    
    		    //End Tag (1)*    		    	
    		    serializer.endTag("", "ElementDefinition");
    		}
    	    // Closes any open tags and flushes the serialized output into writer.
    	    serializer.endDocument();
    	} catch (Exception e) {  
    	    // After the toast, the output built so far is still written and sent below.
    	    Toast.makeText(this, "Impossible To generate XML of the element", Toast.LENGTH_SHORT).show();
    	}    	
    	
    	//Write in sdcard	    				
		myBodyText = myBodyText+writer.toString();				
				try {
		        	String FILENAME = "export_translations.xml";
		            
		            String string = myBodyText + "</NewDataSet>";
		            // The same text goes to a private app file and to an Export folder, named
		            // after the app, on external storage; only the external copy is attached, as a
		            // file Uri that other apps can open.
		            FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_PRIVATE);
		            fos.write(string.getBytes());
		            fos.close();		         
		           	
		        	String path = "PosVendor/"+this.getString(R.string.app_name)+"/Export/";
		            File root = new File(Environment.getExternalStorageDirectory(), path);
		            // Creates the whole folder chain on the first export.
		            if (!root.exists()) {
		                                       root.mkdirs();
		                           }
		            File exportFile = new File(root, FILENAME);
		            FileWriter fwriter = new FileWriter(exportFile);
		            fwriter.append(string);
		            fwriter.flush();
		            fwriter.close();	
		    
		            Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),path+FILENAME));
				
				//Mail
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// A wildcard type lets any app that accepts ACTION_SEND with a stream appear in
				// the chooser.
				emailIntent.setType("*/*");	
				emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				String[] recipients = new String[]{email};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));			
			
				}catch (IOException e){} 	
	}
	
	/**
	 * Asks an external file picker for a file through the PICK_FILE action, with Type as the
	 * request code, so the result comes back to onActivityResult. When no app handles that action,
	 * a dialog offers to open the picker's store page.
	 */
	private void openFile(int Type) {
		
		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		intent.setData(Uri.parse("file://"));
		intent.putExtra("org.openintents.extra.TITLE", "Select file to open");
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", "Open");
		try {
		    startActivityForResult(intent, Type);
		} catch (ActivityNotFoundException e) {	
			final CustomizeDialog cd = new CustomizeDialog(this,"OI File Manager not found",app);
			cd.setBody("You need to install OI File Manager a Free and powerfull file manager");
			
			//OK Button
    		Button bSave = cd.addButton("OK");
    		bSave.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    		    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
    		    	intent.setData(Uri.parse("market://details?id=org.openintents.filemanager"));
    		    	startActivity(intent);
    			    cd.cancel();
    			}
    		});
    		
    		//Cancel Button
    		cd.addButton("Cancel","CANCEL");
			
			cd.show();
		}
		
	}
	
	/**
	 * Any OK result, whatever its request code, is read as a chosen file and imported. A null
	 * intent or Uri throws inside the try and shows the retry toast.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (Activity.RESULT_OK == resultCode) {
	    	try{
	    	Uri outputFileUri = data.getData();
	    	String path = outputFileUri.getPath();
	    	loadFile(path, "IMPORTFILE");
	    	}catch (Exception e){
	    		Toast.makeText(this, "Error: try again", Toast.LENGTH_SHORT).show();
	    	}
	    }    
	}
	
	/**
	 * Shows a non-cancelable horizontal progress dialog and starts the import task with path. The
	 * task takes over the dialog and closes it in onPostExecute. Must run on the UI thread, since
	 * it creates a dialog and executes an AsyncTask.
	 */
	final void loadFile(String path,String type){
		ProgressDialog progressDialog = new ProgressDialog(this);  
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(app.getTranslation("INT_Loading"));
		progressDialog.setCancelable(false);
		progressDialog.show();
	    //Load the file in the background
	    loadSharedElements  loader = new loadSharedElements(progressDialog, type);	
		loader.execute(new String[]{path});
		
	}
	
	/**
	 * Returns the raw text between the first opening and the first closing tag of node, with no
	 * unescaping. For example, text "<TOKEN>A</TOKEN>" with node TOKEN gives "A". Throws
	 * StringIndexOutOfBoundsException when the closing tag is absent.
	 */
	private String getNodeValue(String text,String node){
		final String start = "<"+node+">";
		final String end = "</"+node+">";
		return text.substring(text.indexOf(start)+start.length(), text.indexOf(end));
	}	
	
	//Imports translations from an XML file in the background
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> {
		
		//Element
		private List<Elmt> elements;
		private DataValue dataValue;		
		private ProgressDialog progressDialog;
		private String[] stringToLoad;
		private LinearLayout layoutItem;
		private String type;

		public loadSharedElements(DataValue dataValue,LinearLayout layout,String type){
			this.dataValue = dataValue;
			this.layoutItem = layout;	
			this.type  = type;
		}
		
		
		/**
		 * Constructor used by loadFile; onPostExecute cancels this dialog for IMPORTFILE, so it
		 * must not be null there.
		 */
		public loadSharedElements(ProgressDialog progressDialog,String type){
			this.progressDialog = progressDialog;	
		    this.type = type;	    
		}
		
		@Override
		protected Integer doInBackground(String... params) { 	
			
		    // Only IMPORTFILE does any work; any other type returns 1 and changes nothing.
		    if (type.equals("IMPORTFILE")){
	    		String documentAsString = app.gI.readXmlFile(params[0]);
	    		if (documentAsString == null)
	    			return 0;
	    		// Splits the document into one chunk per ElementDefinition. The piece after the
	    		// last closing tag holds only the root end tag, so the loop stops one short. For
	    		// example, two definitions give three parts, and the loop runs for i = 0 and 1.
	    		String[] parts = documentAsString.split("</ElementDefinition>");    		    		
	    		int lenght = parts.length-1;
	    		progressDialog.setMax(parts.length);
	    		for(int i=0;i<lenght;i++){
	    			// Chunks without TOKEN are skipped. A configured language is read only when
	    			// its tag is in the chunk, so languages missing from the file keep their
	    			// stored text and tags for unknown languages are ignored.
	    			if (parts[i].contains("<TOKEN>")){
	    				String token = getNodeValue(parts[i],"TOKEN");
	    				for(String l:app.languages){
	    					if (parts[i].contains("<" + l + ">")){
	    						// The export escaped the text (&amp;, &lt;, &#233;...), so it is unescaped here.
	    						String trans = Parser.unescapeEntities(getNodeValue(parts[i],l), false);
			    				app.insertTranslation(token,trans,l);
	    					}
	    				}
	    			}
	    			progressDialog.incrementProgressBy(1);
	    		}	    		
	    		app.loadElmtTypes();
	    	}
			
	    	
		  // 1 means the file was read and 0 means readXmlFile returned null; onPostExecute picks
		  // its toast from this value.
		  return 1;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		}
		
		@Override
		protected void onPostExecute(Integer result) {	
			
			// Runs on the UI thread after the import; it closes the progress dialog and reports
			// the outcome.
			if (type.equals("IMPORTFILE")){
				progressDialog.cancel();
      		    Toast.makeText(AdminTranslationList.this, result == 1 ? "Elements loaded" : "Error: try again", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}		
	}
}
