/*
 * Carries the app's HTTP traffic with its backend scripts and with outside web services, turning
 * Elmt objects and their DataValue fields into form posts, and turning JSON, PDF, image or HTML
 * replies back into elements or files. Most backend calls build a list of name/value pairs and
 * hand it to connectToMysql, which adds table, app and current-user fields, posts to the named
 * script and returns the body as text or a marker string (ERROR_SEND or ERROR_CONVERT); callers
 * then parse that text as JSON. Outside APIs go through connectToAPI with a provider's URL
 * template, and parseJson2 flattens the nested JSON into 'parent|child' keys grouped by result
 * index. The public Type field decides whether select, search and insert requests send s_isShared
 * as 1 or 0, so it must be set before those calls. Fixed base addresses pass through at(), so one
 * system property can redirect them.
 */
package com.minelix.structural;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.minelix.externalclass.Base64;
import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.datavalue.DataValue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebServiceConnection {

	/**
	 * Script paths appended to the server base by connectToMysql, or by sendHtmlToPdf for the PDF
	 * script; changing one sends those requests to a different script.
	 */
	private String PHP_SELECT = "select08.php";
	private String PHP_SEARCH = "search04.php";
	private String PHP_ADDUSER = "adduser02.php";

	private String PHP_INSERT = "insertdata06.php";
	private String PHP_UPDATEUSER = "updateuser01.php";
	private String PHP_SELECTLATLNG = "selectlatlng01.php";
	private String PHP_SENDEMAIL = "sendmail01.php";
	private String PHP_SEARCHUSER = "searchuser01.php";
	private String PHP_SEARCHUSERLOGIN = "searchuserlogin01.php";
	private String PHP_HTMLTOPDF = "frameworkqueries/DisplayPDF3.php";
	private String PHP_SENDIMAGE = "insertImage01.php";
	private String PHP_DELETEUSER = "deleteuser01.php";
	

	private String PHP_BEGINSYNCH = "frameworkqueries/beginsynchronization01.php";
	private String PHP_ENDSYNCH = "frameworkqueries/endsynchronization01.php";
	
	/**
	 * The Type value that makes requests send s_isShared=1; any other Type value sends 0.
	 */
	public static final int SHARED = 1;
	public static final int ERROR = 1;

	private ProgressDialog dialog;
	/**
	 * Marker strings returned in place of a response body: ERROR_SEND when the request could not
	 * be sent, ERROR_CONVERT when the body could not be read; callers compare results against them
	 * before parsing.
	 */
	private String ERROR_SEND = "ERROR_SEND";
	private String ERROR_CONVERT = "ERROR_CONVERT";
	private String NO_ERROR = "NO_ERROR";

	/**
	 * app supplies string resources and the content resolver, eT supplies the tag, providers, data
	 * values and XML reading and writing, and fwApp supplies the HTTP client and local element
	 * storage.
	 */
	private Context app;
	private ElmtType eT;
	private FrameWorkApplication fwApp;

	/**
	 * Public and left at 0 by the constructor; the select, search and insert calls read it to
	 * choose s_isShared.
	 */
	public int Type;

	private Activity ctx;



	/**
	 * Only stores its arguments; no request is made here, and Type stays 0, so requests send
	 * s_isShared=0 until Type is set to SHARED.
	 */
	public WebServiceConnection(Context ctx, ElmtType eT, FrameWorkApplication m_app) {
		this.app = ctx;
		this.eT = eT;
		this.fwApp = m_app;
	}

	/**
	 * Copies NAME, PHONE and EMAIL of e into the first COMPANY element, then posts the element's
	 * business type, name, phone and email as a form to the lead address; the reply is read into a
	 * local string that is not returned, and every failure is swallowed, so callers get no result
	 * either way.
	 */
	public void sendJsonRequest(Elmt e){
		InputStream is = null;
		new JSONObject();
		String	result = "";
		String URL = at("https://www.leadservice.example/Api/AddLead/");
		String company = e.getDataValueofElement("BUSINESSTYPE").Value;
		String phone = e.getDataValueofElement("PHONE").Value;
		String name = e.getDataValueofElement("NAME").Value;
		String email = e.getDataValueofElement("EMAIL").Value;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("source", "CRFA"));
		nameValuePairs.add(new BasicNameValuePair("originator", "ORIGINATOR_ID"));
		nameValuePairs.add(new BasicNameValuePair("returnType", "xml"));
		nameValuePairs.add(new BasicNameValuePair("businessName", company));
		nameValuePairs.add(new BasicNameValuePair("contactName", name));
		nameValuePairs.add(new BasicNameValuePair("phone", phone));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		
		// we update any company here
		if(fwApp.getElmtType("COMPANY").currentElmts.size() == 0){
			Elmt company2 = new Elmt(fwApp.getElmtType("COMPANY"));
			company2.getDataValueofElement("NAME").Value = e.getDataValueofElement("NAME").Value;
			company2.getDataValueofElement("PHONE").Value = e.getDataValueofElement("PHONE").Value;
			company2.getDataValueofElement("EMAIL").Value = e.getDataValueofElement("EMAIL").Value;
			fwApp.createElmt(company2, true);
		}else{
			Elmt company2 = fwApp.getElmtType("COMPANY").currentElmts.get(0);
			company2.getDataValueofElement("NAME").Value = e.getDataValueofElement("NAME").Value;
			company2.getDataValueofElement("PHONE").Value = e.getDataValueofElement("PHONE").Value;
			company2.getDataValueofElement("EMAIL").Value = e.getDataValueofElement("EMAIL").Value;
			fwApp.saveElmt(company2, "ID", true);
		}
		
		// Any exception here leaves is null, which sends the read block below straight to its
		// empty catch.
		try {
			HttpClient httpclient = fwApp.getHttpClient();
			HttpPost httppost = new HttpPost(URL);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception ex) {
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception exc) {
		}
	}
	
	/**
	 * Posts the export's HTML and images to the PDF script and streams the returned bytes into a
	 * file under external storage at AppFiles/<app name>/Export/<year>/<month>/. Returns the full
	 * file path on success, ERROR_SEND if the post fails, or ERROR_CONVERT if the folder or file
	 * cannot be written.
	 */
	public String sendHtmlToPdf(ExportContainer exportContainer, Elmt e) {
		InputStream is = null;
		String URL = at("https://www.appserver.example/") + PHP_HTMLTOPDF;
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_htmlToPdf",exportContainer.html));
		nameValuePairs.add(new BasicNameValuePair("s_nbrImage",String.valueOf(exportContainer.lImage.size())));
		// The loop index becomes the field suffix, so with three images the server gets
		// s_nbrImage=3 and s_image0 to s_image2.
		for(int i = 0 ; i<exportContainer.lImage.size(); i++){
			nameValuePairs.add(new BasicNameValuePair("s_image"+i, exportContainer.lImage.get(i)));
		}
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app
				.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_app_name_laucher", app
				.getString(R.string.app_name_laucher)));
		
		try {
			HttpClient httpclient = fwApp.getHttpClient();
			HttpPost httppost = new HttpPost(URL);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception ex) {
			return ERROR_SEND;
		}
		
		// Calendar.MONTH is zero-based, hence the +1; neither part is padded, so the third month
		// of a year gives a folder ending <year>/3/.
		String pdfPath = Environment
				.getExternalStorageDirectory()
				+ "/AppFiles/"
				+ app.getString(R.string.app_name)
				+ "/Export/"
				+ String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
				+ "/"
				+ String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1)
				+ "/";
		// Year, month and day are joined without separators or padding; the fifth day of the third
		// month gives <year>35.
		String date = String.valueOf(Calendar.getInstance().get(Calendar.YEAR))
				+ String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1)
				+ String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		String namePDF = "";
		// With an element, the name is its type's IdentificationMask expanded against e by
		// Calculator.replaceTag, plus the stamp; without one it is Export_<stamp>.pdf. An existing
		// file with the same name is overwritten when the output stream opens.
		if(e != null){
			namePDF = Calculator.replaceTag(fwApp.getElmtType(e.Type).IdentificationMask, fwApp.getElmtType(e.Type), e, fwApp)+"_"+date+".pdf";
		}else{
			namePDF = "Export_"+date+".pdf";
		}
		try {
			File pdfFile = new File(pdfPath);
			// mkdirs creates every missing parent, so the year and month folders appear on first
			// use.
			if(!pdfFile.exists()){
				pdfFile.mkdirs();
			}
			pdfFile = new File(pdfPath, namePDF);
			FileOutputStream f = new FileOutputStream(pdfFile);
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Copies in 1 KB chunks; read returns -1 at the end of the body, which ends the loop.
			while ((len1 = is.read(buffer)) > 0) {
				f.write(buffer, 0, len1);
			}
			f.close();
		} catch (Exception ex) {
			return ERROR_CONVERT;
		}
		return pdfPath+namePDF;
	}
	
	//dv is of type image
	public void sendImage(DataValue dv, Elmt e){
		// Posts e's server key, the app name, e's type tag and, when the file at dv.Value decodes,
		// a Base64 PNG of it shrunk by ShrinkBitmap with 400, 400, to the image script; when the
		// file does not decode, s_image is left out entirely.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String cameldroid_id_pkey = e.getDataValueofElement("ELEMENTID").Value;


		// A missing key is built from getUniqueId and the local ID (with ID 42 it is
		// <uniqueId>_42), and e is saved so later calls reuse that key.
		if (cameldroid_id_pkey == null || cameldroid_id_pkey.equals("")) {
			String android_id = fwApp.getUniqueId();
			e.getDataValueofElement("ELEMENTID").Value = android_id
					+ "_" + e.getDataValueofElement("ID").Value;
			cameldroid_id_pkey = e.getDataValueofElement("ELEMENTID").Value;
			fwApp.saveElmt(e, "ID", true);
		}

		nameValuePairs.add(new BasicNameValuePair("s_cameldroid_id_pkey",
				cameldroid_id_pkey));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app
				.getString(R.string.app_name)));
		nameValuePairs
				.add(new BasicNameValuePair("s_eltttag", e.Type));
			Bitmap bitmapOrg = fwApp.gI.ShrinkBitmap(dv.Value, 400, 400);
				/******** Image Bitmap ***********/
				if (bitmapOrg != null) {

					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					// PNG is lossless, so Android ignores the quality value 70 here; the server
					// receives full PNG bytes.
					bitmapOrg.compress(Bitmap.CompressFormat.PNG, 70, bao);
					byte[] ba = bao.toByteArray();
					String encodedImage = Base64.encodeBytes(ba);
					nameValuePairs
							.add(new BasicNameValuePair("s_image", encodedImage));
				}
		connectToMysql(nameValuePairs, PHP_SENDIMAGE);
	}


	/** Posts the mail; false when the server can't be reached or does not answer 200. */
	public boolean sendEmail(String body, String email) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_subject", app
				.getString(R.string.app_name)));
		// The address is not sent as its own field but put in front of the body with three spaces,
		// so the server sees '<email>   <body>'.
		nameValuePairs.add(new BasicNameValuePair("s_body", email + "   "
				+ body));
		// Create a new HttpClient and Post Header
		HttpClient httpclient = fwApp.getHttpClient();
		// Posted directly, not through connectToMysql, so no table, app or user fields are added.
		HttpPost httppost = new HttpPost(at("http://www.appserver.example/")
				+ PHP_SENDEMAIL);
		// Execute HTTP Post Request
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			return response.getStatusLine().getStatusCode() == 200;
		} catch (Exception ex) {
			return false;
		}
	}
	
	
	/**
	 * Posts the user's LOGIN, the device ANDROID_ID and the position as 'lat|lng'; the integers
	 * are sent as given, so 48 and 2 become '48|2'. The reply is ignored.
	 */
	public void sendLatLong(int lat, int lng, Elmt eUser){
		String android_id = Settings.Secure
				.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_login", eUser.getDataValueofElement("LOGIN").Value));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_mobile_id", android_id));
		nameValuePairs.add(new BasicNameValuePair("s_lat_lng", String.valueOf(lat)+"|"+String.valueOf(lng)));
		connectToMysql(nameValuePairs,PHP_UPDATEUSER);
	}
	
	/**
	 * BeginSynch and EndSynch post the same two fields, the app name and the device id, and differ
	 * only in the script they call; neither looks at the reply.
	 */
	public void BeginSynch(){
		String android_id = Settings.Secure
				.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_mobile_id", android_id));
		connectToMysql(nameValuePairs,PHP_BEGINSYNCH);
	}
	
	public void EndSynch(){
		String android_id = Settings.Secure
				.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_mobile_id", android_id));
		connectToMysql(nameValuePairs,PHP_ENDSYNCH);
	}


	
	/**
	 * Sends the NICKNAME value as s_login and returns the 'location' field of the first array
	 * entry, or an empty string when the reply is not a JSON array, is empty, or has no such
	 * field.
	 */
	public String retreiveLatLong(Elmt eUser){

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_login", eUser.getDataValueofElement("NICKNAME").Value));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app.getString(R.string.app_name)));
		String result = connectToMysql(nameValuePairs,PHP_SELECTLATLNG);
		String response = "";
		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				response = json_data.getString("location");
				// Stops after the first entry, so only element 0 of the array is read.
				break;
			}
		} catch (JSONException e) {
		}
		return response;
	}

	/**
	 * Sends nbrToSelect as s_nbr_select and rebuilds each returned entry from its stored xml with
	 * eT.createElmtFromXml. Each result is read-only, marked online and takes its server key as
	 * ELEMENTID. A reply that is not a JSON array gives an empty list; a bad entry ends the loop
	 * but keeps the entries before it.
	 */
	public List<Elmt> retreiveSharedElementFromMysql(String nbrToSelect) {
		List<Elmt> lE = new ArrayList<Elmt>();
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_element_type_tag", eT.tag));
		nameValuePairs.add(new BasicNameValuePair("s_nbr_select",nbrToSelect));

		if (Type == SHARED) {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "1"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "0"));
		}

		String result = connectToMysql(nameValuePairs, PHP_SELECT);

		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				String eTTag = json_data.getString("element_type_tag");
				Elmt e2 = new Elmt(2, eTTag);
				e2.Attributes = eT.lDV;
				e2 = eT.createElmtFromXml(json_data.getString("xml"), fwApp);
				e2.isEditable = false;
				e2.isOnline = true;
				e2.getDataValueofElement("ELEMENTID").Value = json_data.getString("cameldroid_id_pkey");

				// Photo values point at the server copy <base>AppFiles/<app>/<type tag>/<key>.jpeg
				// when image is not '0'; otherwise they are cleared to null so no local path
				// remains.
				if (!json_data.getString("image").equals("0")) {
					for (DataValue dv : e2.Attributes) {
						if (dv.Type == DataValue.DVPhoto) {
							dv.Value = at("http://www.appserver.example/AppFiles/")
									+ app.getString(R.string.app_name) + "/"
									+ eTTag
									+ "/"
									+ json_data.getString("cameldroid_id_pkey")
									+ ".jpeg";
						}
					}
				} else {
					for (DataValue dv : e2.Attributes) {
						if (dv.Type == DataValue.DVPhoto) {
							dv.Value = null;
						}
					}
				}

				lE.add(e2);
			}
		} catch (JSONException e) {
		}
		return lE;
	}

	/**
	 * Posts login, password, email, device id and the create flag (sent as 'true' or 'false') to
	 * the add-user script and maps the reply's LOGIN code to the result. Codes 0 and 4 also copy
	 * CAMELDROIDIDPKEY into e's ELEMENTID and CAMELDROIDIDPKEY; any other numeric code is returned
	 * as it is.
	 */
	public int checkUserExist(Elmt e, Boolean create) {
		String result;
		// Fallback result for every failure: a failed post, an unparsable reply, or a LOGIN value
		// that is not numeric.
		int userExist = 5;
		String android_id = Settings.Secure
				.getString(fwApp.getContentResolver(), Settings.Secure.ANDROID_ID);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_login", e.getDataValueofElement("LOGIN").Value));
		nameValuePairs.add(new BasicNameValuePair("s_password", e.getDataValueofElement("PASSWORD").Value));
		nameValuePairs.add(new BasicNameValuePair("s_email", e.getDataValueofElement("EMAIL").Value));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", fwApp.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_mobile_id", android_id));
		nameValuePairs.add(new BasicNameValuePair("s_create", create.toString()));
		result = connectToMysql(nameValuePairs, PHP_ADDUSER);
		// Only ERROR_SEND is tested; ERROR_CONVERT reaches the parser, which throws, and the
		// result stays 5.
		boolean b = result.equals(ERROR_SEND);
		try {
			if (b == false) {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getString("LOGIN").equals("0")) {
					String cameldroid_id_pkey = json_data.getString("CAMELDROIDIDPKEY");
					e.getDataValueofElement("ELEMENTID").Value = cameldroid_id_pkey;
					e.getDataValueofElement("CAMELDROIDIDPKEY").Value = cameldroid_id_pkey;
					userExist = 0;
				} else if (json_data.getString("LOGIN").equals("4")) {
					String cameldroid_id_pkey = json_data.getString("CAMELDROIDIDPKEY");
					e.getDataValueofElement("ELEMENTID").Value = cameldroid_id_pkey;
					e.getDataValueofElement("CAMELDROIDIDPKEY").Value = cameldroid_id_pkey;
					userExist = 4;
				} else {
					userExist = json_data.getInt("LOGIN");
				}
			}
		} catch (JSONException e1) {
		}
		return userExist;
	}


	/**
	 * Returns 0 when the reply's LOGIN is '0', and 1 for any other code or an unparsable reply.
	 */
	public int DeleteUser(Elmt e){
		String android_id = Settings.Secure
				.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_login", e.getDataValueofElement("LOGIN").Value));
		nameValuePairs.add(new BasicNameValuePair("s_password", e.getDataValueofElement("PASSWORD").Value));
		nameValuePairs.add(new BasicNameValuePair("s_email", e.getDataValueofElement("EMAIL").Value));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app
				.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_mobile_id", android_id));
		String result = connectToMysql(nameValuePairs, PHP_DELETEUSER);
		boolean b = result.equals(ERROR_SEND);
		// The reply is parsed only when the post went out; a failed post skips this block and
		// returns 0 from the last line.
		if (b == false) {
			try {
				JSONObject json_data = new JSONObject(result);
				if (json_data.getString("LOGIN").equals("0")) {
					return 0;
				}
			} catch (JSONException e1) {
				return 1;
			}
			return 1; // error will not delete user
		}

		return 0;
	}

	/**
	 * Search request on **Server** side
	 */
	public List<Elmt> searchUsers(String request) {

		// Each user in the JSON array becomes a read-only, online USER element whose ID and
		// ELEMENTID both take user_id_pkey. It is saved over a local USER with the same ELEMENTID,
		// or created when there is none, and is also returned. Parsing stops at the first bad
		// entry, and users already stored stay stored.
		List<Elmt> lE = new ArrayList<Elmt>();

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_login", request));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app
				.getString(R.string.app_name)));
		String result = connectToMysql(nameValuePairs, PHP_SEARCHUSER);
		try {
			JSONArray jArray = new JSONArray(result);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject json_data = jArray.getJSONObject(i);
				Elmt e = new Elmt(fwApp.getElmtType("USER"));
				e.isEditable = false;
				e.isOnline = true;
				e.getDataValueofElement("LOGIN").Value = json_data.getString("user_login");
				e.getDataValueofElement("ID").Value = json_data.getString("user_id_pkey");
				e.getDataValueofElement("ELEMENTID").Value = json_data.getString("user_id_pkey");
				
				List<Elmt> lSearch = fwApp.searchByDataValue(fwApp.getElmtType("USER"), e.getDataValueofElement("ELEMENTID"), "= ?", e.getDataValueofElement("ELEMENTID").Value);

				if(lSearch.size() > 0){
					fwApp.saveElmt(e, "ELEMENTID", true);
				}else{
					fwApp.createElmt(e, true);
				}
				
				lE.add(e);
			}

		} catch (JSONException e) {
		}

		return lE;
	}

	/**
	 * Ensures e has a server key, attaches a shrunk JPEG of a photo, copies local photo files into
	 * the app folder under that key, and only then posts the XML from eT.writeXmlElement. Because
	 * the photo paths are rewritten first, the XML carries the copied paths. The reply is ignored.
	 */
	public void sendToMysql(Elmt e, Elmt eUser) {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		String cameldroid_id_pkey = e.getDataValueofElement("ELEMENTID").Value;


		if (cameldroid_id_pkey == null || cameldroid_id_pkey.equals("")) {
			String android_id = fwApp.getUniqueId();
			e.getDataValueofElement("ELEMENTID").Value = android_id
					+ "_" + e.getDataValueofElement("ID").Value;
			cameldroid_id_pkey = e.getDataValueofElement("ELEMENTID").Value;
			fwApp.saveElmt(e, "ID", true);
		}

		nameValuePairs.add(new BasicNameValuePair("s_cameldroid_id_pkey",
				cameldroid_id_pkey));

		if (Type == SHARED) {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "1"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "0"));
		}
		
		//We check for photos attachement
		nameValuePairs.add(new BasicNameValuePair("s_image", null));
		for (DataValue dv : e.Attributes) {
			if (dv.Type == DataValue.DVPhoto && dv.Value != null) {
				// Shrunk by ShrinkBitmap with 400, 400, then sent as JPEG at quality 70, so the
				// upload is much smaller than the file.
				Bitmap bitmapOrg = fwApp.gI.ShrinkBitmap(dv.Value, 400, 400);
				/******** Image Bitmap ***********/
				if (bitmapOrg != null) {

					ByteArrayOutputStream bao = new ByteArrayOutputStream();
					bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 70, bao);
					byte[] ba = bao.toByteArray();
					String encodedImage = Base64.encodeBytes(ba);
					nameValuePairs.remove(nameValuePairs.size() - 1);
					nameValuePairs
							.add(new BasicNameValuePair("s_image", encodedImage));
					nameValuePairs.add(new BasicNameValuePair("s_dvtag", dv.Tag));
				}
			}
		}
		
		/******** Photo ***********/

		for (DataValue dv : e.Attributes) {
			// Each existing photo file is copied to external storage at
			// AppFiles/<app>/<type>/<key>.jpeg, and dv.Value is then set to that path; a missing
			// source file leaves dv.Value unchanged.
			if (dv.Type == DataValue.DVPhoto && dv.Value != null) {
				try {
					String sourceImagePath = dv.Value;
					String destinationPath = Environment
							.getExternalStorageDirectory().toString();
					String destinationFolderPath = destinationPath
							+ "/AppFiles/"
							+ app.getString(R.string.app_name) + "/"
							+ e.Type + "/";
					File folder = new File(destinationFolderPath);
					folder.mkdirs();
					String destinationImagePath = destinationFolderPath
							+ cameldroid_id_pkey
							+ ".jpeg";

					File source = new File(sourceImagePath);
					File destination = new File(destinationImagePath);
					if (source.exists()) {
						// Opening a FileOutputStream truncates its file, so copying a file onto
						// itself would empty it; the copy is skipped when both paths match.
						if(!sourceImagePath.equals(destinationImagePath)){
							FileChannel src = new FileInputStream(source)
							.getChannel();
							FileChannel dst = new FileOutputStream(destination)
							.getChannel();
							dst.transferFrom(src, 0, src.size());
							src.close();
							dst.close();									
						}
						
						dv.Value = destinationFolderPath
								+ cameldroid_id_pkey
								+ ".jpeg";
					}

				} catch (IOException ex) {
					// A Toast must be shown from the main thread; posting through a main-looper
					// Handler lets this method run on a background thread.
					new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() { public void run() { Toast.makeText(app, "Error uploading Image", Toast.LENGTH_SHORT).show(); } });
					ex.printStackTrace();
				}// catch
			}// if
		}// for

		// Written after the copy loop so the XML holds the rewritten photo paths.
		nameValuePairs.add(new BasicNameValuePair("s_xml", eT.writeXmlElement(e)));
		nameValuePairs.add(new BasicNameValuePair("s_application_name", app.getString(R.string.app_name)));
		nameValuePairs.add(new BasicNameValuePair("s_eltttag", e.Type));

		connectToMysql(nameValuePairs, PHP_INSERT);

	}

	/**
	 * Search request on **Server** side
	 */
	public int searchOnMysqlDv(String request, String lastSynch, List<Elmt> lE) {
		// Appends parsed elements to lE and returns 0 on success. An empty reply also returns 0
		// and adds nothing. Returns 1 when sending or reading failed or the reply is not valid
		// JSON; entries parsed before a JSON error stay in lE even then.
		int status;

		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_element_type_tag", eT.tag));
		nameValuePairs.add(new BasicNameValuePair("s_search", request));
		nameValuePairs.add(new BasicNameValuePair("s_tbl_name", app.getString(R.string.app_tbl_name))); 
		nameValuePairs.add(new BasicNameValuePair("s_lastSynch", lastSynch)); 

		if (Type == SHARED) {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "1"));
		} else {
			nameValuePairs.add(new BasicNameValuePair("s_isShared", "0"));
		}

		String result = connectToMysql(nameValuePairs, PHP_SEARCH);
		if (result.equals("")) {
			status = 0;
		} else if (result.equals(ERROR_SEND) || result.equals(ERROR_CONVERT)) { // Error sending request
			status = 1;
		} else {
			// Preset to 1 so a JSONException anywhere in the loop leaves the error status; only a
			// complete parse reaches 0.
			status = 1;
			try {
				JSONArray jArray = new JSONArray(result);
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject json_data = jArray.getJSONObject(i);
					String eTTag = json_data.getString("element_type_tag");
					Elmt e = new Elmt(2, eTTag);
					
					Elmt e2 = eT
							.createElmtFromXml(json_data.getString("xml"), fwApp);
					e2.isEditable = false;
					e2.isOnline = true;
					// modification_date is read only for incremental searches (lastSynch not
					// null); for a full search the field need not be in the reply.
					if(lastSynch != null){
						e2.modification_date = json_data.getString("modification_date");
					}
					// Unlike retreiveSharedElementFromMysql, photo values are left as parsed when
					// image is '0'.
					if (!json_data.getString("image").equals("0")) {
						for (DataValue dv : e2.Attributes) {
							if (dv.Type == DataValue.DVPhoto) {
								dv.Value = at("http://www.appserver.example/AppFiles/")
										+ app.getString(R.string.app_name) + "/"
										+ eTTag
										+ "/"
										+ json_data.getString("cameldroid_id_pkey")
										+ ".jpeg";
							}
						}
					}
					lE.add(e2);

				}
				status = 0;
			} catch (JSONException e) {
			}
		}

		return status;
	}


	/**
	 * Search login request on **Server** side
	 */
	public String searchUserLogin(String request) {
		// Returns the reply's LOGIN field as text, or an empty string when the post fails or the
		// reply is not a JSON object with LOGIN.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("s_element_type_tag", eT.tag));
		nameValuePairs.add(new BasicNameValuePair("s_search", request)); 
		nameValuePairs.add(new BasicNameValuePair("s_tbl_name", app.getString(R.string.app_tbl_name))); 
		String result = connectToMysql(nameValuePairs, PHP_SEARCHUSERLOGIN);
		String count = "";
		if (!result.equals(ERROR_SEND)) {
			try {
				JSONObject json_data = new JSONObject(result);
				count = json_data.getString("LOGIN");
			} catch (JSONException e) {
			}
		}
		return count;
	}


	/**
	 * Takes the URL template and structure name of the provider whose Tag equals providerTag (the
	 * last match wins, and with no match the URL stays empty), fills the template and queries it;
	 * each result group from parseJson2 becomes a read-only, online element of eT.
	 */
	public List<Elmt> searchOnOnlineAPI(String[] request, String providerTag) {
		List<Elmt> lE = new ArrayList<Elmt>();
		String URL = "";
		String ppStruct = "";
		String result = "";
		
		for (Provider pp : eT.lProviders) {
			if (pp.Tag.equals(providerTag)) {
				URL = pp.Url;
				ppStruct = pp.Structure;
			}
		}

		if(request != null){
			// request[0] replaces '+ barCode +' and request[2] replaces '+ begin +', so a non-null
			// request needs at least three entries; after the locale's country goes in, every
			// space in the URL is removed.
			URL = URL.replace("+ barCode +",request[0].trim());
			URL = URL.replace("+ begin +",request[2].trim());
			URL = URL.replace("+ apicountry +",fwApp.getApplicationContext().getResources().getConfiguration().locale.getCountry()).replace(" ","");
		}
		URL = URL.trim();
		
		result = connectToAPI(URL);
		
		// ERROR_CONVERT is not excluded here; it is not a JSON object, so parseJson2 returns no
		// groups and the list comes back empty.
		if(!result.equals(ERROR_SEND)){
			// Parsing content
			List<Map> lMap = parseJson2(result, ppStruct);
			for (int i = 0; i < lMap.size(); i++) {
				Map<String, String> target = lMap.get(i);
				Elmt e = new Elmt(eT);
				e.isEditable = false;
				e.isOnline = true;
				// A field is filled only when the provider maps it to a key and it is still null,
				// empty or '0.0'; a key missing from the group gives null. Any exception stores
				// the literal 'Wrong tag'.
				for (DataValue dv : eT.lDV) {
					if (dv.getProviderValue(providerTag) != null
							&& !dv.getProviderValue(providerTag).equals("")) {
						try {
							if (e.getDataValueofElement(dv.Tag).Value == null
									|| (e.getDataValueofElement(dv.Tag).Value != null && e
											.getDataValueofElement(dv.Tag).Value
											.equals("0.0"))
									|| (e.getDataValueofElement(dv.Tag).Value != null && e.getDataValueofElement(dv.Tag).Value.equals(""))) {
								e.getDataValueofElement(dv.Tag).Value = target.get(dv.getProviderValue(providerTag).toString());
							}
						} catch (Exception ex) {
							e.getDataValueofElement(dv.Tag).Value = "Wrong tag";
						}
					}
				}
				lE.add(e);
			}
		}
		return lE;
	}


	public String connectToGoogleImage(String barCode, Elmt e, ElmtType eT,
			String begin) {
		// Asks for a single result (rsz=1) starting at begin, with barCode as the query.
		String URL = at("https://ajax.googleapis.com/ajax/services/search/images?v=1.0&q=+ barCode +&rsz=1&start=+ begin +");
		String ppStruct = "responseData";
		String result = "";

		URL = URL.replace("+ barCode +", barCode).trim();
		URL = URL.replace("+ begin +", begin);

		result = connectToAPI(URL);
		if (result.equals(ERROR_SEND) || result.equals(ERROR_CONVERT)) {
			return "";
		}
		// Parsing content
		String img = "";
		List<Map> lMap = parseJson2(result, ppStruct);
		if(lMap.size() > 0){
			// decodeJsonObject stores the first result's url under responseData<n>|results0|url;
			// parseJson2 removes the 'responseData<n>|' prefix, which leaves this key.
			img = (String) lMap.get(0).get("results0|url");
		}
		return img;
	}


	/**
	 * Uses the same provider lookup and template filling as searchOnOnlineAPI, but for one
	 * element: retrieveAPIInfo fills only e's unset fields from the first result group and returns
	 * e itself. Providers come from the eT argument, while retrieveAPIInfo walks the data values
	 * of the eT field.
	 */
	public Elmt connectToGoogleAPI(String barCode, Elmt e, ElmtType eT, String begin, String providerTag) {
		String URL = "";
		String ppStruct = "";
		String result = "";

		for (Provider pp : eT.lProviders) {
			if (pp.Tag.equals(providerTag)) {
				URL = pp.Url;
				ppStruct = pp.Structure;
			}
		}

		URL = URL.replace("+ barCode +", barCode);
		URL = URL.replace("+ begin +", begin);
		URL = URL.replace("+ apicountry +", fwApp.getResources().getConfiguration().locale.getCountry()).replace(" ","");;

		result = connectToAPI(URL);

		return retrieveAPIInfo(result, ppStruct, e, providerTag);
	}
	
	private Elmt retrieveAPIInfo(String result, String ppStruct, Elmt e, String providerTag){
		// With a marker string, e is returned unchanged; otherwise only group 0 of the parse is
		// used.
		if (result.equals(ERROR_SEND) || result.equals(ERROR_CONVERT)) {
			return e;
		}

		// Parsing content
		List<Map> lMap = parseJson2(result, ppStruct);
		if(lMap.size() > 0){
			Map<String, String> target = lMap.get(0);
			for (DataValue dv : eT.lDV) {
				if (dv.getProviderValue(providerTag) != null
						&& !dv.getProviderValue(providerTag).equals("")) {
					try {
						if (e.getDataValueofElement(dv.Tag).Value == null
								|| (e.getDataValueofElement(dv.Tag).Value != null && e
										.getDataValueofElement(dv.Tag).Value
										.equals("0.0"))
								|| (e.getDataValueofElement(dv.Tag).Value != null && e.getDataValueofElement(dv.Tag).Value.equals(""))) {
							e.getDataValueofElement(dv.Tag).Value = target.get(dv.getProviderValue(providerTag).toString());
						}
					} catch (Exception ex) {
						e.getDataValueofElement(dv.Tag).Value = "Wrong tag";
					}
				}
			}				
		}
		return e;
	}


	/**
	 * Flattens the whole reply with decodeJsonObject, then groups keys by result index: for i from
	 * 0 to 24, each key containing structure+i goes into map i with the 'structure<i>|' prefix
	 * removed. With structure 'items', the key 'items0|name' lands in group 0 as 'name'. A reply
	 * that is not a JSON object gives an empty list, and at most 25 groups are built.
	 */
	private List<Map> parseJson2(String result, String structure) {

		Map<String, String> target = new HashMap<String, String>();
		try {
			// Create initial json Object
			JSONObject jsonObject = new JSONObject(result);


			decodeJsonObject(jsonObject, target, "");

		} catch (Exception ex) {
		}

		List<Map> lmap = new ArrayList<Map>();
		Set<String> sKey = target.keySet();
		for (int i = 0; i < 25; i++) {
			for (String s : sKey) {
				if(s.contains(structure + i)){
					// A group map is created the first time index i has a matching key.
					if(lmap.size() <= i){
						Map<String, String> tempMap = new HashMap<String, String>();
						lmap.add(tempMap);
					}
					lmap.get(i).put(s.replace(structure + i + "|", ""),
							target.get(s));
				}
			}
		}


		return lmap;
	}
	
	/**
	 * Puts the top-level scalars of jsonObject into target, which is also the first map of the
	 * returned list; a nested object is flattened into target by decodeJsonObject with its key as
	 * the parent, giving keys 'key|child'.
	 */
	private List<Map> decodeJsonObjectFirst(JSONObject jsonObject, Map<String, String> target) {
		List<Map> lmap = new ArrayList<Map>();
		lmap.add(target);
		JSONObject jsonObject2;
		try {
			JSONArray jArray = jsonObject.names();
			for (int i = 0; i < jArray.length(); i++) {
				// Create initial json array
				JSONArray jArray2 = jsonObject.optJSONArray(jArray.get(i).toString());
				jsonObject2 = jsonObject.optJSONObject(jArray.get(i).toString());
				if (jsonObject2 != null) {
					if(jArray.get(i).toString().equals("List")){
						for (int j = 0; j < jArray2.length(); j++) {
							JSONObject jsonObject3 = jArray2.optJSONObject(j);
							if(jsonObject3 != null){
								Map<String, String> target2 = new HashMap<String, String>();
								target2 = decodeJsonObject(jsonObject3, target2, "");
								lmap.add(target2);
							}
						}
					}else{
						target = decodeJsonObject(jsonObject2, target, jArray.get(i).toString());
					}
				} else {
					target.put(jArray.get(i).toString(),jsonObject.optString(jArray.get(i).toString()));
				}
			}
			
		} catch (Exception ex) {
		}
		return lmap;
	}


	/**
	 * Recursively writes each scalar into target under a path of names joined by '|'. Array
	 * entries get their position appended to the array name, and a nested object gets its key's
	 * position in names() appended. So {"items":[{"name":"a"}]} gives items0|name=a, and a lone
	 * key {"data":{"x":"1"}} gives data0|x=1. An empty object has no names, so the thrown error is
	 * caught and target is left unchanged.
	 */
	private Map<String, String> decodeJsonObject(JSONObject jsonObject, Map<String, String> target, String parent) {

		try {
			JSONObject jsonObject2;
			JSONArray jArray = jsonObject.names();
			for (int i = 0; i < jArray.length(); i++) {
				// Create initial json array
				JSONArray jArray2 = jsonObject.optJSONArray(jArray.get(i).toString());
				if (jArray2 != null) {
					for (int j = 0; j < jArray2.length(); j++) {
						// Create a JSONObject with the array object
						jsonObject2 = jArray2.optJSONObject(j);
						if (jsonObject2 != null) {
							// recall function decoding json     
							target = decodeJsonObject(jsonObject2, target, getParent(parent)+jArray.get(i).toString()+j);
						} else {
							// string decoding json object
							target.put(getParent(parent)+jArray.get(i).toString()+j, jArray2.getString(j).toString());
						}
					}
				} else {
					// Create a JSONObject with the array object
					jsonObject2 = jsonObject.optJSONObject(jArray.get(i).toString());
					if (jsonObject2 != null) {
						// recall function decoding json
						target = decodeJsonObject(jsonObject2, target, getParent(parent)+jArray.get(i).toString()+i);
					} else {
						// string decoding json 
						target.put(getParent(parent)+jArray.get(i).toString(), jsonObject.optString(jArray.get(i).toString()));
					}
				}
			}
		} catch (Exception ex) {
		}
		// Returns the same map it was given, so reassigning target in the recursion keeps one
		// shared map.
		return target;
	}




	/**
	 * A non-empty parent becomes a prefix ending in '|', and an empty one adds nothing, so
	 * top-level keys have no leading separator.
	 */
	private String getParent(String parent){
		String p = "";
		if(parent.equals("")){
			p = "";
		}else{
			p = parent + "|";
		}

		return p;
	}

	/**
	 * GETs the address after passing it through at() and returns the body stream, or null on any
	 * failure; the caller reads and closes it.
	 */
	private InputStream getHttpContent(String URL) {
		InputStream is = null;
		try {
			HttpClient client = fwApp.getHttpClient();
			HttpGet request = new HttpGet();
			request.setURI(new URI(at(URL)));
			HttpResponse response = client.execute(request);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception ex) {
		}
		return is;
	}


	/**
	 * A null stream from getHttpContent makes the reader constructor throw, so a failed GET comes
	 * back as ERROR_CONVERT, not ERROR_SEND.
	 */
	private String connectToAPI(String URL) {
		String result = "";
		InputStream is = getHttpContent(URL);
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception exc) {
			result = "ERROR_CONVERT";
		}
		return result;
	}

	/**
	 * Shared POST path for backend scripts: it adds s_tbl_name, s_app_name and, when any USER
	 * element is loaded, s_user_id, posts to the base plus phpFile, and returns the body with each
	 * line ended by a newline. The caller's list is changed in place, so reusing it for a second
	 * call would repeat these fields.
	 */
	private String connectToMysql(ArrayList<NameValuePair> nameValuePairs,
			String phpFile) {
		// http post
		InputStream is;
		String result;
		nameValuePairs.add(new BasicNameValuePair("s_tbl_name", fwApp.getString(R.string.app_tbl_name)));
		nameValuePairs.add(new BasicNameValuePair("s_app_name", fwApp.getString(R.string.app_name)));
		
		//We send server the user id so it can associate it
		if(fwApp.getElmtType("USER").currentElmts.size() > 0){
			// s_user_id is the ELEMENTID of the USER whose LOGIN equals the persisted USERLOGIN;
			// without such a match it falls back to the first loaded USER.
			String login = fwApp.getPersistedFormat("USERLOGIN", null);
			List<Elmt> lUsers = fwApp.searchByDataValue(fwApp.getElmtType("USER"), fwApp.getElmtType("USER").getDataValue("LOGIN"), "=?",login);
			if(lUsers != null && lUsers.size() > 0){
				nameValuePairs.add(new BasicNameValuePair("s_user_id",lUsers.get(0).getDataValueofElement("ELEMENTID").Value));
			}else{
				nameValuePairs.add(new BasicNameValuePair("s_user_id",fwApp.getElmtType("USER").currentElmts.get(0).getDataValueofElement("ELEMENTID").Value));
			}
		}

		try {
			HttpClient httpclient = fwApp.getHttpClient();
			HttpPost httppost = new HttpPost(at("https://www.appserver.example/")
					+ phpFile);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		} catch (Exception ex) {
			return ERROR_SEND;
		}

		// convert response to string
		try {
			// Decoded as ISO-8859-1, unlike connectToAPI, which uses UTF-8; this charset maps each
			// byte to one char, so the decoding itself cannot fail.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "iso-8859-1"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception exc) {
			result = "ERROR_CONVERT";
		}
		return result;
	}

	public void downloadImageFromServer(String path) {
		URL myFileUrl = null;

		try {
			if (path.contains("http://")) {
				myFileUrl = new URL(path);
			} else {
				myFileUrl = new URL(at("http://www.appserver.example")
						+ path.replace("/sdcard", ""));
			}

		} catch (MalformedURLException e) {
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			Bitmap bm = BitmapFactory.decodeStream(is);
			if (bm != null) {
				FileOutputStream out = new FileOutputStream(path);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			}
		} catch (IOException e) { 
		}
	}
	
	/**
	 * Downloads onlinePath and saves it as a JPEG at path, returning 1 only when a bitmap was
	 * decoded and written, and 0 otherwise.
	 */
	public int downloadImageFromInternet(String path, String onlinePath) throws URISyntaxException{
		URL myFileUrl = null;
		int success = 0;

		try {
			myFileUrl = new URL(onlinePath);
		} catch (MalformedURLException e) {
			return success;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			int lengthImage = conn.getContentLength();
			InputStream is = conn.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The declared Content-Length picks the sample size, and later tests override earlier
			// ones: a 500000-byte image gets 4 and is decoded at a quarter of each dimension. An
			// unknown length (-1) keeps full size.
			options.inSampleSize = 1;
			if (lengthImage > 100000) {
				options.inSampleSize = 2;
			}
			if (lengthImage > 300000) {
				options.inSampleSize = 4;
			}
			if (lengthImage > 1000000) {
				options.inSampleSize = 8;
			}

			Bitmap bm = BitmapFactory.decodeStream(is, null, options);

			if (bm != null) {
				FileOutputStream out = new FileOutputStream(path);
				bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
				success = 1;
				out.flush();   
				out.close();
			}
		} catch (Exception ie) {
			success = 0;
		}
		return success;
	}
	
	/**
	 * GETs url without passing it through at() and returns the page with its line breaks removed;
	 * any failure returns the literal 'ERROR_CONVERT'.
	 */
	public String GetHtml(String url){
		String result = "ERROR_CONVERT";
		try {
			HttpClient client = fwApp.getHttpClient();
			HttpGet request = new HttpGet(url);
			InputStream in = client.execute(request).getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			StringBuilder str = new StringBuilder();
			String line = null;
			while((line = reader.readLine()) != null){
				str.append(line);
			}
			in.close();
			result = str.toString();
		} catch(Exception ex) {
			return result;
		}
		return result;
	}
	
	/**
	 * Fills the element's data values from the html page at the given url.
	 *
	 * @param e element to fill
	 * @param url page to parse
	 * @param eTTag tag of the element type whose data values are filled
	 * @param preferredProvider provider whose values give the selectors used to parse the html
	 * @return the filled element
	 */
	public Elmt ParseHtml(Elmt e, String url, String eTTag, String preferredProvider){
		String s = "";
		try{
			Document doc = Jsoup.connect(at(url)).get();
			// Each data value's provider entry is a ';'-separated list of alternatives, each of
			// the form 'selector|start,end'. Alternatives are tried in order until one leaves the
			// field non-empty, and fields that already hold text are skipped. A null provider
			// value throws, and the catch returns e with the fields filled so far.
			for(DataValue dv : fwApp.getElmtType(eTTag).lDV){
				String[] separator = dv.getProviderValue(preferredProvider).split(";");
				for(String sep : separator){
					String[] pv = sep.split("\\|");
					
					if (pv != null && !pv[0].equals("") && (e.getDataValueofElement(dv.Tag).Value == null
							|| e.getDataValueofElement(dv.Tag).Value.equals(""))) {
						Elements tops = doc.select(pv[0]);
						// Text fields collect the text of every match, joined by a blank line;
						// photo and image fields take the first match's src, or data-src when src
						// is empty, resolved to an absolute address.
						for (Element h1 : tops) {						
							if(dv.Type != DataValue.DVPhoto && dv.Type != DataValue.DVImage){
								s = h1.text();
								if (e.getDataValueofElement(dv.Tag).Value != null && !e.getDataValueofElement(dv.Tag).Value.equals("")) {
									e.getDataValueofElement(dv.Tag).Value = e.getDataValueofElement(dv.Tag).Value +"\n \n"+ s;
								} else {
									e.getDataValueofElement(dv.Tag).Value = s;
								}
							}else{
								s = h1.absUrl("src");
								if(s.equals("")){
									s = h1.absUrl("data-src");
								}
								e.getDataValueofElement(dv.Tag).Value = s;
								break;
							}
						}
						if(e.getDataValueofElement(dv.Tag).Value != null) e.getDataValueofElement(dv.Tag).Value.replace("<br />", "\n ");
						// The optional cut keeps the text between the first start marker and the
						// next end marker: value 'Price:12EUR' with cut 'Price:,EUR' gives start
						// 6, then end 2, and keeps '12'.
						if(e.getDataValueofElement(dv.Tag).Value != null && pv.length > 1 && pv[1] != null && !pv[1].equals("")){
							String[] cut = pv[1].split(",");
							String stringToCut = e.getDataValueofElement(dv.Tag).Value;
							int start = stringToCut.indexOf(cut[0])+cut[0].length();
							int end = stringToCut.substring(start).length();
							if(cut.length > 1 && !cut[1].equals("")){
								end = stringToCut.substring(start).indexOf(cut[1]);
							}
							// When the end marker is missing, indexOf gives -1, so start+end falls
							// below start and the rest of the text after the start marker is kept.
							if((start+end) < start){
								end = stringToCut.length()-start;
							}
							
							stringToCut = stringToCut.substring(start, start+end);
							e.getDataValueofElement(dv.Tag).Value = stringToCut;
						}
						if(e.getDataValueofElement(dv.Tag).Value != null && !e.getDataValueofElement(dv.Tag).Value.equals("")){
							break;
						}
					}else if(dv.Type == DataValue.DVUrl){
						// A DVUrl field whose alternative has no selector, or which already holds
						// a value, is set to the page address.
						e.getDataValueofElement(dv.Tag).Value = url;
					}
				}
			}
		}catch(Exception ex){
			// Any failure, including a failed page fetch, returns e with whatever was filled
			// before it.
			return e;
		}
		return e;
	}
	

	/** Every address above goes through here: system property appserver.url (http://127.0.0.1:PORT of the stand-in
	 * server) replaces its scheme and host; unset, the address stays as written. */
	private static String at(String url) {
		// When the property is set, trailing slashes are removed from the base and the scheme and
		// host are cut from url, so the result is the base followed by url's path and query.
		String base = System.getProperty("appserver.url", "");
		return base.equals("") ? url : base.replaceFirst("/+$", "") + url.replaceFirst("^https?://[^/]+", "");
	}

}
