/*
 * Runs a whole first start against a local CMS server that serves stubs/content and records the
 * calls it receives in requests.log in a temporary output folder. The test configures the player
 * through ConfigurePlayerReceiver and builds the Player activity. It then repeatedly runs any
 * services Robolectric recorded as started and advances the main looper, until the log shows a
 * Schedule call and the current layout shows its notice region. Finally it checks that
 * registration, required files and schedule were requested, that the server saved
 * displays.properties, and that the splash layout 0.xlf is playing with the notice band over it.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import app.core.Layout;
import app.core.LayoutRegion;

import cms.standin.CmsStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.org.galrivio.alarms.ConfigurePlayerReceiver;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playerRegistersWithTheCmsAndShowsTheUnlicensedSplash() throws Exception {
        File output = folder.newFolder("cms");
        // stubs/content is resolved against the working directory the tests run in. The key given
        // here matches the cmsKey sent below.
        CmsStandIn cms = new CmsStandIn(new File("stubs/content"), output, 0, "key");
        cms.start();
        try {
            Intent configure = new Intent(RuntimeEnvironment.getApplication(), ConfigurePlayerReceiver.class);
            configure.putExtra("cmsAddress", cms.getAddress());
            configure.putExtra("cmsKey", "key");
            // onReceive is called directly, so the player is configured before the activity is
            // built.
            new ConfigurePlayerReceiver().onReceive(RuntimeEnvironment.getApplication(), configure);

            Player player = Robolectric.buildActivity(Player.class).setup().get();
            File requests = new File(output, "requests.log");
            // Up to 200 rounds, each with 100 ms of looper time plus 100 ms of real time. The loop
            // ends as soon as Schedule appears in the log and the notice is showing.
            for (int i = 0; i < 200 && !(requests.exists() && new String(Files.readAllBytes(requests.toPath())).contains("Schedule")
                    && noticeShowing(player.displayManager.layoutManager.currentLayout)); i++) {
                // Services started by the player would otherwise stay queued and never contact the
                // CMS.
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            String calls = new String(Files.readAllBytes(requests.toPath()));
            assertTrue(calls, calls.contains("RegisterDisplay") && calls.contains("RequiredFiles") && calls.contains("Schedule"));
            assertTrue(new File(output, "displays.properties").exists());

            // The licence server refuses, so the splash plays with the notice band over it.
            Layout layout = player.displayManager.layoutManager.currentLayout;
            assertEquals("0.xlf", layout.layoutNode.fileName);
            assertTrue(noticeShowing(layout));
        } finally {
            cms.stop();
        }
    }

    /**
     * True when any region with the id notice has something current. A null layout, before any
     * layout is shown, counts as no notice.
     */
    private static boolean noticeShowing(Layout layout) {
        boolean notice = false;
        for (LayoutRegion region : layout == null ? java.util.Collections.<LayoutRegion>emptyList() : layout.regions) {
            notice |= region.regionId.equals("notice") && region.current != null;
        }
        return notice;
    }

    /** Robolectric records started services without running them: the host runs them. */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Intent started;
        // Drains the queue until it is empty, which includes services started by the ones run
        // inside this loop.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // startCommand(0, 1) passes no flags and a start id of 1.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }
}
