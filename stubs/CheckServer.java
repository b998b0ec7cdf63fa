// Stand-in for the check server that TaggedContentHandler reports to, for tests and tries on this
// machine; not the real service. Run: java stubs/CheckServer.java <port> <file>
// The file, read again at each request, has lines "app <package> <version> <sha256>" for each
// registered APK and "block <device id>" for each blocked device.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CheckServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        // The distinct device ids of each month and package, keyed "yyyy-MM package".
        Map<String, Set<String>> users = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> q = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String answer;
            if (exchange.getRequestURI().getPath().equals("/mau")) {
                Set<String> ids = users.computeIfAbsent(YearMonth.now() + " " + q.get("pkg"), k -> new HashSet<>());
                ids.add(q.get("id"));
                answer = String.valueOf(ids.size());
            } else {
                List<String> lines = Files.readAllLines(file);
                if (!lines.contains("app " + q.get("pkg") + " " + q.get("ver") + " " + q.get("sha")))
                    answer = "tampered";
                else
                    answer = lines.contains("block " + q.get("id")) ? "blocked" : "fine";
            }
            System.out.println(exchange.getRequestURI() + " -> " + answer);
            byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
