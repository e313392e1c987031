/*
 * Acts as the process-wide hub of a metadata-driven data app. It opens the SQLite database and
 * reads XML definitions from rows of tbl_persisted_format through SAX handlers: element types,
 * relations, lists, reports, menu, settings, search fields and exports. Edited definitions are
 * written back with XmlSerializer. Each element type loaded by loadElmtTypes keeps an in-memory
 * list of its rows (currentElmts); the create, save and delete methods here update that list
 * together with the table and reset CalcCache. Relations from the RD_GLOBAL row drive
 * related-element lookup and the one-level cascade in copy and delete, while the generateQuery
 * methods turn stored metadata back into db.execSQL source lines.
 */
package com.minelix.framework.cashregisterlite;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;

import com.minelix.alarmmanager.AlarmReminder;
import com.minelix.handlers.StructuralFDX;
import com.minelix.sql.FrameWorkSQLLiteOpenHelper;
import com.minelix.structural.AppSettings;
import com.minelix.structural.Calculator;
import com.minelix.structural.DropDown;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtType;
import com.minelix.structural.FWContentProvider;
import com.minelix.structural.FWContentProviderTag;
import com.minelix.structural.FWExport;
import com.minelix.structural.GeneralInformation;
import com.minelix.structural.ItemFormat;
import com.minelix.structural.LayoutDefinition;
import com.minelix.structural.ListDefinition;
import com.minelix.structural.ListItemFormat;
import com.minelix.structural.MenuDefault;
import com.minelix.structural.Provider;
import com.minelix.structural.Relation;
import com.minelix.structural.ReportDefinition;
import com.minelix.structural.ScanOption;
import com.minelix.structural.SearchField;
import com.minelix.structural.SectionDefinition;
import com.minelix.structural.StructuralContentProvider;
import com.minelix.structural.StructuralDataValue;
import com.minelix.structural.StructuralElmt;
import com.minelix.structural.StructuralFWExport;
import com.minelix.structural.StructuralList;
import com.minelix.structural.StructuralMenu;
import com.minelix.structural.StructuralProvider;
import com.minelix.structural.StructuralRelation;
import com.minelix.structural.StructuralReport;
import com.minelix.structural.StructuralReportScript;
import com.minelix.structural.StructuralSearchField;
import com.minelix.structural.StructuralSettings;
import com.minelix.structural.StructuralSynchPlan;
import com.minelix.structural.SynchPlan;
import com.minelix.structural.Translation;
import com.minelix.structural.datavalue.DataValue;
import com.minelix.structural.datavalue.DataValueDateTime;
import com.minelix.structural.loadSynchElements;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlSerializer;

/**
 * Other classes reach the shared state through public fields and getters. Most loaders here
 * replace a field with a newly built object rather than merging into it, so references captured
 * before a reload keep pointing at the old objects.
 */
public class FrameWorkApplication extends Application {
	/**
	 * Built in onCreate and shut down by onLowMemory and onTerminate; after a shutdown the field
	 * stays null and getHttpClient hands out a new, unstored client on each call.
	 */
	private HttpClient httpClient;
	public  Activity ac;
	public MenuDefault MenuDefault;
	public ArrayList<String> languages;
	public ArrayList<Translation> translations;
	public AppSettings appSettings;
	public SynchPlan SynchPlan;
	/**
	 * screenHeight and screenWidth stay 0 unless ac is already set when onCreate runs, in which
	 * case they take that display's pixel size.
	 */
	public  int screenHeight;
	public  int screenWidth;
	public List<FWExport> ListFWExport;
	public String onlineSearch;
	public Activity ac2;
	public Boolean reportEditability=false;
	/**
	 * Read once in onCreate: when true, every short-text AutoDropDown field gets a new auto value
	 * list seeded from the distinct values already stored in its column.
	 */
	public Boolean migrateAutoDropDown=false;
	public Boolean SharedList=false;
	public String app_version;
	private String webId;
	public ScanOption scanOption;
	public AdView adView;
	public String reportTag;
	public GeneralInformation gI;
    public Boolean needReload=false;
	/**
	 * Held for other callers; setCurrentElmt and getCurrentElmt store and return the same
	 * reference.
	 */
	private Elmt currentElmt;
	public SQLiteDatabase database;
	/**
	 * Null until loadElmtTypes first runs, and getElmtType triggers that load on demand. Each
	 * reload builds a new list, re-reading every type's definitions and rows.
	 */
	private List<ElmtType> currentElmtTypes;
	/**
	 * Holds only value lists whose vl_type is not 1; auto lists (type 1) are read straight from
	 * the table by GetAllAutoDropDown and getAutoDropDown.
	 */
	private List<DropDown> currentDropDown;
	/**
	 * Replaced by a new empty map after each element create, update or delete done in this class,
	 * so entries cached before such a data change are dropped.
	 */
	public Map<String, String> CalcCache;
	/**
	 * Parsed from the RD_GLOBAL row; saveRelation, deleteRelationDefinition and CreateRelation
	 * edit this list and then rewrite that whole row from it.
	 */
	private List<Relation> listRelation;
	public loadSynchElements lSE;
	private Context context;
/**
 * Startup order: open the database and build default settings from the device locale, then load
 * settings, synch plan, menu, exports, relations, drop-downs and translations, and finally the
 * element types. loadAppSettings already calls getElmtType, which loads the types once while
 * currentElmtTypes is null. The explicit loadElmtTypes call afterwards rebuilds that list from
 * scratch.
 */
@Override
public void onCreate()
{
	super.onCreate();
	// True on a fresh instance, since the field starts null; the HTTP client and app version below
	// are set outside this guard.
	if (currentElmtTypes==null)
	{
		CalcCache = new HashMap<String, String>();
		context=this.getApplicationContext();
		gI = new GeneralInformation(this);
		gI.app=this;
	if (ac!=null)
	{
		DisplayMetrics metrics = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth=metrics.widthPixels;
		screenHeight=metrics.heightPixels;
	}
	// The helper creates or upgrades the schema; every query in this class then goes through the
	// writable handle kept in database.
	FrameWorkSQLLiteOpenHelper helper = new FrameWorkSQLLiteOpenHelper(this);
	database = helper.getWritableDatabase (); 
	this.appSettings=new AppSettings();
	// Upper-cased locale language, e.g. a device set to "fr" gives "FR", the form compared with
	// language_code in loadAllTranslations; a stored settings XML read next can replace it.
	this.appSettings.userLanguage=context.getResources().getConfiguration().locale.getLanguage().toUpperCase();
	loadAppSettings();
	loadSynchPlan();
	loadMenuDefault();
	loadFWExport();
	loadRelation();
	loadAllDropDown();
	// Loads the user's language, falling back to language id 1 and "EN" when the code is not in
	// tbl_languages.
	loadAllTranslations(this.appSettings.userLanguage);
	this.loadElmtTypes();
	if (migrateAutoDropDown)
	{	
		for (ElmtType eT:currentElmtTypes)
		{				
			
			for (DataValue dv:eT.lDV)
			{
				if (dv.AutoDropDown && dv.Type==DataValue.DVShort_Text)
				{
					List<String> ListOfValue=new ArrayList<String>();
					ContentValues values=new ContentValues();
					values.put("vl_label", dv.Tag);
					values.put("vl_type",1);
					values.put("vl_elmt_type_tag", eT.tag);
					// Row id of the new type-1 list, stored with the field tag and the element
					// type tag so getAutoDropDown can later find it by both; every seeded value
					// below points at it.
					int ddId=(int)this.database.insert("tbl_value_list",null,values);
					// Excludes empty strings; NULL values also drop out because a comparison with
					// NULL is not true in SQL. The query orders by the same column, so values
					// arrive sorted.
					String where=dv.ColumnName+ " <> ''";
					Cursor tasksCursor=this.database.query(eT.tblName, new String []{dv.ColumnName}, where, null, null, null, dv.ColumnName);	
					ContentValues definitionValues=new ContentValues();
					tasksCursor.moveToFirst();
					if (!tasksCursor.isAfterLast()) 
					   	do
					   		{	
					    		// Keeps the first occurrence of each value; with the sorted query,
					    		// rows B, A, B arrive as A, B, B and seed A, B.
					    		if (!ListOfValue.contains(tasksCursor.getString(0)))
					    			ListOfValue.add(tasksCursor.getString(0));
					    	} while(tasksCursor.moveToNext());
					// One ContentValues is reused: each put overwrites the same two keys, so every
					// insert writes the current value with the same list id.
					for (String s:ListOfValue) 
					{						
						definitionValues.put("vld_label", s);
						definitionValues.put("vld_vl_id_fkey", ddId);					
						database.insert("tbl_value_list_definition",null,definitionValues);
					}
					tasksCursor.close();
				}
			}
		}
	}
	}
	// Built outside the guard above, so the client field is set whenever onCreate reaches this
	// point.
	this.httpClient = createHttpClient();
	app_version=getAppVersion();

}
/**
 * Returns the version kept in the RR_APP_VERSION row (read through getPersistedFormat). The
 * app_version resource is used instead when no such row exists, the stored text is empty, or the
 * resource text contains "Paid".
 */
private String getAppVersion()
{
	String app_version="";
	app_version=getPersistedFormat("APP_VERSION","");
	if (app_version.equals("") || this.getString(R.string.app_version).contains("Paid"))app_version=getString(R.string.app_version);
	
	return app_version;
}
/**
 * Builds a banner ad for the given activity, starts loading it, and keeps it in the adView field.
 * Nothing here attaches it to a layout, so the caller must add this.adView to its view tree. The
 * layout params fill the parent's width with weight 1 and wrap the height.
 */
public void CreateAdMob(Activity activity)
{
	AdView adView = new AdView(activity, AdSize.BANNER, this.getString(R.string.app_ad_id));
	adView.setVisibility(View.VISIBLE);
	AdRequest request = new AdRequest();
	adView.setLayoutParams(new LinearLayout.LayoutParams(
	        LinearLayout.LayoutParams.FILL_PARENT,
	        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

	adView.loadAd(request);
  	adView.setTag("ADMOB"); 
  	this.adView=adView;

}

/**
 * On memory pressure the pooled connections are closed and the banner reference is dropped.
 * getHttpClient still works afterwards, but it builds a new client on each call.
 */
@Override
public void onLowMemory() {
	super.onLowMemory();
	shutdownHttpClient();
	adView=null;
}

/**
 * Android does not call onTerminate on real devices, so on those devices the shutdown in
 * onLowMemory is the one that runs.
 */
@Override
public void onTerminate() {
    super.onTerminate();
    shutdownHttpClient();
}

/**
 * HTTP/1.1 client with ISO-8859-1 as default content charset and expect-continue enabled. It
 * registers plain sockets on port 80 for http and SSL sockets on 443 for https. The thread-safe
 * connection manager lets one client serve requests from several threads.
 */
private HttpClient createHttpClient() {
	HttpParams params = new BasicHttpParams();
	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
	HttpProtocolParams.setUseExpectContinue(params, true);
	SchemeRegistry schReg = new SchemeRegistry();
	schReg.register(new Scheme("http", PlainSocketFactory
			.getSocketFactory(), 80));
	schReg.register(new Scheme("https", SSLSocketFactory
			.getSocketFactory(), 443));
	ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
			params, schReg);
	return new DefaultHttpClient(conMgr, params);
}

/**
 * Returns the shared client; after a shutdown a new client is built per call and not stored, so
 * such callers do not share a connection pool.
 */
public HttpClient getHttpClient() {
	return this.httpClient == null ? createHttpClient() : this.httpClient;
}

/**
 * Closes the pooled connections through the manager, then clears the field so getHttpClient no
 * longer returns the closed client.
 */
private void shutdownHttpClient() {
	if (this.httpClient != null
			&& this.httpClient.getConnectionManager() != null) {
		this.httpClient.getConnectionManager().shutdown();
	}
	this.httpClient = null;
}
/**
 * Returns the live list itself; changes made through it are saved the next time saveRD writes the
 * list.
 */
public List<Relation> getRelations()
{
	return  this.listRelation;
	}
/**
 * Linear scan comparing Tag text. The scan runs to the end, so with duplicate tags the last match
 * is returned; null when none matches.
 */
public Relation getRelations(String TagRelation)
{
	Relation r = null;		 	
	for (Relation r2:listRelation)
	{
		if (r2.Tag.toString().equals(TagRelation))
		{		
			r=r2;
		}
	}
	return  r;
	}
/**
 * Predicts the next AUTOINCREMENT key: sqlite_sequence holds the largest key issued for the table,
 * so seq 41 gives 42. When the table has no sequence row (nothing was ever inserted), tId stays 0
 * and becomes 1. createElmt reads this value for the suffix of a new ELEMENTID before it inserts.
 */
public int getLastId(String tbl)
{
	String select="select seq from sqlite_sequence where name='"+tbl+"'";
	   Cursor tasksCursor=database.rawQuery(select, null);
	   int tId=0;
	   tasksCursor.moveToFirst();
	   if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
		   		tId=1+tasksCursor.getInt(0);	  
	    	} while(tasksCursor.moveToNext());
	    tasksCursor.close();
	   if (tId==0) tId=1;
	   return tId;
}
/**
 * For synch types, returns the highest key among rows not marked deleted (flag 0, NULL or empty).
 * For other types it returns max over all rows. An empty table yields 0 in both branches: the
 * first query returns no row, and in the second the NULL aggregate is read by getInt as 0.
 */
public int getLastInsertedId(ElmtType eT)
{
	String select;
	Cursor c;
	if (eT.HasToBeSynch)
	{
	String where="has_to_be_deleted = 0 OR has_to_be_deleted ISNULL OR has_to_be_deleted = ''";
	select="select "+eT.idPkey+" from "+eT.tblName+" where "+where+" order by "+eT.idPkey+" DESC LIMIT 1";
	c=database.rawQuery(select, null);
	}
	else
	{
	select="select max("+eT.idPkey+") from "+eT.tblName;
	c=database.rawQuery(select, null);
	}
	   int idPkey=0;
	   c.moveToFirst();
	   if (!c.isAfterLast()) 
	   	do
	   		{
	   		idPkey=c.getInt(0);	  
	    	} while(c.moveToNext());
	    c.close();
	   return idPkey;
}
/**
 * Returns the elements linked to sourceElmt through the relation whose Tag equals TagRelation,
 * matching against the cached currentElmts lists. A TYPE_IMPLICITE relation keeps the link as a
 * value in one of the two types. Other relations go through a separate element type named by the
 * relation tag, whose rows hold two key fields. An unknown tag or a null source gives an empty
 * list.
 */
public List<Elmt> getElmtRelation(String TagRelation, Elmt sourceElmt)
{
	// Starts as an empty Relation rather than null, so an unknown tag falls through the Tag check
	// below and yields the empty list.
	Relation r = new Relation();
	 List<Elmt> lE=new ArrayList<Elmt>();
	 	for (Relation r2:listRelation)
		{
			if (r2.Tag.toString().equals(TagRelation.toString()))
			{				
				r=r2;
			}
		}
	 	if (r!=null && r.Tag!=null && !r.Tag.equals("") && sourceElmt!=null)
	 	{
	 		// When the element is of the target type, its ColumnTarget value is read through
	 		// GetCalculatedValue. That value is matched against ColumnSource of the source-type
	 		// elements; e.g. a value "12" returns every source-type element whose ColumnSource is
	 		// "12". The else at the end of this block pairs with this type check, not with the
	 		// TYPE_IMPLICITE test.
	 		if (r.Type==r.TYPE_IMPLICITE)
	 			if (sourceElmt.Type.equals(r.ElmtTypeTagTarget))
	 			{
	 				String idpkey= sourceElmt.GetCalculatedValue(r.ColumnTarget,this).Value;
	 				ElmtType targetElmtt=getElmtType(r.ElmtTypeTagSource);
	 				lE=this.getListofElmtFromCurrentList(targetElmtt,r.ColumnSource,idpkey);				   	
			    }
		    	else
		    	{
		    		// Otherwise the element is taken as the source side: its ColumnSource value
		    		// selects target-type elements holding that value in ColumnTarget. The null
		    		// check avoids reading Value from a missing calculated value.
		    		if (sourceElmt.GetCalculatedValue(r.ColumnSource,this)!=null)
		    		{
		    			String idpkey= sourceElmt.GetCalculatedValue(r.ColumnSource,this).Value;
		    			ElmtType targetElmtt=getElmtType(r.ElmtTypeTagTarget);
		    			lE=this.getListofElmtFromCurrentList(targetElmtt,r.ColumnTarget,idpkey);
		    		}
		    	}
	 		else
	 		{
	 			// a target element is matched on its own column, as the link row holds it
	 			String idpkey= getDataValueofElement(sourceElmt,r.ElmtTypeTagSource.equals(sourceElmt.Type)?r.ColumnSource:r.ColumnTarget).Value;
	 			// The link type carries the relation's own tag, as set up by CreateRelation; its
	 			// cached rows are scanned rather than the table.
	 			ElmtType eTRelation=getElmtType(r.Tag);
	 			for (Elmt er:eTRelation.currentElmts)
		    	{
		    		// Source side: link rows whose Source+Tag field (e.g. ORDERLINK for source
		    		// ORDER and tag LINK) equals the source key. Each hit adds the target-type
		    		// elements whose ColumnTarget equals that row's Tag+Target field (LINKITEM).
		    		if (r.ElmtTypeTagSource.equals(sourceElmt.Type))
		    		{
		    			if (getDataValueofElement(er,r.ElmtTypeTagSource+r.Tag).Value!=null && getDataValueofElement(er,r.ElmtTypeTagSource+r.Tag).Value.equals(idpkey))
		    			{
		    			    ElmtType targetElementType=getElmtType(r.ElmtTypeTagTarget);
		    			    String field=getDataValueofElement(er,r.Tag+r.ElmtTypeTagTarget).Value;
		    			    lE.addAll(this.getListofElmtFromCurrentList(targetElementType,r.ColumnTarget,field));
		    			  }
		    		 }
		    		else
		    		{
		    			// Target side mirrors this: rows are matched on the Tag+Target field and
		    			// resolved to source-type elements through ColumnSource.
		    			if (getDataValueofElement(er,r.Tag+r.ElmtTypeTagTarget).Value.equals(idpkey))
		    			{
		    			    ElmtType targetElementType=getElmtType(r.ElmtTypeTagSource);
		    			    String field=getDataValueofElement(er,r.ElmtTypeTagSource+r.Tag).Value;
		    			    lE.addAll(this.getListofElmtFromCurrentList(targetElementType,r.ColumnSource,field));
		    			  }
		    		}
		    	}
	 		}   
	 	}
	return  lE;
	}
public List<ElmtType> getElmtTypes()
{
		return  currentElmtTypes;
	}
/**
 * Registers a language and seeds it with an empty text for every distinct token already present in
 * any language (GROUP BY trans_token), so each token has a row to update later. The languages
 * cache gets the code only after the seeding is done.
 */
public void insertLanguage(String lang)
{
	ContentValues values=new ContentValues();
	values.put("language_code",lang);
	database.insert("tbl_languages",null,values);
	Cursor tasksCursor;
	tasksCursor=database.query("tbl_translations", new String []{"trans_token"}, null, null, "trans_token", null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	    		// Goes through insertTranslation: the new language has no text yet, so its insert
	    		// branch runs. The cached translations change only if lang is the user language.
	    		insertTranslation(tasksCursor.getString(0),"",lang);
	    	} while(tasksCursor.moveToNext());
		   	tasksCursor.close();
		   	this.languages.add(lang);
}
/**
 * The numeric id is looked up first because translation rows reference languages by id, not code;
 * once the language row is deleted, the id can no longer be resolved.
 */
public void DeleteLanguage(String lang)
{
	int languageId= GetLanguageId(lang);
	database.delete("tbl_translations", "trans_languageId = " + languageId, null);
	String where="language_code = '" + lang+"'";
	database.delete("tbl_languages", where, null);
	this.languages.remove(lang);
}
/**
 * Returns the id of the row whose code matches (the last one if several do), or 0 when the code is
 * unknown.
 */
private int GetLanguageId(String lang)
{
	int languageId=0;
	String []columns=new String []{"languageId"};
	String where="language_code = '" + lang+"'";
	Cursor tasksCursor=database.query("tbl_languages", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		languageId=tasksCursor.getInt(0);
	    	} while(tasksCursor.moveToNext());
		   	tasksCursor.close();
		   	return languageId;
}
/**
 * Writes a token's text in one language and mirrors it in the cached list when that language is
 * the user's. The stored text picks the path: non-empty leads to an update, empty or missing leads
 * to an insert. An unknown language code inserts nothing, because the lookup below finds no row.
 */
public void insertTranslation(String token,String trans, String lang)
{
	// Makes sure the cache exists before the mirror step at the end.
	if (translations==null) loadAllTranslations(this.appSettings.userLanguage);
	String existingText=loadTranslation(token,lang);
	if (!existingText.equals(""))
	{
		int languageId= GetLanguageId(lang);	
		ContentValues values=new ContentValues();
		values.put("trans_text",trans);		
		String where="trans_token = ? AND trans_languageId = ?";
		database.update("tbl_translations",values ,where, new String []{token,String.valueOf(languageId)});
	}
	else
	{
		Cursor tasksCursor;
		String []columns=new String []{"languageId"};
		String where="language_code = '" + lang+"'";
		tasksCursor=database.query("tbl_languages", columns, where, null, null, null, null);
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
		{
			ContentValues values=new ContentValues();
			values.put("trans_token",token);		
			values.put("trans_text",trans);
			values.put("trans_languageId", tasksCursor.getInt(0));			  
			database.insert("tbl_translations",null,values);
		}
		tasksCursor.close();
	}
	// Cache update: the first cached entry with this token gets the new text and the method
	// returns; otherwise a new entry is appended.
	if (lang.equals(this.appSettings.userLanguage))
	{
		Translation t1;
		for (Translation t:this.translations)
		{
			if (t.token.equals(token))
			{
				t.transText=trans;
				return;
			}
			}
		t1=new Translation();
		t1.token=token;
		t1.transText=trans;
		this.translations.add(t1);
	}
}
/**
 * Bound-parameter lookup of one token in one language. Returns "" for a null token, an unknown
 * language (id 0) or a missing row, and the last row's text if several exist.
 */
public String loadTranslation(String token, String languageCode)
{
	if (token==null) return "";
	String transText="";
	int languageId= GetLanguageId(languageCode);
	String []columns=new String []{"trans_text"};
	String []searchField=new String []{token,String.valueOf(languageId)};
	String where="trans_token = ? AND trans_languageId = ?";
	Cursor tasksCursor=database.query("tbl_translations", columns, where, searchField, null, null, null);
		    tasksCursor.moveToFirst();
		    if (!tasksCursor.isAfterLast())
		    	do
		    		{
		    			transText=tasksCursor.getString(0);
		    	} while(tasksCursor.moveToNext());
		    tasksCursor.close();
		    return transText;
}
/**
 * Rebuilds both caches: languages gets every code in tbl_languages, translations only the rows of
 * the requested language. When lang is not found, language id 1 is loaded. Whenever the loaded id
 * is 1, userLanguage is forced to "EN"; e.g. asking for "DE" with no DE row yields language 1's
 * texts and "EN".
 */
public void loadAllTranslations(String lang)
{
	translations=new ArrayList<Translation>();
	languages=new ArrayList<String>();
	Cursor tasksCursor;
	int languageIdToLoad=1;
	String []columns=new String []{"languageId","language_code"};
	tasksCursor=database.query("tbl_languages", columns, null, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		languages.add(tasksCursor.getString(1));
	    		if (tasksCursor.getString(1).equals(lang)) languageIdToLoad=tasksCursor.getInt(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	columns=new String []{"trans_token","trans_text"};
	tasksCursor=database.query("tbl_translations", columns, "trans_languageId = " + languageIdToLoad, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
			Translation t=new Translation();
			t.token=tasksCursor.getString(0);
			t.transText=tasksCursor.getString(1);
			translations.add(t);
	    	} while(tasksCursor.moveToNext());
		tasksCursor.close();
	
	if (languageIdToLoad==1)
	{
		appSettings.userLanguage="EN";
	}
}
/**
 * Returns the cached text of the first matching token whose text is non-empty, otherwise the token
 * itself. Untranslated tokens therefore show their raw name, e.g. "VLD_RED_3" with no text returns
 * "VLD_RED_3".
 */
public String getTranslation(String token)
{	
	for (Translation t:translations)
	{
		if (t.token.equals(token)) 
		{
			if (!t.transText.equals(""))
			{
				return t.transText;
			}
		}
	}
	return token;
}
/**
 * Rebuilds currentElmtTypes from tbl_element_type in key order. Each type's PP_ and CP_ rows are
 * parsed first, because the FDD parser takes their provider lists. Reports (RF_), lists (LF_) and
 * search fields are attached next, and all rows are read last. loadList must run before
 * getAllElmts, which sorts by the first list definition.
 */
public void loadElmtTypes()
{
	currentElmtTypes=new ArrayList<ElmtType>();
	Cursor tasksCursor;
	String []columns=new String []{"elmtt_id_pkey","elmtt_tag","elmtt_label"};
	tasksCursor=database.query("tbl_element_type", columns, null, null, null, null, "elmtt_id_pkey");
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		Integer id=tasksCursor.getInt(0);
	    		String tag=tasksCursor.getString(1);
	    		String label=tasksCursor.getString(2);
	    		InputSource iPP=new InputSource(new java.io.StringReader(loadProviders(tag)));
	    		StructuralProvider sPP=getStructuralProvider(iPP);
	    		InputSource iCP=new InputSource(new java.io.StringReader(loadContentProviders(tag)));
	    		StructuralContentProvider sCP=getStructuralContentProvider(iCP);
	    		InputSource fdd=new InputSource(new java.io.StringReader(loadFDD(tag)));
	    		StructuralDataValue sDV=getStructuralDataValue(fdd,sPP.lProviders,sCP.lContentProvider);
	    		ElmtType eT=new ElmtType(id,tag,label,sDV);
	    		// The FDD parser received these lists possibly null; they are defaulted only here,
	    		// after the data values were parsed, so the type itself gets non-null provider
	    		// lists.
	    		if (sPP.lProviders==null) sPP.lProviders=new ArrayList<Provider>();
	    		if (sCP.lContentProvider==null) sCP.lContentProvider=new ArrayList<FWContentProvider>();
	    		eT.lProviders=sPP.lProviders;
	    		eT.lContentProviders=sCP.lContentProvider;
	    		// Each provider gets its own search fields from its SS_ row; if several providers
	    		// are flagged preferred, the last one in the list wins.
	    		for (Provider pp:sPP.lProviders)
	    		{
	    			pp.lSF=this.loadSearchFields(pp.Tag);
	    			if (pp.Preferred) eT.PreferredProvider=pp.Tag;
	    		}
	    		this.loadRF(tag,eT);
	    		this.loadList(tag,eT);
	    		eT.lSearchField=loadSearchFields(tag);
	    		List<Elmt> lElmt=getAllElmts(eT);
	    		eT.setCurrentElmts(lElmt);
	    		currentElmtTypes.add(eT);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
}
/**
 * Builds a detached type from its FDD, PP_ and CP_ rows only: id 0 and label equal to tag. No
 * reports, lists, search fields or rows are loaded, and the type is not added to currentElmtTypes.
 */
public ElmtType LoadElmtType(String tag)
{
	InputSource iPP=new InputSource(new java.io.StringReader(loadProviders(tag)));
    StructuralProvider sPP=getStructuralProvider(iPP);
    InputSource iCP=new InputSource(new java.io.StringReader(loadContentProviders(tag)));
    StructuralContentProvider sCP=getStructuralContentProvider(iCP);
    InputSource fdd=new InputSource(new java.io.StringReader(loadFDD(tag)));
    StructuralDataValue sDV=getStructuralDataValue(fdd,sPP.lProviders,sCP.lContentProvider);
    ElmtType eT=new ElmtType(0,tag,tag,sDV);
    return eT;
}
/**
 * Reads the FDD_<tag> row, the last one if several; returns "" when absent, and the caller still
 * passes that text to the parser.
 */
private String loadFDD(String tag)
{
	String fdd="";
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'FDD_"+tag+"'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		fdd=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	return fdd;
}
/**
 * Counter kept in the RR_<tag> row: the first call inserts "1" and returns 1, and each later call
 * adds one, e.g. stored "3" becomes "4" and 4 is returned. It shares the RR_ prefix with
 * getPersistedFormat and setPersistedFormat, so reading the same tag there sees this counter.
 */
public int SearchRestriction(String tag)
{
	String fdd="";
	int restriction=1;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'RR_"+tag+"'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	if (tasksCursor.getCount()!=0)
	{
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		fdd=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
		ContentValues values=new ContentValues();
		restriction=Integer.parseInt(fdd)+1;
		values.put("pdf_data",String.valueOf(restriction));
		where="pdf_tag = 'RR_"+tag+"'";
		database.update("tbl_persisted_format", values, where, null);
	}
	else database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('RR_"+tag+"',null,'"+String.valueOf(restriction)+"')");
	tasksCursor.close();
	return restriction;
}
/**
 * Reads the RR_<tag> row and returns its text, or value when no row exists. For example,
 * getPersistedFormat("APP_LOCK","false") reads RR_APP_LOCK and gives "false" on a fresh database.
 * With several rows, the last one read wins.
 */
public String getPersistedFormat(String tag, String value)
{
	String fdd=value;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'RR_"+tag+"'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	if (tasksCursor.getCount()!=0)
	{
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		fdd=tasksCursor.getString(0);	    		
	    	} while(tasksCursor.moveToNext());	
	}
	tasksCursor.close();
	return fdd;
}
/**
 * Returns a per-install id: the first call creates a random UUID and commits it to the private
 * PREF_UNIQUE_ID preferences, and later calls read it back. The local starts null, so its null
 * check is always true and the preferences are read on every call.
 */
public String getUniqueId() {
    String uniqueID = null;
    String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    if (uniqueID == null) {
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uniqueID == null) {
            uniqueID = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueID);
            editor.commit();
        }
    }
    return uniqueID;
}

/**
 * Upsert of the RR_<tag> row: the count from the query picks update or insert, and the insert
 * binds value as a parameter.
 */
public void setPersistedFormat(String tag, String value)
{
	Cursor tasksCursor;
	ContentValues values=new ContentValues();
	values.put("pdf_data",String.valueOf(value));
	String where="pdf_tag = 'RR_"+tag+"'";
	String []columns=new String []{"pdf_data"};
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	if (tasksCursor.getCount()!=0)
	{
		database.update("tbl_persisted_format", values, where, null);
	}
	else database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('RR_"+tag+"',null,?)", new Object[]{value});
	tasksCursor.close();
}
/**
 * Parses an FDD document with a StructuralDataValue handler that already holds the type's
 * providers and content providers. Parser errors are only printed, so the handler comes back with
 * whatever it collected before the failure, possibly no fields at all.
 */
private StructuralDataValue getStructuralDataValue(InputSource fdd,List<Provider> lProviders,List<FWContentProvider> lContentProvider)
{
	DefaultHandler gestionnaire =new StructuralDataValue(lProviders,lContentProvider);
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(fdd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException se) {
		System.out.println("Erreur de parsing"+se.getStackTrace().toString());
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralDataValue) gestionnaire;
}
/**
 * Reads the PP_<tag> row, "" if absent; the last row wins if there are several.
 */
private String loadProviders(String tag)
{
	String pp="";
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'PP_"+tag+"'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		pp=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	return pp;
}
/**
 * Parses provider XML; callers read lProviders from the returned handler, and loadElmtTypes
 * replaces it with an empty list when parsing leaves it null.
 */
private StructuralProvider getStructuralProvider(InputSource fdd)
{
	DefaultHandler gestionnaire =new StructuralProvider();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(fdd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralProvider) gestionnaire;
}
/**
 * Serializes every provider of eT into FWProvider XML. Preferred is derived rather than copied: it
 * is "true" only for the provider whose Tag equals eT.PreferredProvider. Any exception from the
 * serializer is rethrown wrapped in a RuntimeException.
 */
private String writePP(ElmtType eT)
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "FWProvider");
	    	for (Provider pp:eT.lProviders)
	    	{
	    		serializer.startTag("", "Provider");
	    			serializer.startTag("", "Tag");
		        	serializer.text(pp.Tag);
		    		serializer.endTag("", "Tag");
		    		serializer.startTag("", "Name");
		        	serializer.text(pp.Name);
		    		serializer.endTag("", "Name");
		    		serializer.startTag("", "Url");
		        	serializer.text(pp.Url);
		    		serializer.endTag("", "Url");
		    		serializer.startTag("", "Preferred");
		    		if (pp.Tag.equals(eT.PreferredProvider))
		    			serializer.text("true");
		    		else serializer.text("false");
		    		serializer.endTag("", "Preferred");
		    		serializer.startTag("", "Structure");
		        	serializer.text(pp.Structure);
		    		serializer.endTag("", "Structure");
		    		serializer.startTag("", "Type");
		        	serializer.text(String.valueOf(pp.Type));
		    		serializer.endTag("", "Type");
	    		
	    		serializer.endTag("", "Provider");
	    	}
	    	serializer.endTag("", "FWProvider");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}

/**
 * Overwrites the existing PP_<tag> row; when there is no such row, the update changes nothing and
 * no row is created.
 */
public void saveProvider(ElmtType eT)
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writePP(eT));		
	String where="pdf_tag = 'PP_"+eT.tag+"'";
	database.update("tbl_persisted_format",values ,where, null);
}
/**
 * Reads the CP_<tag> row, "" if absent.
 */
private String loadContentProviders(String tag)
{
	String pp="";
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'CP_"+tag+"'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		pp=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	return pp;
}
/**
 * Content-provider counterpart of getStructuralProvider; loadElmtTypes replaces lContentProvider
 * with an empty list when parsing leaves it null.
 */
private StructuralContentProvider getStructuralContentProvider(InputSource fdd)
{
	DefaultHandler gestionnaire =new StructuralContentProvider();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(fdd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralContentProvider) gestionnaire;
}
/**
 * Linear lookup in the cache, loading all types first when the cache is null. Null, empty and
 * unknown tags give null. Because of the lazy load, the first call can cost a full reload.
 */
public ElmtType getElmtType(String tag)
{ 
	if (currentElmtTypes==null) loadElmtTypes();
	if (tag==null || tag.equals("")) return null;
	List<ElmtType> lElmtt=currentElmtTypes;
		for (ElmtType eT :lElmtt)
	    {
	    	if (eT.tag.equals(tag))
	    	{
	        	return eT;
	        	}
	    }
	return null;
	}
/**
 * Reads every live row of a type into new Elmt objects. The column array follows eT.lDV order with
 * modification_date appended, so cursor index j lines up with the j-th definition. Each value is a
 * new DataValue (a DataValueDateTime for date, hour and reminder types) carrying the definition's
 * settings and the row's text. A failing query on a synch type is swallowed and yields an empty
 * list.
 */
public List<Elmt> getAllElmts(ElmtType eT)
{

		List<Elmt> lElmts=new ArrayList<Elmt>();
		// One slot per field plus one, e.g. 5 fields give 6 columns with modification_date at
		// index 5.
		String[] columnName =new String[eT.lDV.size()+1];
		int i=0;
		for (DataValue dv:eT.lDV) 
	    	{
			columnName[i]=dv.ColumnName;
	    		i++;	    		
	    	}
		columnName[i]="modification_date";
		// A type with no list definition makes get(0) throw; CreateNewElementType stores an LF_
		// row so that new types have one after a reload.
		ListDefinition lD=eT.sList.get(0);
		String sortColumnm=eT.idPkey;
		String where=null;
		if (lD.SortTag.contains("::")) {
			// composite sort tags keep the primary key as sort column
			}
		else
		{
			// A plain tag is turned into its column: a SortTag "NAME" whose field uses column
			// cust_name sorts by cust_name. An empty or unknown tag keeps primary-key order.
			if (!lD.SortTag.equals("") && eT.getDataValue(lD.SortTag)!=null)
			sortColumnm=eT.getDataValue(lD.SortTag).ColumnName;
		}
		Cursor tasksCursor=null;
		// Synch types keep deleted rows in the table with a flag, so rows whose flag is not 0,
		// NULL or '' are left out.
		if (eT.HasToBeSynch)
		{
		where="has_to_be_deleted = 0 OR has_to_be_deleted ISNULL OR has_to_be_deleted = ''";
		try{
		tasksCursor=database.query(eT.tblName, columnName, where, null, null, null, sortColumnm);
		}
		catch(Exception e)
		{
		
		}
		}
		else
		{
		tasksCursor=database.query(eT.tblName, columnName, null, null, null, null, sortColumnm);
		
		}
		if (tasksCursor!=null)
		{
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
		   	do
		   		{	
		   		Elmt el=new Elmt(eT.id,eT.tag);
		   		el.Attributes=new ArrayList<DataValue>();
		   		int j=0;
		   		for (DataValue dv:eT.lDV)
		    	{
		   			DataValue newDV=new DataValue();
		   			if(dv.Type==DataValue.DVDate || dv.Type==DataValue.DVHour || dv.Type==DataValue.DVReminder) 
		   			{
		   				newDV=new DataValueDateTime();
		   			}
		   			newDV.Tag=dv.Tag;
		    		newDV.Type=dv.Type;
		    		newDV.Label=dv.Label;
		    		newDV.AllowOwnData=dv.AllowOwnData;
		    		newDV.ColumnName=dv.ColumnName;
		    		newDV.DropDown=dv.DropDown;
		    		newDV.AutoDropDown=dv.AutoDropDown;
		    		newDV.Mandatory=dv.Mandatory;
		    		newDV.Value=tasksCursor.getString(j);
		    		el.Attributes.add(newDV);
		    		j++;
		    	}
		   		// Read by name because it sits after all the field columns; String.valueOf turns a
		   		// NULL timestamp into the text "null".
		   		el.modification_date=String.valueOf(tasksCursor.getString(tasksCursor.getColumnIndex("modification_date")));
		   		el.isEditable=true;
		    		lElmts.add(el);
		    	} while(tasksCursor.moveToNext());		   	
		tasksCursor.close();
		}
		return lElmts;
	}
/**
 * Runs a raw WHERE fragment against the type's table. For example, whereDv "cust_total > 10" on a
 * synch type with a date-like sDv becomes "(has_to_be_deleted = 0 OR ...) AND cust_date <> '' AND
 * cust_total > 10". A null or empty fragment returns an empty list without querying.
 */
public List<Elmt> searchByDataValue(ElmtType eT, DataValue sDv,String whereDv)
{
	
	List<Elmt> lElmts=new ArrayList<Elmt>();
	if (whereDv==null || whereDv.equals("")) return lElmts;
	String[] columnName =new String[eT.lDV.size()+1];
	int i=0;
	for (DataValue dv:eT.lDV) 
    	{
		columnName[i]=dv.ColumnName;
    		i++;	    		
    	}
	columnName[i]="modification_date";
	String where="";
	if (eT.HasToBeSynch)
	{
		where=where+"(has_to_be_deleted = 0 OR has_to_be_deleted ISNULL OR has_to_be_deleted = '') AND ";
	}
	// For date, hour and reminder fields, rows with empty text in sDv's column are left out before
	// the caller's condition applies.
	if (sDv.Type==DataValue.DVDate || sDv.Type==DataValue.DVHour || sDv.Type==DataValue.DVReminder)
	{
		where=where+sDv.ColumnName+" <> '' AND ";
	}
	where=where+whereDv;
	Cursor tasksCursor;
	tasksCursor=database.query(eT.tblName, columnName, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	   			Elmt el=new Elmt(eT.id,eT.tag);
		   		el.Attributes=new ArrayList<DataValue>();
		   		int j=0;
		   		for (DataValue dv:eT.lDV)
		    	{
		   			DataValue newDV=new DataValue();
		   			if(dv.Type==DataValue.DVDate || dv.Type==DataValue.DVHour || dv.Type==DataValue.DVReminder) 
		   			{
		   				newDV=new DataValueDateTime();
		   			}
		   			newDV.Tag=dv.Tag;
		    		newDV.Type=dv.Type;
		    		newDV.Label=dv.Label;
		    		newDV.AllowOwnData=dv.AllowOwnData;
		    		newDV.ColumnName=dv.ColumnName;
		    		newDV.DropDown=dv.DropDown;
		    		newDV.AutoDropDown=dv.AutoDropDown;
		    		newDV.Value=tasksCursor.getString(j);
		    		el.Attributes.add(newDV);
		    		j++;
		    	}
		   		el.modification_date=String.valueOf(tasksCursor.getString(tasksCursor.getColumnIndex("modification_date")));
		   		el.isEditable=true;
		    		lElmts.add(el);
	    	} while(tasksCursor.moveToNext());		   	
	tasksCursor.close();
	return lElmts;
}
/**
 * Builds rows the same way as the overload above, but the condition is sDv's column followed by
 * operator, with field bound as the only argument. operator must therefore carry exactly one ?
 * placeholder, e.g. "> ?" gives "cust_total > ?". A null field returns an empty list.
 */
public List<Elmt> searchByDataValue(ElmtType eT, DataValue sDv, String operator,String field)
{
	
	List<Elmt> lElmts=new ArrayList<Elmt>();
	if (field==null) return lElmts;
	String[] columnName =new String[eT.lDV.size()+1];
	int i=0;
	for (DataValue dv:eT.lDV) 
    	{
		columnName[i]=dv.ColumnName;
    		i++;	    		
    	}
	columnName[i]="modification_date";
	String where="";
	if (eT.HasToBeSynch)
	{
		where=where+"(has_to_be_deleted = 0 OR has_to_be_deleted ISNULL OR has_to_be_deleted = '') AND ";
	}
	if (sDv.Type==DataValue.DVDate || sDv.Type==DataValue.DVHour || sDv.Type==DataValue.DVReminder)
	{
		where=where+sDv.ColumnName+" <> '' AND ";
	}
	String []searchField=new String []{field};
	where=where+sDv.ColumnName+" "+operator;
	Cursor tasksCursor;
	tasksCursor=database.query(eT.tblName, columnName, where, searchField, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	   			Elmt el=new Elmt(eT.id,eT.tag);
		   		el.Attributes=new ArrayList<DataValue>();
		   		int j=0;
		   		for (DataValue dv:eT.lDV)
		    	{
		   			DataValue newDV=new DataValue();
		   			if(dv.Type==DataValue.DVDate || dv.Type==DataValue.DVHour || dv.Type==DataValue.DVReminder) 
		   			{
		   				newDV=new DataValueDateTime();
		   			}
		   			newDV.Tag=dv.Tag;
		    		newDV.Type=dv.Type;
		    		newDV.Label=dv.Label;
		    		newDV.AllowOwnData=dv.AllowOwnData;
		    		newDV.ColumnName=dv.ColumnName;
		    		newDV.DropDown=dv.DropDown;
		    		newDV.AutoDropDown=dv.AutoDropDown;
		    		newDV.Value=tasksCursor.getString(j);
		    		el.Attributes.add(newDV);
		    		j++;
		    	}
		   		el.modification_date=String.valueOf(tasksCursor.getString(tasksCursor.getColumnIndex("modification_date")));
		   		el.isEditable=true;
		    		lElmts.add(el);
	    	} while(tasksCursor.moveToNext());		   	
	tasksCursor.close();
	return lElmts;
}
/**
 * Filters a type's cached rows by exact string equality of the value under dvTag. Rows with a null
 * value never match, so a null dvValue returns nothing. When HasToReloadList is set, the cache is
 * read again from the table first and the flag is cleared.
 */
public List<Elmt> getListofElmtFromCurrentList(ElmtType eT, String dvTag,String dvValue)
{
	List<Elmt> lElmt = new ArrayList<Elmt>();
	if (eT.HasToReloadList)
	{
		eT.currentElmts=getAllElmts(eT);
		eT.HasToReloadList=false;
	}
	for (Elmt e:eT.currentElmts)
	{
		if (e.getDataValueofElement(dvTag).Value!=null && e.getDataValueofElement(dvTag).Value.equals(dvValue)) lElmt.add(e);
	}
	return lElmt;
}
/**
 * Filters an in-memory list without touching the database. "=" and "!=" compare the text exactly;
 * ">" applies only to date fields and compares the results of DataValueDateTime.formatDate. Any
 * other operator, or ">" on a non-date field, matches nothing, and elements with a null value are
 * skipped.
 */
public List<Elmt> SearchByDataValueFromList(String dvTagToCompare,String dvValueToCompare,String operator,List<Elmt> lElmt )
{
	List<Elmt> lElmtToReturn = new ArrayList<Elmt>();
	for (Elmt e:lElmt)
	{
		DataValue dvToCompare=e.getDataValueofElement(dvTagToCompare);		
		if (dvToCompare.Value!=null)
		{
			if (operator.equals("=") && dvToCompare.Value.equals(dvValueToCompare)) lElmtToReturn.add(e);
			if (dvToCompare.Type==DataValue.DVDate)
				if (operator.equals(">")) 
					if (DataValueDateTime.formatDate(dvToCompare.Value).compareTo(DataValueDateTime.formatDate(dvValueToCompare))>0) lElmtToReturn.add(e);		
			if (operator.equals("!=") && !dvToCompare.Value.equals(dvValueToCompare)) lElmtToReturn.add(e);
		}
	}
	return lElmtToReturn;
}
/**
 * Loads one row by primary key straight from the table, bypassing the cache. For a non-integer key
 * or a missing row, the element from new Elmt(eT) is returned unchanged. Only the definition
 * columns are read, so modification_date is not set, and isNew becomes false only when a row is
 * found.
 */
public Elmt getElmtByIdPkey(String eIdPkey,String etTag)
{
	ElmtType eT=getElmtType(etTag);
	Elmt e=new Elmt(eT);
	Cursor tasksCursor;
	String[] columnName=new String[eT.lDV.size()];
	int i=0;
	for (DataValue dv:eT.lDV) 
	{
		columnName[i]=dv.ColumnName;
		i++;
	}
	// Checked first so that parseInt below cannot fail; the key then goes into the SQL as a
	// number.
	if (DataValue.isInteger(eIdPkey))
	{
		String where =eT.idPkey+" = "+Integer.parseInt(eIdPkey);
		tasksCursor=database.query(eT.tblName, columnName, where, null, null, null, null);
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
		   	do
		   		{ e.isNew=false;
		    		e.Attributes=new ArrayList<DataValue>();
		    		int j=0;
		    		for (DataValue dv:eT.lDV)
		    	{
		    			DataValue newDV=new DataValue();
		    			if(dv.Type==DataValue.DVDate || dv.Type==DataValue.DVHour || dv.Type==DataValue.DVReminder) 
		   				{
		   					newDV=new DataValueDateTime();
		   				}
		    			newDV.Tag=dv.Tag;	    		
		    			newDV.Type=dv.Type;
		    			newDV.Label=dv.Label;
		    			newDV.AllowOwnData=dv.AllowOwnData;
		    			newDV.ColumnName=dv.ColumnName;
		    			newDV.DropDown=dv.DropDown;
		    			newDV.Value=tasksCursor.getString(j);

		    			e.Attributes.add(newDV);
		    		j++;
		    			
		    	}
		    	e.isEditable=true;
		    	} while(tasksCursor.moveToNext());
		tasksCursor.close();
	}
	return e;
}
/**
 * Scans the cached rows for an ELEMENTID equal to elmtIdFkey. The loop does not stop early, so the
 * last match is returned, or null when none matches.
 */
public Elmt getElmtByElmtIdFkey(String elmtIdFkey,String etTag)
{
	Elmt returnE=null;
	ElmtType eT=getElmtType(etTag);
	for (Elmt e:eT.currentElmts) 
	{
		if (this.getDataValueofElement(e, "ELEMENTID").Value.equals(elmtIdFkey)) returnE=e;
	}
	return returnE;
}
/**
 * Same scan on the ID field, comparing the key as text, e.g. "42".
 */
public Elmt getElmtByIdPkeyFromCurrentList(String idPkey,String etTag)
{
	Elmt returnE=null;
	ElmtType eT=getElmtType(etTag);
	for (Elmt e:eT.currentElmts) 
	{
		if (this.getDataValueofElement(e, "ID").Value.equals(idPkey)) returnE=e;
	}
	return returnE;
}
public void setCurrentElmt(Elmt currentElmt) {
	this.currentElmt = currentElmt;
}
public Elmt getCurrentElmt() {
	return currentElmt;
}
/**
 * Copies e's values by tag into a new element of the same type. Without create, the copy lives
 * only in memory and still carries e's ID and ELEMENTID values. With create, it is inserted under
 * a new ELEMENTID, and related elements are copied one level deep for each relation that inherits
 * copy and delete from e's side.
 */
public Elmt copyElmt(Elmt e, Boolean create)
{
	Elmt copyElmt= new Elmt(getElmtType(e.Type));
	copyElmt.isEditable=true;
	for (DataValue dv:e.Attributes)
	{
		// The ID value is copied too; createElmt leaves ID out of the insert and then overwrites
		// it with the new key.
		copyElmt.getDataValueofElement(dv.Tag).Value=dv.Value;
	}
	if (create){
		// Cleared so that createElmt generates a new ELEMENTID instead of reusing e's.
		copyElmt.getDataValueofElement("ELEMENTID").Value="";
		this.createElmt(copyElmt, true);
		for (Relation r:this.listRelation)
		{
			// e is on the target side: each related element is duplicated and its ColumnSource is
			// pointed at the copy's ColumnTarget value, so the duplicates hang off the new element
			// instead of e.
			if (r.InheritCopyDeleteFromTarget && r.ElmtTypeTagTarget.equals(e.Type))
			{
				List<Elmt> lElmtRelation=this.getElmtRelation(r.Tag, e);
				for(Elmt eRelation:lElmtRelation)
				{
					Elmt copyElmtRelation= new Elmt(getElmtType(eRelation.Type));
					copyElmtRelation.isEditable=true;
					for (DataValue dv:eRelation.Attributes)
					{
						copyElmtRelation.getDataValueofElement(dv.Tag).Value=dv.Value;
					}
					copyElmtRelation.getDataValueofElement(r.ColumnSource).Value=copyElmt.getDataValueofElement(r.ColumnTarget).Value;
					copyElmtRelation.getDataValueofElement("ELEMENTID").Value="";
					this.createElmt(copyElmtRelation, true);
				}
			}
			else if (r.InheritCopyDeleteFromSource && r.ElmtTypeTagSource.equals(e.Type))
			{
				// e is on the source side: each related element is duplicated, then the copy's
				// ColumnSource takes that duplicate's ColumnTarget value and the copy is saved by
				// ID. With several related elements, the value from the last duplicate is the one
				// left stored.
				List<Elmt> lElmtRelation=this.getElmtRelation(r.Tag, e);
				for(Elmt eRelation:lElmtRelation)
				{
					Elmt copyElmtRelation= new Elmt(getElmtType(eRelation.Type));
					copyElmtRelation.isEditable=true;
					for (DataValue dv:eRelation.Attributes)
					{
						copyElmtRelation.getDataValueofElement(dv.Tag).Value=dv.Value;
					}
					copyElmtRelation.getDataValueofElement("ELEMENTID").Value="";
					this.createElmt(copyElmtRelation, true);
					copyElmt.getDataValueofElement(r.ColumnSource).Value=copyElmtRelation.getDataValueofElement(r.ColumnTarget).Value;
					this.saveElmt(copyElmt, "ID", true);
				}
			}
		}
	}
	return copyElmt;
}
/**
 * Updates an existing element, or inserts it through createElmt when isNew. Fields flagged
 * AllowOwnData are recalculated first, and every field except ID is written. tag picks the key
 * column for the WHERE, e.g. "ID" gives "cust_id_pkey = ?" bound to the ID value. modificationDate
 * true stamps the current UTC time; false writes back the element's stored timestamp.
 */
public void saveElmt(Elmt e, String tag, Boolean modificationDate) {
	// Java assert statements only run when assertions are enabled in the VM.
	assert e != null;
	if (!e.isNew)
	{
		this.CalcCache=new HashMap<String, String>();
		ContentValues values=new ContentValues();
		for(DataValue dv:e.Attributes)
		{
			// On update only AllowOwnData fields are recalculated, while createElmt recalculates
			// every field; the DataValue returned by the calculator is the one whose value is
			// written.
			if (dv.AllowOwnData)dv=Calculator.calculateDVFormula(dv, e, this.getElmtType(e.Type),this);
			if (!dv.Tag.equals("ID"))
			values.put(dv.ColumnName,dv.Value);
		}
		if (modificationDate)
		{
			// UTC in "yyyy-MM-dd HH:mm:ss" form, so stamps compare correctly as text whatever the
			// device time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date= new Date();
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
			String timestamp=dateFormat.format(date);
			values.put("modification_date",timestamp);
			e.modification_date=timestamp;
		}
		else
		{
			values.put("modification_date",e.modification_date);
		}
		String tblName=this.getElmtType(e.Type).tblName;
		String where= e.getDataValueofElement(tag).ColumnName + " = ?";
		database.update(tblName, values, where, new String []{String.valueOf(e.getDataValueofElement(tag).Value)});
		// Sets ListHasToBeRefresh on the type; the cached currentElmts list itself is not touched
		// here.
		this.getElmtType(e.Type).ListHasToBeRefresh=true;
	}
	else this.createElmt(e, modificationDate);
}
/**
 * Empties the type's table with a plain delete: no soft-delete flag and no alarm handling as in
 * deleteOnlyElmt. All types are then rebuilt from the database so the caches match the empty
 * table.
 */
public void deleteAllElements(String eTTag)
{
	ElmtType eT= getElmtType(eTTag);
	database.delete(eT.tblName, null, null);		
	loadElmtTypes();
}
/**
 * Cascades one level: for each relation that inherits copy and delete from e's side, related
 * elements are removed with deleteOnlyElmt before e itself, so their own relations are not
 * followed further.
 */
public void deleteElmt(Elmt e)
{
	for (Relation r:this.listRelation)
	{
		if (r.InheritCopyDeleteFromTarget && r.ElmtTypeTagTarget.equals(e.Type))
		{
			List<Elmt> lElmtRelation=this.getElmtRelation(r.Tag, e);
			for(Elmt eRelation:lElmtRelation)
			{
				this.deleteOnlyElmt(eRelation);
			}
		}
		else if (r.InheritCopyDeleteFromSource && r.ElmtTypeTagSource.equals(e.Type))
		{
			List<Elmt> lElmtRelation=this.getElmtRelation(r.Tag, e);
			for(Elmt eRelation:lElmtRelation)
			{
				this.deleteOnlyElmt(eRelation);
			}
		}
	}
	this.deleteOnlyElmt(e);
	
}
/**
 * Removes one element: cancels its future reminder alarms, deletes or flags the row, and updates
 * the cache.
 */
private void deleteOnlyElmt(Elmt e)
{
	for (DataValue dv:e.Attributes)
	{
		// Reminder values are split on "|". The first part must parse with "yyyy-MM-dd HH:mm:ss"
		// and is compared with now, and parts 0 and 1 joined by a space go to AlarmReminder. Past
		// reminders are left alone, and ones that fail to parse are skipped.
		if (dv.Type==DataValue.DVReminder && dv.Value!=null && !dv.Value.equals(""))
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String [] dvToParse=dv.Value.split("\\|");
			try {
				if (!df.parse(dvToParse[0]).before(new Date()))
				{
					AlarmReminder ar = new AlarmReminder(this.getApplicationContext(),dvToParse[0]+" "+dvToParse[1],this,e);
					ar.desactivateAlarm();
				}
			} catch (ParseException e1) {
			}
		}
	}
	// Rows of non-synch types are removed, keyed by the first attribute's column and value; this
	// relies on ID being the first field, as CreateNewElementType arranges. Synch types keep the
	// row: HASTOBEDELETED is set to 1 and saved through saveElmt with a new timestamp.
	if (!this.getElmtType(e.Type).HasToBeSynch)
	{
		String where=e.Attributes.get(0).ColumnName+" = ?";	
		database.delete(this.getElmtType(e.Type).tblName, where, new String []{String.valueOf(e.Attributes.get(0).Value)});
	}
	else
	{
		e.getDataValueofElement("HASTOBEDELETED").Value="1";
		this.saveElmt(e, "ID", true);
	}
	// Removes the object from the cache when contains finds it; otherwise the whole list is
	// reloaded, so a row held under another object does not stay cached.
	if (this.getElmtType(e.Type).currentElmts.contains(e)) this.getElmtType(e.Type).currentElmts.remove(e);
	else this.getElmtType(e.Type).currentElmts=this.getAllElmts(this.getElmtType(e.Type));
	this.getElmtType(e.Type).ListHasToBeRefresh=true;
	this.CalcCache=new HashMap<String, String>();
}
/**
 * For TYPE_EXPLICITE, the selected element is deleted with deleteElmt's cascade. Otherwise the
 * link lives in a field, so it is cleared on whichever of the two elements is of the source type
 * (currentElmt checked first), and that element is saved by ID.
 */
public void deleteRelation(Elmt selectedElmt,Elmt currentElmt,Relation r)
{
	if (r.Type==r.TYPE_EXPLICITE)
	{
		this.deleteElmt(selectedElmt);
	}
	else
	{
		if (currentElmt.Type.equals(r.ElmtTypeTagSource))
		{
			currentElmt.getDataValueofElement(r.ColumnSource).Value=null;
			this.saveElmt(currentElmt, "ID", true);
		}
		else if (selectedElmt.Type.equals(r.ElmtTypeTagSource))
		{
			selectedElmt.getDataValueofElement(r.ColumnSource).Value=null;
			this.saveElmt(selectedElmt, "ID", true);
		}
	}
}
/**
 * Inserts e and adds it to its type's cache. A missing ELEMENTID becomes <uniqueId>_<next key>,
 * e.g. sqlite_sequence at 41 gives the suffix 42. Every field's formula is calculated before
 * writing, ID is left to AUTOINCREMENT, and the returned row id is written back into the ID field.
 */
public void createElmt (Elmt e,Boolean modificationDate)
{
	assert e != null;
	ElmtType eT=this.getElmtType(e.Type);
	String android_id = this.getUniqueId();
	if (e.getDataValueofElement("ELEMENTID").Value==null || e.getDataValueofElement("ELEMENTID").Value.equals(""))
	{
		e.getDataValueofElement("ELEMENTID").Value=android_id+"_"+String.valueOf(this.getLastId(eT.tblName));
	}
	ContentValues values=new ContentValues();
	for(DataValue dv:e.Attributes)
	{
		dv=Calculator.calculateDVFormula(dv, e, eT,this);
		if (!dv.Tag.equals("ID"))
			values.put(dv.ColumnName, dv.Value);
	}
	if (modificationDate)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date= new Date();
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));		
		String timestamp=dateFormat.format(date);
		values.put("modification_date",timestamp);		
		// The creation-date column takes the type prefix, e.g. prefix "cust_" gives
		// cust_creation_date, the column CreateNewElementType creates.
		values.put(eT.Prefix+"creation_date",timestamp);
		e.modification_date=timestamp;
	}
	else
	{
		values.put("modification_date",e.modification_date);
		values.put(eT.Prefix+"creation_date",e.modification_date);
	}
	// Android's insert returns -1 when the row cannot be inserted; that value would then be kept
	// as IdPkey and ID.
	e.IdPkey=(int)database.insert(eT.tblName,null,values);
	if (this.getDataValueofElement(e, "ID")!=null)
		this.getDataValueofElement(e, "ID").Value=String.valueOf(e.IdPkey);
	e.isNew=false;
	// An element flagged isOnline is made editable and loses that flag once it is stored.
	if (e.isOnline) 
	{
		e.isEditable=true;
		e.isOnline=false;
	}	
	eT.currentElmts.add(e);
	this.CalcCache=new HashMap<String, String>();
	eT.ListHasToBeRefresh=true;
}
/**
 * Parses an FDX XML string into one element of the named type; on a parse error the handler's e is
 * returned as far as it was built.
 */
public Elmt createElmtFromFDX(String xml,String eTTag)
{
	ElmtType eT=getElmtType(eTTag);
	InputSource fdx=new InputSource(new java.io.StringReader(xml));
	StructuralFDX sFDX=this.getStructuralFDX(fdx,eT);
	return sFDX.e;
}
private StructuralFDX getStructuralFDX(InputSource e, ElmtType eT) {
	DefaultHandler gestionnaire = new StructuralFDX(eT);
    try {
            SAXParserFactory fabrique = SAXParserFactory.newInstance();
            SAXParser parseur = fabrique.newSAXParser();
            parseur.parse(e, gestionnaire);
    } 
    catch (ParserConfigurationException e1)
    {
            System.out.println("Erreur de configuration du parseur");
            System.out.println("Lors de l'appel à newSAXParser()");
    }
    catch (SAXException e1) 
    {
            System.out.println("Erreur de parsing");
            System.out.println("Lors de l'appel à parse()");
    }
    catch (IOException e1)
    {
            System.out.println("Erreur d'entrée/sortie");
            System.out.println("Lors de l'appel à parse()");
    }
    return (StructuralFDX)gestionnaire;
}
private StructuralElmt getStructuralElmt(InputSource e, ElmtType eT) {
	DefaultHandler gestionnaire = new StructuralElmt(eT);
    try {
            SAXParserFactory fabrique = SAXParserFactory.newInstance();
            SAXParser parseur = fabrique.newSAXParser();
            parseur.parse(e, gestionnaire);
    } 
    catch (ParserConfigurationException e1)
    {
            System.out.println("Erreur de configuration du parseur");
            System.out.println("Lors de l'appel à newSAXParser()");
    }
    catch (SAXException e1) 
    {
            System.out.println("Erreur de parsing");
            System.out.println("Lors de l'appel à parse()");
    }
    catch (IOException e1)
    {
            System.out.println("Erreur d'entrée/sortie");
            System.out.println("Lors de l'appel à parse()");
    }
    return (StructuralElmt)gestionnaire;
}
/**
 * Serializes a type's header (table, key, flags, and optional tags written empty when null)
 * followed by one FWField per data value. Mandatory is written only when true. The Provider and
 * ContentProvider sections nest one element per entry, named by the provider tag and holding its
 * value or mapping tag, so those tags have to be valid XML element names.
 */
private String writeFDD(List<DataValue> lDV,ElmtType eT)
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "FWDescription");
	    		serializer.startTag("", "TableName");
	    			serializer.text(eT.tblName);
		    	serializer.endTag("", "TableName");
		    	serializer.startTag("", "PrimaryKey");
    				serializer.text(eT.idPkey);
		    	serializer.endTag("", "PrimaryKey");
		    	serializer.startTag("", "DefaultSearch");
		    		serializer.text(String.valueOf(eT.DefaultSearch));
		    	serializer.endTag("", "DefaultSearch");
		    	serializer.startTag("", "Prefix");
		    		serializer.text(eT.Prefix);
		    	serializer.endTag("", "Prefix");
		    	serializer.startTag("", "Type");
		    		serializer.text(eT.Type);
		    	serializer.endTag("", "Type");
		    	serializer.startTag("", "CanCreateNew");
		    		serializer.text(String.valueOf(eT.CanCreateNew));
		    	serializer.endTag("", "CanCreateNew");
		    	serializer.startTag("", "HasToBeSynch");
			    	serializer.text(String.valueOf(eT.HasToBeSynch));
			    serializer.endTag("", "HasToBeSynch");
			    serializer.startTag("", "GoogleImageDV");
			    	if (eT.GoogleImageDV!=null) serializer.text(String.valueOf(eT.GoogleImageDV));
			    serializer.endTag("", "GoogleImageDV");
			    serializer.startTag("", "BulkScanDV");
			    	if (eT.BulkScanDV!=null) serializer.text(String.valueOf(eT.BulkScanDV));
			    serializer.endTag("", "BulkScanDV");
			    serializer.startTag("", "IdentificationMask");
				    if (eT.IdentificationMask!=null) serializer.text(String.valueOf(eT.IdentificationMask));
				serializer.endTag("", "IdentificationMask");
				serializer.startTag("", "DefaultExportReport");
					if (eT.DefaultExportReport!=null) serializer.text(String.valueOf(eT.DefaultExportReport));
				serializer.endTag("", "DefaultExportReport");
	    		for (DataValue dv:lDV)
	    		{
	    		serializer.startTag("", "FWField");
		    		serializer.startTag("", "Tag");
		    			serializer.text(dv.Tag);
		    		serializer.endTag("", "Tag");
			    	serializer.startTag("", "ColumnName");
			    		serializer.text(dv.ColumnName);
			    	serializer.endTag("", "ColumnName");
			    	serializer.startTag("", "LabelToken");
			    		serializer.text(dv.Label);
			    	serializer.endTag("", "LabelToken");
			    	serializer.startTag("", "Hint");
				    	if (dv.Hint!=null) serializer.text(dv.Hint);
				    serializer.endTag("", "Hint");
				    serializer.startTag("", "DataType");
					serializer.text(String.valueOf(dv.Type));
					serializer.endTag("", "DataType");
					serializer.startTag("", "AllowOwnData");
					serializer.text(dv.AllowOwnData.toString());
					serializer.endTag("", "AllowOwnData");
					serializer.startTag("", "ValueListToken");
					serializer.text(dv.DropDown);
					serializer.endTag("", "ValueListToken");
					serializer.startTag("", "AutoDropDown");
					serializer.text(String.valueOf(dv.AutoDropDown));
					serializer.endTag("", "AutoDropDown");
					serializer.startTag("", "Export");
					serializer.text(String.valueOf(dv.Exportable));
					serializer.endTag("", "Export");
					serializer.startTag("", "IsStructural");
					serializer.text(String.valueOf(dv.IsStructural));
					serializer.endTag("", "IsStructural");
					if (dv.Mandatory)
					{
						serializer.startTag("", "Mandatory");
						serializer.text(String.valueOf(dv.Mandatory));
						serializer.endTag("", "Mandatory");
					}
					serializer.startTag("", "Formula");
					if (dv.Formula!=null) serializer.text(dv.Formula);
					serializer.endTag("", "Formula");
					serializer.startTag("", "Provider");
						if (dv.lProviders!=null)
							for (Provider pp:dv.lProviders)
							{
								if (pp.Value!=null)
								{
								serializer.startTag("", pp.Tag);
								serializer.text(pp.Value);
								serializer.endTag("", pp.Tag);
								}
							}
					serializer.endTag("", "Provider");
					serializer.startTag("", "ContentProvider");
						if (dv.lContentProviderTags!=null)
							for (FWContentProviderTag cPT:dv.lContentProviderTags)
							{
								if (cPT.Tag!=null)
								{
								serializer.startTag("", cPT.Tag);
								serializer.text(cPT.MappingTag);
								serializer.endTag("", cPT.Tag);
								}
							}
					serializer.endTag("", "ContentProvider");
	    		 serializer.endTag("", "FWField");
	    		}
	    	serializer.endTag("", "FWDescription");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Rewrites the FDD_<tag> row from the given fields; it only updates, so the row must already
 * exist, as CreateNewElementType ensures for new types.
 */
public void saveFDD(List<DataValue> lDV,ElmtType eT)
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeFDD(lDV,eT));		
	String where="pdf_tag = 'FDD_"+eT.tag+"'";
	database.update("tbl_persisted_format",values ,where, null);
}

/**
 * Adds one column whose SQL type is taken from DataValue.getDataTypes() at index dv.Type, e.g.
 * ColumnName cust_id_fkey gives "ALTER table tbl_x add column cust_id_fkey <type>". Any error,
 * such as an existing column, is swallowed, and callers go on to add dv to the definition anyway.
 */
public void addNewColumn(DataValue dv,ElmtType elmtType)
{
	String[] dataType = DataValue.getDataTypes();
	try
	{
		this.database.execSQL("ALTER table "+elmtType.tblName+" add column "+dv.ColumnName+" "+dataType[dv.Type]);
	}
	catch (Exception e)
	{
		
	}
}
/**
 * Loads each export definition whose tag matches FWEXP_%, in table order, keeping the full pdf_tag
 * as its Tag.
 */
public void loadFWExport()
{
	ListFWExport = new ArrayList<FWExport>();
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data","pdf_tag"};
	String where="pdf_tag like 'FWEXP_%'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		String fwexp=tasksCursor.getString(0);
	    		InputSource rd=new InputSource(new java.io.StringReader(fwexp));
	    		FWExport md=this.getStructuralFWExport(rd).md;
	    		md.Tag=tasksCursor.getString(1);
	    		ListFWExport.add(md);
	    	} while(tasksCursor.moveToNext());
	tasksCursor.close();
}
private StructuralFWExport getStructuralFWExport(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralFWExport();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralFWExport) gestionnaire;
}
/**
 * The last MENU_DEFAULT row wins; without a row, a default MenuDefault is used.
 */
public void loadMenuDefault()
{
	InputSource rd=null;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'MENU_DEFAULT'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=new InputSource(new java.io.StringReader(tasksCursor.getString(0)));
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close(); 
	   	if (rd!=null)
	   	{
	   		this.MenuDefault=this.getStructuralMenuDefault(rd).md;
	   	}
	   	else this.MenuDefault=new MenuDefault();
}
private StructuralMenu getStructuralMenuDefault(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralMenu();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralMenu) gestionnaire;
}
/**
 * Writes ShortCutET and EnableAddNew, then one ExpertSearch per entry and one Field per search
 * field with element type, attribute, condition and direction.
 */
private String writeMenuDefault()
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "FWMenu");
	    	
	    		serializer.startTag("", "ShortCutET");
        		serializer.text(this.MenuDefault.ShortCutET);
    			serializer.endTag("", "ShortCutET");
    			serializer.startTag("", "EnableAddNew");
        		serializer.text(String.valueOf(this.MenuDefault.EnableAddNew));
    			serializer.endTag("", "EnableAddNew");
        		for (String eS: MenuDefault.ListExpertSearch)
        		{
	    		serializer.startTag("", "ExpertSearch");
        		serializer.text(eS);
    			serializer.endTag("", "ExpertSearch");
        		}
        		for (SearchField sF: this.MenuDefault.ListSearchField)
        		{
        			serializer.startTag("", "Field");
        			serializer.startTag("", "ElmtType");
	        		serializer.text(sF.ElmtType);
	    			serializer.endTag("", "ElmtType");
	    			serializer.startTag("", "Attribute");
		    		serializer.text(sF.Attribute);
					serializer.endTag("", "Attribute");
	    			serializer.startTag("", "Condition");
		    		serializer.text(sF.Condition);
					serializer.endTag("", "Condition");
					serializer.startTag("", "Direction");
		    		serializer.text(sF.Direction);
					serializer.endTag("", "Direction");
        			serializer.endTag("", "Field");
        		}
	    	serializer.endTag("", "FWMenu");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Updates the MENU_DEFAULT row only; no row is created.
 */
public void saveMenuDefault()
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeMenuDefault());		
	String where="pdf_tag = 'MENU_DEFAULT'";
	database.update("tbl_persisted_format",values ,where, null);
}
/**
 * Without an APP_SYNCHPLAN row, SynchPlan keeps its current value, which is null on the first
 * load.
 */
public void loadSynchPlan()
{
	InputSource rd=null;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'APP_SYNCHPLAN'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=new InputSource(new java.io.StringReader(tasksCursor.getString(0)));
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close(); 
	   	if (rd!=null)
	   	{
	   		this.SynchPlan=this.getSynchPlan(rd).sp;
	   	}
}
private StructuralSynchPlan getSynchPlan(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralSynchPlan();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralSynchPlan) gestionnaire;
}
/**
 * A stored APP_SETTINGS XML replaces the whole settings object; if that XML has no language, the
 * null check below refills it from the locale. Each remaining setting is then read from its RR_
 * row, defaulting to the value already in the object, e.g. no RR_APP_LINECOLOR keeps the current
 * LineColor. Text and icon size default to 0.
 */
public void loadAppSettings()
{
	
	InputSource rd=null;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'APP_SETTINGS'";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=new InputSource(new java.io.StringReader(tasksCursor.getString(0)));
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close(); 
	   	if (rd!=null)
	   	{
	   		this.appSettings=this.getStructuralSettings(rd).appSettings;
	   	}
	   	if (this.appSettings.userLanguage==null) this.appSettings.userLanguage=	context.getResources().getConfiguration().locale.getLanguage().toUpperCase();
	   	this.appSettings.TitleSize=Integer.valueOf(getPersistedFormat("APP_TEXTSIZE", "0"));
	   	this.appSettings.IconSize=Integer.valueOf(getPersistedFormat("APP_ICONSIZE", "0"));
	   	this.appSettings.Lock=Boolean.valueOf(getPersistedFormat("APP_LOCK", "false"));
	   	this.appSettings.Pincode=getPersistedFormat("APP_PINCODE", "0000");
	   	this.appSettings.LineColor=Integer.valueOf(getPersistedFormat("APP_LINECOLOR", String.valueOf(this.appSettings.LineColor)));
	   	this.appSettings.HeaderFirstColor=Integer.valueOf(getPersistedFormat("APP_HEADERFIRST", String.valueOf(this.appSettings.HeaderFirstColor)));
	   	this.appSettings.HeaderEndColor=Integer.valueOf(getPersistedFormat("APP_HEADERENDCOLOR", String.valueOf(this.appSettings.HeaderEndColor)));
	   	this.appSettings.TextDialogColor=Integer.valueOf(getPersistedFormat("APP_TEXTDIALOGCOLOR", String.valueOf(this.appSettings.TextDialogColor)));
	   	this.appSettings.DefaultActivity=getPersistedFormat("APP_DEFAULTACTIVITY", String.valueOf(this.appSettings.DefaultActivity));
	   	this.appSettings.NbrButtonCashRegister=Integer.valueOf(getPersistedFormat("APP_NBRBUTTONCASHREGISTER", String.valueOf(this.appSettings.NbrButtonCashRegister)));
	   	this.appSettings.DisplayAddButtonCashRegister=Boolean.valueOf(getPersistedFormat("APP_DISPLAYADDBUTTONCASHREGISTER", String.valueOf(this.appSettings.DisplayAddButtonCashRegister)));
	   	this.appSettings.DisplayQuantityNotification=Boolean.valueOf(getPersistedFormat("APP_DisplayQuantityNotification", String.valueOf(this.appSettings.DisplayQuantityNotification)));
	   	this.appSettings.DisplayQuantityNotificationValue=Integer.parseInt(getPersistedFormat("APP_DisplayQuantityNotificationValue", String.valueOf(this.appSettings.DisplayQuantityNotificationValue)));
	   	this.appSettings.AutoSynch=Boolean.valueOf(getPersistedFormat("APP_AUTO_SYNCH", String.valueOf(this.appSettings.AutoSynch)));
	   	// CompanyId is the ID of the first cached COMPANY element. This call loads all element
	   	// types if they are not loaded yet, which is the case when onCreate runs it.
	   	if (this.getElmtType("COMPANY")!=null && this.getElmtType("COMPANY").currentElmts.size()>0)
	   	{
	   		appSettings.CompanyId=Integer.parseInt(this.getElmtType("COMPANY").currentElmts.get(0).getDataValueofElement("ID").Value);
	   	}
}
private StructuralSettings getStructuralSettings(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralSettings();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralSettings) gestionnaire;
}
/**
 * Only language, theme, image and delete-after-send options go into the XML; saveAppSettings
 * stores the other settings in RR_ rows.
 */
private String writeAppSettings()
{
	XmlSerializer serializer = Xml.newSerializer(); 
	StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "Settings");
	    	serializer.startTag("", "Language");
	    	serializer.text(this.appSettings.userLanguage);
	    	serializer.endTag("", "Language");
	    	serializer.startTag("", "Theme");
	    	serializer.text(String.valueOf(this.appSettings.Theme));
	    	serializer.endTag("", "Theme");
	    	serializer.startTag("", "GoogleImage");
	        serializer.text(String.valueOf(this.appSettings.googleImage));
	        serializer.endTag("", "GoogleImage");
	        serializer.startTag("", "DeleteAfterSend");
	        serializer.text(String.valueOf(this.appSettings.deleteAfterSend));
	        serializer.endTag("", "DeleteAfterSend");
	    	serializer.endTag("", "Settings");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Both parts are needed for loadAppSettings to read everything back: the XML update, which needs
 * an existing APP_SETTINGS row, and one upsert per RR_ setting.
 */
public void saveAppSettings()
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeAppSettings());		
	String where="pdf_tag = 'APP_SETTINGS'";
	database.update("tbl_persisted_format",values ,where, null);	
	this.setPersistedFormat("APP_TEXTSIZE", String.valueOf(this.appSettings.TitleSize));	
	this.setPersistedFormat("APP_ICONSIZE", String.valueOf(this.appSettings.IconSize));
	this.setPersistedFormat("APP_LOCK", String.valueOf(this.appSettings.Lock));
	this.setPersistedFormat("APP_PINCODE", String.valueOf(this.appSettings.Pincode));
	this.setPersistedFormat("APP_LINECOLOR", String.valueOf(appSettings.LineColor));
	this.setPersistedFormat("APP_HEADERFIRST", String.valueOf(this.appSettings.HeaderFirstColor));
	this.setPersistedFormat("APP_HEADERENDCOLOR", String.valueOf(this.appSettings.HeaderEndColor));
	this.setPersistedFormat("APP_TEXTDIALOGCOLOR", String.valueOf(this.appSettings.TextDialogColor));
	this.setPersistedFormat("APP_NBRBUTTONCASHREGISTER", String.valueOf(this.appSettings.NbrButtonCashRegister));
	this.setPersistedFormat("APP_DISPLAYADDBUTTONCASHREGISTER", String.valueOf(this.appSettings.DisplayAddButtonCashRegister));
	this.setPersistedFormat("APP_DisplayQuantityNotification", String.valueOf(this.appSettings.DisplayQuantityNotification));
	this.setPersistedFormat("APP_DisplayQuantityNotificationValue", String.valueOf(this.appSettings.DisplayQuantityNotificationValue));
	this.setPersistedFormat("APP_AUTO_SYNCH", String.valueOf(this.appSettings.AutoSynch));
}
/**
 * Returns the SS_<tag> search XML. When the row is absent, a placeholder "<SSField></SSField>" row
 * is inserted, but this call still returns "" because the cursor was opened before the insert;
 * loadSearchFields calls again to pick the placeholder up.
 */
public String loadSS(String tag)
{
	String rd="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'SS_"+tag+"'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (tasksCursor.getCount()==0) 
	{
		this.database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('SS_"+tag+"',null,'<SSField></SSField>')");
	}
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=tasksCursor.getString(0);	    		
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	return rd;
}
/**
 * The second loadSS call covers a first-time tag: the first call returns "" after creating the
 * placeholder, and the second returns the placeholder, which parses to an empty list.
 */
public List<SearchField> loadSearchFields(String tag)
{
	String ss=loadSS(tag);
	if (ss.equals("")) ss=loadSS(tag);
	InputSource rd=new InputSource(new java.io.StringReader(ss));
	return !ss.equals("")?this.getStructuralSearchFields(rd).lSF:new ArrayList<SearchField>();
}
private StructuralSearchField getStructuralSearchFields(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralSearchField();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralSearchField) gestionnaire;
}
/**
 * Writes the type's current lSearchField to SS_<tag> and parses it back, so the type holds what
 * was actually stored.
 */
public void saveSearchField(String tag)
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeSearchField(tag));		
	String where="pdf_tag = 'SS_"+tag+"'";
	database.update("tbl_persisted_format",values ,where, null);		
	this.getElmtType(tag).lSearchField=loadSearchFields(tag);
}
/**
 * Each search field becomes an ItemFormat with its Attribute as DataRequest, plus its Label.
 */
private String writeSearchField(String tag)
{
	ElmtType eT=this.getElmtType(tag);
	XmlSerializer serializer = Xml.newSerializer(); 
	StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "SSField");
	    	for (SearchField sf : eT.lSearchField)
	    	{
	    		serializer.startTag("", "ItemFormat");
	    		serializer.startTag("", "DataRequest");
	    		serializer.text(sf.Attribute);
	        	serializer.endTag("", "DataRequest");
	    		serializer.startTag("", "Label");
	        	serializer.text(sf.Label);
	    		serializer.endTag("", "Label");
	    		serializer.endTag("", "ItemFormat");
	    	}
	    	serializer.endTag("", "SSField");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Reads the RD_GLOBAL relations XML (last row wins) and replaces listRelation with the parsed
 * list.
 */
public void loadRelation()
{
	InputSource rd = null;
	Cursor tasksCursor;
	String[] columns = new String[] { "pdf_data" };
	String where = "pdf_tag = 'RD_GLOBAL'";
	tasksCursor = database.query("tbl_persisted_format", columns, where,
			null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast())
		do {
			rd = new InputSource(new java.io.StringReader(
					tasksCursor.getString(0)
							));
		} while (tasksCursor.moveToNext());
	tasksCursor.close();

	listRelation = this.getStructuralRelation(rd).lR;
	}
private StructuralRelation getStructuralRelation(InputSource rd)
{
	DefaultHandler gestionnaire =new StructuralRelation();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rd, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralRelation) gestionnaire;
}

/**
 * Replaces a relation by Tag: the first match is removed and the loop stops at once, which keeps
 * the for-each iterator from throwing ConcurrentModificationException. The new relation is
 * appended, so the list order can change, and then the whole list is rewritten.
 */
public void saveRelation(Relation r)
{
	for (Relation r2 : listRelation)
	{
		if (r2.Tag.equals(r.Tag))
		{
			listRelation.remove(r2);
			break;
		}
	}
	listRelation.add(r);
	this.saveRD(this.writeRD(listRelation));
}
/**
 * Removes the first relation with the same Tag and rewrites RD_GLOBAL; only the definition goes,
 * no element rows or link rows are deleted.
 */
public void deleteRelationDefinition(Relation r)
{
	for (Relation r2 : listRelation)
	{
		if (r2.Tag.equals(r.Tag))
		{
			listRelation.remove(r2);
			break;
		}
	}
	this.saveRD(this.writeRD(listRelation));
}
/**
 * TYPE_IMPLICITE adds a short-text field tagged with the relation tag to the source type, e.g. tag
 * "CUST" adds column cust_id_fkey. TYPE_EXPLICITE creates a link type named after the relation
 * with two key fields: source ORDER, tag LINK and target ITEM give table tbl_element_link with
 * ORDERLINK (orderlink_id_fkey) and LINKITEM (linkitem_id_fkey). Both paths save the FDD and
 * rewrite RD_GLOBAL.
 */
public void CreateRelation(Relation r)
{
	if (r.Type==r.TYPE_IMPLICITE)
	{
		ElmtType eT=getElmtType(r.ElmtTypeTagSource);
		DataValue dv=new DataValue();
		dv.Tag=r.Tag;
		dv.Type=DataValue.DVShort_Text;
		dv.Label=r.Name;
		dv.ColumnName=r.Tag.toLowerCase()+"_id_fkey";
		addNewColumn(dv, eT);
		eT.lDV.add(dv);
		saveFDD(eT.lDV, eT);
		listRelation.add(r);
		saveRD(this.writeRD(listRelation));
	}
	if (r.Type==r.TYPE_EXPLICITE)
	{
		CreateNewElementType(r.Tag, r.Name, "tbl_element_"+r.Tag.toLowerCase(), 
				r.Tag.toLowerCase()+"_id_pkey", r.Tag.toLowerCase()+"_");
		// Taken from the cache, where CreateNewElementType has just appended it.
		ElmtType eT=this.getElmtType(r.Tag);
		eT.DefaultSearch=false;
		DataValue dv=new DataValue();
		dv.Tag=r.ElmtTypeTagSource+r.Tag;
		dv.Label=r.Name;
		dv.Type=DataValue.DVShort_Text;
		dv.ColumnName=r.ElmtTypeTagSource.toLowerCase()+r.Tag.toLowerCase()+"_id_fkey";
		addNewColumn(dv, eT);
		eT.lDV.add(dv);
		DataValue dv1=new DataValue();
		dv1.Tag=r.Tag+r.ElmtTypeTagTarget;
		dv1.Type=DataValue.DVShort_Text;
		dv1.Label=r.Name;
		dv1.ColumnName=r.Tag.toLowerCase()+r.ElmtTypeTagTarget.toLowerCase()+"_id_fkey";
		addNewColumn(dv1, eT);
		eT.lDV.add(dv1);
		saveFDD(eT.lDV, eT);
		listRelation.add(r);
		saveRD(this.writeRD(listRelation));
	}
}
/**
 * Creates a new element type end to end: an FDD with ID and ELEMENTID fields, its table, its
 * tbl_element_type row, default RF_ and LF_ rows, and a cache entry. E.g. prefix "link_" yields ID
 * column link_id_pkey and ELEMENTID column link_elmt_id_fkey. The table gets the given primary key
 * plus element id, modification date and creation date columns.
 */
public void CreateNewElementType(String tag,String label,String tableName,String primaryKey, String prefix)
{
	List<DataValue> lDV=new ArrayList<DataValue>();
	DataValue dvId=new DataValue("ID", prefix+"id_pkey", "id",DataValue.DVInteger,false);
	lDV.add(dvId);
	DataValue dvElmtId=new DataValue("ELEMENTID", prefix+"elmt_id_fkey", "Element Id",DataValue.DVShort_Text,false);
	lDV.add(dvElmtId);
	StructuralDataValue sd=new StructuralDataValue(new ArrayList<Provider>(),new ArrayList<FWContentProvider>());
	sd.lDV=lDV;
	sd.pKey=primaryKey;
	sd.tblName=tableName;
	sd.prefix=prefix;
	// Built with a null id; the tbl_element_type insert below assigns one, which only a later
	// loadElmtTypes reads.
	ElmtType eT=new ElmtType(null,tag,label,sd);
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeFDD(lDV, eT));
	values.put("pdf_tag","'FDD_" + eT.tag+"'");
	database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('FDD_" + eT.tag+"',null,'"+writeFDD(lDV, eT)+"')");
	database.execSQL("create table " + eT.tblName + "(" + eT.idPkey +
			" integer primary key autoincrement not null," +prefix+"elmt_id_fkey" +
					 "  text,modification_date TIMESTAMP,"+prefix+"creation_date  TIMESTAMP);");
	database.execSQL("INSERT INTO tbl_element_type (elmtt_tag,elmtt_label) VALUES ('"+eT.tag+"', '"+eT.label+"');");
	// Default report and empty list rows; the LF_ row lets getAllElmts find a list definition once
	// the types are reloaded.
	this.database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('RF_"+eT.tag+"',null,'<ReportFormat> <Editable>true</Editable>  <LabelToken>Header Report</LabelToken>  </ReportFormat>')");
	this.database.execSQL("INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('LF_"+eT.tag+"',null,'<ListDefinition></ListDefinition>')");
	// The type goes into the cache as built here; its RF_ and LF_ rows are read only by a later
	// loadElmtTypes.
	this.currentElmtTypes.add(eT);
}
/**
 * Removes the rows first (deleteAllElements also reloads the types, this one still included), then
 * the FDD, RF_, LF_ and SS_ rows, the table, and the tbl_element_type row. The type stays in
 * currentElmtTypes until the next loadElmtTypes.
 */
public void DeleteElementType(ElmtType eT)
{
	this.deleteAllElements(eT.tag);
	database.delete("tbl_persisted_format", "pdf_tag = 'FDD_" + eT.tag+"'", null);
	database.delete("tbl_persisted_format", "pdf_tag like 'RF_" + eT.tag+"%'", null);
	database.delete("tbl_persisted_format", "pdf_tag like 'LF_" + eT.tag+"%'", null);
	database.delete("tbl_persisted_format", "pdf_tag = 'SS_" + eT.tag+"'", null);
	database.execSQL("DROP table "+eT.tblName);
	database.delete("tbl_element_type","elmtt_tag = '"+eT.tag+"'", null);
}
/**
 * One Relation element per entry, holding type, tag, name, each side's type and column, and the
 * two inherit flags as "true" or "false".
 */
private String writeRD(List<Relation> lr)
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "RelationDefinition");
	    	for (Relation r:lr)
	    	{
	    		serializer.startTag("", "Relation");
	    		serializer.startTag("", "RelationType");
	        	serializer.text(String.valueOf(r.Type));
	    		serializer.endTag("", "RelationType");
	    		serializer.startTag("", "RelationTag");
	        	serializer.text(r.Tag);
	    		serializer.endTag("", "RelationTag");
	    		serializer.startTag("", "Name");
	        	serializer.text(r.Name);
	    		serializer.endTag("", "Name");
	    		serializer.startTag("", "ElementTypeSource");
	        	serializer.text(r.ElmtTypeTagSource);
	    		serializer.endTag("", "ElementTypeSource");
	    		serializer.startTag("", "ColumnSource");
	        	serializer.text(r.ColumnSource);
	    		serializer.endTag("", "ColumnSource");
	    		serializer.startTag("", "InheritFromSource");
	        	serializer.text(String.valueOf(r.InheritCopyDeleteFromSource));
	    		serializer.endTag("", "InheritFromSource");
	    		serializer.startTag("", "ElementTypeTarget");
	        	serializer.text(r.ElmtTypeTagTarget);
	    		serializer.endTag("", "ElementTypeTarget");
	    		serializer.startTag("", "ColumnTarget");
	        	serializer.text(r.ColumnTarget);
	    		serializer.endTag("", "ColumnTarget");
	    		serializer.startTag("", "InheritFromTarget");
	        	serializer.text(String.valueOf(r.InheritCopyDeleteFromTarget));
	    		serializer.endTag("", "InheritFromTarget");
	    		serializer.endTag("", "Relation");
	    	}
	    	serializer.endTag("", "RelationDefinition");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Update only; an RD_GLOBAL row must already exist.
 */
public void saveRD(String rd)
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",rd);		
	String where="pdf_tag = 'RD_GLOBAL'";
	database.update("tbl_persisted_format",values ,where, null);	
}

/**
 * Loads every list definition of a type. The WHERE matches LF_<tag> exactly, or LF_<tag>_ followed
 * by anything, with ESCAPE making the underscore literal; for CUST it takes LF_CUST and LF_CUST_2
 * but not LF_CUSTOMER. Each row becomes a ListDefinition appended to eT.sList and keyed by its
 * full pdf_tag.
 */
private void loadList(String tag,ElmtType eT)
{
	Cursor tasksCursor;
	// One string holding two names; SQLite receives it as a two-column select list, so index 0 is
	// pdf_data and index 1 is pdf_tag.
	String []columns=new String []{"pdf_data,pdf_tag"};
	String where="(pdf_tag = 'LF_"+tag+"') OR (pdf_tag like 'LF_"+tag+"\\_%' ESCAPE '\\')";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{ 	
				String s=tasksCursor.getString(0);
				InputSource lf=new InputSource(new java.io.StringReader(s));
				if (lf!=null)
				{
					StructuralList sL=this.getStructuralList(lf);
					ListDefinition ld=new ListDefinition();
					ld.Tag=tasksCursor.getString(1);
					ld.Direction=sL.Direction;
					ld.Type=sL.Type;
					ld.Group=sL.Group;
					// GroupTag, when present, becomes the sort tag; otherwise the ListDefinition
					// keeps its default.
					if (sL.GroupTag!=null) ld.SortTag=sL.GroupTag;
					ld.SortOrder=sL.GroupOrder;
					ld.ListItems=sL.lDV;
					eT.sList.add(ld);
				}
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
}
private StructuralList getStructuralList(InputSource lf) {
	DefaultHandler gestionnaire =new StructuralList();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(lf, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralList) gestionnaire;
}
/**
 * Writes Type, Direction, GroupTag (from SortTag), GroupOrder and Group, then one ItemFormat per
 * item with its layout numbers as attributes and its tag as DataRequest.
 */
private String writeLD(ListDefinition lD)
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "ListDefinition");
	    		serializer.startTag("", "Type");
		    		serializer.text(lD.Type);
				serializer.endTag("", "Type");
	    		serializer.startTag("", "Direction");
	    			if (lD.Direction!=null)
	    				serializer.text(lD.Direction);
	    			serializer.endTag("", "Direction");
	    		serializer.startTag("", "GroupTag");
	    			if (lD.SortTag !=null)
	    				serializer.text(lD.SortTag);
		    		serializer.endTag("", "GroupTag");
			    	serializer.startTag("", "GroupOrder");
			    		serializer.text(String.valueOf(lD.SortOrder));
			    	serializer.endTag("", "GroupOrder");
			    	serializer.startTag("", "Group");
			    		serializer.text(String.valueOf(lD.Group));
			    	serializer.endTag("", "Group");
	    		for (ListItemFormat dv:lD.ListItems )
	    		{				
	    			serializer.startTag("", "ItemFormat");	
	    			serializer.attribute("", "LabelHeight", String.valueOf(dv.LabelHeight));
				 	serializer.attribute("", "LabelWidth", String.valueOf(dv.LabelWidth));
				 	serializer.attribute("", "ValueHeight", String.valueOf(dv.ValueHeight));
				 	serializer.attribute("", "ValueWidth", String.valueOf(dv.ValueWidth));
				 	serializer.attribute("", "Row", String.valueOf(dv.Row));
				 	serializer.attribute("", "Column", String.valueOf(dv.Column));
				 	serializer.attribute("", "TextSize", String.valueOf(dv.TextSize));			
				 	serializer.attribute("", "Gravity", String.valueOf(dv.Gravity));
				 	
					serializer.attribute("", "Width",String.valueOf(dv.Width));
					serializer.startTag("", "DataRequest");
					serializer.text(dv.Tag);
					serializer.endTag("", "DataRequest");
					serializer.endTag("", "ItemFormat");
	    		}
	    	serializer.endTag("", "ListDefinition");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Upserts one row per list definition, keyed by its full tag.
 */
public void saveLD(ElmtType eT)
{
	for (ListDefinition lD:eT.sList)
	{
		ContentValues values=new ContentValues();
		values.put("pdf_data",this.writeLD(lD));		
		String where="pdf_tag = '"+lD.Tag+"'";
		Cursor tasksCursor;
		String []columns=new String []{"pdf_tag"};
		tasksCursor=database.query("tbl_persisted_format", columns, "pdf_tag = '"+lD.Tag+"'", null, null, null, null);
		tasksCursor.moveToFirst();
		if(tasksCursor.getCount()==0)
		{
			values.put("pdf_tag",lD.Tag);
			database.insert("tbl_persisted_format", null, values);
		}
		else database.update("tbl_persisted_format",values ,where, null);
		tasksCursor.close();
	}
}
/**
 * Uses the same tag matching as loadList, for RF_ rows; each report also gets its SCI_ conditions.
 * Returns the last XML read, or null if no row matched.
 */
private String loadRF(String tag, ElmtType eT)
{
	String rf=null;
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data,pdf_tag"};
	String where="(pdf_tag = 'RF_"+tag+"') OR (pdf_tag like 'RF_"+tag+"\\_%' ESCAPE '\\')";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rf=tasksCursor.getString(0);
	    		InputSource iS=new InputSource(new java.io.StringReader(rf));
	    		if (iS!=null)
	    		{
	    				StructuralReport sR=this.getStructuralReport(iS);
	    				ReportDefinition rD=new ReportDefinition();
	    				rD.lSD=sR.lSD;
	    				rD.Label=sR.Label;
	    				rD.Tag=tasksCursor.getString(1);
	    				rD.editable=sR.editable;
	    				rD.BackImg=sR.BackImg;
	    				this.loadSCIRF(rD);
	    				eT.lReports.add(rD);
	    		}
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	return rf;
}
private StructuralReport getStructuralReport(InputSource rf) {
	DefaultHandler gestionnaire =new StructuralReport();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rf, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralReport) gestionnaire;

}
/**
 * Section type "1" adds AutoOpen, AddNew, AddExisting, ListFormatTag and ReportTag. Items tagged
 * FW_BUTTON add button type, formula, action and image.
 */
private String writeRS(ReportDefinition rD)
{
	XmlSerializer serializer = Xml.newSerializer(); 
    StringWriter writer = new StringWriter();
    try {
            serializer.setOutput(writer);
	    	serializer.startTag("", "ReportFormat");
	    		serializer.startTag("", "Editable");
	    			serializer.text(rD.editable.toString());
	    		serializer.endTag("", "Editable");
	    		serializer.startTag("", "LabelToken");
	    			serializer.text(rD.Label);
	    		serializer.endTag("", "LabelToken");
	    		serializer.startTag("", "BackImg");	    			
	    			if (rD.BackImg!=null) serializer.text(rD.BackImg);	    			
	    		serializer.endTag("", "BackImg");	    			
	    		for (SectionDefinition sf: rD.lSD)
	    		{
	    			serializer.startTag("", "SectionFormat");
	    			serializer.startTag("", "SectionLabelToken");
		    			serializer.text(sf.Label);
		    		serializer.endTag("", "SectionLabelToken");
		    		serializer.startTag("", "SectionType");
		    			serializer.text(sf.Type);
		    		serializer.endTag("", "SectionType");
		    		if (sf.Type.equals("1"))
		    		{
		    			serializer.startTag("", "AutoOpen");
	    				serializer.text(sf.AutoOpen.toString());
	    				serializer.endTag("", "AutoOpen");
	    				serializer.startTag("", "AddNew");
	    				serializer.text(sf.AddNew.toString());
	    				serializer.endTag("", "AddNew");
	    				serializer.startTag("", "AddExisting");
	    				serializer.text(sf.AddExisting.toString());
	    				serializer.endTag("", "AddExisting");
	    				serializer.startTag("", "ListFormatTag");
	    				if (sf.ListFormatTag!=null) serializer.text(sf.ListFormatTag.toString());
	    				serializer.endTag("", "ListFormatTag");
	    				serializer.startTag("", "ReportTag");
	    				if (sf.ReportTag!=null) serializer.text(sf.ReportTag.toString());
	    				serializer.endTag("", "ReportTag");	    				
	    			}
		    		for (LayoutDefinition ld:sf.lLD) 
		    		{
		    			serializer.startTag("", "LayoutFormat");
		    			serializer.startTag("", "Orientation");
			    			serializer.text(ld.Orientation);
			    		serializer.endTag("", "Orientation");
			    		if (ld.lDV!=null)
			    		for (ItemFormat dv:ld.lDV )
			    		{
			    			serializer.startTag("", "ItemFormat");			    			
					    	serializer.attribute("", "LabelToken", String.valueOf(dv.LabelToken));
					    	serializer.attribute("", "LabelHeight", String.valueOf(dv.LabelHeight));
						 	serializer.attribute("", "LabelWidth", String.valueOf(dv.LabelWidth));
						 	serializer.attribute("", "ValueHeight", String.valueOf(dv.ValueHeight));
						 	serializer.attribute("", "ValueWidth", String.valueOf(dv.ValueWidth));
						 	serializer.attribute("", "Column", String.valueOf(dv.Column));
						 	serializer.attribute("", "BackColor", String.valueOf(dv.BackColor));
						 	serializer.attribute("", "TextColor", String.valueOf(dv.TextColor));
						 	serializer.attribute("", "Gravity", String.valueOf(dv.Gravity));
					    	
			    			serializer.startTag("", "DataRequest");
			    			serializer.text(dv.Tag);
				    		serializer.endTag("", "DataRequest");
			    			if (dv.Tag.equals("FW_BUTTON"))
			    			{	
			    				serializer.startTag("", "ButtonType");
			    				serializer.text(String.valueOf(dv.ButtonType));
			    				serializer.endTag("", "ButtonType");
			    				serializer.startTag("", "Formula");
				    			if (dv.Formula!=null)serializer.text(dv.Formula);
				    			serializer.endTag("", "Formula");
				    			serializer.startTag("", "Action");
				    			if (dv.ButtonAction!=null)serializer.text(dv.ButtonAction);
				    			serializer.endTag("", "Action");
			    				serializer.startTag("", "Image");
				    			if (dv.Image!=null)serializer.text(dv.Image);
				    			serializer.endTag("", "Image");
			    			}
			    		serializer.endTag("", "ItemFormat");
			    		}
			    		serializer.endTag("", "LayoutFormat");
		    		}
	    			serializer.endTag("", "SectionFormat");
	    		}
	    	serializer.endTag("", "ReportFormat");
	        serializer.endDocument();
	        return writer.toString();
        } catch (Exception e) {
        throw new RuntimeException(e); 
    }
}
/**
 * Upsert keyed by the report's full tag, in the same way as saveLD.
 */
public void saveRS(ReportDefinition rD)
{
	ContentValues values=new ContentValues();
	values.put("pdf_data",this.writeRS(rD));		
	String where="pdf_tag = '"+rD.Tag+"'";
	Cursor tasksCursor;
	String []columns=new String []{"pdf_tag"};
	tasksCursor=database.query("tbl_persisted_format", columns, "pdf_tag = '"+rD.Tag+"'", null, null, null, null);
	tasksCursor.moveToFirst();
	if(tasksCursor.getCount()==0)
	{
		values.put("pdf_tag",rD.Tag);
		database.insert("tbl_persisted_format", null, values);
	}
	else database.update("tbl_persisted_format",values ,where, null);
	tasksCursor.close();
}
/**
 * Reads SCI_<report tag>; if several rows exist, the last one's conditions replace the earlier
 * ones.
 */
private void loadSCIRF(ReportDefinition rD) {
	Cursor tasksCursor;
	String []columns=new String []{"pdf_data,pdf_tag"};
	String where="(pdf_tag = 'SCI_"+rD.Tag+"')";
	tasksCursor=database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		String rf=tasksCursor.getString(0);
	    		InputSource iS=new InputSource(new java.io.StringReader(rf));
	    		if (iS!=null)
	    		{
	    			StructuralReportScript sRS=this.getStructuralReportScript(iS);
	    			rD.lReportCondition=sRS.lRC;
	    		}
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
}
private StructuralReportScript getStructuralReportScript(InputSource rf) {
	DefaultHandler gestionnaire =new StructuralReportScript();
	try {
		SAXParserFactory fabrique = SAXParserFactory.newInstance();
		SAXParser parseur = fabrique.newSAXParser();
		parseur.parse(rf, gestionnaire);
	}
	catch (ParserConfigurationException e) {
		System.out.println("Erreur de configuration du parseur");
		System.out.println("Lors de l'appel à newSAXParser()");
	}
	catch (SAXException e) {
		System.out.println("Erreur de parsing");
		System.out.println("Lors de l'appel à parse()");
	}
	catch (IOException e) {
		System.out.println("Erreur d'entrée/sortie");
		System.out.println("Lors de l'appel à parse()");
	}
	return (StructuralReportScript) gestionnaire;

}
/**
 * Two passes: first load every list whose vl_type is not 1, then append each definition row's
 * label to the list with its id, in vld_id_pkey order. Definitions that belong to type-1 lists
 * find no match and are ignored.
 */
public void loadAllDropDown()
{
	List<DropDown> lDD= new ArrayList<DropDown>();
	Cursor tasksCursor;
	tasksCursor=database.query("tbl_value_list", new String []{"vl_id_pkey","vl_label"}, "vl_type <> 1", null, null, null, "vl_id_pkey");
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	    		DropDown dD= new DropDown();
	    		dD.Id=tasksCursor.getInt(0);
	    		dD.Label=tasksCursor.getString(1);
	    		dD.Type=DropDown.DropDown;
	    		lDD.add(dD);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	tasksCursor=database.query("tbl_value_list_definition", new String []{"vld_vl_id_fkey","vld_label"}, null, null, null, null, "vld_id_pkey");
		tasksCursor.moveToFirst();
		if (!tasksCursor.isAfterLast()) 
		   	do
		   		{	
		    		int id=tasksCursor.getInt(0);
		    		String Label=tasksCursor.getString(1);
		    		for (DropDown dD: lDD)
		    		{
		    			if (dD.Id==id)
		    			{
		    				dD.ListOfValue.add(Label);
		    			}
		    		}
		    	} while(tasksCursor.moveToNext());
		   	tasksCursor.close();
		   	currentDropDown=lDD;
}
public List<DropDown> getDropDowns()
{
	return currentDropDown;
	}
/**
 * Inserts a type-0 list only; currentDropDown stays unchanged until loadAllDropDown runs.
 */
public void saveDropDown(String text)
{
	ContentValues values=new ContentValues();
	values.put("vl_label", text);
	values.put("vl_type",0);
	database.insert("tbl_value_list", null, values);
}
public void updateDropDown(int id,String text)
{
	ContentValues values=new ContentValues();
	values.put("vl_label", text);
	String where="vl_id_pkey = "+id;
	database.update("tbl_value_list", values, where,  null);
}
/**
 * Adds a value to a list as a token plus a translation. The token is VLD_, then the label
 * upper-cased without spaces, then _ and the current highest definition id; e.g. "Extra Large"
 * with max id 7 gives VLD_EXTRALARGE_7, and an empty table gives suffix 0. The label becomes the
 * token's text in the user's language, and the token is appended to the cached list.
 */
public String saveDropDownDefinition(DropDown dropDown,String label)
{
	 String select="select max(vld_id_pkey) from tbl_value_list_definition";
	   Cursor c=database.rawQuery(select, null);
	   String vldTag="";
	   // An aggregate query returns one row even on an empty table, so this check passes whenever
	   // the query runs.
	   if (c.moveToFirst())
	   {
		   vldTag="VLD_"+label.toUpperCase().replace(" ","")+"_"+String.valueOf(c.getInt(0));
		ContentValues values=new ContentValues();
		values.put("vld_vl_id_fkey", dropDown.Id);
		values.put("vld_label",vldTag);
		database.insert("tbl_value_list_definition", null, values);
		this.insertTranslation(vldTag, label, this.appSettings.userLanguage);
		dropDown.ListOfValue.add(vldTag);
	   }
	   c.close();
	   return vldTag;
}
/**
 * ddId 0 means the auto list does not exist yet: it is created with type 1, the field tag and the
 * element type tag, and its new id is used for the value.
 */
public void saveAutoDropDownDefinition(String tag,String valueToInsert,int ddId,String eTTag)
{
	if (ddId==0)
	{
		ContentValues values=new ContentValues();
		values.put("vl_label", tag);
		values.put("vl_type",1);
		values.put("vl_elmt_type_tag", eTTag);
		ddId=(int)database.insert("tbl_value_list", null, values);		
	}
	ContentValues values=new ContentValues();
	values.put("vld_vl_id_fkey", ddId);
	values.put("vld_label",valueToInsert);
	database.insert("tbl_value_list_definition", null, values);
}
/**
 * Renames a stored value in one list: every definition row with that list id and the old label
 * gets the new label.
 */
public void UpdateAutoDropDownDefinition(String newValue,String oldValue,int ddId)
{
	ContentValues values=new ContentValues();
	values.put("vld_label", newValue);
	String []whereArgs= new String [] {String.valueOf(ddId),oldValue};
	database.update("tbl_value_list_definition", values, "vld_vl_id_fkey = ? AND vld_label =?",  whereArgs);
}
/**
 * Removes the value and every translation row with that token, in all languages, then reloads the
 * cached lists.
 */
public void deleteDropDownDefinition(String string,DropDown dd)
{
	String []whereArgs= new String [] {String.valueOf(dd.Id),string};
	database.delete("tbl_value_list_definition", "vld_vl_id_fkey = ? AND vld_label =?",  whereArgs);
	String []tagWhereArgs= new String [] {string};
	database.delete("tbl_translations", "trans_token =?",  tagWhereArgs);
	this.loadAllDropDown();
}
/**
 * Returns the translated values of the list whose id is the given numeric text, in list order;
 * non-numeric or unknown ids give an empty array.
 */
public String [] getDropDown(String dropDown)
{
	String [] ls;
	if (DataValue.isInteger(dropDown))
	{
		for (DropDown dd:this.getDropDowns())
		{
			if (Integer.parseInt(dropDown)==dd.Id)
			{
			    ls= new String[dd.ListOfValue.size()]; 
			    for (String s:dd.ListOfValue)
			    {
			    	ls[dd.ListOfValue.indexOf(s)]=getTranslation(s);
			    }
				return ls;
			}
		}
	}
	ls= new String[0]; 
	return ls;
}
/**
 * Same lookup returning a List, but null instead of an empty result when nothing matches, so
 * callers must check for null.
 */
public List<String> getDropDownListValue(String dropDown)
{
	if (DataValue.isInteger(dropDown))
	{
		for (DropDown dd:this.getDropDowns())
		{
			if (Integer.parseInt(dropDown)==dd.Id)
			{
			    List<String> ls= new ArrayList<String>();
			    for (String s:dd.ListOfValue)
			    {
			    	ls.add(getTranslation(s));
			    }
				return ls;
			}
		}
	}
	return null; 
}
/**
 * Returns the untranslated tokens of the list; null when the list is not found.
 */
public List<String> getDropDownTokens(String dropDown)
{
	if (DataValue.isInteger(dropDown))
	{
		for (DropDown dd:this.getDropDowns())
		{
			if (Integer.parseInt(dropDown)==dd.Id)
			{
			    List<String> ls= new ArrayList<String>();
			    for (String s:dd.ListOfValue)
			    {
			    	ls.add(s);
			    }
				return ls;
			}
		}
	}
	return null; 
}
/**
 * Reads two fields of every row into a 2 x n array sorted by the first field, e.g. rows (B,2) and
 * (A,1) give ss[0]={"A","B"} and ss[1]={"1","2"}; no rows give a 0 x 0 array. Flagged rows of
 * synch types are left out only when limitDeleted is true, which the "Invoices" app name forces.
 */
public String [][] getAutoDropDownRelation(ElmtType eT,String tagDv0,String tagDv1, Boolean limitDeleted)
{
	Cursor tasksCursor;
	String where=null;
	if (this.getString(R.string.app_name).equals("Invoices")) limitDeleted=true;
	if (limitDeleted)
	{
		if (eT.HasToBeSynch)
		{
		where="has_to_be_deleted = 0 OR has_to_be_deleted ISNULL OR has_to_be_deleted = ''";
		}
	}
	tasksCursor=database.query(eT.tblName, new String []{eT.getDataValue(tagDv0).ColumnName,eT.getDataValue(tagDv1).ColumnName}, where, null, null, null, eT.getDataValue(tagDv0).ColumnName);	
	String [][] ss;
	if (tasksCursor.getCount()>0)
	{
		tasksCursor.moveToFirst();
		ss=new String[2][tasksCursor.getCount()];
		int i=0;
		if (!tasksCursor.isAfterLast()) 
		   	do
		   		{	
			    		ss[0][i]=tasksCursor.getString(0);
			    		ss[1][i]=tasksCursor.getString(1);
			    		i++;
		    	} while(tasksCursor.moveToNext());
		tasksCursor.close();
	}
	else
	{
		tasksCursor.close();
		ss=new String[0][0];
	}
	return ss;
}
/**
 * Collects the labels of all type-1 lists of the element type, then builds each list through
 * getAutoDropDown and tags it with eTTag.
 */
public List<DropDown> GetAllAutoDropDown(String eTTag)
{
	Cursor tasksCursor;
	List<DropDown> lDD= new ArrayList<DropDown>();
	List<String> lS= new ArrayList<String>();
	tasksCursor=database.query("tbl_value_list", new String []{"vl_id_pkey","vl_label"}, "vl_type = 1 AND vl_elmt_type_tag = '"+eTTag+"'", null, null, null, "vl_id_pkey");
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	    		lS.add(tasksCursor.getString(1));
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	 for (String s : lS)
	 {
		 DropDown dD=getAutoDropDown(s,eTTag);
		 dD.ElmtTypeTag=eTTag;
		 lDD.add(dD);
	 }
	return lDD;	 
}
/**
 * Loads one auto list by label and element type, with its values sorted by label. With no match,
 * the DropDown comes back with a null Label and no values loaded.
 */
public DropDown getAutoDropDown(String tag,String eTTag)
{
	Cursor tasksCursor;
	DropDown dD= new DropDown();
	String where="vl_type = 1 AND vl_label = '"+tag+"' AND vl_elmt_type_tag = '"+eTTag+"'";
	tasksCursor=database.query("tbl_value_list", new String []{"vl_id_pkey","vl_label"}, where, null, null, null, "vl_id_pkey");
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{	
	    		dD.Id=tasksCursor.getInt(0);
	    		dD.Label=tasksCursor.getString(1);
	    		dD.Type=DropDown.AutoDropDown;
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	if (dD.Label!=null)
	   	{
	   		tasksCursor=database.query("tbl_value_list_definition", new String []{"vld_vl_id_fkey","vld_label"}, "vld_vl_id_fkey = "+dD.Id, null, null, null, "vld_label");
	   		tasksCursor.moveToFirst();
	   		if (!tasksCursor.isAfterLast()) 
			   	do
			   		{	
			    		String Label=tasksCursor.getString(1);
			    		dD.ListOfValue.add(Label);
			    	} while(tasksCursor.moveToNext());
			   	tasksCursor.close();
	   	}
	return dD;	 
}
/**
 * Returns the first attribute whose tag equals Tag, or null; callers that read .Value right away
 * assume the tag exists.
 */
public DataValue getDataValueofElement(Elmt e,String Tag)
{	
	 for (DataValue dv : e.Attributes)
	 {
	    if (dv.Tag.toString().equals(Tag.toString()))
	    { 
	     return  dv;
	        }
	    }
	return null;
	}
/**
 * Builds Java source text that recreates the type's table and its tbl_element_type row. ID is
 * skipped because the key column is declared separately. The creation-date column is added only
 * when it is not already a field, e.g. prefix "cust_" adds "cust_creation_date  datetime".
 */
public String generateQueryTblElement(ElmtType eT)
{
	String rEt="";
	String tblColumn="";
	String[] dataType=DataValue.getDataTypes();
	String[] columnName =new String[eT.lDV.size()];
	int i=0;
	Boolean creationDateExist=false;
	for (DataValue dv:eT.lDV) 
	{
		if (!dv.Tag.equals("ID"))
		{
		columnName[i]=dv.ColumnName;
		tblColumn=tblColumn+dv.ColumnName+" "+dataType[dv.Type]+", ";
		i++;
		if (dv.ColumnName.equals(eT.Prefix+"creation_date")) creationDateExist=true;
		}
	}
	if (creationDateExist) rEt="db.execSQL(\"create table "+eT.tblName+"("+eT.idPkey+" integer primary key autoincrement not null, "+tblColumn+"modification_date   TIMESTAMP);\");\n";
	else rEt="db.execSQL(\"create table "+eT.tblName+"("+eT.idPkey+" integer primary key autoincrement not null, "+tblColumn+"modification_date   TIMESTAMP, "+eT.Prefix+"creation_date  datetime);\");\n";
	rEt=rEt+"db.execSQL(\"INSERT INTO tbl_element_type (elmtt_tag,elmtt_label) VALUES ('"+eT.tag+"', '"+eT.label+"');\");\n"; 
	return rEt;
}
/**
 * Builds db.execSQL source lines for the type's FDD, reports, lists and SS_ row. Every data value
 * is marked IsStructural first, which changes the live definitions themselves.
 */
public String generateQueryPersistedFormat(ElmtType eT)
{
	for (DataValue dv: eT.lDV)
	{
		dv.IsStructural=true;
	}
	String fDD=this.writeFDD(eT.lDV, eT);
	String query="";
	query=query+"db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('FDD_" + eT.tag+"',null,'"+fDD+"')\");\n";
	for (ReportDefinition rD:eT.lReports)
	{
		// Each double quote becomes a backslash-quote pair, so the XML can sit inside the
		// generated Java string literal.
		String rF=this.loadReport(rD.Tag).replaceAll("\"", "\\\\\"");
		query=query+"db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('" + rD.Tag+"',null,'"+rF+"')\");\n";

	}
	for (ListDefinition lD:eT.sList)
	{
		String lF =this.loadList(lD.Tag).replaceAll("\"", "\\\\\"");
		query=query+"db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('" + lD.Tag+"',null,'"+lF+"')\");\n";
	}
	String SS=this.loadSS(eT.tag);
	query=query+"db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('SS_"+eT.tag+"',null,'"+SS+"')\");\n";
	query=query+"\n";
	return query;
}

/**
 * Reads the data of the row with this full tag, as saveLD stores it; "" when there is none, the
 * last row when there are several.
 */
private String loadList(String tag)
{
	String s="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag like '"+tag+"'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		s=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	return s;
}
/**
 * Report counterpart of loadList(String), reading the row stored by saveRS.
 */
private String loadReport(String tag)
{
	String s="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag like '"+tag+"'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		s=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	   	tasksCursor.close();
	   	return s;
}
/**
 * Wraps the stored RD_GLOBAL XML in one INSERT line; with no row, the generated data value is
 * empty.
 */
public String generateQueryRelations()
{
	String rd="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'RD_GLOBAL'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	tasksCursor.close();
	String query="db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('RD_GLOBAL',null,'"+rd+"')\");\n";
	
	return query;
	}
/**
 * Same wrapping for the MENU_DEFAULT row.
 */
public String generateQueryMenuDefault()
{
	String rd="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'MENU_DEFAULT'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	tasksCursor.close();
	String query="db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('MENU_DEFAULT',null,'"+rd+"')\");\n";
	
	return query;
	}
/**
 * One INSERT line per translation row; single quotes in the text are doubled for SQL (it's becomes
 * it''s), while tokens are used as stored.
 */
public String generateQueryTranslations()
{
	String query="";
	Cursor tasksCursor;	
	String []columns=new String []{"trans_token","trans_text","trans_languageId"};
	String where=null;	
	tasksCursor=this.database.query("tbl_translations", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		String trans_token =tasksCursor.getString(0);
	    		String trans_text = tasksCursor.getString(1).replace("'", "''");
	    		int trans_languageId = tasksCursor.getInt(2);
	    		query=query+"db.execSQL(\"INSERT INTO tbl_translations (trans_token,trans_text,trans_languageId) VALUES ('"+trans_token+"','"+
	    		trans_text+"','"+trans_languageId+"')\");\n";    		
	    	} while(tasksCursor.moveToNext());
	tasksCursor.close();
	return query;
}
/**
 * Same wrapping for the APP_SETTINGS XML row; the RR_ settings rows are not included.
 */
public String generateQueryAppSettings()
{
	String rd="";
	Cursor tasksCursor;	
	String []columns=new String []{"pdf_data"};
	String where="pdf_tag = 'APP_SETTINGS'";	
	tasksCursor=this.database.query("tbl_persisted_format", columns, where, null, null, null, null);
	tasksCursor.moveToFirst();
	if (!tasksCursor.isAfterLast()) 
	   	do
	   		{
	    		rd=tasksCursor.getString(0);
	    	} while(tasksCursor.moveToNext());
	tasksCursor.close();
	String query="db.execSQL(\"INSERT INTO tbl_persisted_format (pdf_tag,pdf_elmt_id_fkey,pdf_data) VALUES ('APP_SETTINGS',null,'"+rd+"')\");\n";
	
	return query;
}
/**
 * Covers only the cached lists (vl_type other than 1); each value line carries the list's current
 * id as vld_vl_id_fkey.
 */
public String generateQueryDropDown()
{
	String query="";
	for (DropDown dd:currentDropDown)
	{
		query=query+"db.execSQL(\"INSERT INTO tbl_value_list (vl_label) VALUES ('"+dd.Label+"')\");\n";
		for (String s:dd.ListOfValue)
		{
			query=query+"db.execSQL(\"INSERT INTO tbl_value_list_definition (vld_vl_id_fkey, vld_label) VALUES ('"+dd.Id+"','"+s+"')\");\n";
		}
	}
	return query;
}
/**
 * True when an active network is connected or connecting; no active network gives false.
 */
public boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
}
}
