/*
 * End-to-end tests run the main walkie-talkie screen against a real WalkieTalkieServerThread on a
 * free local port, with TestClient sockets acting as other users on a channel. The app's settings
 * are static fields on VirtualWalkieTalkie, so each test sets them before the activity starts.
 * Robolectric's audio shadows stand in for the speaker and microphone. Networking and audio run on
 * other threads, so results are polled with waitFor instead of being read at once. After each test
 * the activity, the client sockets and the server are all shut down, and the fake microphone
 * source is cleared.
 */
package ix.com.android.VirtualWalkieTalkie;

import static ix.com.android.VirtualWalkieTalkie.ScreenSupport.color;
import static ix.com.android.VirtualWalkieTalkie.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ix.com.WalkieTalkieServer.TestClient;
import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class VirtualWalkieTalkieTest {

	private WalkieTalkieServerThread server;
	private ActivityController<VirtualWalkieTalkie> controller;
	private VirtualWalkieTalkie app;
	/**
	 * Every client opened through connect is kept here so stopAll can close its socket.
	 */
	private final List<TestClient> clients = new ArrayList<TestClient>();

	@Before
	public void startServer() throws Exception {
		// These statics outlive a test, so every value a test may change, such as mSendBeep, is
		// reset here first.
		VirtualWalkieTalkie.mServerIP = "localhost";
		VirtualWalkieTalkie.mServerPort = ScreenSupport.freePort();
		VirtualWalkieTalkie.mNick = "app";
		VirtualWalkieTalkie.mSendBeep = false;
		VirtualWalkieTalkie.mLocalBeep = false;
		server = ScreenSupport.startServer(VirtualWalkieTalkie.mServerPort);
	}

	@After
	public void stopAll() throws IOException {
		// Null when no app was started, or when a test already destroyed it itself.
		if (controller != null) {
			controller.destroy();
		}
		for (TestClient client : clients) {
			client.socket.close();
		}
		server.requestStopAndQuit();
		// Removes a microphone source a test may have installed, so it cannot feed later tests.
		ShadowAudioRecord.clearSource();
	}

	private void startApp() {
		controller = Robolectric.buildActivity(VirtualWalkieTalkie.class).setup();
		app = controller.get();
	}

	private String status() {
		return ((TextView) app.findViewById(R.id.TextView05)).getText().toString();
	}

	private TestClient connect(String handshake) throws IOException {
		TestClient client = new TestClient(VirtualWalkieTalkie.mServerPort, handshake);
		clients.add(client);
		return client;
	}

	@Test
	public void playsWhatTheChannelBringsAndShowsWhoTalks() throws Exception {
		// Written by the audio listener while the test thread reads it, so it needs a list that is
		// safe for concurrent use.
		final List<byte[]> played = new CopyOnWriteArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		startApp();
		waitFor(() -> status().equals("Channel 1 - connected"));
		assertEquals(Color.GREEN, color(app.findViewById(R.id.ImageView01)));
		// One-element array so the anonymous listener can update a value the lambda below reads.
		final int[] highest = { 0 };
		((SeekBar) app.findViewById(R.id.SeekBar01)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				highest[0] = Math.max(highest[0], progress);
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});

		final TestClient bob = connect("C###1###bob");
		// Odd-indexed bytes alternate between 0x40 and 0xc0 while even ones stay zero, which gives
		// a nonzero signal.
		final byte[] tone = new byte[1024];
		for (int i = 1; i < tone.length; i += 2) {
			tone[i] = (byte) (i % 4 == 1 ? 0x40 : 0xc0);
		}
		// Bob sends again on every poll, so the check does not depend on one packet arriving after
		// the app joined.
		waitFor(() -> {
			bob.send(tone);
			return !played.isEmpty() && highest[0] > 0 && status().equals("Channel 1 - connected - bob talks");
		});
		assertEquals(Color.RED, color(app.findViewById(R.id.ImageView01)));
		// tone[1] is 0x40 because 1 % 4 == 1, so the first played buffer starts with bob's data
		// unchanged.
		assertEquals(0x40, played.get(0)[1]);
	}

	@Test
	public void heldTalkSendsTheMicrophoneThenTheRogerBeep() throws Exception {
		VirtualWalkieTalkie.mSendBeep = true;
		// The test expects this type to end a transmission with the raw resource roger_beep_pcm_3.
		VirtualWalkieTalkie.mRogerBeepType = 2;
		// Fake microphone that fills every read with 7s.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
				try {
					// a microphone's pace
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
		startApp();
		final TestClient bob = connect("C###1###bob");
		waitFor(() -> status().equals("Channel 1 - connected"));

		final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		// Pressing the talk button starts sending; the wait lasts until bob has received
		// something.
		app.findViewById(R.id.Button01).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> {
			heard.write(bob.receive());
			return heard.size() > 0;
		});
		app.findViewById(R.id.Button01).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		final byte[] beep = app.getResources().openRawResource(R.raw.roger_beep_pcm_3).readAllBytes();
		waitFor(() -> {
			heard.write(bob.receive());
			byte[] all = heard.toByteArray();
			// Done only when more than the beep has arrived and the stream ends with exactly the
			// beep bytes.
			return all.length > beep.length && Arrays.equals(beep, Arrays.copyOfRange(all, all.length - beep.length, all.length));
		});
		// The first byte is microphone data, so the recording came before the beep.
		assertEquals(7, heard.toByteArray()[0]);
	}

	@Test
	public void optionsResultLandsInTheSettings() throws Exception {
		startApp();
		app.findViewById(R.id.Button02).performClick();
		Intent started = shadowOf(app).getNextStartedActivityForResult().intent;
		assertEquals(VWOptionsDialog.class.getName(), started.getComponent().getClassName());

		VWOptionsDialog options = Robolectric.buildActivity(VWOptionsDialog.class, started).setup().get();
		((EditText) options.findViewById(R.id.EditText03)).setText("kim");
		((CheckBox) options.findViewById(R.id.CheckBox01)).setChecked(true);
		((CheckBox) options.findViewById(R.id.CheckBox02)).setChecked(true);
		((CheckBox) options.findViewById(R.id.CheckBox03)).setChecked(true);
		((Spinner) options.findViewById(R.id.Spinner01)).setSelection(3);
		options.findViewById(R.id.Button03).performClick();
		// Passes the options screen's result back to the main screen, as happens when it finishes.
		shadowOf(app).receiveResult(started, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());

		// The IP was not edited, so it keeps its earlier value.
		assertEquals("localhost", VirtualWalkieTalkie.mServerIP);
		assertEquals("kim", VirtualWalkieTalkie.mNick);
		assertTrue(VirtualWalkieTalkie.mLocalBeep && VirtualWalkieTalkie.mSendBeep && VirtualWalkieTalkie.mWakeLock);
		assertEquals(3, VirtualWalkieTalkie.mRogerBeepType);
		// Turning on the wake-lock setting also sets the keep-screen-on window flag.
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waitFor(() -> status().equals("Channel 1 - connected"));

		// A cancelled result is ignored, even if it carries a nick.
		shadowOf(app).receiveResult(started, Activity.RESULT_CANCELED, new Intent().putExtra("mNick", "zed"));
		assertEquals("kim", VirtualWalkieTalkie.mNick);
	}

	@Test
	public void unreachableServerShowsNotConnected() throws Exception {
		// A second free port where the test starts no server, so the connection attempt fails.
		VirtualWalkieTalkie.mServerPort = ScreenSupport.freePort();
		startApp();
		waitFor(() -> status().equals("Channel 1 - not connected"));

		controller.destroy();
		controller = null;
		// the play thread ends with the screen, though nothing was queued
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VWPlayThread));
	}

	@Test
	public void channelButtonsMoveTheAppToTheOtherChannel() throws Exception {
		startApp();
		waitFor(() -> status().equals("Channel 1 - connected"));
		// This button leaves the status on channel 1, checked right away without waiting.
		app.findViewById(R.id.Button03).performClick();
		assertEquals("Channel 1 - connected", status());

		app.findViewById(R.id.Button04).performClick();
		waitFor(() -> status().equals("Channel 2 - connected"));
		// Bob joins channel 2, so his talk shows only if the app really moved there.
		final TestClient bob = connect("C###2###bob");
		waitFor(() -> {
			bob.send(new byte[] { 1, 2 });
			return status().equals("Channel 2 - connected - bob talks");
		});
	}
}
