/*
 * Receives XMR messages as binder transactions, unparcels them and passes each to deliver, which
 * can also be called directly in-process. deliver drops errors, records heartbeats and parses
 * everything else as JSON. It then either starts a background licence check or turns the JSON into
 * an event through toEvent and posts it on the default EventBus. The display manager is used here
 * only to reach the application context. For "criteria", toEvent also stores the values in
 * CriteriaManager before returning the event.
 */
package app.core;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.events.ClearLogsEvent;
import app.events.CommandActionEvent;
import app.events.CriteriaChangedEvent;
import app.events.InfoScreenScrapeEvent;
import app.events.LayoutEntry;
import app.events.LocationChangedEvent;
import app.events.PurgeAllEvent;
import app.events.RevertToScheduleActionEvent;
import app.events.ScaleChangedEvent;
import app.events.ScheduleItemEvent;
import app.events.ScreenShotRequestEvent;
import app.events.ShowInfoScreenEvent;
import app.events.WebHookDurationActionEvent;
import app.events.WidgetDataUpdateEvent;
import app.events.XmdsStartEvent;
import app.events.XmrReconfigureEvent;
import app.xmr.ActivityListener;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmr.XmrMessage;

/**
 * The display manager's end of the XMR subscription. The health check ("H") keeps the heartbeat
 * time; every other message is a JSON object whose "action" names what to do, and becomes the
 * event that the display manager handles, save "licence-check", which runs the licence check.
 * "layout-change" (layoutId, duration, mode, downloadRequired, key) puts a layout into the
 * schedule; "overlay", with the same fields, puts it over the layout playing; "revert-to-schedule"
 * ends both.
 */
public final class StateListener extends Binder implements ActivityListener {
    private static final String TAG = "XFA:XmrListener";
    private final DisplayManager2 displayManager;

    public StateListener(DisplayManager2 displayManager) {
        this.displayManager = displayManager;
        // Registering the descriptor lets an in-process queryLocalInterface return this object;
        // onTransact enforces the same string on incoming calls.
        attachInterface(this, "uk.org.galrivio.xmr.IXmrSubscriberActivity");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only the first transaction code carries a message; any other code gets the default
        // Binder handling.
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        // A parcel written with a different interface token makes this throw a SecurityException
        // before anything is read.
        data.enforceInterface("uk.org.galrivio.xmr.IXmrSubscriberActivity");
        // The caller writes an int flag ahead of the parcelable: nonzero means a message follows,
        // zero means null, which deliver ignores.
        deliver(data.readInt() != 0 ? XmrMessage.CREATOR.createFromParcel(data) : null);
        // Failures inside deliver's JSON handling are caught there, so such a message still
        // returns a normal reply.
        reply.writeNoException();
        return true;
    }

    @Override
    public void deliver(XmrMessage message) {
        if (message == null) {
            return;
        }
        // Error messages are only logged; their payload is never parsed.
        if (message.error) {
            Log2.setTag(TAG).error("XMR error: %s", message.payload);
            return;
        }
        // A heartbeat's payload is not JSON, so this check must come before parsing.
        if ("H".equals(message.topic)) {
            PlayerApplication.setXmrHeartbeatTime();
            return;
        }
        try {
            JSONObject json = new JSONObject(message.payload);
            // optString gives "" when "action" is missing, so such a message falls through to
            // toEvent, where getString throws and the catch below logs it.
            if ("licence-check".equals(json.optString("action"))) {
                // the check the licence alarm makes, now and off the message thread
                final Context context = displayManager.player.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        XmdsClient.runLicenceCheck(context);
                    }
                }, "LicenceCheck").start();
                return;
            }
            Object event = toEvent(json);
            if (event != null) {
                EventBus.getDefault().post(event);
            }
        } catch (Exception e) {
            Log2.setTag(TAG).error("Unable to handle XMR message %s: %s", message.payload, e.getMessage());
        }
    }

    /** The event for one message, or null when the action is unknown or is handled here. */
    static Object toEvent(JSONObject json) throws Exception {
        String action = json.getString("action");
        switch (action) {
            case "collect":
                return new XmdsStartEvent();
            case "screenshot":
                return new ScreenShotRequestEvent();
            case "overlay":
            // Both actions share one parse, and only hasSuffix tells them apart. For example,
            // {"action":"overlay","layoutId":12} yields hasSuffix true, layoutId 12, duration 0,
            // mode "replace", pending false and key "".
            case "layout-change":
                LayoutEntry entry = new LayoutEntry();
                entry.hasSuffix = action.equals("overlay");
                entry.layoutId = json.getInt("layoutId");
                entry.duration = json.optInt("duration", 0);
                entry.mode = json.optString("mode", "replace");
                entry.pending = json.optBoolean("downloadRequired", false);
                entry.key = json.optString("key", "");
                return entry;
            case "revert-to-schedule":
                return new RevertToScheduleActionEvent();
            case "command":
                return new CommandActionEvent(json.getString("code"));
            case "criteria":
                // Criteria are stored one by one, so if a later entry lacks "key" or "value", the
                // earlier ones stay stored and no event is posted.
                JSONArray criteria = json.getJSONArray("criteria");
                for (int i = 0; i < criteria.length(); i++) {
                    JSONObject criterion = criteria.getJSONObject(i);
                    CriteriaManager.getInstance().putCriterion(criterion.getString("key"), criterion.optInt("ttl", 0), criterion.getString("value"));
                }
                return new CriteriaChangedEvent();
            case "purge":
                return new PurgeAllEvent();
            case "clear-logs":
                return new ClearLogsEvent();
            case "widget-data":
                // A missing "force" means true.
                return new WidgetDataUpdateEvent(json.getInt("widgetId"), json.optBoolean("force", true));
            case "show-status":
                // A missing "seconds" shows the screen for 60 seconds.
                return new ShowInfoScreenEvent(json.optInt("seconds", 60));
            case "status-scrape":
                return new InfoScreenScrapeEvent();
            case "location":
                return new LocationChangedEvent();
            case "scale":
                ScaleChangedEvent scale = new ScaleChangedEvent();
                // Missing fields give 100 percent and an empty position.
                scale.percent = json.optInt("percent", 100);
                scale.position = json.optString("position", "");
                return scale;
            case "stop-schedule-item":
                return new ScheduleItemEvent(json.getInt("scheduleId"));
            case "webhook":
                WebHookDurationActionEvent webhook = new WebHookDurationActionEvent();
                webhook.targetId = json.getInt("targetId");
                // The webhook's action is read from "durationAction", because "action" already
                // holds "webhook".
                webhook.action = json.getString("durationAction");
                webhook.duration = json.optInt("duration", 0);
                return webhook;
            case "rekey":
                return new XmrReconfigureEvent();
            default:
                // Returning null makes deliver post nothing.
                Log2.setTag(TAG).info("Unknown XMR action %s", action);
                return null;
        }
    }
}
