/*
 * Checks Stats against a StandInServer on a free local port. It covers what each event posts, how
 * events are cached, batched and flushed, what happens when posts fail, and how the request
 * signature is built. Stats is a singleton, so setUp runs init again with a fresh port for every
 * test and turns test mode off. Tests that want each event sent at once turn test mode back on.
 */
package com.calsario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import standin.StandInServer;
import standin.Wait;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private static final String KEY = "sign-key";

    private final Context context = RuntimeEnvironment.getApplication();
    private final Stats stats = Stats.getInstance();
    private int port;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Opening a socket on port 0 lets the system pick a free port. The socket is closed again
        // so the server can bind that port later, and Stats is pointed at it before anything
        // listens there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        stats.setTestMode(false);
        stats.init(context, "http://127.0.0.1:" + port + "/stats", KEY);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Each test starts its own server on the port chosen in setUp; tearDown stops whichever one is
     * current.
     */
    private void startServer(String signKey) throws Exception {
        server = new StandInServer(port, signKey);
        server.start();
    }

    /**
     * Stats stores the advertising ID in these preferences once it has it; waiting for it lets the
     * first payload carry the adid.
     */
    private void awaitAdid() throws InterruptedException {
        Wait.until(() -> context.getSharedPreferences("ADID_PREFERENCES", Context.MODE_PRIVATE)
                .getString("KEY_ADID", "").length() > 0);
    }

    /** Waits until the sender has given up on a post and finished its run. */
    private void awaitFailedPosts(int count, String logStart) throws InterruptedException {
        // Counting log lines by their prefix separates one failed attempt from the next; the 300
        // ms pause after a match covers the rest of that run.
        Wait.until(() -> ShadowLog.getLogsForTag("Stats").stream()
                .filter(log -> log.msg.startsWith(logStart)).count() == count);
        Thread.sleep(300);
    }

    @Test
    public void initKeepsUuidAndSendsAdid() throws Exception {
        startServer(KEY);
        awaitAdid();
        // Test mode is turned on again after each init, as the second login below also does, so
        // every login is posted at once.
        stats.setTestMode(true);
        stats.login();
        Wait.until(() -> server.payloads().size() == 1);
        stats.init(context, "http://127.0.0.1:" + port + "/stats", KEY);
        stats.setTestMode(true);
        stats.login();
        Wait.until(() -> server.payloads().size() == 2);

        JSONObject first = server.payloads().get(0);
        // Two inits in one process must post the same uuid.
        assertEquals(first.getString("uuid"), server.payloads().get(1).getString("uuid"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), first.getString("adid"));
        assertEquals("com.aldevik.racingcar", first.getString("game"));
        assertEquals("1.0", first.getString("version_number"));
    }

    @Test
    public void initAgainEndsTheOldTimerAndSenderThreads() throws Exception {
        startServer(KEY);
        stats.setTestMode(true);
        stats.login();
        Wait.until(() -> server.payloads().size() == 1);
        // Executor threads are recognised by the default pool- name prefix. They are captured
        // before the second init, which must let every one of them end.
        List<Thread> executorThreads = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("pool-")).collect(Collectors.toList());
        stats.init(context, "http://127.0.0.1:" + port + "/stats", KEY);
        Wait.until(() -> executorThreads.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void lastStopFlushesCacheAndMisuseThrows() throws Exception {
        startServer(KEY);
        // Two starts need two stops. The first onStop leaves events cached, and only the second
        // one flushes login and item_used together as one payload.
        stats.onStart();
        stats.onStart();
        stats.login();
        stats.onStop();
        stats.useGoods("nitro", 2);
        stats.onStop();
        Wait.until(() -> server.payloads().size() == 1);
        assertEquals(Arrays.asList("{\"method\":\"login\"}", "{\"method\":\"item_used\",\"item\":\"nitro\",\"amount\":2}"),
                server.events());

        // A third stop with no matching start throws. So do start, stop and login on a Stats that
        // was never initialised.
        assertThrows(IllegalStateException.class, stats::onStop);
        Stats uninitialised = new Stats();
        assertThrows(IllegalStateException.class, uninitialised::onStart);
        assertThrows(IllegalStateException.class, uninitialised::onStop);
        assertThrows(IllegalStateException.class, uninitialised::login);
    }

    @Test
    public void testModeSendsEachEventWithItsFields() throws Exception {
        startServer(KEY);
        stats.setTestMode(true);
        stats.login();
        stats.updateChannel("google");
        // The six pay arguments land in orderid, product_id, level, time1, modify_type and
        // modify_amount, in that order.
        stats.pay("o1", "p1", 5, 100, 1, 60);
        stats.stage(3, 1, 100, 45);
        stats.useGoods("nitro", 3);
        Wait.until(() -> server.payloads().size() == 5);
        assertEquals(Arrays.asList(
                "{\"method\":\"login\"}",
                "{\"method\":\"updateChannel\",\"channel\":\"google\"}",
                "{\"method\":\"pay\",\"orderid\":\"o1\",\"product_id\":\"p1\",\"level\":5,\"time1\":100,"
                        + "\"modify_type\":1,\"modify_amount\":60}",
                "{\"method\":\"stage\",\"stage_id\":3,\"passed\":1,\"time\":100,\"play_time\":45}",
                "{\"method\":\"item_used\",\"item\":\"nitro\",\"amount\":3}"), server.events());
    }

    @Test
    public void failedPostStaysAtHeadUntilNextTick() throws Exception {
        // No server is listening yet, so the login post fails with a connection exception and the
        // event stays at the head of the cache.
        stats.setTestMode(true);
        stats.login();
        awaitFailedPosts(1, "Got exception while trying to post");

        // A server that checks with a different key refuses the post, so nothing is recorded and
        // updateChannel waits behind login.
        startServer("wrong-key");
        stats.updateChannel("google");
        awaitFailedPosts(1, "Server returns error");
        assertEquals(0, server.payloads().size());
        server.stop();

        startServer(KEY);
        stats.stage(1, 1, 10, 5);
        // With the right key, the three events go out in the order they were made, each in its own
        // payload, so a failure neither reorders nor drops them.
        Wait.until(() -> server.payloads().size() == 3);
        assertEquals("login", server.payloads().get(0).getJSONArray("data").getJSONObject(0).getString("method"));
        assertEquals("updateChannel", server.payloads().get(1).getJSONArray("data").getJSONObject(0).getString("method"));
        assertEquals("stage", server.payloads().get(2).getJSONArray("data").getJSONObject(0).getString("method"));
    }

    @Test
    public void twentyCachedEventsAreSentAsOneBatch() throws Exception {
        startServer(KEY);
        awaitAdid();
        // Twenty cached events are enough to trigger a send without a stop or a timer tick, and
        // all twenty arrive in one payload's data array.
        for (int i = 0; i < 20; i++) {
            stats.stage(i, 1, 100, 10);
        }
        Wait.until(() -> server.payloads().size() == 1);
        assertEquals(20, server.payloads().get(0).getJSONArray("data").length());
    }

    @Test
    public void timerSendsOnlyDuringASession() throws Exception {
        startServer(KEY);
        stats.login();
        // A tick outside a session sends nothing. The login stays cached and goes out with
        // item_used on the tick after onStart, two events in one payload.
        stats.onTimer();
        stats.onStart();
        stats.useGoods("nitro", 1);
        stats.onTimer();
        Wait.until(() -> server.payloads().size() == 1);
        assertEquals(2, server.payloads().get(0).getJSONArray("data").length());
        stats.onStop();
    }

    @Test
    public void clearDropsCachedEvents() throws Exception {
        // clear on a Stats that was never initialised must not throw.
        new Stats().clear();
        startServer(KEY);
        stats.onStart();
        stats.login();
        // clear drops the cached login, so the stop flushes only item_used.
        stats.clear();
        stats.useGoods("nitro", 1);
        stats.onStop();
        Wait.until(() -> server.payloads().size() == 1);
        assertEquals(Arrays.asList("{\"method\":\"item_used\",\"item\":\"nitro\",\"amount\":1}"), server.events());
    }

    @Test
    public void signCoversSortedFlattenedFields() throws Exception {
        EventController controller = new EventController("", KEY, null, "", "", "", 1, "");
        JSONObject json = new JSONObject()
                .put("b", "2")
                .put("a", new JSONObject().put("y", 1).put("x", "q"))
                .put("c", new JSONArray().put(new JSONObject().put("k", "v")).put(new JSONObject().put("k", "w")));
        // Worked example: values are flattened with keys in sorted order. a gives x=q then y=1, b
        // gives 2, and c's array elements follow in order as v and w. Joined with # this is
        // q#1#2#v#w.
        assertEquals("q#1#2#v#w", controller.getSignStr(json));
        // The signature is the MD5 of that string with # and the key appended, written as 32
        // lowercase hex digits with leading zeros kept.
        byte[] digest = MessageDigest.getInstance("MD5").digest(("q#1#2#v#w#" + KEY).getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), controller.sign(json, KEY));
    }
}
