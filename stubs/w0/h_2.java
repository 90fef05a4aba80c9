// Stand-in for the media library's analytics collector: the analytics listeners of one player.
package w0;

public final class h_2 {
    public final r0.ListenerSet<b_2> j = new r0.ListenerSet<>();
}
