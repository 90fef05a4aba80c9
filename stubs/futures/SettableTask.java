// Stand-in for guava's AbstractFuture as seen by the merged atomic-helper methods.
package futures;

public class SettableTask {
}
