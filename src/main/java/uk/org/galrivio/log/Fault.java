/*
 * Holds one player fault for Gson: code, reason, creation time, optional expiry and optional
 * schedule, layout, region, media and widget ids, with JSON names set by @SerializedName. The key
 * identifies the fault in FaultManager's map. The expiry decides when the fault stops counting as
 * active.
 */
package uk.org.galrivio.log;

import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import org.joda.time.LocalDateTime;

public class Fault
{
	@SerializedName("key")
	private String mKey;

	@SerializedName("date")
	private LocalDateTime mDate;

	@SerializedName("code")
	private int mCode;

	@SerializedName("reason")
	private String mReason;

	@SerializedName("expires")
	private LocalDateTime mExpires;

	@SerializedName("scheduleId")
	private int mScheduleId;

	@SerializedName("layoutId")
	private int mLayoutId;

	@SerializedName("regionId")
	private int mRegionId;

	@SerializedName("mediaId")
	private int mMediaId;

	@SerializedName("widgetId")
	private int mWidgetId;

	// region Constructors
	public Fault(int code, String reason)
	{
		// The creation time is the local clock at construction.
		mDate = new LocalDateTime();
		mCode = code;
		mReason = reason;
	}

	public Fault(int code, String reason, LocalDateTime expires)
	{
		// The id fields stay 0 with this constructor and the one above.
		mDate = new LocalDateTime();
		mCode = code;
		mReason = reason;
		mExpires = expires;
	}

	public Fault(int code, String reason, LocalDateTime expires, int scheduleId, int layoutId, int regionId, int mediaId, int widgetId)
	{
		mDate = new LocalDateTime();
		mCode = code;
		mReason = reason;
		mExpires = expires;
		mScheduleId = scheduleId;
		mLayoutId = layoutId;
		mRegionId = regionId;
		mMediaId = mediaId;
		mWidgetId = widgetId;
	}
	// endregion

	public int getCode()
	{
		return mCode;
	}

	public String getKey()
	{
		// For example, a fault with code 1000 and no key gets the key "1000", so two keyless
		// faults with the same code share one map slot.
		if (Strings.isNullOrEmpty(mKey))
		{
			// Without an explicit key the code is used as the key
			return mCode + "";
		}

		return mKey;
	}

	public String getReason()
	{
		return mReason;
	}

	public int getWidgetId()
	{
		return mWidgetId;
	}

	public boolean isExpired()
	{
		// A fault with no expiry never expires.
		if (mExpires == null)
			return false;

		// A fault counts as expired once its expiry time is strictly before the current local
		// time.
		return mExpires.isBefore(new LocalDateTime());
	}

	public void setCode(int code)
	{
		mCode = code;
	}

	public void setKey(String key)
	{
		mKey = key;
	}

	public void setReason(String reason)
	{
		mReason = reason;
	}
}
