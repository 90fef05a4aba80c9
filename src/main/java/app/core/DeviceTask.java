/*
 * Runs one of four device jobs picked by kind, casting target to the type that branch needs and
 * using value as its argument. Kind 0 switches a LayoutManager layout, and kind 1 sends a display
 * rotation through the handle a DsdEngine binds. Kind 2 reads the current angle from a sysfs file
 * and then rotates the screen through the Quavalor client. Every other kind treats value as an
 * Android audio focus change for a FocusHolder's controller. Remote, file and rotation-result
 * errors are logged rather than thrown.
 */
package app.core;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;

import app.audio.FocusController;
import app.audio.FocusHolder;
import app.audio.PlayerSession;
import app.audio.SessionPlayer;
import app.dsd.DsdEngine;
import app.quavalor.QuavalorManager;
import app.rdm.RdmServiceProxy;
import app.vendor.QuavalorHolder;
import uk.org.galrivio.log.Log2;

/**
 * 设备与硬件相关任务，由 kind 区分。
 */
public final class DeviceTask implements Runnable {
    /**
     * Selects the branch in run; every value other than 0, 1 or 2 reaches the audio focus branch.
     */
    public final int kind;
    /**
     * Cast in run to the type the chosen kind expects, so a mismatched kind and target fail with
     * ClassCastException.
     */
    public final Object target;
    public final int value;

    /**
     * Arguments come as value, kind, target, which is not the field order, so callers must pass
     * the int payload first.
     */
    public DeviceTask(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: // layoutChangeTo
                LayoutManager layoutManager = (LayoutManager) target;

                layoutManager.layoutChangeTo(value);
                break;

            case 1: // DsdEngine：设置屏幕方向
                DsdEngine engine = (DsdEngine) target;
                int degrees = value;
                // When bindIfNeeded returns null, the rotation is dropped without sending or
                // logging anything.
                app.belvitec.DisplayHandle handle = engine.bindIfNeeded();
                if (handle != null) {
                    try {
                        ((app.belvitec.BelviTecProxy) handle).setDisplayMode(degrees);
                        Log2.setTag("DsdEngine").trace("setDeviceOrientation: dispatched");
                    } catch (DeadObjectException e) {
                        // DeadObjectException is a subclass of RemoteException, so it is caught
                        // first and hands the dead binding to engine.onServiceDead; other remote
                        // failures are only logged.
                        engine.onServiceDead();
                    } catch (RemoteException e) {
                        Log2.setTag("DsdEngine").error("setDeviceOrientation: %s",
                                e.getMessage());
                    }
                }
                break;

            case 2: // Quavalor：设置屏幕方向
                app.calvora.QuavalorManager mgr = (app.calvora.QuavalorManager) target;

                // 读取当前旋转角度
                int rotationDegree = -1;
                // try-with-resources closes the reader even when parsing fails; any exception,
                // such as a missing file or a non-numeric line, leaves rotationDegree at -1.
                try (BufferedReader r = new BufferedReader(new FileReader("/sys/storage/orientation"))) {
                    String line = r.readLine();
                    if (line != null && line.trim().length() >= 2) {
                        // The trimmed line loses its first character and the rest is parsed, so a
                        // line "x270" yields 270; a line shorter than two characters keeps -1.
                        rotationDegree = Integer.parseInt(line.trim().substring(1));
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("getCurrentOrientationDegrees: e = %s", e.getMessage());
                }

                Log2.setTag("Quavalor").info("setDeviceOrientation: current orientation is %d\u00b0", rotationDegree);
                int degreesValue = value;
                // Skips both when the screen is already at the requested angle and when the
                // current angle could not be read.
                if (rotationDegree == degreesValue || rotationDegree == -1) {
                    Log2.setTag("Quavalor").info("setDeviceOrientation: already at %d\u00b0, skipping", degreesValue);
                    break;
                }

                try {
                    // A null result from getRdmService throws here, and the outer catch logs it.
                    mgr.getRdmService().getClass();
                    // The rotation call goes through the shared QuavalorHolder.connection, not
                    // through mgr.
                    QuavalorManager client = QuavalorHolder.connection;
                    int res;
                    // An unavailable service, an angle outside 0, 90, 180 and 270, and a
                    // RemoteException each set a distinct code; only a 1000 returned by
                    // setScreenRotation passes the check below.
                    if (!client.isServiceAvailable()) {
                        res = 1003;
                    } else if (degreesValue != 0 && degreesValue != 90 && degreesValue != 180 && degreesValue != 270) {
                        Log.e("QuavalorManager", "setScreenRotation: not support degrees\uff1a" + degreesValue);
                        res = 1002;
                    } else {
                        try {
                            res = ((RdmServiceProxy) client.owner).setScreenRotation(degreesValue);
                        } catch (RemoteException e) {
                            QuavalorManager.logRemoteException("setScreenRotation", e);
                            res = 1004;
                        }
                    }
                    // Each code other than 1000 becomes an exception, so every failure path ends
                    // in the single Quavalor error log.
                    if (res != 1000) {
                        throw new Exception("Failed to set orientation: %s" + degreesValue);
                    }
                } catch (Exception e) {
                    Log2.setTag("Quavalor").error("setDeviceOrientation: e = %s",
                            e.getMessage());
                }
                break;

            default: // 音频焦点变化
                // Reached for any kind other than 0, 1 and 2, so target must then be a
                // FocusHolder.
                FocusController controller = ((FocusHolder) target).controller;

                int focusChange = value;
                switch (focusChange) {
                    case -3: // AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    case -2: // AUDIOFOCUS_LOSS_TRANSIENT
                        // The two transient losses share a label, but only -2 updates the session
                        // player with (current state, 0, 1) before setting focus state 3; -3 only
                        // sets focus state 4.
                        if (focusChange == -2) {
                            PlayerSession session = controller.session;
                            if (session != null) {
                                SessionPlayer p = session.player;
                                p.updatePlayState(p.getPlayState(), 0, 1);
                            }
                            controller.setFocusState(3);
                        } else {
                            controller.setFocusState(4);
                        }
                        break;

                    case -1: { // AUDIOFOCUS_LOSS
                        PlayerSession session = controller.session;
                        if (session != null) {
                            SessionPlayer p = session.player;
                            // On a full loss the player is updated with (current state, -1, 2)
                            // before focus is abandoned and the state set to 1.
                            p.updatePlayState(p.getPlayState(), -1, 2);
                        }
                        controller.abandonFocus();
                        controller.setFocusState(1);
                        break;
                    }

                    case 1: { // AUDIOFOCUS_GAIN
                        // On gain the focus state is set before the player update, which is the
                        // reverse of the loss paths.
                        controller.setFocusState(2);
                        PlayerSession session = controller.session;
                        if (session != null) {
                            SessionPlayer p = session.player;
                            p.updatePlayState(p.getPlayState(), 1, 1);
                        }
                        break;
                    }

                    default:
                        // Unlisted focus codes change nothing and are only logged.
                        Log.w("AudioFocusManager", "Unknown focus change type: " + value);
                        break;
                }
                break;
        }
    }
}
