// Stand-in for the day counter server: it counts each app's posts per day on the counter URL's path,
// answers 200 with the count and prints each hit.
// java stubs/CounterServer.java [port]   (default 80; the app reaches it through stubs/hosts)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public class CounterServer {
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Map<String, Integer> counts = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/APP_ANALYSIS/AquaTV_day_counter.php", exchange -> {
			String app = "";
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2 && URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8).equals("APPS_NAME")) {
					app = URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8);
				}
			}
			int count;
			synchronized (counts) {
				count = counts.merge(LocalDate.now() + " " + app, 1, Integer::sum);
			}
			System.out.println("[counter] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " APPS_NAME=" + app + " count today " + count);
			byte[] body = Integer.toString(count).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("[counter] listening on port " + port);
	}
}
