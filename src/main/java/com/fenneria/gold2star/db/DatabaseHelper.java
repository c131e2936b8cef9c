/*
 * Wraps each DatabaseAdapter operation in its own open and close, so callers never hold a
 * connection: every save, list or remove opens the writable database, runs one call and closes it
 * again.
 */
package com.fenneria.gold2star.db;

import android.content.Context;

import com.fenneria.gold2star.model.ServerDeviceItem;

import java.util.ArrayList;

public class DatabaseHelper {

	private DatabaseAdapter dbAdapter;

	public DatabaseHelper(Context context) {
		dbAdapter = new DatabaseAdapter(context);
	}

	public void saveServerDeviceItem(ServerDeviceItem item) {
		dbAdapter.open();
		dbAdapter.saveServerDeviceItem(item);
		dbAdapter.close();
	}

	public ArrayList<ServerDeviceItem> getServerDeviceItems() {
		ArrayList<ServerDeviceItem> devices = null;
		dbAdapter.open();
		devices = dbAdapter.getAllServerDeviceItems();
		dbAdapter.close();
		return devices;
	}

	public void removeServerDeviceItem(String uuid) {
		dbAdapter.open();
		dbAdapter.removeServerDeviceItem(uuid);
		dbAdapter.close();
	}
}
