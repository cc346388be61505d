package org.melnotra.sqltools_new;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * One SSH session to a server. Database commands run on the SSH host against its local server:
 * MySQL through mysql and mysqldump with the stored port, PostgreSQL through psql and pg_dump on
 * the default port. Only the constructor throws; the other methods give an empty result, or a
 * result other than "ok", when a command fails.
 */
public class SSH {

	private static final int TIMEOUT = 15000;

	/**
	 * The end of the fragments' listing command: turns each ls -la line into its first eight
	 * fields and then its name, joined by ';', as getListDataResult reads them. A link's name
	 * loses its "-> target".
	 */
	static final String LIST_FIELDS = "awk 'NF>8{n=$0; for(i=0;i<8;i++) sub(/^[^ ]+ +/,\"\",n); if($1~/^l/) sub(/ -> .*/,\"\",n); print $1\";\"$2\";\"$3\";\"$4\";\"$5\";\"$6\";\"$7\";\"$8\";\"n}'";

	private Session session;
	private String mysqluser;
	private String mysqlpass;
	private String mysqlport;
	private String dbname;
	private String backuppath;

	/**
	 * Logs in to hostname:sshport with sshuser and sshpass. The app has no known-hosts screen, so
	 * the host key is not checked.
	 */
	public SSH(String hostname, String mysqluser, String mysqlpass, String mysqlport, String sshuser,
			String sshpass, String sshport, String dbname, String backuppath, String seed) throws Exception {
		this.mysqluser = mysqluser;
		this.mysqlpass = mysqlpass;
		this.mysqlport = mysqlport;
		this.dbname = dbname;
		this.backuppath = backuppath;
		session = new JSch().getSession(sshuser, hostname, Integer.parseInt(sshport));
		session.setPassword(sshpass);
		session.setConfig("StrictHostKeyChecking", "no");
		session.setConfig("PreferredAuthentications", "password,keyboard-interactive");
		session.connect(TIMEOUT);
	}

	// wraps a value in single quotes for use as one shell word
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * The start of a command line that runs client (mysql, mysqldump, psql or pg_dump) as the
	 * stored database user.
	 */
	private String client(String type, String client) {
		if (type.equalsIgnoreCase("postgresql")) {
			return "PGPASSWORD=" + shellQuote(mysqlpass) + " " + client + " -h localhost -U " + shellQuote(mysqluser);
		}
		return "MYSQL_PWD=" + shellQuote(mysqlpass) + " " + client + " -u " + shellQuote(mysqluser) + " -P " + shellQuote(mysqlport);
	}

	/**
	 * Runs command, feeding it in (when not null) and copying its output to out; returns its exit
	 * status.
	 */
	private int run(String command, InputStream in, OutputStream out) throws Exception {
		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		channel.setCommand(command);
		channel.setInputStream(in);
		InputStream output = channel.getInputStream();
		channel.connect(TIMEOUT);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = output.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		while (!channel.isClosed()) {
			Thread.sleep(10);
		}
		channel.disconnect();
		return channel.getExitStatus();
	}

	public List<String> getListResult(String command) {
		List<String> lines = new ArrayList<String>();
		for (String line : getStringResult(command).split("\n")) {
			if (line.length() > 0) {
				lines.add(line);
			}
		}
		return lines;
	}

	public String getStringResult(String command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			run(command, null, out);
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Each database with its size in bytes.
	 */
	public List<DB> getDatabases(String type) {
		String command;
		String separator;
		if (type.equalsIgnoreCase("postgresql")) {
			command = client(type, "psql") + " -d postgres -At -c \"SELECT datname, pg_database_size(datname) FROM pg_database WHERE NOT datistemplate\"";
			separator = "|";
		} else {
			command = client(type, "mysql") + " -Bse \"SELECT s.schema_name, IFNULL(SUM(t.data_length + t.index_length), 0) FROM information_schema.SCHEMATA s"
					+ " LEFT JOIN information_schema.TABLES t ON t.table_schema = s.schema_name GROUP BY s.schema_name\"";
			separator = "\t";
		}
		List<DB> databases = new ArrayList<DB>();
		for (String line : getListResult(command)) {
			int split = line.lastIndexOf(separator);
			if (split > 0) {
				DB db = new DB();
				db.setDBName(line.substring(0, split));
				db.setDBSize(line.substring(split + 1).trim());
				databases.add(db);
			}
		}
		return databases;
	}

	/**
	 * Dumps dbname gzipped into the local file path and returns path. A dump that gave nothing
	 * leaves no file.
	 */
	public String doDirectBackup(String type, String path) {
		String dump;
		if (type.equalsIgnoreCase("postgresql")) {
			dump = client(type, "pg_dump") + " -O -c --if-exists " + shellQuote(dbname);
		} else {
			dump = client(type, "mysqldump") + " " + shellQuote(dbname);
		}
		download(dump + " | gzip -c", path);
		try {
			GZIPInputStream dumped = new GZIPInputStream(new FileInputStream(path));
			boolean empty = dumped.read() == -1;
			dumped.close();
			if (empty) {
				new File(path).delete();
			}
		} catch (Exception e) {
			new File(path).delete();
		}
		return path;
	}

	/**
	 * Packs pwd/name as a gzipped tar into the local file path and returns path.
	 */
	public String doDirectBackupData(String pwd, String name, String path) {
		download("tar -czf - -C " + shellQuote(pwd) + " " + shellQuote(name), path);
		return path;
	}

	private void download(String command, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				run(command, null, out);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lists a directory from the output of the fragments' listing command: a "PWD;dir" line, then
	 * one line per ls -la entry with its nine fields joined by ';'.
	 */
	public List<Data> getListDataResult(String command) {
		List<Data> datas = new ArrayList<Data>();
		String pwd = "";
		for (String line : getListResult(command)) {
			String[] fields = line.split(";");
			if (fields[0].equals("PWD") && fields.length > 1) {
				pwd = line.substring(4);
			} else if (fields.length >= 9 && !fields[8].equals(".")) {
				Data data = new Data();
				data.setName(fields[8]);
				data.setType(fields[0].startsWith("d") ? "folder" : "file");
				data.setDatetime(fields[5] + " " + fields[6] + " " + fields[7]);
				datas.add(data);
			}
		}
		for (Data data : datas) {
			data.setPwd(pwd);
		}
		return datas;
	}

	/**
	 * Copies the local file backuppath into the SSH user's home folder.
	 */
	public void upload() {
		try {
			FileInputStream in = new FileInputStream(backuppath);
			try {
				run("cat > " + shellQuote(new File(backuppath).getName()), in, new ByteArrayOutputStream());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the uploaded file into the database dbname, or for type "data" unpacks it into the
	 * folder pwd, then removes it. Returns "ok" when the restore succeeded.
	 */
	public String doRemoteRestore(String type, String pwd) {
		String file = shellQuote(new File(backuppath).getName());
		String restore;
		if (type.equalsIgnoreCase("data")) {
			restore = "tar -xzf " + file + " -C " + shellQuote(pwd);
		} else if (type.equalsIgnoreCase("postgresql")) {
			restore = "gunzip -c " + file + " | " + client(type, "psql") + " -q -v ON_ERROR_STOP=1 -d " + shellQuote(dbname);
		} else {
			restore = "gunzip -c " + file + " | " + client(type, "mysql") + " " + shellQuote(dbname);
		}
		try {
			if (run(restore + "; s=$?; rm -f " + file + "; exit $s", null, new ByteArrayOutputStream()) == 0) {
				return "ok";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "failed";
	}

	/**
	 * MySQL's global status and variables by name, with MYISAM_INDEX_LENGTH (the index length of
	 * all MyISAM tables) and InnoDB (the data and index length of all InnoDB tables).
	 */
	public Map<String, String> getGlobalStatusAndVariables() {
		Map<String, String> values = new HashMap<String, String>();
		String command = client("mysql", "mysql") + " -Bse \"SHOW GLOBAL STATUS; SHOW GLOBAL VARIABLES;"
				+ " SELECT 'MYISAM_INDEX_LENGTH', IFNULL(SUM(index_length), 0) FROM information_schema.TABLES WHERE engine = 'MyISAM';"
				+ " SELECT 'InnoDB', IFNULL(SUM(data_length + index_length), 0) FROM information_schema.TABLES WHERE engine = 'InnoDB'\"";
		for (String line : getListResult(command)) {
			String[] pair = line.split("\t", 2);
			values.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		return values;
	}

	public void finish() {
		session.disconnect();
	}
}
