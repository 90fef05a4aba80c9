package app.panel;

/**
 * One parsed reply of the Sharp panel control server to a read or a write of a setting.
 */
public final class SharpReply {
    /** 0 when the panel accepted the request; any other value means the setting is not supported. */
    public final int status;
    /** The largest value the panel accepts for the setting. */
    public final int max;
    /** The value the panel holds now. */
    public final int value;

    public SharpReply(int status, int max, int value) {
        this.status = status;
        this.max = max;
        this.value = value;
    }
}
