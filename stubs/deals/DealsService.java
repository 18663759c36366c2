package deals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's deals service, on this machine. It keeps deals in memory, each as 52
 * card ids and the deal's id, comma separated. A POST with form field ah (how many deals the app
 * already has) is answered by the deals from that position on, joined by ";". A POST with form
 * field winnable (won deals of 52 ids each, joined by ";") adds each deal it does not hold yet
 * under a new id and is answered by "1".
 *
 * Start: java -cp target/classes deals.DealsService [file of deals in the same format]
 */
public class DealsService {
	/**
	 * The port that top_scores_service_url names.
	 */
	static final int PORT = 8765;
	/**
	 * Reported deals are numbered from here on, apart from the ids of the built-in list.
	 */
	private static final int FIRST_NEW_ID = 1000;
	/**
	 * Card ids, comma separated, to the deal's id, in the order they were received.
	 */
	private final Map<String, Integer> deals = new LinkedHashMap<String, Integer>();
	private int nextId = FIRST_NEW_ID;

	public static void main(String[] args) throws IOException {
		final DealsService service = new DealsService();
		if (args.length > 0)
			for (String deal : new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8).trim().split(";")) {
				final int cut = deal.lastIndexOf(',');
				service.add(deal.substring(0, cut), Integer.parseInt(deal.substring(cut+1)));
			}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", service::handle);
		server.start();
	}

	private void add(String cards, int id) {
		deals.put(cards, id);
		nextId = Math.max(nextId, id+1);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> form = new HashMap<String, String>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			final String[] pair = field.split("=", 2);
			if (pair.length == 2)
				form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		final byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized String answer(Map<String, String> form) {
		if (form.containsKey("winnable")) {
			boolean stored = false;
			for (String cards : form.get("winnable").split(";"))
				if (cards.split(",").length == 52) {
					if (!deals.containsKey(cards))
						add(cards, nextId);
					stored = true;
				}
			return stored ? "1" : "0";
		}
		int skip;
		try {
			skip = Integer.parseInt(form.get("ah"));
		} catch (NumberFormatException e) {
			return "";
		}
		final List<String> more = new ArrayList<String>();
		for (Map.Entry<String, Integer> deal : deals.entrySet())
			if (skip-- <= 0)
				more.add(deal.getKey()+","+deal.getValue());
		return String.join(";", more);
	}
}
