/*
 * Hands a local client the sync subscriber service object itself, through its public final field.
 */
package zmqsync;

import android.os.Binder;

import uk.org.galrivio.sync.SyncSubscriberService;

/** Local binder of the sync subscriber. */
public final class SubscriberBinder extends Binder {
    public final SyncSubscriberService service;

    public SubscriberBinder(SyncSubscriberService service) {
        this.service = service;
    }
}
