package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;


import app.core.Layout;
import app.core.MediaOptions;
import app.media.MediaWidget;

import cms.standin.CmsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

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
        System.setProperty("robolectric.bindRealServices", "true");
        CmsStandIn cms = new CmsStandIn(content, new File("target/cms-output").getAbsoluteFile(), 0, "signage");
        cms.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent configure = new Intent(context, ConfigurePlayerReceiver.class);
            configure.putExtra("cmsAddress", cms.getAddress());
            configure.putExtra("cmsKey", "signage");
            // A device's provisioning tool sends the configuration broadcast; the host delivers it.
            context.sendBroadcast(configure);
            host();

            Player player = Robolectric.buildActivity(Player.class).setup().get();
            for (int i = 0; i < seconds * 10; i++) {
                host();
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

    private static int broadcastsDelivered;

    /**
     * The host's part, which Robolectric only records: fires the alarms that are due, delivers the
     * broadcasts addressed to a receiver class (with a PendingResult, as the system gives) and runs
     * the services the player started. Services the player binds are its own (robolectric.bindRealServices).
     */
    @SuppressWarnings("unchecked")
    private static void host() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        while (broadcastsDelivered < sent.size()) {
            Intent intent = sent.get(broadcastsDelivered++);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(context.getPackageName())) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
                receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                        BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0));
                receiver.onReceive(context, intent);
            }
        }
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
