/*
 * Exercises LayoutManager on a Robolectric Player activity whose DisplayManager2 is pinned to a
 * 1920x1080 screen. Each test writes .xlf files and a schedule.xml into file storage, reads them
 * through a fresh ScheduleManager and hands the resolved list to the manager. Playback is driven
 * by hand: setNextLayout prepares, startNextLayout swaps it in, and idle advances the main looper
 * so widgets run. The test registers itself on the default EventBus in setUp so ViewRemovedEvents
 * land in removals. tearDown unregisters, stops the manager and drains the looper.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.events.ViewRemovedEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The schedule from schedule.xml played layout after layout, as the display manager drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LayoutManagerTest {
    private Player player;
    private DisplayManager2 display;
    private LayoutManager manager;
    /**
     * Filled by onEvent while this test is registered; the stop test clears it before counting the
     * removals that stopLayout causes.
     */
    private final List<ViewRemovedEvent> removals = new ArrayList<>();

    /**
     * The default EventBus calls this method by its onEvent name and its ViewRemovedEvent
     * parameter type.
     */
    public void onEvent(ViewRemovedEvent event) {
        removals.add(event);
    }

    @Before
    public void setUp() throws Exception {
        // Clearing the storage singleton and the static settings before each test keeps one test's
        // files and sync group from reaching the next.
        FileStorage.instance = null;
        PlayerSettings.libraryPath = "";
        PlayerSettings.syncGroup = "";
        player = Robolectric.buildActivity(Player.class).get();
        display = new DisplayManager2(player);
        // Matches the 1920x1080 that every layout file written by layoutFile declares.
        display.sizeOverride = new Region(0, 0, 1920, 1080);
        manager = new LayoutManager(player, display, new SceneLayout(new AbsoluteLayout(player)));
        manager.running = true;
        // Every layout from layoutFile shows a.png, so a real 20x20 PNG is written and registered
        // with the storage before any layout is built.
        File picture = FileStorage.getFile(player, "a.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FileStorage.getInstance(player).addFile("a.png", "md5");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // idle(0) then runs whatever tasks stopping has posted to the main looper, so none reach
        // the next test.
        manager.stop();
        idle(0);
    }

    @Test
    public void scheduledLayoutsPlayInTurn() throws Exception {
        layoutFile(21, "a.png");
        layoutFile(22, "a.png");
        schedule(item(21, 11, "") + item(22, 12, ""));

        // Two items alternate, and the third step wraps back to 21; the last layout should still
        // be playing after its 100 ms.
        assertEquals(List.of(21, 22, 21), playNext(3));
        assertTrue(manager.currentLayout.isAnyRegionRunning());
    }

    @Test
    public void aCollectionThatKeepsTheScheduleKeepsThePreparedNextLayout() throws Exception {
        layoutFile(21, "a.png");
        layoutFile(22, "a.png");
        schedule(item(21, 11, "") + item(22, 12, ""));
        // After one play, a prepared next layout and a schedule copy with the same items: the test
        // expects true and the same prepared Layout afterwards.
        playNext(1);
        manager.setNextLayout();
        Layout next = manager.nextLayout;
        assertTrue(manager.replaceSchedule(new ArrayList(manager.schedule)));
        assertEquals(next, manager.nextLayout);
    }

    @Test
    public void previousGoesBackToTheLayoutBeforeThePlayingOne() throws Exception {
        layoutFile(21, "a.png");
        layoutFile(22, "a.png");
        layoutFile(23, "a.png");
        schedule(item(21, 11, "") + item(22, 12, "") + item(23, 13, ""));
        assertEquals(List.of(21, 22, 23), playNext(3));
        // with the next layout prepared, then from the first layout round to the last
        manager.setNextLayout();
        // 23 is playing, so previous means 22; the 600 ms idle lets the change finish before
        // currentLayout is read.
        manager.layoutPrevious();
        manager.setNextLayout();
        idle(600);
        assertEquals(22, manager.currentLayout.layoutId);
        // From 22 the order carries on as scheduled: 23, then 21, and previous from 21 wraps round
        // to 23.
        assertEquals(List.of(23, 21), playNext(2));
        manager.layoutPrevious();
        manager.setNextLayout();
        idle(600);
        assertEquals(23, manager.currentLayout.layoutId);
    }

    @Test
    public void layoutsThatCannotPlayAreSkippedAndTheSplashFillsAnEmptySchedule() throws Exception {
        layoutFile(21, "a.png");
        // missing.png is never written, so layout 23 cannot play and every step falls back to 21.
        layoutFile(23, "missing.png");
        schedule(item(21, 11, "") + item(23, 13, ""));
        assertEquals(List.of(21, 21), playNext(2));

        // a layout file that will not build leaves the schedule
        Files.write(FileStorage.getFile(player, "23.xlf").toPath(), "<layout".getBytes(StandardCharsets.UTF_8));
        // From sequence 0, the test expects one setNextLayout to try the broken 23 and remove it,
        // leaving a single item.
        manager.sequence = 0;
        manager.setNextLayout();
        assertEquals(1, manager.schedule.size());
        manager.setNextLayout();
        assertEquals(21, manager.nextLayout.layoutId);

        // An empty schedule prepares the splash, layout id 0; once display.defaultLayout names 21,
        // the same empty schedule prepares 21.
        manager.replaceSchedule(new ArrayList());
        manager.setNextLayout();
        assertEquals(0, manager.nextLayout.layoutId);
        display.defaultLayout = ScheduleItem.forLayout(21);
        manager.setNextLayout();
        assertEquals(21, manager.nextLayout.layoutId);
    }

    @Test
    public void stopLayoutAndCyclePlaybackGoBySchedule() throws Exception {
        layoutFile(21, "a.png");
        layoutFile(31, "a.png");
        layoutFile(32, "a.png");
        // Both items share group key g and a play count of 2, so schedule() groups them into one
        // entry.
        String cycle = " cyclePlayback=\"1\" groupKey=\"g\" playCount=\"2\"";
        schedule(item(31, 41, cycle) + item(32, 42, cycle));
        // the group plays as one entry: each member its play count, then the next member
        assertEquals(1, manager.schedule.size());
        assertEquals(List.of(31, 31, 32, 32, 31), playNext(5));

        // a stop request names the schedule id, not the layout id
        schedule(item(21, 11, "") + item(31, 12, ""));
        manager.setNextLayout();
        assertEquals(21, manager.nextLayout.layoutId);
        // 21 is a layout id here and leaves the prepared layout alone; 11, the schedule id of 21,
        // clears it.
        manager.stopLayout(21);
        assertEquals(21, manager.nextLayout.layoutId);
        manager.stopLayout(11);
        assertNull(manager.nextLayout);
        manager.setNextLayout();
        manager.startNextLayout();
        // Layout 31 was started from schedule id 12, which the layout's node carries in its
        // sequence field.
        assertEquals(12, manager.currentLayout.layoutNode.sequence);
        removals.clear();
        // Stopping by layout id 31 posts no ViewRemovedEvent; stopping by its schedule id 12 posts
        // exactly one.
        manager.stopLayout(31);
        assertTrue(removals.isEmpty());
        manager.stopLayout(12);
        assertEquals(1, removals.size());
    }

    @Test
    public void followerPlaysTheSyncLayoutTheLeadNames() throws Exception {
        layoutFile(21, "a.png");
        layoutFile(51, "a.png");
        // Set before the schedule is read; item 51 carries syncEvent, and the normal schedule is
        // expected to hold only item 21.
        PlayerSettings.syncGroup = "127.0.0.1";
        Files.write(FileStorage.getFile(player, "schedule.xml").toPath(),
                ("<schedule>" + item(21, 11, "") + item(51, 15, " syncEvent=\"1\"") + "</schedule>").getBytes(StandardCharsets.UTF_8));
        ScheduleManager schedule = new ScheduleManager(player, null, new CachedValueStore(player), null);
        schedule.loadFromFile();
        ArrayList active = schedule.resolveActiveItems();
        // on a follower the sync layout plays only when the lead names it
        manager.replaceSchedule(schedule.resolveNormalAndInterrupts(active, null));
        // The sync items filtered from the same active list go to the separate sync schedule.
        manager.replaceSyncSchedule(ScheduleManager.filterSyncEvents(active));
        assertEquals(1, manager.schedule.size());

        // Matching is by schedule id: 11 belongs to a normal item and gives false, 15 picks layout
        // 51.
        assertFalse(manager.setNextLayoutToMatchSyncEvent(11));
        assertTrue(manager.setNextLayoutToMatchSyncEvent(15));
        assertEquals(51, manager.nextLayout.layoutId);
        manager.startNextLayout();
        assertEquals(51, manager.currentLayout.layoutId);
        // a new copy of the schedule leaves the sync layout playing
        assertTrue(manager.replaceSchedule(schedule.resolveNormalAndInterrupts(active, null)));
    }

    /**
     * Each round prepares, starts and runs the looper for 100 ms, then records the playing
     * layout's id, so the list gives the playing order.
     */
    private List<Integer> playNext(int count) {
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            manager.setNextLayout();
            manager.startNextLayout();
            idle(100);
            played.add(manager.currentLayout.layoutId);
        }
        return played;
    }

    /**
     * Groups cycle-playback items before resolving, as stopLayoutAndCyclePlaybackGoBySchedule
     * needs, and every call expects replaceSchedule to return false.
     */
    private void schedule(String items) throws Exception {
        File file = FileStorage.getFile(player, "schedule.xml");
        Files.write(file.toPath(), ("<schedule>" + items + "</schedule>").getBytes(StandardCharsets.UTF_8));
        ScheduleManager schedule = new ScheduleManager(player, null, new CachedValueStore(player), null);
        schedule.loadFromFile();
        ArrayList active = schedule.resolveActiveItems();
        assertFalse(manager.replaceSchedule(schedule.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(active), null)));
    }

    /**
     * Valid from a day ago to a day ahead, so the item is active whenever the test runs; more is
     * pasted inside the tag and must start with a space.
     */
    private static String item(int file, int scheduleId, String more) {
        return "<layout file=\"" + file + "\" fromdt=\"" + at(-1) + "\" todt=\"" + at(1) + "\" scheduleid=\"" + scheduleId
                + "\" priority=\"0\"" + more + "/>";
    }

    private static String at(int days) {
        return new LocalDateTime().plusDays(days).toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * One full-screen region with a single 10 s native image; the media id is the layout id with 1
     * appended, e.g. 211 for layout 21.
     */
    private void layoutFile(int id, String picture) throws Exception {
        String xlf = "<layout width=\"1920\" height=\"1080\"><region id=\"1\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\">"
                + "<media id=\"" + id + "1\" type=\"image\" render=\"native\" duration=\"10\"><options><uri>" + picture
                + "</uri></options></media></region></layout>";
        Files.write(FileStorage.getFile(player, id + ".xlf").toPath(), xlf.getBytes(StandardCharsets.UTF_8));
        // Registering the file with the storage is what the other tests rely on when they expect
        // this layout to be present.
        FileStorage.getInstance(player).addFile(id + ".xlf", "md5");
    }

    /**
     * Runs the main looper tasks that fall due within the given span of Robolectric's clock.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
