/*
 * Checks that NetworkReceiver posts an XmdsStartEvent on a connectivity change only when a network
 * is active and XmdsClient.lastSyncTime is null or older than PlayerSettings.collectIntervalMs.
 * The Starts subscriber counts those events. It is registered on the default EventBus before each
 * test and removed after it, and XmdsServiceReceiverTest reuses it.
 */
package uk.org.galrivio.alarms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.events.XmdsStartEvent;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/** A network that comes up starts a collection when the last one is older than the interval. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkReceiverTest {
    /**
     * Public and static so other tests can count XmdsStartEvent posts. count is volatile because
     * it is read on the test thread after delivery.
     */
    public static class Starts {
        public volatile int count;

        public void onEvent(XmdsStartEvent e) {
            count++;
        }
    }

    private final Starts starts = new Starts();

    @Before
    public void setUp() {
        EventBus.getDefault().register(starts);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(starts);
    }

    @Test
    public void syncsOnlyWhenTheLastSyncIsOlderThanTheInterval() {
        Context ctx = RuntimeEnvironment.getApplication();
        // The interval is 60 s, so a sync 20 s ago is too recent and one 90 s ago is past it.
        PlayerSettings.collectIntervalMs = 60000;
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // A player that has never synced counts as overdue, so the first change starts a
        // collection.
        XmdsClient.lastSyncTime = null;
        new NetworkReceiver().onReceive(ctx, change);
        assertEquals(1, starts.count);

        XmdsClient.lastSyncTime = new LocalDateTime().minusSeconds(20);
        new NetworkReceiver().onReceive(ctx, change);
        assertEquals(1, starts.count);

        XmdsClient.lastSyncTime = new LocalDateTime().minusSeconds(90);
        new NetworkReceiver().onReceive(ctx, change);
        assertEquals(2, starts.count);

        // A network that went down starts nothing.
        XmdsClient.lastSyncTime = null;
        // With no active network info, even a null lastSyncTime starts nothing. The network check
        // wins over the sync age.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkReceiver().onReceive(ctx, change);
        assertEquals(2, starts.count);
    }
}
