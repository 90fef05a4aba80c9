/*
 * Runs full XmdsService collections against a CmsStandIn server that serves a layout, a schedule
 * and a media file larger than one chunk. It then checks the file library, the settings taken, and
 * the inventory and status the server recorded. setUp undoes the statics an earlier test leaves
 * (the FileStorage and DatabaseHelper singletons, the service's bus listener, the probed versions
 * and the last sync time), so each test builds a fresh library. collect starts the service and
 * polls XmdsService.running, so every assertion sees a finished collection. Provisioned counts
 * each XmdsFullyProvisionedEvent and keeps the last UpdateApkEvent posted on the EventBus.
 */
package uk.org.galrivio.xmds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.CriteriaEntry;
import app.core.CriteriaManager;
import app.core.FileStorage;
import app.data.DatabaseHelper;
import app.events.CmsConnectionChangedEvent;
import app.events.UpdateApkEvent;
import app.events.WeatherRequest;
import app.events.XmdsFullyProvisionedEvent;
import cms.standin.CmsStandIn;
import soap.SoapService;

/** The collection: register, required files into the library, schedule, inventory, status. */
@RunWith(RobolectricTestRunner.class)
public class XmdsServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Public, with public onEvent methods, because the EventBus finds subscriber methods by the
     * onEvent name and the event type.
     */
    public static class Provisioned {
        /**
         * The fields are volatile because events may be delivered on the service's threads while
         * the test thread reads them.
         */
        public volatile int count;
        public volatile UpdateApkEvent update;

        public void onEvent(XmdsFullyProvisionedEvent e) {
            count++;
        }

        public void onEvent(UpdateApkEvent e) {
            update = e;
        }
    }

    private final Provisioned provisioned = new Provisioned();
    private Context ctx;
    private File content;
    private File output;
    private CmsStandIn cms;
    private byte[] media;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // A library of an earlier test is neither moved here nor reused.
        if (FileStorage.instance != null) {
            EventBus.getDefault().unregister(FileStorage.instance);
        }
        FileStorage.instance = null;
        // libraryPath is reset so the library is placed afresh rather than under a folder from an
        // earlier test.
        PlayerSettings.libraryPath = null;
        FileStorage.widgets.clear();
        if (DatabaseHelper.instance != null) {
            // The old database is closed before it is dropped, so a fresh one opens for this test.
            DatabaseHelper.instance.close();
        }
        DatabaseHelper.instance = null;
        SoapService.probedVersions.clear();
        XmdsClient.lastSyncTime = null;
        // The service's listener is static and registered on the bus; removing it keeps an old one
        // from acting on this test's events.
        if (XmdsService.listener != null) {
            EventBus.getDefault().unregister(XmdsService.listener);
            XmdsService.listener = null;
        }
        content = tmp.newFolder("content");
        output = tmp.newFolder("output");
        // The layout carries code "welcome", which storage records against layout 1.
        write("1.xlf", "<layout width=\"1920\" height=\"1080\" code=\"welcome\"><region id=\"2\"><media id=\"5\" type=\"text\""
                + " duration=\"10\"><raw>&lt;p&gt;Hello&lt;/p&gt;</raw></media></region></layout>");
        write("schedule.xml", "<schedule><default file=\"1\"/></schedule>");
        // Larger than one GetFile chunk, so it comes in two.
        media = new byte[XmdsClient.CHUNK_SIZE + 1000];
        // A fixed seed gives the same bytes on each run, and byte-for-byte comparison catches a
        // wrong offset in the second chunk.
        new Random(5).nextBytes(media);
        Files.write(new File(content, "pic.png").toPath(), media);
        cms = new CmsStandIn(content, output, 0, "key1");
        cms.start();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        p.edit().putString("serverAddress", cms.getAddress()).putString("serverKey", "key1")
                .putString("hardwareKey", "hw1").commit();
        PlayerSettings.load(p, ctx, true);
        EventBus.getDefault().register(provisioned);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(provisioned);
        cms.stop();
    }

    @Test
    public void collectionFillsTheLibrary() throws Exception {
        // serverKey=other must be ignored; collectInterval 120 becomes 120000 ms.
        write("display.properties", "collectInterval=120\nstatsEnabled=0\nserverKey=other\ncommand.reboot=reboot\ntag.city=Leeds\n");
        new File(content, "data").mkdir();
        // The server serves data/77.json for a data widget, and it lands in the library as
        // 77.json.
        write("data/77.json", "{\"rows\":[1,2]}");
        collect();

        assertEquals(120000, PlayerSettings.collectIntervalMs);
        assertFalse(PlayerSettings.statsEnabled);
        assertEquals("key1", PlayerSettings.serverKey);
        assertEquals("reboot", PlayerSettings.getCommand("reboot").commandString);
        assertEquals("Leeds", PlayerSettings.getTag("city").value);

        FileStorage storage = FileStorage.getInstance(ctx);
        assertTrue(storage.isValid(ctx, "pic.png"));
        assertArrayEquals(media, Files.readAllBytes(FileStorage.getFile(ctx, "pic.png").toPath()));
        assertTrue(storage.isValid(ctx, "1.xlf"));
        assertEquals(1, storage.layoutCodes.get("welcome"));
        assertEquals("<schedule><default file=\"1\"/></schedule>", read(FileStorage.getFile(ctx, "schedule.xml")));
        assertTrue(latest("inventory").contains("id=\"pic.png\" complete=\"1\""));
        assertTrue(latest("status").contains("\"licenceState\":\"unlicensed\""));
        assertNotNull(XmdsClient.lastSyncTime);
        // One collection that got every file posts the provisioned event once.
        assertEquals(1, provisioned.count);
        // Data widgets are fetched on the reporter's executor.
        for (int i = 0; i < 50 && !FileStorage.getFile(ctx, "77.json").exists(); i++) {
            Thread.sleep(100);
        }
        assertEquals("{\"rows\":[1,2]}", read(FileStorage.getFile(ctx, "77.json")));
    }

    @Test
    public void updatesComeOnlyInTheUpgradeWindow() throws Exception {
        write("player-999.apk", "new version");
        long now = System.currentTimeMillis();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        // A window from two to three hours ahead (7200000 to 10800000 ms) does not hold the
        // current time, so the apk is not fetched and no update is posted.
        write("display.properties", "updateStartWindow=" + hm.format(new Date(now + 7200000L))
                + "\nupdateEndWindow=" + hm.format(new Date(now + 10800000L)) + "\n");
        collect();
        assertFalse(FileStorage.getFile(ctx, "player-999.apk").exists());
        assertEquals(null, provisioned.update);

        // A window from 00:00 to 00:00 lets the update in at whatever time the test runs.
        write("display.properties", "updateStartWindow=00:00\nupdateEndWindow=00:00\n");
        collect();
        File apk = FileStorage.getFile(ctx, "player-999.apk");
        assertEquals("new version", read(apk));
        // The version code 999 comes from the file name player-999.apk.
        assertEquals(999, provisioned.update.apkVersionCode);
        assertEquals(apk.getAbsolutePath(), provisioned.update.apkLocation);
        String md5 = FileStorage.getInstance(ctx).getHash("player-999.apk");
        assertEquals(md5, provisioned.update.apkMd5);

        // The update installed last is not offered again.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("installedUpgradeMd5", md5).commit();
        provisioned.update = null;
        collect();
        assertEquals(null, provisioned.update);
    }

    @Test
    public void changedDamagedAndCorruptFiles() throws Exception {
        collect();
        File library = FileStorage.getFile(ctx, "pic.png");

        // Changed at the CMS, and damaged in the library: both are fetched again.
        write("pic.png", "new picture");
        // Overwriting the library copy of the layout breaks its hash, so the next collection
        // fetches it again.
        Files.write(FileStorage.getFile(ctx, "1.xlf").toPath(), "<layout/>".getBytes(StandardCharsets.UTF_8));
        collect();
        assertEquals("new picture", read(library));
        assertEquals(read(new File(content, "1.xlf")), read(FileStorage.getFile(ctx, "1.xlf")));
        // A second full collection posts the provisioned event again, making 2.
        assertEquals(2, provisioned.count);

        // A transfer that does not match the checksum the CMS named is refused; the old copy stays.
        File source = new File(content, "pic.png");
        write("pic.png", "broken data");
        // The server reuses the md5Cache entry for this path because its stamp matches the file's
        // modified time and length, so it names a checksum the new bytes do not match.
        cms.md5Cache.put(source.getAbsolutePath(), new String[]{source.lastModified() + "/" + source.length(),
                "0123456789abcdef0123456789abcdef"});
        collect();
        assertEquals("new picture", read(library));
        // No .part file is left behind after the refused transfer, and the library copy keeps its
        // old bytes.
        assertFalse(new File(library.getPath() + ".part").exists());
        assertTrue(latest("inventory").contains("id=\"pic.png\" complete=\"0\""));
        // This collection was not complete, so the count stays at 2.
        assertEquals(2, provisioned.count);
    }

    @Test
    public void filesTheCmsDropsLeaveTheLibrary() throws Exception {
        write("b.png", "b");
        collect();
        assertTrue(FileStorage.getInstance(ctx).isValid(ctx, "b.png"));
        // Deleting the file from the server's content drops it from the required files.
        new File(content, "b.png").delete();
        collect();
        FileStorage storage = FileStorage.getInstance(ctx);
        assertFalse(FileStorage.getFile(ctx, "b.png").exists());
        // Its hash is forgotten as well, while the files still required stay valid.
        assertEquals(null, storage.getHash("b.png"));
        assertTrue(storage.isValid(ctx, "pic.png") && storage.isValid(ctx, "1.xlf") && storage.isValid(ctx, "schedule.xml"));
    }

    @Test
    public void filesWaitForTheDownloadWindow() throws Exception {
        long now = System.currentTimeMillis();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        write("display.properties", "downloadStartWindow=" + hm.format(new Date(now + 7200000L))
                + "\ndownloadEndWindow=" + hm.format(new Date(now + 10800000L)) + "\n");
        collect();
        assertFalse(FileStorage.getFile(ctx, "pic.png").exists());
        assertTrue(latest("inventory").contains("id=\"pic.png\" complete=\"0\""));
        // The schedule still arrives, but pic.png waits, so the collection does not count as fully
        // provisioned.
        assertTrue(FileStorage.getFile(ctx, "schedule.xml").exists());
        assertEquals(0, provisioned.count);

        // A window that spans midnight and holds the current time lets them in.
        write("display.properties", "downloadStartWindow=" + hm.format(new Date(now - 60000L))
                + "\ndownloadEndWindow=" + hm.format(new Date(now - 120000L)) + "\n");
        // Start one minute ago and end two minutes ago puts the end before the start as times of
        // day: the window runs through midnight and covers all but that one minute, now included.
        collect();
        assertTrue(FileStorage.getInstance(ctx).isValid(ctx, "pic.png"));
        assertEquals(1, provisioned.count);
    }

    @Test
    public void weatherRequestFillsTheCriteria() throws Exception {
        // weather.properties gives the values the service answers a WeatherRequest with.
        write("weather.properties", "weatherTemp=21\nweatherCondition=rain\n");
        collect();
        // Asked by the schedule when weather criteria appear.
        CriteriaManager.getInstance().store = new HashMap();
        EventBus.getDefault().post(new WeatherRequest());
        HashMap criteria = (HashMap) CriteriaManager.getInstance().store;
        // The request is handled off the posting thread, so this polls for up to 5 s.
        for (int i = 0; i < 50 && criteria.size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals("21", ((CriteriaEntry) criteria.get("weatherTemp")).value);
        assertEquals("rain", ((CriteriaEntry) criteria.get("weatherCondition")).value);
    }

    @Test
    public void changedConnectionCountsOnlyOnceRegisteredThere() throws Exception {
        collect();
        assertTrue(XmdsClient.isRegistered());
        // Other details applied (as the settings page does): not registered under them yet ...
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        p.edit().putString("hardwareKey", "hw2").commit();
        // Loading a different hardware key makes isRegistered false until the display registers
        // under it.
        PlayerSettings.load(p, ctx, true);
        assertFalse(XmdsClient.isRegistered());
        // ... until it registers; the bus's word of the change, landing after that, undoes nothing.
        assertTrue(XmdsClient.register(ctx));
        // Calling the listener directly plays the bus event arriving late; it must not undo the
        // registration just made.
        XmdsService.listener.onEventAsync(new CmsConnectionChangedEvent());
        assertTrue(XmdsClient.isRegistered());
    }

    /** Starts the service as the display manager does, and waits for its collection to end. */
    private void collect() throws Exception {
        // startCommand passes flags 0 and start id 1, which starts a collection.
        Robolectric.buildService(XmdsService.class).create().startCommand(0, 1);
        // running stays set while a collection is under way; this waits up to 300 times 100 ms (30
        // s), then fails.
        for (int i = 0; i < 300 && XmdsService.running.get(); i++) {
            Thread.sleep(100);
        }
        assertFalse("collection still running", XmdsService.running.get());
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(content, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private String latest(String kind) throws Exception {
        File[] files = new File(output, kind).listFiles();
        // Sorting by name and taking the last file gives the file the tests treat as the latest.
        java.util.Arrays.sort(files);
        return read(files[files.length - 1]);
    }
}
