/*
 * Feeds XmrMessage objects straight to StateListener.deliver and collects whatever it posts on the
 * default EventBus; onEvent takes Object, so it receives events of any type. Registration is
 * undone in finally, so a failed assertion leaves no subscriber behind for other tests.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.events.CriteriaChangedEvent;
import app.events.LayoutEntry;
import app.events.ScaleChangedEvent;
import de.greenrobot.event.EventBus;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmr.XmrMessage;

/** The rules by which a push message becomes the display manager's event. */
@RunWith(RobolectricTestRunner.class)
public class StateListenerTest {
    private final List<Object> events = new ArrayList<>();

    public void onEvent(Object event) { events.add(event); }

    @Test
    public void messagesBecomeEventsAndTheRestIsDropped() throws Exception {
        StateListener listener = new StateListener(null);
        EventBus.getDefault().register(this);
        try {
            // The message names no mode, and the test expects replace; downloadRequired true is
            // expected to make the entry pending.
            deliver(listener, "WebSocket", "{\"action\":\"layout-change\",\"layoutId\":12,\"duration\":30,\"downloadRequired\":true}", false);
            deliver(listener, "WebSocket", "{\"action\":\"scale\",\"percent\":50,\"position\":\"bottom-right\"}", false);
            deliver(listener, "WebSocket", "{\"action\":\"criteria\",\"criteria\":[{\"key\":\"weather\",\"value\":\"sunny\",\"ttl\":60}]}", false);
            assertEquals(3, events.size());
            LayoutEntry entry = (LayoutEntry) events.get(0);
            assertEquals(12, entry.layoutId);
            assertEquals(30, entry.duration);
            assertEquals("replace", entry.mode);
            assertTrue(entry.pending);
            ScaleChangedEvent scale = (ScaleChangedEvent) events.get(1);
            assertEquals(50, scale.percent);
            assertEquals("bottom-right", scale.position);
            assertTrue(events.get(2) instanceof CriteriaChangedEvent);
            // Besides posting its event, a criteria message stores an expiry for each key in
            // CriteriaManager.
            assertNotNull(CriteriaManager.getInstance().getExpiry("weather"));

            // errors, unknown actions and text that is not JSON post nothing; "H" keeps the heartbeat
            events.clear();
            DateTime before = PlayerApplication.xmrHeartbeatTime();
            // Covers an error flag with a null topic, an unknown action, a payload that is not
            // JSON, and a heartbeat.
            deliver(listener, null, "{\"action\":\"collect\"}", true);
            deliver(listener, "WebSocket", "{\"action\":\"self-destruct\"}", false);
            deliver(listener, "WebSocket", "collect", false);
            deliver(listener, "H", "", false);
            assertEquals(0, events.size());
            // The heartbeat time is expected to be a new object after the H message.
            assertNotSame(before, PlayerApplication.xmrHeartbeatTime());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Builds a message with the given topic, payload and error flag, the second frame fixed, and
     * hands it to the listener.
     */
    private static void deliver(StateListener listener, String topic, String payload, boolean error) {
        XmrMessage message = new XmrMessage();
        message.topic = topic;
        message.secondFrame = "NA";
        message.payload = payload;
        message.error = error;
        listener.deliver(message);
    }
}
