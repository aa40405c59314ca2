package com.belsarex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * One table in its own database. The subclass names the columns in createMap: 1 INTEGER, 2 TEXT,
 * 3 BLOB; auto_id is the row id.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
	public static final int INTEGER = 1, TEXT = 2, BLOB = 3;
	private final String table;

	public DatabaseHelper(Context context, String dbName, int version, String table) {
		super(context, dbName, null, version);
		this.table = table;
	}

	public abstract LinkedHashMap<String, Integer> createMap();

	public String createDatabaseString(String table) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
		String separator = "";
		for (Map.Entry<String, Integer> column : createMap().entrySet()) {
			sql.append(separator).append(column.getKey());
			if (column.getKey().equals("auto_id")) {
				sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
			} else if (column.getValue() == INTEGER) {
				sql.append(" INTEGER");
			} else if (column.getValue() == BLOB) {
				sql.append(" BLOB");
			} else {
				sql.append(" TEXT");
			}
			separator = ", ";
		}
		return sql.append(")").toString();
	}

	public List<ContentValues> getRows(String where, String order) {
		return getRows(null, where, order);
	}

	/**
	 * SELECT columns (all when null) with the where clause and the order text (which may hold GROUP
	 * BY) appended as given.
	 */
	public List<ContentValues> getRows(String columns, String where, String order) {
		String sql = "SELECT " + (columns == null ? "*" : columns) + " FROM " + table;
		if (where != null) sql += " WHERE " + where;
		if (order != null) sql += " " + order;
		return query(sql, null);
	}

	/**
	 * The row with this auto_id, or null when there is none.
	 */
	public ContentValues getRow(int auto_id) {
		List<ContentValues> rows = query("SELECT * FROM " + table + " WHERE auto_id = ?",
				new String[] { String.valueOf(auto_id) });
		return rows.isEmpty() ? null : rows.get(0);
	}

	private List<ContentValues> query(String sql, String[] args) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					String name = cursor.getColumnName(i);
					switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						row.put(name, cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						row.put(name, cursor.getDouble(i));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						row.put(name, cursor.getBlob(i));
						break;
					case Cursor.FIELD_TYPE_NULL:
						row.putNull(name);
						break;
					default:
						row.put(name, cursor.getString(i));
						break;
					}
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/**
	 * Returns the new row's auto_id, or -1 when the insert failed.
	 */
	public int insertRow(ContentValues row) {
		return (int) getWritableDatabase().insert(table, null, row);
	}

	public int updateRow(ContentValues row, String where) {
		return getWritableDatabase().update(table, row, where, null);
	}

	/**
	 * Updates the rows whose id column is id.
	 */
	public int updateRow(ContentValues row, int id) {
		return getWritableDatabase().update(table, row, "id = ?", new String[] { String.valueOf(id) });
	}

	public int deleteRow(String where) {
		return getWritableDatabase().delete(table, where, null);
	}

	public ContentValues getValuesRow(String json) throws JSONException {
		return getValuesRow(new JSONObject(json));
	}

	/**
	 * The map's columns that the JSON holds, auto_id left out; a JSON null stays null.
	 */
	public ContentValues getValuesRow(JSONObject json) throws JSONException {
		ContentValues row = new ContentValues();
		for (Map.Entry<String, Integer> column : createMap().entrySet()) {
			String name = column.getKey();
			if (name.equals("auto_id") || !json.has(name)) continue;
			if (json.isNull(name)) {
				row.putNull(name);
			} else if (column.getValue() == INTEGER) {
				row.put(name, json.getLong(name));
			} else {
				row.put(name, json.getString(name));
			}
		}
		return row;
	}

	public static String getTimeStamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		return format.format(new Date());
	}

	public static String getUniqueId() {
		return UUID.randomUUID().toString();
	}
}
