// Stand-in for Popstar's online server (high-score list, player registration,
// score submission), which can't be had: a small HTTP server on this machine
// that keeps its players in memory. The game reaches it through Java's HTTP
// proxy settings (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>), with
// its URLs as written. Start: java stubs/server/PopstarServer.java <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PopstarServer implements HttpHandler {

    private static class Player {
        String name;
        Integer score;
    }

    /** Registered players by id, and those who submitted a score. */
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final List<Player> submitted = new ArrayList<Player>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Popstar server stand-in on port " + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/Popstar/Popstar.nsf/", new PopstarServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String answer;
        synchronized (this) {
            if (path.endsWith("/register") && query.containsKey("name")) {
                answer = register(query.get("name"));
            } else if (path.endsWith("/submit") && players.containsKey(query.get("id"))
                    && query.containsKey("score")) {
                answer = submit(players.get(query.get("id")), Integer.parseInt(query.get("score")));
            } else if (path.endsWith("/getlist")) {
                answer = list();
            } else {
                answer = null;
            }
        }
        byte[] body = (answer == null ? "Not found" : answer).getBytes("ISO-8859-1");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Keeps the name under a new 32-character id, and answers the id. */
    private String register(String name) {
        Player player = new Player();
        player.name = name;
        String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        players.put(id, player);
        return id;
    }

    /** Keeps the player's score, and answers its rank among those who submitted. */
    private String submit(Player player, int score) {
        if (player.score == null) {
            submitted.add(player);
        }
        player.score = score;
        int rank = 1;
        for (Player other : submitted) {
            if (other.score > score) {
                rank++;
            }
        }
        return String.valueOf(rank);
    }

    /**
     * The top 30 by score, best first: name and score, each ended by CR LF.
     * Menu skips the first character of each string when it is a control
     * character: the LF left over from the string before.
     */
    private String list() {
        List<Player> ranked = new ArrayList<Player>(submitted);
        Collections.sort(ranked, new Comparator<Player>() {
            public int compare(Player a, Player b) {
                return b.score - a.score;
            }
        });
        StringBuilder answer = new StringBuilder();
        for (Player player : ranked.subList(0, Math.min(30, ranked.size()))) {
            answer.append(player.name).append("\r\n").append(player.score).append("\r\n");
        }
        return answer.toString();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
            }
        }
        return query;
    }
}
