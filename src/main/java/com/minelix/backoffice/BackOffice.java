package com.minelix.backoffice;

import android.database.sqlite.SQLiteDatabase;

import com.minelix.framework.cashregisterlite.FrameWorkApplication;

/**
 * This class deal with the BackOffice.
 * 
 */
public class BackOffice {

	/**
	 * Neither field is assigned or read in this class.
	 */
	private FrameWorkApplication app;
	private SQLiteDatabase database;
	
}
