/*
 * Shared helpers for the page tests, plus tests of the launcher's server list. The helpers start
 * the main screen and answer its key dialog with KEY, save servers straight through SQLDataSource
 * with passwords encrypted under KEY, tap the newest row to build ServerActivity from the intent
 * the tap started, write zero-filled backup files, and fake context-menu items. The tests cover
 * the key dialog on the first and a later start, adding, editing and deleting a server, and the
 * four pages and their arguments.
 */
package org.melnotra.sqltools_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	/**
	 * Every saved password is encrypted with this key, and every start enters it, so the pages can
	 * decrypt them.
	 */
	static final String KEY = "secret";
	/** An SSH port where nothing listens, so that the pages' connections fail at once. */
	static final String CLOSED_PORT = "1";

	/**
	 * Types into the newest dialog's key field and confirms; the dialog is returned so the caller
	 * can check whether it closed.
	 */
	static AlertDialog enterKey(String key) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.passKey)).setText(key);
		return clickOk(dialog);
	}

	static AlertDialog clickOk(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main thread before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static MainActivity startWithKey() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		enterKey(KEY);
		return main;
	}

	/** Saves a server as the add dialog does, its passwords encrypted with KEY. */
	static Server saveServer(String type, String host, String user, String pass, String sshUser,
			String sshPass, String sshPort) throws Exception {
		SQLDataSource datasource = new SQLDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		// The port is "3306" for both types, and the name is the type plus " server".
		return datasource.createServer(type, type + " server", host, "3306", user,
				AESHelper.encrypt(KEY, pass), sshPort, sshUser, AESHelper.encrypt(KEY, sshPass));
	}

	/** Taps the list's newest server and opens the page it asks for. */
	static ServerActivity openNewestServer(MainActivity main) {
		return serverController(main).get();
	}

	/**
	 * The tap only starts an intent; the activity is built from it and set up, and the controller
	 * is returned so callers can recreate it.
	 */
	static ActivityController<ServerActivity> serverController(MainActivity main) {
		ListView list = (ListView) main.findViewById(R.id.lstServers);
		shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(ServerActivity.class, intent).setup();
	}

	/**
	 * Runs each task at once on the thread that starts it, so that a crash in a task, which ends
	 * the app on a device, fails the test.
	 */
	static void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable task) {
				task.run();
			}
		});
	}

	/**
	 * Writes size zero bytes, so the file's length matches the size recorded in its backup row.
	 */
	static File backupFile(Context context, String name, int size) throws Exception {
		File file = new File(context.getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[size]);
		out.close();
		return file;
	}

	/**
	 * The menu info carries only the row position (no view, id 0), which is what picks the row to
	 * edit or delete.
	 */
	static RoboMenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, 0);
			}
		};
	}

	@Test
	public void firstStartCreatesTheKeyAndLaterStartsCheckIt() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog create = enterKey(KEY);
		assertFalse(create.isShowing());
		// The first start stores "OK" encrypted under the entered key; decrypting it with KEY
		// proves which key was kept.
		String stored = first.get().getPreferences(Context.MODE_PRIVATE).getString("AESKEY_SET", "");
		assertEquals("OK", AESHelper.decrypt(KEY, stored));
		// Destroying the first activity makes the next build a later start, which checks the key
		// rather than creating it.
		first.pause().stop().destroy();

		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog wrong = enterKey("guess");
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// A wrong key brings up a new dialog instead of leaving the old one open.
		assertNotSame(wrong, again);
		assertTrue(again.isShowing());
		enterKey(KEY);
		assertFalse(again.isShowing());
	}

	@Test
	public void addEditAndDeleteAServer() throws Exception {
		MainActivity main = startWithKey();
		ListView list = (ListView) main.findViewById(R.id.lstServers);
		assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_new_server));
		shadowOf(main).clickMenuItem(R.id.action_new_server);
		AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) add.findViewById(R.id.spinner)).setSelection(1);
		type(add, R.id.addServername, "Shop");
		type(add, R.id.addHostname, "db.example");
		type(add, R.id.addMySQLUsername, "shop");
		type(add, R.id.addMySQLPassword, "dbpass");
		type(add, R.id.addSSHUsername, "admin");
		type(add, R.id.addSSHPassword, "sshpass");
		clickOk(add);

		SQLDataSource datasource = new SQLDataSource(main);
		datasource.open();
		Server saved = datasource.getAllServers().get(0);
		assertEquals("PostgreSQL", saved.getType());
		// No port was typed, yet "3306" is saved.
		assertEquals("3306", saved.getMysqlPort());
		assertNotEquals("dbpass", saved.getMysqlPassword());
		assertEquals("dbpass", AESHelper.decrypt(KEY, saved.getMysqlPassword()));
		assertEquals("sshpass", AESHelper.decrypt(KEY, saved.getSSHPass()));
		assertEquals("Shop", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.txtServername)).getText().toString());

		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.edit, 0));
		AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The edit dialog shows the passwords decrypted.
		assertEquals("dbpass", ((EditText) edit.findViewById(R.id.addMySQLPassword)).getText().toString());
		assertEquals("sshpass", ((EditText) edit.findViewById(R.id.addSSHPassword)).getText().toString());
		type(edit, R.id.addServername, "Shop 2");
		clickOk(edit);
		assertEquals("Shop 2", datasource.getAllServers().get(0).getServername());
		// The list's own item is changed too, not only the database row.
		assertEquals("Shop 2", ((Server) list.getAdapter().getItem(0)).getServername());

		File file = backupFile(main, "shop.sql.gz", 10);
		datasource.createBackup(saved.getId(), "shop", file.getName(), "now", file.getPath(), 10L);
		// Deleting a server also deletes its backups' files and rows.
		main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, contextItem(R.id.delete, 0));
		assertFalse(file.exists());
		assertTrue(datasource.getAllBackups(saved.getId()).isEmpty());
		assertTrue(datasource.getAllServers().isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void tappingAServerOpensItsFourPages() throws Exception {
		Server server = saveServer("MySQL", "localhost", "shop", "dbpass", "admin", "sshpass", CLOSED_PORT);
		ServerActivity activity = openNewestServer(startWithKey());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Backups", pager.getAdapter().getPageTitle(3));
		Class<?>[] pages = { DatabasesFragment.class, DataFragment.class, FineTuneFragment.class, BackupsFragment.class };
		for (int i = 0; i < pages.length; i++) {
			pager.setCurrentItem(i);
			// After setCurrentItem the pager already holds the page, so instantiateItem returns it
			// with its arguments.
			Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, i);
			assertEquals(pages[i], page.getClass());
			assertEquals(server.getId(), page.getArguments().getLong("SERVERID"));
			// The pages receive the passwords decrypted and the key itself as SEED.
			assertEquals("dbpass", page.getArguments().getString("MYSQLPASS"));
			assertEquals("sshpass", page.getArguments().getString("SSHPASS"));
			assertEquals(KEY, page.getArguments().getString("SEED"));
		}
		// Showing the Backups page records its fragment tag on the activity.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(activity.getBackupTag()) instanceof BackupsFragment);
	}
}
