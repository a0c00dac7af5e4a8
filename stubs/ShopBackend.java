// Stand-in for the shop backend (shop-backend.example), which can't be reached from here. JDK only.
// Run: java stubs/ShopBackend.java [port] [dataDir]   (defaults: 8089, stubs/data)
// GET /na_notification_send_d.php/check_new_items.php?user_id=U answers {"feed":[...]} with the
// items in dataDir/U.json, read on each request (no file: an empty feed); "{{host}}" in that file
// becomes this server's address. GET /images/<name> answers a placeholder PNG.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class ShopBackend {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        byte[] png = placeholderPng();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/na_notification_send_d.php/check_new_items.php", ex -> {
            String user = "";
            String query = ex.getRequestURI().getQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                if (pair.startsWith("user_id=")) user = pair.substring("user_id=".length());
            }
            Path file = data.resolve(user + ".json");
            String items = Files.isRegularFile(file) ? Files.readString(file) : "[]";
            items = items.replace("{{host}}", "http://" + ex.getRequestHeaders().getFirst("Host"));
            send(ex, "application/json", ("{\"feed\":" + items + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", ex -> send(ex, "image/png", png));
        server.start();
        System.out.println("ShopBackend on http://127.0.0.1:" + port + " with data from " + data);
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] placeholderPng() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
