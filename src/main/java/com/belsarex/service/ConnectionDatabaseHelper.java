/*
 * Keeps a SQLite table of known connections, each with name, groep, package, clientid and an alive
 * flag. Lookups build WHERE clauses with LIKE around values whose single quotes are doubled by
 * escapeSql. They read only the first matching row or test whether any row matches. Any version
 * change drops the table, so all stored connections are lost.
 */
package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;

public class ConnectionDatabaseHelper extends DatabaseHelper {
	// Database
	public static final String DATABASE_NAME 	= "ConnectionDB";
	public static final String TABLE_NAME 		= "ConnectionTable";
	private static final int DATABASE_VERSION 	= 4;
	
	/**
	 * The LinkedHashMap keeps the columns in the order they were put in, with auto_id first.
	 */
	@Override
	public LinkedHashMap<String, Integer> createMap(){
		LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
		map.put("auto_id", 1);
		map.put("name", 	2);
		map.put("groep", 	2);
		map.put("package", 	2);
		map.put("clientid", 2);
		map.put("alive", 	1);
		
		return map;
	}
	
	public ConnectionDatabaseHelper(Context context) {
	    super(context, DATABASE_NAME, DATABASE_VERSION, TABLE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
	    // Method is called during creation of the database
	    String DATABASE_CREATE = createDatabaseString(TABLE_NAME);
	    database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Rebuilds an empty table instead of migrating, so upgrading from version 3 to 4 deletes every
	 * row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	    // Method is called during an upgrade of the database,
	    // e.g. if you increase the database version
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public void setAlive(String clientid, int alive) {
		ContentValues row = new ContentValues();		
		row.put(	"alive",	alive);
		// Only quotes are escaped, so a % or _ in clientid still works as a LIKE wildcard, and
		// more than one row can be updated.
		updateRow(	row, 		"clientid LIKE '"+escapeSql(clientid)+"'");
	}
	
	public boolean getAlive(String clientid) {
		boolean is_alive = false;
		List<ContentValues> rows = this.getRows("alive", "clientid LIKE '"+escapeSql(clientid)+"'", null);
		if (rows.size() > 0) {
			// Only the first matching row is used, and any value other than 1 counts as not alive.
			if (rows.get(0).getAsInteger("alive") == 1) is_alive = true;			
		}
		return is_alive;
	}
	
	public String getClientid(String name) {
		String clientid = null;

		List<ContentValues> rows = this.getRows("clientid", "name LIKE '"+escapeSql(name)+"'", null);
		
		if (rows.size() > 0) {
			clientid = rows.get(0).getAsString("clientid");
		}

		return clientid;
	}
	
	public boolean rowExists (String clientid) {
		boolean exists = false;

		List<ContentValues> rows = this.getRows("*", "clientid LIKE '"+escapeSql(clientid)+"'", null);
		
		if (rows.size() > 0) {
			exists = true;
		}

		return exists;
	}
	
	public boolean nameExists (String name) {
		boolean exists = false;

		List<ContentValues> rows = this.getRows("*", "name LIKE '"+escapeSql(name)+"'", null);
		
		if (rows.size() > 0) {
			exists = true;
		}

		return exists;
	}
	
	/**
	 * Returns 1 if any row in the group has alive = 1, and otherwise 0, as an int rather than a
	 * boolean.
	 */
	public int isGroepAlive(String groep) {
		int alive = 0;
		List<ContentValues> rows = this.getRows("groep LIKE '"+escapeSql(groep)+"' AND alive = 1", null);			
		if (rows.size() > 0) {			
			alive = 1;
		}		
		return alive;
	}
	
	public String getGroep(String clientid) {
		String groep = null;
		List<ContentValues> rows = this.getRows("clientid LIKE '"+escapeSql(clientid)+"' AND groep IS NOT NULL", null);			
		if (rows.size() > 0) {			
			groep = rows.get(0).getAsString("groep");
		}		
		return groep;
	}
	
	/**
	 * When groep is null the column stays NULL, which puts the row in the ungrouped part of the
	 * Connections list.
	 */
	public ContentValues insertRow (String name, String groep, String clientid, String pack, int alive) {
	    ContentValues row = new ContentValues();

	    row.put("name", name);
	    row.put("alive", alive);
	    row.put("clientid", clientid);
	    row.put("package", pack);
	    if (groep != null) row.put("groep", groep);
	    
	    // Stores the id returned by the inherited insertRow back into the row, so the caller gets
	    // the saved values together with auto_id.
	    row.put("auto_id", insertRow(row));
	    
	    return row;
	}
	
}
