package ix.com.WalkieTalkieServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * One accepted socket of the server. Its first line is the handshake, "G###channel###nick" for a
 * general connection or "C###channel###nick" for a channel connection, answered by "OK###id" or
 * "ERROR###reason". A channel connection then relays raw PCM to the other channel connections on
 * its channel, one talker at a time. A general connection writes "nick of the last sender###1 or
 * 0" for its channel every 500 ms.
 */
public class ConnectionThread extends Thread {

	private static final int STATUS_INTERVAL = 500; // ms between status lines, also the read timeout

	public boolean mIsRemoved = false;
	public boolean mHandshakeDone = false;
	public long mConnectionEstablishedTime = System.currentTimeMillis();

	private Socket mSocket;
	private OutputStream mOut;
	private long mConnectionID = 0;
	private boolean mGeneral = false;
	private int mChannel = 0;
	private String mNick = "";

	public ConnectionThread(Socket aSocket) {
		mSocket = aSocket;
	}

	public void setConnectionId(long aID) {
		mConnectionID = aID;
	}

	public long getConnectionID() {
		return mConnectionID;
	}

	public boolean isRemoved() {
		return mIsRemoved;
	}

	public void closeConnection() throws IOException {
		mSocket.close();
	}

	@Override
	public void run() {
		try {
			InputStream in = mSocket.getInputStream();
			mOut = mSocket.getOutputStream();
			if (handshake(readLine(in))) {
				serve(in);
			}
		} catch (IOException e) {
			// the stream broke, the connection ends
		} finally {
			mIsRemoved = true;
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Reads one UTF-8 line ended by '\n' byte by byte, so that nothing after it is taken from the
	 * stream. Returns null at the end of the stream.
	 */
	public static String readLine(InputStream aIn) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = aIn.read()) != '\n') {
			if (b < 0) {
				return null;
			}
			line.write(b);
		}
		return line.toString("UTF-8");
	}

	private boolean handshake(String aLine) throws IOException {
		if (aLine == null) {
			return false;
		}
		String[] parts = aLine.split("###", 3);
		String error = null;
		if (!parts[0].equals("G") && !parts[0].equals("C")) {
			error = "Unknown connection type";
		} else {
			try {
				mChannel = Integer.parseInt(parts[1]);
			} catch (RuntimeException e) {
				// no channel, or not a number
				mChannel = 0;
			}
			if (mChannel < 1 || mChannel > WalkieTalkieServerThread.mMaxChannels) {
				error = "Invalid channel";
			}
		}
		if (error != null) {
			send("ERROR###" + error + "\n");
			return false;
		}
		mGeneral = parts[0].equals("G");
		mNick = parts.length > 2 ? parts[2] : "";
		send("OK###" + mConnectionID + "\n");
		mHandshakeDone = true;
		return true;
	}

	/**
	 * Reads with a timeout, so that a stopped server is noticed and a general connection writes
	 * its status line on time.
	 */
	private void serve(InputStream aIn) throws IOException {
		mSocket.setSoTimeout(STATUS_INTERVAL);
		byte[] buffer = new byte[4096];
		long nextStatus = 0;
		while (WalkieTalkieServerThread.isListening()) {
			try {
				int read = aIn.read(buffer);
				if (read < 0) {
					return;
				}
				if (!mGeneral) {
					relay(buffer, read);
				}
			} catch (SocketTimeoutException e) {
				// nothing came in
			}
			if (mGeneral && System.currentTimeMillis() >= nextStatus) {
				send(statusLine());
				nextStatus = System.currentTimeMillis() + STATUS_INTERVAL;
			}
		}
	}

	private void relay(byte[] aBuffer, int aLength) {
		synchronized (WalkieTalkieServerThread.class) {
			if (WalkieTalkieServerThread.isChannelActive(mChannel)
					&& WalkieTalkieServerThread.getLastSenderID(mChannel) != mConnectionID) {
				// another talker holds the channel
				return;
			}
			WalkieTalkieServerThread.setLastSenderID(mChannel, mConnectionID);
			WalkieTalkieServerThread.setChannelActive(mChannel, true);
		}
		for (ConnectionThread con : connections()) {
			if (con != this && !con.mGeneral && con.mHandshakeDone && !con.mIsRemoved
					&& con.mChannel == mChannel) {
				try {
					con.send(aBuffer, aLength);
				} catch (IOException e) {
					con.mIsRemoved = true;
				}
			}
		}
	}

	private String statusLine() {
		long lastSender = WalkieTalkieServerThread.getLastSenderID(mChannel);
		String nick = "";
		for (ConnectionThread con : connections()) {
			if (lastSender != 0 && con.mConnectionID == lastSender) {
				nick = con.mNick;
			}
		}
		return nick + "###" + (WalkieTalkieServerThread.isChannelActive(mChannel) ? "1" : "0") + "\n";
	}

	// a copy, as the server and its cleaners change the list meanwhile
	private static ConnectionThread[] connections() {
		return WalkieTalkieServerThread.getConnections().toArray(new ConnectionThread[0]);
	}

	private void send(String aLine) throws IOException {
		byte[] bytes = aLine.getBytes("UTF-8");
		send(bytes, bytes.length);
	}

	private synchronized void send(byte[] aBytes, int aLength) throws IOException {
		mOut.write(aBytes, 0, aLength);
		mOut.flush();
	}
}
