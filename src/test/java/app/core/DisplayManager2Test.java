/*
 * Runs a DisplayManager2 on a Robolectric Player activity and checks it from outside. The tests
 * cover start, stop and restart with the schedule alarm, heartbeat recovery against a stub CMS,
 * overlays, layout actions, interrupts, and webhook or action events steering the playing layout.
 * setUp resets the file storage singleton, gives the local web server a free port and builds the
 * display. tearDown stops the display, or only its web server when a test started just that, and
 * stops the stub CMS. Work on other threads is awaited through waitFor(), which advances the main
 * looper's clock while polling, so timed events fire without real waiting.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import android.os.Looper;

import app.events.HeartBeatEvent;
import app.events.RegionExpiredEvent;
import fi.iki.elonen.NanoHTTPD;
import uk.org.galrivio.alarms.ScheduleChangeReceiver;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The display manager started, stopped and started again, and its heartbeat. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DisplayManager2Test {
    private Player player;
    private DisplayManager2 display;
    private NanoHTTPD cms;
    /**
     * Filled by onEvent() while this test object is registered on the EventBus; the layout change
     * test waits for its first entry.
     */
    private final List<RegionExpiredEvent> expired = new java.util.ArrayList<>();

    /**
     * EventBus delivers RegionExpiredEvent here only between register(this) and unregister(this).
     */
    public void onEvent(RegionExpiredEvent event) {
        expired.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Cleared so the storage is rebuilt for this test's Player instead of being kept from
        // another test.
        FileStorage.instance = null;
        PlayerSettings.libraryPath = "";
        // A port that is free at this moment, so the local web server can bind it; get() reaches
        // it through getLocalServerAddress().
        PlayerSettings.serverPort = freePort();
        PlayerSettings.xmrAddress = "DISABLED";
        player = Robolectric.buildActivity(Player.class).create().get();
        display = new DisplayManager2(player);
    }

    @After
    public void tearDown() {
        // A started display is stopped and the test waits until its web server is cleared; a test
        // that only called startWebServer() has that server stopped directly.
        if (display.running) {
            display.stop();
            waitFor(() -> display.webServer == null);
        } else if (display.webServer != null) {
            display.webServer.stop();
        }
        if (cms != null) {
            cms.stop();
        }
    }

    @Test
    public void startedDisplayShowsTheSplashAndAssessesTheScheduleAgainAfterARestart() throws Exception {
        display.start();
        // The splash is expected as layout 0. The wait also requires the next schedule check to be
        // over a minute ahead, so the first assessment has completed.
        waitFor(() -> display.layoutManager.currentLayout != null && display.nextScheduleCheck.isAfter(new LocalDateTime().plusMinutes(1)));
        assertEquals(0, display.layoutManager.currentLayout.layoutId);
        // the next assessment is due by the schedule alarm
        // (another assessment may be replacing it, so it is waited for)
        ShadowAlarmManager alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
        // Polls until some pending alarm targets ScheduleChangeReceiver more than 60 s from now;
        // alarms without a PendingIntent are skipped.
        waitFor(() -> {
            boolean scheduled = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                scheduled |= alarm.operation != null && shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ScheduleChangeReceiver.class.getName())
                        && alarm.triggerAtTime > System.currentTimeMillis() + 60000;
            }
            return scheduled;
        });

        // stopped with an assessment still queued
        display.updateSchedule(false);
        display.stop();
        assertFalse(display.running);
        waitFor(() -> display.webServer == null);
        // Nulled so the wait below proves a new assessment ran after the restart, rather than
        // seeing the value left from before.
        display.nextScheduleCheck = null;
        display.start();
        // the alarm going off asks for a new assessment, which the restarted manager still runs
        new ScheduleChangeReceiver().onReceive(player, new Intent());
        waitFor(() -> display.nextScheduleCheck != null);
        // The restarted display's local server answers the status path with OK.
        assertEquals("OK", get("status"));
    }

    @Test
    public void heartbeatBringsABackgroundPlayerToTheFrontAndRestartsTheLocalServer() throws Exception {
        // A stub CMS on a system-chosen port that answers every request with the body 7.
        cms = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return newFixedLengthResponse("7");
            }
        };
        cms.start();
        PlayerSettings.xmdsUrl = "http://127.0.0.1:" + cms.getListeningPort() + "/xmds.php";
        // Only the web server is started, not the display, so tearDown stops that server directly.
        display.startWebServer();
        // views left behind by a layout that is gone are cleared; live and untagged ones stay
        AbsoluteLayout root = (AbsoluteLayout) display.scene.container;
        // Emptied first so the four views added below are the only children.
        root.removeAllViews();
        // Only the view tagged with this registered id and the untagged view survive the
        // heartbeat, in the order they were added.
        display.scene.dataConnectorIds.add(123);
        for (String tag : new String[] {"999_stub", null, "123_dataConnector", "5_dataConnector"}) {
            View child = new View(player);
            child.setTag(tag);
            root.addView(child);
        }
        display.onEventAsync(new HeartBeatEvent());
        assertNull("a healthy player in the foreground is left alone", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(2, root.getChildCount());
        assertEquals("123_dataConnector", root.getChildAt(1).getTag());

        // Reports this process as cached, so the next heartbeat sees the player in the background.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
        background.pid = Process.myPid();
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) player.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        // a local server that no longer answers is started again
        display.webServer.stop();
        display.onEventAsync(new HeartBeatEvent());
        // The heartbeat relaunched the Player activity, and the local server answers OK once more.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
        assertEquals(Player.class.getName(), restart.getComponent().getClassName());
        assertEquals("OK", get("status"));

        // without the CMS the player is not restarted, whatever its state
        cms.stop();
        display.onEventAsync(new HeartBeatEvent());
        // getNextStartedActivity() already consumed the earlier relaunch, so null here means this
        // heartbeat started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void overlayRunsWhileScheduledAndIsDestroyedWhenItLeavesTheSchedule() throws Exception {
        // A 100×100 layout with one region playing a single 10 s image.
        String xlf = "<layout width=\"100\" height=\"100\"><region id=\"1\" width=\"50\" height=\"50\" top=\"0\" left=\"0\">"
                + "<media id=\"81\" type=\"image\" render=\"native\" duration=\"10\"><options><uri>logo.png</uri></options></media></region></layout>";
        java.nio.file.Files.write(FileStorage.getFile(player, "8.xlf").toPath(), xlf.getBytes("UTF-8"));
        // The item is flagged with hasSuffix, as each overlay item in these tests is.
        ScheduleItem overlay = ScheduleItem.forLayout(8);
        overlay.hasSuffix = true;
        // Layouts are sized against this fixed 1920×1080 region.
        display.sizeOverride = new Region(0, 0, 1920, 1080);
        // Registered so the display receives bus events raised while the overlay plays; the
        // finally block unregisters it so the default bus does not keep it.
        de.greenrobot.event.EventBus.getDefault().register(display);
        try {
            display.scheduledLayouts.add(overlay);
            // With the item scheduled, the event builds one overlay, and the wait ends once one of
            // its regions is running.
            display.onEventBackgroundThread(new app.events.OverlayManageEvent());
            waitFor(() -> display.overlays.size() == 1 && ((Layout) display.overlays.get(0)).isAnyRegionRunning());
            Layout running = (Layout) display.overlays.get(0);
            assertTrue(display.scene.overlayIds.contains(running.instanceId));

            display.scheduledLayouts.clear();
            // With nothing scheduled, the overlay leaves the list at once, while its destruction
            // finishes later and is waited for.
            display.onEventBackgroundThread(new app.events.OverlayManageEvent());
            assertTrue(display.overlays.isEmpty());
            waitFor(running::isDestroyed);
        } finally {
            de.greenrobot.event.EventBus.getDefault().unregister(display);
        }
    }

    @Test
    public void layoutChangeActionLastsUntilItsLayoutHasPlayedThrough() throws Exception {
        String xlf = "<layout width=\"100\" height=\"100\"><region id=\"1\" width=\"50\" height=\"50\" top=\"0\" left=\"0\">"
                + "<media id=\"91\" type=\"image\" render=\"native\" duration=\"3\"><options><uri>logo.png</uri></options></media></region></layout>";
        java.nio.file.Files.write(FileStorage.getFile(player, "9.xlf").toPath(), xlf.getBytes("UTF-8"));
        // Registering 9.xlf in storage lets the action's layout be resolved; the hash given is
        // just the string md5.
        FileStorage.getInstance(player).addFile("9.xlf", "md5");
        player.displayManager = display;
        // A replace action for layout 9 under key change-1, which the display keeps in
        // layoutActions.
        app.events.LayoutEntry action = new app.events.LayoutEntry();
        action.mode = "replace";
        action.layoutId = 9;
        action.key = "change-1";
        display.onEventBackgroundThread(action);
        assertEquals(1, display.layoutActions.size());

        // A ScheduleManager fed only the pending actions, so its first active item is the action's
        // layout.
        ScheduleManager schedule = new ScheduleManager(player, null, new CachedValueStore(player), null);
        schedule.addLayouts(display.layoutActions);
        ScheduleItem item = (ScheduleItem) schedule.resolveActiveItems().get(0);
        // Registered so onEvent() collects the region expiry the layout raises after its 3 s image
        // has played.
        de.greenrobot.event.EventBus.getDefault().register(this);
        Layout layout = new Layout(player, new Region(0, 0, 1920, 1080), item, new SceneLayout(new AbsoluteLayout(player)));
        try {
            layout.constructFromFile();
            layout.start();
            waitFor(() -> !expired.isEmpty());
        } finally {
            de.greenrobot.event.EventBus.getDefault().unregister(this);
            // Stopped in finally, so it happens even when the wait fails.
            layout.stop(true);
        }
        // its layout has played once, so the action is done and leaves the schedule
        display.onEventBackgroundThread(expired.get(0));
        // Handing the first expiry back to the display removes the action that the layout came
        // from.
        assertTrue(display.layoutActions.isEmpty());
    }

    @Test
    public void anInterruptHandsBackWhenItsTurnEndsAndAnOverlayLeavesTheMainLayout() {
        ScheduleItem overlay = ScheduleItem.forLayout(14);
        overlay.hasSuffix = true;
        display.onEventBackgroundThread(new RegionExpiredEvent(14, overlay, "14"));
        // An overlay item's expiry does not move the main layout on.
        assertFalse(display.layoutManager.nextLayoutTriggered);
        ScheduleItem interrupt = ScheduleItem.forLayout(13);
        // With priority 600 the item acts as an interrupt, and its expiry triggers the next
        // layout.
        interrupt.priority = 600;
        display.onEventBackgroundThread(new RegionExpiredEvent(13, interrupt, "13"));
        assertTrue(display.layoutManager.nextLayoutTriggered);
    }

    @Test
    public void webhooksAndActionsSteerThePlayingLayout() throws Exception {
        // Layout 9 has one region with two 10 s images, 91 then 92.
        String xlf = "<layout width=\"100\" height=\"100\"><region id=\"3\" width=\"50\" height=\"50\" top=\"0\" left=\"0\">"
                + "<media id=\"91\" type=\"image\" render=\"native\" duration=\"10\"><options><uri>logo.png</uri></options></media>"
                + "<media id=\"92\" type=\"image\" render=\"native\" duration=\"10\"><options><uri>logo.png</uri></options></media></region></layout>";
        java.nio.file.Files.write(FileStorage.getFile(player, "9.xlf").toPath(), xlf.getBytes("UTF-8"));
        display.sizeOverride = new Region(0, 0, 1920, 1080);
        LayoutManager layouts = display.layoutManager;
        // Marked running by hand, because the display itself is not started in this test.
        layouts.running = true;
        // The schedule holds only layout 9, which setNextLayout() picks and startNextLayout()
        // starts.
        layouts.replaceSchedule(new java.util.ArrayList<>(List.of(ScheduleItem.forLayout(9))));
        layouts.setNextLayout();
        layouts.startNextLayout();
        waitFor(() -> layouts.currentLayout.regions.get(0).current != null);
        LayoutRegion region = layouts.currentLayout.regions.get(0);
        assertEquals("91", region.current.mediaId);

        app.events.WebHookDurationActionEvent extend = new app.events.WebHookDurationActionEvent();
        extend.targetId = 91;
        extend.action = "extend";
        extend.duration = 20;
        display.onEventMainThread(extend);
        // This advances 15 s of looper time, past the 10 s image duration, yet 91 still shows
        // because extend added 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("91", region.current.mediaId);

        app.events.WebHookDurationActionEvent expire = new app.events.WebHookDurationActionEvent();
        expire.targetId = 91;
        expire.action = "expire";
        display.onEventMainThread(expire);
        // expire ends 91 at once, and one second of looper time lets the region move on to 92.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("92", region.current.mediaId);

        // an action naming a layout by its code changes to that layout at once
        java.nio.file.Files.write(FileStorage.getFile(player, "10.xlf").toPath(), xlf.getBytes("UTF-8"));
        // Maps the code promo to layout 10, which was written with the same content.
        FileStorage.getInstance(player).layoutCodes.put("promo", 10);
        app.webview.Action action = new app.webview.Action();
        action.actionType = "navLayout";
        action.target = "screen";
        action.layoutCode = "promo";
        display.onEventMainThread(new app.events.ExecuteActionEvent(action));
        // Checked without waiting, since the change happens within onEventMainThread.
        assertEquals(10, layouts.currentLayout.layoutId);
        // Stopped here because tearDown stops only a running display, not this layout manager.
        layouts.stop();
    }

    private static String get(String path) throws IOException {
        // Reads the whole body from the local server at the given path, and disconnects even when
        // reading throws.
        HttpURLConnection connection = (HttpURLConnection) new URL(PlayerSettings.getLocalServerAddress() + path).openConnection();
        try {
            return new String(connection.getInputStream().readAllBytes());
        } finally {
            connection.disconnect();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Runs up to 200 rounds, each moving the main looper's clock 100 ms and sleeping 20 ms of
        // real time so worker threads progress. That is about 20 s of looper time and at least 4 s
        // real before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Fails the test when the condition never held within the rounds.
        assertTrue(condition.getAsBoolean());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system choose; the socket closes before returning so the player's server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
