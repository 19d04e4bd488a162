// Stand-in for the game's score server, which can't be had here: keeps accounts and ranks in
// memory and answers ScoreClient's GET requests with URL-encoded key=value pairs joined by '&'.
// Start: java stubs/ScoreServer.java [port]   (default 8642, the port of config.ini's gamarama_url)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, Integer> ids = new HashMap<>();
    static final List<String> names = new ArrayList<>();
    /** game id -> user id -> best rank sent */
    static final Map<String, Map<Integer, Long>> ranks = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("score server on port " + port);
    }

    static synchronized String answer(Map<String, String> q) {
        String action = q.getOrDefault("Action", "");
        String nickname = q.get("Nickname");
        switch (action) {
            case "RegisterUser":
                if (ids.containsKey(nickname)) {
                    return "STATUS=NicknameAlreadyExists";
                }
                names.add(nickname);
                ids.put(nickname, names.size());
                passwords.put(nickname, q.get("Password"));
                return "STATUS=OK&UserID=" + names.size();
            case "LoginUser":
                if (!ids.containsKey(nickname)) {
                    return "STATUS=InvalidLogin";
                }
                if (!passwords.get(nickname).equals(q.get("Password"))) {
                    return "STATUS=InvalidPassword";
                }
                return "STATUS=OK&UserID=" + ids.get(nickname);
            case "SaveUserRank": {
                int user = Integer.parseInt(q.get("UserID"));
                if (user < 1 || user > names.size()) {
                    return "STATUS=UnknownUserId";
                }
                ranks.computeIfAbsent(q.get("GameId"), k -> new HashMap<>())
                        .merge(user, Long.parseLong(q.get("Rank")), Math::max);
                return "STATUS=OK";
            }
            case "GetRankRange":
                return rows(q.get("GameId"), order(q.get("GameId")), Integer.parseInt(q.getOrDefault("RangeStart", "0")));
            case "GetRankVicinity": {
                List<Integer> order = order(q.get("GameId"));
                int place = order.indexOf(Integer.parseInt(q.get("UserID")));
                if (place < 0) {
                    return "STATUS=RankNotExists";
                }
                return rows(q.get("GameId"), order, Math.max(0, place - 4));
            }
            default:
                return "STATUS=UnknownAction";
        }
    }

    /** User ids of a game, best rank first. */
    static List<Integer> order(String game) {
        Map<Integer, Long> scores = ranks.getOrDefault(game, new HashMap<>());
        List<Integer> order = new ArrayList<>(scores.keySet());
        order.sort((a, b) -> Long.compare(scores.get(b), scores.get(a)));
        return order;
    }

    /** STATUS, First (the place of the first row, from 0) and up to nine nickname=rank rows. */
    static String rows(String game, List<Integer> order, int first) {
        StringBuilder out = new StringBuilder("STATUS=OK&First=").append(first);
        for (int i = first; i < Math.min(order.size(), first + 9); i++) {
            String name = names.get(order.get(i) - 1);
            out.append('&').append(URLEncoder.encode(name, StandardCharsets.UTF_8))
                    .append('=').append(ranks.get(game).get(order.get(i)));
        }
        return out.toString();
    }
}
