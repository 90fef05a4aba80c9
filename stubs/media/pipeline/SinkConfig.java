// Stand-in for the R8-merged sink library's shared configuration (the last sink sets the mode).
package media.pipeline;

public final class SinkConfig {
    public static int mode;

    private SinkConfig() {
    }
}
