// Stand-in for the scores server www.highscores.example: keeps submitted scores in memory and lists them.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Run as `java stubs/HighscoreServer.java PORT`; the game reaches it through its proxy setting. */
public class HighscoreServer {
	private final Map<String, String[]> scores = new LinkedHashMap<>();
	private final HttpServer server;

	public HighscoreServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/backend/scoresubmission.asp", this::submit);
		server.createContext("/backend/globalhighscore1.asp", this::list);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Keeps the name, score and country of ?name=...&score=...&country=..., one entry a name. */
	private void submit(HttpExchange exchange) throws IOException {
		Map<String, String> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		String name = query.get("name");
		String score = query.get("score");
		if (name == null || name.isEmpty() || score == null || !score.matches("\\d+")) {
			answer(exchange, 400, "name and score wanted");
			return;
		}
		synchronized (scores) {
			scores.put(name, new String[] { score, query.getOrDefault("country", "") });
		}
		System.out.println("kept " + name + " " + score + " " + query.getOrDefault("country", ""));
		answer(exchange, 200, "OK");
	}

	/** The kept entries, best first, as "rank name score" lines joined by "~~". */
	private void list(HttpExchange exchange) throws IOException {
		List<Map.Entry<String, String[]>> best;
		synchronized (scores) {
			best = new ArrayList<>(scores.entrySet());
		}
		best.sort((a, b) -> Integer.parseInt(b.getValue()[0]) - Integer.parseInt(a.getValue()[0]));
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < best.size(); i++) {
			body.append(i == 0 ? "" : "~~").append(i + 1).append(' ').append(best.get(i).getKey()).append(' ')
					.append(best.get(i).getValue()[0]);
		}
		answer(exchange, 200, body.toString());
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		new HighscoreServer(port);
		System.out.println("HighscoreServer on 127.0.0.1:" + port);
	}
}
