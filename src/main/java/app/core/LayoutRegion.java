package app.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import actions.ActionParser;
import app.media.MediaWidget;
import app.media.WidgetOptions;
import app.sync.SyncManager;
import app.webview.Action;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * One region of a layout and the sequence of widgets it plays. It builds each widget from its
 * media element, initialises them before the layout's canRun check, and on the UI thread preloads,
 * starts, expires and advances them, running the transOut animation of the widget it leaves. When
 * the last widget of the sequence expires it tells the layout, which decides whether the region
 * holds its widget until the layout ends or plays the sequence again. The rectangle it covers is an
 * app.core.Region, given by getBounds().
 */
public final class LayoutRegion {
    public final Player player;
    /**
     * The scene the widget views are added to; host and layoutHost are the same object under the
     * names some callers use.
     */
    public final SceneLayout scene;
    public final SceneLayout host;
    public final SceneLayout layoutHost;
    public final Context context;
    public Layout layout;

    /**
     * The owning layout's instance id. Widget view tags and the stub tag start with it, which is how
     * the scene tells live views from orphans.
     */
    public int id;
    /**
     * The region id from the layout file. idText, tag and name hold the same value.
     */
    public String regionId;
    public String idText;
    public String tag;
    public String name;

    public int width, height, top, left, zIndex;
    public int originalWidth, originalHeight;
    /**
     * Where in the scene widget views are inserted: the index of the stub, which marks this
     * region's place in the z-order.
     */
    public int startingViewIndex;
    public View stub;
    public View viewStub;

    public final List<MediaWidget> media = new CopyOnWriteArrayList<>();
    /**
     * The widget now shown. overlay is a widget leaving with its transOut animation on top of it,
     * stoppingMedia the widget being stopped after such an animation, and pendingWidget a widget
     * shown out of sequence (from the drawer) in place of the sequence.
     */
    public MediaWidget current;
    public MediaWidget overlay;
    public MediaWidget pendingWidget;
    public MediaWidget stoppingMedia;
    public final List<Action> actions = new ArrayList<>();
    public WidgetOptions options = new WidgetOptions();

    public boolean running = false;
    /**
     * Set once the sequence has played to its end; the layout expires when all regions are.
     */
    public boolean ready = false;
    public boolean isDrawer = false;

    /**
     * index is this region's place in the layout; currentIndex the position in the sequence;
     * count and mediaCount the number of widgets.
     */
    public int index = 0;
    public int currentIndex = 0;
    public int count = 0;
    public int mediaCount = 0;

    /**
     * Expires the current widget now (a tap or webhook "expire").
     */
    public final Runnable refreshTask = new RegionTask(this, 2);
    /**
     * Stops the widget whose transOut has finished.
     */
    public final Runnable stopRunnable = this::stopOutgoing;
    /**
     * How long the transOut of the widget stopped last runs, in ms; 0 without one.
     */
    public long stopDuration = 0;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public AnimatorSet outAnimator;
    public final Set<MediaWidget> initialised = Collections.newSetFromMap(new IdentityHashMap<MediaWidget, Boolean>());

    public LayoutRegion(Player player, SceneLayout scene) {
        this.player = player;
        this.scene = scene;
        this.host = scene;
        this.layoutHost = scene;
        this.context = player != null ? player.getApplicationContext() : null;
    }

    public final void init(Layout layout, String id, int width, int height, int top, int left, int zIndex) {
        this.layout = layout;
        this.id = layout != null ? layout.instanceId : 0;
        this.regionId = id;
        this.idText = id;
        this.tag = id;
        this.name = id;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.zIndex = zIndex;
        this.startingViewIndex = zIndex;
        this.originalWidth = width;
        this.originalHeight = height;
    }

    /**
     * Builds the region from its layout file elements. options holds the region's own options
     * element (options of its media are read from each media element); syncKey goes into the
     * options, where the sync code looks it up.
     */
    public final void populate(Layout layout, String id, int width, int height, int top, int left, int zIndex, NodeList mediaNodes, NodeList optionNodes, int originalWidth, int originalHeight, String syncKey) {
        init(layout, id, width, height, top, left, zIndex);
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        if (optionNodes != null) {
            for (int i = 0; i < optionNodes.getLength(); i++) {
                Node node = optionNodes.item(i);
                if (node instanceof Element && !isInsideMedia(node)) {
                    readChildren((Element) node, this.options);
                }
            }
        }
        if (syncKey != null && !syncKey.isEmpty()) {
            this.options.put("syncKey", syncKey);
        }
        if (mediaNodes == null) {
            return;
        }
        for (int i = 0; i < mediaNodes.getLength(); i++) {
            Node node = mediaNodes.item(i);
            if (!(node instanceof Element) || isInsideMedia(node)) {
                continue;
            }
            Element element = (Element) node;
            String mediaId = element.getAttribute("id");
            String type = element.getAttribute("type");
            try {
                MediaWidget widget = MediaWidget.createWidget(context, element.getAttribute("render"), type);
                widget.player = player;
                widget.scene = scene;
                WidgetOptions widgetOptions = new WidgetOptions();
                for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child instanceof Element && child.getNodeName().equals("options")) {
                        readChildren((Element) child, widgetOptions);
                    }
                }
                if (!element.getAttribute("fileId").isEmpty()) {
                    widgetOptions.put("fileId", element.getAttribute("fileId"));
                }
                int duration = parseInt(element.getAttribute("duration"), 0);
                // useDuration 0 lets the widget run its own length (a video to its end)
                if (element.getAttribute("useDuration").equals("0")) {
                    duration = 0;
                }
                boolean statsEnabled = !element.getAttribute("enableStat").equals("0") && (layout == null || layout.enableStat);
                widget.configure(this, mediaId, type, width, height, top, left, duration, statsEnabled, widgetOptions);
                addChildAudio(widget, element);
                addWidget(widget);
                // Widget actions of the drawer may be retargeted to the region a widget is shown in.
                actions.addAll(Action.createFromNodeList(ActionParser.parse(element), top, left, width, height, isDrawer));
            } catch (Exception e) {
                Log2.setTag("XFA:Region").error("populate: %s, unable to create media %s of type %s, e = %s", getName(), mediaId, type, e.getMessage());
            }
        }
    }

    /**
     * Audio elements inside a media element play alongside it as its children, one after another.
     */
    public final void addChildAudio(MediaWidget parent, Element element) throws Exception {
        for (Node audio = element.getFirstChild(); audio != null; audio = audio.getNextSibling()) {
            if (!(audio instanceof Element) || !audio.getNodeName().equals("audio")) {
                continue;
            }
            for (Node uri = audio.getFirstChild(); uri != null; uri = uri.getNextSibling()) {
                if (!(uri instanceof Element)) {
                    continue;
                }
                Element uriElement = (Element) uri;
                WidgetOptions audioOptions = new WidgetOptions();
                audioOptions.put("uri", uriElement.getTextContent().trim());
                audioOptions.put("loop", uriElement.getAttribute("loop").equals("1") ? "1" : "0");
                if (!uriElement.getAttribute("volume").isEmpty()) {
                    // volume is a percentage in the layout file and a fraction for the player
                    audioOptions.put("volume", Float.toString(parseInt(uriElement.getAttribute("volume"), 100) / 100f));
                }
                audioOptions.put("parentWidgetId", parent.mediaId);
                MediaWidget child = MediaWidget.createWidget(context, "native", "audio");
                child.player = player;
                child.scene = scene;
                child.configure(this, uriElement.getAttribute("mediaId"), "audio", 0, 0, 0, 0, 0, false, audioOptions);
                // child audio belongs to its parent widget, not to the region
                child.region = null;
                child.parentWidget = parent;
                parent.children.add((app.media.AudioMedia) child);
            }
        }
    }

    public final void addWidget(MediaWidget widget) {
        if (widget.player == null) {
            widget.player = player;
        }
        if (widget.scene == null) {
            widget.scene = scene;
        }
        media.add(widget);
        count = media.size();
        mediaCount = media.size();
    }

    /**
     * Initialises every widget (and its child audio) so that hasContent can be asked. Runs off the
     * UI thread when the layout is built.
     */
    public final void prepare() {
        for (MediaWidget widget : media) {
            initialise(widget);
        }
    }

    public final void initialise(MediaWidget widget) {
        synchronized (initialised) {
            if (initialised.contains(widget)) {
                return;
            }
            initialised.add(widget);
        }
        widget.markExpired();
        if (widget.children != null) {
            for (MediaWidget child : widget.children) {
                child.markExpired();
            }
        }
    }

    /**
     * Starts playing. fromStart plays the sequence from its first widget; otherwise the widget at
     * currentIndex is played again.
     */
    public final void startPlayback(boolean fromStart) {
        running = true;
        ready = false;
        if (fromStart) {
            currentIndex = 0;
            handler.post(new RegionTask(this, 3));
        } else {
            final int resumeIndex = currentIndex;
            handler.post(() -> playMedia(resumeIndex, 0L, true));
        }
    }

    /**
     * Shows the widget at index (wrapping), or the pending out-of-sequence widget, at the uptime
     * tick (0 = now). The widget it replaces leaves with its transOut animation when it has one.
     */
    public final void playMedia(int index, long tick, boolean first) {
        if (!running || media.isEmpty()) {
            return;
        }
        if (index < 0 || index >= media.size()) {
            index = 0;
        }
        MediaWidget previous = current;
        MediaWidget next;
        if (pendingWidget != null && pendingWidget != previous) {
            next = pendingWidget;
        } else {
            pendingWidget = null;
            next = media.get(index);
            currentIndex = index;
        }
        viewStub = stub;
        int stubIndex = stub != null ? ((AbsoluteLayout) scene.container).indexOfChild(stub) : -1;
        startingViewIndex = stubIndex >= 0 ? stubIndex : zIndex;
        Log2.setTag("XFA:Region").verbose("playMedia: %s, index: %s, first: %s, widget: %s", getDescription(), currentIndex, first, next.describe());

        if (previous != null && previous != next) {
            leave(previous);
        } else if (previous == next) {
            // a sequence of one plays its widget again
            previous.stop();
        }
        if (next == stoppingMedia) {
            stopOutgoing();
        }
        initialise(next);
        if (!next.ready) {
            next.setReady();
        }
        if (next.children != null) {
            for (MediaWidget child : next.children) {
                child.setReady();
            }
        }
        current = next;
        if (tick > SystemClock.uptimeMillis()) {
            handler.postAtTime(new MediaRunnable(next, 1), tick);
        } else {
            try {
                next.start2(0);
            } catch (Exception e) {
                // a widget that cannot start is expired by its tick shortly, so the region moves on
                Log2.setTag("XFA:Region").error("playMedia: %s, unable to start %s, e = %s", getDescription(), next.describe(), e.getMessage());
                next.reset();
                next.ensureHandler();
                next.handler.removeCallbacks(next.tickRunnable);
                next.handler.postDelayed(next.tickRunnable, 500L);
            }
        }
        if (!first && next != pendingWidget) {
            announceToFollowers(next, tick);
        }
        // preload the widget that follows
        if (media.size() > 1) {
            transitionTo(currentIndex + 1, 0L, false);
        }
    }

    /**
     * On a sync lead playing a sync layout, tells the followers which widget this region moved to,
     * when it starts and when it ends (uptime millis of the lead).
     */
    public final void announceToFollowers(MediaWidget widget, long tick) {
        if (layout == null || !layout.layoutNode.isExpired || !PlayerSettings.isSyncLead()) {
            return;
        }
        SyncManager syncManager = player != null && player.displayManager != null ? player.displayManager.syncManager : null;
        if (syncManager == null) {
            return;
        }
        long start = tick > 0 ? tick : SystemClock.uptimeMillis();
        long end = widget.duration > 0 ? start + widget.duration * 1000L : 0L;
        syncManager.publish("widget", layout.layoutNode.sequence + "," + currentIndex + "," + start + "," + end + "," + options.getOr("syncKey", regionId));
    }

    /**
     * Lets the outgoing widget leave: with a transOut it animates out on top of the new widget and
     * is stopped when the animation ends; without one it stops now.
     */
    public final void leave(MediaWidget outgoing) {
        stopOutgoing();
        if (outgoing.hasTransOut()) {
            try {
                AnimatorSet animator = outgoing.options.createAnimator(layout.size, outgoing.getView(), null, "transOut", "transOutDuration", "transOutDirection");
                stoppingMedia = outgoing;
                overlay = outgoing;
                stopDuration = outgoing.options.getInt(2000, "transOutDuration");
                animator.addListener(new RegionAnimatorListener(this, outgoing));
                outAnimator = animator;
                animator.start();
                return;
            } catch (Exception e) {
                Log2.setTag("XFA:Region").debug("leave: %s, no transOut, e = %s", getDescription(), e.getMessage());
                stoppingMedia = null;
                overlay = null;
            }
        }
        stopDuration = 0;
        outgoing.stop();
    }

    /**
     * Stops the widget that has been leaving with its transOut, if any.
     */
    public final void stopOutgoing() {
        MediaWidget outgoing = stoppingMedia;
        if (outgoing == null) {
            return;
        }
        stoppingMedia = null;
        overlay = null;
        AnimatorSet animator = outAnimator;
        outAnimator = null;
        if (animator != null && animator.isRunning()) {
            // stopped here, so the animation's own end handling must not run
            animator.removeAllListeners();
            animator.cancel();
        }
        try {
            outgoing.stop();
        } catch (Exception e) {
            Log2.setTag("XFA:Region").error("stopOutgoing: %s, e = %s", getDescription(), e.getMessage());
        }
        // the widget may be the one that plays next; it can be prepared now that it is off screen
        if (running && media.size() > 1) {
            transitionTo(currentIndex + 1, 0L, false);
        }
    }

    /**
     * Prepares the widget that plays at index (wrapping), or the pending widget, after delay ms, so
     * that it is ready when the current one ends; now also switches to it at once. A widget that is
     * still on screen is prepared when it starts instead.
     */
    public final void transitionTo(int index, long delay, boolean now) {
        if (media.isEmpty()) {
            return;
        }
        final int target = (index < 0 || index >= media.size()) ? 0 : index;
        final MediaWidget widget = pendingWidget != null ? pendingWidget : media.get(target);
        Runnable preload = () -> {
            if (now) {
                playMedia(target, 0L, false);
            } else if (running && widget != current && widget != stoppingMedia && !widget.ready) {
                initialise(widget);
                widget.setReady();
            }
        };
        if (delay > 0) {
            handler.postDelayed(preload, delay);
        } else {
            handler.post(preload);
        }
    }

    /**
     * Called by the current widget when its time is up. Mid-sequence the next widget plays. At the
     * end of the sequence the layout is told; it may ask the region to hold its widget until the
     * whole layout ends, else the sequence starts again.
     */
    public final void expire() {
        if (!running) {
            return;
        }
        Log2.setTag("XFA:Region").verbose("expire: %s, currentIndex: %s", getDescription(), currentIndex);
        boolean atEnd = pendingWidget != null || currentIndex >= media.size() - 1;
        if (atEnd) {
            ready = true;
            if (layout != null && !isDrawer && Boolean.TRUE.equals(layout.notifyRegionExpired(regionId))) {
                Log2.setTag("XFA:Region").verbose("expire: %s, holding the widget until the layout ends", getDescription());
                return;
            }
        }
        // advance after the tick that called us has returned
        handler.post(new RegionTask(this, 0));
    }

    public final void advance() {
        if (!running) {
            return;
        }
        playMedia(currentIndex + 1, 0L, false);
    }

    /**
     * Jumps to the widget at index, started at the uptime tick; a later endTick (from the sync
     * lead) becomes that widget's expiry.
     */
    public final void setSequence(int index, long tick, long endTick) {
        if (!running) {
            return;
        }
        pendingWidget = null;
        playMedia(index, tick, false);
        final MediaWidget widget = current;
        if (widget != null && endTick > tick && endTick > 0) {
            // set once the widget has started, as starting resets its timer
            Runnable expiry = () -> {
                widget.ensureHandler();
                widget.startExpiryTimer(endTick);
            };
            if (tick > SystemClock.uptimeMillis()) {
                handler.postAtTime(expiry, tick);
            } else {
                expiry.run();
            }
        }
    }

    /**
     * Shows widget (from the drawer) in place of the sequence; the caller stops the widget now
     * shown. The sequence goes on after it.
     */
    public final void replaceWidget(MediaWidget widget) {
        widget.player = player;
        widget.scene = scene;
        widget.region = this;
        pendingWidget = widget;
        current = null;
        handler.post(() -> playMedia(currentIndex, 0L, false));
    }

    /**
     * Stops the region. Unless the display is stopping, the current widget leaves with its
     * transOut, and stopDuration says how long that takes.
     */
    public final void stop(boolean displayStopping) {
        running = false;
        handler.removeCallbacksAndMessages(null);
        stopOutgoing();
        stopDuration = 0;
        MediaWidget widget = current;
        current = null;
        pendingWidget = null;
        if (widget != null) {
            boolean animated = false;
            if (!displayStopping && widget.hasTransOut()) {
                try {
                    AnimatorSet animator = widget.options.createAnimator(layout.size, widget.getView(), null, "transOut", "transOutDuration", "transOutDirection");
                    stoppingMedia = widget;
                    stopDuration = widget.options.getInt(2000, "transOutDuration");
                    animator.addListener(new StopAnimationListener(this, 0));
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            stopped();
                        }
                    });
                    outAnimator = animator;
                    animator.start();
                    animated = true;
                } catch (Exception e) {
                    stoppingMedia = null;
                    stopDuration = 0;
                }
            }
            if (!animated) {
                widget.stop();
            }
        }
        removeStub();
        stopped();
    }

    /**
     * Once every region of the layout has stopped and no widget is still leaving, the layout has
     * finished stopping (an ended overlay waits for this before it is destroyed).
     */
    public final void stopped() {
        if (layout == null || layout.regions == null || stoppingMedia != null) {
            return;
        }
        for (LayoutRegion region : layout.regions) {
            if (region.running || region.stoppingMedia != null) {
                return;
            }
        }
        layout.setStopping(false);
    }

    /**
     * Stops the region for good and releases its widgets; the layout is being destroyed.
     */
    public final void stop() {
        if (running || current != null) {
            stop(true);
        }
        stopOutgoing();
        removeStub();
        for (MediaWidget widget : media) {
            try {
                widget.preDestroy();
            } catch (Exception e) {
                Log2.setTag("XFA:Region").error("destroy: %s, widget %s, e = %s", getDescription(), widget.mediaId, e.getMessage());
            }
        }
        media.clear();
        count = 0;
        mediaCount = 0;
    }

    /**
     * Stops the current widget without any transition, ignoring its errors.
     */
    public final void forceStop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        MediaWidget widget = current;
        current = null;
        try {
            stopOutgoing();
            if (widget != null) {
                widget.stop();
            }
        } catch (Exception e) {
            Log2.setTag("XFA:Region").error("forceStop: %s, e = %s", getDescription(), e.getMessage());
        }
        removeStub();
    }

    public final void removeStub() {
        final View stubView = stub;
        if (stubView == null) {
            return;
        }
        stub = null;
        viewStub = null;
        Runnable remove = () -> ((AbsoluteLayout) scene.container).removeView(stubView);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            remove.run();
        } else {
            handler.post(remove);
        }
    }

    public final MediaWidget currentWidget() {
        MediaWidget widget = current;
        if (widget != null) {
            return widget;
        }
        if (media.isEmpty()) {
            return null;
        }
        return media.get(Math.max(0, Math.min(currentIndex, media.size() - 1)));
    }

    public final MediaWidget currentMedia() {
        return currentWidget();
    }

    public final MediaWidget media() {
        return currentWidget();
    }

    /**
     * The widget whose media id is widgetId, or null.
     */
    public final MediaWidget getWidget(int widgetId) {
        String wanted = Integer.toString(widgetId);
        for (MediaWidget widget : media) {
            if (wanted.equals(widget.mediaId)) {
                return widget;
            }
        }
        return null;
    }

    public final MediaWidget findWidget(int widgetId) {
        return getWidget(widgetId);
    }

    public final MediaWidget find(int widgetId) {
        return getWidget(widgetId);
    }

    public final Region getBounds() {
        return new Region(top, left, width, height);
    }

    public final Region getDimensions() {
        return getBounds();
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return "regionId: " + regionId + ", " + (layout != null ? layout.describe() : "no layout");
    }

    public static boolean isInsideMedia(Node node) {
        for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
            String parentName = parent.getNodeName();
            if (parentName.equals("media") || parentName.equals("audio")) {
                return true;
            }
            if (parentName.equals("region") || parentName.equals("drawer")) {
                return false;
            }
        }
        return false;
    }

    /**
     * Each child element becomes one option: its name the key, its text the value.
     */
    public static void readChildren(Element element, WidgetOptions into) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                into.put(child.getNodeName(), child.getTextContent());
            }
        }
    }

    public static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return fallback;
        }
    }
}
