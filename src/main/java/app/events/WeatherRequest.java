package app.events;

/**
 * Weather criteria became active: the CMS client fetches the weather.
 */
public final class WeatherRequest {
}
