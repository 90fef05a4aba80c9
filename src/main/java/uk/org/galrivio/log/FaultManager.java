/*
 * Keeps a map of faults in a lazily created, process-wide instance, keyed by Fault.getKey, and
 * stores it as JSON under "faults" in the FAULTS shared preferences. load reads storage only when
 * no instance exists yet, so it must run before any other static call here reaches getInstance.
 * save writes the whole map back. Expired faults are removed lazily, when hasActiveFaults or
 * isFaultActive looks at them.
 */
package uk.org.galrivio.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.LocalDateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class FaultManager {
    public static FaultManager instance;

    public HashMap<String, Fault> faults = new HashMap<>();
    public final Gson gson;

    public FaultManager() {
        // Build the serializer with a LocalDateTime adapter registered
        LocalDateTimeAdapter dateTimeAdapter = new LocalDateTimeAdapter();
        gson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class, dateTimeAdapter).create();
    }

    /**
     * The expiry is worked out from the current time and expirySeconds when the fault is added.
     */
    public static void addExpiringFault(String key, int code, int expirySeconds, String reason)
    {
        // For example, expirySeconds 60 added at 10:00:00 expires at 10:01:00. A value of zero or
        // less makes the fault count as expired on a later check.
        Fault fault = new Fault(code, reason, new LocalDateTime().plusSeconds(expirySeconds));
        fault.setKey(key);
        putFault(fault);
    }

    public static void addFault(String key, int code, String reason)
    {
        Fault fault = new Fault(code, reason);
        fault.setKey(key);
        putFault(fault);
    }

    public static void putFault(Fault fault)
    {
        // A fault with the same key replaces the earlier one.
        getInstance().faults.put(fault.getKey(), fault);
    }

    public static void removeSystemFault()
    {
        // This removes the fault stored under key "1000": either a keyless fault with code 1000 or
        // one keyed "1000" explicitly.
        getInstance().faults.remove("1000");
    }

    public static String getFaultsText()
    {
        StringBuilder builder = new StringBuilder();
        // Expired faults are not filtered here, and HashMap order is unspecified. Each fault adds
        // one line such as "[1000] reason".
        for (Fault fault : getInstance().faults.values())
        {
            builder.append("[");
            builder.append(fault.getCode());
            builder.append("] ");
            builder.append(fault.getReason());
            builder.append("\n");
        }

        return builder.toString();
    }

    public static synchronized FaultManager getInstance() {
        if (instance == null)
            instance = new FaultManager();

        return instance;
    }

    public static boolean hasFaults() {
        return hasActiveFaults();
    }

    public static boolean hasActiveFaults()
    {
        // Expired entries are removed from the shared map as a side effect, before counting.
        getInstance().faults.entrySet().removeIf(entry -> entry.getValue().isExpired());
        return (getInstance().faults.size() > 0);
    }

    public static void load(Context context)
    {
        if (instance == null)
        {
            // The instance is assigned before reading, so if parsing throws it keeps an empty map
            // and the error is only logged.
            instance = new FaultManager();
            try
            {
                // Retrieve and read the stored faults.
                SharedPreferences faultSharedPreferences = context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE);
                String faultString = faultSharedPreferences.getString("faults", "[]");
                instance.faults = (HashMap<String, Fault>) instance.gson.fromJson(faultString, new FaultMapToken().getType());

                for (Fault fault : instance.faults.values())
                {
                    // Stored entries are normalized: code 0 becomes 1, and a null or empty reason
                    // becomes "Unknown fault".
                    if (fault.getCode() == 0)
                        fault.setCode(1);
                    if (Strings.isNullOrEmpty(fault.getReason()))
                        fault.setReason("Unknown fault");
                }
            }
            catch (Exception e)
            {
                Log2.setTag("FaultManager").error("Unable to initialise faults. e: %s", e.getMessage());
            }
        }
    }

    public static boolean isFaultActive(String key) {
        Fault fault = getInstance().faults.get(key);
        if (fault != null)
        {
            if (fault.isExpired())
            {
                // An expired fault is dropped when it is looked up, so the next call with this key
                // finds nothing.
                getInstance().faults.remove(key);
                return false;
            }

            return true;
        }

        return false;
    }

    public final void save(Context context)
    {
        SharedPreferences faultSharedPreferences = context.getSharedPreferences("FAULTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor faultEditor = faultSharedPreferences.edit();

        if (faults.size() > 0)
        {
            String str = getInstance().gson.toJson(getInstance().faults);
            faultEditor.putString("faults", str);
        }
        else
        {
            // An empty map is written as "[]", the same default that load falls back to when
            // nothing is stored.
            faultEditor.putString("faults", "[]");
        }

        // apply commits in memory at once and writes to disk in the background, without reporting
        // failure.
        faultEditor.apply();
    }
}
