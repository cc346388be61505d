/*
 * Reads and writes the app's local SQLite store of server connection records and backup records.
 * Callers must call open() before any other method and close() afterwards, because every query
 * uses the database that open() sets. Each create or update writes through ContentValues and then
 * reads the row back by id. The row is turned into a Server or Backup by index, using column
 * arrays whose order the mapper methods depend on. Every list method walks its cursor from first
 * to last and returns an empty list when nothing matches.
 */
package org.melnotra.sqltools_new;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SQLDataSource {

	private SQLiteDatabase db;
	private SQLHelper dbHelper;

	/**
	 * Order must match the indexes in cursorToServer, 0 for id through 9 for sshpass. Adding a
	 * column means changing both places.
	 */
	private String[] serverscolumns = { "id", "type", "servername", "hostname", "mysqlport", "mysqluser", "mysqlpass", "sshport", "sshuser", "sshpass" };
	
	/**
	 * Order must match the indexes in cursorToBackup, 0 for id through 6 for size.
	 */
	private String[] backupscolumns = { "id", "serverid", "dbname", "backupname", "datetime", "path", "size" };

	public SQLDataSource(Context context) {
		dbHelper = new SQLHelper(context);
	}

	public void open() {
		// Opens or creates the file through SQLHelper, which runs onCreate on first use.
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the helper and with it the database opened by open(). A new open() is needed
		// before further calls.
		dbHelper.close();
	}
	
	
	//Funzioni per servers
	
	
	public Server createServer(String type, String servername, String hostname, String mysqlport, String mysqluser, String mysqlpass, String sshport, String sshuser, String sshpass) {
		
		ContentValues values = new ContentValues();
		
		values.put("type", type);
		values.put("servername", servername);
		values.put("hostname", hostname);
		values.put("mysqlport", mysqlport);
		values.put("mysqluser", mysqluser);
		values.put("mysqlpass", mysqlpass);
		values.put("sshport", sshport);
		values.put("sshuser", sshuser);
		values.put("sshpass", sshpass);
		
		// insert returns the new row's generated id, which the read-back below uses so the
		// returned Server carries it.
		long insertId = db.insert("servers", null, values);

		Cursor cursor = db.query("servers", serverscolumns, "id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Server newServer = cursorToServer(cursor);
		cursor.close();
		
		return newServer;
	}
	
	public Server updateServer(Server server, String servername, String hostname, String mysqlport, String mysqluser, String mysqlpass, String sshport, String sshuser, String sshpass) {
		
		ContentValues values = new ContentValues();
		
		long id = server.getId();
		
		values.put("servername", servername);
		values.put("hostname", hostname);
		values.put("mysqlport", mysqlport);
		values.put("mysqluser", mysqluser);
		values.put("mysqlpass", mysqlpass);
		values.put("sshport", sshport);
		values.put("sshuser", sshuser);
		values.put("sshpass", sshpass);
		
		// The type column is not changed, so a server keeps the type it was created with.
		db.update("servers", values, "id = " + id, null);

		Cursor cursor = db.query("servers", serverscolumns, "id = " + id, null, null, null, null);
		cursor.moveToFirst();
		Server newServer = cursorToServer(cursor);
		cursor.close();
		
		return newServer;
	}

	public void deleteServer(Server server) {
		long id = server.getId();
		db.delete("servers", "id = " + id, null);
	}
	
	public List<Server> getAllServers() {
		
		List<Server> servers = new ArrayList<Server>();

		Cursor cursor = db.query("servers", serverscolumns, null, null, null, null, null);

		cursor.moveToFirst();
		
		// For an empty result, moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list is returned.
		while (!cursor.isAfterLast()) {
			
			Server server = cursorToServer(cursor);
			servers.add(server);
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return servers;
		
	}
	
	public List<Server> getServers(String type) {
		
		List<Server> servers = new ArrayList<Server>();

		// The type is passed as a bound argument rather than pasted into the selection string.
		Cursor cursor = db.query("servers", serverscolumns, "type=?", new String[]{ String.valueOf(type) }, null, null, null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			Server server = cursorToServer(cursor);
			servers.add(server);
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return servers;
		
	}
	
	private Server cursorToServer(Cursor cursor) {
		Server server = new Server();
		server.setId(cursor.getLong(0));
		server.setType(cursor.getString(1));
		server.setServername(cursor.getString(2));
		server.setHostname(cursor.getString(3));
		server.setMysqlPort(cursor.getString(4));
		server.setMysqlUsername(cursor.getString(5));
		server.setMysqlPassword(cursor.getString(6));
		server.setSSHPort(cursor.getString(7));
		server.setSSHUser(cursor.getString(8));
		server.setSSHPass(cursor.getString(9));
		return server;
	}
	
	//--------------------------------------------------------------------//
	
	//FUNZIONI PER I BACKUP
	
	
	public Backup createBackup(Long serverid ,String dbname, String backupname, String datetime, String path, Long size) {
		
		ContentValues values = new ContentValues();
		
		values.put("serverid", serverid);
		// dbname, backupname and path are NOT NULL in the table, so null values make the insert
		// fail.
		values.put("dbname", dbname);
		values.put("backupname", backupname);
		values.put("datetime", datetime);
		values.put("path", path);
		values.put("size", size);
		
		long insertId = db.insert("backups", null, values);

		Cursor cursor = db.query("backups", backupscolumns, "id = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Backup newBackup = cursorToBackup(cursor);
		cursor.close();
		
		return newBackup;
	}
	
	
	private Backup cursorToBackup(Cursor cursor) {
		Backup backup = new Backup();
		backup.setId(cursor.getLong(0));
		backup.setServerid(cursor.getLong(1));
		backup.setDBname(cursor.getString(2));
		backup.setBackupname(cursor.getString(3));
		backup.setDatetime(cursor.getString(4));
		backup.setPath(cursor.getString(5));
		backup.setSize(cursor.getLong(6));
		return backup;
	}
	
	public void deleteBackup(Backup backup) {
		long id = backup.getId();
		db.delete("backups", "id = " + id, null);
	}
	
	public List<Backup> getAllBackups(Long serverid) {
		
		List<Backup> backups = new ArrayList<Backup>();
		// Ids are AUTOINCREMENT and never reused, so descending id lists the newest backup first.
		String orderBy = "id DESC";

		Cursor cursor = db.query("backups", backupscolumns, "serverid = " + serverid, null, null, null, orderBy);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			Backup backup = cursorToBackup(cursor);
			backups.add(backup);
			cursor.moveToNext();
			
		}
		
		cursor.close();
		
		return backups;
		
	}
		
}
