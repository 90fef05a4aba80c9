package zmqsync;

import android.os.Binder;

import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncPublisherService;

/** Local binder of the sync publisher: the lead's SyncManager publishes through it. */
public final class PublisherBinder extends Binder {
    public final SyncPublisherService service;

    public PublisherBinder(SyncPublisherService service) {
        this.service = service;
    }

    public void publish(String summary, String detail) {
        PublisherThread thread = service.publishThread;
        if (thread != null) {
            thread.queue.offer(new SyncMessage(summary, detail));
        }
    }
}
