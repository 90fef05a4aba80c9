/*
 * Writes schedule.xml and layout files into file storage, then calls loadFromFile and the resolve
 * methods in the order a schedule assessment does. The tests check which items are active and how
 * priority, share of voice and an ad slot fill an hour. They also cover how plays-per-hour caps
 * and criteria filter items, and how commands, layout actions, data connectors and unreadable
 * files are handled. setUp clears the storage and criteria singletons and builds the
 * CachedValueStore that serves as the play count store. WeatherRequests posted on the default
 * EventBus are collected in weatherRequests.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.command.ScheduledCommand;
import app.events.LayoutEntry;
import app.events.LayoutEvent;
import app.events.WeatherRequest;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import exceptions.InvalidScheduleException;
import uk.org.galrivio.xmds.PlayerSettings;

/** schedule.xml in the library, read and resolved as the schedule assessment does. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {
    private Context context;
    /**
     * Shared with a DisplayManager2 in playsPerHourAndCriteria, so the plays that display records
     * are the ones the schedule reads.
     */
    private CachedValueStore playCounts;
    private ScheduleManager manager;
    private final List<WeatherRequest> weatherRequests = new ArrayList<>();

    public void onEvent(WeatherRequest request) {
        weatherRequests.add(request);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FileStorage.instance = null;
        PlayerSettings.libraryPath = "";
        CriteriaManager.instance = null;
        playCounts = new CachedValueStore(context);
        // Built without an ad exchange; the ad slot case builds a new manager that has one.
        manager = new ScheduleManager(context, null, playCounts, null);
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void scheduleGivesTheLayoutsThatMayPlayNow() throws Exception {
        // All six layout files exist, so only the schedule's own rules decide what is active.
        for (int id = 1; id <= 6; id++) {
            store(id + ".xlf", "<layout/>");
        }
        // 2 and 5 are plain items, 3 depends on missing.png, which is never stored, 4 starts
        // tomorrow, and 6 is an overlay.
        writeSchedule("<default file=\"1\"/>"
                + layout(2, 21, 0, "")
                + layout(3, 31, 0, " dependents=\"missing.png\"")
                + "<layout file=\"4\" fromdt=\"" + at(1) + "\" todt=\"" + at(2) + "\" scheduleid=\"41\" priority=\"0\"/>"
                + layout(5, 51, 0, "")
                + "<overlays>" + layout(6, 61, 0, "") + "</overlays>"
                + "<dependants><file>global.js</file></dependants>");

        manager.loadFromFile();
        ArrayList active = manager.resolveActiveItems();

        // The active list puts default 1 first, marked repeating, and keeps overlay 6; 3 and 4 are
        // left out.
        assertEquals(List.of(1, 2, 5, 6), ids(active));
        assertTrue(((ScheduleItem) active.get(0)).isRepeating);
        // The normal list drops both the default and the overlay, leaving 2 and 5.
        assertEquals(List.of(2, 5), ids(manager.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(active), null)));
        assertEquals(List.of(6), ids(ScheduleManager.filterOverlays(active)));
        assertEquals(List.of("global.js"), manager.globalDependants);
        // each assessment reads the items anew; equal ones hash alike
        manager.loadFromFile();
        // The equality check holds only if items from separate reads have matching equals and
        // hashCode.
        HashSet<Object> before = new HashSet<>(manager.resolveActiveItems());
        manager.loadFromFile();
        assertEquals(before, new HashSet<>(manager.resolveActiveItems()));
    }

    /**
     * The 20 s timeout fails the test instead of letting it hang if resolving an hour never
     * finishes.
     */
    @Test(timeout = 20000)
    public void priorityLevelsAndShareOfVoice() throws Exception {
        for (int id = 1; id <= 4; id++) {
            store(id + ".xlf", "<layout/>");
        }
        // the higher priority level hides the lower one
        writeSchedule(layout(1, 11, 0, "") + layout(2, 21, 2, " duration=\"300\""));
        manager.loadFromFile();
        // Priority 2 beats 0, so only layout 2 is left.
        assertEquals(List.of(2), ids(manager.resolveNormalAndInterrupts(manager.resolveActiveItems(), null)));

        // an interrupt with 600 s share of voice plays twice in the hour among ten normal plays
        writeSchedule(layout(2, 21, 0, " duration=\"300\"") + layout(3, 31, 0, " duration=\"300\" shareOfVoice=\"600\""));
        manager.loadFromFile();
        ArrayList hour = manager.resolveNormalAndInterrupts(manager.resolveActiveItems(), null);
        assertEquals(12, hour.size());
        // 3600 s at 300 s a play is 12 slots; the interrupt's 600 s is 2 plays at positions 1 and
        // 7, and layout 2 fills the other ten.
        assertEquals(List.of(2, 3, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2), ids(hour));

        // a layout whose stored play time is 0 counts as 60 s, so the hour still fills up
        FileStorage.getInstance(context).durations.put(4, 0);
        writeSchedule(layout(4, 41, 0, "") + layout(3, 31, 0, " duration=\"300\" shareOfVoice=\"600\""));
        manager.loadFromFile();
        hour = manager.resolveNormalAndInterrupts(manager.resolveActiveItems(), null);
        // With 60 s for layout 4 and 600 s for the interrupt, the interrupt still plays twice.
        assertEquals(60, ((ScheduleItem) hour.get(0)).duration);
        assertEquals(2, hour.stream().filter(item -> ((ScheduleItem) item).layoutId == 3).count());

        // the ad slot gets the share of voice the interrupts leave: 900 less 600 is one 300 s ad
        AdspaceExchangeManager exchange = new AdspaceExchangeManager(context);
        exchange.ads.add(new Object());
        exchange.shareOfVoice = 900;
        exchange.duration = 300;
        exchange.lastFillDate = new LocalDateTime();
        manager = new ScheduleManager(context, exchange, playCounts, null);
        writeSchedule(layout(2, 21, 0, " duration=\"300\"") + layout(3, 31, 0, " duration=\"300\" shareOfVoice=\"600\""));
        manager.loadFromFile();
        hour = manager.resolveNormalAndInterrupts(manager.resolveActiveItems(), manager.resolveAdspaceSpot());
        // 900 − 600 leaves 300 s, one ad slot shown as id −1; with 2 interrupt plays and 9 normal
        // ones, the hour still has 12 slots.
        assertEquals(List.of(2, 3, 2, 2, 2, -1, 2, 2, 2, 3, 2, 2), ids(hour));
    }

    @Test
    public void playsPerHourAndCriteria() throws Exception {
        store("1.xlf", "<layout/>");
        store("2.xlf", "<layout/>");
        writeSchedule(layout(1, 11, 0, " maxPlaysPerHour=\"2\"")
                + "<layout file=\"2\" fromdt=\"" + at(-1) + "\" todt=\"" + at(1) + "\" scheduleid=\"21\" priority=\"0\">"
                + "<criteria metric=\"temperature\" condition=\"gt\" type=\"weather\">20</criteria></layout>");
        manager.loadFromFile();

        // a criteria value the CMS has not given yet keeps the layout out and asks for weather once
        assertEquals(List.of(1), ids(manager.resolveActiveItems()));
        // The second read still leaves 2 out but posts no second WeatherRequest.
        assertEquals(List.of(1), ids(manager.resolveActiveItems()));
        assertEquals(1, weatherRequests.size());
        CriteriaManager.getInstance().putCriterion("temperature", 60, "25");
        // 25 is greater than 20, so 2 joins; 15 puts it out again.
        assertEquals(List.of(1, 2), ids(manager.resolveActiveItems()));
        CriteriaManager.getInstance().putCriterion("temperature", 60, "15");
        assertEquals(List.of(1), ids(manager.resolveActiveItems()));

        // two layout_end records for schedule 11 reach its cap of two plays an hour
        DisplayManager2 display = new DisplayManager2(org.robolectric.Robolectric.buildActivity(uk.org.galrivio.player.Player.class).get());
        // layout_end events that the display handles are recorded in playCounts, the store the
        // schedule manager reads.
        display.statManager = playCounts;
        for (int i = 0; i < 2; i++) {
            LayoutEvent end = new LayoutEvent("layout_end", false);
            end.key = "L1";
            end.regionId = 11;
            end.maxPlays = 2;
            end.layoutId = 1;
            display.onEventAsync(end);
        }
        // Layout 1 has reached its two plays, and layout 2 still fails its criterion at 15, so
        // nothing is active.
        assertEquals(List.of(), ids(manager.resolveActiveItems()));
        // the count belongs to the hour it was made in
        playCounts.lastClear = new LocalDateTime().minusHours(1);
        assertEquals(List.of(1), ids(manager.resolveActiveItems()));
    }

    @Test
    public void commandsLayoutActionsAndBrokenSchedules() throws Exception {
        store("7.xlf", "<layout/>");
        // The second command's criterion, door eq open, has no value, so only reboot is loaded.
        writeSchedule("<command code=\"reboot\" date=\"" + at(0) + "\"/>"
                + "<command code=\"never\" date=\"" + at(0) + "\"><criteria metric=\"door\" condition=\"eq\">open</criteria></command>");
        manager.loadFromFile();
        assertEquals(1, manager.commands.size());
        ScheduledCommand command = (ScheduledCommand) manager.commands.get(0);
        assertEquals("reboot", command.commandCode);
        assertFalse(command.isSent());
        command.markSent();
        // the next assessment reads the file again; the command it gets is the one already sent
        manager.loadFromFile();
        // The sent mark survives a fresh read of the file.
        assertTrue(((ScheduledCommand) manager.commands.get(0)).isSent());

        // a layout change action plays its layout whatever the schedule's times
        LayoutEntry entry = new LayoutEntry();
        entry.layoutId = 7;
        entry.key = "action-1";
        // The entry carries only a layout id and a key; the test expects it to become a pending
        // item whose durationText holds the key.
        manager.addLayouts(new ArrayList<>(List.of(entry)));
        ArrayList active = manager.resolveActiveItems();
        assertEquals(List.of(7), ids(active));
        assertTrue(((ScheduleItem) active.get(0)).isPending);
        assertEquals("action-1", ((ScheduleItem) active.get(0)).durationText);

        // each reload replaces the data connectors; a schedule without any leaves none
        store("c.js", "run()");
        writeSchedule("<dataConnectors><connector js=\"c.js\" fromdt=\"" + at(-1) + "\" todt=\"" + at(1)
                + "\" scheduleid=\"71\" dataSetId=\"5\" priority=\"0\"/></dataConnectors>");
        manager.loadFromFile();
        // Loading twice still leaves one connector, so each load replaces the list instead of
        // adding to it.
        manager.loadFromFile();
        assertEquals(1, manager.dataConnectors.size());
        writeSchedule("");
        manager.loadFromFile();
        assertTrue(manager.dataConnectors.isEmpty());

        // A truncated tag that no XML parser accepts.
        Files.write(FileStorage.getFile(context, "schedule.xml").toPath(), "<schedule><layout".getBytes(StandardCharsets.UTF_8));
        try {
            manager.loadFromFile();
            fail("an unreadable schedule must be reported to the caller, which then keeps the old one");
        } catch (InvalidScheduleException expected) {
        }
    }

    @Test
    public void overlayPushPutsItsLayoutOverThePlayingOne() throws Exception {
        store("3.xlf", "<layout/>");
        // The overlay is made from push JSON by StateListener.toEvent and handed to the schedule
        // like any other added layout.
        Object overlay = StateListener.toEvent(new JSONObject("{\"action\":\"overlay\",\"layoutId\":3}"));
        manager.addLayouts(new ArrayList<>(List.of(overlay)));
        ArrayList active = manager.resolveActiveItems();
        assertEquals(List.of(3), ids(ScheduleManager.filterOverlays(active)));
        // The overlay shows up only among the overlays; the normal list stays empty.
        assertTrue(manager.resolveNormalAndInterrupts(ScheduleManager.groupCyclePlayback(active), null).isEmpty());
    }

    private static String at(int days) {
        return new LocalDateTime().plusDays(days).toString("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Valid from yesterday to tomorrow, with the priority set by the caller; more is pasted inside
     * the tag and starts with a space.
     */
    private static String layout(int file, int scheduleId, int priority, String more) {
        return "<layout file=\"" + file + "\" fromdt=\"" + at(-1) + "\" todt=\"" + at(1) + "\" scheduleid=\"" + scheduleId
                + "\" priority=\"" + priority + "\"" + more + "/>";
    }

    private void writeSchedule(String body) throws Exception {
        store("schedule.xml", "<schedule>" + body + "</schedule>");
    }

    /**
     * Registers the file with the storage after writing it, so the schedule treats it as present.
     */
    private void store(String name, String text) throws Exception {
        File file = FileStorage.getFile(context, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        FileStorage.getInstance(context).addFile(name, "md5");
    }

    /**
     * Casts each item to ScheduleItem, so any other kind of item fails the test.
     */
    private static List<Integer> ids(List items) {
        List<Integer> ids = new ArrayList<>();
        for (Object item : items) {
            ids.add(((ScheduleItem) item).layoutId);
        }
        return ids;
    }
}
