package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import app.events.SyncLeadLayoutEvent;
import app.events.SyncSubLayoutStartEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;
import uk.org.galrivio.xmds.PlayerSettings;

/** A sync lead and a follower in one process, on loopback ports. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    private final LinkedBlockingQueue<SyncSubLayoutStartEvent> starts = new LinkedBlockingQueue<>();

    public void onEvent(SyncSubLayoutStartEvent event) { starts.add(event); }

    @Test
    public void leadLayoutStartReachesFollower() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        PlayerSettings.syncPublisherPort = freePortPair();

        PlayerSettings.syncGroup = "lead";
        SyncManager lead = new SyncManager(app);
        lead.configure();
        Intent leadIntent = shadowOf(app).getNextStartedService();
        ServiceController<SyncPublisherService> publisher = Robolectric.buildService(SyncPublisherService.class, leadIntent).create();
        lead.publisherConnection.onServiceConnected(leadIntent.getComponent(), publisher.get().onBind(leadIntent));

        PlayerSettings.syncGroup = "127.0.0.1";
        SyncManager follower = new SyncManager(app);
        follower.configure();
        Intent followerIntent = shadowOf(app).getNextStartedService();
        ServiceController<SyncSubscriberService> subscriber = Robolectric.buildService(SyncSubscriberService.class, followerIntent).create();
        follower.subscriberConnection.onServiceConnected(followerIntent.getComponent(), subscriber.get().onBind(followerIntent));

        EventBus.getDefault().register(lead);
        EventBus.getDefault().register(this);
        try {
            // The lead's clock arrives on port + 1; in one process both clocks are the same.
            PlayerApplication.syncOffset = 12345;
            for (int i = 0; i < 100 && PlayerApplication.syncOffset == 12345; i++) {
                Thread.sleep(50);
            }
            assertEquals(0, PlayerApplication.syncOffset);

            long tick = SystemClock.uptimeMillis() + 2000;
            SyncSubLayoutStartEvent start = null;
            // A PUB socket drops what it sends before the subscription reaches it.
            for (int i = 0; i < 20 && start == null; i++) {
                EventBus.getDefault().post(new SyncLeadLayoutEvent(7, tick));
                start = starts.poll(250, TimeUnit.MILLISECONDS);
            }
            assertNotNull(start);
            assertEquals(7, start.scheduleId);
            assertEquals(tick, start.tick);
            assertTrue(follower.subscribed);
        } finally {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(lead);
            lead.shutdown();
            follower.shutdown();
            publisher.unbind().destroy();
            subscriber.unbind().destroy();
            for (Thread thread : new Thread[] {publisher.get().publishThread, publisher.get().relayThread,
                    subscriber.get().listenerThread, subscriber.get().subscriberThread, subscriber.get().receiverThread}) {
                thread.join(5000);
                assertTrue(thread.getName(), !thread.isAlive());
            }
        }
    }

    /** A port whose successor is free too: the lead's clock goes out on port + 1. */
    private static int freePortPair() throws Exception {
        while (true) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (Exception e) {
                // the next port is taken: try another
            }
        }
    }
}
