/*
 * Holds named criteria values with expiry times and tests schedule criteria against them. In map
 * mode, used by the getInstance singleton, putCriterion stores entries and isActive or allActive
 * compare them with a Criteria's value and condition. Also in that mode, getExpiry reads one
 * expiry and addEngagements copies live entries into a report. A second mode keeps a
 * SparseBooleanArray of integer keys that addKey fills until beginRead locks it. Methods cast
 * store to their own mode's type, so an instance must only be used through its mode's methods.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalDateTime;

import com.google.common.base.Preconditions;
import app.criteria.CriteriaReader;
import app.reports.Report;
import uk.org.galrivio.database.Engagement;
import uk.org.galrivio.log.Log2;

public final class CriteriaManager {

    public static CriteriaManager instance;

    public Object store;

    public boolean locked;

    /**
     * Set while weather criteria are in the schedule and their values have been asked for.
     */
    public boolean weatherRequested = false;

    /**
     * Kind 4 gives the unlocked key-set mode; every other kind gives the locked map mode, where
     * addKey and beginRead throw IllegalStateException.
     */
    public CriteriaManager(int kind) {
        switch (kind) {
            case 4:
                this.store = new SparseBooleanArray();
                return;
            default:
                this.locked = true;
                this.store = new HashMap();
                return;
        }
    }

    /**
     * Synchronized so two threads cannot both create the shared instance on first use.
     */
    public static synchronized CriteriaManager getInstance() {
        CriteriaManager current = instance;
        if (current == null) {
            Log2.setTag("CriteriaManager").verbose("getInstance: creating new instance");
            instance = new CriteriaManager(0);
        }
        return instance;
    }

    public void addKey(int key) {
        Preconditions.checkState(!this.locked);
        ((SparseBooleanArray) this.store).append(key, true);
    }

    /**
     * Replaces any earlier entry for the key, so the ttl clock restarts from this call.
     */
    public void putCriterion(String key, int ttl, String value) {
        Log2.setTag("CriteriaManager").verbose("addOrReplace: setting %s with value %s, ttl: %s", key, value, ttl);
        CriteriaEntry entry = new CriteriaEntry(ttl);
        entry.value = value;
        HashMap store = (HashMap) this.store;
        store.put(key, entry);
    }

    /**
     * Locks the key set before handing it to the reader, so a second beginRead or a later addKey
     * throws IllegalStateException.
     */
    public CriteriaReader beginRead() {
        Preconditions.checkState(!this.locked);
        this.locked = true;
        return new CriteriaReader((SparseBooleanArray) this.store);
    }

    public void addEngagements(Report report) {
        Object store = (HashMap) this.store;
        for (Map.Entry<String, CriteriaEntry> entry : ((HashMap<String, CriteriaEntry>) store).entrySet()) {
            // Expired entries stay in the map but are skipped; each live one becomes a tag such as
            // CRITERIA|temp:21.
            if (!entry.getValue().isExpired()) {
                Engagement engagement = Engagement.createForTag("CRITERIA|" + entry.getKey() + ":" + entry.getValue().value, 0, 1);
                report.engagements.add(engagement);
            }
        }
    }

    /**
     * A missing key and an expired or null entry both throw, with different messages, so a
     * returned expiry is always a live one.
     */
    public LocalDateTime getExpiry(String key) throws Exception {
        HashMap store = (HashMap) this.store;
        if (!store.containsKey(key)) {
            throw new Exception("Criteria not active");
        }
        CriteriaEntry criteria = (CriteriaEntry) store.get(key);
        if (criteria == null || criteria.isExpired()) {
            throw new Exception("Criteria expired");
        }
        return criteria.expiry;
    }

    public boolean isActive(Criteria criteria) {
        String name = criteria.name;
        HashMap store = (HashMap) this.store;
        boolean containsKey = store.containsKey(name);
        String value = null;
        if (!containsKey) {
            Log2.setTag("CriteriaManager").verbose("getValue: %s, key does not exist, size %s", name, store.size());
        } else {
            CriteriaEntry entry = (CriteriaEntry) store.get(name);
            if (entry == null) {
                Log2.setTag("CriteriaManager").verbose("getValue: %s, key is null", name);
            } else if (entry.isExpired()) {
                Log2.setTag("CriteriaManager").verbose("getValue: %s, key expired", name);
            } else {
                value = entry.value;
            }
        }
        // A missing, null or expired stored value makes the criterion inactive before the
        // condition is looked at.
        if (value == null) {
            Log2.setTag("CriteriaManager").verbose("isActive: null or expired stored value for %s", criteria.name);
            return false;
        }
        if (criteria.value == null) {
            Log2.setTag("CriteriaManager").verbose("isActive: null schedule value for %s", criteria.name);
            return false;
        }
        Log2.setTag("CriteriaManager").verbose("isActive: testing %s with %s and condition %s against %s", criteria.name, criteria.value, criteria.condition, value);
        try {
            char state = 2;
            switch (criteria.condition) {
                // Text conditions test whether the schedule value contains or equals the stored
                // value. For example, stored "rain" with schedule "rain,snow" passes contains but
                // fails eq.
                case "contains":
                    return criteria.value.contains(value);
                case "eq":
                    return criteria.value.equals(value);
                case "ncontains":
                    return !criteria.value.contains(value);
                case "neq":
                    return !criteria.value.equals(value);
                // set needs only a live stored value and a non-null schedule value, both checked
                // above.
                case "set":
                    return true;
                // Numeric conditions put the stored value on the left: stored "15" with schedule
                // "10" makes gt true. When the test fails, state stays 2 and the result is false.
                case "gt":
                    if (Integer.parseInt(value) > Integer.parseInt(criteria.value)) {
                        state = 0;
                    }
                    return state == 0;
                case "gte":
                    if (Integer.parseInt(value) >= Integer.parseInt(criteria.value)) {
                        state = 0;
                    }
                    return state == 0;
                case "lt":
                    if (Integer.parseInt(value) < Integer.parseInt(criteria.value)) {
                        state = 0;
                    }
                    return state == 0;
                case "lte":
                    if (Integer.parseInt(value) <= Integer.parseInt(criteria.value)) {
                        state = 0;
                    }
                    return state == 0;
                default:
                    Log2.setTag("CriteriaManager").debug("isActive: %s, unknown condition %s", criteria.name, criteria.condition);
                    return false;
            }
        } catch (NumberFormatException e) {
            // A value that is not an integer makes a numeric condition false instead of throwing.
            Log2.setTag("CriteriaManager").debug("isActive: %s, unable to parse integer for comparison.", criteria.name);
            return false;
        }
    }

    /**
     * Returns false at the first inactive rule. A rule whose check throws is logged and the loop
     * goes on without it, and an empty list returns true.
     */
    public boolean allActive(ArrayList criteria) {
        for (int index = 0; index < criteria.size(); index++) {
            Criteria rule = (Criteria) criteria.get(index);
            try {
                if (!isActive(rule)) {
                    return false;
                }
            } catch (Exception e) {
                Log2.setTag("CriteriaManager").error("isActive: check failed for %s", rule.name);
            }
        }
        return true;
    }

    public void scheduleRefresh() {
        // Posts a DispatchRunnable with code 11 for this manager to the main thread's queue, to
        // run about one second later.
        new Handler(Looper.getMainLooper()).postDelayed(new DispatchRunnable(this, 11), 1000L);
    }

    public CriteriaManager(String store, boolean locked) {
        this.locked = locked;
        this.store = store;
    }

    public CriteriaManager() {
    }
}
