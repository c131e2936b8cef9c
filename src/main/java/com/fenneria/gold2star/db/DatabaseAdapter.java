/*
 * Stores server devices in a local SQLite table, one row per UUID with an owner name and an
 * auto-increment id. DBHelper creates the table the first time the database is opened. open() must
 * run before any query method, since db stays null until then, and close() ends the session.
 * Saving looks up the UUID first, then updates the existing row or inserts a new one. Reads
 * rebuild ServerDeviceItem objects from cursor columns.
 */
package com.fenneria.gold2star.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenneria.gold2star.model.ServerDeviceItem;

import java.util.ArrayList;

public class DatabaseAdapter {

	private class TableServerDevice {
		public static final String TABLE_NAME = "server_device_table";
		public static final String ID = "id";
		public static final String UUID = "uuid";
		public static final String OWNER_NAME = "owner_name";
	}

	private static final String DATABASE_NAME = "devices.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * The uuid column has no unique constraint; saveServerDeviceItem avoids duplicate rows by
	 * checking for the uuid before inserting.
	 */
	private static final String SQL_CREATE_SERVER_DEVICE_TABLE =
			"create table if not exists " + TableServerDevice.TABLE_NAME + " ( " +
					TableServerDevice.ID + " integer primary key autoincrement, " +
					TableServerDevice.UUID + " text, " +
					TableServerDevice.OWNER_NAME + " text" + " );";


	private DBHelper dbHelper;
	private SQLiteDatabase db;

	public DatabaseAdapter(Context context) {
		dbHelper = new DBHelper(context);
	}

	public DatabaseAdapter open() throws SQLiteException {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Unlike isOpen, usable before open(): a null db gives false instead of an exception.
	 */
	public boolean isCreated() {
		if (db != null) {
			return db.isOpen();
		}
		return false;
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		dbHelper.close();
		db.close();
	}

	/**
	 * Returns the new row id from insert, or -1 if the insert fails. On the update path it returns
	 * the dbId already set on the caller's item, not one read back from the row.
	 */
	public long saveServerDeviceItem(ServerDeviceItem item) {
		long ret;
		ServerDeviceItem dataRead = getServerDeviceItem(item.getUuid());
		if (dataRead != null) {
			ret = updateServerDeviceItem(item);
		} else {
			ContentValues values = new ContentValues();
			values.put(TableServerDevice.UUID, item.getUuid());
			values.put(TableServerDevice.OWNER_NAME, item.getOwnerName());
			ret = db.insert(TableServerDevice.TABLE_NAME, null, values);
		}
		return ret;
	}

	public long updateServerDeviceItem(ServerDeviceItem item) {
		ContentValues values = new ContentValues();
		values.put(TableServerDevice.UUID, item.getUuid());
		values.put(TableServerDevice.OWNER_NAME, item.getOwnerName());
		// Every row with this uuid is rewritten, and the affected-row count from update is
		// dropped.
		db.update(TableServerDevice.TABLE_NAME, values,  TableServerDevice.UUID + " = ?", new String[] {item.getUuid()});
		return item.getDbId();
	}

	/**
	 * Returns null when no row matches; if several rows share the uuid, the loop keeps the last
	 * one read.
	 */
	public ServerDeviceItem getServerDeviceItem(String uuid) {
		ServerDeviceItem item = null;
		String query = "select * from " + TableServerDevice.TABLE_NAME + " where " + TableServerDevice.UUID + " = ?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(uuid)});
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				item = new ServerDeviceItem();
				item.setDbId(cursor.getInt(cursor.getColumnIndex(TableServerDevice.ID)));
				item.setUuid(cursor.getString(cursor.getColumnIndex(TableServerDevice.UUID)));
				item.setOwnerName(cursor.getString(cursor.getColumnIndex(TableServerDevice.OWNER_NAME)));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return item;
	}

	/**
	 * Returns an empty list, not null, when the table has no rows.
	 */
	public ArrayList<ServerDeviceItem> getAllServerDeviceItems() {
		ArrayList<ServerDeviceItem> devices = new ArrayList<ServerDeviceItem>();
		String query = "select * from " + TableServerDevice.TABLE_NAME;
		Cursor cursor = db.rawQuery(query, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ServerDeviceItem item = new ServerDeviceItem();
				item.setDbId(cursor.getInt(cursor.getColumnIndex(TableServerDevice.ID)));
				item.setUuid(cursor.getString(cursor.getColumnIndex(TableServerDevice.UUID)));
				item.setOwnerName(cursor.getString(cursor.getColumnIndex(TableServerDevice.OWNER_NAME)));
				devices.add(item);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return devices;
	}

	/**
	 * Deletes every row with this uuid and does nothing if none match.
	 */
	public void removeServerDeviceItem(String uuid) {
		db.delete(TableServerDevice.TABLE_NAME,  TableServerDevice.UUID + " = ?", new String[] {uuid});
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_SERVER_DEVICE_TABLE);
		}

		/**
		 * Does nothing, so raising DATABASE_VERSION leaves an existing table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
