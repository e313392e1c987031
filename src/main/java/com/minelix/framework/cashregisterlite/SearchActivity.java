/*
 * Builds the search screen for one element type and sends the user to the result list. A provider
 * spinner comes first: position 0 is the user's own local list, and the later positions map to
 * entries of lProviders. Picking a provider rebuilds the body with a search-field spinner and
 * rebuilds the button bar. Picking a search field builds the input controls that fit the selected
 * data value's type. The button then runs a local query through app.searchByDataValue, an online
 * query on the loadSharedElements background task, a browser page, or a barcode scan whose answer
 * arrives in onActivityResult. All of these paths end in displayResults, and the button handlers
 * rely on state left by addSearchField (dvToSearch, tagDvToSearch, eTtoSearch) and on a fixed
 * order of children in body.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.minelix.externalclass.EAN13CodeBuilder;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.NewCustomButton;
import com.minelix.structural.Provider;
import com.minelix.structural.SearchField;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The body layout holds the search-field spinner at index 0 and the input control at index 1, with
 * the date layouts at 1 and 2. After those comes the hidden no-result text, and a progress bar is
 * appended at the end while an online search runs.
 */
public class SearchActivity extends Activity{
	/* SearchActivity display to the user the list of search field
	 * for a specific elementype in a private or shared list.
	 * SearchActivity creates user interface for all type of search :
	 * search on a private list with the name of the element,
	 * search on a private list with one dropdown value,
	 * search on a private list with rating scale.
	 */
	private		FrameWorkApplication app;
	/**
	 * Element type whose list is searched and whose tag is passed on to ElementList.
	 */
	private 		ElmtType eT;
	/**
	 * Type actually queried; for a relation attribute of the form "Type::Tag" it is the related
	 * type rather than eT.
	 */
	private 		ElmtType eTtoSearch;
	private 		String eTTag;
	/**
	 * Data value chosen in the search-field spinner; its Type decides both the input control and
	 * the query the button builds.
	 */
	private 		DataValue dvToSearch;
	private	Spinner 	sSearchField, sProviders;
	private 		String barCode;
	/**
	 * Raw Attribute string of the chosen search field, kept so loadResultofSearch can tell
	 * relation searches (containing "::") from direct ones.
	 */
	private 		String tagDvToSearch;
	private	Boolean 	online = false;
	private		GeneralInformation generalInformation;
	private		LinearLayout mainLl, body, buttonLl;
	/**
	 * Guard that stops a second online request while one is pending. It is set to false on click
	 * and back to true when the task finishes, when there is no network, or on paths that start no
	 * task.
	 */
	private 		Boolean OnlineButtonClick=true;
	/**
	 * Holds the providers shown after the own-list entry, so spinner position p maps to
	 * lProviders.get(p - 1).
	 */
	private		List<Provider> lProviders = new ArrayList<Provider>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (FrameWorkApplication) getApplication();
    	Bundle objetbunble  = this.getIntent().getExtras();
		// Without an ETTAG extra, the element types are loaded and the type at index 1 is used.
		if (objetbunble!= null && objetbunble.containsKey("ETTAG")) {
			eTTag = getIntent().getStringExtra("ETTAG");
		} else {
			app.loadElmtTypes();
			eTTag = app.getElmtTypes().get(1).tag;
		}		
		eT = app.getElmtType(eTTag);
		// An unknown tag falls back to the same index-1 element type.
		if (eT == null) {
			app.loadElmtTypes();
			eT = app.getElmtTypes().get(1);
		}
		generalInformation = app.gI;
		mainLl = generalInformation.getHeader(this, app.getTranslation("INT_Search_on"), "Search", null);
		setContentView(mainLl);
		/***********************Layout Providers*************************/
		LinearLayout llProviders = new LinearLayout(this);
		llProviders.setOrientation(LinearLayout.VERTICAL);
		llProviders.setPadding(10, 10, 10, 10);
		mainLl.addView(llProviders);
		/***********************Drop Down Providers*************************/
		sProviders = new Spinner(this);
		sProviders.setPadding(10, 10, 10, 30);
		sProviders.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		// Starts at 1 to count the fixed own-list entry at spinner position 0. When
		// appSettings.Lock is set, no providers are added and that entry is the only one.
		int nbrProviders=1;		
    	if (!app.appSettings.Lock) for (Provider p: eT.lProviders) {
    		// Providers tagged ALL or BARCOO never get their own spinner entry.
    		if (!p.Tag.equals("ALL") && !p.Tag.equals("BARCOO")) {
    			nbrProviders++;
    			lProviders.add(p);
    		}
    	}
		String[] array_spinner_provider = new String[nbrProviders];
		array_spinner_provider[0] = app.getTranslation("INT_My")+app.getTranslation(eT.label);
    	// Entry i shows provider i - 1. For example, with lProviders [A, B] the spinner reads [own
    	// list, A, B].
    	for (int i=1;i<nbrProviders;i++){
    		array_spinner_provider[i] = app.getTranslation(lProviders.get(i-1).Name);
    	}
    	if (array_spinner_provider!=null){
			ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, array_spinner_provider);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sProviders.setAdapter(adapterdd);
			//Preselect the preferred provider for users/////////////////////////////
	    	if (eT.tag.equals("USER") && eT.PreferredProvider!=null) {
		    	for (int i = 1; i < lProviders.size()+1; i++) {
		    		if (lProviders.get(i-1).Tag.equals(eT.PreferredProvider)) {
		    			sProviders.setSelection(i);
		    		}
		    	}
	    	}
			//////////////////////////////////////////////////////////////////////		
			sProviders.setOnItemSelectedListener(new MyOnProviderSelectedListener());
    	}
		llProviders.addView(sProviders);
		/***********************Body*************************/
		body = new LinearLayout(this);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(10, 10, 10, 10);
		mainLl.addView(body);		
		/***********************Button Layout*************************/
		/***********************Button*************************/
		buttonLl = new LinearLayout(this);
		buttonLl.setOrientation(LinearLayout.VERTICAL);
		buttonLl.setPadding(10, 10, 10, 10);
		mainLl.addView(buttonLl);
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
	
	@Override
    public void onLowMemory() {
		super.onLowMemory();
	}
	
    @Override
    public void onBackPressed() {
    	// Flags the element type so its list is reloaded when the user returns to it.
    	eT.HasToReloadList = true;
    	finish();
    }
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("ETTAG",eTTag);
		super.onSaveInstanceState(savedInstanceState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Re-enables the online button, since a task started before the state was lost can no
		// longer reset it.
		OnlineButtonClick = true;
	    eTTag = savedInstanceState.getString("ETTAG");
	    super.onRestoreInstanceState(savedInstanceState);
	}
	public class MyOnProviderSelectedListener implements AdapterView.OnItemSelectedListener {	   
	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
    		// Order matters: the body is rebuilt first so that the button handlers later find the
    		// new search-field spinner.
    		addProviderSearchField();
    		setSearchButton();
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	/**
	 * Rebuilds body so it holds exactly one child, the search-field spinner or a site-search box.
	 * The own list and the shared provider take their labels from eT.lSearchField. Other providers
	 * take them from their own lSF, matched to eT.lDV by tag.
	 */
	private void addProviderSearchField() {
		body.removeAllViews();
		/***********************Search field*************************/		
		sSearchField = new Spinner(this);
		sSearchField.setPadding(10, 10, 10, 30);
		sSearchField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
		String[] array_spinner_search=null;
		Provider selectedProvider = null;
		// A provider whose translated name equals the translation of "PP_SHARED_" plus eTTag is
		// treated like the own list here, using the local search fields, though its search runs
		// online.
		if (sProviders.getSelectedItemPosition()==0 || sProviders.getSelectedItem().toString().equals(app.getTranslation("PP_SHARED_"+eTTag))) {
			String[] array_spinner_search2 = new String[eT.lSearchField.size()];
			List<String> wrongTag = new ArrayList<String>();
			for (int i=0;i<eT.lSearchField.size();i++){
				// Relation attributes ("Type::Tag") use the search field's own Label, because the
				// data value lives on the related type.
				if (eT.lSearchField.get(i).Attribute.contains("::")) {
					String [] sRelation = eT.lSearchField.get(i).Attribute.split("::");
					String tag = sRelation[1];
					app.getDataValueofElement(new Elmt(app.getElmtType(sRelation[0])), tag);
					array_spinner_search2[i]=app.getTranslation(eT.lSearchField.get(i).Label);					
				} else {
					DataValue sDV = eT.getDataValue(eT.lSearchField.get(i).Attribute);
					if (sDV.Label!=null) {
						array_spinner_search2[i]=app.getTranslation(sDV.Label);
					} else {
						array_spinner_search2[i]="WRONG_TAG";
						wrongTag.add(sDV.Tag);						
					}
				}
			}
			// When some data values have no label, the labels are rebuilt into a shorter array.
			// The unlabeled search fields are removed from eT.lSearchField and saved, so spinner
			// positions keep matching list indexes in addSearchField.
			if (wrongTag.size()>0) {
				array_spinner_search = new String[eT.lSearchField.size()-wrongTag.size()];
				// Index into the reduced array, separate from the list index
				int j=0;
				for (int i=0;i<eT.lSearchField.size();i++){
					if (eT.lSearchField.get(i).Attribute.contains("::")) {
						String [] sRelation = eT.lSearchField.get(i).Attribute.split("::");
						String tag = sRelation[1];
						app.getDataValueofElement(new Elmt(app.getElmtType(sRelation[0])), tag);
						array_spinner_search[j++]=app.getTranslation(eT.lSearchField.get(i).Label);					
					} else {
						DataValue sDV = eT.getDataValue(eT.lSearchField.get(i).Attribute);
						if (sDV.Label!=null) {
							array_spinner_search[j++]=app.getTranslation(sDV.Label);
						} else {
							//Remove search field if data value doesn't exist
							eT.lSearchField.remove(i);
							app.saveSearchField(eT.tag);
							// Steps back so the element that moved into slot i after the removal
							// is not skipped.
							i--;
						}
					}
				}				
			} else array_spinner_search = array_spinner_search2;
		} else {
			selectedProvider = lProviders.get(sProviders.getSelectedItemPosition()-1);			
			// Type 1 providers get no spinner labels. They get a free-text box tagged SITESEARCH
			// instead, and no adapter or listener is set, so addSearchField does not run for them.
			if (selectedProvider.Type!=1) {
				array_spinner_search = new String[selectedProvider.lSF.size()];
				for (int i=0;i<selectedProvider.lSF.size();i++){
					for (DataValue sDV: eT.lDV) {
						// Label slot i stays null when no data value of eT has the attribute's
						// tag.
						if (sDV.Tag.equals(selectedProvider.lSF.get(i).Attribute)) {
							array_spinner_search[i]=app.getTranslation(sDV.Label);
						}
					}
				}
			}
		}
		if (array_spinner_search!=null){
			ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, array_spinner_search);
			adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sSearchField.setAdapter(adapterdd);
			sSearchField.setOnItemSelectedListener(new MyOnItemSelectedListener());
		}
		if (selectedProvider!=null && selectedProvider.Type==1) {
			EditText et = new EditText(this);
			et.setTag("SITESEARCH");
			et.setHint(app.getTranslation("INT_EMPTY_OPEN_SITE"));
			body.addView(et);			
		} else body.addView(sSearchField);
	}
	/**
	 * Rebuilds the single button. Position 0 gets a local search button, and every other position
	 * gets an online search button whose behaviour depends on the provider and on dvToSearch.
	 */
	private void setSearchButton() {
		buttonLl.removeAllViews();
		if (sProviders.getSelectedItemPosition()==0){
			NewCustomButton button = new NewCustomButton(this,app);
			buttonLl.addView(button);
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			button.setBitmap(android.R.drawable.ic_menu_search);
			button.setText(app.getTranslation("INT_Search"));
	    		button.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
		    			if (dvToSearch!=null) {
		    				if (dvToSearch.Type==DataValue.DVRating_Bar){
		    					/******* RatingBar onclick *******/
		    					RatingBar rb = (RatingBar) body.getChildAt(1);
			    				// The rating is passed as text with a "> ?" operator, so only
			    				// items rated strictly above the chosen value match. For example,
			    				// 3.0 stars gives "3.0".
			    				String sField = String.valueOf(rb.getRating());
			    				String operator = "> ?";
		    					loadResultofSearch(operator, sField);
		    				} else if (dvToSearch.Type==DataValue.DVDrop_Down) {
			    				/******* Drop Down onclick *******/
		    					Spinner s = (Spinner) body.getChildAt(1);
			    				// The local query compares against the drop-down token at the
			    				// selected position, not the displayed text.
			    				String sField = app.getDropDownTokens(dvToSearch.DropDown).get(s.getSelectedItemPosition());
			    				String operator = "= ?";
		    					loadResultofSearch(operator, sField);
		    				} else if (dvToSearch.Type==DataValue.DVScan) {
		    					/******* DataValue Scan *******/
			    				online = false;
			    				// Scan searches finish in onActivityResult; online is cleared
			    				// first so the scan is handled as a local search.
			    				generalInformation.onBtnScan(SearchActivity.this);
		    				} else if (dvToSearch.Type == DataValue.DVDate ||
		    						dvToSearch.Type == DataValue.DVHour ||
		    						dvToSearch.Type == DataValue.DVReminder) {
		    					/******* DataValue Date *******/
		    	    			TextView dtField = (TextView) body.findViewWithTag(dvToSearch.Tag);
		    	    			String sField = DataValueDateTime.formatDateTimeToSql(SearchActivity.this, dtField.getText().toString().trim());
		    	    			Spinner sOperator = (Spinner) body.findViewWithTag("OPERATOR");
		    	    			String operator = (String)sOperator.getSelectedItem();
		    	    			TextView tvDate2 = (TextView) body.findViewWithTag("TVSEARCH2");
		    	    			// TVSEARCH2 exists only after MyDateSelectedListener chose
		    	    			// position 0 (">="), and then a range is built. For example, ">="
		    	    			// with dates d1 and d2 gives "Column >='d1' AND Column <= 'd2'".
		    	    			if (tvDate2!=null) {		 	  
			    	    			String sField2 = DataValueDateTime.formatDateTimeToSql(SearchActivity.this, tvDate2.getText().toString().trim());
		    	    				String where = dvToSearch.ColumnName+" "+operator+"'"+sField+"' AND ";
		    	    				where += dvToSearch.ColumnName+" <= '"+sField2+"'";
		    	    				displayResults(app.searchByDataValue(eTtoSearch, dvToSearch, where));
		    	    			} else loadResultofSearch(operator+" ?", sField);
		    				} else {
		    	    			EditText dtField;
		    					// Auto drop-down fields are found by the data value tag, because
		    					// getAutoDropDown builds its own view; plain text fields sit at
		    					// child 1.
		    					if (dvToSearch.AutoDropDown!=null && dvToSearch.AutoDropDown) {
		    	    				/******* AutoDropDown DataValue String Search *******/
		    	    				dtField = (EditText) body.findViewWithTag(dvToSearch.Tag);
		    					} else {
		    	    				/******* DataValue String Search *******/
		    	    				dtField = (EditText) body.getChildAt(1);
		    					}
		    	    			// The value is wrapped in % so that "like ?" matches it anywhere
		    	    			// in the column; for example "ann" becomes "%ann%".
		    	    			String sField = "%"+dtField.getText().toString().trim()+"%";
		    	    			String operator = "like ?";
		    					loadResultofSearch(operator, sField);		    					
		    				}
		    			}
	    			}
	    		});
	    	} else {
	    		///ONLINE SEARCH
				NewCustomButton buttonOnline = new NewCustomButton(this,app);
				buttonLl.addView(buttonOnline);
				buttonOnline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
				buttonOnline.setBitmap(android.R.drawable.ic_menu_search);
				buttonOnline.setText(app.getTranslation("INT_Online_Search"));
	    		buttonOnline.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				if (OnlineButtonClick) {
    						OnlineButtonClick = false;
    						// The selected spinner position is at least 1 in this branch, so
    						// position p maps to lProviders.get(p - 1).
    						Provider pv = lProviders.get(sProviders.getSelectedItemPosition()-1);
			    				// For the USER type, user names are searched online using the text
			    				// at child 1, wrapped in % and escaped, with task type "USER".
			    				if (eT.tag.equals("USER")) {
			    					EditText dtField = (EditText) body.getChildAt(1);
				    	    		/******* UserName Request *******/
				    	    		app.ac2 = SearchActivity.this;
				    	    		String sField = "%"+dtField.getText().toString().trim()+"%";
				    	    		String request = generalInformation.escapeHTML(sField);
				    				loadOnlineResultofSearch(request, "USER");
				    			} else if (pv.Type==1) {
				    				// The browser path starts no background task, so the guard is
				    				// released at once.
				    				OnlineButtonClick = true;
			    					/******* OPEN BROWSER *******/
			    					String siteSearch = ((EditText)body.findViewWithTag("SITESEARCH")).getText().toString();
			    					String url = pv.Url;
			    					
			    					// With empty text, the provider's base Url is opened as is.
			    					// Otherwise the escaped text is appended after Structure, or a
			    					// web search limited to the provider's site is built.
			    					if (!siteSearch.equals("")) {
			    						if (pv.Structure!=null && !pv.Structure.equals("")) {
			    							url += pv.Structure+generalInformation.escapeHTML(siteSearch);
			    						} else url = "http://www.google.com/search?q="+generalInformation.escapeHTML(siteSearch)+"+site:"+url;			    						
			    					}
									// The network check comes after the URL is built; without
									// access, only a toast is shown.
									if (!app.isOnline()) {
										Toast.makeText(SearchActivity.this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();				
									} else {
										/******* Start Browser *******/
										Intent intent = new Intent(SearchActivity.this, BrowserActivity.class);
										intent.putExtra("URL", url);
										intent.putExtra("TYPE", 1);
										intent.putExtra("PROVIDER", pv.Tag);
										intent.putExtra("ETTAG", eT.tag);
										startActivity(intent);
									}
								} else if (dvToSearch.Type==DataValue.DVRating_Bar){
		    	    				/******* RatingBar Request *******/
			    					RatingBar rb = (RatingBar) body.getChildAt(1);
				    				String sField = String.valueOf(rb.getRating());
				    				// Online requests wrap the value in an element named after the
				    				// data value tag; for example, tag RATE and 3.5 give
				    				// "<RATE>3.5</RATE>".
				    				String request = "<"+dvToSearch.Tag+">"+sField+"</"+dvToSearch.Tag+">";
				    				loadOnlineResultofSearch(request, "");
			    				} else if (dvToSearch.Type==DataValue.DVDrop_Down) {
			    					/******* DropDown Request *******/
			    					Spinner s = (Spinner) body.getChildAt(1);
				    				// Unlike the local search, the online drop-down request sends
				    				// the selected index, not its token.
				    				String sField = String.valueOf(s.getSelectedItemPosition());
			    					String request = "<"+dvToSearch.Tag+">"+sField+"</"+dvToSearch.Tag+">";
				    				loadOnlineResultofSearch(request, "");
				    			} else if (dvToSearch.Type==DataValue.DVScan) {
			    					/******* Scan Request *******/
				    				OnlineButtonClick = true;
				    				online = true;
				    				generalInformation.onBtnScan(SearchActivity.this);
				    			} else {
									EditText dtField;
									/******* DataValue String Request *******/
									dtField = (EditText) body.getChildAt(1);
									// The shared provider gets a %text% request wrapped in the tag
									// element. Other providers get the chosen search field's
									// OnlineRequest prefix followed by the escaped text.
									if (sProviders.getSelectedItem().toString().equals(app.getTranslation("PP_SHARED_"+eTTag))) {
					    				String sField = "%"+dtField.getText().toString().trim()+"%";
					    				String request = "<"+dvToSearch.Tag+">"+generalInformation.escapeHTML(sField)+"</"+dvToSearch.Tag+">";					    				
					    				loadOnlineResultofSearch(request, "");
									} else {
										Provider selectedProvider = lProviders.get(sProviders.getSelectedItemPosition()-1);
										if (selectedProvider.lSF!=null){
											// Positions in sSearchField match indexes in lSF,
											// because that spinner was filled from lSF in order.
											SearchField selectedSearchField = selectedProvider.lSF.get(sSearchField.getSelectedItemPosition());
											String sField = dtField.getText().toString().trim();
						    				loadOnlineResultofSearch(selectedSearchField.OnlineRequest+generalInformation.escapeHTML(sField), "");
										}
									}
								}
						}
					}
	    		});
	    	}		
	}
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
            // Runs on every change of search field, including the first automatic selection.
            addSearchField(pos);
	    }
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	public class MyOnItemSelectedListenerDate implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
	    }	    
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	/**
	 * Handles the date operator spinner. Position 0 (">=") adds a second "<=" spinner and a second
	 * date view tagged TVSEARCH2 inside the SEARCH2 layout, turning the search into a range. Any
	 * other operator empties that layout.
	 */
	public class MyDateSelectedListener implements AdapterView.OnItemSelectedListener {
	    public void onItemSelected(AdapterView<?> parent,
	        View view, int pos, long id) {
	    	if (pos==0) {
		    	LinearLayout llSearch2 = (LinearLayout) body.findViewWithTag("SEARCH2");
		    	Spinner sDropDown = new Spinner(SearchActivity.this);
		    	sDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,3.0f));
				List<String> array_spinner_dd = new ArrayList<String>();
				array_spinner_dd.add("<=");
				ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(SearchActivity.this,
						android.R.layout.simple_spinner_item, array_spinner_dd);
				adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sDropDown.setAdapter(adapterdd);
				llSearch2.addView(sDropDown);
				View tvDate2 = ((DataValueDateTime) dvToSearch).getSearchView(SearchActivity.this, app, null, llSearch2, null);
				tvDate2.setTag("TVSEARCH2");
	    	} else {
		    	LinearLayout llSearch2 = (LinearLayout) body.findViewWithTag("SEARCH2");
		    	llSearch2.removeAllViews();
	    	}
	    }	    
	    public void onNothingSelected(AdapterView parent) {
	      // Do nothing.
	    }
	}
	//Create new field depending of the search field selected by the user
	public void addSearchField(int pos) {
		int nbrField = body.getChildCount();
		if (nbrField==3){
			body.removeViewAt(2);
			body.removeViewAt(1);
		}
		if (nbrField==2){
			body.removeViewAt(1);
		}
		if (nbrField==4){
			body.removeViewAt(3);
			body.removeViewAt(2);
			body.removeViewAt(1);
		}
		// Reset before each choice, so local searches always see the attribute of the current
		// field.
		tagDvToSearch = "";
		eTtoSearch = eT;

		// Own list and shared provider use eT.lSearchField. For relation attributes, the related
		// type is taken from the part before "::" and the data value from the part after it.
		if (sProviders.getSelectedItemPosition()==0 || sProviders.getSelectedItem().toString().equals(app.getTranslation("PP_SHARED_"+eTTag))) {
			tagDvToSearch = eT.lSearchField.get(pos).Attribute;
	    	if (tagDvToSearch.contains("::")) {
	    		String [] sRelation = tagDvToSearch.split("::");
	    		String tag = sRelation[1];
	    		eTtoSearch = app.getElmtType(sRelation[0]);
	    		dvToSearch = eTtoSearch.getDataValue(tag);
	    	} else {
	    		dvToSearch = app.getDataValueofElement(new Elmt(eT), tagDvToSearch);
	    	}
		} else {
			// Other providers resolve the field through their own lSF, always on eT.
			Provider selectedProvider = lProviders.get(sProviders.getSelectedItemPosition()-1);
			tagDvToSearch = selectedProvider.lSF.get(pos).Attribute;
	    	dvToSearch = app.getDataValueofElement(new Elmt(eT), tagDvToSearch);
		}
		// Scan fields get no input control; the button starts the scanner instead.
		if (dvToSearch.Type!=DataValue.DVScan) {
			if (dvToSearch.Type == DataValue.DVDate ||
	    			dvToSearch.Type == DataValue.DVHour ||
	    			dvToSearch.Type == DataValue.DVReminder) {
				// Date, hour and reminder fields get a row holding an operator spinner and the
				// date view. It is followed by an empty SEARCH2 layout that MyDateSelectedListener
				// may fill.
				LinearLayout searchLL = new LinearLayout(this);
				searchLL.setGravity(Gravity.NO_GRAVITY);
		    	body.addView(searchLL);
				Spinner sDropDown = new Spinner(this);
				sDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,3.0f));
				List<String> array_spinner_dd = new ArrayList<String>();
				array_spinner_dd.add(">=");
				array_spinner_dd.add("<");
				array_spinner_dd.add(">");
				array_spinner_dd.add("=");
				ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,
						android.R.layout.simple_spinner_item, array_spinner_dd);
				adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				sDropDown.setAdapter(adapterdd);
				sDropDown.setOnItemSelectedListener(new MyDateSelectedListener());
				sDropDown.setTag("OPERATOR");
				searchLL.addView(sDropDown);				
	    		((DataValueDateTime)dvToSearch).getSearchView(this, app, null, searchLL, null);
				LinearLayout searchLL2 = new LinearLayout(this);
				searchLL2.setGravity(Gravity.NO_GRAVITY);
				body.addView(searchLL2);
				searchLL2.setTag("SEARCH2");
			} else if (dvToSearch.Type==DataValue.DVRating_Bar) {
		    	/***********************DataValue Rating Bar Search Control*************************/
				RatingBar rBar = new RatingBar(this);
				rBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
				rBar.setNumStars(5);
				body.addView(rBar);
			} else if (dvToSearch.Type==DataValue.DVDrop_Down) {
				/***********************DataValue Drop Down Search Control*************************/
				Spinner sDropDown = new Spinner(this);
				sDropDown.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
				String[] array_spinner_dd = app.getDropDown(dvToSearch.DropDown);
				// If no drop-down list exists for the value, the spinner is still added, without
				// an adapter.
				if (array_spinner_dd!=null){
					ArrayAdapter<String> adapterdd = new ArrayAdapter<String>(this,
							android.R.layout.simple_spinner_item, array_spinner_dd);
					adapterdd.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
					sDropDown.setAdapter(adapterdd);
				}
				body.addView(sDropDown);
			} else {
				// The auto drop-down is offered only on the own list (position 0); shared and
				// online searches get a plain text box.
				if (sProviders.getSelectedItemPosition()==0 && dvToSearch.AutoDropDown!=null && dvToSearch.AutoDropDown) {
					/***********************Auto DropDown String Search Control*************************/
		    		body.addView(app.gI.getAutoDropDown(this, eTtoSearch, dvToSearch.Tag, true));
				} else {
					/***********************String Search Control*************************/
					EditText et = new EditText(this);
					// The id is set to the spinner position.
					et.setId(pos);
					body.addView(et);
					et.setHeight(60);
					et.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
					// Numeric data values get a number keyboard.
					if (dvToSearch.Type==DataValue.DVNumeric) et.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
			}
		}		
		/***********************No Result Search Control*************************/
		TextView tv = new TextView(this);
		tv.setTag("NORESULT");
		body.addView(tv);
		// Height 0 keeps the text hidden; displayResults sets height 60 to show it when a search
		// returns nothing.
		tv.setHeight(0);
		tv.setGravity(Gravity.CENTER);				
		tv.setTextColor(Color.BLACK);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		tv.setText(app.getTranslation("INT_No_Result"));					
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only request code 8 with RESULT_OK is handled, and the SCAN_RESULT extra is read as the
		// barcode.
		if (requestCode == 8) {
			if (resultCode == RESULT_OK) {
				barCode = data.getStringExtra("SCAN_RESULT");
				data.getStringExtra("SCAN_RESULT_FORMAT");
				/********* Local Search *********/
				if (sProviders.getSelectedItemPosition()==0) {
					String sField = barCode;
					String operator = " = ?";
					loadResultofSearch(operator, sField);
				} else if (sProviders.getSelectedItem().toString().equals(app.getTranslation("PP_SHARED_"+eTTag))) {
					String sField = "%"+barCode.trim()+"%";
					String request = "<"+dvToSearch.Tag+">"+generalInformation.escapeHTML(sField)+"</"+dvToSearch.Tag+">";
					loadOnlineResultofSearch(request, "");
				} else {
					Provider selectedProvider = lProviders.get(sProviders.getSelectedItemPosition()-1);
					SearchField selectedSearchField = selectedProvider.lSF.get(sSearchField.getSelectedItemPosition());
					String sField = barCode.trim();
					loadOnlineResultofSearch(selectedSearchField.OnlineRequest+generalInformation.escapeHTML(sField), "");
				}				
			}
		}
	}
	 /**
	  * Inserts, at body index 3, a row with a large barcode-font TextView tagged SCAN. Only
	  * 13-character content is encoded by EAN13CodeBuilder; other lengths leave the text empty.
	  */
	 private View displayCodeBar(String content) {
		 LinearLayout ll = new LinearLayout(this);
		 body.addView(ll, 3);
		 final TextView t = new TextView(this);
		  t.setTag("SCAN");
		  ll.addView(t);
		  Typeface font = Typeface.createFromAsset(getAssets(), "fonts/EanP72Tt Normal.Ttf");
		  t.setTypeface(font);
		  if (content.length() == 13) {
			  EAN13CodeBuilder bb = new EAN13CodeBuilder(content);
			  t.setText(bb.getCode());
		  }
		  t.setTextSize(80);
		  t.setTextColor(Color.BLACK);
		  t.setGravity(Gravity.CENTER_HORIZONTAL);
		  t.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1.0f));
		  return t;
	}
	/**
	 * A relation tag "Type::Tag::Relation" first finds the matching elements of the related type.
	 * It then collects every element reached from each of them through the relation named in the
	 * third part. Any other tag searches eTtoSearch directly.
	 */
	private void loadResultofSearch(String operator, String field) {
		if (tagDvToSearch.contains("::")) {
			String[] sRelation = tagDvToSearch.split("::");
			List<Elmt> lRelationElmt = app.searchByDataValue(app.getElmtType(sRelation[0]), dvToSearch, operator, field);
			List<Elmt> lResult = new ArrayList<Elmt>();
			for (Elmt etoSearch: lRelationElmt) {
				lResult.addAll(app.getElmtRelation(sRelation[2], etoSearch));
			}
			displayResults(lResult);			
		} else displayResults(app.searchByDataValue(eTtoSearch, dvToSearch, operator, field));
	}
	/**
	 * Online searches need network access. When it is there, the no-result text is hidden, a
	 * progress bar is appended to body, and loadSharedElements runs with {field, eT.tag, "0"}.
	 * Without it, the guard is released and a toast is shown.
	 */
	private void loadOnlineResultofSearch(String field, String type) {
   		if (app.isOnline()) {
			((TextView) body.findViewWithTag("NORESULT")).setHeight(0);			
			/******* Request *******/
    		LinearLayout pbLl = new LinearLayout(this);
    		pbLl.setGravity(Gravity.CENTER_HORIZONTAL);
    		ProgressBar pb = new ProgressBar(this);
    		pb.setTag("PROGRESSBAR");
    		pbLl.addView(pb);
    		body.addView(pbLl);
			loadSharedElements loader = new loadSharedElements(dvToSearch, null, type);
			String[] loaderParams = { field, eT.tag,"0"};
			loader.execute(loaderParams);
    	} else {
    		OnlineButtonClick = true;
    		Toast.makeText(this, app.getTranslation("INT_No_Internet_Access"), Toast.LENGTH_SHORT).show();				
    	}
	}
	/***********************LOAD ON LINE DROPDOWN*************************/
	public class loadSharedElements extends AsyncTask<String, Integer, Integer> {
		private List<Elmt> lE = new ArrayList<Elmt>();
		private String type;
		
		public loadSharedElements(DataValue dv2, LinearLayout ll2, String type2) {			
			this.type = type2;
		}
		@Override
			protected Integer doInBackground(String... params) {			
				// The raw request is kept on the application before the search starts.
				app.onlineSearch = params[0];
				WebServiceConnection wc = new WebServiceConnection(SearchActivity.this, app.getElmtType(params[1]), app);
				// Type "USER" searches user accounts. Otherwise the shared provider searches with
				// Type 1, filling lE in place and marking the list as shared. Any other provider
				// goes through searchOnOnlineAPI with all three parameters and its tag.
				if (this.type.equals("USER")) {
					lE = wc.searchUsers(params[0]);
				} else {
					if (sProviders.getSelectedItem().toString().equals(app.getTranslation("PP_SHARED_"+eTTag))) {
						wc.Type = 1;
						wc.searchOnMysqlDv(params[0], null, lE);
						app.SharedList = true;
					} else lE = wc.searchOnOnlineAPI(params, lProviders.get(sProviders.getSelectedItemPosition()-1).Tag);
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
			displayResults(lE);
			OnlineButtonClick = true;
			cancel(true);
		}
	}

	/**
	 * An empty result removes the progress bar row (its parent layout) and shows the no-result
	 * text. A non-empty result is stored on eT.currentElmts and opens ElementList.
	 */
	private void displayResults(List<Elmt> lE2) {
		if (lE2.size()==0){
			ProgressBar pb = (ProgressBar) body.findViewWithTag("PROGRESSBAR");
			if (pb!=null) body.removeView((LinearLayout)pb.getParent());
			((TextView) body.findViewWithTag("NORESULT")).setHeight(60);
		} else {
			ProgressBar pb = (ProgressBar) body.findViewWithTag("PROGRESSBAR");
			if (pb!=null) body.removeView((LinearLayout)pb.getParent());			
			eT.currentElmts = lE2;
			/******* From SearchActivity to List Activity *******/
			Intent intentSearch = new Intent(SearchActivity.this,ElementList.class);
			intentSearch.putExtra("ELMTTTAG",eT.tag);
			// The provider tag is sent only for online providers; position 0 means the own list.
			if (sProviders.getSelectedItemPosition()>0) {
				intentSearch.putExtra("PROVIDERTAG",lProviders.get(sProviders.getSelectedItemPosition()-1).Tag);
			}
			Bundle objetbunble  = this.getIntent().getExtras();
			// When this screen was opened to add an existing element, the origin element and
			// relation extras are passed on. The screen then finishes, so the chosen result
			// returns to that flow rather than back to this search.
			if (objetbunble!= null && objetbunble.containsKey("ADDEXISTINGELMT")) {
				intentSearch.putExtra("ADDEXISTINGELMT", "");
				intentSearch.putExtra("ELMTTTAGFROM", objetbunble.getString("ELMTTTAGFROM"));
   				intentSearch.putExtra("ELMTIDFROM", objetbunble.getString("ELMTIDFROM"));
				intentSearch.putExtra("TAGRELATIONFROM", objetbunble.getString("TAGRELATIONFROM"));
				intentSearch.putExtra("TAGRELATION", objetbunble.getString("TAGRELATION"));
			}
			SearchActivity.this.startActivity(intentSearch);
			if (objetbunble!= null && objetbunble.containsKey("ADDEXISTINGELMT")) {
				finish();
			}			
		}
	}


}
