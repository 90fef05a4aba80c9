package app.core;

import de.greenrobot.event.EventBus;

import app.events.SyncLeadLayoutEvent;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Posted by the sync lead after it starts a layout when the next item of its schedule is a sync
 * event: tells the followers which schedule item comes next, so that they prepare it before the
 * lead switches to it.
 */
public final class SyncEventTask implements Runnable {
    public final int scheduleSequence;

    public SyncEventTask(int scheduleSequence) {
        this.scheduleSequence = scheduleSequence;
    }

    @Override
    public void run() {
        Log2.setTag("XFA:LayoutManager").verbose("SyncEventTask: next is sync event %s", scheduleSequence);
        // a tick of 0 announces the next layout without a start time
        if (PlayerSettings.isSyncLead()) {
            EventBus.getDefault().post(new SyncLeadLayoutEvent(scheduleSequence, 0L));
        }
    }
}
