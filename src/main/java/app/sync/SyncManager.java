package app.sync;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.events.ExpiredCheckEvent;
import app.events.SyncGroupChangedEvent;
import app.events.SyncLeadEvent;
import app.events.SyncLeadLayoutEvent;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.sync.SyncPublisherService;
import uk.org.galrivio.sync.SyncSubscriberService;
import uk.org.galrivio.xmds.PlayerSettings;
import zmqsync.PublisherBinder;

/**
 * Keeps this player in its sync group. A lead binds the sync publisher and sends its layout changes
 * to the followers; a follower binds the sync subscriber, whose threads turn the lead's messages
 * into SyncSub* events. The binding follows the settings: it is checked on every ExpiredCheckEvent
 * (posted at start and on each heartbeat) and redone when the sync group changes.
 */
public final class SyncManager {
    public static final String TAG = "XFA:SyncManager";

    public final Context context;
    /**
     * True while a follower is bound to its subscriber.
     */
    public volatile boolean subscribed = false;
    public volatile PublisherBinder publisher;
    /**
     * The role and address the current binding was made for; empty when unbound.
     */
    public String boundFor = "";

    public final ServiceConnection publisherConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log2.setTag(TAG).verbose("publisher connected");
            publisher = service instanceof PublisherBinder ? (PublisherBinder) service : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log2.setTag(TAG).debug("publisher disconnected");
            publisher = null;
        }
    };

    public final ServiceConnection subscriberConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log2.setTag(TAG).verbose("subscriber connected");
            subscribed = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log2.setTag(TAG).debug("subscriber disconnected");
            subscribed = false;
        }
    };

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void onEventBackgroundThread(ExpiredCheckEvent event) {
        configure();
    }

    public void onEventBackgroundThread(SyncGroupChangedEvent event) {
        Log2.setTag(TAG).debug("SyncGroupChangedEvent: changed: %s", event.changed);
        shutdown();
        configure();
    }

    /**
     * The lead starts a sync layout at tick; a tick of 0 only names the sync layout that comes next.
     */
    public void onEventBackgroundThread(SyncLeadLayoutEvent event) {
        if (event.tick > 0) {
            publish("layout", event.scheduleSequence + "," + event.tick);
        } else {
            publish("next", Integer.toString(event.scheduleSequence));
        }
    }

    /**
     * The lead leaves sync layouts; followers go back to their own schedule.
     */
    public void onEventBackgroundThread(SyncLeadEvent event) {
        publish("normal", "");
    }

    public void publish(String kind, String detail) {
        PublisherBinder binder = publisher;
        if (binder == null) {
            Log2.setTag(TAG).debug("publish: %s not sent, no publisher bound", kind);
            return;
        }
        Log2.setTag(TAG).verbose("publish: %s %s", kind, detail);
        binder.publish(kind, detail);
    }

    /**
     * Binds the service the settings ask for, if that is not the binding already made.
     */
    public synchronized void configure() {
        String wanted;
        if (PlayerSettings.isSyncLead()) {
            wanted = "lead:" + PlayerSettings.syncPublisherPort;
        } else if (PlayerSettings.isSyncFollower()) {
            wanted = "follower:" + PlayerSettings.syncGroup + ":" + PlayerSettings.syncPublisherPort;
        } else {
            wanted = "";
        }
        if (wanted.equals(boundFor)) {
            return;
        }
        shutdown();
        try {
            if (PlayerSettings.isSyncLead()) {
                Intent intent = new Intent(context, SyncPublisherService.class);
                intent.putExtra("SYNC_PUB_PORT", PlayerSettings.syncPublisherPort);
                if (!context.bindService(intent, publisherConnection, Context.BIND_AUTO_CREATE)) {
                    Log2.setTag(TAG).error("configure: unable to bind the sync publisher");
                    return;
                }
            } else if (PlayerSettings.isSyncFollower()) {
                String address = PlayerSettings.syncGroup;
                Intent intent = new Intent(context, SyncSubscriberService.class);
                intent.putExtra("SYNC_ADDRESS", address.contains("://") ? address : "tcp://" + address);
                intent.putExtra("SYNC_PORT", PlayerSettings.syncPublisherPort);
                if (!context.bindService(intent, subscriberConnection, Context.BIND_AUTO_CREATE)) {
                    Log2.setTag(TAG).error("configure: unable to bind the sync subscriber");
                    return;
                }
            }
            boundFor = wanted;
            Log2.setTag(TAG).debug("configure: bound for %s", wanted.isEmpty() ? "no sync group" : wanted);
        } catch (Exception e) {
            Log2.setTag(TAG).error("configure: e = %s", e.getMessage());
        }
    }

    /**
     * Unbinds whatever service is bound.
     */
    public synchronized void shutdown() {
        if (boundFor.startsWith("lead")) {
            try {
                context.unbindService(publisherConnection);
            } catch (Exception e) {
                Log2.setTag(TAG).debug("shutdown: publisher, e = %s", e.getMessage());
            }
        } else if (boundFor.startsWith("follower")) {
            try {
                context.unbindService(subscriberConnection);
            } catch (Exception e) {
                Log2.setTag(TAG).debug("shutdown: subscriber, e = %s", e.getMessage());
            }
        }
        publisher = null;
        subscribed = false;
        boundFor = "";
    }
}
