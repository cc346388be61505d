/*
 * Shows a tuning report for one database server reached over SSH, built from the connection
 * settings passed in the fragment's arguments. onResume, the tune button and the refresh menu item
 * each start a background task, and runTimer attaches one shared timeout that cancels it unless
 * its onPostExecute cancels the timer first. The MySQL task reads server status and user lists,
 * then renders an HTML report with separate recommendations. The PostgreSQL task asks for the OS
 * name, then starts a subtask that reads total memory and derives settings from it. The test
 * button runs a mysqlslap benchmark under a progress dialog.
 */
package org.melnotra.sqltools_new;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FineTuneFragment extends Fragment {

	/**
	 * Keys that onCreateView reads from getArguments(); SERVERID is read as a long and every other
	 * key as a String.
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

	
	/**
	 * Connection settings copied from the arguments; every SSH object in this class is built from
	 * them, including the PostgreSQL tasks, which reuse the mysql* fields.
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
	
	Button btnTest;
	Button btnTune;
	TextView txtInfo;
	String output;
	String recommendations;
	
	/**
	 * Written by the PostgreSQL background tasks; because they are fields, a later run whose
	 * connection fails returns the value left by an earlier run.
	 */
	String os;
	String totalMemory;
	int conn, conn_limit, curr_conn;
	/**
	 * HTML report body; an empty string tells onResume that nothing has been fetched yet, so
	 * restoring it from saved state stops a reload.
	 */
	String text = "";
	/**
	 * Overwritten with an exception message by the PostgreSQL and test tasks and logged by the
	 * MySQL report; nothing in this class sets it back to "ok".
	 */
	public String cause = "ok";
	Boolean iointerrupted = false;
	/**
	 * Kept so the next button press can cancel a connection-error toast that is still showing.
	 */
	Toast toast = null;
	/**
	 * Filled by the MySQL task as "user@host" strings; each stays null until a query succeeds.
	 */
	List<String> nullpass;
	List<String> remoteusers;
	/**
	 * Latest task of each kind, handed to runTimer as the task the timeout cancels.
	 */
	TaskShowInfoMySQL mysql_task;
	TaskShowInfoPostgreSQL pgsql_task;
	ProgressBar mProgress;

	/**
	 * Single shared timeout; runTimer replaces it and each onPostExecute and onPause cancel it.
	 */
	Timer timer;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments() must be set before the fragment is shown, or these reads fail.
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
		
		View rootView = inflater.inflate(R.layout.finetune_fragment, container, false);
        txtInfo = (TextView) rootView.findViewById(R.id.txtInfo);
        // Lets a report longer than the view be scrolled inside the TextView.
        txtInfo.setMovementMethod(new ScrollingMovementMethod());
        
        // Needed for onCreateOptionsMenu to be called, which adds the refresh item.
        setHasOptionsMenu(true);
        
        btnTest = (Button) rootView.findViewById(R.id.btnTest);
        btnTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides an error toast from an earlier run before a new run starts.
				if (toast != null)
			    {
			        toast.cancel();
			    }
				// The benchmark exists only for MySQL; for PostgreSQL the press does nothing and
				// starts no timer.
				if (type.equalsIgnoreCase("mysql")) {
					TaskRunTest taskTest = new TaskRunTest();
			          taskTest.execute();
			          // Five minutes (300000 ms), far longer than the 10 s given to the report
			          // tasks, since mysqlslap runs 500 iterations.
			          runTimer(300000L, taskTest);
				} else if (type.equalsIgnoreCase("postgresql")) {
					
				}
			}
		});
        
        btnTune = (Button) rootView.findViewById(R.id.btnTune);
        btnTune.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toast != null)
			    {
			        toast.cancel();
			    }
				if (type.equalsIgnoreCase("mysql")) {
					mysql_task = new TaskShowInfoMySQL();
			        mysql_task.execute();
				} else if (type.equalsIgnoreCase("postgresql")) {
					pgsql_task = new TaskShowInfoPostgreSQL();
			        pgsql_task.execute();
				}
		        
				// 10000 ms is ten seconds; if it passes first, the task is cancelled, its
				// onPostExecute never runs and the previous report stays on screen.
				runTimer(10000L, type.equalsIgnoreCase("mysql") ? mysql_task : pgsql_task);
			}
		});

        // A restored report makes text non-empty, so onResume redisplays it instead of connecting
        // again.
        if (savedInstanceState != null) {
        	if (savedInstanceState.getString("TXTINFO") != null) {
    			text = savedInstanceState.getString("TXTINFO");
    			recommendations = savedInstanceState.getString("RECOMMENDATIONS");
    			txtInfo.setText(Html.fromHtml(text));
    		}
        }
        
        return rootView;
    }

	@Override
    public void onResume() {
        super.onResume();
        
        // MySQL keeps recommendations separate from text and appends them here; the PostgreSQL
        // report holds everything in text.
        if (type.equalsIgnoreCase("mysql")) {
			if (text.equalsIgnoreCase("")) {
				mysql_task = new TaskShowInfoMySQL();
		        mysql_task.execute();
		        
				runTimer(10000L, mysql_task);
			}
			else {
				txtInfo.setText(Html.fromHtml(text + recommendations));
			}
		} else if (type.equalsIgnoreCase("postgresql")) {
			if (text.equalsIgnoreCase("")) {
				pgsql_task = new TaskShowInfoPostgreSQL();
		        pgsql_task.execute();
		        
				runTimer(10000L, pgsql_task);
			}
			else {
				txtInfo.setText(Html.fromHtml(text));
			}
		}
	}

	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Инфлейт меню; это добавляет элементы на панель действий, если таковая имеется.
        inflater.inflate(R.menu.finetune_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обрабатываем нажатия элементов на панели
        switch (item.getItemId()) {
            // Same start-and-timeout sequence as the tune button, but without cancelling a visible
            // toast.
            case R.id.menu_refresh:
            	if (type.equalsIgnoreCase("mysql")) {
            		mysql_task = new TaskShowInfoMySQL();
                    mysql_task.execute();
            	} else if (type.equalsIgnoreCase("postgresql")) {
            		pgsql_task = new TaskShowInfoPostgreSQL();
                    pgsql_task.execute();
            	}
                
			    runTimer(10000L, type.equalsIgnoreCase("mysql") ? mysql_task : pgsql_task);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Starts a one-shot timeout that cancels task after delay milliseconds. Each call cancels the
	 * previous timeout and makes a new Timer, the one that onPause and onPostExecute cancel.
	 */
	public void runTimer(Long delay, final AsyncTask<?, ?, ?> task) {
		if (timer != null) timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
		    @Override
		    public void run() {
		         getActivity().runOnUiThread(new Runnable() {
		              @Override
		              public void run() {
		              }
		        });
		         
		         // cancel(true) interrupts the background thread, and AsyncTask then calls
		         // onCancelled instead of onPostExecute; only TaskRunTest overrides it, to close
		         // its dialog.
		         task.cancel(true);
		    }
		};
		// Scheduled once with a delay and no period, so the timeout fires at most once.
		timer.schedule(timerTask, delay);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Only the timeout stops; a running task goes on and its onPostExecute still updates the
		// view.
		if (timer != null) timer.cancel();
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so O'Neil becomes 'O'\''Neil'; a null value becomes 'null' through
	 * String.valueOf.
	 */
	private static String shellQuote(String value) {
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores the report under TXTINFO and its recommendations apart, the keys onCreateView
        // reads back.
        savedInstanceState.putString("TXTINFO", text);
        savedInstanceState.putString("RECOMMENDATIONS", recommendations);
        super.onSaveInstanceState(savedInstanceState);
    }
	
	private class TaskShowInfoMySQL extends AsyncTask<Void, Void, Map<String, String>> {
		
		/**
		 * A new task starts with an empty map, so a failed status fetch yields an empty map, which
		 * onPostExecute shows as a connection error.
		 */
		Map<String, String> data = new HashMap<String, String>();
		int uptime_seconds;
		long total_reads, total_writes, pct_files_open, pct_reads, pct_writes;
		long pct_slow_queries, pct_connections_used, pct_keys_from_mem, query_cache_efficiency;
		SSH ssh = null;
		
		@Override
		protected Map<String, String> doInBackground(Void... args) {
			// Each remote step catches its own exception, so a failed step leaves its result as it
			// was: the lists null, and the report skips their sections, or data empty.
			try {
				ssh = new SSH(hostname, mysqluser, mysqlpass, mysqlport, sshuser, sshpass, sshport, "", "", "");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (ssh != null) {
				try {
					data = ssh.getGlobalStatusAndVariables();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Batch, silent, execute mode prints one "user@host" per row for accounts
					// whose password column is empty or NULL; the quoted credentials reach mysql
					// unchanged by the shell.
					nullpass = ssh.getListResult("mysql -u "+shellQuote(mysqluser)+" -p"+shellQuote(mysqlpass)+" -Bse \"SELECT CONCAT(user, '@', host) "+
							 "FROM mysql.user WHERE password = '' OR password IS NULL\"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					// Accounts whose host is the wildcard '%', so they may connect from any host.
					remoteusers = ssh.getListResult("mysql -u "+shellQuote(mysqluser)+" -p"+shellQuote(mysqlpass)+" -Bse \"SELECT CONCAT(user, '@', host) "+
							 "FROM mysql.user WHERE host='%'\"");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Closed only after all three remote steps, which share this one connection.
				ssh.finish();
			}
			return data;
		}
		
		@Override
        protected void onPostExecute(Map<String, String> data) {
			super.onPostExecute(data);
			if (!cause.equalsIgnoreCase("ok")) {
				Log.d("DEBUG", "Exception: "+cause);
			}
			
			if (timer != null) timer.cancel();
			// A null map shows nothing; an empty map, also from a failed connection, shows the
			// connection error toast, while the page is there.
			if (data != null) {
				if (data.size() > 0) {
					// The report is rebuilt from scratch on each run; recommendations starts with
					// its own header and gains a green line per problem found.
					text = "----------General Information----------<br>";
					recommendations = goodprint("<br>----------Recommendations----------<br>");
					if (data.get("version") != null) text += "MySQL version: " + data.get("version")+"<br>";
					if (data.get("Uptime") != null) {
						// Uptime is in seconds; 90061 renders as "1d 1h 1m 1s".
						uptime_seconds = Integer.parseInt(data.get("Uptime"));
						text += "Uptime: " + pretty_uptime(uptime_seconds) + "<br>";
					}
					
					// Security
					text += "<br>----------Security----------<br>";
					if (nullpass != null) {
						if (nullpass.size() > 0) {
							for (int i=0; i<nullpass.size(); i++) {
								text += badprint("User " + nullpass.get(i) + " has no password set")+"<br>";
							}
							recommendations += goodprint(">Set passwords for non-password users<br>");
							
						} else {
							text += "All database users have passwords set"+"<br>";
						}
					}
					if (remoteusers != null) {
						if (remoteusers.size() > 0) {
							for (int i=0; i<remoteusers.size(); i++) {
								text += badprint("User " + remoteusers.get(i) + " has wildcard remote access")+"<br>";
							}
							recommendations += goodprint(">Set remote host for users with wildcard remote host<br>");
							
						} else {
							text += "There are no wildcard hosts for all database users"+"<br>";
						}
					}
					
					// Performance
					text += "<br>----------Performance metrics----------<br>";
					if (data.get("Com_select") != null && data.get("Com_delete") != null &&
							data.get("Com_insert") != null && data.get("Com_update") != null && data.get("Com_replace") != null) {
						total_reads = Long.parseLong(data.get("Com_select"));
						total_writes = Long.parseLong(data.get("Com_delete")) + Long.parseLong(data.get("Com_insert")) + Long.parseLong(data.get("Com_update")) + Long.parseLong(data.get("Com_replace"));
						// With no reads the ratio is fixed at 0/100, which also avoids dividing by
						// zero when there are no writes; otherwise 300 reads and 100 writes give
						// 300*100/400 = 75, so "75%/25%".
						if (total_reads == 0) {
							pct_reads = 0;
							pct_writes = 100;
						} else {
							pct_reads = total_reads * 100 / (total_writes + total_reads);
							pct_writes = 100 - pct_reads;
						}
						text = text + "Reads/Writes: " + pct_reads + "%/" + pct_writes + "%<br>";
					}
					
					if (data.get("slow_query_log") != null) {
						if (data.get("slow_query_log").equalsIgnoreCase("OFF")) {
							text += badprint("Slow queries log: DISABLED")+"<br>";
							recommendations += goodprint(">Enable slow queries logging in the config: slow-query-log=1<br>");
						} else {
							if (data.get("Slow_queries") != null && data.get("Questions") != null) {
								// Integer division truncates: 5 slow queries of 1000 questions
								// gives 500/1000 = 0%.
								pct_slow_queries = Long.parseLong(data.get("Slow_queries")) * 100 / Long.parseLong(data.get("Questions"));
								text += "Slow queries: " + pct_slow_queries + "% (" + data.get("Slow_queries") + "/" + hr_num(Long.parseLong(data.get("Questions"))) + ")<br>";
							}
						}
					}
					
					if (data.get("Max_used_connections") != null && data.get("max_connections") != null) {
						// 95 used of 100 allowed gives 95%, above 90, so the line is red and the
						// recommendation asks for more than 95.
						pct_connections_used = Long.parseLong(data.get("Max_used_connections")) * 100 / Long.parseLong(data.get("max_connections"));
						if (pct_connections_used > 90) {
							text += badprint("Max concurrent connections: " + pct_connections_used + "% (" + data.get("Max_used_connections") + "/" + data.get("max_connections") + ")<br>");
							recommendations += goodprint(">Increase variable max_connections in the config: max_connections>"+Long.parseLong(data.get("Max_used_connections"))+"<br>");
						} else {
							text += "Max concurrent connections: " + pct_connections_used + "% (" + data.get("Max_used_connections") + "/" + data.get("max_connections") + ")<br>";
						}
					}
					
					if (data.get("Open_files") != null && data.get("open_files_limit") != null) {
						// 900 open of a 1000 limit gives 90%, above 85, so the line is red.
						pct_files_open = Long.parseLong(data.get("Open_files")) * 100 / Long.parseLong(data.get("open_files_limit"));
						if (pct_files_open > 85) {
							text += badprint("Usage open file limit: " + pct_files_open + "% (" + hr_num(Long.parseLong(data.get("Open_files"))) + "/" + hr_num(Long.parseLong(data.get("open_files_limit")))) + ")<br>";
							recommendations += goodprint(">Increase variable open_files_limit in the config: open_files_limit>"+Long.parseLong(data.get("Open_files"))+"<br>");
						} else {
							text += "Usage open file limit: " + pct_files_open + "% (" + hr_num(Long.parseLong(data.get("Open_files"))) + "/" + hr_num(Long.parseLong(data.get("open_files_limit"))) + ")<br>";
						}
					}
					
					if (data.get("Key_read_requests") != null && data.get("Key_reads") != null) {
						if (Long.parseLong(data.get("Key_read_requests")) > 0) {
							// Multiplication and division bind first, so 30 disk reads of 1000
							// requests gives 100 - 3000/1000 = 97%, at least 95 and therefore not
							// red.
							pct_keys_from_mem = 100-Long.parseLong(data.get("Key_reads")) * 100 / Long.parseLong(data.get("Key_read_requests"));
							if (pct_keys_from_mem < 95) {
								text += badprint("Key buffer hit rate: " + pct_keys_from_mem + "% (" + hr_num(Long.parseLong(data.get("Key_read_requests"))) + " cached / " + hr_num(Long.parseLong(data.get("Key_reads")))  + " reads)")+"<br>";
							} else {
								text += "Key buffer hit rate: " + pct_keys_from_mem + "% (" + hr_num(Long.parseLong(data.get("Key_read_requests"))) + " cached/" + hr_num(Long.parseLong(data.get("Key_reads")))  + " reads)"+"<br>";
							}
						}
					}
					
					if (data.get("key_buffer_size") != null && data.get("MYISAM_INDEX_LENGTH") != null) {
						// Red when the key buffer is smaller than the total MyISAM index length,
						// since then not all indexes fit in it.
						if (Long.parseLong(data.get("key_buffer_size")) < Long.parseLong(data.get("MYISAM_INDEX_LENGTH"))) {
							text += badprint("Key buffer size / total MyISAM indexes: "+hr_num(Long.parseLong(data.get("key_buffer_size"))) + "/" + hr_num(Long.parseLong(data.get("MYISAM_INDEX_LENGTH"))) + "<br>");
							recommendations += goodprint(">Increase variable key_buffer_size in the config: key_buffer_size>"+hr_bytes(Long.parseLong(data.get("MYISAM_INDEX_LENGTH")))+"<br>");
						} else {
							text += "Key buffer size / total MyISAM indexes: "+hr_num(Long.parseLong(data.get("key_buffer_size"))) + "/" + hr_num(Long.parseLong(data.get("MYISAM_INDEX_LENGTH"))) + "<br>";
						}
					}
					
					if (data.get("Qcache_hits") != null && data.get("Com_select") != null) {
						// Hits as a share of hits plus executed selects: 100 hits and 400 selects
						// give 10000/500 = 20, which is not below 20 and so not red.
						query_cache_efficiency = Long.parseLong(data.get("Qcache_hits")) * 100 / (Long.parseLong(data.get("Com_select")) + Long.parseLong(data.get("Qcache_hits")));
						if (query_cache_efficiency < 20) {
							text += badprint("Query cache efficiency: " + hr_num(query_cache_efficiency) + "%<br>");
							recommendations += goodprint(">Increase variable query_cache_limit in the config: query_cache_limit>"+hr_bytes(Long.parseLong(data.get("Qcache_hits"))+Long.parseLong(data.get("Com_select")))+"<br>");
						} else {
							text += "Query cache efficiency: " + hr_num(query_cache_efficiency) + "%<br>";
						}
					}
					
					// InnoDB buffer checks run only when the server reports have_innodb as YES.
					if (data.get("have_innodb") != null && data.get("have_innodb").equalsIgnoreCase("YES")) {
						if (data.get("innodb_buffer_pool_size") != null && data.get("InnoDB") != null) {
							if (Long.parseLong(data.get("innodb_buffer_pool_size")) < Long.parseLong(data.get("InnoDB"))) {
								text += badprint("InnoDB data size / buffer pool: "+hr_bytes(Long.parseLong(data.get("InnoDB"))) + "/" + hr_bytes(Long.parseLong(data.get("innodb_buffer_pool_size"))) + "<br>");
								recommendations += goodprint(">Increase variable innodb_buffer_pool_size in the config: innodb_buffer_pool_size>"+hr_bytes(Long.parseLong(data.get("InnoDB")))+"<br>");
							} else {
								text += "InnoDB data size / buffer pool: "+hr_bytes(Long.parseLong(data.get("InnoDB"))) + "/" + hr_bytes(Long.parseLong(data.get("innodb_buffer_pool_size"))) + "<br>";
							}
						}
					}
					
					txtInfo.setText(Html.fromHtml(text+recommendations));
				}
				else if (getActivity() != null) {
					toast = Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
		
		/**
		 * Html.fromHtml renders these font tags, red for problems and green for recommendations.
		 */
		protected String badprint(String line) {
			return "<font color=red>"+line+"</font>";
		}
		
		protected String goodprint(String line) {
			return "<font color=#669900>"+line+"</font>";
		}
		
		/**
		 * Splits seconds into days, hours, minutes and seconds and leaves out leading zero units:
		 * 3661 gives "1h 1m 1s", 0 gives "0s".
		 */
		protected String pretty_uptime(Integer uptime) {
			int seconds = uptime % 60;
			int minutes = uptime % 3600 / 60;
			int hours = uptime % 86400 / 3600;
			int days = uptime / 86400;
			String uptimestring;
			if (days > 0) {
				uptimestring = days + "d " + hours + "h " + minutes + "m " + seconds + "s";
			} else if (hours > 0) {
				uptimestring = hours + "h " + minutes + "m " + seconds + "s";
			} else if (minutes > 0) {
				uptimestring = minutes + "m " + seconds + "s";
			} else {
				uptimestring = seconds + "s";
			}
			return uptimestring;
		}
		
		/**
		 * Decimal units that truncate: 2500000 gives "2M", 1999 gives "1K", 999 stays "999".
		 */
		protected String hr_num(Long number) {
			String hr_number;
			if (number >= 1000000000) {
				hr_number = Long.toString(number/1000000000) + "B";
			} else if (number >= 1000000) {
				hr_number = Long.toString(number/1000000) + "M";
			} else if (number >= 1000) {
				hr_number = Long.toString(number/1000) + "K";
			} else {
				hr_number = Long.toString(number);
			}
			return hr_number;
		}
		
		/**
		 * Binary units; exact multiples print the plain quotient, so 2048 gives "2.0 KB", while
		 * others round up to one decimal, so 1536 gives "1.5 KB". A long argument is widened to
		 * float, which can lose precision for large values.
		 */
		protected String hr_bytes(float bytes) {
			String hr_bytes;
			if (bytes >= 1073741824) {
				if (bytes % 1073741824 == 0) {
					hr_bytes = bytes/1073741824 + " GB";
				} else {
					hr_bytes = Float.toString(round(bytes/1073741824)) + " GB";
				}
			} else if (bytes >= 1048576) {
				if (bytes % 1048576 == 0) {
					hr_bytes = Float.toString(bytes/1048576) + " MB";
				} else {
					hr_bytes = Float.toString(round(bytes/1048576)) + " MB";
				}
			} else if (bytes >= 1024) {
				if (bytes % 1024 == 0) {
					hr_bytes = Float.toString(bytes/1024) + " KB";
				} else {
					hr_bytes = Float.toString(round(bytes/1024)) + " KB";
				}
			} else {
				hr_bytes = Float.toString(bytes) + " B";
			}
			return hr_bytes;
		}
		
		protected float round(float d) {
			// Going through Float.toString keeps the short decimal form, so ROUND_UP at one place
			// turns 1.23 into 1.3 instead of acting on the float's binary digits.
			BigDecimal bd = new BigDecimal(Float.toString(d));
			bd = bd.setScale(1, BigDecimal.ROUND_UP);
			return bd.floatValue();
		}
	}
	
	/**
	 * Runs the memory command passed as its only argument and expects the output to parse as a
	 * byte count, which onPostExecute divides into PostgreSQL settings.
	 */
	private class SubTaskPostgreSQL extends AsyncTask<String, Void, String> {
		SSH ssh;

		@Override
		protected String doInBackground(String... args) {
			try {
				ssh = new SSH(hostname, mysqluser, mysqlpass, mysqlport, sshuser, sshpass, sshport, "", "", "");
			} catch (Exception e) {
				cause = e.getMessage();
			}
			if (ssh != null) {
				// The command comes from TaskShowInfoPostgreSQL and depends on the OS found there.
				totalMemory = ssh.getStringResult(args[0]);
				ssh.finish();
			}
			return totalMemory;
		}
		
		@Override
        protected void onPostExecute(String memory) {
			super.onPostExecute(memory);
			// This subtask has no timeout of its own; the parent's timer was already cancelled
			// before it started.
			if (timer != null) timer.cancel();
			if (memory != null) {
				text = "----------Recommendations----------<br>";
				text += "max_connections = 200<br>";
				// For 8 GiB (8589934592) the four derived sizes are "2 GB", "6 GB", "40 MB"
				// (42949672 bytes) and "512 MB".
				text += "shared_buffers = " + hr_bytes(Long.parseLong(memory)/4) + "<br>";
				text += "effective_cache_size = " + hr_bytes(Long.parseLong(memory)*3/4) + "<br>";
				text += "work_mem = " + hr_bytes(Long.parseLong(memory)/200) + "<br>";
				text += "maintenance_work_mem = " + hr_bytes(Long.parseLong(memory)/16) + "<br>";
				text += "checkpoint_segments = 16<br>";
				text += "checkpoint_completion_target = 0.9<br>";
				text += "wal_buffers = 8M<br>";
				text += "constraint_exclusion = off<br>";
				text += "default_statistics_target = 10<br>";
				
				txtInfo.setText(Html.fromHtml(text));
			}
		}
		
		/**
		 * Integer variant; both branches of each unit give the same truncated quotient, so
		 * 42949672 bytes gives "40 MB".
		 */
		protected String hr_bytes(Long bytes) {
			String hr_bytes;
			if (bytes >= 1073741824) {
				if (bytes % 1073741824 == 0) {
					hr_bytes = Long.toString(bytes/1073741824) + " GB";
				} else {
					hr_bytes = Long.toString(bytes/1073741824) + " GB";
				}
			} else if (bytes >= 1048576) {
				if (bytes % 1048576 == 0) {
					hr_bytes = Long.toString(bytes/1048576) + " MB";
				} else {
					hr_bytes = Long.toString(bytes/1048576) + " MB";
				}
			} else if (bytes >= 1024) {
				if (bytes % 1024 == 0) {
					hr_bytes = Long.toString(bytes/1024) + " KB";
				} else {
					hr_bytes = Long.toString(bytes/1024) + " KB";
				}
			} else {
				hr_bytes = Long.toString(bytes) + " B";
			}
			return hr_bytes;
		}
	}
	
	/**
	 * First step of the PostgreSQL report: learns the OS name with uname, then onPostExecute
	 * starts SubTaskPostgreSQL with a memory command for that OS.
	 */
	private class TaskShowInfoPostgreSQL extends AsyncTask<Void, Void, String> {
		SSH ssh;
		
		@Override
		protected String doInBackground(Void... args) {
			try {
				ssh = new SSH(hostname, mysqluser, mysqlpass, mysqlport, sshuser, sshpass, sshport, "", "", "");
			} catch (Exception e) {
				cause = e.getMessage();
			}
			if (ssh != null) {
				os = ssh.getStringResult("uname");
				ssh.finish();
			}
			return os;
		}
		
		@Override
        protected void onPostExecute(String os) {
			super.onPostExecute(os);
			if (timer != null) timer.cancel();
			// No OS means no connection, and no memory to ask for.
			if (os == null) {
				return;
			}
			String command = "";
			// FreeBSD reads hw.realmem and Linux reads the total column of free -b; any other OS
			// leaves the command empty.
			if (os.equalsIgnoreCase("FreeBSD")) {
				command = "sysctl hw.realmem | awk '{print $2}'";
			} else if (os.equalsIgnoreCase("Linux")) {
				command = "free -b | grep Mem | awk -F' ' '{print $2}'";
			}
			// Started from onPostExecute, which runs on the UI thread where AsyncTask.execute must
			// be called.
			SubTaskPostgreSQL pgsql_subtask = new SubTaskPostgreSQL();
			pgsql_subtask.execute(command);
		}
	}
	
	/**
	 * Runs a mysqlslap load test on the server and shows its timing figures in place of the
	 * report.
	 */
	private class TaskRunTest extends AsyncTask<Void, Void, String> {

		public ProgressDialog dialog;
		String result;

		@Override
		protected void onPreExecute() {
			// Needs an attached activity; the dialog stays up until onPostExecute or onCancelled.
			dialog = new ProgressDialog(getActivity());

			dialog.setMessage("Loading...");
			dialog.setIndeterminate(true);
			// The dialog cannot be dismissed by the user; only onPostExecute, or onCancelled after
			// the timeout, closes it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... args) {
			SSH ssh = null;
			try {
				ssh = new SSH(hostname, mysqluser, mysqlpass, mysqlport, sshuser, sshpass, sshport, "", "", "");
			} catch (Exception e) {
				cause = e.getMessage();
			}
			if (ssh != null) {
				result = ssh.getStringResult("mysqlslap -a -i 500 --csv -c 20 -u "+shellQuote(mysqluser)+" -p"+shellQuote(mysqlpass));
				ssh.finish();
			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (timer != null) timer.cancel();
			if (result != null && result.length() > 0) {
				// Fields 2 to 5 are read as average, minimum, maximum and client count, so the
				// output needs at least six comma-separated fields.
				String[] linedb = result.split(",");
				txtInfo.setText("Average time to run all queries: "+linedb[2]+"\nMinimum time to run all queries: "+linedb[3]+
						"\nMaximum time to run all queries: "+linedb[4]+"\nConcurrent connections: "+linedb[5]);
			}
			else if (getActivity() != null) {
				toast = Toast.makeText(getActivity(), getResources().getString(R.string.connection_error), Toast.LENGTH_LONG);
				toast.show();
			}
		}

		@Override
		protected void onCancelled() {
			// Reached when the five-minute timeout cancels the task; without it the non-cancelable
			// dialog would stay on screen.
			dialog.dismiss();
		}

	}

}
