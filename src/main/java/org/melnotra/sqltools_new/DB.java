/*
 * Holds a database's name and size, both kept as plain strings, behind getters and setters.
 */
package org.melnotra.sqltools_new;

public class DB {
	private String dbName;
	private String dbSize;

	public String getDBName() {
		return dbName;
	}

	public void setDBName(String dbName) {
		this.dbName = dbName;
	}

	public String getDBSize() {
		return dbSize;
	}

	public void setDBSize(String dbSize) {
		this.dbSize = dbSize;
	}

}
