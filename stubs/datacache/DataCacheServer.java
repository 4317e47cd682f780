/*
 * Stand-in for the project's data cache server, which can't be had here. Written from what
 * org.drareren.litecoinwidget.Downloaders asks of it: GET /datacache/<path> answers with the bytes
 * of the file <root>/<path> and its time as Last-Modified, 404 where there is no such file, and
 * 401 unless the request carries Downloaders' token (Basic "android:" + the hex SHA-512 of the
 * shared secret followed by today's GMT date).
 *
 * Run: java stubs/datacache/DataCacheServer.java <root> [port] [secret]
 */
package datacache;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DataCacheServer {
    public static final int PORT = 8096;
    public static final String SECRET = "YOUR_SHARED_SECRET";

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/datacache/DataCacheServer.java <root> [port] [secret]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        String secret = args.length > 2 ? args[2] : SECRET;
        start(new File(args[0]), port, secret);
        System.out.println("data cache stand-in on http://127.0.0.1:" + port + "/datacache/ serving " + args[0]);
    }

    public static HttpServer start(File root, int port, String secret) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/datacache/", exchange -> {
            try {
                serve(exchange, root, secret);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, File root, String secret) throws IOException {
        if (!token(secret).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.sendResponseHeaders(401, -1);
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/datacache/".length());
        File file = new File(root, path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", http.format(new Date(file.lastModified())));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The Authorization header that a client holding the secret sends today. */
    static String token(String secret) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512")
                    .digest((secret + day.format(new Date())).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            String pair = "android:" + hex;
            return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
