/*
 * Loads the databases on one remote server and lets the user back them up, using the connection
 * settings passed in the fragment's arguments. TaskShowDBs asks the SSH helper for the list in the
 * background and fills the ListView. It then attaches two ways to start a backup: a tap followed
 * by a confirm dialog, or a multi-select action mode handled by MultiChoiceImpl. Each backup runs
 * its own TaskBackupDB, which downloads a gzipped dump into the app's files directory, stores a
 * row through SQLDataSource, passes it to the BackupsFragment and posts a notification. The tasks
 * share the fragment's fields: settings, progress dialog, error cause and tapped position.
 */
package org.melnotra.sqltools_new;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Toast;

import java.io.File;
import java.util.List;

public class DatabasesFragment extends Fragment {
	
	/**
	 * Keys of the arguments bundle read in onCreateView. A missing string key yields null, and a
	 * missing ARG_SERVERID yields 0.
	 */
	public static final String ARG_SERVERID = "SERVERID";
	public static final String ARG_TYPE = "TYPE";
	public static final String ARG_SERVERNAME = "SERVERNAME";
	public static final String ARG_HOSTNAME = "HOSTNAME";
	public static final String ARG_MYSQLUSER = "MYSQLUSER";
	public static final String ARG_MYSQLPASS = "MYSQLPASS";
	public static final String ARG_MYSQLPORT = "MYSQLPORT";
	public static final String ARG_SSHUSER = "SSHUSER";
	public static final String ARG_SSHPASS = "SSHPASS";
	public static final String ARG_SSHPORT = "SSHPORT";
	public static final String ARG_SEED = "SEED";
	
	/**
	 * Connection settings copied from the arguments. Both background tasks read them to build
	 * their SSH connections.
	 */
	long serverid;
	String type;
	String servername;
	String hostname;
	String mysqluser;
	String mysqlpass;
	String mysqlport;
	String sshuser;
	String sshpass;
	String sshport;
	String seed;
	
	ListView listView;
	DBCustomAdapter adapter;
	
	/**
	 * Created fresh by each TaskShowDBs before it runs and dismissed when it finishes, so a
	 * refresh replaces the reference held here.
	 */
	public ProgressDialog dialog;
	
	/**
	 * Set from an exception message on a worker thread when the SSH connection cannot be built.
	 * TaskShowDBs shows it in a toast when its result is null.
	 */
	String cause = "";
	
	/**
	 * Position of the last tapped row. The confirm dialog's positive button reads it when pressed.
	 */
	int itemid;
	
	Toast toast = null;
	
	// The backups are stored and notified with it, also after the page has gone.
	Context context;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.backup_fragment, container, false);
		
		// getArguments() must be non-null, so this fragment must be created with an arguments
		// bundle.
		serverid = getArguments().getLong(ARG_SERVERID);
		type = getArguments().getString(ARG_TYPE);
		servername = getArguments().getString(ARG_SERVERNAME);
		hostname = getArguments().getString(ARG_HOSTNAME);
		mysqluser = getArguments().getString(ARG_MYSQLUSER);
		mysqlpass = getArguments().getString(ARG_MYSQLPASS);
		mysqlport = getArguments().getString(ARG_MYSQLPORT);
		sshuser = getArguments().getString(ARG_SSHUSER);
		sshpass = getArguments().getString(ARG_SSHPASS);
		sshport = getArguments().getString(ARG_SSHPORT);
		seed = getArguments().getString(ARG_SEED);
		
		setHasOptionsMenu(true);
		
		listView = (ListView) rootView.findViewById(R.id.lstDatabases);
		context = getActivity().getApplicationContext();
		
		return rootView;
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The fragment's adapter field is only reattached here. When it is null, the list is
		// fetched from the server again.
		if(adapter == null) {
			TaskShowDBs task = new TaskShowDBs();
	    	task.execute();
		}
		else {
			listView.setAdapter(adapter);
		}
	}
	
	@Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        inflater.inflate(R.menu.finetune_menu, menu);  
        super.onCreateOptionsMenu(menu, inflater);  
    }  
    
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
		// Only the refresh item is handled here; every other item goes to the superclass, whose
		// result is returned.
		boolean flag = true;
        switch (item.getItemId()) {  
            case R.id.menu_refresh:
            	TaskShowDBs task = new TaskShowDBs();
            	task.execute();
            	break;
            default:  
            	flag = super.onOptionsItemSelected(item); 
        }  
        return flag; 
    }
	
	/**
	 * Drives the contextual action bar while rows are checked in CHOICE_MODE_MULTIPLE_MODAL. Its
	 * one action backs up every checked database.
	 */
	private class MultiChoiceImpl implements AbsListView.MultiChoiceModeListener {  
		  
        private AbsListView listView;  
  
        public MultiChoiceImpl(AbsListView listView) {  
            this.listView = listView;  
        } 
        
        
        public void onItemCheckedStateChanged(ActionMode mode, int position,  
                long id, boolean checked) {  
            final int checkedCount = listView.getCheckedItemCount();  
            setSubtitle(mode, checkedCount);    
        }  

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {  
            mode.getMenuInflater().inflate(R.menu.databases_menu, menu);  
            return true;  
        }  
  
        /**
         * Returning false tells the framework the action menu did not change, so it is not
         * redrawn.
         */
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {  
            return false;  
        }  
  
        /**
         * Any item other than menu_backupnow returns false, leaving it unhandled. A backup also
         * closes the action mode, which clears the checks.
         */
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean flag = false;  
            switch (item.getItemId()) {  
                case R.id.menu_backupnow:
                	
                	backupSelected();
                    mode.finish();
                    flag = true; 
            }  
            
            return flag;
              
        }  
  
        public void onDestroyActionMode(ActionMode mode) {  
        }  
          
        /**
         * With 0 checked, the subtitle is cleared; otherwise the title becomes the count, so 3
         * checked rows show "3".
         */
        private void setSubtitle(ActionMode mode, int checkedCount) {  
            switch (checkedCount) {  
                case 0:  
                    mode.setSubtitle(null);  
                    break;  
                default:  
                    mode.setTitle(String.valueOf(checkedCount));  
                    break;  
            }  
        } 
        
        /**
         * Starts one TaskBackupDB for each checked row, so three selected databases give three
         * separate downloads, rows and notifications.
         */
        private void backupSelected() {
        	
        	SparseBooleanArray checked = listView.getCheckedItemPositions();
            for (int i = 0; i < checked.size(); i++) {
                // The array can keep entries for rows that were checked and then unchecked, with
                // value false, so only true entries are backed up.
                if (checked.valueAt(i)) {
                    DB d = (DB)listView.getItemAtPosition(checked.keyAt(i));
                    TaskBackupDB backupDB = new TaskBackupDB();
	            	backupDB.execute(d.getDBName());
                }
            }
        }
    } 
	
	/**
	 * Fetches the database list off the main thread and, on the main thread, shows it with its
	 * click and multi-select handlers.
	 */
	private class TaskShowDBs extends AsyncTask<Void, Void, List<DB>> {
    	
    	List<DB> data;
    	/**
    	 * Shadows the fragment's adapter field. The adapter built in onPostExecute is stored here,
    	 * and the tap handler reads rows through it.
    	 */
    	DBCustomAdapter adapter;
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = new ProgressDialog(getActivity());
    		dialog.setMessage( getResources().getString(R.string.loading) );
            dialog.setIndeterminate(true);
            // Cancelable, so the user can close the dialog. The task keeps running and its result
            // is still handled.
            dialog.setCancelable(true);
            dialog.show();
    	}

		@Override
		protected List<DB> doInBackground(Void... params) {
			
			SSH ssh = null;
			
			try {
				// If construction throws, cause keeps the message and data stays null.
				// onPostExecute then shows that message.
				ssh = new SSH(hostname,mysqluser,mysqlpass,mysqlport,sshuser,sshpass,sshport,"","", "");
			}
			catch (Exception e) {
				cause = e.getMessage();
			}
			if(ssh != null) {
				// The connection is closed right after the list is read. Later backups open their
				// own connections.
				data = ssh.getDatabases(type);
				ssh.finish();
			};
			return data;
		}
		
		@Override
		protected void onPostExecute(final List<DB> result) {
			super.onPostExecute(result);
			
			// The dialog is dismissed before the detach check so that it does not stay on screen.
			dialog.dismiss();
			// A page that has gone shows nothing.
			if (getActivity() == null) {
				return;
			}
			
			if(result != null) {
				// An empty list is reported with the connection_error message rather than shown as
				// an empty list.
				if(result.size() > 0) {
			    	adapter = new DBCustomAdapter(getActivity(), R.layout.itemdb, result);
			    	listView.setAdapter(adapter);
			    	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		            listView.setMultiChoiceModeListener(new MultiChoiceImpl(listView));
		            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        	    	
		        	    	itemid = position;
		        	    	
		        	        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		        	        // Builds a question such as the create_backup text, then the database
		        	        // name, then "?".
		        	        alertDialog.setMessage( getResources().getString(R.string.create_backup) + " " + adapter.getItem(itemid).getDBName() + "?" );
		        	        alertDialog.setPositiveButton(getResources().getString(R.string.positive_button),
		        	                new DialogInterface.OnClickListener() {
		        	                    public void onClick(DialogInterface dialog, int which) {
		        	                    	TaskBackupDB backupDB = new TaskBackupDB();
							            	// itemid is read when the button is pressed, so it
							            	// names the row tapped last.
							            	backupDB.execute(adapter.getItem(itemid).getDBName());
		        	                    }
		        	        });
		        	        alertDialog.setNegativeButton(getResources().getString(R.string.negative_button),
		        	                new DialogInterface.OnClickListener() {
		        	                    public void onClick(DialogInterface dialog, int which) {
		        	                    dialog.cancel();
		        	                    }
		        	        });
		        	        alertDialog.show();
		        	    }
		        	});
				} 
				else {
					Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(getActivity(), cause, Toast.LENGTH_LONG).show();
			}
	    }
    }
	
	/**
	 * Makes one backup of the database named in its single argument and returns the local path of
	 * the downloaded file.
	 */
	private class TaskBackupDB extends AsyncTask<String, Void, String> {
		
		String dbname;
        String path;
        /**
         * Every backup uses the same id, so a later notification replaces the one before it.
         */
        private int notificationID = 100;
        
        @Override
		protected String doInBackground(String... arg) {
        
        	// Only the first argument is used, trimmed of surrounding spaces before it names the
        	// file and the remote dump.
        	dbname = arg[0].trim();
			
			// The filename stamp has minute resolution. Two backups of the same database in the
			// same minute get the same name, "<dbname>_<yyyyMMddHHmm>.sql.gz".
			String datetime = DateFormat.format("yyyyMMddHHmm", new java.util.Date()).toString();
			
			String filename = dbname + "_" + datetime + ".sql.gz";
			
			// Set before connecting, so a failed connection still returns this planned path even
			// though no file was written there.
			path = context.getFilesDir().toString() + "/" + filename; 
			
			SSH ssh = null;
			
			try {
				ssh = new SSH(hostname,mysqluser,mysqlpass,mysqlport,sshuser,sshpass,sshport,dbname,"", seed);
			}
			catch (Exception e) {
				cause = e.getMessage();
			}
			
			if(ssh != null) {
				// On success, the path returned by the helper replaces the planned one and is what
				// onPostExecute records.
				path = ssh.doDirectBackup(type, path);
				ssh.finish();
			}
			
			return path;
        }
        
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override 
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            
            File file = new File(path);
            
            // File.length() is 0 for a missing or empty file. In that case no record, list update
            // or notification is made.
            if( file.length() > 0 ) {
            	
            	// The stored time is second-resolution and taken when the download ends, unlike
            	// the minute stamp in the filename.
            	String datetime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new java.util.Date()).toString();
            	
            	// The Backups page is shown first, so a page made by this switch lists the backup
            	// only once, from addBackup.
            	if (getActivity() != null) {
            		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
            		pager.setCurrentItem(3, true);
            	}
            	
            	SQLDataSource datasource = new SQLDataSource(context);
                datasource.open();
                
                // The returned Backup comes from re-reading the inserted row, so it carries the id
                // generated by the database.
                Backup tmpBackup = datasource.createBackup(serverid,dbname,file.getName(),datetime,path,file.length());
                datasource.close();
            	
            	// This needs the host activity to be a ServerActivity and the backups fragment to
            	// be registered under its tag. A page that has gone only stores the backup.
            	if (getActivity() != null) {
            		BackupsFragment f = (BackupsFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag(((ServerActivity)getActivity()).getBackupTag());
            		f.addBackup(tmpBackup);
            	}
            	
            	// Built from the application context, so the notification is posted even when the
            	// fragment has detached.
            	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.notify_icon2)
                .setContentTitle( context.getResources().getString(R.string.app_name) )
                .setContentText( context.getResources().getString(R.string.database_backup) + " " + dbname + " " + context.getResources().getString(R.string.created));
                
                Intent resultIntent = new Intent(context, MainActivity.class);
                
                // The back stack is rebuilt from MainActivity's declared parents, so Back from the
                // opened screen follows that hierarchy.
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                
                stackBuilder.addParentStack(MainActivity.class);
                
                stackBuilder.addNextIntent(resultIntent);
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                        );
                // Tapping the notification removes it and opens MainActivity.
                mBuilder.setAutoCancel(true);
                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                
                mNotificationManager.notify(notificationID, mBuilder.build());
                
            }
        }
	}
	
	
}
