package uk.org.galrivio.xmds;

import android.content.Context;

/**
 * The display's licence state as the layouts see it: 3 means not licensed (the splash layout then
 * carries the "not licenced" band). Same values as XmdsClient.getDisplayState.
 */
public final class LicenceCheck
{
    public static final int NOT_LICENSED = 3;

    public static int getState(Context context) {
        return XmdsClient.getDisplayState(context);
    }
}
