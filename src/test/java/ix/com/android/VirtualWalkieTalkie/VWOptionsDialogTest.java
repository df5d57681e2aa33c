package ix.com.android.VirtualWalkieTalkie;

import static ix.com.android.VirtualWalkieTalkie.ScreenSupport.accepts;
import static ix.com.android.VirtualWalkieTalkie.ScreenSupport.color;
import static ix.com.android.VirtualWalkieTalkie.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ix.com.WalkieTalkieServer.TestClient;
import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VWOptionsDialogTest {

	private VWOptionsDialog options;

	@Before
	public void openOptions() {
		options = Robolectric.buildActivity(VWOptionsDialog.class, new Intent()).setup().get();
	}

	@After
	public void stopServer() {
		if (options.findViewById(R.id.Button02).isEnabled()) {
			click(R.id.Button02);
		}
	}

	private void click(int id) {
		options.findViewById(id).performClick();
	}

	private void type(int id, String text) {
		((EditText) options.findViewById(id)).setText(text);
	}

	private int startServer() throws Exception {
		final int port = ScreenSupport.freePort();
		type(R.id.EditText02, String.valueOf(port));
		click(R.id.Button01);
		waitFor(() -> accepts(port));
		return port;
	}

	@Test
	public void okHandsBackAllSettings() {
		type(R.id.EditText01, "walkie.example");
		type(R.id.EditText02, "no port");
		((CheckBox) options.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) options.findViewById(R.id.CheckBox02)).setChecked(false);
		((CheckBox) options.findViewById(R.id.CheckBox03)).setChecked(true);
		((Spinner) options.findViewById(R.id.Spinner01)).setSelection(2);
		for (String nick : new String[] { "", "ERROR 7", "a###b" }) {
			type(R.id.EditText03, nick);
			click(R.id.Button03);
			assertEquals("none", shadowOf(options).getResultIntent().getStringExtra("mNick"));
		}
		type(R.id.EditText03, "kim");
		click(R.id.Button03);

		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		Intent result = shadowOf(options).getResultIntent();
		assertEquals("kim", result.getStringExtra("mNick"));
		assertEquals("walkie.example", result.getStringExtra("mServerIP"));
		assertEquals(8575, result.getIntExtra("mServerPort", 0));
		assertTrue(result.getBooleanExtra("mLocalBeep", false));
		assertFalse(result.getBooleanExtra("mSendBeep", true));
		assertTrue(result.getBooleanExtra("mWakeLock", false));
		assertEquals(2, result.getIntExtra("mRogerBeepType", 0));
		assertTrue(options.isFinishing());
	}

	@Test
	public void cancelReturnsCanceled() {
		click(R.id.Button04);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());
		assertTrue(options.isFinishing());
	}

	@Test
	public void serverStartsStopsAndStartsAgain() throws Exception {
		int port = startServer();
		assertEquals(Color.GREEN, color(options.findViewById(R.id.ImageView01)));

		click(R.id.Button02);
		assertEquals(Color.RED, color(options.findViewById(R.id.ImageView01)));
		// the port is free at once
		new ServerSocket(port).close();

		click(R.id.Button01);
		waitFor(() -> accepts(port));
	}

	@Test
	public void serverInfoShowsPortUsersAndAddresses() throws Exception {
		int port = startServer();
		TestClient general = new TestClient(port, "G###1###ann");
		TestClient channel = new TestClient(port, "C###1###ann");
		waitFor(() -> WalkieTalkieServerThread.getConnections().size() == 2);

		click(R.id.Button06);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
		System.out.println(message);
		assertTrue(message, message.contains("Server running on port: " + port + "\n"));
		assertTrue(message, message.contains("Connected Users: 1/500\n"));
		assertTrue(message, message.contains("Local IP: " + VWOptionsDialog.getMyLocalIP() + "\n"));
		Matcher internet = Pattern.compile("Internet IP: (unknown|[0-9a-fA-F.:]+)\n").matcher(message);
		assertTrue(message, internet.find());

		info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) options.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Virtual Walkie Talkie-Host: " + internet.group(1) + " Port: " + port, clipboard.getText().toString());
		general.socket.close();
		channel.socket.close();
	}
}
