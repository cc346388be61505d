package org.melnotra.sqltools_new;

/**
 * Plain holder for one row of the backups table: what was backed up, the file's name, local path
 * and size in bytes, and when it was made.
 */
public class Backup {
	private long id;
	private long serverid;
	private String dbname;
	private String backupname;
	private String datetime;
	private String path;
	private Long size;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setServerid(long serverid) {
		this.serverid = serverid;
	}

	public String getDBname() {
		return dbname;
	}

	public void setDBname(String dbname) {
		this.dbname = dbname;
	}

	public String getBackupname() {
		return backupname;
	}

	public void setBackupname(String backupname) {
		this.backupname = backupname;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

}
