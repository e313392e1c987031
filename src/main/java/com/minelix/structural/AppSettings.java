/*
 * Holds app-wide preferences for display, default screen, security and sync in public fields that
 * other classes read directly. For example, CustomButton uses LineColor for its border and
 * Calculator reads CompanyId. The constructor sets every default, so a new instance is usable
 * without loading anything.
 */
package com.minelix.structural;

import android.graphics.Color;

public class AppSettings {
	//Display
	public int Theme;
	public int googleImage;
	public int deleteAfterSend;
	public int TitleSize;
	public int IconSize;
	public int TextSize;
	public int LineColor;
	public int HeaderFirstColor;
	public int HeaderEndColor;
	public int ListHeaderColor;
	public int TextDialogColor;
	public int NbrButtonCashRegister;
	public int CompanyId;
	public int DisplayQuantityNotificationValue;
	//Default
	public String DefaultActivity;
	public Boolean DisplayAddButtonCashRegister;
	
	//Security
	public Boolean Lock;
	public String Pincode;
	
	public Boolean DisplayQuantityNotification;
	public Boolean AutoSynch;
	
	public String userLanguage;
	
	public AppSettings(){
		Theme = 2;
		googleImage = 1;
		deleteAfterSend = 1;
		TitleSize=0;
		IconSize=0;
		TextSize=0;
		Lock = false;
		Pincode="0000";
		// Colors are stored as packed ARGB ints. A six-digit hex string parses to a fully opaque
		// color.
		LineColor = Color.parseColor("#659EC7");
		HeaderFirstColor = Color.parseColor("#4291CA");
		HeaderEndColor = Color.parseColor("#102839");
		ListHeaderColor = Color.parseColor("#C0C0C0");
		TextDialogColor = Color.WHITE;
		DefaultActivity="SearchTab";
		NbrButtonCashRegister = 5;
		DisplayAddButtonCashRegister = true;
		DisplayQuantityNotification =true;
		DisplayQuantityNotificationValue=1;
		AutoSynch =false;
		CompanyId = 1;
	}
}
