// Stand-in for the R8-merged sink library's state holder; signal records the last signal raised.
package status;

public class SinkState {
    public static volatile int lastSignal;

    public static void signal(int code) {
        lastSignal = code;
    }
}
