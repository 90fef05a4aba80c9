/*
 * Receives location updates, filters each one through isBetterLocation against the last accepted
 * fix, and moves the static schedule location only when the new fix is the first, more than two
 * minutes newer, or more than 100 metres away. When the schedule location moves, the fix is sent
 * to the CMS and a CriteriaChangedEvent is posted so schedule criteria are re-evaluated. Provider
 * callbacks keep three enabled flags, and onProviderEnabled registers this object for updates from
 * that provider. locationManager is a public field set from outside, and getLastKnownLocation
 * returns null while it is unset.
 */
package app.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONObject;

import app.events.CriteriaChangedEvent;
import report.ErrorReport;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.LocationReport;
import uk.org.galrivio.xmds.XmdsReporter;
import de.greenrobot.event.EventBus;

public final class GeoManager implements LocationListener {

    private static final String TAG = "XFA:GeoManager";
    public LocationManager locationManager;
    /**
     * The three provider flags change only in onProviderEnabled and onProviderDisabled, and decide
     * which provider getLastKnownLocation asks.
     */
    public boolean gpsEnabled;
    public boolean networkEnabled;
    public boolean passiveEnabled;

    public final Context context;
    /**
     * Static, so every GeoManager instance shares the schedule location, last accepted location
     * and fix flag.
     */
    public static Location scheduleLocation = null;     // The location used for schedule criteria and geofencing
    public static Location lastAcceptedLocation = null;    // The last location we accepted

    /**
     * Set to true on the first accepted location and not reset anywhere in this class.
     */
    public static boolean hasFix;    // Do we have a fix yet? (true if we have a fix from any provider)

    public GeoManager(Context context) {
        this.context = context;
    }

    /**
     * Get the last known location.
     *
     * @return the last known location or null if the location manager is not running or no location is available
     */
    public Location getLastKnownLocation() {

        if (locationManager == null) {
            Log2.setTag(TAG).error("getLastKnownLocation: location manager not running.");
            return null;
        }

        Location location = null;

        String provider;
        // The first enabled flag wins in the order GPS, network, passive, so with GPS enabled only
        // GPS is asked, even if it has no cached fix and the network provider does.
        if (gpsEnabled) {
            provider = LocationManager.GPS_PROVIDER;
        }
        else if (networkEnabled) {
            provider = LocationManager.NETWORK_PROVIDER;
        }
        else if (passiveEnabled) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        else {      // no providers enabled
            Log2.setTag(TAG).info("getLastKnownLocation: no providers enabled.");
            return null;
        }

        // A SecurityException is logged and any other exception is ignored; both leave location
        // null.
        try {
            location = locationManager.getLastKnownLocation(provider);
        }
        catch(SecurityException e) {
            Log2.setTag(TAG).error("Security exception with %s provider", provider);
        }
        catch(Exception e) {
            // ignored, no location available
        }

        return location;
    }

    /**
     * Call XMDS with the players location, if we have one.
     */
    public void notifyLocationToCms(Location location){

        if (location == null) {
            Log2.setTag(TAG).info("notifyLocationToCms: location is null");
            return;
        }

        // Any failure while building the JSON or submitting the report is sent through
        // XmdsReporter.reportError rather than thrown to the caller.
        try {
            JSONObject params = new JSONObject();
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
            XmdsReporter.submit(new LocationReport(context, params));
        }
        catch (Exception e) {
            XmdsReporter.reportError(new ErrorReport(context, 2, TAG, e.getMessage()), true);
        }
    }

    /**
     * Decide whether a new location should replace the current best one.
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }

        Log2.setTag(TAG).info("isBetterLocation: new: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                location.getTime(), location.getLatitude(), location.getLongitude(), location.getProvider(),
                location.getAltitude(), location.getAccuracy(), location.getBearing(), location.getSpeed());

        // Any location is better than none
        if (currentBestLocation == null) {
            return true;
        }

        Log2.setTag(TAG).info("isBetterLocation: current: time=%s, lat=%s, long=%s, provider=%s, altitude=%s, accuracy=%s, bearing=%s, speed=%s",
                currentBestLocation.getTime(), currentBestLocation.getLatitude(), currentBestLocation.getLongitude(),
                currentBestLocation.getProvider(), currentBestLocation.getAltitude(), currentBestLocation.getAccuracy(),
                currentBestLocation.getBearing(), currentBestLocation.getSpeed());

        // Time differences are in milliseconds, two minutes either way counts as significant
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;

        Log2.setTag(TAG).debug("isBetterLocation: timeDelta=%s, isSignificantlyNewer=%s, isSignificantlyOlder=%s, isNewer=%s",
                timeDelta, isSignificantlyNewer, isSignificantlyOlder, isNewer);

        // More than fifteen minutes apart in either direction: always take the update
        if (Math.abs(timeDelta) > 900000L) {
            Log2.setTag(TAG).info("isBetterLocation: timeDelta exceeds max variance, accept update.");
            return true;
        }

        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is an estimated radius in metres, so a positive delta means the new fix is
        // worse; the difference is truncated to int after subtracting, e.g. 250.7 - 30.2 gives
        // 220.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = location.getProvider().equals(currentBestLocation.getProvider());

        Log2.setTag(TAG).debug("isBetterLocation: accuracyDelta=%s, isLessAccurate=%s, isMoreAccurate=%s, isSignificantlyLessAccurate=%s, isFromSameProvider=%s",
                accuracyDelta, isLessAccurate, isMoreAccurate, isSignificantlyLessAccurate, isFromSameProvider);

        // Rules run in order: better accuracy wins within two minutes either way; otherwise a
        // newer fix needs equal or better accuracy, or the same provider and no more than 200
        // metres worse. Example: 30 s newer, accuracy 50 against 40, same provider, gives true;
        // from another provider, false.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        // While lastAcceptedLocation is null, any non-null location is accepted.
        if(isBetterLocation(location, lastAcceptedLocation)) {
            Log2.setTag(TAG).info("onLocationChanged: accepting better location");

            // Take the new location for the schedule when there is none yet,
            // when it is more than two minutes newer, or when it is more than 100 metres away
            if (scheduleLocation == null ||
                    (location.getTime() - scheduleLocation.getTime()) > 120000L ||
                    location.distanceTo(scheduleLocation) > 100.0F) {

                Log2.setTag(TAG).info("onLocationChanged: taking location update for schedule");
                scheduleLocation = location;
                notifyLocationToCms(location);                        // Send only the accepted location to the CMS
                // Posted after scheduleLocation is set, so subscribers read the new location.
                EventBus.getDefault().post(new CriteriaChangedEvent());
            }
            else {
                Log2.setTag(TAG).info("onLocationChanged: keeping original schedule location");
            }

            // Updated whether or not the schedule location changed, so later fixes are compared
            // with this one.
            lastAcceptedLocation = location;
            GeoManager.hasFix = true;
        }
        else {
            Log2.setTag(TAG).info("onLocationChanged: discarding worse location");
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log2.setTag(TAG).info("onProviderDisabled: %s", provider);

        // A provider name other than these three leaves every flag unchanged.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = false;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
            networkEnabled = false;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)){
            passiveEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log2.setTag(TAG).info("onProviderEnabled: %s", provider);

        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = true;
        } else if (provider.equals(LocationManager.NETWORK_PROVIDER)){
            networkEnabled = true;
        } else if (provider.equals(LocationManager.PASSIVE_PROVIDER)){
            passiveEnabled = true;
        }

        try {
            // Asks for updates at most every 2000 ms and 45 metres from this provider, delivered
            // to onLocationChanged; updates are requested only here.
            locationManager.requestLocationUpdates(provider, 2000, 45, this);
        } catch (SecurityException e) {
            Log2.setTag(TAG).error("Security exception with %s provider", provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log2.setTag(TAG).info("onStatusChanged: %s, status: %s", provider, status);
    }
}
