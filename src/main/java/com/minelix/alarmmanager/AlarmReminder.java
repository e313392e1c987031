/*
 * Schedules and cancels a wake-up broadcast to FWNotification for one element, at a time given as
 * a "yyyy-MM-dd HH:mm:ss" string. The constructor only stores the context used for toasts, the
 * date, the application and the element. activateAlarm checks and parses the date and builds an
 * intent carrying the element's id, type and display name. It then registers that intent with
 * AlarmManager. desactivateAlarm rebuilds an intent for the same receiver with the same request
 * code, so the PendingIntent it gets matches the scheduled one and can be cancelled.
 */
package com.minelix.alarmmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.structural.Calculator;
import com.minelix.structural.Elmt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * This class define the alarm tool.
 * 
 */
public class AlarmReminder {
	private String description;
	private String title;

	private Elmt e;

	/**
	 * Expected in the exact pattern parsed below; a string without seconds fails to parse.
	 */
	private String date;
	private Context ac;
	private FrameWorkApplication app;

    public AlarmReminder(Context m_ac, String m_date,FrameWorkApplication m_app, Elmt m_e) {
    	this.ac= m_ac;
    	this.date = m_date;
    	this.app=m_app;
    	this.e=m_e;

    }
    /**
     * Permits to send an alarm on the phone
     * 
     */
    public void activateAlarm(){

    	DateFormat OurDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT, Locale.getDefault());

        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// A null or empty date schedules nothing and only shows "Alarm not set".
		if(date!=null && !date.equals("")){
			try {

				Date aDate = iso8601Format.parse(date);

				// Before() is false for a time equal to now, so only strictly past times are
				// rejected.
				if(aDate.before(new Date())){
					Toast.makeText(ac, "Select an other date", Toast.LENGTH_LONG).show();
				}
				else{
					Intent intent = new Intent(app.getApplicationContext(), FWNotification.class);
					intent.putExtra("vibrationPatern", new long[]{200,200});
					// An ID of null or "0" falls back to the table's last id, for the extra and
					// the request code below.
					if(e.getDataValueofElement("ID").Value!=null && !e.getDataValueofElement("ID").Value.equals("0"))
						intent.putExtra("ELEMENTID", e.getDataValueofElement("ID").Value);
					else
						intent.putExtra("ELEMENTID", String.valueOf(app.getLastId(app.getElmtType(e.Type).tblName)));
					intent.putExtra("ELEMENTTAG", e.Type);
					
					String identificationMask=app.getElmtType(e.Type).IdentificationMask;
					
					// A mask with neither "::" nor "{" is treated as a plain field tag whose value
					// becomes the name; anything else is a template expanded by
					// Calculator.replaceTag.
					if(!identificationMask.contains("::") && !identificationMask.contains("{"))
						identificationMask = e.getDataValueofElement(identificationMask).Value;
					else
						identificationMask = Calculator.replaceTag(app.getElmtType(e.Type).IdentificationMask,app.getElmtType(e.Type),e,app);
					
					intent.putExtra("ELEMENTNAME", identificationMask);

					// The request code is the element ID, so one pending alarm exists per element
					// and FLAG_UPDATE_CURRENT replaces its extras on rescheduling.
					PendingIntent sender = PendingIntent.getBroadcast(app.getApplicationContext(), Integer.parseInt(intent.getStringExtra("ELEMENTID")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					Calendar firstTime = Calendar.getInstance(Locale.getDefault());

					// Schedule the alarm!
					 Date alarmDate = null;
					    // Same string and format as the first parse, which already succeeded, so
					    // this yields the same Date.
					    try {
					    	alarmDate = iso8601Format.parse(date);
					    } catch (ParseException e2) {
					      e2.printStackTrace();
					    }

					firstTime.setTimeInMillis(alarmDate.getTime());
					AlarmManager am = (AlarmManager) app.getBaseContext().getSystemService(Context.ALARM_SERVICE);
					// RTC_WAKEUP counts in wall-clock milliseconds and wakes the device; setting
					// again with a matching PendingIntent replaces the earlier alarm.
					am.set(AlarmManager.RTC_WAKEUP, 
						firstTime.getTimeInMillis(), 
						sender);
					
					Toast.makeText(ac, "Alarm set", Toast.LENGTH_LONG).show();
				}
		    } catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		    

		}
		
		else
		Toast.makeText(ac, "Alarm not set", Toast.LENGTH_LONG).show();
    }
	private AlarmManager getSystemService(String alarmService) {
		return null;
	}
    /**
     * Desactivate a previous alarm
     */
	    public void desactivateAlarm(){

	    	Intent intent = new Intent(app.getApplicationContext(), FWNotification.class);

	    	intent.putExtra("vibrationPatern", new long[]{200,200});
	    	// Must reproduce activateAlarm's id fallback exactly, since the request code below is
	    	// what makes the PendingIntent match the scheduled one.
	    	if(e.getDataValueofElement("ID").Value!=null && !(e.getDataValueofElement("ID").Value.equals("0")))
				intent.putExtra("ELEMENTID", e.getDataValueofElement("ID").Value);
			else
				intent.putExtra("ELEMENTID", String.valueOf(app.getLastId(app.getElmtType(e.Type).tblName)));
	    	intent.putExtra("ELEMENTTAG", e.Type);
	    	// Extras are not part of PendingIntent matching, so the name computed here does not
	    	// affect which alarm is cancelled.
	    	intent.putExtra("ELEMENTNAME", e.getDataValueofElement(app.getElmtType(e.Type).IdentificationMask).Value);


	    	// FLAG_UPDATE_CURRENT returns the existing PendingIntent for this request code and
	    	// class if there is one, which cancel then removes.
	    	PendingIntent sender = PendingIntent.getBroadcast(app.getApplicationContext(), Integer.parseInt(intent.getStringExtra("ELEMENTID")), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
			am.cancel(sender);
			Toast.makeText(ac, "Alarm off", Toast.LENGTH_LONG).show();
			
	    }

   

}
