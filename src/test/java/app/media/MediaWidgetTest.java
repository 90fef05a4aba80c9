/*
 * Builds one-widget layouts from xlf files and checks each widget kind as its region runs it:
 * images, web and HTML-package pages, audio, shell commands, video-in on a panel, TV inputs on a
 * television, and spacers. play writes the layout, constructs it, checks canRun and starts it.
 * build stops after construction, so a test can check hasContent or canRun on its own. Time moves
 * only when the test idles the Robolectric main looper, so each duration is checked just before
 * and just after its end. Work on other threads is awaited by joins or bounded polling, and setUp
 * and tearDown reset the static storage, TV info, fault list, device control and television flag.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCookieManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import app.core.FileStorage;
import app.core.Layout;
import app.core.LayoutRegion;
import app.core.Region;
import app.core.ScheduleItem;
import app.core.SceneLayout;
import app.device.DeviceUtils;
import app.device.GenericDevice;
import tv.TvInfo;
import tv.TvInputStandIn;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Each widget kind is built from a layout file, started and expired by its region as the display
 * does it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MediaWidgetTest {
    private Player player;
    private Layout layout;
    private AbsoluteLayout scene;

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        FaultManager.getInstance().faults.clear();
        FileStorage.instance = null;
        TvInfo.instance = null;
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
        DeviceUtils.deviceControl = null;
        DeviceUtils.isTelevision = false;
    }

    /** Builds layout 9 with one region holding one widget, and starts it. */
    private MediaWidget play(String type, int duration, String options) throws Exception {
        build(type, duration, options);
        assertTrue(layout.canRun());
        layout.start();
        // idle(0) runs what start posted without moving the clock, so the widget has started by
        // the time play returns.
        idle(0);
        return layout.regions.get(0).media.get(0);
    }

    private MediaWidget build(String type, int duration, String options) throws Exception {
        // The type, the duration in seconds and the options text are spliced into a 1920x1080
        // layout with one 960x540 region at the top left; options may close and reopen the options
        // element to add siblings, as the looping-audio test does.
        String xlf = "<layout width=\"1920\" height=\"1080\" bgcolor=\"#000\"><region id=\"1\" width=\"960\" height=\"540\" top=\"0\" left=\"0\">"
                + "<media id=\"7\" type=\"" + type + "\" render=\"native\" duration=\"" + duration + "\"><options>" + options
                + "</options></media></region></layout>";
        Files.write(FileStorage.getFile(player, "9.xlf").toPath(), xlf.getBytes("UTF-8"));
        layout = new Layout(player, new Region(0, 0, 1920, 1080), ScheduleItem.forLayout(9), new SceneLayout(scene));
        layout.constructFromFile();
        return layout.regions.get(0).media.get(0);
    }

    private boolean expired() {
        // A region's ready flag marks that its widget has run its time and the region has moved
        // on.
        return layout.regions.get(0).ready;
    }

    private void idle(long ms) {
        // Runs the tasks due within ms of main-looper time, advancing the clock by that much.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private static void png(File file, int width, int height) throws Exception {
        // Writes a blank PNG of the given width and height, which is enough for the decoder to
        // learn the picture's size.
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void imageIsShownFittedAndExpiresAfterItsDuration() throws Exception {
        png(FileStorage.getFile(player, "pic.png"), 400, 200);
        ImageMedia image = (ImageMedia) play("image", 5, "<uri>pic.png</uri>");
        // The bitmap is decoded on loaderThread; after the join, idle(0) runs the step that puts
        // it on screen.
        image.loaderThread.join(5000);
        idle(0);
        assertTrue(image.prepared && image.layoutApplied);
        assertEquals(image.getView(), scene.getChildAt(scene.indexOfChild(image.getView())));
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) image.getView().getLayoutParams();
        // 2:1 into 960x540: full width, 480 high, centred
        assertEquals(960, params.width);
        assertEquals(480, params.height);
        assertEquals(30, params.y);
        // Duration 5 s: still running at 4000 ms, done by 5500.
        idle(4000);
        assertFalse(expired());
        idle(1500);
        assertTrue(expired());
    }

    @Test
    public void imagePlayedAgainComesFromTheCache() throws Exception {
        png(FileStorage.getFile(player, "again.png"), 400, 200);
        ImageMedia image = (ImageMedia) play("image", 2, "<uri>again.png</uri>");
        // an overlay: its region plays the image again when it ends
        layout.layoutNode.hasSuffix = true;
        image.loaderThread.join(5000);
        idle(0);
        // The loader thread and view of the first showing, kept to compare with the replay.
        Thread first = image.loaderThread;
        View shown = image.getView();
        // 2100 ms passes the 2 s duration, so the region has already played the image again.
        idle(2100);
        // shown again at once, without a second load
        assertSame(first, image.loaderThread);
        assertTrue(image.started && image.layoutApplied);
        // The replay gets a new view, laid out at the same height of 480.
        assertNotSame(shown, image.getView());
        assertEquals(480, image.getView().getLayoutParams().height);
        // One reference and a live bitmap after the swap: the replay holds the cached bitmap, and
        // it was not freed when the first view went.
        assertEquals(1, image.cacheEntry.refCount);
        assertFalse(image.cacheEntry.getBitmap().isRecycled());
    }

    @Test
    public void imageThatIsMissingOrUnreadable() throws Exception {
        // a missing file keeps the layout from running
        assertFalse(build("image", 5, "<uri>none.png</uri>").hasContent());
        // a file that does not decode shows nothing, and the region still moves on
        Files.write(FileStorage.getFile(player, "bad.png").toPath(), "not a picture".getBytes("UTF-8"));
        // With invalid data not allowed, the BitmapFactory shadow fails to decode the text file.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        ImageMedia image = (ImageMedia) play("image", 5, "<uri>bad.png</uri>");
        image.loaderThread.join(5000);
        idle(0);
        assertFalse(image.hasView());
        // The scene still holds a single child, so no image view was added.
        assertEquals(1, scene.getChildCount());
        // The region still ends at the 5 s duration.
        idle(5000);
        assertTrue(expired());
    }

    @Test
    public void webWidgetShowsItsStoredPageAndExpires() throws Exception {
        // the page the CMS gave for layout 9, region 1, widget 7, fetched a moment ago
        File page = FileStorage.getFile(player, "9_1_7.html");
        Files.write(page.toPath(), "<html>hi</html>".getBytes("UTF-8"));
        page.setLastModified(System.currentTimeMillis() + 1000);
        List<WebView> thirdPartyCookies = new CopyOnWriteArrayList<>();
        // The CookieManager shadow's static instance is replaced with one that records each
        // WebView granted third-party cookies.
        ReflectionHelpers.setStaticField(ShadowCookieManager.class, "cookieManager", new RoboCookieManager() {
            @Override
            public void setAcceptThirdPartyCookies(WebView view, boolean accept) {
                if (accept) {
                    thirdPartyCookies.add(view);
                }
            }
        });
        TextWidget text = (TextWidget) play("text", 5, "");
        assertTrue(text.started);
        // the page's third-party content keeps its cookies
        assertEquals(List.of(text.webView), thirdPartyCookies);
        // The local server serves the stored page, with the region width converted to dp and
        // visible=1 appended as query parameters.
        assertEquals(PlayerSettings.getLocalServerAddress() + "9_1_7.html?width=" + text.pixelsToDp(960) + "&visible=1",
                shadowOf(text.webView).getLastLoadedUrl());
        assertEquals(0, ((AbsoluteLayout.LayoutParams) text.webView.getLayoutParams()).x);
        assertTrue(scene.indexOfChild(text.webView) >= 0);
        idle(5100);
        assertTrue(expired());
        layout.regions.get(0).stop();
        // Stopping the region drops the WebView and empties the scene.
        assertNull(text.webView);
        assertEquals(0, scene.getChildCount());
        // a webpage in native mode opens its own address
        TextWidget web = (TextWidget) play("webpage", 5, "<modeid>1</modeid><uri>" + URLEncoder.encode("https://example.com/a?b=1", "UTF-8") + "</uri>");
        // The decoded address already has a query, so the parameters are joined to it with &.
        assertEquals("https://example.com/a?b=1&width=" + web.pixelsToDp(960) + "&visible=1", shadowOf(web.webView).getLastLoadedUrl());
    }

    @Test
    public void htmlPackageStartsOnceExtracted() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(FileStorage.getFile(player, "pkg.zip")))) {
            // index.html comes first in the archive, ahead of the scripts.
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>pkg</html>".getBytes("UTF-8"));
            // a package of many files is still being extracted when the widget starts
            for (int i = 0; i < 4000; i++) {
                zip.putNextEntry(new ZipEntry("assets/" + i + ".js"));
                zip.write(("var a" + i + ";").getBytes("UTF-8"));
            }
        }
        new WebView(player).destroy();
        HtmlPackageWidget html = (HtmlPackageWidget) play("htmlpackage", 20, "<uri>pkg.zip</uri><fileId>4</fileId>");
        // Polls for up to 5 s, idling the looper, for the widget to start while extraction may
        // still be running.
        for (int i = 0; i < 100 && !html.started; i++) {
            Thread.sleep(50);
            idle(0);
        }
        // fileId 4 names the extraction folder, package_4, under the library path.
        assertTrue(new File(FileStorage.getLibraryPath(player), "package_4/index.html").isFile());
        // started at once, not after the extraction wait
        assertTrue(html.started);
        assertEquals(PlayerSettings.getLocalServerAddress() + "package_4/index.html?width=" + html.pixelsToDp(960) + "&visible=1",
                shadowOf(html.webView).getLastLoadedUrl());
        // 20 s duration, done by 20100 ms.
        idle(20100);
        assertTrue(expired());
    }

    @Test
    public void audioPlaysToItsEndWithoutADuration() throws Exception {
        File file = FileStorage.getFile(player, "tune.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // 3000 ms of audio, ready at once with a prepare delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse("file://" + file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        AudioMedia audio = (AudioMedia) play("audio", 0, "<uri>tune.mp3</uri>");
        assertTrue(audio.mediaPlayer.isPlaying());
        // Duration 0 follows the 3 s track: running at 2900 ms, done by 3100.
        idle(2900);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
        // a missing file is no content
        assertFalse(build("audio", 0, "<uri>none.mp3</uri>").hasContent());
    }

    @Test
    public void loopingAudioOfAWidgetPlaysAsLongAsTheWidget() throws Exception {
        File file = FileStorage.getFile(player, "tune.mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse("file://" + file.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        png(FileStorage.getFile(player, "still.png"), 400, 200);
        // The options text closes the options element, adds an audio element with a looping uri
        // for media 8, and reopens options, which gives the image widget an audio child.
        MediaWidget image = play("image", 4, "<uri>still.png</uri></options><audio><uri loop=\"1\" mediaId=\"8\">tune.mp3</uri></audio><options>");
        AudioMedia audio = image.children.get(0);
        assertTrue(audio.mediaPlayer.isPlaying());
        // At 3500 ms the 3 s track has already ended once, yet it plays on because it loops.
        idle(3500);
        assertTrue(audio.mediaPlayer.isPlaying());
        // At 4100 ms the 4 s image has ended, and its audio player has been released and set to
        // null.
        idle(600);
        assertNull(audio.mediaPlayer);
        assertTrue(expired());
    }

    @Test
    public void shellCommandWidgetRunsItsCommandWhenStarted() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // An HTTP server on a free local port counts the requests it receives.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                hits.incrementAndGet();
                return newFixedLengthResponse("ok");
            }
        };
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            // Fields split by |: http, the server's /go URL, text/plain, and a JSON object naming
            // the get method.
            String command = "http|http://127.0.0.1:" + server.getListeningPort() + "/go|text/plain|{\"method\":\"get\"}";
            // URL-encoded because it sits inside the xlf.
            build("shellcommand", 5, "<androidCommand>" + URLEncoder.encode(command, "UTF-8") + "</androidCommand>");
            assertTrue(layout.canRun());
            // run when started, not when prepared
            assertEquals(0, hits.get());
            layout.start();
            idle(0);
            // The request goes out off the main thread, so it is polled for up to 5 s.
            for (int i = 0; i < 100 && hits.get() == 0; i++) {
                Thread.sleep(50);
            }
            assertEquals(1, hits.get());
            idle(5100);
            assertTrue(expired());
        } finally {
            server.stop();
        }
        // a shell line needs root or the system user, which this device lacks
        assertFalse(build("shellcommand", 5, "<androidCommand>ls</androidCommand>").hasContent());
    }

    @Test
    public void videoInOnAPanelSwitchesToItsInputAndBack() throws Exception {
        // With the maker set to Sharp, the videoin widget below comes out as a VideoInWidget.
        ShadowBuild.setManufacturer("Sharp");
        final List<String> inputs = new CopyOnWriteArrayList<>();
        // The override records each input switch instead of changing the screen's source.
        DeviceUtils.deviceControl = new GenericDevice(player.getApplicationContext()) {
            @Override
            public void setScreenInputSource(String input) {
                inputs.add(input);
            }
        };
        assertTrue(play("videoin", 3, "<sourceId>hdmi2</sourceId>") instanceof VideoInWidget);
        // The switch happens off the test thread, so the list is polled for up to 2 s.
        for (int i = 0; i < 100 && inputs.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("hdmi2"), inputs);
        idle(3100);
        assertTrue(expired());
        layout.regions.get(0).stop();
        for (int i = 0; i < 100 && inputs.size() < 2; i++) {
            Thread.sleep(20);
        }
        // Stopping the region switches the screen back to the player's own input, recorded after
        // hdmi2.
        assertEquals(Arrays.asList("hdmi2", VideoInWidget.PLAYER_INPUT), inputs);
    }

    /** Makes the device a television whose input service lists one input of each type given. */
    private static TvInputStandIn television(int... inputTypes) {
        DeviceUtils.isTelevision = true;
        TvInputStandIn inputs = new TvInputStandIn(inputTypes);
        // The TV input service lookup returns a proxy that forwards every ITvInputManager call to
        // the TvInputStandIn, which lists the inputs and records each one tuned.
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, ReflectionHelpers.createDelegatingProxy(ITvInputManager.class, inputs));
        return inputs;
    }

    @Test
    public void tvInputIsTunedOnATelevisionAndExpiresAfterItsDuration() throws Exception {
        TvInputStandIn inputs = television(TvInputInfo.TYPE_HDMI);
        TvInputMedia tv = (TvInputMedia) play("videoin", 3, "<sourceId>HDMI</sourceId>");
        // The TvView is put straight into the scene and tuned to the one input found for HDMI.
        assertSame(scene, tv.tvView.getParent());
        assertEquals(Arrays.asList(tv.inputId), inputs.tuned);
        idle(2900);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
        // stopped, the view gives up the session it asked for
        TvView view = tv.tvView;
        layout.regions.get(0).stop();
        assertNull(ReflectionHelpers.getField(view, "mSessionCallback"));
    }

    @Test
    public void tvInputTheDeviceLacksKeepsTheLayoutOff() throws Exception {
        // A television with no inputs at all.
        television();
        MediaWidget tv = build("videoin", 5, "<sourceId>HDMI</sourceId>");
        assertTrue(tv instanceof TvInputMedia);
        assertFalse(layout.canRun());
        // The missing source is raised in FaultManager under a name built from it.
        assertTrue(FaultManager.isFaultActive("tvsource_HDMI"));
    }

    @Test
    public void spacerShowsNothingForItsDuration() throws Exception {
        MediaWidget spacer = play("spacer", 3, "");
        // A spacer is built as a VideoInWidget, and the scene holds a single child.
        assertTrue(spacer instanceof VideoInWidget);
        assertEquals(1, scene.getChildCount());
        idle(2900);
        assertFalse(expired());
        idle(200);
        assertTrue(expired());
        layout.regions.get(0).stop();
        // on a handler it was given, stopped and started again, it runs its whole duration anew
        MediaWidget given = build("spacer", 5, "");
        // Given its own handler, the widget stops and starts again on that handler.
        given.handler = new Handler(Looper.getMainLooper());
        layout.start();
        idle(2000);
        // Stopped 2 s into its 5 s, then started again: 3500 ms after the restart it is still
        // running, so the 2 s already spent do not count, and it ends by 5100.
        given.stop();
        given.start2(0);
        idle(3500);
        assertFalse(expired());
        idle(1600);
        assertTrue(expired());
    }
}
