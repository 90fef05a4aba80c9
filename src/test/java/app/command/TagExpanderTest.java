package app.command;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.GeoManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TagExpanderTest {
    private static final DateTimeZone ZONE = DateTimeZone.forID("Europe/London");
    private final DateTimeZone before = DateTimeZone.getDefault();

    @After
    public void tearDown() {
        DateTimeZone.setDefault(before);
        GeoManager.hasFix = false;
    }

    private static long seconds(int year, int month, int day, int hour, int minute) {
        return new DateTime(year, month, day, hour, minute, ZONE).getMillis() / 1000L;
    }

    @Test
    public void epochTokensCountFromNowAndClockTimesComeNext() throws Exception {
        DateTimeZone.setDefault(ZONE);
        long now = new DateTime(2026, 3, 10, 10, 30, 15, 500, ZONE).getMillis();
        assertEquals("t=" + (now / 1000 + 1800) + "&u=" + (now / 1000 - 60) + "&ms=" + now,
                TagExpander.expand(0, "t=[EPOCH+1800]&u=[EPOCH-60]&ms=[UNIX_TIMESTAMP]", now));
        // a clock time later today is today, an earlier or equal one is tomorrow
        assertEquals(String.valueOf(seconds(2026, 3, 10, 11, 0)), TagExpander.expand(0, "[EPOCH@11:00]", now));
        assertEquals(String.valueOf(seconds(2026, 3, 11, 9, 0)), TagExpander.expand(0, "[EPOCH@09:00]", now));
        // a clock time that does not exist on the day (the spring change at 01:00) gives the change itself
        long beforeChange = new DateTime(2026, 3, 29, 0, 10, ZONE).getMillis();
        assertEquals(String.valueOf(seconds(2026, 3, 29, 2, 0)), TagExpander.expand(0, "[EPOCH@01:30]", beforeChange));
        // bad or unknown tokens stay as written; suffixes belong to EPOCH alone
        assertEquals("[EPOCH@24:00][NOW][UNIX_TIMESTAMP+5]", TagExpander.expand(0, "[EPOCH@24:00][NOW][UNIX_TIMESTAMP+5]", now));
        // without a location fix the position is empty
        assertEquals("lat=&lng=", TagExpander.expand(0, "lat=[LAT]&lng=[LNG]", now));
    }
}
