/*
 * Robolectric tests that bind XmrSubscriberService the way DisplayManager2.startXmr does, point it
 * at a local PushServer on free ports, and check that pushed actions become EventBus events or
 * preference writes. The test object registers itself on the default EventBus so its onEvent
 * handlers queue each received event, and tests poll that queue with timeouts. setUp starts a
 * fresh server before every test, and tearDown unregisters, destroys whatever bind created, stops
 * the server and restores the global address that bind overwrites. Delivery happens on other
 * threads, so tests wait by polling.
 */
package uk.org.galrivio.xmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import app.core.DispatchRunnable;
import app.core.DisplayManager2;
import app.events.PurgeAllEvent;
import app.events.ScreenShotRequestEvent;
import app.events.XmdsStartEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.PlayerSettings;
import xmr.standin.PushServer;

/** Push messages from the stand-in push server reach the display manager's listener as events. */
@RunWith(RobolectricTestRunner.class)
public class XmrSubscriberServiceTest {
    /**
     * Filled only by the onEvent handlers below; polling with a timeout makes a missing event fail
     * the test instead of hanging it.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private PushServer server;
    private ServiceController<XmrSubscriberService> controller;
    private int webSocketPort;
    private int zmqPort;
    /**
     * Read once when the test object is built, so tearDown can put back the global setting that
     * bind replaces; otherwise one test's address would carry into the next.
     */
    private final String address = PlayerSettings.xmrAddress;

    public void onEvent(XmdsStartEvent event) { events.add(event); }
    public void onEvent(ScreenShotRequestEvent event) { events.add(event); }
    public void onEvent(PurgeAllEvent event) { events.add(event); }

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        webSocketPort = freePort();
        // Separate ports for the WebSocket and ZeroMQ listeners of the same server.
        zmqPort = freePort();
        server = new PushServer(webSocketPort, zmqPort);
        server.start(5000, false);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // controller stays null when a test never reached bind.
        if (controller != null) {
            controller.unbind().destroy();
        }
        server.stop();
        PlayerSettings.xmrAddress = address;
    }

    @Test
    public void webSocketMessageBecomesEvent() throws Exception {
        XmrSubscriberService service = bind("ws://127.0.0.1:" + webSocketPort + "/xmr");
        // Heartbeats and publishes below only mean anything once the server counts this service as
        // subscribed.
        waitFor(() -> server.subscribers() == 1);

        DateTime before = PlayerApplication.xmrHeartbeatTime();
        server.heartbeat();
        // Uses a reference comparison, so any newly stored DateTime ends the wait, proving a
        // message got through before actions are sent.
        waitFor(() -> PlayerApplication.xmrHeartbeatTime() != before);

        server.publish(service.channel, "{\"action\":\"collect\"}");
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof XmdsStartEvent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Removing the key first makes the wait below meaningful: getLong returns the default 0
        // until the licence-check action writes a time.
        prefs.edit().remove("licenceLastCheck").commit();
        server.publish(service.channel, "{\"action\":\"licence-check\"}");
        waitFor(() -> prefs.getLong("licenceLastCheck", 0) > 0);
    }

    @Test
    public void zeroMqMessageOnOurChannelBecomesEvent() throws Exception {
        XmrSubscriberService service = null;
        DateTime before = PlayerApplication.xmrHeartbeatTime();
        // jeromq now and then leaves a new connection stuck in its handshake (until its 30 s limit);
        // a fresh binding, as an XmrReconfigureEvent makes, connects anew.
        for (int attempt = 0; attempt < 3 && PlayerApplication.xmrHeartbeatTime() == before; attempt++) {
            // The earlier binding is destroyed first so only one service is subscribed.
            if (controller != null) {
                controller.unbind().destroy();
            }
            service = bind("tcp://127.0.0.1:" + zmqPort);
            // A PUB socket drops what it sends before the subscription reaches it.
            for (int i = 0; i < 60 && PlayerApplication.xmrHeartbeatTime() == before; i++) {
                server.heartbeat();
                Thread.sleep(50);
            }
        }
        assertNotSame(before, PlayerApplication.xmrHeartbeatTime());

        // The purge goes to another channel and must be filtered out, so the 300 ms poll below
        // finds no PurgeAllEvent after the screenshot event.
        server.publish("another-display", "{\"action\":\"purge\"}");
        server.publish(service.channel, "{\"action\":\"screenshot\"}");
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof ScreenShotRequestEvent);
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void lostWebSocketIsReconnectedAfterBackOff() throws Exception {
        XmrSubscriberService service = bind("ws://127.0.0.1:" + webSocketPort + "/xmr");
        waitFor(() -> server.subscribers() == 1);

        server.stop();
        // the socket is given up first, then the next attempt is set
        waitFor(() -> service.webSocket == null && service.nextReconnectAt > 0);
        // Exact equality expects a 10 s back-off on elapsedRealtime; it holds only while
        // Robolectric's clock has not moved between the service setting it and this read.
        assertEquals(SystemClock.elapsedRealtime() + 10000, service.nextReconnectAt);
        // Reuses the WebSocket port so the service's stored address reaches the new server.
        server = new PushServer(webSocketPort, freePort());
        server.start(5000, false);

        // The watchdog's round (every 5 s on the service's own timer) leaves it until the back-off has passed.
        DispatchRunnable watchdog = new DispatchRunnable(service, 14);
        // Running the watchdog step by hand replaces waiting for its timer; before the back-off it
        // must leave the socket null.
        watchdog.run();
        assertNull(service.webSocket);
        // Advancing by exactly the 10 s back-off brings elapsedRealtime to nextReconnectAt, so the
        // next run reconnects.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        watchdog.run();
        waitFor(() -> server.subscribers() == 1);

        server.publish(service.channel, "{\"action\":\"collect\"}");
        assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof XmdsStartEvent);
        // The delay is still 10000 ms after one failure and one successful reconnect.
        assertEquals(10000, service.reconnectDelay);
    }

    /** Binds the service the way the display manager does, with the intent it makes. */
    private XmrSubscriberService bind(String address) {
        Player player = Robolectric.buildActivity(Player.class).create().get();
        DisplayManager2 displayManager = new DisplayManager2(player);
        PlayerSettings.xmrAddress = address;
        displayManager.startXmr();
        // Under Robolectric startXmr only records the start intent; the service is then built from
        // that intent and its binder handed to the display manager's connection as the system
        // would.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        controller = Robolectric.buildService(XmrSubscriberService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        displayManager.xmrConnection.onServiceConnected(intent.getComponent(), binder);
        return controller.get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 × 50 ms = 10 s; the condition is checked once more for the assertion, so a
        // success on the last pass still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static int freePort() throws Exception {
        // Port 0 makes the OS choose a free port; the socket closes on return so the server can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
