/*
 * Performs the display power change that screenOn and screenOff schedule, at run time rather than
 * when queued. It fetches HDMI status through the controller's current proxy and requires code 200
 * and a connected display. It calls setDisplayPower only when the display is not already in the
 * requested state. Every failure, including a service gone by run time, is logged under the
 * screenOn or screenOff label, and the task ends.
 */
package amazon.display.control;

import com.amazon.ads.ema.api.model.HdmiData;
import com.amazon.ads.ema.api.model.HdmiStatus;

import rdm.RdmServiceProxy;

import uk.org.galrivio.log.Log2;

public final class ScreenStateRunnable implements Runnable {
    // 0 turns the display on, anything else turns it off
    public final int action;
    /**
     * The service is fetched from the controller only inside run. If the proxy was cleared after
     * the ping, getService throws here and requests a rebind.
     */
    public final AmazonDisplayController controller;

    public ScreenStateRunnable(AmazonDisplayController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                AmazonDisplayController amazonDisplayController = this.controller;
                try {
                    HdmiStatus status = ((RdmServiceProxy) amazonDisplayController.getService()).getHdmiStatus();
                    boolean ok = status.code == 200;
                    HdmiData hdmiData = status.data;
                    // The || short-circuits, so data is not read when the code is not 200. A
                    // disconnected display with code 200 produces the same message, which then
                    // shows 200.
                    if (!ok || !hdmiData.connected) {
                        throw new Exception("Amazon API returned error code: " + status.code);
                    } else if (!hdmiData.power.displayOn) {
                        int powerCode = ((RdmServiceProxy) amazonDisplayController.getService()).setDisplayPower(true).code;
                        if (powerCode != 200) {
                            throw new Exception("Amazon API returned error code: " + powerCode);
                        }
                    }
                    return;
                } catch (Exception e) {
                    Log2.getLogger("Amazon").error("screenOn: e = %s", e.getMessage());
                    return;
                }
            default:
                AmazonDisplayController amazonDisplayController2 = this.controller;
                try {
                    HdmiStatus status2 = ((RdmServiceProxy) amazonDisplayController2.getService()).getHdmiStatus();
                    boolean ok2 = status2.code == 200;
                    HdmiData hdmiData2 = status2.data;
                    if (!ok2 || !hdmiData2.connected) {
                        throw new Exception("Amazon API returned error code: " + status2.code);
                    } else if (hdmiData2.power.displayOn) {
                        int powerCode = ((RdmServiceProxy) amazonDisplayController2.getService()).setDisplayPower(false).code;
                        if (powerCode != 200) {
                            throw new Exception("Amazon API returned error code: " + powerCode);
                        }
                    }
                    return;
                } catch (Exception e2) {
                    Log2.getLogger("Amazon").error("screenOff: e = %s", e2.getMessage());
                    return;
                }
        }
    }
}
