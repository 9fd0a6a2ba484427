// A stand-in for the game's HTTP server, not the server itself: it lets a caller try the library
// here. Run as `java stubs/EchoServer.java 8080`; it listens on 127.0.0.1 only.
// Every request, whatever its method, gets 200 and a JSON object of its method, path, query,
// headers and body text. `?status=N` answers with status N instead; `?cookie=name=value` adds that
// Set-Cookie.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class EchoServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", EchoServer::echo);
        server.start();
        System.out.println("EchoServer listening on 127.0.0.1:" + port);
    }

    private static void echo(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        query = query == null ? "" : query;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);

        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            headers.append(headers.length() == 0 ? "" : ",")
                    .append(quote(header.getKey())).append(':').append(quote(String.join(", ", header.getValue())));
        }
        String json = "{\"method\":" + quote(method) + ",\"path\":" + quote(exchange.getRequestURI().getPath())
                + ",\"query\":" + quote(query) + ",\"headers\":{" + headers + "},\"body\":" + quote(body) + "}";

        int status = 200;
        for (String pair : query.split("&")) {
            if (pair.startsWith("status=")) {
                status = Integer.parseInt(pair.substring("status=".length()));
            } else if (pair.startsWith("cookie=")) {
                exchange.getResponseHeaders().add("Set-Cookie", URLDecoder.decode(pair.substring("cookie=".length()), "UTF-8"));
            }
        }

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        boolean noBody = method.equals("HEAD") || status == 204 || status == 304;
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, noBody ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!noBody) {
                out.write(bytes);
            }
        }
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                builder.append('\\').append(c);
            } else if (c < ' ') {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.append('"').toString();
    }
}
