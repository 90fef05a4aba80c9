/*
 * A dialog preference for picking an hour and minute, holding the choice in a GregorianCalendar
 * and storing it as an "HH:mm" string. onSetInitialValue loads the calendar from the stored value
 * or the default when the preference is set up. onCreateDialogView builds the TimePicker,
 * onBindDialogView copies the calendar into it, and onDialogClosed writes a confirmed choice back
 * and stores it. The picker field is only set by onCreateDialogView, so binding and closing rely
 * on that call having come first.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.signage.suatv.r413.local.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Time Preference widget.
 */
public class	TimePreference
	extends	DialogPreference
{
  public	TimePicker	picker          = null;
  public final GregorianCalendar	calendar;

  @Override
  public final CharSequence getSummary()
  {
    // calendar is only assigned after the superclass constructor returns, so any earlier call sees
    // null.
    if ( calendar == null )
      return null;
    else
      return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));
  }


  @Override
  public final void onBindDialogView( View v )
	{
		super.onBindDialogView(v);
    // Uses HOUR_OF_DAY, so the picker gets 0–23 whatever its display mode.
    picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
    picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}


  @Override
  public final View onCreateDialogView()
  {
    picker = new TimePicker( getContext());
    return (picker);
  }


  @Override
  public final void onDialogClosed( boolean positiveResult )
	{
		super.onDialogClosed(positiveResult);

    if (positiveResult)   // save value
		{
      // Only hour, minute and second change; the calendar keeps its date and milliseconds.
      calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
      calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
      calendar.set(Calendar.SECOND, 0);

      this.setSummary(getSummary());
      // Locale.US keeps ASCII digits, so 9:05 becomes "09:05", the form timeOf parses.
      String time = String.format(java.util.Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
      // The value is stored only if the change listener accepts it; the calendar and summary have
      // already been updated either way.
      if (callChangeListener(time))
			{
        persistString(time);
				notifyChanged();
			}
		}
	}

  @Override
  public final Object onGetDefaultValue( TypedArray a, int index )
	{
		// The XML default arrives as a string such as "08:30", later parsed by timeOf.
		return  a.getString(index);
	}

  @Override
  public final void onSetInitialValue( boolean restoreValue, Object defaultValue )
	{
    if (restoreValue)
    {
      if (defaultValue == null)
      {
        long  persistedLong;
        try
        {
          // SharedPreferences throws ClassCastException when the stored value is a string rather
          // than a long, which moves on to parsing it.
          persistedLong = getPersistedLong( System.currentTimeMillis());
        }
        catch ( ClassCastException ignored1 )
        {
          try
          {
            // A missing key yields "00:00", which is midnight today.
            persistedLong = timeOf(getPreferenceManager().getSharedPreferences().getString(this.getKey(), "00:00"));
          }
          catch (NumberFormatException ignored2 )
          {
            // An unparseable stored string falls back to the current time.
            persistedLong = System.currentTimeMillis();
          }
        }
        calendar.setTimeInMillis(persistedLong);
      }
      else
      {
        // Uses the stored string when there is one, otherwise the default; both are parsed to
        // today's date.
        calendar.setTimeInMillis(timeOf(getPersistedString((String) defaultValue)));
      }
    }
    else
    {
      if (defaultValue == null)
        calendar.setTimeInMillis(System.currentTimeMillis());
      else
        calendar.setTimeInMillis(timeOf((String) defaultValue));
    }
    this.setSummary(getSummary());
	}


  /**
   * Today's time in milliseconds at the stored "HH:mm" value, the form PlayerSettings reads.
   */
  private static long timeOf( String hoursAndMinutes )
  {
    // "7:5" gives 07:05 and "7" gives 07:00; a non-numeric hour throws NumberFormatException.
    String[] parts = hoursAndMinutes.split(":");
    GregorianCalendar time = new GregorianCalendar();
    time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
    time.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    time.set(Calendar.SECOND, 0);
    time.set(Calendar.MILLISECOND, 0);
    return time.getTimeInMillis();
  }


  /**
   * Constructor
   *
   * @param context    Activity context
   * @param attrs     XML attributes
  */
  public TimePreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

    setPositiveButtonText( R.string.prefs_set);
    setNegativeButtonText( R.string.prefs_cancel);

    // Starts at the current date and time until onSetInitialValue sets it.
    calendar = new GregorianCalendar();
	}


  /**
   * Constructor (from single argument)
   *
   * @param context Activity context
  */
  public TimePreference(Context context)
	{
		this(context, null);
	}
};
