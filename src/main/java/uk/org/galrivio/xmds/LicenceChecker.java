package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import soap.SoapService;
import uk.org.galrivio.log.Log2;

/**
 * The licence checks. The remote check asks the licence server whether this display (hardware
 * key) is licensed under the licence code the user entered (stored as "emailAddress"); the
 * server's answer is the only thing that can make the display licensed. There is no local licence:
 * the player holds no key material to verify one with.
 *
 * <p>Licence server: POST JSON {hardwareKey, licenceCode, packageName, versionCode, displayName}
 * to serverUrl (by default &lt;serverAddress&gt;/licence); answer JSON {licensed, state, message}.
 */
public final class LicenceChecker
{
    public static final String TAG = "LicenceChecker";
    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /** The licence server; null means the licence path of the CMS address. */
    public static volatile String serverUrl = null;

    public static String getServerUrl() {
        return Strings.isNullOrEmpty(serverUrl) ? PlayerSettings.serverAddress + "/licence" : serverUrl;
    }

    public static boolean checkRemote(Context context) throws Exception {
        if (Strings.isNullOrEmpty(PlayerSettings.emailAddress)) {
            throw new Exception("No licence code entered");
        }
        JSONObject request = new JSONObject();
        request.put("hardwareKey", PlayerSettings.hardwareKey);
        request.put("licenceCode", PlayerSettings.emailAddress);
        request.put("packageName", XmdsClient.getPackageName(context));
        request.put("versionCode", XmdsClient.getVersionCode(context));
        request.put("displayName", PlayerSettings.getDisplayName());
        Request post = new Request.Builder()
                .url(SoapService.secure(getServerUrl()))
                .post(RequestBody.create(request.toString(), JSON))
                .build();
        String body;
        try (Response response = XmdsClient.httpClient.newCall(post).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("Licence server answered " + response.code());
            }
            body = response.body() != null ? response.body().string() : "";
        }
        JSONObject answer = new JSONObject(body);
        XmdsClient.licenceState = answer.optString("state", "unlicensed");
        boolean licensed = answer.optBoolean("licensed", false)
                && PlayerSettings.hardwareKey.equals(answer.optString("hardwareKey", ""));
        Log2.setTag(TAG).info("checkRemote: %s, state %s, %s", licensed ? "licensed" : "not licensed",
                XmdsClient.licenceState, answer.optString("message", ""));
        return licensed;
    }

    /**
     * No local licence can be verified: the player carries no key material for it.
     */
    public static boolean checkLocal(Context context) throws Exception {
        if (Strings.isNullOrEmpty(PlayerSettings.emailAddress)) {
            throw new Exception("No licence code entered");
        }
        Log2.setTag(TAG).info("checkLocal: no local licence for this display");
        return false;
    }
}
