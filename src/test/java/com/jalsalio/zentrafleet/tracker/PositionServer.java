package com.jalsalio.zentrafleet.tracker;

import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A position endpoint on localhost for tests: answers {@link #code} (0 closes without an answer)
 * and records each query.
 */
final class PositionServer implements AutoCloseable {

    volatile int code = 200;
    final BlockingQueue<String> queries = new LinkedBlockingQueue<>();
    final String url;
    private final HttpServer server;

    /** Plain http://, which Sender sends as it is handed. */
    PositionServer() throws Exception {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http");
    }

    private PositionServer(HttpServer server, String scheme) {
        this.server = server;
        server.createContext("/gps", ex -> {
            queries.add(ex.getRequestURI().getRawQuery());
            if (code != 0) ex.sendResponseHeaders(code, -1);
            ex.close();
        });
        server.start();
        url = scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/gps";
    }

    /**
     * https://, for the queue that Sender reloads from disk. Its certificate is made with keytool
     * under target/ and trusted by this JVM's HTTPS connections.
     */
    static PositionServer https() throws Exception {
        File store = new File("target/test-tls.p12");
        if (!store.exists()) {
            Process p = new ProcessBuilder("keytool", "-genkeypair", "-alias", "test", "-keyalg",
                    "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-storetype",
                    "PKCS12", "-keystore", store.getPath(), "-storepass", "testpass")
                    .inheritIO().start();
            p.waitFor();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "testpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return new PositionServer(server, "https");
    }

    /** The next query that reaches the server, waiting up to 10 s. */
    String next() throws InterruptedException {
        String q = queries.poll(10, TimeUnit.SECONDS);
        assertNotNull("no position reached the server", q);
        return q;
    }

    /** Waits up to 10 s for a state that the sender's thread sets. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    /** Stops once the senders have gone quiet, so no send of a test outlives it. */
    @Override
    public void close() {
        try {
            while (queries.poll(300, TimeUnit.MILLISECONDS) != null) { }
        } catch (InterruptedException ignored) { }
        server.stop(0);
    }
}
