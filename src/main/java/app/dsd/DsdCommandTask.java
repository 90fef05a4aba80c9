/*
 * Runs one DSD service command on the engine's executor by fetching the bound service from the
 * engine, calling the proxy method that matches the action, and logging the result. A dead binder
 * is passed to the engine's onServiceDead so a later bindIfNeeded rebinds, while other remote
 * failures are only logged. If no service is bound yet, the command does nothing and is not
 * retried. A screenshot's returned path is decoded, submitted as a report, and then handed back to
 * the engine for deletion.
 */
package app.dsd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.DeadObjectException;
import android.os.RemoteException;

import app.belvitec.DisplayHandle;
import app.belvitec.BelviTecProxy;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LocationReport;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * Runs one DSD service command on the engine's executor.
 *
 * <p>Each command handles an unbound service, binder death and remote failures on its own.</p>
 */
public final class DsdCommandTask implements Runnable {

    /**
     * Action codes chosen by the engine when it queues a task; run switches on them.
     */
    static final int ACTION_TAKE_SCREENSHOT = 0;
    static final int ACTION_REBOOT = 1;
    static final int ACTION_SCREEN_OFF = 2;
    static final int ACTION_SCREEN_ON = 3;

    public final DsdEngine engine;
    public final int action;

    public DsdCommandTask(DsdEngine engine, int action) {
        this.action = action;
        this.engine = engine;
    }

    @Override
    public void run() {
        switch (action) {
            case ACTION_REBOOT: {
                // Null while a bind is still pending or was refused, in which case this reboot is
                // skipped.
                DisplayHandle service = engine.bindIfNeeded();
                if (service != null) {
                    try {
                        ((BelviTecProxy) service).restartPlayer();
                        Log2.setTag(DsdEngine.TAG).info("reboot: dispatched");
                    } catch (DeadObjectException e1) {
                        /* Binder died as we dispatched: mark it so the next dispatch rebinds. */
                        engine.onServiceDead();
                    } catch (RemoteException e1) {
                        Log2.setTag(DsdEngine.TAG).error("reboot: %s", e1.getMessage());
                    }
                }
                break;
            }
            case ACTION_SCREEN_OFF: {
                DisplayHandle service = engine.bindIfNeeded();
                if (service != null) {
                    try {
                        ((BelviTecProxy) service).shutdownDevice();
                        Log2.setTag(DsdEngine.TAG).info("screenOff: dispatched");
                    } catch (DeadObjectException error) {
                        engine.onServiceDead();
                    } catch (RemoteException error) {
                        Log2.setTag(DsdEngine.TAG).error("screenOff: %s", error.getMessage());
                    }
                }
                break;
            }
            // Covers ACTION_SCREEN_ON and any unlisted code, so an action of 7 would also call
            // triggerUpdate and log as screenOn.
            default: {
                final DisplayHandle service = engine.bindIfNeeded();
                if (service != null) {
                    try {
                        ((BelviTecProxy) service).triggerUpdate();
                        Log2.setTag(DsdEngine.TAG).info("screenOn: dispatched");
                    } catch (DeadObjectException e) {
                        engine.onServiceDead();
                    } catch (RemoteException e) {
                        Log2.setTag(DsdEngine.TAG).error("screenOn: %s", e.getMessage());
                    }
                }
                break;
            }
            // Still reachable after default, because a switch matches case labels regardless of
            // the order they are written in.
            case ACTION_TAKE_SCREENSHOT: {
                // Declared outside the try so the finally block can see the path the service
                // returned.
                String applied = null;
                final DisplayHandle service = engine.bindIfNeeded();
                if (service != null) {
                    try {
                        applied = ((BelviTecProxy) service).takeScreenshot();
                        if (applied == null || applied.isEmpty())
                            Log2.setTag(DsdEngine.TAG).error("takeScreenshot: empty path returned");
                        else {
                            // decodeFile returns null for a missing or undecodable file, which the
                            // next check logs instead of submitting.
                            final Bitmap bitmap = BitmapFactory.decodeFile(applied);
                            if (bitmap == null)
                                Log2.setTag(DsdEngine.TAG).error("takeScreenshot: unable to decode %s", applied);
                            else {
                                XmdsReporter.submit(new LocationReport(engine.context, bitmap, 1));
                            }
                        }
                    } catch (DeadObjectException e) {
                        engine.onServiceDead();
                    } catch (RemoteException e) {
                        Log2.setTag(DsdEngine.TAG).error("takeScreenshot: %s", e.getMessage());
                    }
                    finally {
                        // Runs after success, a decode failure or a remote error alike, so any
                        // non-empty path returned by the service goes to deleteScreenshot; a null
                        // or empty path is skipped.
                        if (applied != null && !applied.isEmpty())
                            engine.deleteScreenshot(service, applied);
                    }
                }
                break;
            }
        }
    }
}
