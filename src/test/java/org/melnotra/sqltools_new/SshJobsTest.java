/*
 * Robolectric tests that drive ServerActivity against a live SSH backend: listing databases,
 * showing login failures, backing up and restoring a MySQL database, browsing and backing up
 * remote folders, and keeping backups that finish after the activity is destroyed. Each test saves
 * a server through ServersTest, opens the newest one and keeps the activity in a field that
 * notifications and backedUp read. Every wait goes through waitFor, which idles the main looper
 * between polls so work posted back to the UI thread can run. The ssh and mysql helpers open their
 * own connection to prepare or check server state outside the app.
 */
package org.melnotra.sqltools_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

/**
 * The jobs that work on a server over SSH, against the servers that .ci/servers starts. The
 * settings BACKEND_HOST, BACKEND_SSH_PORT, BACKEND_USER and BACKEND_PASSWORD (system properties
 * or environment) point elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class SshJobsTest {

	/**
	 * A system property wins over the environment variable of the same name. getenv returns null
	 * when the variable is unset, so the fallback applies only when neither is set.
	 */
	static String setting(String name, String fallback) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : fallback;
	}

	/**
	 * These are read once, when the class loads, so properties set later have no effect.
	 */
	static final String HOST = setting("BACKEND_HOST", "localhost");
	static final String SSH_PORT = setting("BACKEND_SSH_PORT", "22");
	static final String USER = setting("BACKEND_USER", "backend");
	static final String PASSWORD = setting("BACKEND_PASSWORD", "backend");

	/**
	 * This is set by open or by a test directly; notifications and backedUp need it set first.
	 */
	ServerActivity activity;

	/**
	 * Only the SSH password varies here; the other credentials are always the configured USER and
	 * PASSWORD.
	 */
	ServerActivity open(String type, String sshPassword) throws Exception {
		ServersTest.saveServer(type, HOST, USER, PASSWORD, USER, sshPassword, SSH_PORT);
		activity = ServersTest.openNewestServer(ServersTest.startWithKey());
		return activity;
	}

	/** Waits as long as the app gives the benchmark, the slowest job. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 300000 ms, five minutes after the call.
		long end = System.currentTimeMillis() + 300000;
		// The condition is checked before any sleep, so one that is already true returns at once
		// without idling the looper.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Idling runs callbacks posted to the main thread, such as adapter updates; a
			// condition that depends on them would otherwise never change.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * This returns only once the list has an adapter with at least one row, so a list that stays
	 * empty ends in "timed out".
	 */
	static ListAdapter filled(final ListView list) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		return list.getAdapter();
	}

	/** The position of the row whose DB or Data item has this name. */
	static int position(ListAdapter adapter, String name) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Every row that is not a DB is cast to Data, so the adapter must hold only these two
			// types.
			String itemName = item instanceof DB ? ((DB) item).getDBName() : ((Data) item).getName();
			if (itemName.equals(name)) {
				return i;
			}
		}
		// The browse test relies on -1 to check that "." is not listed.
		return -1;
	}

	/** Taps the row with this name and waits for the list of the folder pwd. */
	static void openFolder(final ListView list, String name, final String pwd) throws Exception {
		// The click waits for filled so that it lands on a populated list.
		shadowOf(list).performItemClick(position(filled(list), name));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The folder counts as loaded once its first row reports the expected pwd, for
				// example homePwd + "/www" after tapping "www".
				return ((Data) list.getAdapter().getItem(0)).getPwd().equals(pwd);
			}
		});
	}

	static String ssh(String command) throws Exception {
		// The connection is made with the test credentials rather than a saved server, and it is
		// finished after a single command.
		SSH ssh = new SSH(HOST, USER, PASSWORD, "3306", USER, PASSWORD, SSH_PORT, "", "", "");
		String result = ssh.getStringResult(command);
		ssh.finish();
		return result;
	}

	/** Runs the mysql client on the server as the test user with these arguments. */
	static String mysql(String arguments) throws Exception {
		// MYSQL_PWD passes the password without a -p flag. For example, "-Bse 'SELECT COUNT(*)
		// FROM shop.items'" prints only the bare count, such as "2".
		return ssh("MYSQL_PWD=" + PASSWORD + " mysql -u " + USER + " " + arguments);
	}

	static String gunzip(String path) throws Exception {
		InputStream in = new GZIPInputStream(new FileInputStream(path));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// ISO-8859-1 maps each byte to one char, so any archive decodes without error for the
		// contains checks.
		return out.toString("ISO-8859-1");
	}

	/**
	 * The tests use this count as the sign that a backup or restore job has finished.
	 */
	List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/** Waits for the backups page to list count backups and returns the newest one. */
	Backup backedUp(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// lstBackups can be absent until its page exists, hence the null check.
				ListView backups = (ListView) activity.findViewById(R.id.lstBackups);
				return backups != null && backups.getAdapter().getCount() == count;
			}
		});
		// Page index 3 of the pager is where the backups list is expected to be shown.
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		return (Backup) ((ListView) activity.findViewById(R.id.lstBackups)).getAdapter().getItem(0);
	}

	@Test
	public void listsTheDatabasesWithSizesOfBothTypes() throws Exception {
		// Each type opens a fresh activity, replacing the field.
		for (String type : new String[] { "MySQL", "PostgreSQL" }) {
			assertEquals(type, open(type, PASSWORD).getIntent().getStringExtra("TYPE"));
			ListAdapter dbs = filled((ListView) activity.findViewById(R.id.lstDatabases));
			DB shop = (DB) dbs.getItem(position(dbs, "shop"));
			// The size string has to parse as a float greater than zero.
			assertTrue(type, Float.parseFloat(shop.getDBSize()) > 0);
		}
	}

	@Test
	public void failedLoginsShowTheirCause() throws Exception {
		// A wrong SSH password is expected to produce a toast mentioning "Auth".
		open("MySQL", "wrong");
		assertTrue(toast().contains("Auth"));

		// The reset stops toast() from returning the previous message.
		ShadowToast.reset();
		// This time the SSH password is correct and the fourth argument is wrong, which must yield
		// exactly "Connection error".
		ServersTest.saveServer("MySQL", HOST, USER, "wrong", USER, PASSWORD, SSH_PORT);
		activity = ServersTest.openNewestServer(ServersTest.startWithKey());
		assertEquals("Connection error", toast());
	}

	static String toast() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void backsUpAndRestoresAMySQLDatabase() throws Exception {
		open("MySQL", PASSWORD);
		ListView list = (ListView) activity.findViewById(R.id.lstDatabases);
		// Tapping a database opens a dialog, and its OK starts the backup.
		shadowOf(list).performItemClick(position(filled(list), "shop"));
		ServersTest.clickOk((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		Backup backup = backedUp(1);
		assertTrue(backup.getBackupname().matches("shop_\\d{12}\\.sql\\.gz"));
		assertTrue(gunzip(backup.getPath()).contains("(2,'pear')"));
		assertEquals(1, notifications().size());

		// The row action on "mysql" backs up a second database; its dump must hold the db table.
		BackupsTest.clickAction(list, position(list.getAdapter(), "mysql"), R.id.menu_backupnow);
		assertTrue(gunzip(backedUp(2).getPath()).contains("CREATE TABLE `db`"));

		// The rows are deleted directly, then backup index 1 is restored; index 0 is the newer
		// mysql backup, so index 1 is the shop backup.
		mysql("-e 'DELETE FROM shop.items'");
		BackupsTest.clickAction((ListView) activity.findViewById(R.id.lstBackups), 1, R.id.menu_restore);
		AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(servers.getListView()).performItemClick(0);
		ServersTest.clickOk(servers);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().size() == 2;
			}
		});
		// The count is back to the two rows that were in the dump.
		assertEquals("2", mysql("-Bse 'SELECT COUNT(*) FROM shop.items'"));
	}

	@Test
	public void browsesBacksUpAndRestoresRemoteFolders() throws Exception {
		open("MySQL", PASSWORD);
		// The quotes keep the space in "old notes"; clearing restore first makes the later ls
		// output exact.
		ssh("rm -rf restore/* && mkdir -p restore/sub 'www/old notes' && touch 'www/old notes/draft.txt'");
		ListView list = (ListView) activity.findViewById(R.id.lstData);
		ListAdapter home = filled(list);
		// The first row's pwd is taken as the home path.
		String homePwd = ((Data) home.getItem(0)).getPwd();
		assertEquals(-1, position(home, "."));
		assertEquals("folder", ((Data) home.getItem(position(home, "www"))).getType());
		openFolder(list, "www", homePwd + "/www");
		assertEquals("file", ((Data) list.getAdapter().getItem(position(list.getAdapter(), "notes.txt"))).getType());
		BackupsTest.clickAction(list, position(list.getAdapter(), "old notes"), R.id.menu_backupnow);
		assertTrue(backedUp(1).getBackupname().matches("old notes_\\d{12}\\.tar\\.gz"));
		openFolder(list, "..", homePwd);

		BackupsTest.clickAction(list, position(list.getAdapter(), "www"), R.id.menu_backupnow);
		Backup backup = backedUp(2);
		assertTrue(backup.getBackupname().matches("www_\\d{12}\\.tar\\.gz"));
		// Entries start with "www/", so the archive is rooted at the parent folder.
		assertTrue(gunzip(backup.getPath()).contains("www/index.html"));
		assertEquals(1, notifications().size());

		// Both backups restored together: each folder dialog restores its own backup into the
		// folder it lists, also after a step back up.
		ListView backups = (ListView) activity.findViewById(R.id.lstBackups);
		// Checking row 1 and acting on row 0 restores both backups in one step.
		backups.setItemChecked(1, true);
		BackupsTest.clickAction(backups, 0, R.id.menu_restore);
		AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(servers.getListView()).performItemClick(0);
		ServersTest.clickOk(servers);
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The second-last dialog shown is taken as the one for www, the newest backup, and the
		// last as the one for old notes.
		AlertDialog forWww = (AlertDialog) shown.get(shown.size() - 2);
		AlertDialog forNotes = (AlertDialog) shown.get(shown.size() - 1);
		ListView wwwFolders = (ListView) forWww.findViewById(R.id.lstData);
		ListView notesFolders = (ListView) forNotes.findViewById(R.id.lstData);
		openFolder(notesFolders, "restore", homePwd + "/restore");
		ServersTest.clickOk(forNotes);
		// Going into sub and back up checks that the target is the folder listed when OK is
		// pressed, here restore.
		openFolder(wwwFolders, "restore", homePwd + "/restore");
		openFolder(wwwFolders, "sub", homePwd + "/restore/sub");
		openFolder(wwwFolders, "..", homePwd + "/restore");
		ServersTest.clickOk(forWww);
		// Three notifications are two backups plus this restore.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications().size() == 3;
			}
		});
		assertEquals("<h1>shop</h1>", ssh("cat restore/www/index.html"));
		assertEquals("draft.txt", ssh("ls 'restore/old notes'"));

		// Robolectric draws no frames, so the smooth scroll to Backups never ends. Going there
		// page by page detaches the Data page as a finished swipe does, then it is built again.
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Passing false jumps without animation.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(3, false);
		pager.setCurrentItem(1, false);
		ListView rebuilt = (ListView) activity.findViewById(R.id.lstData);
		// A different ListView proves the page was rebuilt, and the next line checks that browsing
		// still works on it.
		assertNotSame(list, rebuilt);
		openFolder(rebuilt, "www", homePwd + "/www");
	}

	@Test
	public void backupsThatEndAfterTheServerIsClosedAreKept() throws Exception {
		final Server server = ServersTest.saveServer("MySQL", HOST, USER, PASSWORD, USER, PASSWORD, SSH_PORT);
		// The controller lets the test drive the activity lifecycle itself.
		ActivityController<ServerActivity> controller = ServersTest.serverController(ServersTest.startWithKey());
		activity = controller.get();
		ListView databases = (ListView) activity.findViewById(R.id.lstDatabases);
		shadowOf(databases).performItemClick(position(filled(databases), "shop"));
		ServersTest.clickOk((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		ListView data = (ListView) activity.findViewById(R.id.lstData);
		// A folder backup starts while the database backup is still running.
		BackupsTest.clickAction(data, position(filled(data), "www"), R.id.menu_backupnow);
		// The activity is destroyed while both jobs may still be in progress.
		controller.pause().stop().destroy();
		// A fresh data source reads the stored records, and the wait ends once both backups are
		// saved for this server's id.
		final SQLDataSource datasource = new SQLDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return datasource.getAllBackups(server.getId()).size() == 2;
			}
		});
	}
}
