/*
 * Opens a server's Fine tune page (pager item 2) and checks the text its tasks write into txtInfo.
 * The live tests save a server at SshJobsTest's host, with the same user and password for the
 * database and for SSH, then poll with SshJobsTest.waitFor until a phrase appears, since the
 * report is written in the background. The rule test instead builds the MySQL report task by
 * reflection and feeds onPostExecute a hand-made map of status values, so that each threshold is
 * checked with known numbers.
 */
package org.melnotra.sqltools_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Fine tune page against the servers that .ci/servers starts, and the report's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class FineTuneTest {

	/**
	 * Kept so that the activity can be recreated as on a turned screen.
	 */
	ActivityController<ServerActivity> controller;
	ServerActivity activity;
	TextView info;

	/**
	 * Each call saves a new server, and the newest one is opened.
	 */
	void openFineTune(String type, String sshPort) throws Exception {
		ServersTest.saveServer(type, SshJobsTest.HOST, SshJobsTest.USER, SshJobsTest.PASSWORD,
				SshJobsTest.USER, SshJobsTest.PASSWORD, sshPort);
		controller = ServersTest.serverController(ServersTest.startWithKey());
		activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		info = (TextView) activity.findViewById(R.id.txtInfo);
	}

	void waitForInfo(final String part) throws Exception {
		SshJobsTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return info.getText().toString().contains(part);
			}
		});
	}

	@Test
	public void mysqlReportShowsTheServersConditions() throws Exception {
		// A user with host % makes the report flag wildcard remote access.
		SshJobsTest.mysql("-e \"CREATE USER IF NOT EXISTS 'wild'@'%' IDENTIFIED BY 'wild'\"");
		openFineTune("MySQL", SshJobsTest.SSH_PORT);
		waitForInfo("Recommendations");
		String report = info.getText().toString();
		assertTrue(report.contains("MySQL version: 10."));
		assertTrue(report.matches("(?s).*Uptime: \\d+[dhms].*"));
		assertTrue(report.contains("User wild@% has wildcard remote access"));
		assertTrue(report.contains(">Set remote host for users with wildcard remote host"));
		assertTrue(report.contains("Max concurrent connections: "));

		// Clearing the text first proves that the button, and then the refresh item, each write
		// the report again.
		info.setText("");
		activity.findViewById(R.id.btnTune).performClick();
		waitForInfo("User wild@%");
		info.setText("");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitForInfo("User wild@%");

		// A turned screen shows the same report again.
		report = info.getText().toString();
		controller.recreate();
		assertEquals(report, ((TextView) controller.get().findViewById(R.id.txtInfo)).getText().toString());
	}

	@Test
	public void postgresqlSettingsFollowTheHostsMemory() throws Exception {
		long memory = Long.parseLong(SshJobsTest.ssh("free -b | grep Mem | awk '{print $2}'"));
		openFineTune("PostgreSQL", SshJobsTest.SSH_PORT);
		waitForInfo("shared_buffers");
		// Integer division by 1073741824 (2^30) gives whole GB: on an 8 GiB host shared_buffers is
		// 8/4 = 2 GB and effective_cache_size is 8*3/4 = 6 GB.
		assertTrue(info.getText().toString().contains("shared_buffers = " + memory / 4 / 1073741824 + " GB"));
		assertTrue(info.getText().toString().contains("effective_cache_size = " + memory * 3 / 4 / 1073741824 + " GB"));

		info.setText("");
		activity.findViewById(R.id.btnTune).performClick();
		waitForInfo("shared_buffers");
	}

	@Test
	public void mysqlBenchmarkShowsItsTimings() throws Exception {
		openFineTune("MySQL", SshJobsTest.SSH_PORT);
		activity.findViewById(R.id.btnTest).performClick();
		waitForInfo("Concurrent connections: 20");
		// The report must begin with the three timing lines.
		assertTrue(info.getText().toString().matches("(?s)Average time to run all queries: [0-9.]+\n"
				+ "Minimum time to run all queries: [0-9.]+\nMaximum time to run all queries: [0-9.]+\n.*"));
	}

	@Test
	public void unreachableServersEndTheirTasks() throws Exception {
		ServersTest.runTasksInline();
		// Opening a second server leaves activity on the unreachable MySQL one.
		openFineTune("PostgreSQL", ServersTest.CLOSED_PORT);
		openFineTune("MySQL", ServersTest.CLOSED_PORT);
		ShadowToast.reset();
		activity.findViewById(R.id.btnTest).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The benchmark's progress dialog must be closed again after the failed connection.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportRules() throws Exception {
		openFineTune("MySQL", ServersTest.CLOSED_PORT);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Returns the fragment the pager already holds, which owns txtInfo.
		FineTuneFragment fragment = (FineTuneFragment) pager.getAdapter().instantiateItem(pager, 2);
		// The task is an inner class, so its constructor takes the fragment as outer instance.
		Object task = ReflectionHelpers.callConstructor(
				Class.forName(FineTuneFragment.class.getName() + "$TaskShowInfoMySQL"),
				ClassParameter.from(FineTuneFragment.class, fragment));
		// 86405 s = 1 day + 5 s; zero leading units are dropped, so 7200 s gives "2h 0m 0s" and 59
		// s gives "59s".
		assertEquals("1d 0h 0m 5s", call(task, "pretty_uptime", Integer.class, 86405));
		assertEquals("2h 0m 0s", call(task, "pretty_uptime", Integer.class, 7200));
		assertEquals("59s", call(task, "pretty_uptime", Integer.class, 59));
		assertEquals("999", call(task, "hr_num", Long.class, 999L));
		// 1999 shows as "1K", not "2K".
		assertEquals("1K", call(task, "hr_num", Long.class, 1999L));
		assertEquals("2M", call(task, "hr_num", Long.class, 2500000L));
		assertEquals("2.0 MB", call(task, "hr_bytes", float.class, 2097152f));
		assertEquals("1.6 MB", call(task, "hr_bytes", float.class, 1600000f));
		// Below 1024 the value stays in bytes, with one decimal.
		assertEquals("1023.0 B", call(task, "hr_bytes", float.class, 1023f));
		Object postgresql = ReflectionHelpers.callConstructor(
				Class.forName(FineTuneFragment.class.getName() + "$SubTaskPostgreSQL"),
				ClassParameter.from(FineTuneFragment.class, fragment));
		// The PostgreSQL version prints whole units: 21474836 / 1048576 = 20.48 gives "20 MB".
		assertEquals("20 MB", call(postgresql, "hr_bytes", Long.class, 21474836L));

		// Writes are delete + insert + update + replace = 3 and reads are 0, giving 0%/100%; 600
		// misses of 10000 key reads give a 94% hit rate; 95 of 100 connections used asks for more.
		Map<String, String> data = new HashMap<String, String>();
		data.put("Com_select", "0");
		data.put("Com_delete", "1");
		data.put("Com_insert", "1");
		data.put("Com_update", "1");
		data.put("Com_replace", "0");
		data.put("slow_query_log", "OFF");
		data.put("Max_used_connections", "95");
		data.put("max_connections", "100");
		data.put("Key_read_requests", "10000");
		data.put("Key_reads", "600");
		data.put("key_buffer_size", "1024");
		// 3145728 bytes = 3.0 MB of MyISAM indexes against a 1024-byte key buffer, hence the
		// key_buffer_size advice.
		data.put("MYISAM_INDEX_LENGTH", "3145728");
		data.put("have_innodb", "YES");
		data.put("innodb_buffer_pool_size", "4294967296");
		data.put("InnoDB", "1048576");
		ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(Map.class, data));
		String report = info.getText().toString();
		assertTrue(report.contains("Reads/Writes: 0%/100%"));
		assertTrue(report.contains(">Enable slow queries logging"));
		assertTrue(report.contains("Max concurrent connections: 95% (95/100)"));
		assertTrue(report.contains(">Increase variable max_connections in the config: max_connections>95"));
		assertTrue(report.contains("Key buffer hit rate: 94%"));
		assertTrue(report.contains(">Increase variable key_buffer_size in the config: key_buffer_size>3.0 MB"));
		assertTrue(report.contains("InnoDB data size / buffer pool: 1.0 MB/4.0 GB"));

		// Reads 300 of 303 queries: 99% reads, 1% writes; 7 slow queries of 3000000000 round to 0%
		// and the total shows as "3B".
		data.put("Com_select", "300");
		data.put("slow_query_log", "ON");
		data.put("Slow_queries", "7");
		data.put("Questions", "3000000000");
		// 90 of 100 connections no longer triggers the max_connections advice.
		data.put("Max_used_connections", "90");
		ReflectionHelpers.callInstanceMethod(task, "onPostExecute", ClassParameter.from(Map.class, data));
		report = info.getText().toString();
		assertTrue(report.contains("Reads/Writes: 99%/1%"));
		assertTrue(report.contains("Slow queries: 0% (7/3B)"));
		assertFalse(report.contains("max_connections>"));
	}

	/**
	 * ClassParameter fixes the parameter type, so float, Integer and Long arguments match the
	 * intended method.
	 */
	static Object call(Object task, String method, Class<?> type, Object value) {
		return ReflectionHelpers.callInstanceMethod(task, method, ClassParameter.from(type, value));
	}
}
