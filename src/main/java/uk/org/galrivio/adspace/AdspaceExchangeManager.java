package uk.org.galrivio.adspace;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import app.core.FileStorage;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import exceptions.LayoutException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.LocalDateTime;

import uk.org.galrivio.alarms.AdspaceExchangeReceiver;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * Fills the ad slot of the schedule from an ad exchange.
 * <p>
 * The exchange's address is the preference {@link #PREF_URL}; with none set, the share of voice
 * stays 0 and no ad slot is scheduled. A GET on that address (query {@code display}, the hardware
 * key) answers the campaign:
 * <pre>
 * {"shareOfVoice": 60, "duration": 15,
 *  "creatives": [{"id", "title", "type": "image"|"video", "url", "mimeType", "width", "height",
 *                 "duration": "00:00:15", "impressionUrls": [...], "errorUrls": [...],
 *                 "wrapperUrl", "expiry": "2027-01-01T00:00:00", "idField": "creativeId"|"fileName"}]}
 * </pre>
 * A creative with a {@code wrapperUrl} is a wrapper: a GET on that address answers a JSON array
 * of creatives, which inherit the wrapper's impression and error URLs.
 * <p>
 * Creatives move from {@link #wrappedAds} (to unwrap) to {@link #creatives} (file downloading) to
 * {@link #ads} (file stored, ready to play).
 */
public final class AdspaceExchangeManager {
    public static final String TAG = "AdspaceExchangeManager";
    /** Preference holding the exchange's campaign address. */
    public static final String PREF_URL = "adspaceExchangeUrl";
    /** Downloads tried per creative before it is dropped. */
    public static final int MAX_ATTEMPTS = 3;
    /** Refresh passes (one a minute) between two tries of a download that has not arrived. */
    public static final int RETRY_PASSES = 5;

    public final Context context;
    /** 0 stopped, 1 active, 2 inactive (ads switched off in the settings). */
    public volatile int state = 2;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final Object lock = new Object();
    public final List wrappedAds = new ArrayList();
    public final List creatives = new ArrayList();
    public final List ads = new ArrayList();
    /** Time of the last campaign fetch, tried or done; the epoch when there was none. */
    public volatile LocalDateTime lastFillDate = new LocalDateTime(0L);
    /** Seconds per hour given to ads. */
    public volatile int shareOfVoice = 0;
    /** Seconds of the ad slot. */
    public volatile int duration = 0;
    /** Keys of the creatives and wrappers taken in since the last forced fill. */
    public final HashSet seen = new HashSet();
    public boolean alarmArmed = false;
    public boolean refreshScheduled = false;

    public AdspaceExchangeManager(Context context) {
        this.context = context;
    }

    /** True while the manager is active and has an ad ready to play. */
    public final boolean isReady() {
        synchronized (lock) {
            return state == 1 && !ads.isEmpty();
        }
    }

    /**
     * Switches the exchange on or off. The first switch on arms the daily AdspaceExchangeReceiver
     * alarm and the periodic refresh.
     */
    public final void setActive(boolean active) {
        if (state == 0) {
            return;
        }
        state = active ? 1 : 2;
        if (!active) {
            return;
        }
        synchronized (lock) {
            if (!alarmArmed) {
                alarmArmed = true;
                armAlarm(context);
            }
            if (!refreshScheduled) {
                refreshScheduled = true;
                executor.scheduleWithFixedDelay(new AdspaceTask(this, 1), 30, 60, TimeUnit.SECONDS);
            }
        }
    }

    public static void armAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, AdspaceExchangeReceiver.REQUEST_CODE,
                new Intent(context, AdspaceExchangeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 24L * 60 * 60 * 1000, pendingIntent);
    }

    /**
     * Reads the exchange's address and fetches the campaign: share of voice, slot duration and
     * creatives. Force drops what was fetched before; the ready ads stay until they expire or the
     * daily restart.
     */
    public final void configure(boolean force) {
        if (state == 0) {
            return;
        }
        Log2.setTag(TAG).verbose("configure: force = %s", force);
        if (getExchangeUrl(context).isEmpty()) {
            Log2.setTag(TAG).debug("configure: no exchange address set");
            lastFillDate = new LocalDateTime();
            shareOfVoice = 0;
            duration = 0;
            return;
        }
        refill(force);
    }

    /** The exchange's address from the settings, "" when none. */
    public static String getExchangeUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_URL, "");
        return url == null ? "" : url.trim();
    }

    /**
     * Fetches the campaign and takes in its creatives: wrappers go to {@link #wrappedAds} with one
     * AdspaceTask each, the others are downloaded. Without force, creatives already taken in are
     * skipped.
     */
    public final void refill(boolean force) {
        String base = getExchangeUrl(context);
        lastFillDate = new LocalDateTime();
        HttpUrl parsed = HttpUrl.parse(base);
        if (parsed == null) {
            Log2.setTag(TAG).error("refill: invalid exchange address %s", base);
            shareOfVoice = 0;
            return;
        }
        String url = parsed.newBuilder().addQueryParameter("display", PlayerSettings.hardwareKey).build().toString();
        JsonObject campaign;
        try {
            campaign = JsonParser.parseString(fetch(url)).getAsJsonObject();
        } catch (Exception e) {
            Log2.setTag(TAG).error("refill: cannot fetch the campaign: %s", e.getMessage());
            return;
        }
        shareOfVoice = optInt(campaign, "shareOfVoice", 0);
        duration = optInt(campaign, "duration", 0);
        List<JsonObject> items = campaign.has("creatives")
                ? (List<JsonObject>) new Gson().fromJson(campaign.get("creatives"), new CreativeListType().getType())
                : new ArrayList<JsonObject>();
        int wrappers = 0;
        ArrayList fresh = new ArrayList();
        synchronized (lock) {
            if (force) {
                seen.clear();
                wrappedAds.clear();
                creatives.clear();
                // The ready ads stay, so they are not taken in a second time.
                for (Object ad : ads) {
                    seen.add(((Creative) ad).idValue);
                }
            }
            for (JsonObject item : items) {
                Creative creative = parseCreative(item);
                String key = creative.unwrapUrl != null ? creative.unwrapUrl : creative.idValue;
                if (key == null || !seen.add(key)) {
                    continue;
                }
                if (creative.unwrapUrl != null) {
                    wrappedAds.add(creative);
                    wrappers++;
                } else if (creative.url != null) {
                    creatives.add(creative);
                    fresh.add(creative);
                }
            }
        }
        Log2.setTag(TAG).verbose("refill: shareOfVoice %s, duration %s, %s creatives, %s wrapped", shareOfVoice, duration, fresh.size(), wrappers);
        for (Object creative : fresh) {
            ((Creative) creative).schedule(context, false);
        }
        // Once stopped, the executor is shut down and takes no more tasks.
        for (int i = 0; i < wrappers && state != 0; i++) {
            executor.execute(new AdspaceTask(this, 0));
        }
    }

    /**
     * Resolves a wrapper: fetches the creatives it points at and gives each the wrapper's
     * impression and error URLs. Each creative's download is started.
     */
    public final Collection unwrap(String url, Creative wrapper) {
        ArrayList result = new ArrayList();
        List<JsonObject> items;
        try {
            items = new Gson().fromJson(fetch(url), new CreativeListType().getType());
        } catch (Exception e) {
            Log2.setTag(TAG).error("unwrap: %s, e = %s", url, e.getMessage());
            return result;
        }
        if (items == null) {
            return result;
        }
        for (JsonObject item : items) {
            Creative creative = parseCreative(item);
            if (creative.url == null || creative.unwrapUrl != null || !seen.add(creative.idValue)) {
                continue;
            }
            creative.impressionUrls.addAll(wrapper.impressionUrls);
            creative.errorUrls.addAll(wrapper.errorUrls);
            if (creative.expiry == null) {
                creative.expiry = wrapper.expiry;
            }
            creative.schedule(context, false);
            result.add(creative);
        }
        return result;
    }

    /**
     * Moves downloaded creatives (stored and recorded in the library index) to the ready ads,
     * retries downloads that have not arrived and drops expired or hopeless creatives.
     */
    public final void refresh() {
        if (state != 1) {
            return;
        }
        FileStorage storage = FileStorage.getInstance(context);
        LocalDateTime now = new LocalDateTime();
        ArrayList retry = new ArrayList();
        synchronized (lock) {
            Iterator iterator = creatives.iterator();
            while (iterator.hasNext()) {
                Creative creative = (Creative) iterator.next();
                if (creative.expiry != null && creative.expiry.isBefore(now)) {
                    iterator.remove();
                } else if (storage.isValid(context, creative.cacheFileName())) {
                    creative.cached = true;
                    iterator.remove();
                    ads.add(creative);
                } else if (isFetching(creative.cacheFileName())) {
                    continue;
                } else if (creative.attempts >= MAX_ATTEMPTS) {
                    Log2.setTag(TAG).error("refresh: giving up on %s", creative.url);
                    iterator.remove();
                } else if (++creative.retryCount % RETRY_PASSES == 0) {
                    retry.add(creative);
                }
            }
            iterator = ads.iterator();
            while (iterator.hasNext()) {
                Creative creative = (Creative) iterator.next();
                if (creative.expiry != null && creative.expiry.isBefore(now)) {
                    iterator.remove();
                }
            }
        }
        // Forced: a partial file left by a failed download is resumed or fetched again.
        for (Object creative : retry) {
            ((Creative) creative).schedule(context, true);
        }
    }

    private static boolean isFetching(String key) {
        synchronized (CreativeFetcher.inProgress) {
            return CreativeFetcher.inProgress.contains(key);
        }
    }

    /** Drops the campaign and fetches it afresh (the daily alarm). */
    public final void restart() {
        Log2.setTag(TAG).verbose("restart");
        synchronized (lock) {
            seen.clear();
            wrappedAds.clear();
            creatives.clear();
            ads.clear();
        }
        shareOfVoice = 0;
        lastFillDate = new LocalDateTime(0L);
        if (state == 1) {
            configure(true);
        }
    }

    /**
     * Gives the next ready ad. A width and height (both above 0) prefer an ad of the same
     * orientation. Consume takes the ad out of the rotation (it is played once); otherwise it goes
     * to the back. The partner id only names the requester in the log.
     *
     * @throws LayoutException when no ad is ready.
     */
    public final Creative getCreative(String partnerId, int width, int height, boolean consume) throws LayoutException {
        FileStorage storage = FileStorage.getInstance(context);
        LocalDateTime now = new LocalDateTime();
        Creative chosen = null;
        int remaining;
        synchronized (lock) {
            Iterator iterator = ads.iterator();
            Creative fallback = null;
            while (iterator.hasNext()) {
                Creative creative = (Creative) iterator.next();
                if ((creative.expiry != null && creative.expiry.isBefore(now)) || !storage.isValid(context, creative.cacheFileName())) {
                    iterator.remove();
                    continue;
                }
                if (fallback == null) {
                    fallback = creative;
                }
                if (width <= 0 || height <= 0 || creative.width <= 0 || creative.height <= 0
                        || (width >= height) == (creative.width >= creative.height)) {
                    chosen = creative;
                    break;
                }
            }
            if (chosen == null) {
                chosen = fallback;
            }
            if (chosen != null) {
                ads.remove(chosen);
                if (!consume) {
                    ads.add(chosen);
                }
            }
            remaining = ads.size() + creatives.size();
        }
        if (chosen == null) {
            Log2.setTag(TAG).debug("getCreative: no ad ready for %s", partnerId);
            throw new LayoutException();
        }
        Log2.setTag(TAG).verbose("getCreative: %s for %s", chosen.title, partnerId);
        if (consume && remaining <= 2 && state == 1) {
            executor.execute(new AdspaceTask(this, 0));
        }
        return chosen;
    }

    /** The provider of creatives, as DispatchRunnable names it: this manager. */
    public final AdspaceExchangeManager getProvider() {
        return this;
    }

    public final Creative requestCreative(String partnerId, int width, int height, boolean consume) throws LayoutException {
        return getCreative(partnerId, width, height, consume);
    }

    /**
     * The type and the duration ("HH:mm:ss") are kept as MediaWidget.createNativeAd reads them,
     * with the impression and error URLs.
     */
    public static Creative parseCreative(JsonObject item) {
        Creative creative = new Creative();
        creative.idValue = optString(item, "id");
        creative.title = optString(item, "title");
        creative.type = optString(item, "type");
        if (creative.type == null) {
            creative.type = "image";
        }
        creative.url = optString(item, "url");
        creative.mimeType = optString(item, "mimeType");
        creative.mediaType = creative.type;
        creative.width = optInt(item, "width", 0);
        creative.height = optInt(item, "height", 0);
        creative.duration = optString(item, "duration");
        if (creative.duration == null) {
            creative.duration = "00:00:10";
        }
        creative.unwrapUrl = optString(item, "wrapperUrl");
        creative.clickThrough = optString(item, "clickThrough");
        String idField = optString(item, "idField");
        if (idField != null) {
            creative.idField = idField;
        }
        if (creative.idValue == null) {
            creative.idValue = creative.url != null ? Integer.toHexString(creative.url.hashCode()) : creative.unwrapUrl;
        }
        String expiry = optString(item, "expiry");
        if (expiry != null) {
            try {
                creative.expiry = LocalDateTime.parse(expiry);
            } catch (IllegalArgumentException e) {
                Log2.setTag(TAG).error("parseCreative: bad expiry %s", expiry);
            }
        }
        creative.impressionUrls.addAll(optStrings(item, "impressionUrls"));
        creative.errorUrls.addAll(optStrings(item, "errorUrls"));
        creative.trackingUrls = new ArrayList(creative.impressionUrls);
        creative.active = true;
        return creative;
    }

    public static String fetch(String url) throws IOException {
        OkHttpClient client = XmdsClient.httpClient.newBuilder().connectTimeout(10, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            return body.string();
        }
    }

    private static String optString(JsonObject item, String name) {
        JsonElement element = item.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static int optInt(JsonObject item, String name, int fallback) {
        JsonElement element = item.get(name);
        try {
            return element == null || element.isJsonNull() ? fallback : element.getAsInt();
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static List<String> optStrings(JsonObject item, String name) {
        JsonElement element = item.get(name);
        if (element == null || !element.isJsonArray()) {
            return new ArrayList<>();
        }
        return new Gson().fromJson(element, new StringListType().getType());
    }
}
