package app.parsing;

import android.os.SystemClock;

import app.core.TypedPredicate;
import app.device.LoopbackSocketClient;
import app.panel.SharpReply;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import uk.org.galrivio.log.Log2;

/**
 * Client for the control server of Sharp panels, reached on port 7142.
 */
public final class SharpPanelClient {
    private static final int PORT = 7142;
    public final LoopbackSocketClient client = new LoopbackSocketClient(PORT);
    /**
     * One worker thread, so tasks submitted here run one after another and their panel exchanges
     * never overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor(new DaemonThreadFactory());

    /* Result of the availability probe, null until the panel has been probed. */
    public volatile Boolean available;
    /** A panel that failed the probe is probed again this long after the failure. */
    private static final long REPROBE_INTERVAL_MS = 60000L;
    /** Uptime in milliseconds after which a failed probe may be repeated. */
    public volatile long reprobeTime;
    /**
     * Uptime in milliseconds before which the next frame may not be sent. 0 means no wait for the
     * first exchange.
     */
    public long nextAllowedTime;

    /**
     * Any failure or a timeout yields false, so false does not tell a refused power mode from an
     * unreachable panel.
     */
    public final boolean sendPowerMode(int code) {
        return (Boolean) runWithTimeout(new PanelQueryTask(this, code, 0), false);
    }

    public final boolean applySettingWithTimeout(int code, int value, String name) {
        return (Boolean) runWithTimeout(new CommandRunnable(this, name, code, value), false);
    }

    /** Sets the panel power mode (1 on, 2 standby, 3 suspend, 4 off); same as sendPowerMode. */
    public final boolean setPower(int mode) {
        return sendPowerMode(mode);
    }

    /** Same as applySettingWithTimeout. */
    public final boolean setValue(int code, int value, String name) {
        return applySettingWithTimeout(code, value, name);
    }

    /** Same as runWithTimeout. */
    public final Object query(Callable task, Object defaultValue) {
        return runWithTimeout(task, defaultValue);
    }

    /** Same as runWithTimeout. */
    public final Object submitAndWait(Callable task, Object defaultValue) {
        return runWithTimeout(task, defaultValue);
    }

    public final void applySettingAsync(int code, int value, String name) {
        // Negative values are dropped before queuing, without a log line.
        if (value < 0) return;
        CommandRunnable task = new CommandRunnable(this, name, code, value);
        try {
            executor.execute(task);
        } catch (Exception e) {
            Log2.setTag("SharpControl").error("execute: %s", e.getMessage());
        }
    }

    /**
     * Runs a task on the background executor and waits at most five seconds for its result.
     */
    public final Object runWithTimeout(Callable task, Object defaultValue) {
        Object result;
        Future future = null;
        try {
            // A timed-out task is cancelled, so it does not keep the single worker busy.
            future = executor.submit(task);
            result = future.get(5000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The default is still returned, without a
            // log line.
            Thread.currentThread().interrupt();
            result = defaultValue;
        } catch (Exception e) {
            if (e instanceof TimeoutException) {
                future.cancel(true);
            }
            Log2.setTag("SharpControl").error("call: %s", e.getMessage());
            return defaultValue;
        }
        return result;
    }

    /**
     * Probes the panel to see whether anything is answering on the control port.
     * A success is cached for every later call; a failure until the reprobe time.
     */
    public final boolean ensureAvailable() {
        Boolean cached = available;
        if (cached != null && (cached || SystemClock.uptimeMillis() < reprobeTime)) return cached;

        // Sends command 'A' with data "01D6" and accepts only a reply framed with command 'B'.
        String payload = SharpProtocol.extractPayload(
            exchangeFrame(SharpProtocol.buildFrame((byte) 'A', "01D6")), (byte) 'B');

        boolean ok = false;
        // Characters 12 to 15 only have to be valid hex. Their value is not used.
        if (payload != null && payload.length() >= 16)
            ok = SharpProtocol.parseHex(payload.substring(12, 16)) != null;

        if (ok)
            Log2.setTag("SharpControl").info("ensureAvailable: panel control server answered on %d", PORT);
        else
            Log2.setTag("SharpControl").warn("ensureAvailable: no answer on %d, leaving this panel to generic behaviour", PORT);
        reprobeTime = SystemClock.uptimeMillis() + REPROBE_INTERVAL_MS;
        available = ok;
        return ok;
    }

    /**
     * Sends one frame and returns the reply, keeping at least 150 ms between the end of one
     * exchange and the start of the next.
     */
    public final byte[] exchangeFrame(byte[] frame) {
        // Uptime does not jump when the wall clock is changed, so the gap cannot become huge or be
        // skipped.
        long wait = nextAllowedTime - SystemClock.uptimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An empty reply contains no frame, so every parser downstream returns null.
                return new byte[0];
            }
        }
        try {
            return client.send(frame, new TypedPredicate(2));
        } finally {
            // Set in finally so the gap also holds after a failed exchange. For example, if an
            // exchange ends at 10000 the next one starts at 10150 at the earliest.
            nextAllowedTime = SystemClock.uptimeMillis() + 150L;
        }
    }
    /**
     * Reads the setting first and writes only when the value differs. Returns true when the panel
     * already holds the value or accepted the write.
     */
    public final boolean applySetting(int code, int value, String name) {
        if (!ensureAvailable()) return false;

        SharpReply reply = SharpProtocol.parseReply(
            exchangeFrame(SharpProtocol.buildFrame((byte) 'C', SharpProtocol.formatHex4(code))), code);
        if (reply == null) {
            Log2.setTag("SharpControl").error("apply: %s (0x%04X) drew no usable reply", name, code);
            return false;
        }

        if (reply.status != 0) {
            Log2.setTag("SharpControl").warn("apply: %s (0x%04X) is not supported by this panel", name, code);
            return false;
        }
        // The accepted range is 0 to the panel's reported max, inclusive.
        if (value < 0 || value > reply.max) {
            Log2.setTag("SharpControl").warn("apply: %s = %d is out of range, panel accepts 0-%d",
                name, value, reply.max);
            return false;
        }
        if (reply.value == value) {
            Log2.setTag("SharpControl").debug("apply: %s already correctly set to %d", name, value);
            return true;
        }

        // Code and value are four hex digits each. For example, code 0x0010 with value 50 sends
        // "00100032".
        SharpReply write = SharpProtocol.parseReply(exchangeFrame(SharpProtocol.buildFrame(
            (byte) 'E', SharpProtocol.formatHex4(code) + SharpProtocol.formatHex4(value))), code);
        if (write == null || write.status != 0) {
            Log2.setTag("SharpControl").error("apply: %s = %d was refused", name, value);
            return false;
        }
        // Logs the value the panel echoes back, which is not necessarily the one requested.
        Log2.setTag("SharpControl").info("apply: %s %d -> %d", name, reply.value, write.value);
        return true;
    }
}
