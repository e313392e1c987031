package com.minelix.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Opens the app's database. A new database gets the schema and the cash-register definition from
 * assets/cashregister.sql: statements of the kind FrameWorkApplication.generateQuery* writes,
 * each ending with ";" at the end of a line.
 */
public class FrameWorkSQLLiteOpenHelper extends SQLiteOpenHelper {
	private Context context;

	public FrameWorkSQLLiteOpenHelper(Context context) {
		// Version 1; raising it calls onUpgrade, which changes nothing.
		super(context, "cashregister.db", null, 1);
		this.context = context;
	}

	public void onCreate(SQLiteDatabase db) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("cashregister.sql"), "UTF-8"));
			StringBuilder statement = new StringBuilder();
			String line;
			// A statement may span several lines; it runs when a line ends with ";", so a ";"
			// inside a line never splits it, and text after the last ";" never runs.
			while ((line = reader.readLine()) != null) {
				statement.append(line).append('\n');
				if (line.endsWith(";")) {
					// execSQL takes a single statement, hence the split.
					db.execSQL(statement.toString());
					statement.setLength(0);
				}
			}
			reader.close();
		} catch (IOException e) {
			// Throwing out of onCreate makes the open fail instead of leaving a half-made
			// database.
			throw new RuntimeException(e);
		}
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
