/*
 * Robolectric tests of InstallService's package checks and its installer callback; setUp signs the
 * app with one test signature and makes it device owner. Each test makes a package file whose
 * parsed name, version code and signer are registered with the shadow package manager. It hands
 * that file to the service with an offered version code and MD5, then reads the outcome from
 * PlayerSettings.customField, FaultManager's faults and the default preferences. installerAnswers
 * acts as the system installer: it finds the last install-complete broadcast and delivers a status
 * to the one receiver the manifest declares for it. Success must schedule a Player relaunch alarm;
 * refusal must record a fault and schedule nothing.
 */
package uk.org.galrivio.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;


@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallServiceTest {
    /**
     * Two distinct signatures; the app is signed with OURS in setUp, so a package signed with
     * OTHER fails the signer check.
     */
    private static final Signature OURS = new Signature("0a0b0c0d");
    private static final Signature OTHER = new Signature("01020304");

    private Context context;
    private ShadowPackageManager packages;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // FaultManager and PlayerSettings are static, so faults and status text left by earlier
        // tests are cleared first.
        FaultManager.getInstance().faults.clear();
        PlayerSettings.customField = "";
        packages = shadowOf(context.getPackageManager());
        // Signs the installed app with OURS, the signer that a downloaded package is compared
        // with.
        packages.getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signedBy(OURS);
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(DeviceAdmin.getComponentName(context));
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static SigningInfo signedBy(Signature signature) {
        // The signatures are set through the shadow on a created instance, and each SigningInfo
        // holds a single signature.
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[]{signature});
        return info;
    }

    /** A downloaded package file as the package parser reads it. */
    private File apk(String packageName, int versionCode, Signature signature) throws Exception {
        File apk = File.createTempFile("update", ".apk", context.getCacheDir());
        // The bytes only give the file some content; the name, code and signer come from the
        // archive info registered for its path.
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.signingInfo = signedBy(signature);
        packages.setPackageArchiveInfo(apk.getPath(), info);
        return apk;
    }

    private void install(File apk, int offeredCode, String md5) {
        Intent intent = new Intent(context, InstallService.class).putExtra("apkMd5", md5)
                .putExtra("apkLocation", apk.getPath()).putExtra("apkVersionCode", offeredCode);
        // onHandleIntent is called directly, so the whole check runs synchronously on the test
        // thread before any assertion.
        Robolectric.buildIntentService(InstallService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The installer's answer to the committed session, given to the receiver the manifest names for it. */
    private void installerAnswers(int status) throws Exception {
        Intent sent = null;
        // The last matching broadcast wins, so the most recently committed session is the one
        // answered.
        for (Intent intent : shadowOf((Application) context).getBroadcastIntents()) {
            if ("uk.org.galrivio.player.INSTALL_COMPLETE".equals(intent.getAction())) {
                sent = intent;
            }
        }
        assertNotNull("no install session was committed", sent);
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(sent, 0);
        // Exactly one manifest receiver must handle the action; it is created from its class name
        // and given the original intent plus the status and a "status N" message.
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(context, new Intent(sent).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status " + status));
    }

    @Test
    public void verifiedUpdateIsInstalledAndThePlayerRelaunched() throws Exception {
        // Version 7 offered as 7, with a matching name and signer, passes the checks.
        install(apk(context.getPackageName(), 7, OURS), 7, "5eb63bbbe01eeed093cb22bb8f5acdc3");
        assertTrue(PlayerSettings.customField, PlayerSettings.customField.contains("APK verified."));
        assertTrue(FaultManager.getInstance().faults.isEmpty());
        // A second update offered with it and refused is not the one recorded.
        install(apk(context.getPackageName(), 8, OURS), 9, "0cc175b9c0f1b6a831c399e269772661");

        installerAnswers(PackageInstaller.STATUS_SUCCESS);
        // Success records the first install's MD5 as the installed one.
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", preferences.getString("installedUpgradeMd5", ""));
        // getString returns the default "x" only when the key is absent, so the pending MD5 was
        // set to "" rather than removed.
        assertEquals("", preferences.getString("pendingUpgradeMd5", "x"));
        ShadowAlarmManager.ScheduledAlarm relaunch = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The relaunch alarm's PendingIntent targets the Player activity.
        assertEquals(Player.class.getName(), shadowOf(relaunch.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void packageOfAnotherNameCodeOrSignerIsRefused() throws Exception {
        // Each package differs from an accepted one in exactly one way: its name, a code of 6
        // against the offered 7, or the OTHER signer. The reasons array lists the matching reason
        // text in the same order.
        File[] refused = {
                apk("com.example.other", 7, OURS),
                apk(context.getPackageName(), 6, OURS),
                apk(context.getPackageName(), 7, OTHER)};
        String[] reasons = {"package name", "version code", "signing certificate"};
        for (int i = 0; i < refused.length; i++) {
            FaultManager.getInstance().faults.clear();
            install(refused[i], 7, "0cc175b9c0f1b6a831c399e269772661");
            // The "upgrade" fault must exist, or toString throws; its text serves as the failure
            // message.
            String fault = FaultManager.getInstance().faults.get("upgrade").toString();
            assertTrue(fault, PlayerSettings.customField.contains(reasons[i]));
        }
        // No refused package committed a session, so nothing was broadcast.
        assertTrue(shadowOf((Application) context).getBroadcastIntents().isEmpty());
    }

    @Test
    public void installerRefusalIsAFaultAndNothingRestarts() throws Exception {
        install(apk(context.getPackageName(), 7, OURS), 7, "5eb63bbbe01eeed093cb22bb8f5acdc3");
        installerAnswers(PackageInstaller.STATUS_FAILURE_CONFLICT);
        // The installer's status message reaches the status text.
        assertTrue(PlayerSettings.customField.contains("status " + PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertTrue(FaultManager.getInstance().faults.containsKey("upgrade"));
        // After a refusal the pending MD5 stays set, whereas success clears it.
        assertEquals("5eb63bbbe01eeed093cb22bb8f5acdc3", preferences.getString("pendingUpgradeMd5", ""));
        // No relaunch alarm is scheduled after a refusal.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
