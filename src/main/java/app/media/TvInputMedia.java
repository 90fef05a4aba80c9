/*
 * Shows a TV passthrough input inside a TvView placed at the widget's position. markExpired does
 * the setup: it may stretch the widget to the region layout's full size, maps the sourceId option
 * to a TvInputInfo type, looks up an input id for that type in a shared TvInfo map filled from
 * TvInputManager, records a fault when none exists, and passes whether one was found to
 * setExpired. start2 then builds and tunes the TvView with that id and adds it to the scene, while
 * stop hides, resets and removes it.
 */
package app.media;

import android.content.Context;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.view.View;
import android.widget.AbsoluteLayout;

import app.core.Region;

import app.device.DeviceUtils;

import java.util.HashMap;

import org.joda.time.LocalDateTime;

import tv.TvInfo;

import uk.org.galrivio.log.Fault;
import uk.org.galrivio.log.FaultManager;
import uk.org.galrivio.log.Log2;

public final class TvInputMedia extends MediaWidget {
    public String inputId;
    public TvView tvView;

    @Override
    public final void start2(int frame) {
        // The TvView is rebuilt on each start and tuned to the inputId that markExpired stored,
        // with a fixed channel 1 URI, then sized from the widget's left, top, width and height
        // before it joins the scene.
        tvView = new TvView(player);
        tvView.tune(inputId, Uri.parse("content://android.media.tv/channel/1"));
        tvView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, left, top));
        addToScene();

        super.start2(0);
    }

    @Override
    public final void stop() {
        if (tvView != null) {
            tvView.setVisibility(View.GONE);
            tvView.reset();
        }

        removeFromScene();
        super.stop();
    }

    @Override
    public final boolean hasContent() {
        // Nothing counts as content until isExpired2() is true; after that it depends on
        // DeviceUtils.isTelevision.
        if (!isExpired2()) return false;

        return DeviceUtils.isTelevision;
    }

    @Override
    public final View getView() {
        return tvView;
    }

    @Override
    public final boolean hasView() {
        return (tvView != null);
    }

    @Override
    public final void markExpired() {
        // If we are set to show full screen - override the size of the media
        String sFullScreen = options.getOptionOrDefault("showFullScreen", "0");
        if (sFullScreen.equals("1")) {
            Region dim = region.layout.getSize();
            left = dim.left;
            top = dim.top;
            width = dim.width;
            height = dim.height;
        }

        // Initialise
        String sourceId = options.getOptionOrDefault("sourceId", "HDMI");
        int androidSourceType;

        // Matching ignores case, and any unknown sourceId falls back to HDMI, so sourceId=VGA
        // looks up the HDMI input.
        switch (sourceId.toLowerCase()) {
            case "ops":
                androidSourceType = TvInputInfo.TYPE_OTHER;
                break;
            case "rgb":
                androidSourceType = TvInputInfo.TYPE_COMPONENT;
                break;
            case "dvi":
                androidSourceType = TvInputInfo.TYPE_DVI;
                break;
            case "dp":
                androidSourceType = TvInputInfo.TYPE_DISPLAY_PORT;
                break;
            case "hdmi":
            default:
                androidSourceType = TvInputInfo.TYPE_HDMI;
                break;
        }

        Context applicationContext = player.getApplicationContext();
        TvInfo tvInfo;
        // The shared TvInfo is created once, under the class lock, with an empty input map and the
        // application context; later widgets reuse its map.
        synchronized (TvInfo.class) {
            if (TvInfo.instance == null) {
                TvInfo created = new TvInfo('\0', 0);
                created.inputs = new HashMap<>();
                created.context = applicationContext;
                TvInfo.instance = created;
            }
            tvInfo = TvInfo.instance;
        }

        // Load the visible passthrough inputs by type, if not loaded yet
        HashMap<Integer, String> input = (HashMap<Integer, String>) tvInfo.inputs;
        // The map is filled only while empty, so on a device with no visible passthrough inputs
        // the input list is reread on every call.
        if (input.size() == 0) {
            input.clear();
            Context context = (Context) tvInfo.context;
            for (TvInputInfo info : ((TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE)).getTvInputList()) {
                if (info.isPassthroughInput() && !info.isHidden(context)) {
                    Log2.setTag("TvInfo").verbose("reloadInputs: found %s", info.getId());
                    // When several inputs share a type, the first one listed wins.
                    if (!input.containsKey(info.getType())) {
                        input.put(info.getType(), info.getId());
                    }
                }
            }
        }

        // Get the input Id
        inputId = input.getOrDefault(androidSourceType, null);

        String key = "tvsource_" + sourceId;

        // The fault is keyed tvsource_ plus the raw sourceId, so sourceId=dp gives tvsource_dp,
        // and it expires 3600 seconds from now.
        if (inputId == null) {
            int mediaId = getMediaId();
            Fault fault = new Fault(2001, sourceId + " not available on this device", new LocalDateTime().plusSeconds(3600), 0, 0, 0, 0, mediaId);
            fault.setKey(key);
            FaultManager.putFault(fault);
        }

        Log2.setTag("AndroidTVVideoIn").verbose("initialize: source set to %s", inputId);

        setExpired(inputId != null);
    }
}
