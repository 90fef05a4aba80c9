// Stand-in for joda-time's DateTimeFormatter as an unused parameter type of the merged converter.
package format;

public class DateFormatter {
}
