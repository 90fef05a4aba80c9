package uk.org.galrivio.log;

import com.google.common.base.Strings;

import org.joda.time.LocalDateTime;

public class Fault
{
	@y3.b_2("key")
	private String mKey;

	@y3.b_2("date")
	private LocalDateTime mDate;

	@y3.b_2("code")
	private int mCode;

	@y3.b_2("reason")
	private String mReason;

	@y3.b_2("expires")
	private LocalDateTime mExpires;

	@y3.b_2("scheduleId")
	private int mScheduleId;

	@y3.b_2("layoutId")
	private int mLayoutId;

	@y3.b_2("regionId")
	private int mRegionId;

	@y3.b_2("mediaId")
	private int mMediaId;

	@y3.b_2("widgetId")
	private int mWidgetId;

	// region Constructors
	public Fault(int code, String reason)
	{
		mDate = new LocalDateTime();
		mCode = code;
		mReason = reason;
	}

	public Fault(int code, String reason, LocalDateTime expires)
	{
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

	/**
	 * putFault stores faults under this key, so two keyless faults with the same code replace each
	 * other.
	 */
	public String getKey()
	{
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

	/**
	 * A fault with no expiry never expires.
	 */
	public boolean isExpired()
	{
		if (mExpires == null)
			return false;

		return mExpires.i(new LocalDateTime());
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
