package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import app.core.Layout;
import app.core.MediaOptions;
import app.media.MediaWidget;

import cms.standin.CmsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import uk.org.galrivio.alarms.ConfigurePlayerReceiver;

/**
 * Starts the player as a host would: the CMS stand-in on a loopback port serving the content folder,
 * the player configured through ConfigurePlayerReceiver, then the Player activity run for the time
 * asked. Prints what the player shows and writes a PNG of the window. Not part of the test run:
 *   mvn -q test -Dtest=StartPlayer -Dcontent=stubs/content -Dseconds=30 [-Dpng=target/player.png]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartPlayer {

    @Test
    public void start() throws Exception {
        File content = new File(System.getProperty("content", "stubs/content")).getAbsoluteFile();
        int seconds = Integer.parseInt(System.getProperty("seconds", "30"));
        File png = new File(System.getProperty("png", "target/player.png")).getAbsoluteFile();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CmsStandIn cms = new CmsStandIn(content, new File("target/cms-output").getAbsoluteFile(), 0, "signage");
        cms.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent configure = new Intent(context, ConfigurePlayerReceiver.class);
            configure.putExtra("cmsAddress", cms.getAddress());
            configure.putExtra("cmsKey", "signage");
            // The host delivers the configuration broadcast, as a device's provisioning tool would.
            new ConfigurePlayerReceiver().onReceive(context, configure);

            Player player = Robolectric.buildActivity(Player.class).setup().get();
            for (int i = 0; i < seconds * 10; i++) {
                runStartedServices();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("== CMS: " + cms.getAddress() + ", content " + content);
            print(player);
            View window = player.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
        } finally {
            cms.stop();
        }
    }

    /** The host's part: runs each service the player started (Robolectric only records them). */
    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }

    private static void print(Player player) {
        Layout layout = player.displayManager == null ? null : player.displayManager.layoutManager.currentLayout;
        System.out.println("== current layout: " + (layout == null ? "none" : layout.layoutNode.fileName));
        if (layout != null) {
            for (MediaOptions region : layout.regions) {
                System.out.println("   region " + region.regionId + " at " + region.left + "," + region.top + " " + region.width + "x" + region.height);
                for (MediaWidget widget : region.media) {
                    System.out.println("      widget " + widget.mediaId + " " + widget.type + (widget == region.current ? " (showing)" : ""));
                }
            }
        }
        if (player.statusReporter != null) {
            System.out.println("== info screen:\n" + player.statusReporter.getInfoText());
        }
    }
}
