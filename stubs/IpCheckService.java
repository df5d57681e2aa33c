// Stand-in for the internet address service that VWOptionsDialog.getMyIP() asks
// (http://www.ipcheck.example/whatismyip.php), which cannot be had here: a small HTTP server that
// answers that path with the address the request came from, as plain text.
// Run: java stubs/IpCheckService.java [port, default 80]; point the host name at it with stubs/hosts.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpCheckService {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/whatismyip.php", exchange -> {
			byte[] body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("IpCheckService answers on port " + port);
	}
}
