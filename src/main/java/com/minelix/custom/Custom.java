/*
 * Holds element-specific custom actions bound to one element, its application and its activity.
 * The constructor does extra work only when the app name is "5CIRCLE". In that case it builds a
 * CONTRAT element from the user element's photo and login with a reward of "5000". It stores and
 * sends both only if the web service check returns 1, and then finishes the activity. The other
 * methods fill or compute field values such as the next invoice number within a TYPE, a current
 * timestamp, a sign for a report tag and a drop-down value from an index.
 */
package com.minelix.custom;

import android.app.Activity;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.Elmt;
import com.minelix.structural.ElmtComparator;
import com.minelix.structural.WebServiceConnection;
import com.minelix.structural.datavalue.DataValue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Custom {
	private Elmt e;
	private FrameWorkApplication app;
	private Activity ac;

	public Custom(FrameWorkApplication m_app, Activity m_ac,Elmt m_e){
		app=m_app;
		ac=m_ac;
		e=m_e;
		if(app.getString(R.string.app_name).equals("5CIRCLE")){
	    	Elmt Contract = new Elmt(app.getElmtType("CONTRAT"));
	    	Contract.getDataValueofElement("PHOTO").Value=e.getDataValueofElement("PHOTO").Value;
	    	Contract.getDataValueofElement("NICKNAME").Value=e.getDataValueofElement("LOGIN").Value;
	    	Contract.getDataValueofElement("HASFORUSER").Value=e.getDataValueofElement("LOGIN").Value;
	    	Contract.getDataValueofElement("REWARD").Value="5000";

	    	WebServiceConnection mC = new WebServiceConnection(ac,app.getElmtType("CONTRAT"),app);
	        if(mC.checkUserExist(e,true)==1){
	        	app.createElmt(e,true);
	        	mC.sendToMysql(Contract,e);
	        	ac.finish();
	        }
		}	
	}
	
	public String getInvoiceAction1() {
		String s;
		// A null or empty TYPE yields "" and leaves the element unchanged.
		if(e.getDataValueofElement("TYPE").Value!=null && !e.getDataValueofElement("TYPE").Value.equals("")){
			// check all the elements and select the last invoice id for this type
			List<Elmt> lElmt = app.getListofElmtFromCurrentList(app.getElmtType(e.Type), "TYPE", e.getDataValueofElement("TYPE").Value);
			// The element itself is removed so its own INVOICEID does not count when looking for
			// the previous one.
			lElmt.remove(e);
			if(lElmt.size()>0){
				// we will sort the list with the invoiceId tag
				ElmtComparator ec = new ElmtComparator();
				ec.tag="INVOICEID";
				ec.order=0;
				// The last element after this sort is taken as the previous invoice; if the others
				// hold 3 and 7 and 7 sorts last, this element gets "8".
				Collections.sort(lElmt, ec);
				// we select the last element of the list
				Elmt lastElmt=lElmt.get(lElmt.size()-1);
				// If that last INVOICEID is empty or not an integer, the result is "" and nothing
				// is assigned.
				if(lastElmt.getDataValueofElement("INVOICEID").Value!=null && !lastElmt.getDataValueofElement("INVOICEID").Value.equals("") && DataValue.isInteger(lastElmt.getDataValueofElement("INVOICEID").Value))
				{
					// we give the current element and incremented value
					e.getDataValueofElement("INVOICEID").Value=String.valueOf((Integer.parseInt(lastElmt.getDataValueofElement("INVOICEID").Value)+1));
					// Only elements already stored are saved here; a new element keeps the number
					// only in memory.
					if(e.isNew == false)
						app.saveElmt(e, "ELEMENTID", true);
					s=e.getDataValueofElement("INVOICEID").Value;	
					
				}
				else
					s="";		
			}
			else{
				// The first element of its TYPE starts the numbering at "1".
				e.getDataValueofElement("INVOICEID").Value="1";
				if(e.isNew == false)
					app.saveElmt(e, "ELEMENTID", true);
				s="1";
			}
			
			
		}
		else
			s="";	
		return s;
	}

	public String getDateTimeNow(String dvTag) {
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date d= new Date();
        String date = iso8601Format.format(d);
		// With a null tag the formatted time is returned without touching the element.
		if(dvTag !=null){
			e.getDataValueofElement(dvTag).Value=date;
			date=e.getDataValueofElement(dvTag).Value;
		}


		return date;
	}

	public String getCheckInCheckOut(String reportTag) {
		// Any other tag, including null, yields "1".
		if(reportTag!=null && reportTag.equals("RF_HASFORPRODUCT"))
			return "-1";
		else
			return "1";
	}
	/**
	 * Maps a numeric varietal index to its drop-down value.
	 */
	public static String WineMigrationDropDown(FrameWorkApplication app, String value) {
		List<String> lValues=app.getAutoDropDown("VARIETAL", "WINE").ListOfValue;
		if(DataValue.isInteger(value)){
			// The index must fall within the list; with three values "2" returns the third and "3"
			// returns "". A non-integer value also gives "".
			if(Integer.parseInt(value)<lValues.size() && Integer.parseInt(value)>=0)
				return lValues.get(Integer.parseInt(value));
		}
		return "";
	}


}
