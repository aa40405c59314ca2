package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.List;

public class ClientDatabaseHelper extends DatabaseHelper {
	// Database
	public static final String DATABASE_NAME 	= "ClientDB";
	public static final String TABLE_NAME 		= "ClientTable";
    private static final int DATABASE_VERSION 	= 1;

    private Context context;

	@Override
	public LinkedHashMap<String, Integer> createMap(){
		LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
		map.put("auto_id", 1);
		map.put("token", 	2);
		map.put("name", 	2);
		map.put("hp", 		2);
		
		return map;
	}

	public ClientDatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, DATABASE_VERSION, TABLE_NAME);
	    this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	    // Method is called during creation of the database
		String DATABASE_CREATE = createDatabaseString(TABLE_NAME);
	    database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    // Method is called during an upgrade of the database,
	    // e.g. if you increase the database version
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// A null passes through and concatenates as the text null. % and _ are not escaped, so
		// they still act as LIKE wildcards.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Falls back to hp itself when no row matches. In that case isValidName on the result is
	 * false, because hp starts with + or 0.
	 */
	public String getName(String hp) {
		String name = hp;
		String where = "hp LIKE '" + escapeSql(hp) + "'";
		List<ContentValues> rows = this.getRows("name", where, null);		 
		if (rows.size() > 0) {
	 		name = rows.get(0).getAsString("name");
	 	}
		return name;		
	}
	
	public boolean isValidName(String name) {
		// Validate name
		boolean ok = true;
		// Throws on a null name.
		if (name.startsWith("+") || name.startsWith("0")) ok = false;
		return ok;
	}
	
	public void saveCustomer(String name, String hp) {
		Log.d("BelsarexServices", "saveCustomer: "+name+" "+hp);
		if (isValidName(name)) {
			String checkname = getName(hp);
			Log.d("BelsarexServices", "Check name: "+checkname);
			// Runs only when no stored name exists for hp, or the stored one looks like a number.
			// Message rows for hp get the name first.
			if (!isValidName(checkname)) { // Update name in database
				ContentValues row = new ContentValues();
				MessageDatabaseHelper messageDbHelper = new MessageDatabaseHelper(context);
			    row.put("name", name);
			    messageDbHelper.updateRow(row, "orig LIKE '"+escapeSql(hp)+"' OR recip LIKE '"+escapeSql(hp)+"'");

			    // Insert HP and name in database
			    row.put("hp", hp);	
			    insertRow(row);
			}
		}
	}
}
