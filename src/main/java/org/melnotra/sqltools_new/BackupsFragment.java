/*
 * Shows the stored backups of one server in a list where several rows can be checked at once, then
 * deletes them, hands them to GDrive, or restores them onto a server of this page's type picked in
 * a dialog. Restores run in AsyncTasks over SSH. Backups whose names match .sql.gz go through
 * TaskRestoreDB; others first open a folder browser filled by TaskShowData, then run
 * TaskRestoreData into the chosen folder. The decrypted passwords and the tmp* connection fields
 * are shared fragment state, written by the restore dialog before TaskShowData reads them.
 */
package org.melnotra.sqltools_new;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupsFragment extends Fragment {
	/**
	 * Argument keys read in onCreateView; the SEED value is later passed to AESHelper.decrypt and
	 * into the restore params.
	 */
	public static final String ARG_SEED = "SEED";
	public static final String ARG_SERVERID = "SERVERID";
	public static final String ARG_TYPE = "TYPE";
	List<Backup> backups;
	/**
	 * The password fields hold the last decrypted values, and cause holds the message of the last
	 * failed SSH connection. The tmp* fields carry one server's SSH details and the backup path to
	 * TaskShowData.
	 */
	String seed, type, hostname, mysqluser, mysqlpass, mysqlport, sshuser,
			sshpass, sshport, cause = "", tmphostname,
			tmpsshport, tmpsshuser, tmpsshpass, tmpbackuppath;
	View rootView;
	BackupCustomAdapter adapter;
	SQLDataSource datasource;
	Long serverid;
	ListView listView, lstFolders;
	ActionMode mActionMode;
	List<Server> servers;
	TaskShowData taskData;
	/**
	 * Raised by one before each restore notification, so the first one uses 102 and each later one
	 * gets a new id instead of replacing the last.
	 */
	int notificationID = 101;
	// The restore notifications are posted with it, also after the page has gone.
	Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		seed = getArguments().getString(ARG_SEED);
		serverid = getArguments().getLong(ARG_SERVERID);
		type = getArguments().getString(ARG_TYPE);

		rootView = inflater.inflate(R.layout.restore_fragment, container, false);
		context = getActivity().getApplicationContext();

		datasource = new SQLDataSource(getActivity());
		datasource.open();

		// Loaded once when the view is built; the data source is closed right after because later
		// code opens its own.
		backups = datasource.getAllBackups(serverid);
		datasource.close();

		adapter = new BackupCustomAdapter(getActivity(), R.layout.item, backups);

		listView = (ListView) rootView.findViewById(R.id.lstBackups);
		listView.setAdapter(adapter);
		// In multi-choice modal mode a long press on a row starts the action mode that
		// MultiChoiceImpl handles.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceImpl(listView));

		((ServerActivity) getActivity()).setBackupTag(getTag());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Inserts at position 0 so the new backup appears at the top; the adapter refreshes the list.
	 */
	public void addBackup(Backup b) {
		adapter.insert(b, 0);
	}

	/**
	 * Wraps a value in single quotes for the remote shell and turns each embedded quote into '\''
	 * (close, escaped quote, reopen). For example, my'dir becomes 'my'\''dir', so spaces and
	 * quotes in folder names stay one literal argument.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Drives the contextual action bar: it tracks how many rows are checked and runs the delete,
	 * restore and upload menu items on the checked positions.
	 */
	private class MultiChoiceImpl implements MultiChoiceModeListener {
		private AbsListView listView;
		/**
		 * The server picked in the restore dialog.
		 */
		Server tmpServer;

		public MultiChoiceImpl(AbsListView listView) {
			this.listView = listView;
		}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			int selectedCount = listView.getCheckedItemCount();
			setSubtitle(mode, selectedCount);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.backups_menu, menu);
			// Kept in the fragment so the restore dialog's positive button can end the mode after
			// it has read the checked rows.
			mActionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu needed no update.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.menu_delete:
				deleteSelected();
				mode.finish();
				return true;
			case R.id.menu_restore:
				// The mode stays open here because the dialog reads the checked positions later
				// and finishes the mode itself.
				restoreSelected();
				return true;
			case R.id.menu_togdrive:
				uploadToGDrive();
				mode.finish();
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}

		/**
		 * With no rows checked the subtitle is cleared; otherwise the count, such as "3", is
		 * written to the title.
		 */
		private void setSubtitle(ActionMode mode, int checkedItemCount) {
			switch (checkedItemCount) {
			case 0:
				mode.setSubtitle(null);
				break;
			default:
				mode.setTitle(String.valueOf(checkedItemCount));
				break;
			}
		}

		private void uploadToGDrive() {

			// The array can also hold positions that were checked and then unchecked, with value
			// false, so each entry's value is tested.
			SparseBooleanArray checkedItems = listView
					.getCheckedItemPositions();

			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					Backup b = (Backup) listView.getItemAtPosition(checkedItems
							.keyAt(i));
					File myBackup = new File(b.getPath());
					// Each checked file goes to its own GDrive instance, built with the activity.
					new GDrive(BackupsFragment.this.getActivity(), myBackup);

				}
			}

		}

		private void deleteSelected() {
			// Rows are gathered first and removed from the adapter only after the loop, because
			// removing them during it would shift positions and make later keyAt values point at
			// other rows.
			List<Backup> backupToRemove = new ArrayList<Backup>();
			SparseBooleanArray checkedItems = listView
					.getCheckedItemPositions();

			for (int i = 0; i < checkedItems.size(); i++) {
				if (checkedItems.valueAt(i)) {
					Backup b = (Backup) listView.getItemAtPosition(checkedItems
							.keyAt(i));
					backupToRemove.add(b);
					File myBackup = new File(b.getPath());
					// Both the file and the database record are removed, with a data source opened
					// and closed for each backup.
					myBackup.delete();

					SQLDataSource datasource = new SQLDataSource(
							BackupsFragment.this.getActivity());
					datasource.open();
					datasource.deleteBackup(b);
					datasource.close();
				}
			}

			for (int j = 0; j < backupToRemove.size(); j++)
				BackupsFragment.this.adapter.remove(backupToRemove.get(j));
		}

		public void restoreSelected() {
			datasource = new SQLDataSource(BackupsFragment.this.getActivity());
			datasource.open();
			// Only servers of this page's type are offered, and the list is kept in the field so
			// the dialog's index can be mapped back to it.
			servers = datasource.getServers(type);

			ArrayList<String> data = new ArrayList<String>();

			// Names are added in the same order as servers, so the dialog index id equals the
			// servers index.
			for (int i = 0; i < servers.size(); i++) {
				Server s = servers.get(i);
				data.add(s.getServername());
			}

			datasource.close();

			ArrayAdapter<String> adapterServerTitles = new ArrayAdapter<String>(
					BackupsFragment.this.getActivity(),
					android.R.layout.select_dialog_singlechoice, data);

			AlertDialog.Builder dialogServers = new AlertDialog.Builder(
					BackupsFragment.this.getActivity());
			dialogServers.setTitle(getResources().getString(
					R.string.title_dialog_servers));
			// -1 means no server is preselected; tmpServer is set only when the user taps one, and
			// with none tapped the positive button restores nothing.
			tmpServer = null;
			dialogServers.setSingleChoiceItems(adapterServerTitles, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							tmpServer = servers.get(id);
						}

					});

			dialogServers.setPositiveButton(
					getResources().getString(R.string.positive_button),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The checked rows are read when the button is pressed, while the
							// action mode is still open.
							SparseBooleanArray checkedItems = listView
									.getCheckedItemPositions();

							for (int i = 0; i < checkedItems.size(); i++) {
								if (checkedItems.valueAt(i) && tmpServer != null) {
									final Backup b = (Backup) listView
											.getItemAtPosition(checkedItems
													.keyAt(i));
									try {
										// If decryption throws, the stack trace is printed and the
										// field keeps its earlier value, which may be null.
										mysqlpass = AESHelper.decrypt(seed,
												tmpServer.getMysqlPassword());
									} catch (Exception e) {
										e.printStackTrace();
									}

									try {
										sshpass = AESHelper.decrypt(seed,
												tmpServer.getSSHPass());
									} catch (Exception e) {
										e.printStackTrace();
									}

									// The tasks rely on this order: 0 host, 1 MySQL user, 2 MySQL
									// password, 3 MySQL port, 4 SSH user, 5 SSH password, 6 SSH
									// port, 7 database name, 8 backup path, 9 seed.
									String[] params = { tmpServer.getHostname(),
											tmpServer.getMysqlUsername(),
											mysqlpass,
											tmpServer.getMysqlPort(),
											tmpServer.getSSHUser(), sshpass,
											tmpServer.getSSHPort(),
											b.getDBname(), b.getPath(), seed };

									// A name matching .*sql.gz$ is restored directly; any other
									// backup first asks for a remote folder.
									if (b.getBackupname().matches(".*sql.gz$"))
										new TaskRestoreDB().execute(params);
									else {
										// Kept in fields because TaskShowData builds its SSH
										// connection from them, not from params.
										tmphostname = tmpServer.getHostname();
										tmpsshuser = tmpServer.getSSHUser();
										tmpsshpass = sshpass;
										tmpsshport = tmpServer.getSSHPort();
										tmpbackuppath = b.getPath();

										AlertDialog.Builder builder = new AlertDialog.Builder(
												getActivity());
										LayoutInflater inflater = getActivity()
												.getLayoutInflater();
										// Inflated without a parent; the click handler below finds
										// its list through myview.
										final View myview = inflater.inflate(
												R.layout.data_fragment, null);
										builder.setView(myview);

										builder.setPositiveButton(
												getResources()
														.getString(
																R.string.positive_button),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int id) {

														// The target folder is the one this dialog lists.
														Data shown = (Data) ((ListView) myview
																.findViewById(R.id.lstData))
																.getItemAtPosition(0);
														// With no listing the row is null, and the resulting
														// null folder still goes to TaskRestoreData as
														// params[10].
														String pwd = shown == null ? null : shown.getPwd();

														// The same params as TaskRestoreDB, plus the chosen
														// folder at index 10.
														String[] params = {
																tmpServer
																		.getHostname(),
																tmpServer
																		.getMysqlUsername(),
																mysqlpass,
																tmpServer
																		.getMysqlPort(),
																tmpServer
																		.getSSHUser(),
																sshpass,
																tmpServer
																		.getSSHPort(),
																b.getDBname(),
																b.getPath(),
																seed, pwd };

														Log.d("DEBUG",
																"Selected: "
																		+ pwd);
														new TaskRestoreData()
																.execute(params);

													}
												});

										// The list starts empty and is filled by TaskShowData when
										// the remote listing arrives, which may be after the
										// dialog is shown.
										lstFolders = (ListView) myview
												.findViewById(R.id.lstData);
										taskData = new TaskShowData(lstFolders);
										// Lists the remote shell's starting directory. The output
										// starts with PWD; followed by the path, then the ls -la
										// lines that grep "^d" keeps (those whose mode begins with
										// d), passed through SSH.LIST_FIELDS.
										taskData.execute("echo \"PWD;\"`pwd` && ls -la | grep \"^d\" | " + SSH.LIST_FIELDS);
										builder.show();
									}
								}
							}
							// Ends the action mode for the restore item, which onActionItemClicked
							// left open.
							mActionMode.finish();
						}
					});
			dialogServers.create().show();
		}

		/**
		 * Restores a backup using all ten params: it connects, uploads, runs doRemoteRestore with
		 * this page's type and an empty folder, and closes the session whenever one was made.
		 */
		private class TaskRestoreDB extends
				AsyncTask<String, Void, String> {

			String result, dbname;

			@Override
			protected String doInBackground(String... params) {

				SSH ssh = null;

				try {
					ssh = new SSH(params[0], params[1], params[2], params[3],
							params[4], params[5], params[6], params[7],
							params[8], params[9]);
				} catch (Exception e) {
					// On failure ssh stays null, so nothing is uploaded, result stays null and no
					// notification is posted; the message is kept in cause.
					cause = e.getMessage();
				}
				dbname = params[7];
				if (ssh != null) {
					ssh.upload();
					result = ssh.doRemoteRestore(type, "");
					ssh.finish();
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {

				super.onPostExecute(result);

				// Only an "ok" result, in any letter case, posts a notification; null and any
				// other reply post nothing.
				if ("ok".equalsIgnoreCase(result)) {

					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
							context).setSmallIcon(
							R.drawable.notify_icon2).setContentTitle(
							context.getResources().getString(R.string.app_name))
							.setContentText(
									context.getResources()
											.getString(R.string.database)
											+ " "
											+ dbname
											+ " "
											+ context.getResources().getString(
													R.string.restored));

					// Creates an explicit intent for an Activity in your app
					Intent resultIntent = new Intent(context,
							MainActivity.class);

					// The stack builder object will contain an artificial back
					// stack for
					// the started Activity.
					// This ensures that navigating backward from the Activity
					// leads out of
					// your app to the Home screen.
					TaskStackBuilder stackBuilder = TaskStackBuilder
							.create(context);
					// Adds the back stack for the Intent (but not the Intent
					// itself)
					stackBuilder.addParentStack(MainActivity.class);

					// Adds the Intent that starts the Activity to the top of
					// the stack
					stackBuilder.addNextIntent(resultIntent);
					PendingIntent resultPendingIntent = stackBuilder
							.getPendingIntent(0,
									PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setAutoCancel(true);
					mBuilder.setContentIntent(resultPendingIntent);
					NotificationManager mNotificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationID = notificationID + 1;
					mNotificationManager.notify(notificationID,
							mBuilder.build());
				}
			}
		}
	}

	/**
	 * Restores a data backup into a remote folder over SSH alone; the MySQL fields, database name
	 * slot of the connection and seed are passed as empty strings.
	 */
	private class TaskRestoreData extends
			AsyncTask<String, Void, String> {

		String result, dbname;

		/**
		 * Takes the params of TaskRestoreDB, with the target folder after them.
		 */
		@Override
		protected String doInBackground(String... params) {

			SSH ssh = null;

			try {
				// Uses the host, SSH user, password and port, and the backup path; params[10] is
				// the folder chosen in the dialog.
				ssh = new SSH(params[0], "", "", "", params[4],
						params[5], params[6], "", params[8], "");
			} catch (Exception e) {
				cause = e.getMessage();
			}
			// Named in the success notification's text.
			dbname = params[7];
			if (ssh != null) {
				ssh.upload();
				result = ssh.doRemoteRestore("data", params[10]);
				ssh.finish();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// The same rule as TaskRestoreDB applies: only "ok", in any letter case, posts a
			// notification, here with the data_backup label.
			if ("ok".equalsIgnoreCase(result)) {

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						context).setSmallIcon(
						R.drawable.notify_icon2).setContentTitle(
						context.getResources().getString(R.string.app_name))
						.setContentText(
								context.getResources().getString(
										R.string.data_backup)
										+ " "
										+ dbname
										+ " "
										+ context.getResources().getString(
												R.string.restored));

				// Creates an explicit intent for an Activity in your app
				Intent resultIntent = new Intent(context,
						MainActivity.class);

				// The stack builder object will contain an artificial back
				// stack for
				// the started Activity.
				// This ensures that navigating backward from the Activity
				// leads out of
				// your app to the Home screen.
				TaskStackBuilder stackBuilder = TaskStackBuilder
						.create(context);
				// Adds the back stack for the Intent (but not the Intent
				// itself)
				stackBuilder.addParentStack(MainActivity.class);

				// Adds the Intent that starts the Activity to the top of
				// the stack
				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent = stackBuilder
						.getPendingIntent(0,
								PendingIntent.FLAG_UPDATE_CURRENT);
				mBuilder.setAutoCancel(true);
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationID = notificationID + 1;
				mNotificationManager.notify(notificationID,
						mBuilder.build());
			}
		}
	}

	/**
	 * Runs one shell command over SSH and shows the directory entries it returns in lstFolders, the
	 * list of the folder dialog it was made for. Returns null when the connection could not be
	 * made.
	 */
	private class TaskShowData extends
			AsyncTask<String, Void, List<Data>> {

		/**
		 * Stays null when the connection fails, and doInBackground then returns that null.
		 */
		List<Data> datas;
		/**
		 * The folder dialog's list; each new listing task gets this same list, so browsing stays
		 * in one dialog.
		 */
		ListView lstFolders;
		DataCustomAdapter dataAdapter;

		TaskShowData(ListView lstFolders) {
			this.lstFolders = lstFolders;
		}

		@Override
		protected List<Data> doInBackground(String... params) {

			SSH ssh = null;

			try {
				Log.d("DEBUG", "command: " + params[0]);
				// The connection is built from the tmp* fields set by the restore dialog, not from
				// params, which hold only the command.
				ssh = new SSH(tmphostname, "", "", "", tmpsshuser,
						tmpsshpass, tmpsshport, "", tmpbackuppath, "");
			} catch (Exception e) {
				cause = e.getMessage();
			}

			if (ssh != null) {
				Log.d("DEBUG", "command2: " + params[0]);
				datas = ssh.getListDataResult(params[0]);
				ssh.finish();
			}
			return datas;
		}

		@Override
		protected void onPostExecute(List<Data> result) {

			super.onPostExecute(result);
			// A null or empty result, or a page that has gone, leaves the folder list unchanged.
			if (result != null && result.size() > 0 && getActivity() != null) {
				// A fresh adapter replaces the previous listing on each navigation.
				dataAdapter = new DataCustomAdapter(getActivity(),
						R.layout.itemdata, result);
				lstFolders.setAdapter(dataAdapter);
				lstFolders.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

				lstFolders
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {

								// A plain click on a row whose type is not folder does nothing.
								Data d = dataAdapter.getItem(position);

								// A .. folder row moves to the parent of its pwd; shellQuote keeps
								// the path one argument, and the listing command then runs from
								// there.
								if (d.getName().equalsIgnoreCase("..")
										&& d.getType().equalsIgnoreCase(
												"folder")) {
									taskData = new TaskShowData(lstFolders);
									taskData.execute("cd "
											+ shellQuote(d.getPwd() + "/../")
											+ " && echo \"PWD;\"`pwd` && ls -la | grep \"^d\" | " + SSH.LIST_FIELDS);

								} else if (!d.getName().equalsIgnoreCase(
										"..")
										&& d.getType().equalsIgnoreCase(
												"folder")) {
									// Any other folder is entered by appending its name to its
									// pwd: /var/www plus html gives cd '/var/www/html'.
									taskData = new TaskShowData(lstFolders);
									taskData.execute("cd "
											+ shellQuote(d.getPwd()
													+ "/"
													+ d.getName())
											+ " && echo \"PWD;\"`pwd` && ls -la | grep \"^d\" | " + SSH.LIST_FIELDS);

								}
							}
						});

				lstFolders
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(
									AdapterView<?> parent, View view,
									int position, long id) {
								Log.d("DEBUG", "Check: " + position);
								// A long press marks the row checked in the single-choice list;
								// returning true consumes the event, so the click handler does not
								// also run.
								lstFolders.setItemChecked(position, true);
								return true;
							}
						});

			}
		}
	}
}
