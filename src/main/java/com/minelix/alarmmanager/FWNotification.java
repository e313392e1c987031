/*
 * Receives the alarm broadcast built by AlarmReminder, shows the element name as a toast and posts
 * a status-bar notification whose tap opens PromptListener for that element. The element id,
 * parsed as an int, is both the notification id and the PendingIntent request code, so a later
 * notification for the same element replaces the earlier one. CreateNotification posts the same
 * kind of notification straight from an activity, with caller-supplied ticker, title and text. The
 * three extras it passes use the same keys that PromptListener reads.
 */
package com.minelix.alarmmanager;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;
import com.minelix.structural.Elmt;

/**
 *
 * This class define the notification tool.
 * 
 */
public class FWNotification extends BroadcastReceiver {
	private static final int NOTIFICATION_ID = 0;
	private String elmtName;
	private String elmtId;
	private String elmtTypeTag;
	private FrameWorkApplication app;

	/**
	 * Permits to receive the alarm.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
	    // Without extras the fields stay unset, and parsing a null elmtId below throws
	    // NumberFormatException.
	    if(extras != null) {
	    	elmtName=extras.getString("ELEMENTNAME");
	    	elmtId=extras.getString("ELEMENTID");
	    	elmtTypeTag=extras.getString("ELEMENTTAG");

	    }
		Toast.makeText(context,elmtName, Toast.LENGTH_SHORT).show();
		NotificationManager manger = (NotificationManager) context .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		
		Notification notification= new Notification(R.drawable.icon, elmtName, System.currentTimeMillis());
		Intent newIntent = new Intent(context, PromptListener.class);
		newIntent.putExtra("ELEMENTID", elmtId);
        newIntent.putExtra("ELEMENTNAME", elmtName);
        newIntent.putExtra("ELEMENTTAG", elmtTypeTag);
		// FLAG_ONE_SHOT lets the tap intent be sent only once; the request code keeps each
		// element's intent distinct.
		PendingIntent contentIntent = PendingIntent.getActivity(context,  Integer.parseInt(elmtId), newIntent, PendingIntent.FLAG_ONE_SHOT);
		notification.vibrate=new long[]{200,200};
		notification.setLatestEventInfo(context, elmtName,"", contentIntent);
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// Using the element id as notification id means one visible notification per element.
		manger.notify( Integer.parseInt(elmtId), notification);
	}

	public static void CreateNotification(Activity ac, Elmt e, String tickerText, String title, String text) {
		NotificationManager notificationManager = (NotificationManager) ac.getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();

		// Must be an integer string, since it is parsed for both the request code and the
		// notification id.
		String id=e.getDataValueofElement("ID").Value;

		Intent notificationIntent = new Intent(ac, PromptListener.class);
		notificationIntent.putExtra("ELEMENTID", id);
		notificationIntent.putExtra("ELEMENTTAG", e.Type);
		PendingIntent contentIntent = PendingIntent.getActivity(ac, Integer.parseInt(id), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
		notification.setLatestEventInfo(ac, title, text, contentIntent);

			notificationManager.notify(Integer.parseInt(id), notification);

	}
}
