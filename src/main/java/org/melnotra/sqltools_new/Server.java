/*
 * Carries one server's stored settings as read from or written to the servers table; the ports
 * stay strings, and the SSH session parses the SSH port with Integer.parseInt, so it must be
 * numeric by the time a connection is made.
 */
package org.melnotra.sqltools_new;

/**
 * Plain holder for one row of the servers table. The passwords are kept as stored, encrypted.
 */
public class Server {
	/**
	 * Row id; backups are saved against it, and the pages get it as SERVERID.
	 */
	private long id;
	/**
	 * "MySQL" or "PostgreSQL"; SSH compares it case-insensitively with "postgresql" and treats any
	 * other value as MySQL.
	 */
	private String type;
	private String servername;
	private String hostname;
	/**
	 * Used only for MySQL commands, since PostgreSQL runs on its default port; saveServer stores
	 * "3306" for either type.
	 */
	private String mysqlPort;
	private String mysqlUsername;
	private String mysqlPassword;
	private String sshPort;
	private String sshUser;
	private String sshPass;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getMysqlPort() {
		return mysqlPort;
	}

	public void setMysqlPort(String mysqlPort) {
		this.mysqlPort = mysqlPort;
	}

	public String getMysqlUsername() {
		return mysqlUsername;
	}

	public void setMysqlUsername(String mysqlUsername) {
		this.mysqlUsername = mysqlUsername;
	}

	public String getMysqlPassword() {
		return mysqlPassword;
	}

	public void setMysqlPassword(String mysqlPassword) {
		this.mysqlPassword = mysqlPassword;
	}

	public String getSSHPort() {
		return sshPort;
	}

	public void setSSHPort(String sshPort) {
		this.sshPort = sshPort;
	}

	public String getSSHUser() {
		return sshUser;
	}

	public void setSSHUser(String sshUser) {
		this.sshUser = sshUser;
	}

	public String getSSHPass() {
		return sshPass;
	}

	public void setSSHPass(String sshPass) {
		this.sshPass = sshPass;
	}

}
