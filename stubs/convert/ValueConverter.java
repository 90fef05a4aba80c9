// Stand-in for joda-time's org.joda.time.convert.Converter (package-private in the served library).
package convert;

public interface ValueConverter {
    Class getSupportedType();
}
