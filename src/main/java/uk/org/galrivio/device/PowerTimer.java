/*
 * Plain mutable holder for one timed power-on or power-off entry.
 */
package uk.org.galrivio.device;

public class PowerTimer
{
	public int type;
	public boolean isPowerOff;
	public int index;
	public int hour;
	public int minute;
	public int[] manualWeeks;
}
