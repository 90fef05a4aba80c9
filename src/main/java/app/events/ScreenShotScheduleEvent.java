package app.events;

/**
 * The screenshot interval changed: the screenshot alarm is set again or cancelled.
 */
public final class ScreenShotScheduleEvent {
}
