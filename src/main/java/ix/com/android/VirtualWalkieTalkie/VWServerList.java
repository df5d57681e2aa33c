package ix.com.android.VirtualWalkieTalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Lists the saved servers, one "host:port" row each, kept in the app's shared preferences. A
 * tapped row goes back to the options screen as the extras mServerIP and mServerPort.
 */
public class VWServerList extends Activity implements AdapterView.OnItemClickListener {

	private final static int MENU_ADD_SERVER = 1;
	// the saved servers, one "host:port" a line
	private final static String PREF_SERVERS = "servers";

	private int mDefaultPort;
	private ArrayAdapter<String> mServers;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serverlist);

		mDefaultPort = getIntent().getIntExtra("mDefaultPort", VirtualWalkieTalkie.mServerPort);
		mServers = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (String server : getServerPreferences().getString(PREF_SERVERS, "").split("\n")) {
			if (server.length() > 0) {
				mServers.add(server);
			}
		}
		ListView list = (ListView) findViewById(R.id.ListView91);
		list.setAdapter(mServers);
		list.setOnItemClickListener(this);
	}

	private SharedPreferences getServerPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD_SERVER, 0, "Add server");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD_SERVER) {
			showAddServer();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showAddServer() {
		View view = getLayoutInflater().inflate(R.layout.addserver, null);
		final EditText host = (EditText) view.findViewById(R.id.EditText01);
		final EditText port = (EditText) view.findViewById(R.id.EditText02);
		port.setText(String.valueOf(mDefaultPort));
		new AlertDialog.Builder(this).setTitle("Add server").setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addServer(host.getText().toString().trim(), port.getText().toString());
					}
				}).setNegativeButton("Cancel", null).show();
	}

	private void addServer(String aHost, String aPort) {
		if (aHost.length() < 1) {
			return;
		}
		int port = mDefaultPort;
		try {
			port = Integer.parseInt(aPort.trim());
		} catch (NumberFormatException e) {
			// keeps the default port
		}
		mServers.add(aHost + ":" + port);
		StringBuilder servers = new StringBuilder();
		for (int i = 0; i < mServers.getCount(); i++) {
			servers.append(mServers.getItem(i)).append('\n');
		}
		getServerPreferences().edit().putString(PREF_SERVERS, servers.toString()).commit();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String server = mServers.getItem(position);
		int colon = server.lastIndexOf(':');
		Intent intent = new Intent();
		intent.putExtra("mServerIP", server.substring(0, colon));
		intent.putExtra("mServerPort", Integer.parseInt(server.substring(colon + 1)));
		setResult(RESULT_OK, intent);
		finish();
	}
}
