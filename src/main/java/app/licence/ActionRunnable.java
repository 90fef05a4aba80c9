/*
 * Runs one of three actions chosen by an integer kind, using a target object and a boolean flag.
 * Kind 0 reports the result of a code request to the configuration web page. Kinds 1 and 2 set
 * audio mute on two different display controllers and log any failure instead of throwing. The
 * caller must pass a target whose type matches the kind, because each case casts it directly.
 */
package app.licence;

import android.webkit.WebView;

import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;

import org.json.JSONObject;

import amazon.display.control.AmazonDisplayController;

import rdm.RdmServiceProxy;

import app.amino.AminoDeviceControl;

import uk.org.galrivio.log.Log2;

public final class ActionRunnable implements Runnable {
    /**
     * 0 reports to the web page, 1 mutes through the Amazon controller and 2 mutes through the
     * Amino controller; any other value makes run do nothing.
     */
    public final int kind;
    public final Object target;
    public final boolean flag;

    public ActionRunnable(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // For kind 0 the flag means the code request succeeded; for kinds 1 and 2 it is the mute
        // state wanted.
        boolean z = this.flag;
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ConfigInterface configInterface = (ConfigInterface) obj;
                WebView webView = configInterface.webView;
                if (z) {
                    // On success the page's licenceGenerateCodeResponse callback receives the
                    // userCode held by the ConfigInterface; otherwise it receives an error object.
                    webView.loadUrl("javascript:licenceGenerateCodeResponse({user_code:\"" + configInterface.userCode + "\"})");
                } else {
                    webView.loadUrl("javascript:licenceGenerateCodeResponse({error:true})");
                }
                return;
            case 1:
                AmazonDisplayController amazonDisplayController = (AmazonDisplayController) obj;
                amazonDisplayController.getClass();
                try {
                    HdmiStatus status = ((RdmServiceProxy) amazonDisplayController.getService()).getHdmiStatus();
                    if (status.code == 200) {
                        HdmiData hdmiData = status.data;
                        if (hdmiData.connected) {
                            // toggleMute flips the current state, so it is called only when the
                            // current state differs from the wanted one; muted=true with flag=true
                            // leaves it unchanged.
                            if (hdmiData.audio.muted != z) {
                                ((RdmServiceProxy) amazonDisplayController.getService()).toggleMute();
                            }
                            return;
                        }
                    }
                    // A non-200 status lands here, and so does a 200 status while HDMI is
                    // disconnected; the catch below logs both cases.
                    throw new Exception("Amazon API returned error code: " + status.code);
                } catch (Exception e) {
                    Log2.getLogger("Amazon").error("setMute: e = %s", e.getMessage());
                    return;
                }
            case 2:
                AminoDeviceControl aminoDeviceControl = (AminoDeviceControl) obj;
                aminoDeviceControl.getClass();
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("mute", z);
                    // Posts a JSON body such as {"mute":true} to the device's audio mute endpoint.
                    aminoDeviceControl.postJson("/system/audio/mute", jSONObject);
                    return;
                } catch (Exception e2) {
                    Log2.getLogger("Amino").error("setMute: %s", e2.getMessage());
                    return;
                }
        }
    }
}
