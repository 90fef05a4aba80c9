/*
 * Runs a sync lead and a follower in one Robolectric process over loopback ports and checks that a
 * lead layout start reaches the follower with the lead's clock offset. Each SyncManager.configure
 * starts a service. The test builds that service with Robolectric and passes its binder to the
 * manager's connection by hand. The lead SyncManager and this test are both registered on the
 * default EventBus. A posted SyncLeadLayoutEvent goes from the publisher to the subscriber and
 * comes back as a SyncSub*Event, which the onEvent methods put into queues. The static
 * PlayerSettings values and PlayerApplication.syncOffset are saved and restored in the finally
 * block.
 */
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

import app.events.SyncLeadEvent;
import app.events.SyncLeadLayoutEvent;
import app.events.SyncSubLayoutNextEvent;
import app.events.SyncSubLayoutStartEvent;
import app.events.SyncSubScheduleNormalEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;
import uk.org.galrivio.xmds.PlayerSettings;

/** A sync lead and a follower in one process, on loopback ports. */
@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {
    /**
     * The queues pass events from the EventBus delivery thread to the test thread, which polls
     * them with timeouts.
     */
    private final LinkedBlockingQueue<SyncSubLayoutStartEvent> starts = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Object> others = new LinkedBlockingQueue<>();

    /**
     * EventBus finds these handlers by their onEvent name when the test registers itself.
     */
    public void onEvent(SyncSubLayoutStartEvent event) { starts.add(event); }
    public void onEvent(SyncSubLayoutNextEvent event) { others.add(event); }
    public void onEvent(SyncSubScheduleNormalEvent event) { others.add(event); }

    @Test
    public void leadLayoutStartReachesFollower() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        String group = PlayerSettings.syncGroup;
        int port = PlayerSettings.syncPublisherPort;
        // The lead's clock uses port + 1, so both ports must be free.
        PlayerSettings.syncPublisherPort = freePortPair();

        PlayerSettings.syncGroup = "lead";
        SyncManager lead = new SyncManager(app);
        lead.configure();
        // Robolectric records the started service instead of running it, so the test builds the
        // service from that intent and completes the binding itself.
        Intent leadIntent = shadowOf(app).getNextStartedService();
        ServiceController<SyncPublisherService> publisher = Robolectric.buildService(SyncPublisherService.class, leadIntent).create();
        lead.publisherConnection.onServiceConnected(leadIntent.getComponent(), publisher.get().onBind(leadIntent));

        // The follower's group is the lead's loopback address.
        PlayerSettings.syncGroup = "127.0.0.1";
        SyncManager follower = new SyncManager(app);
        ServiceController<SyncSubscriberService> subscriber = null;
        EventBus.getDefault().register(lead);
        EventBus.getDefault().register(this);
        try {
            // The tick is two seconds ahead; the follower must get back exactly this value.
            long tick = SystemClock.uptimeMillis() + 2000;
            SyncSubLayoutStartEvent start = null;
            // jeromq now and then leaves a new connection stuck in its handshake (until its 30 s
            // limit); a fresh binding connects anew.
            for (int attempt = 0; attempt < 3 && (start == null || PlayerApplication.syncOffset == 12345); attempt++) {
                // The previous subscriber is stopped first, so its threads end before the new
                // binding.
                if (subscriber != null) {
                    stop(follower, subscriber);
                }
                follower.configure();
                Intent intent = shadowOf(app).getNextStartedService();
                subscriber = Robolectric.buildService(SyncSubscriberService.class, intent).create();
                follower.subscriberConnection.onServiceConnected(intent.getComponent(), subscriber.get().onBind(intent));
                // A marker value: the loop goes on until the follower overwrites it with the
                // received offset.
                PlayerApplication.syncOffset = 12345;
                start = null;
                // A PUB socket drops what it sends before the subscription reaches it.
                for (int i = 0; i < 12 && (start == null || PlayerApplication.syncOffset == 12345); i++) {
                    if (start == null) {
                        EventBus.getDefault().post(new SyncLeadLayoutEvent(7, tick));
                        start = starts.poll(250, TimeUnit.MILLISECONDS);
                    } else {
                        Thread.sleep(250);
                    }
                }
            }
            assertNotNull(start);
            assertEquals(7, start.scheduleId);
            assertEquals(tick, start.tick);
            // The lead's clock arrives on port + 1; in one process both clocks are the same.
            assertEquals(0, PlayerApplication.syncOffset);
            assertTrue(follower.subscribed);

            // a tick of 0 only names the next sync layout; leaving sync layouts sends "normal"
            EventBus.getDefault().post(new SyncLeadLayoutEvent(9, 0));
            EventBus.getDefault().post(new SyncLeadEvent());
            assertEquals(9, ((SyncSubLayoutNextEvent) others.poll(5, TimeUnit.SECONDS)).scheduleId);
            assertTrue(others.poll(5, TimeUnit.SECONDS) instanceof SyncSubScheduleNormalEvent);
        } finally {
            EventBus.getDefault().unregister(this);
            EventBus.getDefault().unregister(lead);
            // Managers are shut down before their services are destroyed; each worker thread gets
            // five seconds to end, and the assert checks that the publisher's threads did.
            lead.shutdown();
            publisher.unbind().destroy();
            publisher.get().publishThread.join(5000);
            publisher.get().relayThread.join(5000);
            assertTrue(!publisher.get().publishThread.isAlive() && !publisher.get().relayThread.isAlive());
            if (subscriber != null) {
                stop(follower, subscriber);
            }
            PlayerSettings.syncGroup = group;
            PlayerSettings.syncPublisherPort = port;
            PlayerApplication.syncOffset = 0;
        }
    }

    /**
     * Shuts the manager down, then unbinds and destroys the service, and requires each of its
     * three threads to end within five seconds.
     */
    private static void stop(SyncManager follower, ServiceController<SyncSubscriberService> subscriber) throws Exception {
        follower.shutdown();
        subscriber.unbind().destroy();
        SyncSubscriberService service = subscriber.get();
        for (Thread thread : new Thread[] {service.listenerThread, service.subscriberThread, service.receiverThread}) {
            thread.join(5000);
            assertTrue(thread.getName(), !thread.isAlive());
        }
    }

    /** A port whose successor is free too: the lead's clock goes out on port + 1. */
    private static int freePortPair() throws Exception {
        // Loops until both ports bind. A taken successor, or port 65535 whose successor 65536 is
        // out of range, throws and is caught. Try-with-resources closes both sockets before the
        // port is returned.
        while (true) {
            try (ServerSocket first = new ServerSocket(0); ServerSocket second = new ServerSocket(first.getLocalPort() + 1)) {
                return first.getLocalPort();
            } catch (Exception e) {
                // the next port is taken: try another
            }
        }
    }
}
