package uk.org.galrivio.wizard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.signage.suatv.r413.local.R;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.licence.HardwareKeyRunnable;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Shown while the display's serial number, which becomes its hardware key, is not yet known. It
 * asks again every second; after 45 s HardwareKeyRunnable falls back to a generated id.
 */
public class LoadingActivity extends Activity {
    public static final int NONE = 0;

    /**
     * Set once a key has been stored, so later attempts do nothing.
     */
    public final AtomicBoolean resolved = new AtomicBoolean(false);

    /**
     * Elapsed-realtime by which the serial number must have arrived.
     */
    public long deadlineMillis;

    // The device may block while it reads the serial, so attempts run off the UI thread.
    public ScheduledExecutorService attempts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        deadlineMillis = SystemClock.elapsedRealtime() + 45000L;
    }

    @Override
    public void onStart() {
        super.onStart();
        attempts = Executors.newSingleThreadScheduledExecutor();
        attempts.scheduleWithFixedDelay(new HardwareKeyRunnable(this, 0), 0, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onStop() {
        attempts.shutdownNow();
        super.onStop();
    }

    /**
     * Stores the key, brings the player back to start with it and closes this screen.
     */
    public void onHardwareKeyResolved(String hardwareKey) {
        if (!resolved.compareAndSet(false, true))
            return;

        Log2.setTag("LoadingActivity").info("onHardwareKeyResolved: hardware key found");
        PlayerSettings.setHardwareKey(getApplicationContext(), hardwareKey);

        Intent intent = new Intent(this, Player.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        runOnUiThread(new HardwareKeyRunnable(this, 1));
    }
}
