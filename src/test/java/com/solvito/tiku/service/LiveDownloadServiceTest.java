/*
 * Runs LiveDownloadService under Robolectric and drives it only through broadcasts. A local HTTP
 * server on a free port serves every recording as the same 50000 bytes, and its address goes into
 * the property gensee.vod.url. Each test checks the rows in DatabaseUtil, the notifyWTKlist
 * snapshots the service broadcasts and its toasts. The per-id request counts tell a resumed
 * download from one that was not fetched again.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
    private static final String VOD = "com.solvito.tgjiaoshi.tiku.live.vod.";
    private static final byte[] RECORDING = new byte[50000];

    static {
        Arrays.fill(RECORDING, (byte) 7);
    }
    /**
     * The status column is TEXT, so statuses are compared as the decimal string of the enum's int.
     */
    private static final String FINISH = "" + VodDownLoadStatus.FINISH.getStatus();

    private final Application app = RuntimeEnvironment.getApplication();
    /** The recording "slow" is held back until this opens; "missing" is not there. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private HttpServer server;
    private ServiceController<LiveDownloadService> controller;
    private DatabaseUtil db;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/vod/", exchange -> {
            // Drops the five characters of "/vod/", so a request for /vod/slow is counted under
            // "slow".
            String id = exchange.getRequestURI().getPath().substring(5);
            // This is counted before the gate, so waiting on requests.containsKey("slow") shows
            // that the request has arrived while it is still held.
            requests.merge(id, 1, Integer::sum);
            try {
                if (id.equals("slow")) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (id.equals("missing")) {
                // A 404 with no body makes reading the recording fail, which the tests expect as a
                // FAILED status.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, RECORDING.length);
                exchange.getResponseBody().write(RECORDING);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("gensee.vod.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/vod/");
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        db = new DatabaseUtil(app);
    }

    @After
    public void tearDown() {
        // Destroying first means a held "slow" finishes only after release. Opening the gate then
        // frees its handler thread, which stop(0) would not wait for.
        controller.destroy();
        gate.countDown();
        server.stop(0);
        System.clearProperty("gensee.vod.url");
    }

    private void send(String action, String vodId) {
        send(new Intent(VOD + action).putExtra("vodId", vodId));
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent, "com.solvito.custom.permission");
        // Idling the main looper delivers the broadcast, so its toasts and snapshots exist when
        // send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 25 ms, about 5 s, then asserts, so a condition that never holds
        // fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private String status(String vodId) {
        return db.queryByVodId(vodId).status;
    }

    private List<Intent> snapshots() {
        return new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .filter(i -> (VOD + "notifyWTKlist").equals(i.getAction()))
                .collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private List<VodDownEntity> lastList() {
        List<Intent> all = snapshots();
        return (List<VodDownEntity>) all.get(all.size() - 1).getSerializableExtra("vodentity");
    }

    @Test
    public void addDownloadsAndEachEventStoresAndSendsTheList() throws Exception {
        send("add", "a");
        await(() -> FINISH.equals(status("a")));
        LiveVod vod = db.queryByVodId("a");
        assertArrayEquals(RECORDING, Files.readAllBytes(new File(vod.localPath).toPath()));

        List<Intent> sent = snapshots();
        // At least the prepare, start, one position and finish events each send a list.
        assertTrue(sent.size() >= 4);
        for (int i = 0; i < sent.size(); i++) {
            assertEquals(0, sent.get(i).getIntExtra("flag", -1));
            // Every snapshot carries flag 0, and the index values are consecutive, e.g. 3, 4, 5, 6
            // when the first one has 3.
            assertEquals(sent.get(0).getIntExtra("index", 0) + i, sent.get(i).getIntExtra("index", 0));
        }
        VodDownEntity entity = lastList().get(0);
        assertEquals("a", entity.getDownloadId);
        assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
        assertEquals(100, entity.getnPercent);
        assertEquals(RECORDING.length, entity.getnLength);
    }

    @Test
    public void addShowsAToastForTheReturnCodes() {
        // The toasts map the downloader's return codes: 5 for an empty id, 1 for an id already
        // queued or running, and 6 for no address.
        send("add", "");
        assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
        send("add", "slow");
        // The first "slow" is held at the gate, so this second add finds it already queued or
        // running.
        send("add", "slow");
        assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
        System.clearProperty("gensee.vod.url");
        send("add", "b");
        assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startResumesWhatWasRunningOrWaitingAndDestroyReleases() throws Exception {
        send("add", "a");
        await(() -> FINISH.equals(status("a")));
        send("add", "missing");
        await(() -> ("" + VodDownLoadStatus.FAILED.getStatus()).equals(status("missing")));
        send("add", "slow");
        send("add", "b");
        send("add", "c");
        send("stop", "c");
        await(() -> requests.containsKey("slow"));

        controller.destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        gate.countDown();
        // Gives the released worker time to finish reading "slow". The record must keep the value
        // the service wrote before release, since no event follows it.
        Thread.sleep(300);
        assertEquals("no callback after release", "100", status("slow"));

        // A new service resumes what was running or waiting: "slow" is fetched a second time and
        // "b" for the first time. Finished "a", failed "missing" and stopped "c" are not requested
        // again.
        controller = Robolectric.buildService(LiveDownloadService.class).create();
        await(() -> FINISH.equals(status("slow")) && FINISH.equals(status("b")));
        assertEquals(Integer.valueOf(1), requests.get("a"));
        assertEquals(Integer.valueOf(1), requests.get("missing"));
        assertEquals(Integer.valueOf(2), requests.get("slow"));
        assertEquals(null, requests.get("c"));
    }

    @Test
    public void stopHaltsAndBeginStartsAgain() throws Exception {
        send("add", "slow");
        send("add", "b");
        await(() -> requests.containsKey("slow"));
        int sent = snapshots().size();
        send("stop", "b");
        // Stopping a waiting id that has no stored record adds just the snapshot of the command
        // itself.
        assertEquals("no record for b yet: only the command's snapshot", sent + 1, snapshots().size());
        assertEquals("", status("b"));
        send("stop", "slow");
        assertEquals("" + VodDownLoadStatus.STOP.getStatus(), status("slow"));
        // Stopping "slow", which has a record, adds two snapshots: the command's own and the one
        // from the stop event.
        assertEquals(sent + 3, snapshots().size());

        // The old "slow" request now completes, but it is no longer current, so it raises no event
        // and begin must start it again.
        gate.countDown();
        send("begin", "slow");
        await(() -> FINISH.equals(status("slow")));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteRemovesAndARequestGetsTheList() throws Exception {
        send("add", "a");
        await(() -> FINISH.equals(status("a")));
        File file = new File(db.queryByVodId("a").localPath);
        send(new Intent(VOD + "delete")
                .putStringArrayListExtra("vodlist", new ArrayList<>(List.of("a"))));
        assertTrue(lastList().isEmpty());
        assertFalse(file.exists());

        send("add", "b");
        await(() -> FINISH.equals(status("b")));
        int sent = snapshots().size();
        // A list request without an id sends exactly one snapshot, holding the entries that
        // remain.
        send("notifylist.service", null);
        assertEquals(sent + 1, snapshots().size());
        assertEquals("b", lastList().get(0).getDownloadId);
    }
}
