/*
 * Creates the app's local SQLite file, mysqladmin.db, with its servers, backups and history tables
 * the first time it is opened. onUpgrade does nothing, so tables change only when the file is
 * created at version 1.
 */
package org.melnotra.sqltools_new;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "mysqladmin.db";
	private static final int version = 1; // The database version.

	public SQLHelper(Context context) {
		super(context, DATABASE_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Queries name their columns explicitly, so this column order does not affect
		// SQLDataSource's indexes. The port defaults apply only to inserts that leave those
		// columns out.
		String CreateServersTable = "CREATE TABLE servers (id INTEGER PRIMARY KEY AUTOINCREMENT, servername TEXT NOT NULL, type TEXT NOT NULL, hostname TEXT NOT NULL, mysqlport TEXT DEFAULT 3306,mysqluser TEXT NOT NULL,mysqlpass TEXT NOT NULL,sshport TEXT DEFAULT 22,sshuser TEXT NOT NULL,sshpass TEXT NOT NULL)";
		db.execSQL(CreateServersTable);
		
		// serverid holds a servers id but has no foreign-key constraint, so deleting a server
		// leaves its backup rows in place.
		String CreateBackupsTable ="CREATE TABLE backups (id INTEGER PRIMARY KEY AUTOINCREMENT,serverid INTEGER NOT NULL,dbname TEXT NOT NULL,backupname TEXT NOT NULL,datetime TEXT NOT NULL,path TEXT NOT NULL,size INTEGER NOT NULL)";
		db.execSQL(CreateBackupsTable);
		
		String CreateLogsTable = "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, servername TEXT NOT NULL,message TEXT NOT NULL,datetime TEXT NOT NULL)";
		db.execSQL(CreateLogsTable);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
