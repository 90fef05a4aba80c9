/*
 * Builds Layout objects from .xlf text written into file storage, against a SceneLayout that wraps
 * an AbsoluteLayout, and checks region geometry, z order, region limits, faults and timed playback
 * on the Robolectric main looper. build stores the text, chooses a splash item for id 0 and a
 * layout item otherwise, then constructs from the file. Each built layout is kept in built so
 * tearDown can stop its regions. The test registers on the default EventBus to collect
 * RegionExpiredEvents. PlayerSettings.maxRegionCount is static, so it is reset in setUp and
 * tearDown.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.events.RegionExpiredEvent;
import app.media.ImageMedia;
import app.media.MediaWidget;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** Layout files built into regions, scaled to the screen and played by their region runners. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LayoutTest {
    private Player player;
    private AbsoluteLayout root;
    private SceneLayout scene;
    /**
     * Added to before constructFromFile runs, so even a layout whose build throws has its regions
     * stopped in tearDown.
     */
    private final List<Layout> built = new ArrayList<>();
    /**
     * Filled by onEvent; the first test checks it stays empty until the last region has ended.
     */
    private final List<RegionExpiredEvent> expired = new ArrayList<>();

    public void onEvent(RegionExpiredEvent event) {
        expired.add(event);
    }

    @Before
    public void setUp() throws Exception {
        FileStorage.instance = null;
        PlayerSettings.libraryPath = "";
        // The first test builds three regions with this at 0, so 0 puts no limit on the region
        // count here.
        PlayerSettings.maxRegionCount = 0;
        player = Robolectric.buildActivity(Player.class).get();
        root = new AbsoluteLayout(player);
        scene = new SceneLayout(root);
        // Every image widget in these tests refers to a.png or b.png; any other name, such as
        // gone.png, stays missing.
        png("a.png");
        png("b.png");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        for (Layout layout : built) {
            for (LayoutRegion region : layout.regions) {
                region.stop();
            }
        }
        PlayerSettings.maxRegionCount = 0;
    }

    @Test
    public void layoutFileIsScaledToTheScreenAndItsRegionsPlayTheirWidgetsInTurn() throws Exception {
        // Fitting 1920x1080 into 960x600 takes the smaller ratio, 960/1920 = 0.5 against 600/1080,
        // so the layout is 960x540 inside a 600-high box.
        Layout layout = build(12, new Region(0, 0, 960, 600), "<layout width=\"1920\" height=\"1080\" bgcolor=\"#123\" background=\"b.png\">"
                + "<region id=\"r1\" width=\"960\" height=\"1080\" top=\"0\" left=\"0\" zindex=\"2\">"
                + image("1", "a.png", 2) + image("2", "b.png", 2) + "</region>"
                + "<region id=\"r2\" width=\"960\" height=\"540\" top=\"540\" left=\"960\">" + image("3", "a.png", 10) + "</region></layout>");

        // scale 0.5, centred vertically in 600: 30 px above and below
        assertEquals(List.of("background", "r1", "r2"), regionIds(layout));
        // With background b.png, the region list begins with a region named background; r1's
        // 960x1080 becomes 480x540 and sits 30 px down.
        LayoutRegion left = region(layout, "r1");
        assertEquals(30, left.top);
        assertEquals(0, left.left);
        assertEquals(480, left.width);
        assertEquals(540, left.height);
        LayoutRegion right = region(layout, "r2");
        // r2: top 540 × 0.5 + 30 = 300, left 960 × 0.5 = 480; it declares no zindex, and the test
        // expects 3.
        assertEquals(300, right.top);
        assertEquals(480, right.left);
        assertEquals(3, right.zIndex);
        assertTrue(layout.canRun());

        layout.start();
        idle(0);
        // The three-digit colour #123 is read as 0x11, 0x22, 0x33 and painted on the root view
        // once the layout starts.
        assertEquals(Color.rgb(0x11, 0x22, 0x33), ((ColorDrawable) root.getBackground()).getColor());
        assertEquals("1", left.current.mediaId);
        // Widget 1 lasts 2 s, so after 2.1 s region r1 has moved on to widget 2.
        idle(2100);
        assertEquals("2", left.current.mediaId);
        assertTrue(expired.isEmpty());
        // r1 reaches its end first and waits; the layout expires once r2 (10 s) ends too
        idle(2100);
        // After 4.2 s r1 has passed both 2 s widgets and is ready, yet nothing expires while r2
        // plays on.
        assertTrue(left.ready);
        assertTrue(expired.isEmpty());
        // 6 s more makes 10.2 s in all, past r2's 10 s widget, so a single RegionExpiredEvent for
        // layout 12 arrives.
        idle(6000);
        assertEquals(1, expired.size());
        assertEquals(12, expired.get(0).layoutId);
    }

    @Test
    public void splashCarriesTheLicenceNoticeAndLimitsAndFaultsAreKept() throws Exception {
        // the splash of an unlicensed display carries the notice band at its middle, above every region
        Layout splash = build(0, new Region(0, 0, 1920, 1080), "<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"s\" width=\"1920\" height=\"1080\" top=\"0\" left=\"0\" zindex=\"4\">" + image("9", "a.png", 10) + "</region></layout>");
        // Layout id 0 makes build use ScheduleItem.forSplash; the notice region's z index 5 sits
        // one above the declared region's 4.
        LayoutRegion notice = region(splash, "notice");
        assertEquals(5, notice.zIndex);
        assertEquals(440, notice.top);
        assertEquals(0, notice.left);
        assertEquals("text", notice.media.get(0).type);
        assertEquals(0, notice.media.get(0).left);

        // the player's region limit: one allowed, one built
        PlayerSettings.maxRegionCount = 1;
        Layout limited = build(13, new Region(0, 0, 1920, 1080), "<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"a\" width=\"10\" height=\"10\" top=\"0\" left=\"0\">" + image("1", "a.png", 5) + "</region>"
                + "<region id=\"b\" width=\"10\" height=\"10\" top=\"0\" left=\"0\">" + image("2", "a.png", 5) + "</region></layout>");
        // With the limit at 1, only the first declared region, a, is built.
        assertEquals(List.of("a"), regionIds(limited));
        // Reset at once, so the builds that follow in this test are not limited.
        PlayerSettings.maxRegionCount = 0;

        // a region without media, or media whose file is missing, keeps the layout from running
        assertFalse(build(14, new Region(0, 0, 1920, 1080), "<layout width=\"100\" height=\"100\">"
                + "<region id=\"a\" width=\"10\" height=\"10\" top=\"0\" left=\"0\"/></layout>").canRun());
        assertFalse(build(15, new Region(0, 0, 1920, 1080), "<layout width=\"100\" height=\"100\">"
                + "<region id=\"a\" width=\"10\" height=\"10\" top=\"0\" left=\"0\">" + image("1", "gone.png", 5) + "</region></layout>").canRun());

        // a file that does not parse is dropped from the library so that it is fetched again
        store("16.xlf", "<layout width=");
        try {
            // constructFromFile is expected to throw; what counts afterwards is whether 16.xlf
            // still exists.
            new Layout(player, new Region(0, 0, 100, 100), ScheduleItem.forLayout(16), scene).constructFromFile();
            fail("a broken layout file cannot build");
        } catch (Exception expected) {
        }
        assertFalse(FileStorage.getFile(player, "16.xlf").exists());
    }

    @Test
    public void resizeScalesEachRegionInItsPlace() throws Exception {
        // 960x540 is exactly half of 1920x1080, so there is no offset and the region's top is 540
        // × 0.5 = 270.
        Layout layout = build(17, new Region(0, 0, 960, 540), "<layout width=\"1920\" height=\"1080\">"
                + "<region id=\"a\" width=\"960\" height=\"540\" top=\"540\" left=\"960\">" + image("1", "a.png", 5) + "</region></layout>");
        LayoutRegion region = region(layout, "a");
        assertEquals(270, region.top);
        // At full size the scale is 1: top 540, left 960, width 960, and the widget's top follows
        // the region's to 540.
        layout.resize(new Region(0, 0, 1920, 1080));
        assertEquals(540, region.top);
        assertEquals(960, region.left);
        assertEquals(960, region.width);
        assertEquals(540, region.media.get(0).top);
    }

    @Test
    public void drawerWidgetTakesTheRegionsPlaceWhenAsked() throws Exception {
        // Widget 99 sits in a drawer, outside any region; region 1's 30 s image keeps it on its
        // first widget throughout.
        Layout layout = build(18, new Region(0, 0, 1920, 1080), "<layout width=\"1920\" height=\"1080\"><drawer id=\"d\">" + image("99", "b.png", 5)
                + "</drawer><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">" + image("1", "a.png", 30) + "</region></layout>");
        layout.start();
        idle(500);
        LayoutRegion region = region(layout, "1");
        ImageMedia shown = (ImageMedia) region.current;
        assertTrue(shown.started);

        // Region 1 and media 99 are passed as numbers; the drawer widget takes region 1's 960
        // width.
        layout.showWidget(1, 99);
        idle(500);
        MediaWidget drawn = region.current;
        assertEquals("99", drawn.mediaId);
        assertEquals(960, drawn.width);
        // the widget it replaced has stopped
        assertFalse(shown.started);
    }

    /**
     * The Layout is recorded in built before construction, so tearDown reaches it even if
     * constructFromFile throws.
     */
    private Layout build(int layoutId, Region size, String xlf) throws Exception {
        store(layoutId + ".xlf", xlf);
        ScheduleItem item = layoutId == 0 ? ScheduleItem.forSplash() : ScheduleItem.forLayout(layoutId);
        Layout layout = new Layout(player, size, item, scene);
        built.add(layout);
        layout.constructFromFile();
        return layout;
    }

    private static String image(String id, String file, int duration) {
        return "<media id=\"" + id + "\" type=\"image\" render=\"native\" duration=\"" + duration + "\"><options><uri>" + file
                + "</uri></options></media>";
    }

    private static List<String> regionIds(Layout layout) {
        List<String> ids = new ArrayList<>();
        for (LayoutRegion region : layout.regions) {
            ids.add(region.regionId);
        }
        return ids;
    }

    /**
     * Throws rather than returning null, so a missing region fails the test and names the id it
     * sought.
     */
    private static LayoutRegion region(Layout layout, String id) {
        for (LayoutRegion region : layout.regions) {
            if (region.regionId.equals(id)) {
                return region;
            }
        }
        throw new AssertionError("no region " + id);
    }

    /**
     * Writes the file without registering it with the storage.
     */
    private void store(String name, String text) throws Exception {
        Files.write(FileStorage.getFile(player, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates the parent directories first, since a fresh storage directory may not exist yet.
     */
    private void png(String name) throws Exception {
        File file = FileStorage.getFile(player, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs the main looper tasks that fall due within the given span of Robolectric's clock.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }
}
