/*
 * Drives the Backups page (pager item 3) of a MySQL server with two saved backups: an older
 * 100-byte data archive and a newer 1536-byte SQL dump, both real files in the app's files folder.
 * The tests check the rows' order, text and icons, that delete removes the file and the row
 * together, that restores against an unreachable server post no notification, and that the Drive
 * intent carries the file's bytes.
 */
package org.melnotra.sqltools_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class BackupsTest {

	ServerActivity activity;
	ListView list;
	File older, newer;

	@Before
	public void openBackupsPage() throws Exception {
		// The closed SSH port makes every connection from the page fail at once.
		Server server = ServersTest.saveServer("MySQL", "localhost", "shop", "dbpass", "admin", "sshpass", ServersTest.CLOSED_PORT);
		SQLDataSource datasource = new SQLDataSource(RuntimeEnvironment.getApplication());
		datasource.open();
		// Each recorded size equals the file's real length, so the Drive test can count bytes.
		older = ServersTest.backupFile(RuntimeEnvironment.getApplication(), "files_201601010000.tar.gz", 100);
		datasource.createBackup(server.getId(), "files", older.getName(), "2016-01-01 00:00:00", older.getPath(), 100L);
		newer = ServersTest.backupFile(RuntimeEnvironment.getApplication(), "shop_201602020000.sql.gz", 1536);
		datasource.createBackup(server.getId(), "shop", newer.getName(), "2016-02-02 00:00:00", newer.getPath(), 1536L);
		activity = ServersTest.openNewestServer(ServersTest.startWithKey());
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
		list = (ListView) activity.findViewById(R.id.lstBackups);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Checking a row starts the list's multi-choice action mode, which is read from ListView's
	 * private field mChoiceActionMode so that one of its menu items can be invoked.
	 */
	static void clickAction(ListView list, int position, int itemId) {
		list.setItemChecked(position, true);
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(itemId, 0);
	}

	@Test
	public void listsBackupsNewestFirstWithSizeTimeAndIcon() {
		assertEquals(2, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("shop", text(first, R.id.txtBackupname));
		// 1536 bytes / 1024 = 1.5, shown as "1.5 KB".
		assertEquals("Size: 1.5 KB; Datetime: 2016-02-02 00:00:00", text(first, R.id.txtSize));
		ImageView icon = (ImageView) first.findViewById(R.id.imgBackup);
		// The dump row shows backup_sql and the archive row backup_data.
		assertEquals(R.drawable.backup_sql, shadowOf(icon.getDrawable()).getCreatedFromResId());
		icon = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.imgBackup);
		assertEquals(R.drawable.backup_data, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void deletesTheSelectedBackupsFileAndRow() {
		// Position 1 is the older archive; only its file may go.
		clickAction(list, 1, R.id.menu_delete);
		assertFalse(older.exists());
		assertTrue(newer.exists());
		assertEquals(1, list.getAdapter().getCount());
		SQLDataSource datasource = new SQLDataSource(activity);
		datasource.open();
		// The fresh test database gives the saved server id 1.
		assertEquals(newer.getPath(), datasource.getAllBackups(1L).get(0).getPath());
	}

	@Test
	public void restoresWithoutAServerOrALoginEndQuietly() throws Exception {
		// Tasks run inline, so every restore has ended before the notification check.
		ServersTest.runTasksInline();
		// This first restore is confirmed without picking a server.
		clickAction(list, 0, R.id.menu_restore);
		ServersTest.clickOk((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		for (int position = 0; position < 2; position++) {
			clickAction(list, position, R.id.menu_restore);
			AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Picks the only server, whose login then fails on the closed port.
			shadowOf(servers.getListView()).performItemClick(0);
			ServersTest.clickOk(servers);
			if (position == 1) {
				// Restoring the data archive opens one more dialog, which is also confirmed.
				ServersTest.clickOk((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			}
		}
		assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().isEmpty());
	}

	@Test
	public void sendsTheSelectedBackupToGoogleDrive() throws Exception {
		clickAction(list, 0, R.id.menu_togdrive);
		Intent sent = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(GDrive.DRIVE_PACKAGE, sent.getPackage());
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		// Reads through the FileProvider URI; 1536 bytes proves the newer dump, row 0, was sent.
		InputStream in = activity.getContentResolver().openInputStream(uri);
		int size = 0;
		while (in.read() != -1) {
			size++;
		}
		assertEquals(1536, size);
		in.close();
	}
}
