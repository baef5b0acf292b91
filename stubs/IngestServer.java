/*
 * Stand-in for the fleet server's position endpoint, so that trips can be sent to this machine.
 * It takes the OsmAnd-protocol GET that TrackingService builds (id, timestamp, lat and lon always;
 * trip, tripevent, speed, accuracy, batt and the rest when present) over HTTPS on 127.0.0.1, with
 * the key store that stubs/ingest-server makes. A registered device ID (one a line in
 * stubs/devices.txt) with numeric lat, lon and timestamp answers 200 and prints the position; an
 * unknown or missing ID, or a missing or non-numeric lat, lon or timestamp, answers 400 and prints
 * why. Start it with stubs/ingest-server [port].
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IngestServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Set<String> devices = new HashSet<>();

    private IngestServer(Path devicesFile) throws IOException {
        for (String line : Files.readAllLines(devicesFile)) {
            if (!line.isBlank() && !line.startsWith("#")) devices.add(line.trim());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        IngestServer ingest = new IngestServer(Path.of("stubs/devices.txt"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/stub/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ingest::handle);
        server.start();
        System.out.println("Fleet server stand-in on https://localhost:" + port + "/gps, devices "
                + ingest.devices);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String why = check(q);
        if (why == null) {
            System.out.printf("200 id=%s trip=%s tripevent=%s time=%s lat=%s lon=%s speed=%s "
                            + "accuracy=%s batt=%s%n", q.get("id"), q.get("trip"), q.get("tripevent"),
                    Instant.ofEpochSecond(Long.parseLong(q.get("timestamp"))), q.get("lat"),
                    q.get("lon"), q.get("speed"), q.get("accuracy"), q.get("batt"));
        } else {
            System.out.println("400 " + why);
        }
        ex.sendResponseHeaders(why == null ? 200 : 400, -1);
        ex.close();
    }

    /** Returns why the position is refused, or null when it is accepted. */
    private String check(Map<String, String> q) {
        String id = q.get("id");
        if (id == null || id.isEmpty()) return "missing id";
        if (!devices.contains(id)) return "unknown device id " + id;
        for (String name : new String[]{"lat", "lon", "timestamp"}) {
            String v = q.get(name);
            if (v == null) return "missing " + name + " (id " + id + ")";
            try {
                if (name.equals("timestamp")) Long.parseLong(v); else Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return name + " is not a number: " + v + " (id " + id + ")";
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }
}
