// Stand-in for Kotlin's kotlin.jvm.internal.markers.KMappedMarker.
package markers;

public interface MapMarker {
}
