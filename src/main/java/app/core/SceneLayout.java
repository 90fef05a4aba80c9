package app.core;

import android.view.View;
import android.widget.AbsoluteLayout;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The scene around R.id.main_layout. Every layout, overlay and data connector adds its views to
 * the one root view held here, and the instance ids kept here tell the views of live layouts and
 * connectors from the orphans that a failed teardown left behind.
 */
public final class SceneLayout {
    /**
     * The root view. The same object is also reachable as {@code view} and {@code rootView}, the
     * names some callers use for it.
     */
    public final View container;
    public final View view;
    public final View rootView;

    /**
     * Instance ids of the layout shown before the current one (its views may still be stopping),
     * the current one and the prepared next one. 0 means none.
     */
    public volatile int previousInstanceId = 0;
    public volatile int currentInstanceId = 0;
    public volatile int nextInstanceId = 0;

    /**
     * Instance ids of the running overlays and data connectors. Written off the UI thread and read
     * on it, hence copy-on-write sets.
     */
    public final Set<Integer> overlayIds = new CopyOnWriteArraySet<>();
    public final Set<Integer> dataConnectorIds = new CopyOnWriteArraySet<>();

    public SceneLayout(AbsoluteLayout container) {
        this.container = container;
        this.view = container;
        this.rootView = container;
    }

    /**
     * A child is orphaned when the instance id at the start of its tag belongs to nothing live.
     * Tags are "&lt;id&gt;_dataConnector" for data connectors, and "&lt;id&gt;_stub" or
     * "&lt;id&gt;_&lt;uniqueId&gt;_&lt;type&gt;" for region stubs and widget views, where id is the
     * owning layout's instance id. A tag that does not start with a number is left alone.
     */
    public boolean isOrphan(String tag) {
        if (tag == null) {
            return false;
        }
        int separator = tag.indexOf('_');
        int id;
        try {
            id = Integer.parseInt(separator < 0 ? tag : tag.substring(0, separator));
        } catch (NumberFormatException e) {
            return false;
        }
        if (tag.endsWith("_dataConnector")) {
            return !dataConnectorIds.contains(id);
        }
        return id != previousInstanceId && id != currentInstanceId && id != nextInstanceId && !overlayIds.contains(id);
    }

    public boolean isOrphaned(String tag) {
        return isOrphan(tag);
    }
}
