/*
 * Runs the full-screen player activity: it loads settings and window flags on create, schedules
 * background receivers and builds and starts the display manager on start, and pairs each acquire
 * or post with a release in the opposite lifecycle callback. Key and touch input is first offered
 * to interactive actions of the running layout, and only if none claims it does it fall back to
 * shortcuts or to revealing the action bar and system UI. setUiVisibility is the one place that
 * shows or hides the action bar and navigation, and it reads startupDelayed and
 * PlayerSettings.actionBarMode to decide. Memory pressure is handled by evicting caches, releasing
 * pooled players and raising expiring faults.
 */
package uk.org.galrivio.player;

import app.core.StatusReporter;

import app.core.ActivityListener;
import app.core.AboutDialog;
import app.core.Region;
import app.core.DeferredInvocation;
import app.core.PlayerTask;
import app.core.DisplayManager2;
import app.core.EventRunnable;
import app.core.FileStorage;
import app.core.ImageCache;
import app.core.InfoScreenDialog;
import app.core.Layout;
import app.core.PasswordDialogFragment;
import app.core.SystemUiListener;
import app.core.TaskRunnable;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.WindowDecorActionBar;
import androidx.appcompat.widget.ToolbarWidgetWrapper;

import com.google.common.base.Strings;
import com.signage.suatv.r413.local.R;

import java.util.ArrayList;

import app.data.DatabaseHelper;
import report.ErrorReport;
import app.device.DeviceControl;
import app.device.DeviceUtils;
import app.device.MemoryReport;
import app.events.CriteriaChangedEvent;
import app.media.PlayerPool;
import app.quavalor.Utils;
import util.DrawableUtils;
import app.webview.Action;

import org.joda.time.DateTime;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;
import de.greenrobot.event.EventBus;

public class Player extends AppCompatActivity implements ActivityListener {
    public static final int REQUEST_CODE = 0;

    /**
     * Set true by onResume when refreshIntervalMs is 0; while true, action bar modes 0 and 2 make
     * setUiVisibility keep the action bar hidden whatever is asked.
     */
    public boolean startupDelayed = false;

    // Keep track of the number of trimMemoryReports
    public int trimMemoryReports = 0;

    /**
     * Built in onStart around the display manager of that start and handed to each info screen
     * dialog as its data source.
     */
    public StatusReporter statusReporter;
    public NetworkReceiver networkReceiver;
    /**
     * Recreated on every onStart that gets past the server address check; null until then, so
     * every use checks for null first.
     */
    public DisplayManager2 displayManager;

    public InfoScreenDialog infoScreenDialog;
    /**
     * Tracks whether toggleInfoScreen opened the dialog; it can stay true after the dialog was
     * dismissed elsewhere, so toggleInfoScreen also checks the dialog's own dismissed flag.
     */
    public boolean infoScreenShowing = false;

    /**
     * Partial wake lock created in onCreate, acquired in onResume and released in onPause and
     * onDestroy.
     */
    public PowerManager.WakeLock wakeLock;

    /**
     * Created during activity construction, so it posts to the main thread's looper;
     * refreshRunnable and the deferred OEM orientation call run through it.
     */
    public final Handler handler = new Handler();

    /**
     * Delay before refreshRunnable first runs after onResume; onStart overwrites the default 1000
     * from the action bar display duration before onResume reads it.
     */
    public int refreshIntervalMs = 1000;

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean consumed = true;

        // Only key-down events are handled here, so key-up and repeats reach the framework
        // untouched and each press triggers at most one action.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        Log2.tag("XFA:Player").verbose("dispatchKeyEvent: %s (key down)", event.getKeyCode());

        // DPAD center is reserved for revealing the action bar and is never matched against
        // interactive actions.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            WindowDecorActionBar ab = getSupportActionBar();
            if (null != ab) {
                int actionBarHeight = ab.mContainerView.getHeight();
                // A hide offset below the bar height means at least part of the bar is on screen,
                // so the press goes to the framework and can activate the focused menu item
                // instead of re-showing the bar.
                if (ab.mNowShowing && (actionBarHeight == 0 || ab.mOverlayLayout.getActionBarHideOffset() < actionBarHeight)) {
                    // We are not overlaying and the actionbar is visible.
                    // Don't consume the event
                    return super.dispatchKeyEvent(event);
                }
            }

            // Passing true as the second argument changes only the action bar and leaves the
            // system navigation flags as they are.
            setUiVisibility(true, true);
            return consumed;
        }

        // Offer the key to any interactive keyPress action
        if (displayManager != null && displayManager.running) {
            // With no schedule overlays, no overlays and no running layout there is nothing for an
            // action to act on, so the key goes straight to the shortcut switch below.
            if (displayManager.scheduleOverlays.isEmpty() && displayManager.overlays.isEmpty()
                    && (displayManager.layoutManager.currentLayout == null || !displayManager.layoutManager.currentLayout.isRunning())) {
                Log2.tag("XFA:DisplayManager").debug("handleOnKeyUpEvent: Ignored as no running Layout");
            } else {
                // Only the first keyPress action whose trigger maps to this key is fired; any
                // later matching actions are not reached because the method returns.
                for (Action action : (ArrayList<Action>) displayManager.getActions()) {
                    if (!action.triggerType.equals("keyPress"))
                        continue;

                    int actionKeyCode;
                    // Maps the trigger names stored on actions to Android key codes, for example
                    // "KeyA" to KEYCODE_A and "Numpad0" to KEYCODE_NUMPAD_0; "Backspace" maps to
                    // the back key rather than the delete key.
                    switch (action.triggerCode) {
                        case "Backspace":
                            actionKeyCode = KeyEvent.KEYCODE_BACK;
                            break;
                        case "Numpad0":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_0;
                            break;
                        case "Numpad1":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_1;
                            break;
                        case "Numpad2":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_2;
                            break;
                        case "Numpad3":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_3;
                            break;
                        case "Numpad4":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_4;
                            break;
                        case "Numpad5":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_5;
                            break;
                        case "Numpad6":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_6;
                            break;
                        case "Numpad7":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_7;
                            break;
                        case "Numpad8":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_8;
                            break;
                        case "Numpad9":
                            actionKeyCode = KeyEvent.KEYCODE_NUMPAD_9;
                            break;
                        case "KeyA":
                            actionKeyCode = KeyEvent.KEYCODE_A;
                            break;
                        case "KeyB":
                            actionKeyCode = KeyEvent.KEYCODE_B;
                            break;
                        case "KeyC":
                            actionKeyCode = KeyEvent.KEYCODE_C;
                            break;
                        case "KeyD":
                            actionKeyCode = KeyEvent.KEYCODE_D;
                            break;
                        case "KeyE":
                            actionKeyCode = KeyEvent.KEYCODE_E;
                            break;
                        case "KeyF":
                            actionKeyCode = KeyEvent.KEYCODE_F;
                            break;
                        case "KeyG":
                            actionKeyCode = KeyEvent.KEYCODE_G;
                            break;
                        case "KeyH":
                            actionKeyCode = KeyEvent.KEYCODE_H;
                            break;
                        case "KeyI":
                            actionKeyCode = KeyEvent.KEYCODE_I;
                            break;
                        case "KeyJ":
                            actionKeyCode = KeyEvent.KEYCODE_J;
                            break;
                        case "KeyK":
                            actionKeyCode = KeyEvent.KEYCODE_K;
                            break;
                        case "KeyL":
                            actionKeyCode = KeyEvent.KEYCODE_L;
                            break;
                        case "KeyM":
                            actionKeyCode = KeyEvent.KEYCODE_M;
                            break;
                        case "KeyN":
                            actionKeyCode = KeyEvent.KEYCODE_N;
                            break;
                        case "KeyO":
                            actionKeyCode = KeyEvent.KEYCODE_O;
                            break;
                        case "KeyP":
                            actionKeyCode = KeyEvent.KEYCODE_P;
                            break;
                        case "KeyQ":
                            actionKeyCode = KeyEvent.KEYCODE_Q;
                            break;
                        case "KeyR":
                            actionKeyCode = KeyEvent.KEYCODE_R;
                            break;
                        case "KeyS":
                            actionKeyCode = KeyEvent.KEYCODE_S;
                            break;
                        case "KeyT":
                            actionKeyCode = KeyEvent.KEYCODE_T;
                            break;
                        case "KeyU":
                            actionKeyCode = KeyEvent.KEYCODE_U;
                            break;
                        case "KeyV":
                            actionKeyCode = KeyEvent.KEYCODE_V;
                            break;
                        case "KeyW":
                            actionKeyCode = KeyEvent.KEYCODE_W;
                            break;
                        case "KeyX":
                            actionKeyCode = KeyEvent.KEYCODE_X;
                            break;
                        case "KeyY":
                            actionKeyCode = KeyEvent.KEYCODE_Y;
                            break;
                        case "KeyZ":
                            actionKeyCode = KeyEvent.KEYCODE_Z;
                            break;
                        case "Enter":
                            actionKeyCode = KeyEvent.KEYCODE_ENTER;
                            break;
                        case "Delete":
                            actionKeyCode = KeyEvent.KEYCODE_DEL;
                            break;
                        case "Digit0":
                            actionKeyCode = KeyEvent.KEYCODE_0;
                            break;
                        case "Digit1":
                            actionKeyCode = KeyEvent.KEYCODE_1;
                            break;
                        case "Digit2":
                            actionKeyCode = KeyEvent.KEYCODE_2;
                            break;
                        case "Digit3":
                            actionKeyCode = KeyEvent.KEYCODE_3;
                            break;
                        case "Digit4":
                            actionKeyCode = KeyEvent.KEYCODE_4;
                            break;
                        case "Digit5":
                            actionKeyCode = KeyEvent.KEYCODE_5;
                            break;
                        case "Digit6":
                            actionKeyCode = KeyEvent.KEYCODE_6;
                            break;
                        case "Digit7":
                            actionKeyCode = KeyEvent.KEYCODE_7;
                            break;
                        case "Digit8":
                            actionKeyCode = KeyEvent.KEYCODE_8;
                            break;
                        case "Digit9":
                            actionKeyCode = KeyEvent.KEYCODE_9;
                            break;
                        default:
                            // Trigger names outside this table get -1 and are skipped by the
                            // comparison below.
                            actionKeyCode = -1;
                            break;
                    }

                    if (actionKeyCode != keyCode)
                        continue;

                    // The action runs 20 ms later on a fresh handler, so dispatch returns before
                    // the action changes what is on screen.
                    new Handler().postDelayed(new EventRunnable(action, 2), 20);
                    Log2.tag("XFA:Player").verbose("dispatchKeyEvent: handled by an interactive action");
                    return consumed;
                }
            }
        }

        // These shortcuts run only when no interactive action claimed the key, so a layout with a
        // KeyI, KeyS or KeyC action overrides them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_I:
                toggleInfoScreen();
                break;
            case KeyEvent.KEYCODE_S:
                openSettings(R.id.settings);
                break;
            case KeyEvent.KEYCODE_C:
                openConfigWizard(R.id.connectWizard);
                break;
            default:
                return super.dispatchKeyEvent(event);
        }

        return consumed;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Only the initial touch-down is handled; moves and ups pass straight to the framework.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Offer the touch to any interactive touch action
            if (displayManager != null && displayManager.running && PlayerSettings.isTouchEnabled) {
                DisplayManager2 manager = displayManager;
                Layout currentLayout = manager.layoutManager.currentLayout;
                java.util.List<Layout> overlays = manager.overlays;

                // Same no-running-layout check as for keys, so touches with nothing playing skip
                // the actions and go to the action bar handling below.
                if (manager.scheduleOverlays.size() <= 0 && overlays.size() <= 0 && (currentLayout == null || !currentLayout.isRunning())) {
                    Log2.tag("XFA:DisplayManager").debug("handleTouchEvent: Ignored as no running Layout");
                } else {
                    for (Action action : (ArrayList<Action>) manager.getActions()) {
                        if (!action.triggerType.equals("touch"))
                            continue;

                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        // Because && binds tighter than ||, an action matches when its region is 0
                        // by 0, which matches anywhere, or when the region contains the point; for
                        // example a 100 by 50 region only matches touches inside it, and a null
                        // region never matches.
                        Region bounds = action.region;

                        // An empty area matches anywhere
                        if (bounds == null || !(bounds.width == 0 && bounds.height == 0 || bounds.contains(x, y)))
                            continue;

                        if (action.source.equalsIgnoreCase("widget")) {
                            int widgetId = action.sourceId;
                            // Widget-sourced actions also need the touch to land on that widget,
                            // looked up first in the current layout and then in each overlay until
                            // one reports a hit.
                            boolean onWidget = currentLayout != null
                                    && currentLayout.hasWidgetAt(Utils.concatIntPrefix(widgetId, ""), x, y);

                            if (!onWidget) {
                                for (Layout overlay : overlays) {
                                    if (overlay.hasWidgetAt("" + widgetId, x, y)) {
                                        onWidget = true;
                                        break;
                                    }
                                }
                            }

                            if (!onWidget)
                                continue;
                        }

                        // The touch is still passed to the framework after posting the action, but
                        // returning here skips the action bar intent and the UI reveal below.
                        new Handler().postDelayed(new EventRunnable(action, 1), 20);
                        return super.dispatchTouchEvent(motionEvent);
                    }
                }
            }

            // In action bar mode 2 with an intent configured, a touch broadcasts that intent
            // instead of showing the UI; if sending fails, an error report is sent and the code
            // falls through to showing the UI.
            if (PlayerSettings.actionBarMode == 2 && !Strings.isNullOrEmpty(PlayerSettings.actionBarIntent)) {
                try {
                    sendBroadcast(PlayerSettings.getActionBarIntent());
                    return super.dispatchTouchEvent(motionEvent);
                } catch (Exception e) {
                    XmdsReporter.send(new ErrorReport(getApplicationContext(), 1, "onSystemUiVisibilityChange",
                            Utils.appendExceptionMessage(e, new StringBuilder("Unable to dispatch action bar intent. E = "))), true);
                }
            }

            // Shows both the action bar and the system navigation, since the second argument is
            // false.
            setUiVisibility(true, false);
        }

        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * Apply orientation if it needs changing
     */
    public final void applyOrientation(boolean layoutChange) {
        // An orientation of -1 means leave the orientation alone, so nothing is requested and the
        // OEM call is not scheduled.
        if (PlayerSettings.orientation == -1)
            return;

        // Use the OEM orientation support where the device has it
        DeviceControl deviceControl = DeviceUtils.getDeviceControl(getApplicationContext());
        // With OEM display control the rotation is applied in degrees through the device control
        // 5000 ms later; layoutChange is only used on this path.
        if (deviceControl.hasExternalDisplayControl()) {
            int degrees = PlayerSettings.orientationToDegrees(PlayerSettings.orientation);
            Log2.tag("XFA:Player").verbose("setPlayerOrientation: OEM supported, %s", degrees);
            handler.postDelayed(new DeferredInvocation(deviceControl, degrees, layoutChange), 5000);
        } else {
            int orientation;

            // Translate to an android screen orientation
            switch (PlayerSettings.orientation) {
                // The stored values 0, 1, 8 and 9 equal the ActivityInfo constants they map to;
                // any other value falls back to landscape.
                case 0:
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;

                case 1:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;

                case 8:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;

                case 9:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
            }

            // Requesting the orientation the activity already has is skipped, so repeated onStart
            // calls do not re-request it.
            if (getRequestedOrientation() == orientation) {
                Log2.tag("XFA:Player").verbose("setPlayerOrientation: already set on activity");
            }
            else {
                Log2.tag("XFA:Player").debug("setPlayerOrientation: set on activity");
                setRequestedOrientation(orientation);
            }
        }
    }

    /**
     * desired chooses shown or hidden; isActionBarOnly limits the change to the action bar and
     * leaves the system UI flags untouched.
     */
    public final void setUiVisibility(boolean desired, boolean isActionBarOnly) {
        Log2.tag("XFA:Player").verbose("setUiVisibility: desired = %s, isActionBarOnly = %s", desired, isActionBarOnly);

        WindowDecorActionBar ab = getSupportActionBar();
        if (null != ab) {
            // In mode 1 the action bar follows desired; the p flag is only written and E called
            // when p differs from the state desired asks for (desired true clears p, false sets
            // it).
            if (PlayerSettings.actionBarMode == 1){
                if (desired) {
                    if (ab.p) {
                        ab.p = false;
                        ab.E(false);
                    }
                } else {
                    if (!ab.p) {
                        ab.p = true;
                        ab.E(false);
                    }
                }
            } else if ((PlayerSettings.actionBarMode != 0 && PlayerSettings.actionBarMode != 2) || !startupDelayed) {
                if (desired) {
                    if (ab.p) {
                        ab.p = false;
                        ab.E(false);
                    }
                } else {
                    if (!ab.p) {
                        ab.p = true;
                        ab.E(false);
                    }
                }
            } else {
                // Startup is delayed so always hide the action bar
                if (!ab.p) {
                    ab.p = true;
                    ab.E(false);
                }
            }
        }

        if (!isActionBarOnly) {
            // Set the UI visibility without the action bar
            int uiOption = 0;

            // Showing passes 0, which clears every system UI flag; hiding dims the status bar and
            // hides the navigation, and IMMERSIVE keeps the navigation hidden through touches in
            // touch mode instead of reappearing on the first tap.
            if (!desired) {
                // Dim and hide the navigation, staying immersive in touch mode
                if (PlayerSettings.isTouchEnabled)
                    uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE;
                else
                    uiOption = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }

            Log2.tag("XFA:Player").verbose("setUiVisibility: calling setSystemUiVisibility with %s", uiOption);
            getWindow().getDecorView().setSystemUiVisibility(uiOption);
        }
    }

    public final void openConfigWizard(int itemId) {
        // An empty password opens the wizard directly. Otherwise the password dialog carries
        // itemId in actionId. SINGLE_TOP reuses the wizard if it is already on top.
        if (PlayerSettings.settingsPassword.isEmpty()) {
            Intent configIntent = new Intent(getApplicationContext(), ConfigActivity.class);
            configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(configIntent);
        }
        else {
            PasswordDialogFragment dialog = new PasswordDialogFragment(0);
            dialog.actionId = itemId;
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    /**
     * Unlike openConfigWizard, no SINGLE_TOP flag is added, and the password dialog is given the
     * settings menu id so it can route back to the same screen.
     */
    public final void openSettings(int itemId) {
        if (PlayerSettings.settingsPassword.isEmpty()) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        }
        else {
            PasswordDialogFragment dialog = new PasswordDialogFragment(0);
            dialog.actionId = itemId;
            dialog.show(getFragmentManager(), "SettingsPasswordDialog");
        }
    }

    public final void toggleInfoScreen() {
        Log2.tag("XFA:Player").verbose("toggleInfoScreen: toggle info screen");

        // Close the information screen if its open
        if (infoScreenShowing && infoScreenDialog != null && !infoScreenDialog.dismissed) {
            // Closes only when the flag, the reference and the dialog's own state all agree it is
            // open; otherwise a new dialog is created, even if the flag was left true by an
            // outside dismissal.
            infoScreenDialog.dismiss();
            infoScreenDialog = null;
            infoScreenShowing = false;
        }
        else {
            infoScreenDialog = new InfoScreenDialog();
            infoScreenDialog.info = statusReporter;
            // The dismiss callback is how the dialog reports back to this activity after it is
            // closed.
            infoScreenDialog.onDismissCallback = new PlayerTask(this, 0);
            infoScreenDialog.show(getFragmentManager(), "InfoScreenDialog");

            infoScreenShowing = true;
        }
    }

    /**
     * Runs once per activity instance; the window feature must be requested before setContentView
     * adds content, which Android requires.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Log2.tag("XFA:Player").verbose("onCreate");

        // Overlay the action bar on the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        // Add the icon to the action bar
        WindowDecorActionBar ab = getSupportActionBar();
        if (null != ab) {
            // Reaches into the toolbar wrapper fields to set the icon and refresh the logo
            // directly.
            ToolbarWidgetWrapper toolbar = (ToolbarWidgetWrapper) ab.mDecorToolbar;

            // Show the icon on the ActionBar
            Drawable icon = DrawableUtils.loadDrawable(toolbar.mToolbar.getContext(), R.drawable.icon);
            toolbar.mIcon = icon;
            toolbar.updateToolbarLogo();

            // Show home on the action bar
            ToolbarWidgetWrapper tb = (ToolbarWidgetWrapper) ab.mDecorToolbar;
            // Clears and then sets the bit with value 2 in the display options, so the result has
            // that bit set and all other bits unchanged.
            tb.setDisplayOptions(tb.mDisplayOpts & ~2 | 2);
        }

        setContentView(R.layout.main);

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running; the screen itself is kept on by
        // FLAG_KEEP_SCREEN_ON below.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Player:run");
        // Not reference counted, so each onResume acquire is undone by a single release, however
        // many times onResume ran.
        wakeLock.setReferenceCounted(false);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(R.id.main_layout).setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));

        // With readAgain false, defaults from the preferences XML are only written the first time,
        // so values the user has set are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // DeviceUtils.isTelevision is true only on television or leanback devices.
        DeviceUtils.isTelevision = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION) || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);

        // Settings and faults are loaded here so onStart and the input handlers can read
        // PlayerSettings fields.
        PlayerSettings.load(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);
        FaultManager.load(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public final void onDestroy() {
        Log2.tag("XFA:Player").verbose("onDestroy");

        // The release is wrapped because the lock may already have been released in onPause; any
        // exception is ignored so the remaining cleanup still runs.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception e) {
                // ignore
            }
        }

        if (networkReceiver != null) {
            // Unregistered on the application context because onStart registered it there; nulling
            // it lets a later onStart register a new receiver.
            getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        // Release the device control
        synchronized (DeviceUtils.class) {
            // The shared device control is destroyed and cleared under the DeviceUtils class lock
            // so other code holding that lock does not see a destroyed instance.
            DeviceControl deviceControl = DeviceUtils.deviceControl;
            if (deviceControl != null) {
                deviceControl.destroy();
                DeviceUtils.deviceControl = null;
            }
        }

        // close the database explicitly
        try {
            DatabaseHelper dh = DatabaseHelper.getInstance(getApplicationContext());
            // Closing and nulling the helper's database under the helper's lock keeps other users
            // of that lock from getting a closed handle; any failure is ignored.
            synchronized (dh) {
                SQLiteDatabase database = dh.database;
                if (database != null && database.isOpen()) {
                    dh.database.close();
                }
                dh.database = null;
            }
        } catch (Exception e) {
            // ignore
        }

        super.onDestroy();
    }


    /**
     * Returns true for every item handled here and defers unknown ids to the superclass.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.settings) {
            openSettings(itemId);
        }
        else if (itemId == R.id.connectWizard) {
            openConfigWizard(itemId);
        }
        else if (itemId == R.id.status) {
            toggleInfoScreen();
        } else if (itemId == R.id.about) {
            // The about dialog is not password protected.
            AboutDialog dialog = new AboutDialog(0);
            dialog.show(getFragmentManager(), "AboutScreenDialog");
        } else if (itemId == R.id.licence_check) {
            // The licence check follows the same password rule as settings and the wizard, passing
            // its own item id as actionId.
            if (PlayerSettings.settingsPassword.isEmpty()) {
                startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
            }
            else {
                PasswordDialogFragment dialog = new PasswordDialogFragment(0);
                dialog.actionId = itemId;
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        } else if (itemId == R.id.hide_nav) {
            // Hides both the action bar and the system navigation, using the same flags as any
            // other hide request.
            setUiVisibility(false, false);
        } else if (itemId == R.id.system_menu) {
            // As with the other protected items, a non-empty password routes through the dialog
            // with itemId as actionId.
            if (PlayerSettings.settingsPassword.isEmpty()) {
                // Start the heart beat receiver for 15min
                HeartBeatReceiver.schedule(getApplicationContext(), 15 * 60000);
                // Starts the system settings screen for a result with request code 0, after the
                // heart beat was scheduled for 900000 ms.
                startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
            }
            else {
                PasswordDialogFragment dialog = new PasswordDialogFragment(0);
                dialog.actionId = itemId;
                dialog.show(getFragmentManager(), "SettingsPasswordDialog");
            }
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Undoes what onResume set up: the wake lock, the current-activity reference in
     * PlayerApplication and the pending refresh callback.
     */
    @Override
    public final void onPause() {
        Log2.tag("XFA:Player").verbose("onPause");

        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        PlayerApplication.current = null;
        // Removing the callback stops the refresh from firing while paused; onResume posts it
        // again.
        handler.removeCallbacks(refreshRunnable);
        super.onPause();
    }

    @Override
    public final void onResume() {
        Log2.tag("XFA:Player").verbose("onResume");
        super.onResume();
        // Relies on onCreate having created the lock, which Android's lifecycle runs before any
        // onResume.
        wakeLock.acquire();
        PlayerApplication.refresh();

        // Start the refresh thread
        if (refreshIntervalMs == 0) {
            // Start with the actionbar hidden and delay for 60 seconds
            startupDelayed = true;

            // Passing false for isActionBarOnly also hides the system navigation, and
            // startupDelayed keeps the action bar down for modes 0 and 2.
            setUiVisibility(false, false);

            PlayerApplication.refresh();
            handler.postDelayed(refreshRunnable, 60000);
        }
        else {
            // For example a display duration of 10 gives 10000 ms before refreshRunnable first
            // runs.
            handler.postDelayed(refreshRunnable, refreshIntervalMs);
        }

        // Start the layout manager, if not already running
        try {
            // onStart normally starts the manager already; this starts one that exists but is not
            // running, and skips the case where onStart returned before creating it.
            if (displayManager != null && !displayManager.running)
                displayManager.start();
        } catch (Exception ex) {
            Log2.tag("XFA:Player").error("onResume: Unable to start display manager, e: %s", ex.getMessage());
        }
    }

    /**
     * Runs on every return to the foreground; early returns for a missing server address or a
     * missing hardware key leave the remaining setup undone until a later onStart.
     */
    @Override
    public final void onStart() {
        Log2.tag("XFA:Player").verbose("onStart");
        super.onStart();

        // Make sure we are never setting 1-4 seconds refresh intervals.
        int actionBarDuration = (PlayerSettings.actionBarDisplayDuration > 0 && PlayerSettings.actionBarDisplayDuration < 5) ? 5 : PlayerSettings.actionBarDisplayDuration;
        // Trace: a duration of 3 is raised to 5 and gives 5000 ms; a duration of 0 gives 0, which
        // makes onResume take the 60000 ms delayed-startup path; a duration of 10 gives 10000 ms.
        refreshIntervalMs = actionBarDuration * 1000;

        // Passing true is forwarded to the OEM rotation call when the device has external display
        // control.
        applyOrientation(true);

        DeviceUtils.logNetworkState(getApplicationContext());

        // Setup broadcast receiver - unregistered in onDestroy
        if (networkReceiver == null) {
            networkReceiver = new NetworkReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Guarded by the null check so repeated onStart calls do not register a second
            // receiver before onDestroy unregisters it.
            getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }

        // Turn off ADB unless that is prevented
        if (DeviceUtils.isDscsDevice() && !PlayerSettings.preventDisableAdb) {
            try {
                // A failure to run the shell command is only logged and startup continues.
                DeviceAdmin.runShell(getApplicationContext(), "settings put global adb_enabled 0");
            } catch (Exception e) {
                Log2.tag("XFA:Player").error("onStart: unable to turn of ADB, e = %s", e.getMessage());
            }
        }

        // Without a server address the wizard opens and nothing is scheduled, so displayManager
        // and statusReporter keep whatever a previous start left there.
        if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
            // The Config Wizard will be launched, with no other action taken
            Intent configIntent = new Intent(this, ConfigActivity.class);
            configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(configIntent);
            return;
        }

        // Schedules the heart beat with 5 * 60000 = 300000; the licence receiver takes 60 as its
        // argument.
        HeartBeatReceiver.schedule(getApplicationContext(), 5 * 60000);
        XmdsServiceReceiver.schedule(getApplicationContext());
        LicenceServiceReceiver.schedule(getApplicationContext(), 60);

        // A new manager replaces any earlier one, and the status reporter is rebuilt so the info
        // screen reports on the current manager.
        displayManager = new DisplayManager2(this);
        statusReporter = new StatusReporter(getApplicationContext(), displayManager);

        // Should we try and check the date time now, we might throw an exception here
        if (PlayerSettings.checkDateTimeOnStart) {
            try {
                XmdsClient.checkDateTime(getApplicationContext());
            } catch (Exception e) {
                // ignore
            }
        }

        // Log that we've started
        Log2.tag("XFA:Player").debug("onStart: Application started at %s", new DateTime());
        // The start report is sent on every onStart that gets past the server address check, not
        // only on the first launch.
        XmdsReporter.send(new ErrorReport(getApplicationContext(), "App Start", "both", null, "Application started"), true);

        // if we've started less than 10 minutes after the system booted then the app must have been started on boot
        if (SystemClock.uptimeMillis() < 600000) {
            XmdsReporter.send(new ErrorReport(getApplicationContext(), "Power Cycle", "both", null, "Assumed power cycle, app started on boot"), true);
        }

        // Initialise storage
        try {
            // Storage failure is logged but does not stop the display manager from starting below.
            FileStorage.initialise();
        } catch (Exception e) {
            Log2.tag("XFA:Player").error("onStart: storage not available, e: %s", e.getMessage());
        }

        // Check we've got a hardware key we can use
        if (Strings.isNullOrEmpty(PlayerSettings.hardwareKey)) {
            // Register
            if (DeviceUtils.getDeviceControl(getApplicationContext()).hasExternalPowerControl()) {
                // Devices with external power control register through the loading screen, and
                // this start returns before the display manager is started.
                startActivity(new Intent(this, LoadingActivity.class));
                return;
            } else {
                // Other devices use their serial number as the hardware key.
                PlayerSettings.setHardwareKey(getApplicationContext(), DeviceUtils.getDeviceControl(getApplicationContext()).getSerialNumber());
            }
        }

        // Start the layout manager
        try {
            // Any exception from start is logged and swallowed, so onStart still completes.
            displayManager.start();
        } catch (Exception ex) {
            Log2.tag("XFA:Player").error("onStart: Unable to start display manager, e: %s", ex.getMessage());
        }
    }

    @Override
    public final void onStop() {
        Log2.tag("XFA:Player").verbose("onStop");

        // A failure to stop is reported through XmdsReporter and does not prevent super.onStop
        // from running.
        try {
            if (displayManager != null)
                displayManager.stop();
        } catch (Exception e) {
            XmdsReporter.send(new ErrorReport(getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
        }

        super.onStop();
    }

    /**
     * Levels are compared numerically, so UI_HIDDEN (20) and the background levels also pass the
     * RUNNING_LOW (10) and RUNNING_CRITICAL (15) checks below.
     */
    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // At RUNNING_LOW or above the image cache is emptied and pooled players are released, each
        // step caught so one failing does not skip the other.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            try {
                ImageCache.INSTANCE.cache.evictAll();
            } catch (Exception ex) {
                // Nothing
            }

            // Release any pooled players
            int released;
            try {
                // A failure while releasing counts as 0 released, which only suppresses the log
                // line below.
                released = PlayerPool.releaseAll();
            } catch (Exception ex) {
                released = 0;
            }

            if (released > 0) {
                try {
                    Log2.tag("XFA:Player").debug("onTrimMemory: level %s, released %s pooled players", level, released);
                } catch (Exception ex) {
                    // Nothing
                }
            }
        }

        // At COMPLETE a 60-second fault is raised and listeners are told the criteria changed,
        // then the method returns, so this call is not added to trimMemoryReports.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            Log2.tag("XFA:Player").error("onTrimMemory: level %s", level);

            // Add a critical memory fault and notify that the criteria have changed
            FaultManager.addExpiringFault("onLowMemory", 1002, 60, "Memory critical - reverting to splash screen");
            EventBus.getDefault().post(new CriteriaChangedEvent());

            return;
        }

        // Log every time we are at RUNNING_CRITICAL or above.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log2.tag("XFA:Player").error("onTrimMemory: level %s", level);
        }

        // Keep track of how many times this method has been called
        trimMemoryReports++;

        // The counter is checked after incrementing, so the heap report and fault come on the
        // eleventh counted call and the counter restarts at 0; calls one to ten only log at
        // verbose.
        if (trimMemoryReports > 10) {
            // Write out the state of the heap
            MemoryReport memoryReport = MemoryReport.getReport(getApplicationContext());

            // availableMemory is divided by 1048576 (1024 * 1024) to show megabytes; for example
            // 524288000 bytes logs as 500 MB.
            Log2.tag("XFA:Player").debug("onTrimMemory: level %s, app heap max: %s MB, app heap allocated: %s MB, device RAM free: %s MB (%s%%), platform low memory: %s",
                    level, memoryReport.maxHeap, memoryReport.totalHeap, memoryReport.availableMemory / 1048576L, memoryReport.memoryPercentFree, memoryReport.lowMemory);

            // Resetting here means one fault is raised per eleven counted calls rather than on
            // every call after the tenth.
            trimMemoryReports = 0;

            // Add a low memory expiring fault
            FaultManager.addExpiringFault("onTrimMemory", 1001, 300, "10 reports of low memory, current free memory is " + memoryReport.availableMemory / 1048576L + " MB (" + memoryReport.memoryPercentFree + "% free)");
        } else {
            Log2.tag("XFA:Player").verbose("onTrimMemory: level %s", level);
        }
    }

    /**
     * Posted by onResume after refreshIntervalMs or 60000 ms and removed by onPause; it is built
     * at field initialisation with this activity.
     */
    public final TaskRunnable refreshRunnable = new TaskRunnable(this, 0);
}
