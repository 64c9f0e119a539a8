package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two lottery servers that the app names, http://www.lottery-service.example
 * (fetch_winning.php) and http://www.lottery-app.example (fetch_est_us.php). It is a small HTTP
 * server on 127.0.0.1 at the port of the http.proxyPort setting, so that the app, with
 * http.proxyHost=127.0.0.1, reaches it as its HTTP proxy. It answers from the data files
 * draws.txt and estimates.txt in the folder of the lottery.data setting (stubs/data).
 */
public class LotteryServer {
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.getInteger("http.proxyPort", 18765)), 0);
		s.createContext("/fetch_winning.php", exchange -> {
			Map<String, String> query = query(exchange);
			reply(exchange, "text/plain", winning(query.get("gameType"), query.get("drawDate")));
		});
		s.createContext("/fetch_est_us.php", exchange -> reply(exchange, "text/html", estimates()));
		s.start();
		server = s;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Lottery server on 127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * The draw's one '|'-separated line: game, date, the numbers with the bonus last, the extra
	 * winning numbers joined, the prizes for levels 1 to 10, then the extra prizes separated by
	 * spaces (a single space when there are none, since the client's split drops empty trailing
	 * fields). A draw that is not published gives one line without '|'.
	 */
	static String winning(String gameType, String drawDate) throws IOException {
		for (String[] draw : records("draws.txt", " +")) {
			if (draw.length == 6 && draw[0].equals(gameType) && draw[1].equals(drawDate)) {
				String extras = draw[3].equals("-") ? "" : draw[3].replace(",", "");
				String prizes = String.join("|", draw[4].split(",", -1));
				String extraPrizes = draw[5].equals("-") ? " " : draw[5].replace(",", " ");
				return String.join("|", gameType, drawDate, draw[2], extras, prizes, extraPrizes);
			}
		}
		return "No published draw for " + gameType + " on " + drawDate + ".";
	}

	static String estimates() throws IOException {
		StringBuilder html = new StringBuilder("<h3>Jackpot Estimates</h3>");
		for (String[] estimate : records("estimates.txt", "\\|")) {
			html.append("<p><b>").append(estimate[0]).append("</b><br/>").append(estimate[1])
					.append("<br/>").append(estimate[2]).append("</p>");
		}
		return html.toString();
	}

	/** The data file's lines, less blank lines and # comments, each split into its fields. */
	private static List<String[]> records(String file, String separator) throws IOException {
		Path path = Paths.get(System.getProperty("lottery.data", "stubs/data"), file);
		List<String[]> records = new ArrayList<String[]>();
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				records.add(line.trim().split(separator));
			}
		}
		return records;
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int p = pair.indexOf('=');
				if (p > 0) {
					query.put(pair.substring(0, p), pair.substring(p + 1));
				}
			}
		}
		return query;
	}

	private static void reply(HttpExchange exchange, String type, String body) throws IOException {
		byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
