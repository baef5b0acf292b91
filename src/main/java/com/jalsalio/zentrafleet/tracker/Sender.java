/*
 * Sends each position URL as a GET request, one at a time and in queue order, on a single
 * scheduled worker thread. That thread alone touches the queue and both flags, so no locking is
 * used. The constructor reloads the saved queue from the store file and flushes it. enqueue
 * appends, saves and flushes. flush sends from the head until the queue is empty or a send fails,
 * then schedules one retry ten seconds later. Progress and server state are reported through the
 * static Status fields.
 */
package com.jalsalio.zentrafleet.tracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Serial HTTPS sender with a persistent queue.
 *
 * <p>Positions are sent one at a time, in order, on a single thread. Everything
 * the server has not acknowledged is written to disk and retried until it gets
 * a 200. The queue is bounded.
 */
final class Sender {

    /** Beyond this size the oldest entry is dropped. */
    private static final int MAX_QUEUE = 20_000;

    private final ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor();
    private final File store;
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    /**
     * flushing blocks re-entry into the send loop; retryScheduled keeps at most one retry pending.
     */
    private boolean flushing;
    private boolean retryScheduled;

    Sender(File store) {
        this.store = store;
        exec.execute(() -> {
            try {
                if (store.exists()) {
                    String all = new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8);
                    for (String u : all.split("\n")) {
                        if (u.startsWith("https://")) queue.addLast(u);
                    }
                }
            } catch (Exception ignored) {}
            Status.queued = queue.size();
            flush();
        });
    }

    private void persist() {
        // Rewrites the whole file each time (append is false) as newline-joined URLs; an empty
        // queue leaves an empty file.
        try (FileOutputStream fos = new FileOutputStream(store, false)) {
            fos.write(String.join("\n", queue).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    void enqueue(String url) {
        exec.execute(() -> {
            // At the cap the oldest entry is dropped before adding, so the size stays at 20,000.
            if (queue.size() >= MAX_QUEUE) queue.pollFirst();
            queue.addLast(url);
            Status.queued = queue.size();
            persist();
            // Flushes on every enqueue, even while a retry is pending, so each new position also
            // retries the head.
            flush();
        });
    }

    private void flush() {
        if (flushing) return;
        flushing = true;
        try {
            while (!queue.isEmpty()) {
                String url = queue.peekFirst();
                int code = send(url);
                // Only 200 counts as delivered; other 2xx and 3xx codes fall to the retry branch.
                if (code == HttpURLConnection.HTTP_OK) {
                    queue.pollFirst();
                    Status.sent++;
                    Status.lastSentAt = System.currentTimeMillis();
                    Status.serverOk = true;
                    Status.serverMessage = "Server received the latest position";
                } else if (code == HttpURLConnection.HTTP_BAD_REQUEST) {
                    // Rejected by the server; retrying will not help.
                    queue.pollFirst();
                    Status.serverOk = false;
                    Status.serverMessage = "Server rejected this device ID. Check the ID with your administrator.";
                } else {
                    // A code below zero means send got no response at all.
                    Status.serverOk = false;
                    Status.serverMessage = code < 0
                            ? "No internet. Positions are saved and will be sent when back online."
                            : "Server error " + code + ". Retrying.";
                    scheduleRetry();
                    // The head stays queued for the retry; the finally block still saves the queue
                    // and clears the flag.
                    return;
                }
                Status.queued = queue.size();
            }
        } finally {
            Status.queued = queue.size();
            persist();
            flushing = false;
        }
    }

    private void scheduleRetry() {
        if (retryScheduled) return;
        retryScheduled = true;
        exec.schedule(() -> {
            retryScheduled = false;
            flush();
        }, 10, TimeUnit.SECONDS);
    }

    /**
     * Returns the HTTP status code, or -1 on any exception, including timeouts of 15 s for
     * connecting or reading. The body is never read; its stream is only closed.
     */
    private static int send(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(15_000);
            c.setRequestMethod("GET");
            c.setRequestProperty("User-Agent", "ZentraFleetTracker/" + BuildConfig.VERSION_NAME);
            int code = c.getResponseCode();
            // From 400 up the error stream is used, which can be null, hence the null check.
            InputStream is = code < 400 ? c.getInputStream() : c.getErrorStream();
            if (is != null) is.close();
            return code;
        } catch (Exception e) {
            return -1;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    void shutdown() {
        exec.shutdown();
    }
}
