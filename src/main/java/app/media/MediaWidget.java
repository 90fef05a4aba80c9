/*
 * Base class for a playable item placed in a layout region. A factory picks a concrete subclass
 * from a type string, and configure fills in geometry and options. start2 and prepareStart reset
 * the per-run flags, create a Handler if none was assigned, and post a widget_start event; start2
 * also schedules tickRunnable for the remaining duration and starts the first child audio.
 * setDuration and startExpiryTimer reschedule that same runnable. stop sends impression requests
 * and a widget_end event, cancels the pending tick, stops the current child and may queue a
 * preload. preDestroy nulls options, children, player, scene and handler, so methods that
 * dereference them throw NullPointerException afterwards.
 */
package app.media;

import app.core.DispatchRunnable;
import app.core.GeoManager;
import app.core.LayoutRegion;
import app.core.MediaRunnable;
import app.core.Region;
import app.core.SceneLayout;
import app.core.TaskRunnable;
import app.device.DeviceUtils;
import de.greenrobot.event.EventBus;
import report.ErrorReport;
import app.events.LayoutEvent;
import app.quavalor.Utils;

import android.content.Context;
import android.location.Location;
import android.media.MediaExtractor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.AbsoluteLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import uk.org.galrivio.adspace.Creative;
import uk.org.galrivio.adspace.ImpressionDispatch;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

public abstract class MediaWidget {
    /**
     * Guards reads and writes of expired in setExpired and isExpired2.
     */
    public final Object lock = new Object();
    /**
     * A random value from 20 to 10019 that separates instances sharing a mediaId in describe and
     * getViewTag; two instances can still draw the same value.
     */
    public final int uniqueId = new Random().nextInt(10000) + 20;
    public Player player;
    public SceneLayout scene;
    public boolean initialized = false;
    public boolean expired = false;
    public Handler handler;
    /**
     * Set only by ensureHandler, when it created the handler itself rather than receiving one
     * assigned from outside.
     */
    public boolean ownsHandler = false;
    public boolean ready = false;

    /**
     * The absolute SystemClock.uptimeMillis deadline last passed to startExpiryTimer.
     */
    public long expireTime = 0;
    public DateTime startDate;
    public DateTime endDate;

    public String regionName;
    public int regionId;
    public String mediaId;
    public LayoutRegion region;
    public WidgetOptions options;
    public MediaWidget parentWidget;

    public final Object timerLock = new Object();
    /**
     * startTime and endTime are SystemClock.uptimeMillis values in milliseconds, set by start2 and
     * updated by setDuration.
     */
    public long startTime = 0;
    public long endTime = 0;
    public long pausedTime = 0;
    /**
     * The duration is in seconds: start2 and setDuration multiply it by 1000 before scheduling.
     */
    public int duration;
    public boolean transitionActive = false;
    public boolean tickPending = false;
    public boolean timedOut = false;
    public boolean hidden = false;
    public boolean visible = false;

    public boolean preloadRequested = false;
    public boolean heavy = false;
    public String type;
    public LocalDateTime startedAt;
    public int width = 0;
    public int height = 0;
    public int top = 0;
    public int left = 0;
    /**
     * The value -1 means no child has started; startChild increments it before starting, so the
     * first child is index 0.
     */
    public int childIndex = -1;
    public ArrayList<AudioMedia> children = new ArrayList<>();
    public boolean statsEnabled = true;
    public final ArrayList<String> statTags = new ArrayList<>();
    public Location location = null;

    /**
     * The duration timer; setDuration and startExpiryTimer remove any pending post of it before
     * reposting, and stop removes it.
     */
    public final TaskRunnable tickRunnable = new TaskRunnable(this, 15);

    /**
     * Filled by createNativeAd; impressionUrls are sent in stop and errorUrls in reportErrors.
     */
    public final ArrayList<String> impressionUrls = new ArrayList<>();
    public final ArrayList<String> errorUrls = new ArrayList<>();

    /**
     * Posted 500 ms after stop when preloadRequested is set.
     */
    public final MediaRunnable mediaRunnable = new MediaRunnable(this, 2);

    public abstract View getView();

    public abstract boolean hasView();

    public abstract boolean hasContent();

    public void setReady() {
        ready = true;
    }

    /**
     * Returns false unless a probe marked the content heavy. In that case it returns true only if
     * the device control says it cannot decode heavy streams concurrently, and also true if that
     * lookup throws, for example when player is null.
     */
    public final boolean isHeavy() {
        if (!heavy) {
            return false;
        }
        try {
            return !DeviceUtils.getDeviceControl(player.getApplicationContext()).supportsConcurrentHeavyDecode();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Does nothing when getView returns null; the view is re-tagged before it is removed from the
     * container.
     */
    public final void removeFromScene() {
        Log2.setTag("Scene").verbose("removeViewFromScene: %s, children: %s", describe(), ((AbsoluteLayout) scene.container).getChildCount());
        View view = getView();
        if (view != null) {
            view.setTag(getViewTag());
            ((AbsoluteLayout) scene.container).removeView(view);
        }
    }

    /**
     * Clears only the per-run flags; expired, visible, timers and children are left as they are.
     */
    public final void reset() {
        ready = false;
        transitionActive = false;
        tickPending = false;
        timedOut = false;
    }

    /**
     * Changes the duration, in seconds, during playback and reschedules the tick relative to
     * startTime. Example: started 4 s ago with a new duration of 10 gives a tick in 6 s. A
     * duration at or below 0 marks the widget timed out and runs the tick on the UI thread at
     * once. A positive duration shorter than the elapsed time gives a negative delay, which
     * Handler treats as due immediately. handler must already be set by start2 or prepareStart.
     */
    public final void setDuration(int duration) {
        // Whole seconds since startTime, truncated: 4700 ms gives 4.
        int progress = (int) ((SystemClock.uptimeMillis() - startTime) / 1000);

        Log2.setTag("XFA:Media").verbose("setDuration: %s. duration: %s, progress: %s", describe(), duration, progress);

        this.duration = duration;

        // Adjust the duration by how long we have already been on the display
        int remainingDuration = duration - progress;

        // If we had expired before, we will remove it and use this duration instead.
        handler.removeCallbacks(tickRunnable);

        // set the end time
        if (this.duration <= 0) {
            // Treat duration 0 as timed out
            timedOut = true;
            // Expire immediately on the UI thread
            player.runOnUiThread(tickRunnable);
        } else {
            // This endTime is measured from now, not from startTime.
            endTime = SystemClock.uptimeMillis() + (remainingDuration * 1000L);
            handler.postDelayed(tickRunnable, remainingDuration * 1000L);
        }
    }

    /**
     * Writes under lock so that isExpired2 on another thread sees the value.
     */
    public final void setExpired(boolean expired) {
        synchronized (lock) {
            this.expired = expired;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * region must be non-null because its name and id are read at once; duration is in seconds.
     */
    public final void configure(LayoutRegion region, String mediaId, String type, int width, int height, int top, int left, int duration, boolean statsEnabled, WidgetOptions options) {
        this.regionName = region.getName();
        this.regionId = region.id;
        this.mediaId = mediaId;
        this.type = type;
        this.region = region;
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
        this.duration = duration;
        this.statsEnabled = statsEnabled;
        this.options = options;
    }

    /**
     * offset is the number of milliseconds already played. A duration of 0 falls back to 10 s.
     * Example: duration 15 with offset 4000 gives remainingDuration 11000 and endTime = startTime
     * + 11000. If offset reaches or passes the full length, for example 20000 for 15 s, the whole
     * 15000 ms is used.
     */
    public void start2(int offset) {
        Log2.setTag("XFA:Media").verbose("start: %s", describe());

        reset();

        // Must come before the postDelayed below, which needs a handler.
        ensureHandler();

        reportStart();

        // load the duration
        if (duration == 0) {
            duration = 10;
        }

        startTime = SystemClock.uptimeMillis();

        // remove offset
        int remainingDuration = (duration * 1000) - offset;
        if (remainingDuration <= 0) {
            remainingDuration = duration * 1000;
        }

        // set end time
        endTime = startTime + remainingDuration;

        Log2.setTag("XFA:Media").verbose("start: %s, remainingDuration: %s, start: %s, end: %s",
                describe(), remainingDuration,
                startTime, endTime);

        // Unlike setDuration, this does not remove an earlier pending tick first.
        handler.postDelayed(tickRunnable, remainingDuration);

        // The first child audio starts after this widget's own timer is scheduled.
        this.startChild();
    }

    /**
     * Does nothing for an empty list. Otherwise it advances childIndex and starts that child from
     * offset 0. Any exception, including an index past the end on a repeated call, is reported and
     * childIndex is reset to -1.
     */
    public final void startChild() {
        if (children.size() > 0) {
            try {
                childIndex++;
                children.get(childIndex).start2(0);
            } catch (Exception e) {
                XmdsReporter.report(new ErrorReport(player.getApplicationContext(), "Media - Start", Utils.appendExceptionMessage(e, new StringBuilder("Unable to start child audio. E = "))), true);
                childIndex = -1;
            }
        }
    }

    public final void reportStart() {
        // stop sends impressions and widget_end only while this is non-null.
        startedAt = new LocalDateTime();

        // The start-time location is captured only for widgets with impression URLs, and only when
        // geo recording is on and a fix exists.
        if (impressionUrls.size() > 0 && PlayerSettings.recordGeoLocationOnProofOfPlay && GeoManager.hasFix) {
            location = GeoManager.lastAcceptedLocation;
        }

        // A widget without a region layout, such as a child audio, records startedAt but posts no
        // event.
        if (region == null || region.layout == null) {
            Log2.setTag("XFA:Media").verbose("startStat: skipping stats as there is no region. Probably child audio.");
            return;
        }

        LayoutEvent event = new LayoutEvent("widget_start", statsEnabled);

        event.key = String.format("W%s", describe());
        // The event's regionId is the layout node's sequence, not this widget's regionId field.
        event.regionId = region.layout.layoutNode.sequence;
        event.layoutId = region.layout.layoutId;
        event.widgetId = mediaId;
        EventBus.getDefault().post(event);
    }

    /**
     * Impressions and widget_end are sent only for a started widget attached to a layout. Clearing
     * startedAt makes a second stop skip them. Cancelling the tick, stopping the child, hiding and
     * the preload steps run on every call.
     */
    public void stop() {
        Log2.setTag("XFA:Media").verbose("stop: %s", describe());

        // only for the parent media
        if (startedAt != null && region != null && region.layout != null) {
            if (impressionUrls.size() > 0) {
                for (String impressionUrl : impressionUrls) {
                    ImpressionDispatch dispatch;
                    // With geo recording and a fix, each dispatch carries both the current
                    // location and the one captured at start.
                    if (PlayerSettings.recordGeoLocationOnProofOfPlay && GeoManager.hasFix) {
                        dispatch = new ImpressionDispatch(player.getApplicationContext(), impressionUrl, startedAt,
                                new LocalDateTime(), GeoManager.lastAcceptedLocation, location);
                    } else {
                        dispatch = new ImpressionDispatch(player.getApplicationContext(), impressionUrl, startedAt,
                                new LocalDateTime());
                    }
                    // Dispatches run on the XmdsReporter executor, not on the calling thread.
                    XmdsReporter.instance.executor.execute(dispatch);
                }
            }

            startedAt = null;

            LayoutEvent event = new LayoutEvent("widget_end", statsEnabled);

            event.key = String.format("W%s", describe());
            event.regionId = region.layout.layoutNode.sequence;
            event.layoutId = region.layout.layoutId;
            event.widgetId = mediaId;

            if (statTags.size() > 0) {
                for (String tag : statTags) {
                    event.tags.add(tag);
                }
            }

            EventBus.getDefault().post(event);
        }
        // The pending tick is removed, whether the handler was made here or handed in.
        if (handler != null) {
            handler.removeCallbacks(tickRunnable);
        }
        // The range check skips the child step when no child has started (-1) or advanceChild has
        // moved past the last child.
        if (childIndex > -1 && childIndex < children.size()) {
            children.get(childIndex).setExpired(false);
            children.get(childIndex).stop();
        }

        // setVisible may be overridden, so subclasses see the hide here.
        setVisible(false);

        ready = false;

        if (preloadRequested) {
            Log2.setTag("XFA:Media").verbose("stop: preload is requested, queuing preload.");
            preloadRequested = false;
            try {
                // new Handler() binds to the calling thread's Looper and throws on a thread
                // without one; that case is caught and logged.
                new Handler().postDelayed(mediaRunnable, 500);
            } catch (Exception e) {
                Log2.setTag("XFA:Media").error("stop: queued preload failed.");
            }
        }
    }

    public boolean isPreloadable() {
        return true;
    }

    /**
     * Inserts the view at the region's startingViewIndex so regions stack in order. If the
     * container holds fewer children than that index, the view is appended, because addView with
     * an index beyond the child count throws.
     */
    public final void addToScene() {
        Log2.setTag("Scene").verbose("addViewToScene: %s, zIndex:%s, startingViewIndex: %s, viewStubIndex: %s, children: %s", describe(), (Object) this.region.zIndex, this.region.startingViewIndex, this.region.viewStub == null ? this.region.startingViewIndex : ((AbsoluteLayout) region.scene.container).indexOfChild(region.viewStub), ((AbsoluteLayout) scene.container).getChildCount());

        View view = getView();
        if (view != null) {
            if (((AbsoluteLayout) scene.container).getChildCount() < this.region.startingViewIndex) {
                view.setTag(getViewTag());
                ((AbsoluteLayout) scene.container).addView(view); // no listed order, just put it on the end.
            } else {
                view.setTag(getViewTag());
                ((AbsoluteLayout) scene.container).addView(view, this.region.startingViewIndex); // specific add
            }
        } else {
            Log2.setTag("Scene").error("addViewToScene: %s, view is null. Widget type is %s.", describe(), type);
        }
    }

    /**
     * Releases references so the widget can be collected; child audio widgets are torn down
     * recursively first.
     */
    public void preDestroy() {
        Log2.setTag("XFA:Media").verbose("preDestroy: %s - %s", mediaId, type);

        setExpired(false);

        if (options != null) {
            // Clears the shared map before dropping it, so any other holder of this WidgetOptions
            // also sees it empty, and later getters on it throw.
            options.values.clear();
            options.values = null;
        }

        if (children != null) {
            for (AudioMedia media : children) {
                media.preDestroy();
            }
            children.clear();
            children = null;
        }

        options = null;
        region = null;
        player = null;
        scene = null;
        handler = null;
    }

    /**
     * Each error URL gets its [ERRORCODE] placeholder replaced by the literal 405 and is sent on
     * the reporter executor.
     */
    public final void reportErrors() {
        if (!errorUrls.isEmpty()) {
            for (String url : errorUrls) {
                ImpressionDispatch dispatch = new ImpressionDispatch(player.getApplicationContext(), url.replace("[ERRORCODE]", "405"), new LocalDateTime());
                XmdsReporter.instance.executor.execute(dispatch);
            }
        }
    }

    public boolean hasTransIn() {
        // options must be non-null, so this cannot be called after preDestroy.
        return options.isAnimated("transIn");
    }

    public boolean hasTransOut() {
        // Widgets without a view never report an exit transition.
        return hasView() && options.isAnimated("transOut");
    }

    /**
     * ownsHandler records that the handler was made here.
     */
    public final void ensureHandler() {
        // new Handler() binds to the current thread's Looper, so the first call must come from a
        // Looper thread such as the UI thread.
        if (handler == null) {
            handler = new Handler();
            ownsHandler = true;
        }
    }

    /**
     * Maps type to a subclass; type must be non-null. kind is consulted only when no type matches,
     * and only the value "html" is accepted. "videoin" matches only when one of the two device
     * checks holds; otherwise it falls through and, unless kind is "html", throws.
     */
    public static MediaWidget createWidget(Context context, String kind, String type) throws Exception {
        if (type.equals("image")) {
            return new ImageMedia();
        } else if (type.equals("video")) {
            // The engine setting passes through x_2.c; any result other than 1, 2 or 3 falls back
            // to UriMedia.
            int videoType = androidx.fragment.app.x_2.c(PlayerSettings.getVideoEngineType(context));
            switch (videoType) {
                case 1:
                    return new PlayerVideoWidget(1);
                case 2:
                    return new PooledExoVideoMedia(1);
                case 3:
                    return new VideoMedia(1);
                default:
                    return new UriMedia(1);
            }
        } else if (type.equals("localvideo")) {
            int videoType = androidx.fragment.app.x_2.c(PlayerSettings.getVideoEngineType(context));
            switch (videoType) {
                case 1:
                    return new PlayerVideoWidget(0);
                case 2:
                    return new PooledExoVideoMedia(0);
                case 3:
                    return new VideoMedia(0);
                default:
                    return new UriMedia(0);
            }
        } else if (type.equals("hls")) {
            return new PlayerVideoWidget(2);
        } else if (type.equals("text")) {
            return new TextWidget(2);
        } else if (type.equals("webpage")) {
            return new TextWidget(3);
        } else if (type.equals("flash")) {
            return new TextWidget(1);
        } else if (type.equals("ticker")) {
            return new PreNavigableMedia();
        } else if (type.equals("embedded")) {
            return new TextWidget(0);
        } else if (type.equals("datasetview")) {
            return new TimedMedia();
        } else if (type.equals("shellcommand")) {
            return new ShellMedia();
        } else if (type.equals("audio")) {
            return new AudioMedia();
        } else if (type.equals("htmlpackage")) {
            // The package widget starts with an empty path, not loaded or started, and gets its
            // own load and timeout runnables.
            HtmlPackageWidget widget = new HtmlPackageWidget();
            widget.packagePath = "";
            widget.packageFile = null;
            widget.loaded = false;
            widget.started = false;
            widget.loadRunnable = new TaskRunnable(widget, 16);
            widget.timeoutRunnable = new DispatchRunnable(widget, 23);
            return widget;
        } else if (type.equals("videoin") && DeviceUtils.isSharpDevice()) {
            return new VideoInWidget(0);
        } else if (type.equals("videoin") && DeviceUtils.isTelevision) {
            return new TvInputMedia();
        } else if (type.equals("spacer")) {
            return new VideoInWidget(1);
        }  else if (type.equals("ssp")) {
            return new AdMedia();
        } else if (kind.equals("html")) {
            return new PreNavigableMedia(type.equals("global"));
        }
        throw new Exception("Unknown Type");
    }

    /**
     * Builds a widget from an ad creative. Its type is ad.type, and stats are off. The ad gives
     * the widget its impression and error URLs. The file to play goes in the "uri" option.
     */
    public static MediaWidget createNativeAd(Player player, SceneLayout sceneLayout, LayoutRegion region, Creative ad) throws Exception {
        MediaWidget widget = createWidget(player.getApplicationContext(), "native", ad.type);
        widget.player = player;
        widget.scene = sceneLayout;
        // Example: title "Promo" and idValue 7 give the tag "id: Promo,adId:null,creativeId:7",
        // which stop attaches to widget_end.
        String adId = "id: " + ad.title + ",adId:null,creativeId:" + ad.idValue;
        widget.statTags.add(adId);
        widget.impressionUrls.addAll(ad.impressionUrls);
        widget.errorUrls.addAll(ad.errorUrls);
        Region r = region.getDimensions();
        WidgetOptions options = new WidgetOptions();
        options.put("uri", ad.cacheFileName());
        // mediaId is the fixed string "axe", so getMediaId returns 0 for ad widgets.
        widget.configure(region, "axe", ad.type, r.width, r.height, r.top, r.left, Creative.parseDuration(ad.duration), false, options);
        return widget;
    }

    /**
     * A spacer uses name as its mediaId, has a fixed 2 s duration, stats off and empty options.
     */
    public static MediaWidget createSpacer(Player player, SceneLayout sceneLayout, LayoutRegion region, String name) throws Exception {
        MediaWidget widget = createWidget(player.getApplicationContext(), "native", "spacer");
        widget.player = player;
        widget.scene = sceneLayout;
        Region r = region.getDimensions();
        WidgetOptions options = new WidgetOptions();
        widget.configure(region, name, "spacer", r.width, r.height, r.top, r.left, 2, false, options);
        return widget;
    }

    public void markExpired() {
        // Unlike setExpired, this writes without taking lock.
        expired = true;
    }

    public final boolean isExpired2() {
        synchronized (lock) {
            return expired;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public final String describe() {
        // Example: region "Main", mediaId "12" and uniqueId 345 give "Main, mediaId: 12(345)".
        return new StringBuilder().append(regionName).append(", mediaId: ").append(mediaId).append("(").append(uniqueId).append(")").toString();
    }

    public final String getParentWidgetId() {
        // Returns "" when the option is missing or empty.
        return this.options.getOr("parentWidgetId", "");
    }

    public final int getMediaId() {
        try {
            // A non-numeric mediaId such as "axe" gives 0.
            return Integer.parseInt(this.mediaId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final int getFileId() {
        // Returns 0 when the option is missing, blank or not an integer; surrounding spaces are
        // trimmed first. probeHeavyUri and probeHeavyFile cache only ids above 0.
        String id = this.options.getOr("fileId", "");
        if (id == null) {
            return 0;
        }
        try {
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final String getViewTag() {
        // Example: regionId 3, uniqueId 345 and type "image" give "3_345_image".
        return regionId + "_" + uniqueId + "_" + type;
    }

    public final void moveOffScreen() {
        Log2.setTag("XFA:Media").verbose("positionOffScreen: %s, region dimensions.", describe());

        Region r = region.getDimensions();
        applyOffScreenLayout(r);
    }

    /**
     * Places the view just outside the layout, on the side its transIn enters from, at the given
     * size. The region parameter shadows the field, so this.region supplies the layout size.
     * Direction S sets top to -layoutHeight; N sets top to layoutHeight; W sets left to
     * layoutWidth; any other direction, or no animated transIn, sets left to -layoutWidth.
     * Example: a 1920-wide layout with no transIn gives left = -1920. getView must be non-null.
     */
    public final void applyOffScreenLayout(Region region) {
        Log2.setTag("XFA:Media").verbose("positionOffScreen: %s, in = %s", describe(), region.describe());

        int top = region.top;
        int left = region.left;
        int width = region.width;
        int height = region.height;
        String direction = options.getOr("transInDirection", "");
        if (options.isAnimated("transIn")) {
            switch (direction) {
                case "S":
                    top = this.region.layout.size.height * -1;
                    break;
                case "W":
                    left = this.region.layout.size.width;
                    break;
                case "N":
                    top = this.region.layout.size.height;
                    break;
                default:
                    left = this.region.layout.size.width * -1;
                    break;
            }
        } else {
            left = this.region.layout.size.width * -1;
        }
        AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(width, height, left, top);
        getView().setLayoutParams(layoutParams);

        Log2.setTag("XFA:Media").verbose("positionOffScreen: %s, out = %s", describe(), new StringBuilder().append(width).append("x").append(height).append("(").append(top).append(",").append(left).append(")").toString());
    }

    /**
     * Expects childIndex to point at a started child; with -1, get throws. After the last child,
     * childIndex equals the list size and nothing more starts.
     */
    public static void advanceChild(MediaWidget parent) {
        if (parent.children == null || parent.children.size() == 0) {
            return;
        }

        parent.children.get(parent.childIndex).stop();
        ++parent.childIndex;

        if (parent.childIndex < parent.children.size()) {
            parent.children.get(parent.childIndex).start2(0);
        }
    }

    /**
     * Schedules the tick at an absolute uptime. Example: now 50000 and uptimeMs 53000 give an
     * offset of 3000, and the tick is posted for 53000. A deadline already passed runs the tick on
     * the UI thread at once. timedOut is set in both cases.
     */
    public final void startExpiryTimer(long uptimeMs) {
        expireTime = uptimeMs;

        long offset = uptimeMs - SystemClock.uptimeMillis();

        Log2.setTag("XFA:Media").verbose("expireAt: %s, expire after %s to make tick: %s", describe(), offset, uptimeMs);

        handler.removeCallbacks(tickRunnable);

        // set the end time
        if (offset <= 0) {
            timedOut = true;
            player.runOnUiThread(tickRunnable);
        } else {
            timedOut = true;
            handler.postAtTime(tickRunnable, uptimeMs);
        }
    }

    /**
     * Sets heavy from the probe cache keyed by fileId, or else from a fresh MediaExtractor probe.
     * A null probe result or any exception counts as heavy and is reported. Only fileId values
     * above 0 are cached. A null player or uri leaves heavy false.
     */
    public final void probeHeavyUri(Uri uri) {
        int fileId = getFileId();
        Player player = this.player;
        boolean heavy = false;
        if (player != null && uri != null) {
            // Use a cached probe result for this file if we have one
            Boolean cached = VideoProbe.getCached(fileId);
            if (cached != null) {
                heavy = cached;
            } else {
                // The probe still runs on the UI thread; the warning only logs it.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    Log2.setTag("VideoProbe").warn("isHeavy: called on the UI thread, which will stall playback.");
                }
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(player, uri, null);
                    Boolean probed = VideoProbe.probe(extractor, uri);
                    if (probed == null) {
                        VideoProbe.reportProbeFailure(player, uri);
                        heavy = true;
                    } else {
                        if (fileId > 0) {
                            VideoProbe.cache.put(fileId, probed);
                        }
                        heavy = probed;
                    }
                } catch (Exception e) {
                    VideoProbe.log(uri, "unable to probe, e = %s", e.getMessage());
                    VideoProbe.reportProbeFailure(player, uri);
                    heavy = true;
                } finally {
                    // The extractor is released on success, on a null result and on exceptions.
                    VideoProbe.release(extractor);
                }
            }
        }
        this.heavy = heavy;
    }

    /**
     * Same flow as probeHeavyUri, but reads a local path and has no early return for a null player
     * or file.
     */
    public final void probeHeavyFile(File file) {
        int fileId = getFileId();
        Player player = this.player;
        // Use a cached probe result for this file if we have one
        Boolean cached = VideoProbe.getCached(fileId);
        boolean heavy;
        if (cached != null) {
            heavy = cached;
        } else {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Log2.setTag("VideoProbe").warn("isHeavy: called on the UI thread, which will stall playback.");
            }
            MediaExtractor extractor = new MediaExtractor();
            try {
                extractor.setDataSource(file.getAbsolutePath());
                Boolean probed = VideoProbe.probe(extractor, file);
                if (probed == null) {
                    VideoProbe.reportProbeFailure(player, file);
                    heavy = true;
                } else {
                    if (fileId > 0) {
                        VideoProbe.cache.put(fileId, probed);
                    }
                    heavy = probed;
                }
            } catch (Exception e) {
                VideoProbe.log(file, "unable to probe, e = %s", e.getMessage());
                VideoProbe.reportProbeFailure(player, file);
                heavy = true;
            } finally {
                VideoProbe.release(extractor);
            }
        }
        this.heavy = heavy;
    }

    /**
     * The bookkeeping half of start2 without the timer: for widgets whose end is timed by their
     * content (ads, videos played to their end).
     */
    public final void prepareStart() {
        reset();
        ensureHandler();
        reportStart();
    }

    // Other names the widgets use for the members above.
    public final boolean isInitialised() { return isExpired2(); }
    /**
     * Forwards to isExpired2, so it reads under lock.
     */
    public final boolean isExpired() { return isExpired2(); }
    /**
     * Forwards to moveOffScreen, which needs region, options and a non-null view.
     */
    public final void prepareOnScreen() { moveOffScreen(); }
}
