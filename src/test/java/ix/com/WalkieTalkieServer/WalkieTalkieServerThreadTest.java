package ix.com.WalkieTalkieServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class WalkieTalkieServerThreadTest {

	private static WalkieTalkieServerThread server;
	private static int port;
	private final List<TestClient> clients = new ArrayList<TestClient>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new WalkieTalkieServerThread();
		server.setPort(0);
		server.start();
		TestClient.waitFor(() -> server.mServerSocket != null && server.mServerSocket.isBound());
		port = server.mServerSocket.getLocalPort();
	}

	@AfterClass
	public static void stopServer() {
		server.requestStopAndQuit();
	}

	@After
	public void closeClients() throws IOException {
		for (TestClient client : clients) {
			client.socket.close();
		}
	}

	private TestClient connect(String handshake) throws IOException {
		TestClient client = new TestClient(port, handshake);
		clients.add(client);
		return client;
	}

	private static void assertEnds(TestClient client, int withinMs) throws IOException {
		client.socket.setSoTimeout(withinMs);
		try {
			assertEquals(-1, client.socket.getInputStream().read());
		} catch (SocketException e) {
			// reset by the server: ended too
		}
	}

	@Test
	public void handshakeIsAnsweredAndBadOnesAreRefused() throws Exception {
		TestClient general = connect("G###1###ann");
		TestClient channel = connect("C###" + WalkieTalkieServerThread.mMaxChannels + "###ann");
		assertTrue(general.reply, general.reply.matches("OK###[1-9][0-9]*"));
		assertTrue(channel.reply, channel.reply.matches("OK###[1-9][0-9]*"));

		for (String bad : new String[] { "X###1###ann", "C###0###ann", "G###" + (WalkieTalkieServerThread.mMaxChannels + 1) + "###ann", "C###one###ann" }) {
			TestClient refused = connect(bad);
			assertTrue(bad + " -> " + refused.reply, refused.reply.startsWith("ERROR###"));
			assertEnds(refused, 2000);
		}
	}

	@Test
	public void oneClientCountsAsOneUser() throws Exception {
		TestClient.waitFor(() -> WalkieTalkieServerThread.getConnections().isEmpty());
		connect("G###2###ann");
		connect("C###2###ann");
		TestClient.waitFor(() -> server.getUserCount() == 1);
	}

	@Test
	public void listKeepsEveryClientWhileOthersComeAndGo() throws Exception {
		TestClient.waitFor(() -> WalkieTalkieServerThread.getConnections().isEmpty());
		// clients come and go on other threads while these connect and stay
		List<Thread> comers = new ArrayList<Thread>();
		for (int t = 0; t < 8; t++) {
			Thread comer = new Thread(() -> {
				try {
					for (int i = 0; i < 100; i++) {
						new TestClient(port, "C###6###gone").socket.close();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			comers.add(comer);
			comer.start();
		}
		for (int i = 0; i < 200; i++) {
			connect("C###7###stay" + i);
		}
		for (Thread comer : comers) {
			comer.join();
		}
		// every closed one is cleaned, and no staying one is lost
		TestClient.waitFor(() -> WalkieTalkieServerThread.getConnections().size() == 200);
	}

	@Test
	public void audioReachesItsChannelOnlyOneTalkerAtATime() throws Exception {
		TestClient ann = connect("C###3###ann");
		TestClient bob = connect("C###3###bob");
		TestClient other = connect("C###4###cid");
		byte[] first = { 1, 2, 3, 4 };
		ann.send(first);
		assertArrayEquals(first, bob.receive());
		assertEquals(0, other.receive().length);

		// right after the timer has cleared the flag, ann takes the channel again, and bob is dropped
		TestClient.waitFor(() -> !WalkieTalkieServerThread.isChannelActive(3));
		ann.send(first);
		TestClient.waitFor(() -> WalkieTalkieServerThread.isChannelActive(3));
		bob.send(new byte[] { 9, 9 });
		assertEquals(0, ann.receive().length);
		assertArrayEquals(first, bob.receive());

		// once the channel has gone quiet, bob gets through
		TestClient.waitFor(() -> !WalkieTalkieServerThread.isChannelActive(3));
		bob.send(new byte[] { 5, 6 });
		assertArrayEquals(new byte[] { 5, 6 }, ann.receive());
	}

	@Test
	public void statusLineNamesTheTalker() throws Exception {
		TestClient general = connect("G###5###cid");
		TestClient talker = connect("C###5###ann");
		assertEquals("###0", general.readLine());
		// the talker talks as a microphone does, more often than the status lines come
		Thread talking = new Thread(() -> {
			try {
				while (true) {
					talker.send(new byte[] { 1, 2 });
					Thread.sleep(5);
				}
			} catch (Exception e) {
				// interrupted or closed: the talk ends
			}
		});
		talking.start();
		TestClient.waitFor(() -> general.readLine().equals("ann###1"));
		talking.interrupt();
	}

	@Test
	public void connectionWithoutHandshakeIsDropped() throws Exception {
		TestClient silent = connect(null);
		assertEnds(silent, (int) WalkieTalkieServerThread.HANDSHAKETIMEOUT + 3000);
	}
}
