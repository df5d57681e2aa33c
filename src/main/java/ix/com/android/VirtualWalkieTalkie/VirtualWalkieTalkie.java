package ix.com.android.VirtualWalkieTalkie;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ix.com.WalkieTalkieServer.ConnectionThread;
import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The main screen: picks the channel, sends the microphone while Talk is held and plays what the
 * channel brings. It keeps two connections to the server, a general one that reports the
 * channel's status and a channel one that carries the audio.
 */
public class VirtualWalkieTalkie extends Activity implements View.OnClickListener, View.OnTouchListener {

	// settings, edited on the options screen
	public static String mServerIP = "localhost";
	public static int mServerPort = 8575;
	public static String mNick = "none";
	public static boolean mLocalBeep = false;
	public static boolean mSendBeep = false;
	public static boolean mWakeLock = false;
	public static int mRogerBeepType = 0;

	private final static int OPTIONS_RESULT = 1;
	final static int SAMPLING_RATE = 11025;
	// in the order of the roger beep types
	private final static int[] ROGER_BEEPS = { R.raw.roger_beep_pcm, R.raw.roger_beep_pcm_2,
			R.raw.roger_beep_pcm_3, R.raw.roger_beep_pcm_4 };

	private static SeekBar mLevelBar;
	private TextView mStatusText;
	private ImageView mChannelImageView;
	private VWPlayThread mPlayThread;
	private int mChannel = 1;
	// counts the connects, so that the threads of a replaced connection change nothing
	private int mConnection = 0;
	private Socket mGeneralSocket;
	private Socket mChannelSocket;
	private volatile boolean mTalking = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.main);

		mLevelBar = (SeekBar) findViewById(R.id.SeekBar01);
		mStatusText = (TextView) findViewById(R.id.TextView05);
		mChannelImageView = (ImageView) findViewById(R.id.ImageView01);
		findViewById(R.id.Button01).setOnTouchListener(this);
		findViewById(R.id.Button02).setOnClickListener(this);
		findViewById(R.id.Button03).setOnClickListener(this);
		findViewById(R.id.Button04).setOnClickListener(this);

		keepScreenOn();
		mPlayThread = new VWPlayThread();
		mPlayThread.start();
		connect();
	}

	@Override
	protected void onDestroy() {
		mTalking = false;
		disconnect();
		mPlayThread.requestStopAndQuit();
		super.onDestroy();
	}

	/**
	 * Shows the level that the play thread reports, on the UI thread.
	 */
	public static void setAmpMedium(final long aAmpMedium) {
		final SeekBar levelBar = mLevelBar;
		if (levelBar != null) {
			levelBar.post(new Runnable() {
				public void run() {
					levelBar.setProgress((int) aAmpMedium);
				}
			});
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.Button02) {
			startActivityForResult(new Intent(this, VWOptionsDialog.class), OPTIONS_RESULT);
		} else if (v.getId() == R.id.Button03 && mChannel > 1) {
			mChannel--;
			connect();
		} else if (v.getId() == R.id.Button04 && mChannel < WalkieTalkieServerThread.mMaxChannels) {
			mChannel++;
			connect();
		}
	}

	// Talk: the microphone is sent while the button is held
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && !mTalking) {
			mTalking = true;
			new Thread(new Runnable() {
				public void run() {
					talk();
				}
			}).start();
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mTalking = false;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == OPTIONS_RESULT && resultCode == RESULT_OK) {
			// the keys that VWOptionsDialog writes
			mServerIP = data.getStringExtra("mServerIP");
			mServerPort = data.getIntExtra("mServerPort", mServerPort);
			mNick = data.getStringExtra("mNick");
			mLocalBeep = data.getBooleanExtra("mLocalBeep", mLocalBeep);
			mSendBeep = data.getBooleanExtra("mSendBeep", mSendBeep);
			mRogerBeepType = data.getIntExtra("mRogerBeepType", mRogerBeepType);
			mWakeLock = data.getBooleanExtra("mWakeLock", mWakeLock);
			keepScreenOn();
			connect();
		}
	}

	private void keepScreenOn() {
		if (mWakeLock) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void talk() {
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLING_RATE,
				AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		byte[] buffer = new byte[bufferSize];
		recorder.startRecording();
		while (mTalking) {
			int read = recorder.read(buffer, 0, buffer.length);
			if (read > 0) {
				send(buffer, read);
			}
		}
		recorder.stop();
		recorder.release();

		if (mSendBeep || mLocalBeep) {
			byte[] beep = readRawResource(ROGER_BEEPS[mRogerBeepType]);
			if (mSendBeep) {
				send(beep, beep.length);
			}
			if (mLocalBeep) {
				mPlayThread.putBytesToPlay(beep, beep.length);
			}
		}
	}

	private void send(byte[] aBytes, int aLength) {
		Socket channel = mChannelSocket;
		if (channel != null) {
			try {
				channel.getOutputStream().write(aBytes, 0, aLength);
			} catch (IOException e) {
				// the general connection shows the end
			}
		}
	}

	private byte[] readRawResource(int aId) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			InputStream in = getResources().openRawResource(aId);
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes.toByteArray();
	}

	private void connect() {
		disconnect();
		final int connection = mConnection;
		final int channel = mChannel;
		showStatus(connection, "connecting", Color.GRAY);
		new Thread(new Runnable() {
			public void run() {
				listen(connection, channel);
			}
		}).start();
	}

	private synchronized void disconnect() {
		mConnection++;
		closeSocket(mGeneralSocket);
		closeSocket(mChannelSocket);
		mGeneralSocket = null;
		mChannelSocket = null;
	}

	/**
	 * Connects, then shows each status line of the general connection until it ends. The channel
	 * connection's audio goes to the play thread meanwhile.
	 */
	private void listen(int aConnection, int aChannel) {
		Socket general = null;
		Socket channel = null;
		String state = "not connected";
		try {
			general = new Socket(mServerIP, mServerPort);
			channel = new Socket(mServerIP, mServerPort);
			String reply = handshake(general, "G", aChannel);
			if (reply.startsWith("OK")) {
				reply = handshake(channel, "C", aChannel);
			}
			if (!reply.startsWith("OK")) {
				// ERROR###reason
				state = reply.substring(reply.indexOf("###") + 3);
				return;
			}
			synchronized (this) {
				if (aConnection != mConnection) {
					return;
				}
				mGeneralSocket = general;
				mChannelSocket = channel;
			}
			showStatus(aConnection, "connected", Color.GREEN);
			play(channel);

			InputStream in = general.getInputStream();
			String line;
			while ((line = ConnectionThread.readLine(in)) != null) {
				// nick of the last sender###1 while the channel is active
				String[] status = line.split("###", -1);
				if (status.length > 1 && status[1].equals("1")) {
					showStatus(aConnection, "connected - " + status[0] + " talks", Color.RED);
				} else {
					showStatus(aConnection, "connected", Color.GREEN);
				}
			}
		} catch (IOException e) {
			// not reached, or the connection broke
		} finally {
			closeSocket(general);
			closeSocket(channel);
			showStatus(aConnection, state, Color.GRAY);
		}
	}

	private String handshake(Socket aSocket, String aType, int aChannel) throws IOException {
		aSocket.getOutputStream().write((aType + "###" + aChannel + "###" + mNick + "\n").getBytes("UTF-8"));
		String reply = ConnectionThread.readLine(aSocket.getInputStream());
		if (reply == null) {
			throw new IOException("no answer");
		}
		return reply;
	}

	private void play(final Socket aChannel) {
		new Thread(new Runnable() {
			public void run() {
				byte[] buffer = new byte[4096];
				try {
					InputStream in = aChannel.getInputStream();
					int read;
					while ((read = in.read(buffer)) >= 0) {
						mPlayThread.putBytesToPlay(buffer, read);
					}
				} catch (IOException e) {
					// the general connection shows the end
				}
			}
		}).start();
	}

	// shows the state of a connection, unless a newer one has replaced it
	private void showStatus(final int aConnection, final String aState, final int aColor) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (aConnection == mConnection) {
					mStatusText.setText("Channel " + mChannel + " - " + aState);
					mChannelImageView.setBackgroundColor(aColor);
				}
			}
		});
	}

	private static void closeSocket(Socket aSocket) {
		if (aSocket != null) {
			try {
				aSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
