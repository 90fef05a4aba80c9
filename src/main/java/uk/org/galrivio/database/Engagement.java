/*
 * Builds engagement records whose tag, duration and count are set at creation. A location-based
 * record appends the position to the tag, so "visit" at latitude 51.5, longitude -0.12 becomes
 * "visit:51.5,-0.12".
 */
package uk.org.galrivio.database;

import android.location.Location;

public class Engagement
{
	public String mTag;
	public int mDuration;
	public int mCount;

	public static Engagement createForTag(String tag, int duration, int count)
	{
		Engagement engagement = new Engagement();
		engagement.mTag = tag;
		engagement.mDuration = duration;
		engagement.mCount = count;
		return engagement;
	}

	public static Engagement createForLocation(Location location, String tag, int duration, int count)
	{
		Engagement engagement = new Engagement();
		engagement.mTag = tag + ":" + createLocationString(location);
		engagement.mDuration = duration;
		engagement.mCount = count;
		return engagement;
	}

	/**
	 * Latitude and longitude are joined with a comma and no space, using Java's default
	 * double-to-string form.
	 */
	public static String createLocationString(Location location)
	{
		return location.getLatitude() + "," + location.getLongitude();
	}
}
