/*
 * Keeps one layout on screen and one prepared next layout, and swaps them. The next layout is
 * picked from a cyclic schedule whose position is held in sequence. Most state changes happen
 * under lock. The volatile flags settingNextLayout, retryQueued and nextLayoutTriggered stop
 * callers from preparing or starting layouts twice at once; a busy caller is re-posted through an
 * Android Handler instead of waiting. The next layout must be prepared (setNextLayout,
 * setNextLayoutToMatchSyncEvent or layoutChangeTo) before startNextLayout can swap it in; without
 * one, startNextLayout queues a retry. When no scheduled layout can be built or started, the
 * layout from displayManager.buildLayoutRunner is used instead.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import app.command.SubstitutionException;
import app.events.CriteriaChangedEvent;
import app.events.SyncLeadEvent;
import app.events.RefreshEvent;
import app.events.SyncLeadLayoutEvent;
import app.events.ViewRemovedEvent;
import exceptions.EmptyScheduleException;
import exceptions.LayoutException;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;
import app.quavalor.Utils;
import de.greenrobot.event.EventBus;

public final class LayoutManager {
    public final Player player;
    public final DisplayManager2 displayManager;
    public final SceneLayout display;
    /**
     * Monitor for currentLayout, nextLayout, schedule, syncSchedules and sequence. startNextLayout
     * holds both this monitor and the instance monitor.
     */
    public final Object lock = new Object();
    /**
     * The layout now playing. It is set only by startNextLayout and cleared by stop; between
     * stopping the old one and starting the new one it is briefly null.
     */
    public Layout currentLayout;
    /**
     * A layout already built and checked with canRun, waiting for startNextLayout to promote it to
     * currentLayout.
     */
    public Layout nextLayout;
    /**
     * startNextLayout returns at once while this is false, and stop clears it.
     */
    public boolean running = false;
    /**
     * Set while a next layout is being built. startNextLayout queues a retry instead of starting
     * while it is set, and layoutChangeTo re-posts itself.
     */
    public volatile boolean settingNextLayout = false;
    /**
     * True from the moment a delayed startNextLayoutRetry is posted. startNextLayout returns
     * without acting while it is true, so at most one retry is queued through
     * queueStartNextLayoutRetry.
     */
    public volatile boolean retryQueued = false;
    /**
     * Set by triggerStartNextLayout and reset at the end of startNextLayout. While it is set,
     * layoutChangeTo defers itself instead of replacing the next layout.
     */
    public volatile boolean nextLayoutTriggered = false;
    /**
     * Raw list of ScheduleItem entries in play order. It is replaced, not edited in place, by
     * replaceSchedule.
     */
    public ArrayList schedule = new ArrayList();
    /**
     * Index in schedule of the current layout, or of the next one once that is prepared. -1 means
     * "before the first entry": trySetNextLayout increments it before reading, so the search
     * starts at 0.
     */
    public int sequence = -1;
    /**
     * ScheduleItem entries for sync events, looked up by their sequence field in findSyncSchedule.
     */
    public ArrayList syncSchedules = new ArrayList();
    /**
     * Posted after 500 ms on the main looper by queueStartNextLayoutRetry.
     */
    public final LayoutTask startNextLayoutRetry = new LayoutTask(this, 0);
    public final LayoutTask layoutStartTask = new LayoutTask(this, 1);

    public LayoutManager(Player player, DisplayManager2 displayManager, SceneLayout display) {
        this.player = player;
        this.displayManager = displayManager;
        this.display = display;
    }

    /**
     * Reports true only when the current layout has a running region, has a drawer, and that
     * drawer finds a widget with this id; every other case gives false.
     */
    public final boolean hasRegion(int id) {
        synchronized (lock) {
            if (currentLayout != null && currentLayout.isAnyRegionRunning() && currentLayout.drawer != null) {
                return currentLayout.drawer.findWidget(id) != null;
            }
            return false;
        }
    }

    /**
     * Reads currentLayout without taking lock, so the answer can be stale by the time the caller
     * uses it.
     */
    public final boolean isCurrentLayoutActive() {
        return currentLayout != null && currentLayout.isAnyRegionRunning();
    }

    /**
     * Jumps to a given layout at once. It builds the layout from file, replaces any prepared next
     * layout, and starts it through startNextLayout. If a start is already pending, a retry is
     * queued, or another preparation is running, it re-posts itself after one second instead.
     */
    public final void layoutChangeTo(int layoutId) {
        Log2.setTag("XFA:LayoutManager").verbose("layoutChangeTo: %s", layoutId);
        // true while this call owns settingNextLayout and has to clear it again
        boolean flagSet = false;
        finish: {
            try {
                handled: {
                    synchronized (lock) {
                        if (nextLayoutTriggered || settingNextLayout || retryQueued) {
                            Log2.setTag("XFA:LayoutManager").debug("layoutChangeTo: %s, already setting the next layout, so we have to wait", layoutId);
                            // new Handler() binds to the calling thread's Looper, so this retry
                            // runs on the thread that called layoutChangeTo. The retry carries the
                            // same layoutId.
                            new Handler().postDelayed(new DeviceTask(layoutId, 0, this), 1000L);
                            break handled;
                        }
                        // If the requested layout is already prepared and not destroyed, it is
                        // simply started rather than rebuilt.
                        if (nextLayout != null && !nextLayout.isDestroyed() && nextLayout.layoutId == layoutId) {
                            Log2.setTag("XFA:LayoutManager").debug("layoutChangeTo: %s, already the next layout", layoutId);
                            startNextLayout();
                            break handled;
                        }
                        Log2.setTag("XFA:LayoutManager").debug("layoutChangeTo: %s, load in the layout and start it, removing the next one.", layoutId);
                        // The flag is raised before the file is read, so startNextLayout and
                        // setNextLayout back off while this layout is under construction.
                        settingNextLayout = true;
                        flagSet = true;
                        ScheduleItem scheduleItem = ScheduleItem.forLayout(layoutId);
                        Layout layout = new Layout(player, displayManager.getDisplayRegion(false), scheduleItem, display);
                        layout.constructFromFile();
                        if (layout.canRun()) {
                            if (nextLayout != null && !nextLayout.isDestroyed()) {
                                nextLayout.destroy();
                            }
                            nextLayout = layout;
                            // The display learns the instance id of the layout that is about to
                            // play.
                            display.nextInstanceId = layout.instanceId;
                            // The flag is lowered before startNextLayout, because startNextLayout
                            // would only queue a retry while settingNextLayout is true.
                            settingNextLayout = false;
                            flagSet = false;
                            startNextLayout();
                        } else {
                            // A layout that cannot run is discarded. The old nextLayout is kept,
                            // and flagSet stays true so the flag is cleared below.
                            layout.destroy();
                        }
                    }
                }
                // When flagSet is false, either this call never raised the flag or it already
                // lowered it, so the shared flag must be left alone. In particular, on the
                // deferred path another caller owns it.
                if (!flagSet) break finish;
            }
            catch (Exception exception) {
                Log2.setTag("XFA:LayoutManager").error("layoutChangeTo: exception = %s", exception.getMessage());
                if (!flagSet) break finish;
            }
            catch (Throwable throwable) {
                if (flagSet) {
                    settingNextLayout = false;
                }
                // Errors that are not Exceptions still lower the flag before propagating, so a
                // failed build cannot leave startNextLayout queuing retries forever.
                throw throwable;
            }
            // Reached only when this call still owns settingNextLayout: the layout could not run,
            // or building it threw an Exception.
            this.settingNextLayout = false;
        }
    }

    /**
     * Matches layoutId against each layout's ScheduleItem.sequence, not against Layout.layoutId. A
     * matching prepared layout is dropped and a RefreshEvent is posted. A matching current layout
     * is ended through triggerStartNextLayout. Both checks run, so a value matching both does
     * both.
     */
    public final void stopLayout(int layoutId) {
        synchronized (lock) {
            if (this.nextLayout != null && this.nextLayout.layoutNode.sequence == layoutId) {
                this.nextLayout.destroy();
                this.nextLayout = null;
                EventBus.getDefault().post(new RefreshEvent());
            }
            if (this.currentLayout != null && this.currentLayout.layoutNode.sequence == layoutId) {
                this.triggerStartNextLayout();
            }
        }
    }

    /**
     * Plays the layout before the current one, wrapping from the first to the last. sequence
     * indexes the current layout, or the next one once that is prepared, and the pick that
     * follows steps one forward: with 3 items and the first current, sequence becomes 1.
     */
    public final void layoutPrevious() {
        Log2.setTag("XFA:LayoutManager").verbose("layoutPrevious: current sequence = %s", this.sequence);
        try {
            synchronized (lock) {
                // A prepared next layout means sequence already points one past the current entry,
                // so the step back is 2 instead of 1. For example, with 3 entries, the current one
                // at index 1 and the next at 2: floorMod(2 - 2, 3) - 1 = -1. The following pick
                // then lands on index 0.
                int back = this.nextLayout != null ? 2 : 1;
                if (this.nextLayout != null) {
                    this.nextLayout.destroy();
                    this.nextLayout = null;
                }
                if (!this.schedule.isEmpty()) {
                    this.sequence = Math.floorMod(this.sequence - back, this.schedule.size()) - 1;
                }
                // nextLayout is null here, so startNextLayout queues a retry and triggers
                // preparation instead of starting anything directly.
                this.startNextLayout();
            }
        }
        catch (Exception exception) {
            Log2.setTag("XFA:LayoutManager").error("layoutPrevious: exception = %s", exception.getMessage());
        }
    }

    /**
     * The retry is posted on the main looper explicitly, unlike the other posts in this class,
     * which use the calling thread's looper. If the post is refused or throws, retryQueued is
     * lowered again so that later startNextLayout calls are not blocked forever.
     */
    public final void queueStartNextLayoutRetry() {
        this.retryQueued = true;
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            if (!handler.postDelayed(this.startNextLayoutRetry, 500L)) {
                this.retryQueued = false;
                Log2.setTag("XFA:LayoutManager").error("queueStartNextLayoutRetry: retry was not accepted by the looper.");
            }
        }
        catch (Exception exception) {
            this.retryQueued = false;
            Log2.setTag("XFA:LayoutManager").error("queueStartNextLayoutRetry: unable to queue retry, e = %s", exception.getMessage());
        }
    }

    /**
     * Touch, tap, command and key input is forwarded only while the current layout has a running
     * region; otherwise it is silently dropped.
     */
    public final void sendTouchEvent(int x, int y) {
        Object monitor = this.lock;
        synchronized (monitor) {
            if (this.currentLayout != null && this.currentLayout.isAnyRegionRunning()) {
                this.currentLayout.showWidget(x, y);
            }
        }
    }

    public final void sendTapEvent(int id) {
        Object monitor = this.lock;
        synchronized (monitor) {
            if (this.currentLayout != null && this.currentLayout.isAnyRegionRunning()) {
                this.currentLayout.postRegionUpdate(id);
            }
        }
    }

    public final void bringToFront() {
        try {
            synchronized (lock) {
                if (this.currentLayout != null && this.currentLayout.isAnyRegionRunning()) {
                    this.currentLayout.bringRegionsToFront();
                }
            }
        }
        catch (Exception exception) {
            // Failures here are logged at debug level only and do not affect the running layout.
            Log2.setTag("XFA:LayoutManager").debug(Utils.appendExceptionMessage(exception, new StringBuilder("bringToFront: ")));
        }
    }

    /**
     * Overlay layouts from displayManager are raised above the current layout, unless the current
     * layout's schedule item is a priority one. An exception from any overlay ends the loop, so
     * overlays after it stay where they are.
     */
    public final void bringOverlaysBackOnTop() {
        if (this.currentLayout.layoutNode.isPriority()) {
            return;
        }
        Log2.setTag("XFA:LayoutManager").debug("bringOverlaysBackOnTop: Bringing overlays forward.");
        try {
            Iterator iterator = this.displayManager.overlays.iterator();
            while (iterator.hasNext()) {
                Layout layout = (Layout)iterator.next();
                layout.bringRegionsToFront();
            }
        }
        catch (Exception exception) {
            Log2.setTag("XFA:LayoutManager").error("bringOverlaysBackOnTop: Cannot bring overlays on top: %s", exception.getMessage());
        }
    }

    public final void sendCommand(int commandId) {
        Object monitor = this.lock;
        synchronized (monitor) {
            if (this.currentLayout != null && this.currentLayout.isAnyRegionRunning()) {
                this.currentLayout.executeShellCommand(commandId);
            }
        }
    }

    public final void sendKeyEvent(int keyCode) {
        Object monitor = this.lock;
        synchronized (monitor) {
            if (this.currentLayout != null && this.currentLayout.isAnyRegionRunning()) {
                this.currentLayout.previousSequence(keyCode);
            }
        }
    }

    /**
     * Linear scan that returns the first entry whose sequence equals scheduleId. A miss throws a
     * plain Exception, which setNextLayoutToMatchSyncEvent turns into false.
     */
    public final ScheduleItem findSyncSchedule(int scheduleId) throws Exception {
        Log2.setTag("XFA:LayoutManager").verbose("findSyncScheduleForEvent: %s", scheduleId);
        synchronized (lock) {
            for (ScheduleItem scheduleItem : (ArrayList<ScheduleItem>) this.syncSchedules) {
                if (scheduleItem.sequence != scheduleId) continue;
                return scheduleItem;
            }
        }
        Log2.setTag("XFA:LayoutManager").debug("findSyncScheduleForEvent: scheduleId %s not in sync events", scheduleId);
        throw new Exception("Not found");
    }

    /**
     * Holds a shallow clone of the caller's list, so later changes to newSchedule do not alter it,
     * although the ScheduleItem objects are shared. The old list is cleared first, so any
     * reference to it that is still held sees an empty list.
     */
    public final void replaceSyncSchedule(ArrayList newSchedule) {
        Log2.setTag("XFA:LayoutManager").verbose("replaceSyncSchedule: Replacing Schedule");
        synchronized (lock) {
            this.syncSchedules.clear();
            this.syncSchedules = (ArrayList)newSchedule.clone();
        }
    }

    /**
     * Installs a new schedule and returns whether the current layout may keep playing. It also
     * resets sequence when needed and drops a prepared next layout that no longer matches. Without
     * a current layout the result is false. As with replaceSyncSchedule, the old list is cleared
     * before being swapped out.
     */
    public final boolean replaceSchedule(ArrayList newSchedule) {
        boolean stillScheduled;
        Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Replacing Schedule");
        Object monitor = this.lock;
        synchronized (monitor) {
            nextCheck: {
                stillScheduled = false;
                this.schedule.clear();
                this.schedule = (ArrayList)newSchedule.clone();
                if (this.currentLayout == null) {
                    Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: No current Layout, resetting sequence");
                    this.sequence = -1;
                } else if (this.currentLayout.layoutId == 0) {
                    Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Splash Screen active, resetting sequence only");
                    this.sequence = -1;
                    stillScheduled = true;
                } else {
                    ScheduleItem scheduleItem = this.currentLayout.layoutNode;
                    // The layout is kept, with sequence unchanged, when its item is not pending,
                    // not repeating and has a sequence of 0 or less.
                    if (!(scheduleItem.isPending || scheduleItem.sequence > 0 || scheduleItem.isRepeating)) {
                        Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: We're showing a schedule with ID 0 or below, which is not an override, and not the default, so we should keep that up");
                        stillScheduled = true;
                    } else {
                        Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Current Layout %s", this.currentLayout.describe());
                        // Containment uses ScheduleItem.equals. On a sync follower, an item
                        // flagged isExpired counts as still scheduled even when it is absent from
                        // the new list.
                        if (this.schedule.contains(this.currentLayout.layoutNode) || PlayerSettings.isSyncFollower() && this.currentLayout.layoutNode.isExpired) {
                            stillScheduled = true;
                        }
                        // The reset happens only when size is strictly below sequence. For
                        // example, sequence 5 with a new size of 3 resets to -1, while sequence 3
                        // with size 3 does not; trySetNextLayout then wraps index 4 back to 0.
                        if (!stillScheduled || this.schedule.size() < this.sequence) {
                            Log2.setTag("XFA:LayoutManager").info("replaceSchedule: Current layout no-longer scheduled, or sequence needs resetting: %s", this.currentLayout.describe());
                            this.sequence = -1;
                        }
                    }
                }
                if (this.nextLayout == null) break nextCheck;
                if (PlayerSettings.isSyncFollower() && this.nextLayout.layoutNode.isExpired) break nextCheck;
                Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Next Layout %s", this.nextLayout.describe());
                // The prepared next layout must match the item at sequence, which indexes it once
                // prepared (index 0 when sequence is -1 or past the end), or it is destroyed. An
                // isExpired next layout on a follower is always kept.
                int nextIndex = this.sequence;
                // For example, sequence -1, or sequence 4 in a schedule of 3, compares the next
                // layout against entry 0.
                if (nextIndex < 0 || nextIndex >= this.schedule.size()) {
                    nextIndex = 0;
                }
                if (this.schedule.size() > 0 && !this.schedule.get(nextIndex).equals(this.nextLayout.layoutNode)) {
                    Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Destroying next layout in sequence %s which does not match", nextIndex);
                    this.nextLayout.destroy();
                    this.nextLayout = null;
                }
            }
            Log2.setTag("XFA:LayoutManager").debug("replaceSchedule: Current Still Scheduled: [%s]", stillScheduled);
        }
        return stillScheduled;
    }

    /**
     * Returns the live list, not a copy. After the next replaceSchedule, the returned list is the
     * old, cleared one.
     */
    public final ArrayList getSchedule() {
        return this.schedule;
    }

    /**
     * Tears down both layouts and empties the schedule without taking lock. The current layout's
     * regions are stopped only if any are running, and then it is destroyed. sequence and
     * syncSchedules are left as they are.
     */
    public final void stop() {
        Log2.setTag("XFA:LayoutManager").verbose("stop");
        this.running = false;
        if (this.currentLayout != null) {
            if (this.currentLayout.isAnyRegionRunning()) {
                this.currentLayout.stop(true);
            }
            this.currentLayout.destroy();
            this.currentLayout = null;
        }
        if (this.nextLayout != null) {
            this.nextLayout.destroy();
            this.nextLayout = null;
        }
        this.schedule.clear();
    }

    /**
     * Only one caller prepares at a time. The flag is tested and raised under lock, and the
     * finally block lowers it again even when trySetNextLayout throws.
     */
    public final void setNextLayout() {
        synchronized (lock) {
            if (settingNextLayout) {
                Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: already setting next layout");
                return;
            }
            settingNextLayout = true;
        }
        try {
            this.trySetNextLayout();
        }
        finally {
            settingNextLayout = false;
        }
    }

    /**
     * Destroys any prepared next layout, then walks the schedule from sequence + 1, wrapping at
     * the end, until an entry builds a layout that can run. That layout becomes nextLayout and
     * sequence is left on its index. If the schedule is empty or no entry works, the
     * buildLayoutRunner layout is prepared instead.
     */
    public final void trySetNextLayout() {
        Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: next layout is %s set", this.nextLayout == null ? "not" : "already");
        Object monitor = this.lock;
        synchronized (monitor) {
            Layout layout;
            try {
                if (this.nextLayout != null) {
                    Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: Next Layout already set, destroying it.");
                    // The destroyed layout stays in nextLayout until a replacement is assigned
                    // below.
                    this.nextLayout.destroy();
                }
            }
            catch (Exception exception) {
                Log2.setTag("XFA:LayoutManager").error("setNextLayout: Existing next Layout can't be cleared, e: %s", exception.getMessage());
            }
            try {
                // When the current item has sequence 0, the search restarts from index 0 instead
                // of continuing after the current position.
                if (this.currentLayout != null && this.currentLayout.layoutNode.sequence == 0) {
                    this.sequence = -1;
                }
                ++this.sequence;
                if (this.schedule.isEmpty()) {
                    throw new EmptyScheduleException();
                }
                // each entry of the schedule is tried at most once
                for (int tries = 0; tries < this.schedule.size(); ++this.sequence) {
                    ++tries;
                    if (this.sequence >= this.schedule.size()) {
                        this.sequence = 0;
                    }
                    ScheduleItem scheduleItem = (ScheduleItem) this.schedule.get(this.sequence);
                    Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: trying current sequence %s", this.sequence);
                    // Interrupt items rotate through their children using a per-tag position and
                    // play count kept in FileStorage. For example, with count 2 and no stored
                    // values, the item itself plays twice while its play count rises to 2. The
                    // next pass moves the position to 1 and plays child 1. After the last child
                    // the position wraps to 0.
                    if (scheduleItem.isInterrupt) {
                        int pos = 0;
                        FileStorage fileStorage = FileStorage.getInstance(this.player.getApplicationContext());
                        int playCount = 0;
                        if (fileStorage.sequencePositions.containsKey(scheduleItem.tag)) {
                            pos = (Integer)fileStorage.sequencePositions.get(scheduleItem.tag);
                        }
                        if (fileStorage.playCounts.containsKey(scheduleItem.tag)) {
                            playCount = (Integer)fileStorage.playCounts.get(scheduleItem.tag);
                        }
                        if (playCount >= scheduleItem.count) {
                            ++pos;
                            if (pos >= scheduleItem.children.size()) {
                                pos = 0;
                            }
                            fileStorage.setSequencePosition(pos, scheduleItem.tag);
                        }
                        else {
                            fileStorage.incrementPlayCount(scheduleItem.tag);
                        }
                        // Position 0 keeps the interrupt item itself rather than children.get(0).
                        if (pos > 0) {
                            scheduleItem = (ScheduleItem) scheduleItem.children.get(pos);
                        }
                    }
                    try {
                        layout = new Layout(this.player, this.displayManager.getDisplayRegion(false), scheduleItem, this.display);
                        layout.constructFromFile();
                        if (layout.canRun()) {
                            this.nextLayout = layout;
                            this.display.nextInstanceId = this.nextLayout.instanceId;
                            // isDefault records whether the item could run on its most recent
                            // attempt: true here, false in the failure path below.
                            scheduleItem.isDefault = true;
                            Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: layout set: %s", layout.layoutId);
                            return;
                        }
                        Log2.setTag("XFA:LayoutManager").debug("setNextLayout: canRun is false for %s", layout.layoutId);
                        scheduleItem.isDefault = false;
                        if (layout.layoutNode.isScheduled) {
                            // An item that cannot run still has prepareWidgets called when its
                            // isScheduled flag is set, before its layout is destroyed.
                            layout.prepareWidgets();
                        }
                        layout.destroy();
                        // Non-repeating items move straight on. Only repeating items that cannot
                        // run reach the CriteriaChangedEvent post below.
                        if (!scheduleItem.isRepeating) continue;
                    }
                    catch (LayoutException exception) {
                        // A LayoutException skips the entry but keeps it in the schedule.
                        Log2.setTag("XFA:LayoutManager").verbose("setNextLayout: no adspace ad available, skipping");
                        continue;
                    }
                    catch (Exception exception) {
                        Log2.setTag("XFA:LayoutManager").debug("setNextLayout: can't create Layout. tries: %s, currentSequence: %s, e: %s ", tries, this.sequence, exception.getMessage());
                        // the next entry moves into this place, so it is tried next
                        if (this.schedule.remove(scheduleItem)) {
                            --this.sequence;
                            --tries;
                        }
                        continue;
                    }
                    try {
                        EventBus.getDefault().post(new CriteriaChangedEvent());
                    }
                    catch (Exception ignored) {
                        // a failed post does not stop the search for a layout
                    }
                }
                // Reached after every entry has been tried once without success. The catch below
                // treats this the same way as an empty schedule.
                throw new Exception("Schedule Invalid: size is " + this.schedule.size());
            }
            catch (Exception exception) {
                if (exception instanceof EmptyScheduleException) {
                    Log2.setTag("XFA:LayoutManager").debug("setNextLayout: Empty schedule.");
                } else {
                    Log2.setTag("XFA:LayoutManager").error("setNextLayout: Cannot set the next Layout from the Schedule. e: %s", exception.getMessage());
                }
                try {
                    // Fallback: the buildLayoutRunner layout becomes the next layout so that
                    // startNextLayout always has something to start. If that also throws,
                    // nextLayout may still hold the destroyed layout.
                    this.nextLayout = this.displayManager.buildLayoutRunner();
                    this.display.nextInstanceId = this.nextLayout.instanceId;
                }
                catch (Exception nestedException) {
                    Log2.setTag("XFA:LayoutManager").error("setNextLayout: Unable to prepare next layout and unable to show splash screen. e: %s", nestedException.getMessage());
                }
            }
        }
    }

    /**
     * Prepares the sync-event item with this schedule sequence as the next layout, replacing any
     * prepared one, but does not start it. It returns true only when the layout was built and
     * canRun passed. The flag is raised only after the item is found, so a miss leaves
     * settingNextLayout untouched.
     */
    public final boolean setNextLayoutToMatchSyncEvent(int scheduleId) {
        Log2.setTag("XFA:LayoutManager").verbose("setNextLayoutToMatchSyncEvent: scheduleId = %s", scheduleId);
        boolean flagSet = false;
        try {
            ScheduleItem scheduleItem = this.findSyncSchedule(scheduleId);
            Log2.setTag("XFA:LayoutManager").verbose("setNextLayoutToMatchSyncEvent: found layout %s", scheduleItem.getKey());
            flagSet = true;
            this.settingNextLayout = true;
            synchronized (lock) {
                Layout layout = new Layout(this.player, this.displayManager.getDisplayRegion(false), scheduleItem, this.display);
                layout.constructFromFile();
                if (layout.canRun()) {
                    if (nextLayout != null && !nextLayout.isDestroyed()) {
                        nextLayout.destroy();
                    }
                    nextLayout = layout;
                    display.nextInstanceId = nextLayout.instanceId;
                    return true;
                }
                layout.destroy();
                return false;
            }
        }
        catch (Exception exception) {
            Log2.setTag("XFA:LayoutManager").error("setNextLayoutToMatchSyncEvent: scheduleId: %s, exception = %s", scheduleId, exception.getMessage());
            return false;
        } finally {
            if (flagSet) {
                this.settingNextLayout = false;
            }
        }
    }

    /**
     * Swaps nextLayout in as currentLayout and starts it. On any failure it falls back to
     * buildLayoutRunner, then queues preparation of the layout after it. It does nothing when the
     * manager is not running or a retry is pending. It queues a retry when preparation is under
     * way or nothing is prepared.
     */
    public final synchronized void startNextLayout() {
        if (!running) {
            Log2.setTag("XFA:LayoutManager").verbose("startNextLayout: Not running.");
            return;
        }
        Log2.setTag("XFA:LayoutManager").debug("startNextLayout: setting next layout %s, next layout is %s", settingNextLayout, this.nextLayout == null ? "not set" : "already set");
        if (retryQueued) {
            Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Retry is queued, don't queue again.");
            return;
        }
        if (settingNextLayout) {
            Log2.setTag("XFA:LayoutManager").debug("startNextLayout: setting next layout, queue retry");
            this.queueStartNextLayoutRetry();
            return;
        }
        if (nextLayout == null) {
            Log2.setTag("XFA:LayoutManager").debug("startNextLayout: not setting next layout, will do that and queue retry.");
            this.queueStartNextLayoutRetry();
            // With nothing prepared, a retry is queued and a task is posted 50 ms later; the retry
            // then finds either a prepared layout or the flags it needs.
            new Handler().postDelayed(new PoolTask(0), 50);
            return;
        }
        Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Proceed with starting the next Layout. %s", this.nextLayout.describe());
        Object monitor = this.lock;
        synchronized (monitor) {
            long stopDuration = 0;
            try {
                if (this.currentLayout != null) {
                    Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Stopping current Layout %s ", this.currentLayout.describe());
                    // The old layout is stopped gracefully, not destroyed. The longest region
                    // stopDuration sets how long to wait before raising the new layout; for
                    // example, regions with 300 and 800 ms give 800.
                    this.currentLayout.stop(false);
                    if (this.currentLayout.regions != null) {
                        for (LayoutRegion region : this.currentLayout.regions) {
                            stopDuration = Math.max(stopDuration, region.stopDuration);
                        }
                    }
                }
                Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Current Layout stopped and cleared. Stopping duration: %s", stopDuration);
            }
            catch (Exception exception) {
                Log2.setTag("XFA:LayoutManager").error("startNextLayout: Stopping: e = %s", exception.getMessage());
            }
            // currentLayout is cleared even when stopping threw, so a half-stopped layout is never
            // restarted.
            this.currentLayout = null;
            try {
                // canRun is checked again because the layout's state can change between
                // preparation and start. A failure goes to the catch below, which shows the
                // buildLayoutRunner layout.
                if (!this.nextLayout.canRun()) {
                    this.nextLayout.destroy();
                    throw new SubstitutionException("Layout has been changed after pre-check, probably due to blacklisted media. Skipping.");
                }
                this.currentLayout = this.nextLayout;
                this.nextLayout = null;
                Log2.setTag("XFA:LayoutManager").verbose("startNextLayout: Next Layout now Current Layout, and Next Layout cleared.");
                try {
                    Log2.setTag("XFA:LayoutManager").verbose("startNextLayout: Starting current layout %s", this.currentLayout.describe());
                    this.currentLayout.start();
                    XmdsClient.currentLayoutId = "" + this.currentLayout.layoutId;
                }
                catch (Exception exception) {
                    Log2.setTag("XFA:LayoutManager").error("startNextLayout: Layout failed to start. e = %s", exception.getMessage());
                    // A layout that fails to start and equals displayManager.defaultLayout is
                    // removed from that field.
                    if (this.currentLayout.layoutNode.equals(this.displayManager.defaultLayout)) {
                        this.displayManager.defaultLayout = null;
                    }
                    throw new SubstitutionException("Layout wont start: " + exception.getMessage());
                }
                // The instance ids shift only after a successful start, so previousInstanceId
                // names the layout that was really shown before.
                this.display.previousInstanceId = this.display.currentInstanceId;
                this.display.currentInstanceId = this.currentLayout.instanceId;
                Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Layout %s started", this.currentLayout.describe());
                try {
                    // While old regions are still stopping, raising the new layout is deferred by
                    // stopDuration ms. Otherwise regions and overlays are raised now and the root
                    // view is asked to lay out again.
                    if (stopDuration > 0) {
                        new Handler().postDelayed(new LayoutTask(this, 2), stopDuration);
                    } else {
                        this.currentLayout.bringRegionsToFront();
                        this.bringOverlaysBackOnTop();
                        ((AbsoluteLayout) this.display.rootView).requestLayout();
                    }
                }
                catch (Exception exception) {
                    Log2.setTag("XFA:LayoutManager").error("startNextLayout: Cannot bring current layout on top: %s", exception.getMessage());
                }
            }
            catch (Exception exception) {
                Log2.setTag("XFA:LayoutManager").error("startNextLayout: e = %s", exception.getMessage());
                try {
                    if (this.currentLayout != null) {
                        this.currentLayout.stop(true);
                        this.currentLayout.destroy();
                    }
                }
                catch (Exception nestedException) {
                    Log2.setTag("XFA:LayoutManager").error("startNextLayout: Unable to stop currentLayout after a partial start. e: %s", nestedException.getMessage());
                }
                this.currentLayout = null;
                try {
                    // After a failed start the buildLayoutRunner layout is started in its place.
                    // If even that fails, a task is posted two seconds later.
                    this.currentLayout = this.displayManager.buildLayoutRunner();
                    this.currentLayout.start();
                    this.display.previousInstanceId = this.display.currentInstanceId;
                    this.display.currentInstanceId = this.currentLayout.instanceId;
                    Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Current Layout set to Splash Screen.");
                }
                catch (Exception nestedException) {
                    Log2.setTag("XFA:LayoutManager").error("startNextLayout: Unable to start default or splash - DOA: e = %s", exception.getMessage());
                    new Handler().postDelayed(new PoolTask(1), 2000L);
                }
            }
            // Lowering this lets layoutChangeTo proceed again.
            this.nextLayoutTriggered = false;
            boolean prepare2 = true;
            // A non-lead player whose current item is flagged isExpired does not prepare a
            // following layout here.
            if (this.currentLayout != null && !PlayerSettings.isSyncLead() && this.currentLayout.layoutNode.isExpired) {
                Log2.setTag("XFA:LayoutManager").debug("startNextLayout: We do not have to prepare the next layout because our current one is a sync event.");
                prepare2 = false;
            }
            if (prepare2) {
                Log2.setTag("XFA:LayoutManager").debug("startNextLayout: Prepare next Layout.");
                // Preparation is delayed by 2.5 s, giving the new layout time to start first.
                new Handler().postDelayed(new PoolTask(2), 2500L);
            }
            // A sync lead looks ahead at the entry after sequence, wrapping; for example, sequence
            // 2 in a schedule of 3 checks entry 0. If that entry is flagged isExpired, its
            // sequence is posted 2.5 s later.
            if (PlayerSettings.isSyncLead() && this.schedule.size() > 0) {
                int checkSequence = this.sequence + 1;
                if (checkSequence >= this.schedule.size()) {
                    checkSequence = 0;
                }
                ScheduleItem scheduleItem = (ScheduleItem) this.schedule.get(checkSequence);
                if (scheduleItem.isExpired) {
                    Log2.setTag("XFA:LayoutManager").verbose("startNextLayout: lead with next as sync, informing followers.");
                    final int sendEvent = scheduleItem.sequence;
                    new Handler().postDelayed(new SyncEventTask(sendEvent), 2500L);
                }
            }
        }
    }

    /**
     * Marks a layout change as pending and announces it on the EventBus; the swap itself happens
     * in startNextLayout. nextLayoutTriggered stays true until startNextLayout resets it.
     */
    public final void triggerStartNextLayout() {
        Log2.setTag("XFA:LayoutManager").verbose("triggerStartNextLayout");
        Object monitor = this.lock;
        synchronized (monitor) {
            this.nextLayoutTriggered = true;
            boolean nextLayoutLayoutExpired = this.nextLayout != null && this.nextLayout.layoutNode.isExpired;
            if (PlayerSettings.isSyncLead()) {
                if (nextLayoutLayoutExpired) {
                    Log2.setTag("XFA:LayoutManager").debug("triggerStartNextLayout: lead going to a sync layout, informing followers.");
                    // The start tick is uptimeMillis plus syncStartDelay, so a delay of 500 at
                    // uptime 10 000 gives 10 500. That tick travels with both events so that
                    // followers and this player can start together.
                    final long tick = SystemClock.uptimeMillis() + (long) PlayerSettings.syncStartDelay;
                    EventBus.getDefault().post(new SyncLeadLayoutEvent(this.nextLayout.layoutNode.sequence, tick));
                    Log2.setTag("XFA:LayoutManager").debug("triggerStartNextLayout: starting next layout at tick %s, delay of %s", tick, (long) PlayerSettings.syncStartDelay);
                    EventBus.getDefault().post(new ViewRemovedEvent(tick, true));
                } else {
                    // When leaving an isExpired layout for one that is not, the lead posts
                    // SyncLeadEvent before the usual ViewRemovedEvent.
                    if (this.currentLayout != null && this.currentLayout.layoutNode.isExpired) {
                        Log2.setTag("XFA:LayoutManager").debug("triggerStartNextLayout: lead going to a non-sync layout, informing followers.");
                        EventBus.getDefault().post(new SyncLeadEvent());
                    }
                    EventBus.getDefault().post(new ViewRemovedEvent());
                }
            } else if (PlayerSettings.isSyncFollower() && nextLayoutLayoutExpired) {
                // A follower with an isExpired layout prepared posts nothing here.
                Log2.setTag("XFA:LayoutManager").verbose("triggerStartNextLayout: follower with a sync layout next, do nothing.");
            } else {
                EventBus.getDefault().post(new ViewRemovedEvent());
            }
        }
    }

}
