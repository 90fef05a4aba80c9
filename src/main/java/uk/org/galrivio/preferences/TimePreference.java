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
    if ( calendar == null )
      return null;
    else
      return DateFormat.getTimeInstance().format(new Date(calendar.getTimeInMillis()));
  }


  @Override
  public final void onBindDialogView( View v )
	{
		super.onBindDialogView(v);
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
      calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
      calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
      calendar.set(Calendar.SECOND, 0);

      this.setSummary(getSummary());
      if (callChangeListener(calendar.getTimeInMillis()))
			{
        persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

  @Override
  public final Object onGetDefaultValue( TypedArray a, int index )
	{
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
          persistedLong = getPersistedLong( System.currentTimeMillis());
        }
        catch ( ClassCastException ignored1 )
        {
          try
          {
            persistedLong = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(this.getKey(),""+ System.currentTimeMillis()));
          }
          catch (NumberFormatException ignored2 )
          {
            persistedLong = System.currentTimeMillis();
          }
        }
        calendar.setTimeInMillis(persistedLong);
      }
      else
      {
        calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
      }
    }
    else
    {
      if (defaultValue == null)
        calendar.setTimeInMillis(System.currentTimeMillis());
      else
        calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
    }
    this.setSummary(getSummary());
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
