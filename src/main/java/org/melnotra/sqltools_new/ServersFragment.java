/*
 * Lists the stored database servers and lets the user add, edit, delete or open them, with rows
 * loaded from SQLDataSource and shown through CustomAdapter. Before passwords are used, a key
 * dialog gets a passphrase and keeps it in seed. AESHelper then uses the seed to encrypt MySQL and
 * SSH passwords before they are written and to decrypt them before they are shown or sent on.
 * Tapping a row starts ServerActivity with the server's fields, its decrypted passwords and the
 * seed as intent extras. The seed is kept in the saved instance state, so the key dialog opens
 * only when no seed was saved.
 */
package org.melnotra.sqltools_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.List;

public class ServersFragment extends Fragment {

	/**
	 * Scratch values that the add and edit dialogs fill and then pass to the data source;
	 * mysqlpass and sshpass hold encrypted text, not what the user typed.
	 */
	String type;
	String servername;
	String mysqluser;
	String mysqlpass;
	String mysqlport;
	String hostname;
	String sshuser;
	String sshpass;
	String sshport;
	/**
	 * Holds the row the last context action touched, or the Server returned by createServer or
	 * updateServer.
	 */
	Server tmpServer = null;
	SQLDataSource datasource;
	List<Server> servers;
	CustomAdapter adapter;
	Activity activity;
	/**
	 * Passphrase typed into the key dialog; every encrypt and decrypt call in this class uses it
	 * as the key.
	 */
	String seed;
	/**
	 * Result of the key check, compared with "OK" in the unlock path; the starting value "FAIL"
	 * does not match.
	 */
	String tmpaeskey = "FAIL";
	String aeskey;
	String aeskey_set;
	/**
	 * Activity-private preferences holding AESKEY_SET, which is the text "OK" encrypted under the
	 * passphrase; an empty value means no key has been created yet.
	 */
	SharedPreferences sPref;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.servers_fragment, container,
				false);
		sPref = getActivity().getPreferences(Context.MODE_PRIVATE);
		setHasOptionsMenu(true);

		activity = getActivity();
		// The data source is opened here, opened again in onResume, and closed in onDestroy.
		datasource = new SQLDataSource(activity);
		datasource.open();

		// A recreated fragment gets its seed back from the bundle; on first creation, or when the
		// saved seed is null, the key dialog asks for it.
		if (savedInstanceState != null) {
			if (savedInstanceState.getString("SEED") != null) {
				seed = savedInstanceState.getString("SEED");
			} else {

				openCheckKeyDialog();

			}
		} else {

			openCheckKeyDialog();

		}

		// The adapter owns this list from now on; later adds and removals go through the adapter
		// so the ListView refreshes.
		List<Server> servers = datasource.getAllServers();
		adapter = new CustomAdapter(activity, R.layout.item, servers);
		ListView listView = (ListView) view.findViewById(R.id.lstServers);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i,
					long id) {
				// Each extra is read from the adapter item at position i. If decrypting a password
				// throws, the trace is printed, that extra is left out and the activity still
				// starts.
				Intent intent = new Intent(activity, ServerActivity.class);
				intent.putExtra("SERVERID", adapter.getItem(i).getId());
				intent.putExtra("TYPE", adapter.getItem(i).getType());
				intent.putExtra("HOSTNAME", adapter.getItem(i).getHostname());
				intent.putExtra("SERVERNAME", adapter.getItem(i)
						.getServername());
				intent.putExtra("MYSQLUSER", adapter.getItem(i)
						.getMysqlUsername());
				try {
					intent.putExtra("MYSQLPASS", AESHelper.decrypt(seed,
							adapter.getItem(i).getMysqlPassword()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtra("MYSQLPORT", adapter.getItem(i).getMysqlPort());
				intent.putExtra("SSHUSER", adapter.getItem(i).getSSHUser());
				try {
					intent.putExtra("SSHPASS", AESHelper.decrypt(seed,
							adapter.getItem(i).getSSHPass()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				intent.putExtra("SSHPORT", adapter.getItem(i).getSSHPort());
				intent.putExtra("SEED", seed);
				startActivity(intent);
			}
		});

		registerForContextMenu(listView);
		return view;
	}

	/**
	 * Saving the seed lets onCreateView skip the key dialog when the fragment is recreated, for
	 * example after rotation.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString("SEED", seed);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// si el evento viene del listview mostramos el menu contextual
		if (v.getId() == R.id.lstServers)
			activity.getMenuInflater().inflate(R.menu.menu_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the adapter position of the long-pressed row; both actions below use
		// it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		List<Backup> tmpBackups;
		File file;

		switch (item.getItemId()) {
		case R.id.edit:
			tmpServer = adapter.getItem(info.position);
			editDialogServer(tmpServer);
			return true;
		case R.id.delete:
			tmpServer = adapter.getItem(info.position);
			// Deleting a server first walks its backups: for each one it deletes the file at the
			// stored path and then the backup row. The result of File.delete is ignored, so a file
			// that is already gone does not stop the loop. Only then are the server row and its
			// list entry removed.
			tmpBackups = datasource.getAllBackups(tmpServer.getId());
			for (int i = 0; i < tmpBackups.size(); i++) {
				file = new File(tmpBackups.get(i).getPath());
				file.delete();
				datasource.deleteBackup(tmpBackups.get(i));
			}
			datasource.deleteServer(tmpServer);
			adapter.remove(tmpServer);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		datasource.open();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		datasource.close();
	}

	/**
	 * The dialog cannot be cancelled. If AESKEY_SET is empty, the create path runs: the typed text
	 * becomes the seed, and "OK" encrypted with it is stored. Otherwise the unlock path decrypts
	 * the stored value with the typed text, and the dialog only stays closed when that yields
	 * "OK". Any other result opens this dialog again.
	 */
	public void openCheckKeyDialog() {

		LayoutInflater inflaterKey = getActivity().getLayoutInflater();
		View myview = inflaterKey.inflate(R.layout.aes_key, null);

		AlertDialog.Builder keyDialog = new AlertDialog.Builder(getActivity());
		keyDialog.setView(myview);

		final EditText passKey = (EditText) myview.findViewById(R.id.passKey);

		keyDialog.setCancelable(false);
		keyDialog.setTitle(getResources().getString(R.string.aes_key_title));

		if ((sPref.getString("AESKEY_SET", "")).equalsIgnoreCase("")) {
			keyDialog.setMessage(getResources().getString(
					R.string.aes_key_create));
			keyDialog.setPositiveButton(
					getResources().getString(R.string.create_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							seed = passKey.getText().toString();
							SharedPreferences.Editor ed = sPref.edit();
							try {
								// If encryption throws, tmpaeskey keeps the value it already had,
								// and that value is stored under AESKEY_SET.
								tmpaeskey = AESHelper.encrypt(seed, "OK");
							} catch (Exception e) {
								e.printStackTrace();
							}
							ed.putString("AESKEY_SET", tmpaeskey);
							ed.commit();
							dialog.cancel();
						}

					});
		} else {
			keyDialog.setMessage(getResources().getString(
					R.string.aes_key_message));
			keyDialog.setPositiveButton(
					getResources().getString(R.string.positive_button),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							seed = passKey.getText().toString();
							// trim drops surrounding whitespace from the stored check value before
							// it is decrypted.
							aeskey_set = sPref.getString("AESKEY_SET", "")
									.trim();
							try {
								tmpaeskey = AESHelper.decrypt(seed, aeskey_set);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// With the passphrase used at creation, decrypt returns "OK" and the
							// dialog closes. With any other passphrase the result differs and a
							// fresh key dialog is shown.
							if (tmpaeskey.equalsIgnoreCase("OK")) {
								dialog.cancel();
							} else {
								openCheckKeyDialog();
							}
						}
					});
		}

		keyDialog.show();
	}

	/**
	 * Only action_new_server is handled; the method returns false in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Se comprueba el ítem seleccionado
		switch (item.getItemId()) {
		case R.id.action_new_server:
			createDialogNewServer();
			break;
		}
		return false;
	}

	/**
	 * The MySQL and SSH ports are not read from the form; they are fixed at 3306 and 22. Both
	 * passwords are encrypted with the seed before createServer is called. The returned Server is
	 * added to the adapter, so the list shows it without reloading from the database.
	 */
	public void createDialogNewServer() {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();

		alertDialog.setTitle(getResources().getString(R.string.add_new_server));
		View myview = inflater.inflate(R.layout.dialog_add_server, null);
		alertDialog.setView(myview);

		final Spinner addType = (Spinner) myview.findViewById(R.id.spinner);
		final EditText addServername = (EditText) myview
				.findViewById(R.id.addServername);
		final EditText addHostname = (EditText) myview
				.findViewById(R.id.addHostname);
		final EditText addMySQLUsername = (EditText) myview
				.findViewById(R.id.addMySQLUsername);
		final EditText addMySQLPassword = (EditText) myview
				.findViewById(R.id.addMySQLPassword);
		final EditText addSSHUsername = (EditText) myview
				.findViewById(R.id.addSSHUsername);
		final EditText addSSHPassword = (EditText) myview
				.findViewById(R.id.addSSHPassword);

		alertDialog.setPositiveButton(
				getResources().getString(R.string.positive_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						type = addType.getSelectedItem().toString();
						servername = addServername.getText().toString();
						hostname = addHostname.getText().toString();
						mysqlport = "3306";
						mysqluser = addMySQLUsername.getText().toString();
						try {
							mysqlpass = AESHelper.encrypt(seed,
									addMySQLPassword.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						sshuser = addSSHUsername.getText().toString();
						try {
							sshpass = AESHelper.encrypt(seed, addSSHPassword
									.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						sshport = "22";
						tmpServer = datasource.createServer(type, servername,
								hostname, mysqlport, mysqluser, mysqlpass,
								sshport, sshuser, sshpass);
						adapter.add(tmpServer);
					}

				});

		alertDialog.setNegativeButton(
				getResources().getString(R.string.negative_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});

		alertDialog.show();
	}

	/**
	 * Fills the form from the given server and decrypts both passwords with the seed for display.
	 * The server type has no field here and is not passed to updateServer. On confirm, the edited
	 * values are re-encrypted, the ports are reset to 3306 and 22, and the row is updated.
	 */
	public void editDialogServer(final Server server) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();

		alertDialog.setTitle(getResources().getString(R.string.add_new_server));
		View myview = inflater.inflate(R.layout.dialog_edit_server, null);
		alertDialog.setView(myview);

		final EditText addServername = (EditText) myview
				.findViewById(R.id.addServername);
		final EditText addHostname = (EditText) myview
				.findViewById(R.id.addHostname);
		final EditText addMySQLUsername = (EditText) myview
				.findViewById(R.id.addMySQLUsername);
		final EditText addMySQLPassword = (EditText) myview
				.findViewById(R.id.addMySQLPassword);
		final EditText addSSHUsername = (EditText) myview
				.findViewById(R.id.addSSHUsername);
		final EditText addSSHPassword = (EditText) myview
				.findViewById(R.id.addSSHPassword);

		addServername.setText(server.getServername());
		addHostname.setText(server.getHostname());
		addMySQLUsername.setText(server.getMysqlUsername());
		// If decryption throws, the trace is printed and the password field is not filled.
		try {
			addMySQLPassword.setText(AESHelper.decrypt(seed,
					server.getMysqlPassword()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		addSSHUsername.setText(server.getSSHUser());
		try {
			addSSHPassword.setText(AESHelper
					.decrypt(seed, server.getSSHPass()));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		alertDialog.setPositiveButton(
				getResources().getString(R.string.positive_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						servername = addServername.getText().toString();
						hostname = addHostname.getText().toString();
						mysqlport = "3306";
						mysqluser = addMySQLUsername.getText().toString();
						try {
							mysqlpass = AESHelper.encrypt(seed,
									addMySQLPassword.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						sshuser = addSSHUsername.getText().toString();
						try {
							sshpass = AESHelper.encrypt(seed, addSSHPassword
									.getText().toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						sshport = "22";
						tmpServer = datasource.updateServer(server, servername,
								hostname, mysqlport, mysqluser, mysqlpass,
								sshport, sshuser, sshpass);
						// The list entry is swapped by removing the original object passed in and
						// adding the one that updateServer returned.
						adapter.remove(server);
						adapter.add(tmpServer);
					}

				});

		alertDialog.setNegativeButton(
				getResources().getString(R.string.negative_button),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});

		alertDialog.show();
	}
}
