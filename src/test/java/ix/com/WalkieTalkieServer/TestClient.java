package ix.com.WalkieTalkieServer;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

/**
 * One connection to the relay server, as a client opens it, for the tests.
 */
public class TestClient {

	public final Socket socket;
	public final String reply;

	/** Connects and, unless the handshake is null, sends it and reads the server's answer. */
	public TestClient(int port, String handshake) throws IOException {
		socket = new Socket("localhost", port);
		socket.setSoTimeout(300);
		if (handshake != null) {
			send((handshake + "\n").getBytes("UTF-8"));
			reply = readLine();
		} else {
			reply = null;
		}
	}

	public void send(byte[] bytes) throws IOException {
		socket.getOutputStream().write(bytes);
	}

	public String readLine() throws IOException {
		socket.setSoTimeout(5000);
		try {
			return ConnectionThread.readLine(socket.getInputStream());
		} finally {
			socket.setSoTimeout(300);
		}
	}

	/** What one read brings within 300 ms: nothing when nothing came. */
	public byte[] receive() throws IOException {
		byte[] buffer = new byte[65536];
		try {
			int read = socket.getInputStream().read(buffer);
			return Arrays.copyOf(buffer, Math.max(read, 0));
		} catch (SocketTimeoutException e) {
			return new byte[0];
		}
	}

	/** Polls the condition for up to 15 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(10);
		}
	}
}
