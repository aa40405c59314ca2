/*
 * Stores messages in the MessageDB table MessagesTable through the DatabaseHelper base class,
 * which gets the table's columns from createMap. onUpgrade rebuilds the table through a backup
 * copy, and the other methods look up rows by messageid, clear urgency by auto_id and insert new
 * messages with a generated id and timestamp.
 */
package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;

public class MessageDatabaseHelper extends DatabaseHelper {

	public static final String DATABASE_NAME = "MessageDB";
	private static final int DATABASE_VERSION = 6;
	public static final String TABLE_NAME = "MessagesTable";

	@Override
	public LinkedHashMap<String, Integer> createMap() {
		// Map column names to hashmap
		LinkedHashMap<String,Integer> map = new LinkedHashMap<String,Integer>();
		map.put("auto_id",1);
		map.put("fromname",2);
		map.put("orig",2);
		map.put("recip",2);
		map.put("name",2);
		map.put("message",2);
		map.put("status",2);
		map.put("urgency",1);
		map.put("messageid",2);
		map.put("ts",2);
		return map;
	}

	public MessageDatabaseHelper(Context context) {
	     super(context, DATABASE_NAME, DATABASE_VERSION, TABLE_NAME);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String DATABASE_CREATE = createDatabaseString(TABLE_NAME);		
		db.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String table = "backup";
		// Every upgrade, whatever oldVersion is, runs this copy; it needs the old table to have
		// the ten columns named below, channel included, or execSQL throws.
		String DATABASE_CREATE = createDatabaseString(table);
		db.execSQL(DATABASE_CREATE);

		// The INSERT has no column list, so values land by position; channel from the old table
		// fills the second column, fromname.
		String COPY_TABLE = "INSERT INTO "+table+" SELECT auto_id, channel, orig, recip, name, message, status, urgency, messageid, ts FROM "+TABLE_NAME;
		db.execSQL(COPY_TABLE);
		
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);

		// Recreates MessagesTable with the current schema before the backup rows are copied back.
		onCreate(db);
		
		COPY_TABLE = "INSERT INTO "+TABLE_NAME+" SELECT * FROM "+table;
		db.execSQL(COPY_TABLE);
		db.execSQL("DROP TABLE backup;");
	}

	public boolean rowExists(String messageid) {
		// Escape single quotes so the id cannot break out of the literal
		String escaped = String.valueOf(messageid).replace("'", "''");
		// LIKE treats % and _ in the id as wildcards; a null id becomes the text "null".
		List<ContentValues> cvl = getRows("*", "messageid LIKE '" + escaped + "'", null);
		return cvl.size() > 0;
	}
	
	public int setViewed(int auto_id) {
		ContentValues newRow = new ContentValues();
		String whereClause = "auto_id = "+auto_id;
		newRow.put("urgency",0);
		// Returns whatever updateRow gives for the auto_id match.
		return updateRow(newRow, whereClause);
	}
	
	public ContentValues insertNewmessage(String fromname, String orig, String recip, String name, String message, String status, int urgency) {
		ContentValues newRow = new ContentValues();
		// Null optional fields are left out of the row, while message and status are always put,
		// even when null.
		if(fromname != null) newRow.put("fromname", fromname);
		if(orig != null) newRow.put("orig", orig);
		if(recip != null) newRow.put("recip", recip);
		if(name != null) newRow.put("name", name);
		newRow.put("message", message);
		newRow.put("urgency", urgency);
		newRow.put("status",status);
		newRow.put("messageid", getUniqueId());
		newRow.put("ts", getTimeStamp());
		// auto_id is the row id returned by insertRow, added to the returned values.
		newRow.put("auto_id", insertRow(newRow));
		return newRow;
	}
}
