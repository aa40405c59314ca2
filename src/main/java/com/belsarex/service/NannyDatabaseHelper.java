/*
 * Keeps a single SQLite table of named entries with phone, client id, token, date and image
 * columns, and answers whether a name is already stored. The column map feeds the parent helper;
 * onCreate builds the table from it, and rowExists queries through the inherited getRows.
 */
package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;

public class NannyDatabaseHelper extends DatabaseHelper {

	public static final String TABLE_NAME = "NannyTable";
	public static final String DATABASE_NAME = "NannyDB";
	private static final int DATABASE_VERSION = 4;
	
	@Override
	public LinkedHashMap<String, Integer> createMap(){  // define the columns in the table : columnname (key), columntype (value)
		
		// LinkedHashMap keeps insertion order, so the columns stay in the order they are put here.
		LinkedHashMap<String, Integer> map = new LinkedHashMap<String, Integer>();
		
		map.put("auto_id",   1); // define columns from here
		map.put("name",      2);
		map.put("tel1",      2);
		map.put("tel2",      2);
		map.put("clientid",      2);
		map.put("token",     2);
		map.put("date",      2);
		map.put("id",        1);
		map.put("hasimage",  1);
		map.put("image",     3);
		
		return map;
	}
	
	public NannyDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, DATABASE_VERSION,TABLE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DATABASE_CREATE = createDatabaseString(TABLE_NAME);
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, so every stored row is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
	
	public boolean  rowExists(String name){
		// quotes are doubled so the name cannot break out of the SQL literal
		String where = "name LIKE '" + (name == null ? null : name.replace("'", "''")) + "'";
		// LIKE treats % and _ in the name as wildcards and ignores ASCII case, so "anna" also
		// finds "Anna".
		List<ContentValues> rows = getRows(where, null);
		return rows.size()>0;
	}
}
