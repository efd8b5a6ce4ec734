import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game centre server, which is not rebuilt here. It answers
 * /gamecenter/night2.jsp?val1=..&val2=..&val3=.. by storing the three values and replying with
 * three rankings of every submission it has received, a table per value ("count,name,value,..."
 * of the best ten) and this submission's place in each. Submissions carry no name unless the query
 * has one, so names are "null". Start: java -cp target/classes GameCentre [port], default 8765.
 */
public final class GameCentre {

    private final List<String[]> submissions = new ArrayList<>();
    private HttpServer server;

    public GameCentre start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gamecenter/night2.jsp", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    synchronized String answer(String query) {
        String[] entry = {"null", "0", "0", "0"};
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("name") && kv.length == 2) {
                entry[0] = kv[1];
            } else if (kv[0].matches("val[123]") && kv.length == 2) {
                entry[kv[0].charAt(3) - '0'] = kv[1];
            }
        }
        submissions.add(entry);
        StringBuilder reply = new StringBuilder("1");
        StringBuilder places = new StringBuilder();
        for (int v = 1; v <= 3; v++) {
            final int column = v;
            List<String[]> ranked = new ArrayList<>(submissions);
            ranked.sort((a, b) -> Long.compare(Long.parseLong(b[column]), Long.parseLong(a[column])));
            int shown = Math.min(10, ranked.size());
            reply.append(';').append(shown);
            for (int i = 0; i < shown; i++) {
                reply.append(',').append(ranked.get(i)[0]).append(',').append(ranked.get(i)[column]);
            }
            places.append(v > 1 ? "," : "").append(ranked.indexOf(entry) + 1);
        }
        return reply.append(';').append(places).append(';').toString();
    }

    public static void main(String[] args) throws Exception {
        new GameCentre().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    }
}
