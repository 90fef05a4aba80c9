package app.net;

import android.content.Context;

import soap.SoapService;

/**
 * Checks that a CMS answers at a "?what" address. Non-zero means reachable; the value is the
 * protocol version the CMS names (1 when it names none).
 */
public final class UrlChecker {
    public static int check(Context context, String url, boolean useCache) {
        return SoapService.detectVersion(context, url, useCache);
    }
}
