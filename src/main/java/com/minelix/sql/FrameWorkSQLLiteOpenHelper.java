package com.minelix.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FrameWorkSQLLiteOpenHelper extends SQLiteOpenHelper {
	public FrameWorkSQLLiteOpenHelper(Context context) { super(context, "cashregister.db", null, 1); }
	public void onCreate(SQLiteDatabase db) { }
	public void onUpgrade(SQLiteDatabase db, int o, int n) { }
}
