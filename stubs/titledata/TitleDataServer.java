/*
 * Replacement for the remote title-data service that RedirectInfoFetch posts to, which can't be
 * had here. A small HTTP server on this machine's loopback address: POST /Server/GetTitleData
 * answers with the title data kept in a JSON file (read on every request), wrapped as
 * {"code":200,"status":"OK","data":{"Data":{...}}}; a request without the X-SecretKey header gets
 * a 401 error reply.
 *
 * Run alone: java -cp target/classes titledata.TitleDataServer <port> <title-data.json>
 */
package titledata;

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

public class TitleDataServer {
    public static final String PATH = "/Server/GetTitleData";

    /** Starts serving dataFile on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, "{\"code\":405,\"status\":\"MethodNotAllowed\"}");
                } else if (exchange.getRequestHeaders().getFirst("X-SecretKey") == null) {
                    reply(exchange, 401, "{\"code\":401,\"status\":\"Unauthorized\",\"error\":\"NotAuthenticated\","
                            + "\"errorMessage\":\"The X-SecretKey header is missing\"}");
                } else {
                    String data = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8).trim();
                    reply(exchange, 200, "{\"code\":200,\"status\":\"OK\",\"data\":{\"Data\":" + data + "}}");
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /** The address the app's Constants.TITLE_DATA_URL is set to. */
    public static String url(HttpServer server) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("title data on " + url(server));
    }
}
