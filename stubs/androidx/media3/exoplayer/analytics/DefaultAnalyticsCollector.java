// Stand-in for the media library's analytics collector: the analytics listeners of one player.
package androidx.media3.exoplayer.analytics;

import androidx.media3.common.util.ListenerSet;

public final class DefaultAnalyticsCollector {
    public final ListenerSet<AnalyticsListener> listeners = new ListenerSet<>();
}
