package ix.com.android.VirtualWalkieTalkie;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import ix.com.WalkieTalkieServer.TestClient;
import ix.com.WalkieTalkieServer.WalkieTalkieServerThread;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

/**
 * Helpers for the screen tests under Robolectric.
 */
final class ScreenSupport {

	/** Polls the condition, running what the main looper has queued before each try. */
	static void waitFor(final Callable<Boolean> condition) throws Exception {
		TestClient.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return condition.call();
		});
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static boolean accepts(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static WalkieTalkieServerThread startServer(final int port) throws Exception {
		WalkieTalkieServerThread server = new WalkieTalkieServerThread();
		server.setPort(port);
		server.start();
		waitFor(() -> accepts(port));
		return server;
	}

	static int color(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}
}
