/*
 * Browses a remote directory over SSH and lets the user back up selected entries as tar.gz
 * archives. Connection values come from the fragment arguments in onCreateView. onResume runs
 * TaskShowData, which opens an SSH session, runs a listing command and, in onPostExecute, builds
 * the adapter and attaches it with its listeners. Tapping a folder runs a new listing with a cd
 * first. Long-press selection opens an action mode whose backup item starts one TaskBackupData per
 * checked entry. Each backup task stores a record in SQLDataSource, adds it to BackupsFragment,
 * switches the pager and posts a notification.
 */
package org.melnotra.sqltools_new;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.Date;
import java.util.List;

public class DataFragment extends Fragment {
	
	DataCustomAdapter adapter;
	String hostname, mysqluser, mysqlpass, mysqlport, sshuser, sshpass, sshport, seed, pwd;
	/**
	 * cause keeps the message of the last SSH connection failure from either task and starts
	 * empty.
	 */
	String type, servername, cause = "";
	long serverid;
	TaskShowData task;
	Data data;
	/**
	 * Callers store the server values under these keys, and onCreateView reads them each time the
	 * view is made.
	 */
	public static final String ARG_SERVERID = "SERVERID";
	public static final String ARG_HOSTNAME = "HOSTNAME";
	public static final String ARG_TYPE = "TYPE";
	public static final String ARG_SERVERNAME = "SERVERNAME";
	public static final String ARG_SSHUSER = "SSHUSER";
	public static final String ARG_SSHPASS = "SSHPASS";
	public static final String ARG_SSHPORT = "SSHPORT";
	public static final String ARG_SEED = "SEED";
	ListView listView;
	// The backups are stored and notified with it, also after the page has gone.
	Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.data_fragment, container, false);
		
		serverid = getArguments().getLong(ARG_SERVERID);
		type = getArguments().getString(ARG_TYPE);
		servername = getArguments().getString(ARG_SERVERNAME);
	    hostname = getArguments().getString(ARG_HOSTNAME);
		
        sshuser = getArguments().getString(ARG_SSHUSER);
        sshpass = getArguments().getString(ARG_SSHPASS);
        sshport = getArguments().getString(ARG_SSHPORT);
        seed = getArguments().getString(ARG_SEED);
		
		listView = (ListView) rootView.findViewById(R.id.lstData);
		context = getActivity().getApplicationContext();
		// Without this call, onCreateOptionsMenu is not called and the refresh item does not
		// appear.
		setHasOptionsMenu(true);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.finetune_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	   public boolean onOptionsItemSelected(MenuItem item) {
		boolean t = true;
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// The command has no cd and every task opens a new SSH session, so refresh lists the
			// session's starting directory, not the folder shown.
			task = new TaskShowData();
			// This prints a "PWD;<dir>" line, then one line per ls -la entry with its first eight
			// whitespace-separated fields and its name joined by semicolons.
			task.execute("echo \"PWD;\"`pwd` && ls -la | " + SSH.LIST_FIELDS);
			t = true;
			break;
		default:
			t = super.onOptionsItemSelected(item);
		}
		return t;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The adapter outlives a recreated view while the fragment instance is kept, so it is only
		// reattached to the new ListView. The remote listing is fetched only when no adapter
		// exists yet.
		if (adapter==null) {
			task = new TaskShowData();
			task.execute("echo \"PWD;\"`pwd` && ls -la | " + SSH.LIST_FIELDS);
		} else {
			attachAdapter();
		}
	}
	
	// attaches the adapter to the current list with its multiple selection and tap listeners
	private void attachAdapter() {
		listView.setAdapter(adapter);
		// A long press starts the contextual action mode handled by MultiChoiceImpl.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(new MultiChoiceImpl(listView));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				data = adapter.getItem(position);
				// For "..", the command moves to the parent of the entry's directory: with pwd
				// /home/u it runs cd '/home/u'/../ and prints PWD;/home.
				if (data.getName().equalsIgnoreCase("..") && data.getType().equalsIgnoreCase("folder")) {
					task = new TaskShowData();
					task.execute("cd "+ shellQuote(data.getPwd()) +"/../ && echo \"PWD;\"`pwd` && ls -la | " + SSH.LIST_FIELDS);
				} else if (!data.getName().equalsIgnoreCase("..") && data.getType().equalsIgnoreCase("folder")) {
					task = new TaskShowData();
					task.execute("cd "+ shellQuote(data.getPwd() + "/" + data.getName()) + " && echo \"PWD;\"`pwd` && ls -la | " + SSH.LIST_FIELDS);
				}
			}
		});
	}
	
	private class TaskShowData extends AsyncTask<String, Void, List<Data>> {
		List<Data> datas;
		
		@Override
        protected List<Data> doInBackground(String... params) {
			SSH ssh = null;
			try {
				// The listing session gets empty strings for the last three arguments, while the
				// backup task passes seed as the last one.
				ssh = new SSH(hostname,mysqluser,mysqlpass,mysqlport,sshuser,sshpass,sshport,"","","");
			} catch (Exception e) {
				// When the constructor throws, ssh stays null, datas stays null, and onPostExecute
				// leaves the list as it was.
				cause = e.getMessage();
			}
			if (ssh!=null) {
				// Only the first parameter is used as the command, and the session is finished
				// after the result is read.
				datas = ssh.getListDataResult(params[0]);
				ssh.finish();
			}
			return datas;
        }
		
		@Override
		protected void onPostExecute(List<Data> result) {
			super.onPostExecute(result);
			// A null or empty result, or a page that has gone, leaves the current list and
			// listeners unchanged.
			if ((result!=null) && (result.size()>0) && (getActivity()!=null)) {
				// Each successful listing replaces the adapter with a new one built on the
				// activity context.
				adapter = new DataCustomAdapter(DataFragment.this.getActivity(),
						R.layout.itemdata, result);
				
				attachAdapter();
			}
		}
	}
	
	// wraps a value in single quotes for use as one shell word
	private static String shellQuote(String value) {
		// Each single quote closes the quoted word, adds an escaped quote and reopens it: it's
		// becomes 'it'\''s'. A null value gives 'null'.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	// handles multiple selection in the list and its contextual menu
	private class MultiChoiceImpl implements AbsListView.MultiChoiceModeListener {
		private AbsListView listView;
		public MultiChoiceImpl(AbsListView listView) {
			this.listView = listView;
		}
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// The count covers every checked row, not just the one that changed.
			int selected = this.listView.getCheckedItemCount();
			setSubtitle(mode, selected);
		}
		// Called when the action mode is created;
		// startActionMode() was called
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.databases_menu, menu);
			return true;
		}
		// Called each time the action mode is shown.
		// Always called after onCreateActionMode,
		// but may be called multiple times
		// if the mode is invalidated
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}
		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean t = true;
			switch (item.getItemId()) {
			// Finishing the mode after starting the backups ends the selection.
			case R.id.menu_backupnow:
				backupSelected();
				mode.finish();
				t = true;
				break;
			default:
				// Returning false leaves other menu items unhandled here.
				t = false;
				break;
			}
			return t;
		}
		// Called when the user exits the action
		// mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
		}
		// It is nice to tell the user how many
		// items were selected
		private void setSubtitle(ActionMode mode, int selected) {
			// A count of 0 clears the subtitle. Any other count, such as 3, becomes the title "3".
			switch (selected) {
			case 0:
				mode.setSubtitle(null);
				break;
			default:
				mode.setTitle(String.valueOf(selected));
				break;
			}
		}
		// Starts a backup task for every checked item
		private void backupSelected() {
			// The array can keep entries for rows that were unchecked, so only true values start a
			// task. Each checked row gets its own AsyncTask.
			SparseBooleanArray checked = listView.getCheckedItemPositions();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					int positionInListView = checked.keyAt(i); 
					Data selecteddata = (Data) listView.getItemAtPosition(positionInListView);
					TaskBackupData taskbackup = new TaskBackupData();
					taskbackup.execute(selecteddata);
				}
			}
		}
	}
	
	private class TaskBackupData extends AsyncTask<Data, Void, String> {
		String name, path, pwd;
		private int notificationID = 100;
		
		@Override
		protected String doInBackground(Data... params) {
			name = params[0].getName();
			pwd = params[0].getPwd();
			
			// The archive is named from the entry name and a twelve-digit stamp from year to
			// minute. Two backups of the same name in the same minute therefore get the same file
			// name.
			String datetime = DateFormat.format("yyyyMMddHHmm", new Date()).toString();
			String backupfilename = name + "_" + datetime + ".tar.gz";
			// This local target in the app's files directory is replaced by the path that
			// doDirectBackupData returns.
			path = context.getFilesDir().toString() + "/" + backupfilename;
			
			SSH ssh = null;
			try {
				ssh = new SSH(hostname,"","","",sshuser,sshpass,sshport,"","",seed);
			} catch (Exception e) {
				cause = e.getMessage();
			}
			if (ssh == null) {
				// An empty path makes File.length return 0 in onPostExecute, so no record or
				// notification follows.
				return "";
			}
			path = ssh.doDirectBackupData(pwd, name, path);
			ssh.finish();
			return path;
		}

	    @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
			File resultfile = new File(result);
			// File.length is 0 for a missing or empty file, so only a non-empty local archive is
			// recorded.
			if (resultfile.length()>0) {
				String formattedDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
		
				// The Backups page is shown first, so a page made by this switch lists the backup
				// only once, from addBackup.
				if (getActivity() != null) {
					ViewPager vp = (ViewPager) getActivity().findViewById(R.id.pager);
					// The pager is moved to page index 3.
					vp.setCurrentItem(3, true);
				}
				// The record is written through the kept context, so it is stored even when the
				// activity has gone.
				SQLDataSource datasource = new SQLDataSource(context);
				datasource.open();
				Backup tmpBackup = datasource.createBackup(serverid, name, resultfile.getName() , formattedDate, result, resultfile.length());
				datasource.close();
				if (getActivity() != null) {
					// This needs the activity to be a ServerActivity and the fragment with the
					// backup tag to exist.
					BackupsFragment backupsFragment = ((BackupsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(((ServerActivity)getActivity()).getBackupTag()));
					backupsFragment.addBackup(tmpBackup);
				}
		
		      	NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.notify_icon2)
					.setContentTitle(context.getResources().getString(R.string.app_name))
					.setContentText(context.getResources().getString(R.string.data_backup) + " " + name + " " + context.getResources().getString(R.string.created));
		      	
		      	// Tapping the notification opens MainActivity with its parent stack built by
		      	// TaskStackBuilder.
		      	Intent resultIntent = new Intent(context, MainActivity.class);
		      	TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		      	stackBuilder.addParentStack(MainActivity.class);
		      	stackBuilder.addNextIntent(resultIntent);
		      	PendingIntent resultPendingIntent =
		      			stackBuilder.getPendingIntent(0,
		      					PendingIntent.FLAG_UPDATE_CURRENT);
		      	mBuilder.setAutoCancel(true);
		      	mBuilder.setContentIntent(resultPendingIntent);
		      	NotificationManager mNotificationManager =
		      			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		      	// The id is always 100, so each new backup notification replaces the previous one.
		      	mNotificationManager.notify(notificationID, mBuilder.build());
			}
		}
	}
}
