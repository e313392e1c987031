/*
 * Fills a record from a picked phone contact and saves it. The contact id read from the given URI
 * selects phone, email and postal rows. Each field whose CONTACT provider value has the form
 * KIND::column copies that column from the first row of the matching kind. The record is saved
 * only when the URI returned a row.
 */
package com.minelix.structural;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.datavalue.DataValue;

public class FWContact {
	/**
	 * Request code used to match the contact picker's result.
	 */
	public static final int REQ_GET_CONTACT = 9;
	
	public static void GetContactValues(Elmt e, Uri u, FrameWorkApplication app){
	
		Cursor cont = app.getContentResolver().query(u, null, null, null, null);
		
		if (cont.moveToNext()) {
			try {
				int columnIndexForId = cont.getColumnIndex(ContactsContract.Contacts._ID);
				String contactId = cont.getString(columnIndexForId);

				Cursor numbers=app.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);

				numbers.moveToFirst();
				
				ElmtType eT = app.getElmtType(e.Type);
				String[] contactDefinition;
				
				// Fields are driven by the type's definitions and written into the record's own
				// field of the same tag.
				for (DataValue dv : eT.lDV){
					if(!dv.getProviderValue("CONTACT").equals("")){
						contactDefinition = dv.getProviderValue("CONTACT").split("::");
						// Phone rows are queried once per contact; email and postal rows are
						// queried again for each field that needs them.
						if (contactDefinition[0].equals("PHONE")){
							// A missing column or empty cursor leaves that field unchanged rather
							// than stopping the others.
							try{
							e.getDataValueofElement(dv.Tag).Value = numbers.getString(numbers
									.getColumnIndex(contactDefinition[1]));
							}catch(Exception e2){}
						}else if (contactDefinition[0].equals("EMAIL")){
						
							Cursor emails=app.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId, null, null);
							emails.moveToFirst();
							
							try{
							e.getDataValueofElement(dv.Tag).Value = emails.getString(emails
									.getColumnIndex(contactDefinition[1]));
							}catch(Exception e2){}
						}else if (contactDefinition[0].equals("POSTAL")){
							Cursor addresses=app.getContentResolver().query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + "=" + contactId, null, null);
							addresses.moveToFirst();
							
							try{
							e.getDataValueofElement(dv.Tag).Value = addresses.getString(addresses
									.getColumnIndex(contactDefinition[1]));
							}catch(Exception e2){}
						}
					}
				}				
				
			} catch (Exception e2) {}

			// Saved even when reading the contact failed partway, so fields set before the failure
			// are kept.
			app.saveElmt(e, "ID", true);
		}
	}

}
