// Stand-in for the face service that scores a photo: the real server can't be had here.
// It answers a POST of a photo's bytes with {"age": number, "beauty": number}, both worked out
// from a SHA-256 digest of those bytes, so different photos get different scores and beauty
// stays inside 70..99.9; an empty body gets 400.
// Run beside the app: java stubs/FaceService.java [port]  (8765 is the port of face_api_url)

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class FaceService {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/face", exchange -> {
            byte[] photo = exchange.getRequestBody().readAllBytes();
            if (photo.length == 0) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
                return;
            }
            byte[] digest;
            try {
                digest = MessageDigest.getInstance("SHA-256").digest(photo);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            double age = 16 + (((digest[0] & 0xff) << 8) | (digest[1] & 0xff)) % 450 / 10.0;
            double beauty = 70 + (((digest[2] & 0xff) << 8) | (digest[3] & 0xff)) % 300 / 10.0;
            byte[] reply = String.format(Locale.ROOT, "{\"age\": %.1f, \"beauty\": %.1f}", age, beauty)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("face service on http://localhost:" + port + "/face");
    }
}
