// Stand-in for an Android TV's input service (the system's "tv_input" service, ITvInputManager): the device is not rebuilt;
// the host registers it under the service's name (behind a proxy of the interface), and it lists the TV's passthrough
// inputs and takes the tunes asked of it.
package tv;

import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.ITvInputClient;
import android.media.tv.TvInputInfo;
import android.os.Parcel;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers, under the interface's own method names, the calls that TvInputManager and TvView.tune make:
 * the inputs listed (one hardware passthrough input of each type given) and the sessions asked for,
 * whose inputs are kept. No session is made, so a tuned view stays empty. Other calls get the
 * interface's defaults (every input connected).
 */
public class TvInputStandIn {
    private static final ComponentName SERVICE = new ComponentName("tv.standin", "tv.standin.PassthroughInputService");

    private final List<TvInputInfo> inputs = new ArrayList<>();
    /** The inputs that sessions were asked for, in order. */
    public final List<String> tuned = new CopyOnWriteArrayList<>();

    /** types: TvInputInfo.TYPE_HDMI and the like; the inputs' ids end in HW0, HW1, ... */
    public TvInputStandIn(int... types) {
        for (int i = 0; i < types.length; i++) {
            inputs.add(input(i, types[i]));
        }
    }

    /** An input as the service hands it over binder: TvInputInfo's parcel form, with no label, icon, setup activity or HDMI device. */
    private static TvInputInfo input(int port, int type) {
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = SERVICE.getPackageName();
        service.serviceInfo.name = SERVICE.getClassName();
        service.serviceInfo.applicationInfo = new ApplicationInfo();
        service.serviceInfo.applicationInfo.packageName = SERVICE.getPackageName();
        Parcel parcel = Parcel.obtain();
        try {
            service.writeToParcel(parcel, 0);
            parcel.writeString(SERVICE.flattenToShortString() + "/HW" + port);
            parcel.writeInt(type);
            parcel.writeByte((byte) 1); // a hardware input
            TextUtils.writeToParcel(null, parcel, 0);
            parcel.writeParcelable(null, 0); // icon uri
            parcel.writeInt(0); // label resource
            parcel.writeParcelable(null, 0); // icon, standby and disconnected icons
            parcel.writeParcelable(null, 0);
            parcel.writeParcelable(null, 0);
            parcel.writeString(null); // setup activity
            parcel.writeByte((byte) 0); // can record
            parcel.writeByte((byte) 0); // can pause recording
            parcel.writeInt(0); // tuners
            parcel.writeParcelable(null, 0); // HDMI device
            parcel.writeByte((byte) 0); // behind an HDMI switch
            parcel.writeInt(0); // its position there
            parcel.writeString(null); // parent input
            parcel.writeBundle(null); // extras
            parcel.setDataPosition(0);
            return TvInputInfo.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public List<TvInputInfo> getTvInputList(int userId) {
        return new ArrayList<>(inputs);
    }

    public void createSession(ITvInputClient client, String inputId, AttributionSource tvAppAttributionSource, boolean isRecordingSession, int seq, int userId) {
        tuned.add(inputId);
    }

    @Override
    public String toString() {
        List<String> listed = new ArrayList<>();
        for (TvInputInfo input : inputs) {
            listed.add(input.getId() + " (type " + input.getType() + ")");
        }
        return "TV input service: inputs " + listed + ", sessions asked for " + tuned;
    }
}
