/*
 * Runs Sender against a local PositionServer: reloading a file of undelivered URLs after a
 * restart, keeping positions through server errors and missing answers, and dropping positions the
 * server rejects. Each test hands Sender a fresh empty file and resets the static Status. Sender
 * reports through Status fields, so the tests wait on them with await while its thread sends.
 */
package com.jalsalio.zentrafleet.tracker;

import static com.jalsalio.zentrafleet.tracker.PositionServer.await;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File store;

    @Before
    public void setUp() throws Exception {
        Status.reset();
        store = tmp.newFile("pending-positions.txt");
    }

    private String stored() throws Exception {
        return new String(Files.readAllBytes(store.toPath()));
    }

    @Test
    public void sendsTheSavedQueueInOrderAfterARestart() throws Exception {
        try (PositionServer server = PositionServer.https()) {
            // What an earlier run left undelivered; a line that is not https:// is not reloaded.
            Files.write(store.toPath(), (server.url + "?n=1\nhttp://127.0.0.1:1/gps?n=x\n"
                    + server.url + "?n=2").getBytes());
            // Building a Sender over a non-empty file starts sending its lines with no enqueue
            // call; n=1 and n=2 arrive in file order.
            Sender sender = new Sender(store);

            assertEquals("n=1", server.next());
            assertEquals("n=2", server.next());
            // The file is emptied once every reloaded line is delivered.
            await(() -> store.length() == 0);
            assertEquals("", stored());
            sender.shutdown();
        }
    }

    @Test
    public void keepsUndeliveredPositionsUntilTheServerTakesThem() throws Exception {
        try (PositionServer server = new PositionServer()) {
            Sender sender = new Sender(store);
            // A 500 is retried later: the position stays queued and is counted in Status.queued.
            server.code = 500;
            sender.enqueue(server.url + "?n=1");
            await(() -> !Status.serverOk);
            assertEquals("Server error 500. Retrying.", Status.serverMessage);
            assertEquals(1, Status.queued);

            server.code = 0;   // no answer
            sender.enqueue(server.url + "?n=2");
            await(() -> Status.serverMessage.startsWith("No internet"));
            assertEquals("No internet. Positions are saved and will be sent when back online.",
                    Status.serverMessage);
            // Both undelivered positions are in the file in enqueue order, one per line, with no
            // trailing newline.
            assertEquals(server.url + "?n=1\n" + server.url + "?n=2", stored());

            // Clearing drops the failed attempts the server recorded, so next() sees only the
            // resends.
            server.queries.clear();
            server.code = 200;
            sender.enqueue(server.url + "?n=3");
            // After the server recovers, one new enqueue flushes the older positions first, in
            // order.
            assertEquals("n=1", server.next());
            assertEquals("n=2", server.next());
            assertEquals("n=3", server.next());
            await(() -> Status.sent == 3);
            assertEquals(3, Status.sent);
            assertEquals("Server received the latest position", Status.serverMessage);
            sender.shutdown();
        }
    }

    @Test
    public void dropsAPositionTheServerRejects() throws Exception {
        try (PositionServer server = new PositionServer()) {
            // A 400 is final: the position is reported as a rejected device ID and is not kept for
            // a retry.
            server.code = 400;
            Sender sender = new Sender(store);
            sender.enqueue(server.url + "?id=unknown");
            await(() -> !Status.serverOk);
            assertEquals("Server rejected this device ID. Check the ID with your administrator.",
                    Status.serverMessage);

            // Not kept for a retry: the next position goes out first.
            server.code = 200;
            sender.enqueue(server.url + "?id=known");
            assertEquals("id=unknown", server.next());
            assertEquals("id=known", server.next());
            sender.shutdown();
        }
    }
}
