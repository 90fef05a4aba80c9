package app.amino;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import app.device.GenericDevice;
import app.licence.ActionRunnable;

/**
 * Device control for Amino set-top boxes, which take settings as JSON posted to the box's local
 * HTTP API. Requests run one at a time on a background thread.
 */
public final class AminoDeviceControl extends GenericDevice {
    /** The box's local API; its address is not in this project, so the loopback default is used. */
    public static final String BASE_URL = "http://127.0.0.1:8080";

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public AminoDeviceControl(Context context) {
        super(context);
    }

    @Override
    public void setMute(boolean mute) {
        executor.execute(new ActionRunnable(2, this, mute));
    }

    /**
     * Video engine 4: videos play through the box's own media SDK (VideoMedia).
     */
    @Override
    public int getDeviceClass() {
        return 4;
    }

    /**
     * Posts the JSON to the API path. Throws when the request fails or the box answers with a
     * status other than 2xx.
     */
    public void postJson(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("POST " + path + " returned " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public void destroy() {
        executor.shutdown();
        super.destroy();
    }
}
