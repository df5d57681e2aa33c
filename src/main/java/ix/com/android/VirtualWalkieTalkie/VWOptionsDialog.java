/*
 * Holds the options screen, where the user edits connection and beep settings and starts or stops
 * a local walkie-talkie server. Settings are kept in static fields seeded from
 * VirtualWalkieTalkie. They are copied into the views by updateDisplay and read back from them
 * when OK is pressed, and OK returns them as extras on the launching intent. The server thread and
 * its running flag are static, so a server started here is still seen as running the next time the
 * screen opens. updateServerDisplay keeps the buttons, the status image and the surface colour in
 * step with that flag. It is called from creation, clicks, focus changes, user interaction and
 * surface callbacks.
 */
package ix.com.android.VirtualWalkieTalkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VWOptionsDialog extends Activity implements SurfaceHolder.Callback, android.view.View.OnClickListener {

	// server specific
	private static WalkieTalkieServerThread mServer = null;
	/**
	 * Static so the flag outlives this activity instance and matches the static server thread.
	 */
	private static boolean mServerRunning = false;
	private SurfaceHolder mServerViewHolder;
	/**
	 * Settings start from VirtualWalkieTalkie's statics when the class loads and then keep the
	 * values chosen by the last OK, while onCreate refreshes only port and IP.
	 */
	private static int mServerPort = VirtualWalkieTalkie.mServerPort;
	private static int mOldServerPort = mServerPort;
	private static String mServerIP = VirtualWalkieTalkie.mServerIP;
	private static String mNick = VirtualWalkieTalkie.mNick;
	private static boolean mLocalBeep = VirtualWalkieTalkie.mLocalBeep;
	private static boolean mSendBeep = VirtualWalkieTalkie.mSendBeep;
	private static boolean mWakeLock = VirtualWalkieTalkie.mWakeLock;
	private static int mRogerBeepType = VirtualWalkieTalkie.mRogerBeepType;
	private Paint mBrush;
	/**
	 * Request code for the server list activity; onActivityResult acts only on this code.
	 */
	private final static int SERVER_AVAILABLE_RESULT = 1;
	/**
	 * Port the server was actually started on, kept apart from the edited port so the server list
	 * and info dialog show the live port even after the field changes.
	 */
	private static int mRunningServerPort  = mServerPort;
	/**
	 * Filled by a background thread before the info dialog and the clipboard copy read it;
	 * "unknown" until a lookup succeeds.
	 */
	private static String mIpInternet = "unknown";

	
	// Views and Layouts
	static SurfaceView mServerView;
	private static ImageView mServerStatusImageView;
	static EditText mHostText;
	static EditText mHostPortText;
	static EditText mCallsignText;
	private static CheckBox mCheckBoxLocalBeep;
	private static CheckBox mCheckBoxSendBeep;
	private static CheckBox mCheckBoxWakeLock;
	private static Spinner mSpinnerRogerBeepType;
	static Button mServerStartButton;
	static Button mServerStopButton;
	static Button mServerInfoButton;
	private static Button mServerListButton;
	static Button mOK;
	static Button mCancel;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Host and port are reloaded from the main activity on every creation, so a saved value
		// there wins over one kept here.
		mServerPort = VirtualWalkieTalkie.mServerPort;
		mServerIP = VirtualWalkieTalkie.mServerIP;

		// Hardware volume keys then adjust the music stream, which is the stream VWPlayThread
		// plays on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// view layout
		setContentView(R.layout.options);

		// initialize objects and views
		init();

		// fill in current options
		updateDisplay();
		
		// Must follow init, because it uses the buttons, image and surface holder that init looks
		// up.
		updateServerDisplay();
	}

	private void init() {

		mServerView = (SurfaceView) findViewById(R.id.SurfaceView01);
		// Registering this activity as holder callback makes surface creation and resize redraw
		// the status colour.
		mServerViewHolder = mServerView.getHolder();
		mServerViewHolder
				.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		mServerViewHolder.addCallback(this);
		mBrush = new Paint();

		mServerStatusImageView = (ImageView) findViewById(R.id.ImageView01);
		mServerStartButton = (Button) findViewById(R.id.Button01);
		mServerStartButton.setOnClickListener(this);
		mServerStopButton = (Button) findViewById(R.id.Button02);
		mServerStopButton.setOnClickListener(this);
		mServerListButton = (Button)findViewById(R.id.Button05);
		mServerListButton.setOnClickListener(this);
		mOK = (Button) findViewById(R.id.Button03);
		mOK.setOnClickListener(this);
		mCancel = (Button) findViewById(R.id.Button04);
		mCancel.setOnClickListener(this);
		mServerInfoButton = (Button)findViewById(R.id.Button06);
		mServerInfoButton.setOnClickListener(this);

		mHostText = (EditText) findViewById(R.id.EditText01);
		mHostPortText = (EditText) findViewById(R.id.EditText02);
		mCallsignText = (EditText) findViewById(R.id.EditText03);
		mCheckBoxLocalBeep = (CheckBox) findViewById(R.id.CheckBox01);
		mCheckBoxSendBeep = (CheckBox) findViewById(R.id.CheckBox02);
		mCheckBoxWakeLock = (CheckBox) findViewById(R.id.CheckBox03);
		mSpinnerRogerBeepType = (Spinner) findViewById(R.id.Spinner01);
		// Spinner positions index the rogerbeeps array, and the stored beep type is that position.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
		        R.array.rogerbeeps, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerRogerBeepType.setAdapter(adapter);
	}
		
	private void updateDisplay () {
		mHostText.setText(mServerIP);
		mHostPortText.setText(String.valueOf(mServerPort));
		mCallsignText.setText(mNick);
		mCheckBoxLocalBeep.setChecked(mLocalBeep);
		mCheckBoxSendBeep.setChecked(mSendBeep);
		mCheckBoxWakeLock.setChecked(mWakeLock);
		mSpinnerRogerBeepType.setSelection(mRogerBeepType);
	}

	private void updateServerDisplay() {
		// Start is enabled only while stopped, and stop and info only while running, so each click
		// branch below also checks the flag.
		if (mServerRunning) {
			mServerInfoButton.setEnabled(true);
			mServerStartButton.setEnabled(false);
			mServerStopButton.setEnabled(true);
			mServerStatusImageView.setBackgroundColor(Color.GREEN);
		} else {
			mServerInfoButton.setEnabled(false);
			mServerStartButton.setEnabled(true);
			mServerStopButton.setEnabled(false);
			mServerStatusImageView.setBackgroundColor(Color.RED);
		}
		updateServerView(mServerRunning);
	}

	public void onClick(View v) {
		// Each branch tests the button id and, for server buttons, the running state, so a stale
		// click on a disabled action does nothing.
		if (v.getId() == R.id.Button01 && !mServerRunning) {
			mServerRunning = true;
			mServer = new WalkieTalkieServerThread();
			try {
				// The port field doubles as the listening port; a non-numeric entry such as "abc"
				// falls back to the main activity's port.
				mOldServerPort = Integer.parseInt(mHostPortText.getText()
						.toString());
			} catch (NumberFormatException e) {
				mOldServerPort = VirtualWalkieTalkie.mServerPort;
			}
			// The port must be set before start so the thread binds to it.
			mServer.setPort(mOldServerPort);
			// register server port for update on server view
			mRunningServerPort = mOldServerPort;
			mServer.start();
			updateServerDisplay();
		} else if (v.getId() == R.id.Button02 && mServerRunning) {
			mServerRunning = false;
			if (mServer != null) {
				// The thread is asked to stop and the reference dropped, so the next start creates
				// a fresh thread.
				mServer.requestStopAndQuit();
				mServer = null;
			}
			updateServerDisplay();
		}

		else if (v.getId() == R.id.Button06 && mServerRunning) {
			// The internet address is fetched off the UI thread, then the dialog shows on it.
			new Thread() {
				public void run() {
					mIpInternet = getMyIP();
					runOnUiThread(new Runnable() {
						public void run() {
							showServerInfo();
						}
					});
				}
			}.start();
		}
		
		else if (v.getId() == R.id.Button03) {
			Intent intent = getIntent();			
			mServerIP = mHostText.getText().toString();
			// Default used when the port field does not parse; any parse exception is swallowed
			// and 8575 stays.
			mServerPort = 8575;
			try {
				mServerPort = Integer.parseInt(mHostPortText.getText().toString());
			} catch (Exception e) {
				// do nothing
			}
			mNick = mCallsignText.getText().toString();
			// Empty callsigns, ones starting with "ERROR" and ones containing "###" all become
			// "none"; for example "###bob" is stored as "none".
			if (mNick.length() < 1 || mNick.startsWith("ERROR") || mNick.contains("###")) {
				mNick = "none";
			}
			mLocalBeep = mCheckBoxLocalBeep.isChecked();
			mSendBeep = mCheckBoxSendBeep.isChecked();
			mWakeLock = mCheckBoxWakeLock.isChecked();
			mRogerBeepType = mSpinnerRogerBeepType.getSelectedItemPosition();
			
			// The caller receives every setting through these extra keys on the same intent that
			// launched this screen.
			intent.putExtra("mServerIP", mServerIP );
			intent.putExtra("mServerPort", mServerPort );
			intent.putExtra("mNick", mNick);
			intent.putExtra("mLocalBeep", mLocalBeep);
			intent.putExtra("mSendBeep", mSendBeep);
			intent.putExtra("mRogerBeepType", mRogerBeepType);
			intent.putExtra("mWakeLock", mWakeLock);
			setResult(RESULT_OK, intent);
			finish();		 
		}

		else if (v.getId() == R.id.Button04) {
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();		 
		} else if (v.getId() == R.id.Button05) {
			Intent intent = new Intent();
			intent.setClassName("ix.com.android.VirtualWalkieTalkie","ix.com.android.VirtualWalkieTalkie.VWServerList");
			// The server list gets the live server port as its default and reports back through
			// onActivityResult.
			intent.putExtra("mDefaultPort", mRunningServerPort);
			startActivityForResult(intent,SERVER_AVAILABLE_RESULT);
		}
	}

	private void updateServerView(boolean aServerRunning) {
		Canvas c = null;
		try {
			// lockCanvas gives null while the surface is not ready, as after surfaceDestroyed;
			// drawing is then skipped.
			c = mServerViewHolder.lockCanvas();

			if (c != null) {
				int canvasWidth = c.getWidth();
				int canvasHeight = c.getHeight();

				// background
				mBrush.setColor(Color.BLACK);
				// Black is painted first and then the whole area is painted over in green when
				// running or red when stopped.
				c.drawRect(0, 0, canvasWidth, canvasHeight, mBrush);

				// server state
				if (aServerRunning) {
					mBrush.setColor(Color.argb(255, 0, 255, 0));
					c.drawRect(0, 0, canvasWidth, canvasHeight, mBrush);
				} else {
					mBrush.setColor(Color.argb(255, 255, 0, 0));
					c.drawRect(0, 0, canvasWidth, canvasHeight, mBrush);
				}
			}
		} finally {
			if (c != null) {
				// Unlocking sits in finally so a locked canvas is always posted, even if drawing
				// throws.
				mServerViewHolder.unlockCanvasAndPost(c);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case (SERVER_AVAILABLE_RESULT):
			// A cancelled server list leaves host and port unchanged; a missing port extra keeps
			// the current port.
			if (resultCode != RESULT_CANCELED) {
				mServerIP = data.getStringExtra("mServerIP");
				mServerPort = data.getIntExtra("mServerPort", mServerPort);
				updateDisplay();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onUserInteraction() {
		// Each touch or key press re-syncs the controls with the static running flag.
		updateServerDisplay();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Regaining focus, for example on return from the server list or the info dialog,
		// refreshes the status.
		if (hasFocus)
			updateServerDisplay();

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		updateServerDisplay();

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		updateServerDisplay();

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		updateServerDisplay();
	}
	
	// shows port, user count and addresses of the running server
	public void showServerInfo () {
		try {
			// The neutral button copies the internet address and the live port, then the dialog
			// closes as usual.
			DialogInterface.OnClickListener copyCPButtonListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
					clipboard.setText("Virtual Walkie Talkie-Host: "+mIpInternet+ " Port: " +mRunningServerPort);
				}
			};
			
			AlertDialog infoDialog;
			infoDialog = new AlertDialog.Builder(this).create();
			infoDialog.setTitle("Server Info");
			infoDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Copy address to clipboard & close", copyCPButtonListener);
			String iplan = getMyLocalIP();
			// Counts are read from the static server thread at the moment the dialog is built.
			String usercount = String.valueOf(mServer.getUserCount());
			String usermaxcount = String.valueOf(mServer.getUserMaxCount());
			infoDialog.setMessage("Server running on port: " + mRunningServerPort + 
					"\nConnected Users: " + usercount + "/" + usermaxcount +
					"\nLocal IP: " + iplan +
					"\nInternet IP: " + mIpInternet +
					"\n\nDo not forget port forwarding in your router if you want others to be able to connect to your phone from the internet.\n");
			infoDialog.show();
			
		} catch (Exception e) {
			// Any exception while building the dialog is printed and no dialog is shown.
			e.printStackTrace();
		}
	}
	
	public static String getMyLocalIP() {
		try {
			// Interfaces and their addresses are walked in enumeration order; the first
			// non-loopback address found is returned, which may be IPv4 or IPv6.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			ex.printStackTrace();
		}
		// Returned when no interface has a non-loopback address or the enumeration throws
		// SocketException.
		return "unknown";
	}

	/**
	 * Blocking HTTP lookup of the public address; it must run off the UI thread, as onClick does.
	 */
	public static String getMyIP() {
		String ret = "unknown";
        HttpClient httpClient = new DefaultHttpClient();
        String SERVICE_ENDPOINT = "http://www.ipcheck.example/whatismyip.php";
        HttpGet request = new HttpGet(SERVICE_ENDPOINT);
        HttpResponse response = null;
		try {
			response = httpClient.execute(request);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // Status stays 0 when the request failed, which sends control to the non-OK branch.
        int status = 0;
        try {
	        status = response.getStatusLine().getStatusCode();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        if (status != HttpStatus.SC_OK) {
            // On a non-OK status the body is read only to consume it, and ret stays "unknown".
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            try {
				response.getEntity().writeTo(ostream);
	            // assume failure
			} catch (Exception e) {
				e.printStackTrace();
			}
        } else {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            try {
				response.getEntity().writeTo(ostream);
				// The body is accepted only if a dot appears after its first character; a body
				// such as ".x" or one with no dot leaves "unknown".
				if (ostream.toString().indexOf(".")>0) {
					ret = ostream.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
            try {
    			ostream.close();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }
        // The connection manager is shut down on every path, so each call uses its own client.
        httpClient.getConnectionManager().shutdown();
		return ret;
 	}
	
}
