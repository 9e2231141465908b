/*
 * Stand-in for the MHub push server, which can't be had here. It takes the client's form posts
 * (/register, /unregister, /open), keeps the registered ids in memory, prints each request and
 * answers 200, or 404 for an id that it does not hold (400 for a post without an id).
 * Run: java stubs/mhubserver/MHubServer.java PORT
 */
package mhubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MHubServer {

    /** The registered ids, each with the fields of its registration. */
    public final Map<String, Map<String, String>> registered = new ConcurrentHashMap<>();
    /** The message ids reported opened, in order. */
    public final List<String> opened = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public MHubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String regId = form.get("regId");
        int status;
        if (!"POST".equals(exchange.getRequestMethod()) || regId == null || regId.isEmpty()) {
            status = 400;
        } else if (path.equals("/register")) {
            registered.put(regId, form);
            status = 200;
        } else if (path.equals("/unregister")) {
            status = registered.remove(regId) != null ? 200 : 404;
        } else if (path.equals("/open") && registered.containsKey(regId)) {
            opened.add(form.get("messageId"));
            status = 200;
        } else {
            status = 404;
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        MHubServer server = new MHubServer(Integer.parseInt(args[0]));
        System.out.println("MHub stand-in server on 127.0.0.1:" + server.getPort());
    }
}
