package uk.org.galrivio.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.ITvInputManager;
import android.media.tv.TvInputInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;


import app.core.Layout;
import app.core.LayoutRegion;
import app.media.MediaWidget;

import cms.standin.CmsStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import app.belvitec.DsdStandIn;
import app.rdm.QuavalorStandIn;
import hisenseaidl.HisenseStandIn;
import panel.SharpPanel;
import panel.SicpPanel;
import rdm.RdmStandIn;
import sharp.display.service.SdkStandIn;
import tv.TvInputStandIn;

import uk.org.galrivio.alarms.ConfigurePlayerReceiver;
import uk.org.galrivio.wizard.LoadingActivity;

/**
 * Starts the player as a host would: the CMS stand-in on a loopback port serving the content folder,
 * the player configured through ConfigurePlayerReceiver, then the Player activity run for the time
 * asked. Prints what the player shows and writes a PNG of the window. Not part of the test run:
 *   mvn -q test -Dtest=StartPlayer -Dcontent=stubs/content -Dseconds=30 [-Dpng=target/player.png]
 *       [-Dvendor=hisense|amazon|quavalor|sharp|dsd|philips|tv [-Dserial=...] [-Dmac=...]]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartPlayer {

    @Test
    public void start() throws Exception {
        // Each setting falls back to a default when its -D property is absent; seconds must parse
        // as an int, or the run fails before the CMS starts.
        File content = new File(System.getProperty("content", "stubs/content")).getAbsoluteFile();
        int seconds = Integer.parseInt(System.getProperty("seconds", "30"));
        File png = new File(System.getProperty("png", "target/player.png")).getAbsoluteFile();
        // Sends Android log output to the console, next to the printed summary.
        org.robolectric.shadows.ShadowLog.stream = System.out;
        // Set before any service is bound, so services the player binds to within its own app are
        // real instances, as the host javadoc notes.
        System.setProperty("robolectric.bindRealServices", "true");
        // Serves the content folder with target/cms-output as its output directory; the same
        // "signage" string is passed as cmsKey in the configuration broadcast.
        CmsStandIn cms = new CmsStandIn(content, new File("target/cms-output").getAbsoluteFile(), 0, "signage");
        cms.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            List<Object> vendor = setUpVendor(System.getProperty("vendor"));
            Intent configure = new Intent(context, ConfigurePlayerReceiver.class);
            configure.putExtra("cmsAddress", cms.getAddress());
            configure.putExtra("cmsKey", "signage");
            // A device's provisioning tool sends the configuration broadcast; the host delivers it.
            context.sendBroadcast(configure);
            // Robolectric only records the broadcast; this call delivers it to
            // ConfigurePlayerReceiver before the Player starts.
            host();

            ActivityController<Player> controller = Robolectric.buildActivity(Player.class).setup();
            Player player = controller.get();
            // Ten 100 ms steps per second, so the default of 30 seconds makes 300 steps.
            for (int i = 0; i < seconds * 10; i++) {
                host();
                if (!vendor.isEmpty()) {
                    runVendor(controller);
                }
                // Advances the main looper's simulated clock by 100 ms and runs whatever falls
                // due, then lets 100 ms of real time pass as well for work on other threads.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
            System.out.println("== CMS: " + cms.getAddress() + ", content " + content);
            print(player);
            for (Object standIn : vendor) {
                System.out.println("== vendor stand-in: " + standIn);
            }
            View window = player.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a zero size, so a window that was never laid out still
            // gives a 1x1 image.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            png.getParentFile().mkdirs();
            // try-with-resources closes the file even if compressing fails; PNG is lossless, so
            // the quality of 100 has no effect.
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window " + bitmap.getWidth() + "x" + bitmap.getHeight() + " written to " + png);
        } finally {
            cms.stop();
        }
    }

    /**
     * Index of the next recorded broadcast to deliver; the recorded list holds every broadcast
     * sent so far, so this cursor keeps each one delivered once across calls.
     */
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
            // RTC alarms are compared with the wall clock and the elapsed-realtime types with
            // SystemClock.elapsedRealtime(), which idling the looper advances: an elapsed alarm
            // set 60000 ms ahead fires on the pass after 600 steps of 100 ms.
            boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Delivers the undelivered broadcasts in the order they were sent.
        while (broadcastsDelivered < sent.size()) {
            Intent intent = sent.get(broadcastsDelivered++);
            // Only explicit broadcasts to this app's own components are delivered, by creating the
            // named receiver class. Implicit broadcasts and those for other packages are passed
            // over but still counted.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(context.getPackageName())) {
                BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
                // A receiver that calls goAsync gets this PendingResult back; without it, goAsync
                // would return null.
                receiver.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null,
                        BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0));
                receiver.onReceive(context, intent);
            }
        }
        Intent started;
        // Drains the started-service queue; each start builds a new service instance and runs
        // create, then onStartCommand with start id 1.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue; // another app's service (a vendor's, bound to its stand-in)
            }
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            Robolectric.buildService(service, started).create().startCommand(0, 1);
        }
    }

    private static void print(Player player) {
        // When displayManager is null, the current layout is reported as none.
        Layout layout = player.displayManager == null ? null : player.displayManager.layoutManager.currentLayout;
        System.out.println("== current layout: " + (layout == null ? "none" : layout.layoutNode.fileName));
        if (layout != null) {
            for (LayoutRegion region : layout.regions) {
                System.out.println("   region " + region.regionId + " at " + region.left + "," + region.top + " " + region.width + "x" + region.height);
                for (MediaWidget widget : region.media) {
                    // The widget on screen is found by identity with the region's current widget.
                    System.out.println("      widget " + widget.mediaId + " " + widget.type + (widget == region.current ? " (showing)" : ""));
                }
            }
        }
        if (player.statusReporter != null) {
            System.out.println("== info screen:\n" + player.statusReporter.getInfoText());
        }
    }

    // ---- vendor devices: the host's part (-Dvendor=...) ----

    private static ActivityController<LoadingActivity> loading;

    /**
     * Makes this a vendor's device: Build maker and model, the stand-in for the device service the
     * player binds registered for its component, and the panel's control port opened on loopback.
     * Returns the stand-ins, whose state is printed at the end; none without -Dvendor.
     */
    private static List<Object> setUpVendor(String vendor) throws Exception {
        List<Object> standIns = new ArrayList<>();
        // No vendor gives an empty list, which also keeps runVendor from being called.
        if (vendor == null || vendor.isEmpty()) {
            return standIns;
        }
        // The default serial is built from the vendor name: "tv" gives "TV-STANDIN-0001".
        String serial = System.getProperty("serial", vendor.toUpperCase() + "-STANDIN-0001");
        String mac = System.getProperty("mac", "02:00:00:00:00:01");
        String ip = InetAddress.getLoopbackAddress().getHostAddress();
        switch (vendor) {
            case "hisense":
                ShadowBuild.setManufacturer("Hisense");
                ShadowBuild.setBrand("Hisense");
                ShadowBuild.setModel("DM65");
                standIns.add(bind(new Intent().setClassName("com.xbh.sdk.demo", "com.android.server.hisense.HisenseService"), new HisenseStandIn(serial, mac, ip)));
                break;
            case "amazon":
                ShadowBuild.setManufacturer("Amazon");
                ShadowBuild.setModel("AFKLNK");
                standIns.add(bind(new Intent().setClassName("com.amazon.ads.ema.sys", "com.amazon.ads.ema.service.DeviceManagementService"), new RdmStandIn(serial, mac, ip)));
                break;
            case "quavalor":
                ShadowBuild.setManufacturer("Quavalor");
                ShadowBuild.setModel("DN83");
                standIns.add(bind(new Intent("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE").setPackage("com.quavalor.shadow"), new QuavalorStandIn(serial)));
                break;
            case "dsd":
                ShadowBuild.setManufacturer("DSDevices");
                ShadowBuild.setModel("DSDA1");
                standIns.add(bind(new Intent("com.dsdevices.belvitec.BIND_DSD_SERVICE").setPackage("com.dsdevices.belvitec"), new DsdStandIn(mac)));
                break;
            case "sharp": {
                ShadowBuild.setManufacturer("Sharp");
                String sdk = "jp.co.sharp.visualsolutions.idpiwb.sdk";
                Intent service = new Intent(sdk + ".SDKService").setPackage(sdk);
                // the SDK package is installed: its service resolves
                ResolveInfo resolved = new ResolveInfo();
                resolved.serviceInfo = new ServiceInfo();
                resolved.serviceInfo.packageName = sdk;
                resolved.serviceInfo.name = sdk + ".SDKService";
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(service, resolved);
                standIns.add(bind(service, new SdkStandIn(serial)));
                // Build.MODEL is read after this case's Build settings, and the panel listens on
                // port 7142.
                standIns.add(new SharpPanel(serial, Build.MODEL).start(7142));
                break;
            }
            case "philips":
                ShadowBuild.setManufacturer("TPV");
                standIns.add(new SicpPanel().start(5000));
                break;
            case "tv": {
                // an Android TV: the television feature, and its input service with one HDMI passthrough input
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEVISION, true);
                TvInputStandIn inputs = new TvInputStandIn(TvInputInfo.TYPE_HDMI);
                ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, ReflectionHelpers.createDelegatingProxy(ITvInputManager.class, inputs));
                standIns.add(inputs);
                break;
            }
            default:
                // An unknown name stops the run before the player starts, and the message lists
                // the accepted values.
                throw new IllegalArgumentException("-Dvendor: hisense, amazon, quavalor, sharp, dsd, philips or tv, not " + vendor);
        }
        return standIns;
    }

    /** The stand-in answers the player's bind with this intent (its component, or its action and package). */
    private static IBinder bind(Intent intent, IBinder standIn) {
        // Intents named by component use that component. Those named by action and package get a
        // component made of the package and the action: action "p.BIND" in package "p" gives
        // ComponentName("p", "p.BIND").
        String packageName = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
        ComponentName name = intent.getComponent() != null ? intent.getComponent() : new ComponentName(packageName, intent.getAction());
        // The app's shadow answers a bindService call with a matching intent by returning this
        // component name and binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, name, standIn);
        return standIn;
    }

    /**
     * A vendor device registers through LoadingActivity: the host shows it when the player starts
     * it, and brings the player back (it starts again with the key) when that starts the player.
     */
    private static void runVendor(ActivityController<Player> player) {
        Intent started;
        // Drains every activity start recorded since the last call; starts other than the two
        // handled here are dropped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
            // The first LoadingActivity start stops the player and shows LoadingActivity with the
            // intent it was started with; another start while one is shown is ignored.
            if (name.equals(LoadingActivity.class.getName()) && loading == null) {
                player.pause().stop();
                loading = Robolectric.buildActivity(LoadingActivity.class, started).setup();
            } else if (name.equals(Player.class.getName()) && loading != null) {
                loading.pause().stop().destroy();
                loading = null;
                player.restart().resume();
            }
        }
    }
}
