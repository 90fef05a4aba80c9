package uk.org.galrivio.xmds;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import uk.org.galrivio.device.PowerTimer;

/**
 * Fixes the element type when the stored power timers JSON is read back as a list.
 */
class PowerTimerListType extends TypeToken<List<PowerTimer>> {
}
