/*
 * Runs a blocking loop on a PULL socket bound to an inproc endpoint, into which the follower's
 * SubscriberThread and ReceiverThread push two-frame messages. Each message is split into a kind
 * and comma-separated values and handled on this thread: the clock kind updates the application's
 * sync offset, and the others become events posted on the default EventBus. The loop ends only
 * when a receive or a handler throws, such as when the shared context is closed or a value fails
 * to parse.
 */
package zmqsync;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

import app.events.SyncSubLayoutNextEvent;
import app.events.SyncSubLayoutStartEvent;
import app.events.SyncSubScheduleNormalEvent;
import app.events.SyncSubWidgetStartEvent;

import de.greenrobot.event.EventBus;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;

/**
 * A follower's end of the sync messages: turns each message that the subscriber threads pass on
 * into the event the display manager handles, and keeps the lead's clock offset.
 * Messages: "layout" scheduleId,tick; "next" scheduleId; "widget" layoutId,regionId,start,end,tag;
 * "normal"; "clock" leadTick,localTick.
 */
public final class ListenerThread extends Thread {
    static final String ENDPOINT = "inproc://syncsub";
    private final ZMQ.Socket receiver;

    public ListenerThread(ZContext context) {
        super("SyncListener");
        receiver = context.createSocket(SocketType.PULL);
        // Binding in the constructor makes the endpoint exist as soon as the thread object is
        // built, before run starts.
        receiver.bind(ENDPOINT);
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                String kind = receiver.recvStr();
                // The limit of 5 keeps any commas inside a widget's fifth value, its tag, and a
                // message with no second frame gets an empty array.
                String[] values = receiver.hasReceiveMore() ? receiver.recvStr().split(",", 5) : new String[0];
                handle(kind, values);
            }
        } catch (Exception e) {
            Log2.setTag("XFA:SyncSubscribeService").debug("ListenerThread ended: %s", e.getMessage());
        }
    }

    private void handle(String kind, String[] values) {
        EventBus bus = EventBus.getDefault();
        switch (kind) {
            case "clock":
                // The offset is the local tick minus the lead tick: a lead tick of 1000 that
                // arrived at local tick 1500 stores 500.
                PlayerApplication.setSyncTime(Long.parseLong(values[1]) - Long.parseLong(values[0]));
                return;
            case "layout":
                SyncSubLayoutStartEvent start = new SyncSubLayoutStartEvent();
                start.scheduleId = Integer.parseInt(values[0]);
                start.tick = Long.parseLong(values[1]);
                bus.post(start);
                return;
            case "next":
                SyncSubLayoutNextEvent next = new SyncSubLayoutNextEvent();
                next.scheduleId = Integer.parseInt(values[0]);
                bus.post(next);
                return;
            case "widget":
                SyncSubWidgetStartEvent widget = new SyncSubWidgetStartEvent();
                widget.layoutId = Integer.parseInt(values[0]);
                widget.regionId = Integer.parseInt(values[1]);
                widget.startTime = Long.parseLong(values[2]);
                widget.endTime = Long.parseLong(values[3]);
                widget.tag = values.length > 4 ? values[4] : null;
                bus.post(widget);
                return;
            case "normal":
                bus.post(new SyncSubScheduleNormalEvent());
                return;
            default:
                Log2.setTag("XFA:SyncSubscribeService").debug("ListenerThread: unknown message %s", kind);
        }
    }
}
