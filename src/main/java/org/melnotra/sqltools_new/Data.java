package org.melnotra.sqltools_new;

/**
 * Plain holder for one remote directory entry: its name, its type ("folder" or "file"), its date
 * as ls shows it, and the directory it was listed in.
 */
public class Data {
	private String name;
	private String type;
	private String datetime;
	private String pwd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

}
