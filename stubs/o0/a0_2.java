// Stand-in for the media library's playback exception base class.
package o0;

public class a0_2 extends Exception {
    public a0_2(String message, Throwable cause) {
        super(message, cause);
    }
}
