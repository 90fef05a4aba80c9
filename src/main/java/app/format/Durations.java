package app.format;

import java.util.Locale;

import org.joda.time.ReadablePeriod;
import org.joda.time.format.PeriodFormat;
import org.joda.time.format.PeriodFormatter;

/**
 * Writes a period in English words, such as "1 hour, 2 minutes and 5 seconds", for log and report
 * messages.
 */
public final class Durations {
    private static final Durations INSTANCE = new Durations(PeriodFormat.wordBased(Locale.ENGLISH));

    public final PeriodFormatter formatter;

    public Durations(PeriodFormatter formatter) {
        this.formatter = formatter;
    }

    public static Durations get() {
        return INSTANCE;
    }

    public String format(ReadablePeriod period) {
        return formatter.print(period);
    }
}
