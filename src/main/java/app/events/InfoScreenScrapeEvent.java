package app.events;

/**
 * Submits the text of the status screen to the CMS.
 */
public final class InfoScreenScrapeEvent {
}
