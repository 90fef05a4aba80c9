/*
 * Runs AdspaceExchangeManager against a loopback ad exchange that serves a campaign, creative
 * media and impression endpoints. setUp writes 20000 seeded random bytes as the ad1 image,
 * registers it with a 15-second duration and stores the campaign URL in preferences before the
 * manager is built. Tests wait for downloads on the shared XmdsReporter executor and then run
 * AdspaceTask once by hand. They cover scheduling and playback, retries, wrappers, expiry, resumed
 * downloads and queued impressions. tearDown stops the manager's executor and the exchange and
 * resets the storage singleton.
 */
package uk.org.galrivio.adspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import adexchange.LoopbackAdExchange;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import android.widget.AbsoluteLayout;

import app.core.DisplayManager2;
import app.core.FileStorage;
import app.core.Layout;
import app.core.Region;
import app.core.SceneLayout;
import app.core.ScheduleManager;
import app.core.ScheduleItem;
import app.data.DatabaseHelper;
import app.media.MediaWidget;

import exceptions.LayoutException;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.player.Player;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdspaceExchangeManagerTest {
    private Context context;
    private LoopbackAdExchange exchange;
    private AdspaceExchangeManager manager;
    private byte[] bytes;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        FileStorage.instance = null;
        PlayerSettings.libraryPath = null;
        bytes = new byte[20000];
        // A fixed seed makes the media bytes the same on every run, so the stored file can be
        // compared byte for byte.
        new Random(7).nextBytes(bytes);
        File media = new File(context.getCacheDir(), "ad1.png");
        Files.write(media.toPath(), bytes);
        exchange = new LoopbackAdExchange(0);
        // The duration "00:00:15" is what the built layout is expected to report as 15 seconds.
        exchange.add("ad1", "image", media, "00:00:15", 1920, 1080);
        exchange.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(AdspaceExchangeManager.PREF_URL, exchange.campaignUrl()).commit();
        manager = new AdspaceExchangeManager(context);
    }

    @After
    public void tearDown() {
        // The manager's state is reset and its executor shut down so that background work does not
        // run into the next test.
        manager.state = 0;
        manager.executor.shutdownNow();
        exchange.stop();
        FileStorage.instance = null;
    }

    /** Waits until the creative's file is stored and the downloads are done, then runs the periodic refresh. */
    private void awaitReady(String fileName) throws Exception {
        // Downloads run on the reporter's executor, so it is cast to ThreadPoolExecutor in order
        // to inspect its active count and queue.
        ThreadPoolExecutor downloads = (ThreadPoolExecutor) XmdsReporter.instance.executor;
        // The wait gives up after 100 polls of 100 ms each, about 10 seconds, even if the file has
        // not appeared.
        for (int i = 0; i < 100 && (!FileStorage.getInstance(context).isValid(context, fileName)
                || downloads.getActiveCount() > 0 || !downloads.getQueue().isEmpty()); i++) {
            Thread.sleep(100);
        }
        // The refresh is run directly on this thread instead of waiting for it to be scheduled.
        new AdspaceTask(manager, 1).run();
    }

    @Test
    public void scheduleSpotPlaysTheExchangesAdAndReportsItsImpression() throws Exception {
        // Switching the manager on fetches the campaign once, as the fetch count of 1 below shows.
        manager.setActive(true);
        ScheduleItem spot = new ScheduleManager(context, manager, null, null).resolveAdspaceSpot();
        assertNotNull(spot);
        assertEquals(60, spot.priority);
        assertEquals(10, spot.duration);
        assertEquals(1, exchange.campaignFetches.get());
        // the daily refetch is armed
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(AdspaceExchangeReceiver.class.getName(), shadowOf(daily.operation).getSavedIntent().getComponent().getClassName());

        awaitReady("axe_ad1");
        assertTrue(manager.isReady());
        Player player = Robolectric.buildActivity(Player.class).get();
        // The layout looks up the adspace manager through the player's display manager, so both
        // are wired in before it is built.
        player.displayManager = new DisplayManager2(player);
        player.displayManager.adspaceManager = manager;
        Layout layout = new Layout(player, new Region(0, 0, 1920, 1080), spot, new SceneLayout(new AbsoluteLayout(player)));
        layout.constructFromFile();
        MediaWidget ad = layout.regions.get(0).media.get(0);
        assertEquals(15, ad.duration);
        // The stored axe_ad1 file must match the served bytes exactly.
        assertArrayEquals(bytes, Files.readAllBytes(FileStorage.getFile(context, "axe_ad1").toPath()));
        // played, not consumed: the ad stays in the rotation
        assertTrue(manager.isReady());

        layout.regions.get(0).startPlayback(true);
        // Advancing the main looper one second lets playback start, and stopping the region then
        // reports the impression in the background. The loop below allows up to 2 seconds, 100
        // polls of 20 ms each.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layout.regions.get(0).stop();
        for (int i = 0; i < 100 && exchange.impressionCount("ad1") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, exchange.impressionCount("ad1"));
    }

    @Test
    public void downloadThatKeepsFailingIsRetriedThenDropped() throws Exception {
        // The media file for this creative does not exist, so every download attempt fails.
        exchange.add("gone", "video", new File(context.getCacheDir(), "missing.mp4"), "00:00:10", 0, 0);
        manager.setActive(true);
        manager.configure(true);
        Creative gone = null;
        for (Object creative : manager.creatives) {
            if (((Creative) creative).idValue.equals("gone")) {
                gone = (Creative) creative;
            }
        }
        assertNotNull(gone);
        // Enough refresh passes are run for the retry limit to be reached and the creative
        // dropped.
        for (int pass = 0; pass < 4 * AdspaceExchangeManager.RETRY_PASSES; pass++) {
            awaitReady("axe_ad1");
        }
        assertEquals(AdspaceExchangeManager.MAX_ATTEMPTS, gone.attempts);
        assertTrue(manager.creatives.isEmpty());
        // Only ad1 stays in the rotation.
        assertEquals(1, manager.ads.size());
    }

    @Test
    public void wrapperIsResolvedAndAConsumedAdLeavesTheRotation() throws Exception {
        // The exchange is set to serve a wrapper, which the manager has to resolve before the ad
        // is known. The loop waits up to 5 seconds for that.
        exchange.wrapped = true;
        manager.setActive(true);
        manager.configure(true);
        for (int i = 0; i < 50 && !manager.wrappedAds.isEmpty(); i++) {
            Thread.sleep(100);
        }
        awaitReady("axe_ad1");
        Creative ad = manager.getCreative("ssp", 0, 0, true);
        // the resolved creative reports to the wrapper's impression address as well as its own
        assertEquals(2, ad.impressionUrls.size());
        for (Object url : ad.impressionUrls) {
            ImpressionDispatch.sendUrl((String) url);
        }
        assertEquals(1, exchange.impressionCount("w-ad1"));
        assertEquals(1, exchange.impressionCount("ad1"));
        // This ad was taken with the last argument set to true, which removes it from the
        // rotation, so none is ready and a second request fails.
        assertFalse(manager.isReady());
        try {
            manager.getCreative("ssp", 0, 0, true);
            fail("no ad is left");
        } catch (LayoutException expected) {
        }
    }

    @Test
    public void readyAdIsKeptOnceThenDroppedWhenExpired() throws Exception {
        // with no share of voice the schedule refetches the campaign every few minutes
        exchange.shareOfVoice = 0;
        manager.setActive(true);
        manager.configure(true);
        awaitReady("axe_ad1");
        manager.configure(true);
        awaitReady("axe_ad1");
        assertEquals(2, exchange.campaignFetches.get());
        assertEquals(1, manager.ads.size());

        ((Creative) manager.ads.get(0)).expiry = new LocalDateTime().minusMinutes(1);
        try {
            manager.getCreative("layout", 0, 0, false);
            fail("an expired ad is not played");
        } catch (LayoutException expected) {
        }
        assertTrue(manager.ads.isEmpty());
    }

    @Test
    public void fetcherResumesAPartialFileAndStoresNothingForAMissingOne() throws Exception {
        File partial = FileStorage.getFile(context, "axe_ad1");
        partial.getParentFile().mkdirs();
        // The first 5000 bytes stand in for an interrupted download. The fetcher has to resume it
        // and end up with all 20000 bytes.
        Files.write(partial.toPath(), Arrays.copyOf(bytes, 5000));
        CreativeFetcher fetcher = new CreativeFetcher(context, exchange.base() + "/media/ad1", "axe_ad1");
        fetcher.reporter = XmdsReporter.instance;
        fetcher.run();
        assertArrayEquals(bytes, Files.readAllBytes(partial.toPath()));
        assertTrue(FileStorage.getInstance(context).isValid(context, "axe_ad1"));

        // The exchange has no media called gone, so nothing is stored, and the fetcher leaves no
        // entry in inProgress.
        fetcher = new CreativeFetcher(context, exchange.base() + "/media/gone", "axe_gone");
        fetcher.reporter = XmdsReporter.instance;
        fetcher.run();
        assertFalse(FileStorage.getInstance(context).hasFile(context, "axe_gone"));
        assertTrue(CreativeFetcher.inProgress.isEmpty());
    }

    @Test
    public void impressionThatCannotBeSentIsQueuedAndGoesWithTheNextOne() throws Exception {
        int closedPort;
        // The port is bound and released right away, so nothing is listening on it when the
        // impression is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Resetting the database helper makes the count below read a fresh adspaceex table.
        DatabaseHelper.instance = null;
        LocalDateTime start = new LocalDateTime();
        // The send fails, so the impression is kept as a single queued row.
        new ImpressionDispatch(context, "http://127.0.0.1:" + closedPort + "/impression/x", start, start).run();
        SQLiteDatabase database = DatabaseHelper.getInstance(context).getDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(database, "adspaceex"));

        // the tokens are filled in before sending: [DURATION] is the seconds from start to impression
        String queued = exchange.base() + "/impression/queued";
        // The queued row is pointed at a reachable address, so it can be sent along with the next
        // impression.
        database.execSQL("UPDATE adspaceex SET url = ?", new Object[]{queued});
        // From start to start plus 15 seconds, [DURATION] expands to 15, so the exchange records
        // an impression under "15".
        new ImpressionDispatch(context, exchange.base() + "/impression/[DURATION]", start, start.plusSeconds(15)).run();
        assertEquals(1, exchange.impressionCount("15"));
        assertEquals(1, exchange.impressionCount("queued"));
        assertEquals(0, DatabaseUtils.queryNumEntries(database, "adspaceex"));
    }
}
