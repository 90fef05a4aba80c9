/*
 * Plays an ad ("ssp") widget from end to end. A LoopbackAdExchange serves one four-second image
 * creative, and AdspaceExchangeManager, pointed at it through shared preferences, downloads that
 * creative. One AdspaceTask run then lets a layout's ssp widget show it. The widget ends after the
 * creative's length, and once its region stops, one impression reaches the exchange. Downloads and
 * reporting run off the main thread, so the test polls for them with bounded sleeps while
 * advancing the Robolectric main looper by hand.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import adexchange.LoopbackAdExchange;
import app.core.DisplayManager2;
import app.core.FileStorage;
import app.core.Layout;
import app.core.LayoutRegion;
import app.core.Region;
import app.core.ScheduleItem;
import app.core.SceneLayout;
import uk.org.galrivio.adspace.AdspaceExchangeManager;
import uk.org.galrivio.adspace.AdspaceTask;
import uk.org.galrivio.player.Player;

/**
 * An ad widget ("ssp") in a layout file plays the creative the exchange offers, as the display
 * does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class AdMediaTest {
    private Player player;
    private Layout layout;
    private AbsoluteLayout scene;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        // Cleared so that FileStorage is made anew for this test's player.
        FileStorage.instance = null;
        player = Robolectric.buildActivity(Player.class).get();
        scene = new AbsoluteLayout(player);
    }

    @After
    public void tearDown() {
        if (layout != null) {
            for (LayoutRegion region : layout.regions) {
                region.stop();
            }
        }
    }

    /** Builds layout 9 with one region holding one widget, and starts it. */
    private MediaWidget play(String type, int duration, String options) throws Exception {
        // A 1920x1080 layout whose one 960x540 region at the top left holds widget 7; the type,
        // the duration in seconds and the raw options text are spliced in, written as 9.xlf and
        // loaded for layout 9.
        String xlf = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
                + "<media id=\"7\" type=\"" + type + "\" render=\"native\" duration=\"" + duration + "\"><options>" + options
                + "</options></media></region></layout>";
        Files.write(FileStorage.getFile(player, "9.xlf").toPath(), xlf.getBytes("UTF-8"));
        layout = new Layout(player, new Region(0, 0, 1920, 1080), ScheduleItem.forLayout(9), new SceneLayout(scene));
        layout.constructFromFile();
        assertTrue(layout.canRun());
        layout.start();
        // idle(0) runs the tasks start posted without moving the clock.
        idle(0);
        return layout.regions.get(0).media.get(0);
    }

    private boolean expired() {
        // The region's ready flag is set once its widget has run its time.
        return layout.regions.get(0).ready;
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void png(File file, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void adWidgetPlaysTheExchangesCreativeForItsLength() throws Exception {
        File creative = new File(player.getCacheDir(), "ad1.png");
        png(creative, 400, 200);
        LoopbackAdExchange exchange = new LoopbackAdExchange(0);
        // Creative ad1: an image, 00:00:04 long, for a 1920x1080 screen.
        exchange.add("ad1", "image", creative, "00:00:04", 1920, 1080);
        exchange.start();
        AdspaceExchangeManager manager = new AdspaceExchangeManager(player.getApplicationContext());
        try {
            PreferenceManager.getDefaultSharedPreferences(player).edit().putString(AdspaceExchangeManager.PREF_URL, exchange.campaignUrl()).commit();
            player.displayManager = new DisplayManager2(player);
            player.displayManager.adspaceManager = manager;
            manager.setActive(true);
            manager.configure(true);
            // Waits up to 5 s (100 rounds of 50 ms) for the manager to store the creative as
            // axe_ad1.
            for (int i = 0; i < 100 && !FileStorage.getInstance(player).isValid(player, "axe_ad1"); i++) {
                Thread.sleep(50);
            }
            // Runs the task directly on this thread rather than scheduling it.
            new AdspaceTask(manager, 1).run();
            AdMedia ad = (AdMedia) play("ssp", 10, "<partnerId>p1</partnerId>");
            // Up to 250 rounds of 20 ms, idling the looper each time, until the ad's view is in
            // the scene.
            for (int i = 0; i < 250 && !(ad.hasView() && scene.indexOfChild(ad.getView()) >= 0); i++) {
                Thread.sleep(20);
                idle(0);
            }
            assertTrue(ad.hasView());
            assertTrue(scene.indexOfChild(ad.getView()) >= 0);
            // the creative's four seconds, not the widget's ten
            idle(3900);
            assertFalse(expired());
            // 3900 + 200 = 4100 ms passes the four-second mark.
            idle(200);
            assertTrue(expired());
            layout.regions.get(0).stop();
            // The impression is sent after the region stops and off the main thread, so it is
            // polled for up to 2 s.
            for (int i = 0; i < 100 && exchange.impressionCount("ad1") == 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(1, exchange.impressionCount("ad1"));
        } finally {
            // Stops the manager, its executor and the exchange even when an assertion fails, so
            // nothing keeps running into the next test.
            manager.state = 0;
            manager.executor.shutdownNow();
            exchange.stop();
        }
    }
}
