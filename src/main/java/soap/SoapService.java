package soap;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.xmds.XmdsException;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsClient;

/**
 * The CMS's SOAP interface (SOAP 1.1 over HTTP POST to {@code <serverAddress>/xmds.php}).
 *
 * <p>Request: {@code <soap:Envelope><soap:Body><m:Operation xmlns:m="urn:signage-cms:xmds">} with one
 * child element per parameter (text content; binary as base64), sent with the header
 * {@code SOAPAction: "urn:signage-cms:xmds#Operation"} to {@code xmds.php?v=<protocol version>}.
 * Every request carries {@code serverKey} and {@code hardwareKey}.
 *
 * <p>Response: {@code <soap:Body><m:OperationResponse><OperationResult>text</OperationResult>}, where
 * the text is a string, a number, "true"/"false", base64 bytes or an XML document written as
 * text; or a {@code <soap:Fault>} whose {@code faultstring} becomes the XmdsException message.
 *
 * <p>A GET of {@code xmds.php?what} answers with a short text whose first number is the highest
 * protocol version the CMS speaks. Protocol 4 has RegisterDisplay, RequiredFiles, GetFile,
 * Schedule, GetResource, SubmitLog, SubmitStats and MediaInventory; 5 adds NotifyStatus and
 * SubmitScreenShot; 6 adds GetData; 7 adds GetWeather and ReportFaults. A legacy CMS (version 3 or
 * older, {@code legacy} 1) sends whole files from GetFile and takes no XMR channel.
 */
public abstract class SoapService {
    public static final String NAMESPACE = "urn:signage-cms:xmds";
    public static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final MediaType XML = MediaType.get("text/xml; charset=utf-8");

    /** The last version probed for each ?what address. */
    public static final HashMap<String, Integer> probedVersions = new HashMap<>();

    public final String url;
    public final int legacy;
    public final String serverKey;

    public SoapService(String xmdsUrl, int legacy, String serverKey) {
        this.url = xmdsUrl;
        this.legacy = legacy;
        this.serverKey = serverKey;
    }

    /** The protocol version this client speaks. */
    public abstract int getVersion();

    public boolean isLegacy() {
        return legacy == 1;
    }

    /**
     * Probes a "?what" address. Returns the version the CMS names, 1 for a server that answers
     * without naming one (an old CMS), and 0 when nothing answers. With useCache a version probed
     * before for the same address is returned without asking again.
     */
    public static int detectVersion(Context context, String url, boolean useCache) {
        if (useCache) {
            synchronized (probedVersions) {
                Integer cached = probedVersions.get(url);
                if (cached != null && cached > 0) {
                    return cached;
                }
            }
        }
        int version = 0;
        try {
            Request request = new Request.Builder().url(secure(url)).get().build();
            try (Response response = XmdsClient.httpClient.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    String body = response.body() != null ? response.body().string() : "";
                    Matcher m = Pattern.compile("(\\d+)").matcher(body);
                    version = m.find() ? Integer.parseInt(m.group(1)) : 1;
                    if (version <= 0) {
                        version = 1;
                    }
                } else {
                    Log2.setTag("XMDS").debug("detectVersion: %s answered %s", url, response.code());
                }
            }
        } catch (Exception e) {
            Log2.setTag("XMDS").debug("detectVersion: %s not reachable, e = %s", url, e.getMessage());
        }
        synchronized (probedVersions) {
            probedVersions.put(url, version);
        }
        return version;
    }

    /** With forceHttps set, an http address is called over https. */
    public static String secure(String address) {
        if (PlayerSettings.forceHttps && address != null && address.startsWith("http://")) {
            return "https://" + address.substring("http://".length());
        }
        return address;
    }

    public boolean supports(String operation) {
        switch (operation) {
            case "NotifyStatus":
            case "SubmitScreenShot":
                return getVersion() >= 5;
            case "GetData":
                return getVersion() >= 6;
            case "GetWeather":
            case "ReportFaults":
                return getVersion() >= 7;
            default:
                return true;
        }
    }

    /**
     * Sends one operation. params are name/value pairs; a null value leaves the parameter out.
     * Returns the text of the OperationResult element.
     */
    public String call(String operation, String... params) throws XmdsException {
        if (!supports(operation)) {
            throw new XmdsException(operation + " is not available with CMS protocol " + getVersion());
        }
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NAMESPACE).append("\">")
                .append("<soap:Body><m:").append(operation).append(" xmlns:m=\"").append(NAMESPACE).append("\">");
        appendParam(body, "serverKey", serverKey);
        for (int i = 0; i + 1 < params.length; i += 2) {
            appendParam(body, params[i], params[i + 1]);
        }
        body.append("</m:").append(operation).append("></soap:Body></soap:Envelope>");

        byte[] answer;
        int code;
        try {
            String address = secure(url) + (url.contains("?") ? "&" : "?") + "v=" + getVersion();
            Request request = new Request.Builder()
                    .url(address)
                    .header("SOAPAction", "\"" + NAMESPACE + "#" + operation + "\"")
                    .post(RequestBody.create(body.toString(), XML))
                    .build();
            try (Response response = XmdsClient.httpClient.newCall(request).execute()) {
                code = response.code();
                answer = response.body() != null ? response.body().bytes() : new byte[0];
            }
        } catch (Exception e) {
            throw new XmdsException(operation + ": unable to reach the CMS, " + e.getMessage(), e);
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer));
        } catch (Exception e) {
            throw new XmdsException(operation + ": unreadable answer (HTTP " + code + "), " + e.getMessage(), e);
        }
        Element fault = firstElement(doc.getDocumentElement(), "Fault");
        if (fault != null) {
            Element faultString = firstElement(fault, "faultstring");
            throw new XmdsException(faultString != null ? faultString.getTextContent() : operation + ": SOAP fault");
        }
        Element result = firstElement(doc.getDocumentElement(), operation + "Result");
        if (result == null) {
            throw new XmdsException(operation + ": no result in the answer (HTTP " + code + ")");
        }
        return result.getTextContent();
    }

    public static void appendParam(StringBuilder body, String name, String value) {
        if (value == null) {
            return;
        }
        body.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The first descendant element with this local name, in any namespace. */
    public static Element firstElement(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        if (list.getLength() > 0) {
            return (Element) list.item(0);
        }
        list = root.getElementsByTagName(localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** Parses an XML document sent as text in a result. */
    public static Element parseDocument(String xml) throws XmdsException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            return factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        } catch (Exception e) {
            throw new XmdsException("Unreadable document from the CMS: " + e.getMessage(), e);
        }
    }

    public static boolean isTrue(String result) {
        return "true".equalsIgnoreCase(result.trim()) || "1".equals(result.trim());
    }

    // ---- operations ----

    /** Returns the {@code <display>} document: status, message, settings, commands and tags. */
    public Element registerDisplay(String hardwareKey, String displayName, String clientType, String clientVersion,
                                   int clientCode, String operatingSystem, String macAddress, String xmrChannel) throws XmdsException {
        String xml = call("RegisterDisplay",
                "hardwareKey", hardwareKey,
                "displayName", displayName,
                "clientType", clientType,
                "clientVersion", clientVersion,
                "clientCode", Integer.toString(clientCode),
                "operatingSystem", operatingSystem,
                "macAddress", macAddress,
                "xmrChannel", isLegacy() ? null : xmrChannel);
        return parseDocument(xml);
    }

    /** Returns the {@code <files>} document listing every file the display needs. */
    public Element requiredFiles(String hardwareKey) throws XmdsException {
        return parseDocument(call("RequiredFiles", "hardwareKey", hardwareKey));
    }

    /** One chunk of a file; a legacy CMS always sends the whole file. */
    public byte[] getFile(String hardwareKey, String fileId, String fileType, long offset, long size) throws XmdsException {
        String data = isLegacy()
                ? call("GetFile", "hardwareKey", hardwareKey, "fileId", fileId, "fileType", fileType)
                : call("GetFile", "hardwareKey", hardwareKey, "fileId", fileId, "fileType", fileType,
                        "chunkOffset", Long.toString(offset), "chunkSize", Long.toString(size));
        try {
            return Base64.decode(data.trim(), Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new XmdsException("GetFile: bad base64 for " + fileId, e);
        }
    }

    /** The schedule document as text, saved as schedule.xml. */
    public String schedule(String hardwareKey) throws XmdsException {
        String xml = call("Schedule", "hardwareKey", hardwareKey);
        parseDocument(xml);
        return xml;
    }

    /** The HTML of one widget. */
    public String getResource(String hardwareKey, int layoutId, int regionId, String mediaId) throws XmdsException {
        return call("GetResource", "hardwareKey", hardwareKey,
                "layoutId", Integer.toString(layoutId), "regionId", Integer.toString(regionId), "mediaId", mediaId);
    }

    public boolean submitLog(String hardwareKey, String logXml) throws XmdsException {
        return isTrue(call("SubmitLog", "hardwareKey", hardwareKey, "logXml", logXml));
    }

    public boolean submitStats(String hardwareKey, String statXml) throws XmdsException {
        return isTrue(call("SubmitStats", "hardwareKey", hardwareKey, "statXml", statXml));
    }

    public boolean mediaInventory(String hardwareKey, String inventoryXml) throws XmdsException {
        return isTrue(call("MediaInventory", "hardwareKey", hardwareKey, "mediaInventory", inventoryXml));
    }

    public boolean notifyStatus(String hardwareKey, String statusJson) throws XmdsException {
        return isTrue(call("NotifyStatus", "hardwareKey", hardwareKey, "status", statusJson));
    }

    public boolean submitScreenShot(String hardwareKey, byte[] jpeg) throws XmdsException {
        return isTrue(call("SubmitScreenShot", "hardwareKey", hardwareKey,
                "screenShot", Base64.encodeToString(jpeg, Base64.NO_WRAP)));
    }

    /** The data of one data widget, as JSON text. */
    public String getData(String hardwareKey, int widgetId) throws XmdsException {
        return call("GetData", "hardwareKey", hardwareKey, "widgetId", Integer.toString(widgetId));
    }

    /** The weather at the display, as a JSON object of criteria names to values. */
    public String getWeather(String hardwareKey) throws XmdsException {
        return call("GetWeather", "hardwareKey", hardwareKey);
    }

    public boolean reportFaults(String hardwareKey, String faultsJson) throws XmdsException {
        return isTrue(call("ReportFaults", "hardwareKey", hardwareKey, "fault", faultsJson));
    }
}
