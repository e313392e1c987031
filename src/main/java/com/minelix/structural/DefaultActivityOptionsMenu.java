/*
 * Static helpers for activity menus and back navigation. GetOptionMenu fills an options menu with
 * items whose ids are the constants 100 to 106, so selection handling can switch on them. What
 * appears depends on the lock setting, the USER element list, isFxb and the app version.
 * GetBackButtonAction either finishes a secondary activity or asks for confirmation before leaving
 * the default one.
 */
package com.minelix.structural;

import android.app.Activity;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;
import com.minelix.framework.cashregisterlite.R;

public class DefaultActivityOptionsMenu {
	public final static int TOOLS = 100;
	public final static int EXIT = 101;
	public final static int ADMIN = 102;
	public final static int CREATEUSER = 103;
	public final static int UNLOCK=104;
	public final static int BULK_SCAN=105;
	public final static int PRO_VERSION=106;

	public static void GetOptionMenu(final Activity activity,
			final FrameWorkApplication app,final Menu menu) {
		// When locked, only UNLOCK, EXIT and, for the free version, PRO_VERSION are shown.
		if (app.appSettings.Lock) {
			menu.add(0, UNLOCK, 0, app.getTranslation("INT_UnLock")).setIcon(
					android.R.drawable.ic_lock_lock);
		} else {
			menu.add(0, TOOLS, 0, app.getTranslation("INT_Tools")).setIcon(
					R.drawable.ic_menu_preferences);
			// CREATEUSER appears only when a shortcut element type is set, that type must be
			// synchronised, and no USER element exists yet.
			if(!app.MenuDefault.ShortCutET.equals("") && 
					app.getElmtType(app.MenuDefault.ShortCutET).HasToBeSynch){
				if(app.getElmtType("USER").currentElmts.size()==0)
				menu.add(0, CREATEUSER, 0,
						app.getTranslation("INT_Create_User")).setIcon(
						android.R.drawable.ic_menu_myplaces);
			}
			if(isFxb(activity, app))
			menu.add(0, ADMIN, 0, app.getTranslation("INT_Admin")).setIcon(
					android.R.drawable.ic_menu_manage);
		}
		menu.add(0, EXIT, 0, app.getTranslation("INT_Exit")).setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		
		if(app.app_version.equals("Free"))
			menu.add(0, PRO_VERSION, 0, app.getTranslation("INT_Buy_Pro")).setIcon(
					android.R.drawable.ic_menu_help);
			
	}
	
	/**
	 * True only when the device ANDROID_ID equals a fixed string, at least one USER element
	 * exists, and the first one's LOGIN value equals a fixed login name.
	 */
	public static boolean isFxb(Activity activity,FrameWorkApplication app){
		return Settings.Secure.getString(activity.getContentResolver(),
		                         Settings.Secure.ANDROID_ID).equals("0000000000000000") &&
		                         app.getElmtType("USER").currentElmts.size()>0 &&
		                         app.getElmtType("USER").currentElmts.get(0).
		                         getDataValueofElement("LOGIN").Value.equals("admin_user");
	}

	public static void GetBackButtonAction(final Activity activity,
			final FrameWorkApplication app) {
			// Any activity other than the configured default activity just closes, returning to
			// the previous screen.
			if(!app.appSettings.DefaultActivity.equals(activity.getLocalClassName())){
				activity.finish();
			}else{
				final CustomizeDialog cmExit = new CustomizeDialog(activity, app
						.getTranslation("INT_Exit"), app);
				cmExit.setBody("    " + app.getTranslation("INT_Exit_Text")
						+ "    ");
				cmExit.addButton(app.getTranslation("INT_Yes")).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Synchronisation is started before finishing so it runs while the
								// activity is still valid; the dialog is cancelled last.
								app.gI.AutoSynch(activity);
								activity.finish();
								cmExit.cancel();
							}
						});
				cmExit.addButton(app.getTranslation("INT_Cancel")).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cmExit.cancel();
							}
						});
				cmExit.show();
			}
	}
}
