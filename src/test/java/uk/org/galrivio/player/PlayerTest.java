/*
 * Exercises the Player activity's menu, settings password gate, info and about dialogs, navigation
 * hiding, and key and touch actions under Robolectric. setUp writes a configured player to the
 * default preferences, pointing at a local port that was opened and closed again, so the CMS never
 * answers and the player settles on its splash. It clears settingsLoaded so those preferences are
 * read, then builds the activity through setup. The helpers work together: dialog finds a
 * DialogFragment by its tag after flushing fragment transactions and the main looper,
 * enterPassword fills in and confirms the password dialog, and idle advances looper time. tearDown
 * takes the activity through pause, stop and destroy.
 */
package uk.org.galrivio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.device.DeviceUtils;
import app.events.ScheduleOverlaysEvent;
import app.webview.Action;

import actions.ActionParser;

import com.signage.suatv.r413.local.R;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.time.Duration;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;

import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.xmds.PlayerSettings;

/** The Player activity's own jobs: its menu, the settings password gate, the info screen and key and touch actions. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private Application app;
    /**
     * Rebuilt in setUp for each test and destroyed in tearDown.
     */
    private ActivityController<Player> controller;
    private Player player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        int closedPort;
        // Binding port 0 picks a free port. Closing the socket straight away leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A configured player whose CMS does not answer: it starts and plays its splash.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverAddress", "http://127.0.0.1:" + closedPort).putString("serverKey", "k")
                .putString("hardwareKey", "hw1").commit();
        // Forces PlayerSettings to read the preferences just written.
        PlayerSettings.settingsLoaded = false;
        DeviceUtils.deviceControl = null;
        controller = Robolectric.buildActivity(Player.class).setup();
        player = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void menuOpensEachScreen() {
        // Nothing was opened by the start itself: the CMS is configured.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Each menu item opens its screen directly here. The screen is read back by class name
        // from the application shadow.
        shadowOf(player).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(), nextActivity());
        shadowOf(player).clickMenuItem(R.id.connectWizard);
        assertEquals(ConfigActivity.class.getName(), nextActivity());
        shadowOf(player).clickMenuItem(R.id.licence_check);
        assertEquals(LicenceCheckActivity.class.getName(), nextActivity());
        shadowOf(player).clickMenuItem(R.id.system_menu);
        // The system settings screen is started for a result, so it is read from the activity's
        // shadow, not the application's.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivityForResult().intent.getAction());

        shadowOf(player).clickMenuItem(R.id.hide_nav);
        // Hiding navigation sets both the low-profile and the hide-navigation flags on the decor
        // view.
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                player.getWindow().getDecorView().getSystemUiVisibility());
        // A touch shows it again; the refresh hides it once the action bar duration has passed.
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(0, player.getWindow().getDecorView().getSystemUiVisibility());
        // actionBarDisplayDuration is in seconds, hence the factor of 1000 ms.
        idle(PlayerSettings.actionBarDisplayDuration * 1000L);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,
                player.getWindow().getDecorView().getSystemUiVisibility());

        shadowOf(player).clickMenuItem(R.id.about);
        AlertDialog about = dialog("AboutScreenDialog");
        String header = ((TextView) about.findViewById(R.id.aboutscreen_dialog_header)).getText().toString();
        // Only the prefix is checked, so whatever follows R is left open.
        assertTrue(header, header.startsWith(player.getString(R.string.app_name) + " 1.0 R"));

        // The info screen shows the player's state and its faults.
        FaultManager.addExpiringFault("test", 1001, 300, "Disk nearly full");
        shadowOf(player).clickMenuItem(R.id.status);
        AlertDialog info = dialog("InfoScreenDialog");
        String text = ((TextView) info.findViewById(R.id.infoscreen_text)).getText().toString();
        // The address is read from PlayerSettings, not written out, because setUp picks the port
        // at run time.
        assertTrue(text, text.contains("CMS address: " + PlayerSettings.serverAddress) && text.contains("Hardware key: hw1"));
        String faults = ((TextView) info.findViewById(R.id.infoscreen_error_text)).getText().toString();
        assertTrue(faults, faults.contains("Disk nearly full"));
        // The I key closes it from the dialog as well.
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        // Closing goes through the main looper, so the looper is idled before infoScreenShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.infoScreenShowing);
    }

    @Test
    public void passwordGateOpensTheScreenOnlyForTheRightPassword() {
        PlayerSettings.settingsPassword = "2468";
        // Menu items and the screens they open are paired by index.
        int[] items = {R.id.settings, R.id.connectWizard, R.id.licence_check};
        String[] screens = {SettingsActivity.class.getName(), ConfigActivity.class.getName(), LicenceCheckActivity.class.getName()};
        for (int i = 0; i < items.length; i++) {
            shadowOf(player).clickMenuItem(items[i]);
            // A wrong password opens nothing, and the same item is then tried again with the right
            // one.
            enterPassword("1357");
            assertNull(shadowOf(app).getNextStartedActivity());

            shadowOf(player).clickMenuItem(items[i]);
            enterPassword("2468");
            assertEquals(screens[i], nextActivity());
        }
        // The system settings item is gated too, and is again started for a result.
        shadowOf(player).clickMenuItem(R.id.system_menu);
        enterPassword("2468");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(player).getNextStartedActivityForResult().intent.getAction());

        // The key shortcut for the settings goes through the same gate.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        enterPassword("2468");
        assertEquals(SettingsActivity.class.getName(), nextActivity());
    }

    @Test
    public void keyAndTouchActionsReachTheDisplayManager() throws Exception {
        // The splash is prepared off the main thread.
        for (int i = 0; i < 200 && !player.displayManager.layoutManager.isCurrentLayoutActive(); i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertTrue(player.displayManager.layoutManager.isCurrentLayoutActive());

        // The I shortcut opens the info screen while no action takes the key.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        assertTrue(player.infoScreenShowing);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
        assertFalse(player.infoScreenShowing);

        // Two overlay actions are posted: a keyPress on KeyI and a touch, both navLayout to
        // layoutCode none. A ScheduleOverlaysEvent is how they reach the display manager.
        EventBus.getDefault().post(new ScheduleOverlaysEvent(actions(
                "<action id='1' actionType='navLayout' triggerType='keyPress' triggerCode='KeyI' source='layout' target='screen' layoutCode='none'/>"
                + "<action id='2' actionType='navLayout' triggerType='touch' source='layout' target='screen' layoutCode='none'/>")));
        // The overlays are installed asynchronously, so the test waits up to 20 × 50 ms for
        // scheduleOverlays to fill.
        for (int i = 0; i < 20 && player.displayManager.scheduleOverlays.isEmpty(); i++) {
            Thread.sleep(50);
        }

        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I)));
        assertFalse(player.infoScreenShowing);
        idle(50);
        // actionInProgress is the lock that the 1.5 s wait below clears.
        assertTrue(player.displayManager.actionInProgress);

        // The lock clears 1.5 s later; a touch anywhere then runs the touch action.
        PlayerSettings.isTouchEnabled = true;
        // 1600 ms of looper time passes the 1500 ms lock.
        idle(1600);
        assertFalse(player.displayManager.actionInProgress);
        long now = SystemClock.uptimeMillis();
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(50);
        assertTrue(player.displayManager.actionInProgress);
    }

    /**
     * Returns null when no activity was started, so assertEquals fails with a message instead of a
     * null pointer.
     */
    private String nextActivity() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Flushes fragment transactions and the main looper first, so a dialog shown by the last click
     * exists. The cast fails if no fragment has the tag.
     */
    private AlertDialog dialog(String tag) {
        player.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) player.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Clicking the positive button submits the password. The looper and fragments are flushed
     * afterwards, so any screen it opens is recorded before the caller checks.
     */
    private void enterPassword(String password) {
        AlertDialog dialog = dialog("SettingsPasswordDialog");
        ((EditText) dialog.findViewById(R.id.settings_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        player.getFragmentManager().executePendingTransactions();
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks posted within that
     * window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Wraps the fragments in layout and actions elements, parses them with the JDK XML parser and
     * turns the parsed nodes into Action objects. The trailing arguments 0, 0, 0, 0 and false are
     * fixed for these tests.
     */
    private static java.util.ArrayList actions(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(("<layout><actions>" + xml + "</actions></layout>").getBytes("UTF-8"))).getDocumentElement();
        return Action.createFromNodeList(ActionParser.parse(root), 0, 0, 0, 0, false);
    }
}
