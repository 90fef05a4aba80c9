// Stand-in for the CMS the player talks to (its SOAP service at /xmds.php and the "?what" probe) and for the licence server (/licence, which always refuses).
package cms.standin;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A plain CMS on a loopback port. Everything it answers comes from its content folder and the
 * requests; everything the player submits is kept in its output folder.
 *
 * <p>Content folder:
 * <ul>
 *   <li>{@code <layoutId>.xlf}: layouts (a {@code code} attribute on the root gives the layout code);</li>
 *   <li>any other file: media, offered under its file name; {@code *-<versionCode>.apk}: an update;</li>
 *   <li>{@code schedule.xml} (optional): the schedule; without it every layout is scheduled from the
 *       day its file was last changed, the lowest id being the default;</li>
 *   <li>{@code display.properties} (optional): settings sent at registration; {@code command.<code>=
 *       commandString|validationString} (split at the last |) and {@code tag.<name>=value} lines become commands and tags;</li>
 *   <li>{@code <layoutId>_<regionId>_<mediaId>.html} (optional): a widget page; otherwise GetResource
 *       builds the page from the widget's {@code <raw>} content and options in the layout;</li>
 *   <li>{@code data/<widgetId>.json} (optional): data widgets (GetData); {@code weather.properties}
 *       (optional): GetWeather.</li>
 * </ul>
 *
 * <p>Output folder: {@code displays.properties} (registered displays), {@code requests.log} (one line
 * per call), and {@code log/}, {@code stats/}, {@code inventory/}, {@code status/}, {@code screenshots/},
 * {@code faults/}, {@code licence/} with one file per submission.
 *
 * <p>Start: {@code java -cp <classes>:nanohttpd-2.3.1.jar cms.standin.CmsStandIn <contentFolder> [port]
 * [outputFolder] [serverKey]}, or in-process {@code new CmsStandIn(content, output, port).start()}
 * and {@code stop()}. Point the player at {@link #getAddress()}.
 */
public class CmsStandIn extends NanoHTTPD {
    public static final int PROTOCOL_VERSION = 7;
    public static final String NAMESPACE = "urn:signage-cms:xmds";
    public static final String ENVELOPE_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final List<String> RESERVED = Arrays.asList("schedule.xml", "display.properties", "weather.properties");

    public final File contentDir;
    public final File outputDir;
    /** The key displays must send; null accepts any. */
    public final String serverKey;
    /** New displays are authorised at once; when false they wait for {@link #authorise(String)}. */
    public volatile boolean autoAuthorise = true;

    public final AtomicInteger sequence = new AtomicInteger();
    public final Map<String, String[]> md5Cache = new HashMap<>();

    public CmsStandIn(File contentDir, File outputDir, int port) {
        this(contentDir, outputDir, port, null);
    }

    public CmsStandIn(File contentDir, File outputDir, int port, String serverKey) {
        super("127.0.0.1", port);
        this.contentDir = contentDir;
        this.outputDir = outputDir;
        this.serverKey = serverKey;
        outputDir.mkdirs();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: CmsStandIn <contentFolder> [port] [outputFolder] [serverKey]");
            System.exit(2);
        }
        File content = new File(args[0]).getAbsoluteFile();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        File output = args.length > 2 ? new File(args[2]) : new File(content.getParentFile(), content.getName() + "-output");
        String key = args.length > 3 ? args[3] : null;
        CmsStandIn server = new CmsStandIn(content, output.getAbsoluteFile(), port, key);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("CMS stand-in at " + server.getAddress() + ", content " + content + ", output " + server.outputDir);
    }

    public String getAddress() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    // ---- HTTP ----

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.endsWith("/xmds.php")) {
                if (session.getMethod() == Method.GET) {
                    if (session.getParms().containsKey("what")) {
                        log("what", "-");
                        return text(Response.Status.OK, PROTOCOL_VERSION + "\n");
                    }
                    return text(Response.Status.BAD_REQUEST, "POST a SOAP request or GET ?what\n");
                }
                return soap(session);
            }
            if (uri.endsWith("/licence")) {
                return licence(session);
            }
            return text(Response.Status.NOT_FOUND, "not found: " + uri + "\n");
        } catch (Exception e) {
            return text(Response.Status.INTERNAL_ERROR, "error: " + e + "\n");
        }
    }

    public static Response text(Response.Status status, String body) {
        return newFixedLengthResponse(status, "text/plain; charset=utf-8", body);
    }

    public static byte[] readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int size = length == null ? 0 : Integer.parseInt(length.trim());
        byte[] body = new byte[size];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < size) {
            int n = in.read(body, read, size - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read == size ? body : Arrays.copyOf(body, read);
    }

    /** Stands in for the licence server: every display is refused. The request is kept. */
    public Response licence(IHTTPSession session) throws IOException {
        byte[] body = readBody(session);
        String request = new String(body, StandardCharsets.UTF_8);
        save("licence", "request", "json", body);
        Matcher m = Pattern.compile("\"hardwareKey\"\\s*:\\s*\"([^\"]*)\"").matcher(request);
        String hardwareKey = m.find() ? m.group(1) : "";
        log("licence", hardwareKey);
        String answer = "{\"licensed\":false,\"state\":\"unlicensed\",\"hardwareKey\":\"" + jsonEscape(hardwareKey)
                + "\",\"message\":\"No licence is held for this display\"}";
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer);
    }

    // ---- SOAP ----

    public Response soap(IHTTPSession session) throws Exception {
        int version = PROTOCOL_VERSION;
        String v = session.getParms().get("v");
        if (v != null) {
            version = Integer.parseInt(v.trim());
        }
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(readBody(session)));
        } catch (Exception e) {
            return fault("Unreadable SOAP request: " + e.getMessage());
        }
        Element body = first(doc.getDocumentElement(), "Body");
        Element call = body == null ? null : firstChildElement(body);
        if (call == null) {
            return fault("No operation in the request");
        }
        String operation = call.getLocalName() != null ? call.getLocalName() : call.getNodeName();
        Map<String, String> params = new HashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
                params.put(name, n.getTextContent());
            }
        }
        String hardwareKey = params.getOrDefault("hardwareKey", "");
        log(operation + " v" + version, hardwareKey);
        if (serverKey != null && !serverKey.equals(params.get("serverKey"))) {
            return fault("Server key incorrect");
        }
        if (hardwareKey.isEmpty()) {
            return fault("No hardware key");
        }
        if (version < minimumVersion(operation)) {
            return fault(operation + " needs protocol " + minimumVersion(operation) + ", the client speaks " + version);
        }
        try {
            if (operation.equals("RegisterDisplay")) {
                return result(operation, registerDisplay(hardwareKey, params));
            }
            if (!isAuthorised(hardwareKey)) {
                return fault("This display is not authorised");
            }
            switch (operation) {
                case "RequiredFiles": return result(operation, requiredFiles());
                case "GetFile": return result(operation, getFile(params));
                case "Schedule": return result(operation, schedule());
                case "GetResource": return result(operation, getResource(params));
                case "SubmitLog": return result(operation, keepXml("log", hardwareKey, params.get("logXml")));
                case "SubmitStats": return result(operation, keepXml("stats", hardwareKey, params.get("statXml")));
                case "MediaInventory": return result(operation, keepXml("inventory", hardwareKey, params.get("mediaInventory")));
                case "NotifyStatus": return result(operation, keepStatus(hardwareKey, params.get("status")));
                case "SubmitScreenShot": return result(operation, keepScreenShot(hardwareKey, params.get("screenShot")));
                case "ReportFaults": return result(operation, keep("faults", hardwareKey, "json", bytes(params.get("fault"))));
                case "GetData": return result(operation, getData(params));
                case "GetWeather": return result(operation, getWeather());
                default: return fault("Unknown operation " + operation);
            }
        } catch (IllegalArgumentException e) {
            return fault(e.getMessage());
        }
    }

    public static int minimumVersion(String operation) {
        switch (operation) {
            case "NotifyStatus":
            case "SubmitScreenShot":
                return 5;
            case "GetData":
                return 6;
            case "GetWeather":
            case "ReportFaults":
                return 7;
            default:
                return 1;
        }
    }

    public static Response result(String operation, String text) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NAMESPACE + "\"><soap:Body>"
                + "<m:" + operation + "Response xmlns:m=\"" + NAMESPACE + "\"><" + operation + "Result>" + escape(text)
                + "</" + operation + "Result></m:" + operation + "Response></soap:Body></soap:Envelope>";
        return newFixedLengthResponse(Response.Status.OK, "text/xml; charset=utf-8", xml);
    }

    public static Response fault(String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE_NAMESPACE + "\"><soap:Body>"
                + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(message) + "</faultstring></soap:Fault>"
                + "</soap:Body></soap:Envelope>";
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/xml; charset=utf-8", xml);
    }

    // ---- displays ----

    public synchronized Properties displays() throws IOException {
        Properties p = new Properties();
        File f = new File(outputDir, "displays.properties");
        if (f.exists()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            }
        }
        return p;
    }

    public synchronized void saveDisplays(Properties p) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(outputDir, "displays.properties"))) {
            p.store(out, "hardwareKey = authorised|displayName|lastSeen");
        }
    }

    public synchronized boolean isAuthorised(String hardwareKey) throws IOException {
        String record = displays().getProperty(hardwareKey);
        return record != null && record.startsWith("1|");
    }

    /** Authorises a display that registered while autoAuthorise was off. */
    public synchronized void authorise(String hardwareKey) throws IOException {
        Properties p = displays();
        String record = p.getProperty(hardwareKey, "0||");
        p.setProperty(hardwareKey, "1" + record.substring(record.indexOf('|')));
        saveDisplays(p);
    }

    public String registerDisplay(String hardwareKey, Map<String, String> params) throws IOException {
        int status;
        String message;
        synchronized (this) {
            Properties p = displays();
            String record = p.getProperty(hardwareKey);
            boolean authorised;
            if (record == null) {
                authorised = autoAuthorise;
                status = authorised ? 0 : 1;
                message = authorised ? "Display is active and ready to start."
                        : "Display added and is awaiting Authorisation from an Administrator in the CMS.";
            } else {
                authorised = record.startsWith("1|");
                status = authorised ? 0 : 2;
                message = authorised ? "Display is active and ready to start."
                        : "Display is awaiting Authorisation from an Administrator in the CMS.";
            }
            p.setProperty(hardwareKey, (authorised ? "1" : "0") + "|" + params.getOrDefault("displayName", "") + "|" + now());
            saveDisplays(p);
        }
        StringBuilder xml = new StringBuilder();
        xml.append("<display status=\"").append(status).append("\" code=\"").append(status == 0 ? "READY" : status == 1 ? "ADDED" : "WAITING")
                .append("\" message=\"").append(escape(message)).append("\" date=\"").append(now()).append("\">");
        if (status == 0) {
            Properties settings = new Properties();
            File f = new File(contentDir, "display.properties");
            if (f.exists()) {
                try (InputStream in = new FileInputStream(f)) {
                    settings.load(in);
                }
            }
            StringBuilder commands = new StringBuilder("<commands>");
            StringBuilder tags = new StringBuilder("<tags>");
            for (String name : new TreeMap<String, String>((Map) settings).keySet()) {
                String value = settings.getProperty(name);
                if (name.startsWith("command.")) {
                    // split at the last |, so a command string may hold | (sharp|serial|)
                    int bar = value.lastIndexOf('|');
                    commands.append("<command code=\"").append(escape(name.substring(8))).append("\" commandString=\"")
                            .append(escape(bar < 0 ? value : value.substring(0, bar))).append("\" validationString=\"")
                            .append(escape(bar < 0 ? "" : value.substring(bar + 1))).append("\"/>");
                } else if (name.startsWith("tag.")) {
                    tags.append("<tag name=\"").append(escape(name.substring(4))).append("\" value=\"").append(escape(value)).append("\"/>");
                } else if (name.matches("[A-Za-z][A-Za-z0-9]*")) {
                    xml.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
                }
            }
            xml.append(commands).append("</commands>").append(tags).append("</tags>");
        }
        return xml.append("</display>").toString();
    }

    // ---- files ----

    /** Content files offered to displays, by file name. */
    public File[] contentFiles() {
        File[] files = contentDir.listFiles(f -> f.isFile() && !RESERVED.contains(f.getName()) && !f.getName().startsWith(".")
                && !f.getName().matches("\\d+_\\d+_.+\\.html"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    public static Integer layoutId(File file) {
        Matcher m = Pattern.compile("(\\d+)\\.xlf").matcher(file.getName());
        return m.matches() ? Integer.valueOf(m.group(1)) : null;
    }

    public static Integer apkVersion(File file) {
        Matcher m = Pattern.compile(".*?(\\d+)\\.apk").matcher(file.getName());
        return m.matches() ? Integer.valueOf(m.group(1)) : null;
    }

    public String requiredFiles() throws Exception {
        StringBuilder xml = new StringBuilder("<files>");
        for (File file : contentFiles()) {
            String type;
            String id;
            String code = "";
            if (file.getName().endsWith(".xlf")) {
                Integer layout = layoutId(file);
                if (layout == null) {
                    continue;
                }
                type = "layout";
                id = layout.toString();
                code = parse(file).getDocumentElement().getAttribute("code");
            } else if (file.getName().endsWith(".apk")) {
                Integer apk = apkVersion(file);
                if (apk == null) {
                    continue;
                }
                type = "apk";
                id = apk.toString();
            } else {
                type = "media";
                id = file.getName();
            }
            xml.append("<file type=\"").append(type).append("\" id=\"").append(escape(id)).append("\" saveAs=\"")
                    .append(escape(file.getName())).append("\" size=\"").append(file.length()).append("\" md5=\"")
                    .append(md5(file)).append('"');
            if (!code.isEmpty()) {
                xml.append(" code=\"").append(escape(code)).append('"');
            }
            xml.append("/>");
        }
        File[] data = new File(contentDir, "data").listFiles(f -> f.getName().matches("\\d+\\.json"));
        if (data != null) {
            Arrays.sort(data);
            for (File f : data) {
                xml.append("<file type=\"widget\" id=\"").append(f.getName().replace(".json", "")).append("\" updateInterval=\"5\"/>");
            }
        }
        return xml.append("</files>").toString();
    }

    public File findFile(String fileId, String fileType) {
        for (File file : contentFiles()) {
            if ("layout".equals(fileType) && fileId.equals(String.valueOf(layoutId(file)))) return file;
            if ("apk".equals(fileType) && file.getName().endsWith(".apk") && fileId.equals(String.valueOf(apkVersion(file)))) return file;
            if (!"layout".equals(fileType) && !"apk".equals(fileType) && file.getName().equals(fileId)) return file;
        }
        throw new IllegalArgumentException("No " + fileType + " file " + fileId);
    }

    public String getFile(Map<String, String> params) throws IOException {
        File file = findFile(params.getOrDefault("fileId", ""), params.getOrDefault("fileType", ""));
        long offset = params.containsKey("chunkOffset") ? Long.parseLong(params.get("chunkOffset").trim()) : 0;
        long size = params.containsKey("chunkSize") ? Long.parseLong(params.get("chunkSize").trim()) : file.length();
        if (offset < 0 || offset > file.length()) {
            throw new IllegalArgumentException("Offset " + offset + " outside " + file.getName());
        }
        int length = (int) Math.min(size, file.length() - offset);
        byte[] data = new byte[length];
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            raf.seek(offset);
            raf.readFully(data);
        }
        return Base64.getEncoder().encodeToString(data);
    }

    public String schedule() throws Exception {
        File given = new File(contentDir, "schedule.xml");
        if (given.exists()) {
            parse(given);
            return new String(readAll(given), StandardCharsets.UTF_8);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        TreeMap<Integer, File> layouts = new TreeMap<>();
        for (File file : contentFiles()) {
            Integer id = layoutId(file);
            if (id != null) {
                layouts.put(id, file);
            }
        }
        StringBuilder xml = new StringBuilder("<schedule>");
        if (!layouts.isEmpty()) {
            xml.append("<default file=\"").append(layouts.firstKey()).append("\"/>");
        }
        int scheduleId = 1;
        for (Map.Entry<Integer, File> e : layouts.entrySet()) {
            Date from = format.parse(day.format(new Date(e.getValue().lastModified())) + " 00:00:00");
            Date to = new Date(from.getTime() + 10L * 366 * 86400000L);
            xml.append("<layout file=\"").append(e.getKey()).append("\" fromdt=\"").append(format.format(from))
                    .append("\" todt=\"").append(format.format(to)).append("\" scheduleid=\"").append(scheduleId++)
                    .append("\" priority=\"0\"/>");
        }
        return xml.append("</schedule>").toString();
    }

    public String getResource(Map<String, String> params) throws Exception {
        String layoutId = params.getOrDefault("layoutId", "").trim();
        String regionId = params.getOrDefault("regionId", "").trim();
        String mediaId = params.getOrDefault("mediaId", "").trim();
        File page = new File(contentDir, layoutId + "_" + regionId + "_" + mediaId + ".html");
        if (page.isFile()) {
            return new String(readAll(page), StandardCharsets.UTF_8);
        }
        File layout = new File(contentDir, layoutId + ".xlf");
        if (!layout.isFile()) {
            throw new IllegalArgumentException("No layout " + layoutId);
        }
        NodeList regions = parse(layout).getElementsByTagName("region");
        for (int i = 0; i < regions.getLength(); i++) {
            Element region = (Element) regions.item(i);
            if (!region.getAttribute("id").equals(regionId)) {
                continue;
            }
            NodeList media = region.getElementsByTagName("media");
            for (int j = 0; j < media.getLength(); j++) {
                Element m = (Element) media.item(j);
                if (m.getAttribute("id").equals(mediaId)) {
                    return renderWidget(m);
                }
            }
        }
        throw new IllegalArgumentException("No widget " + mediaId + " in region " + regionId + " of layout " + layoutId);
    }

    /** A page from the widget's raw content, or its uri option in a frame, or its options listed. */
    public static String renderWidget(Element media) {
        StringBuilder content = new StringBuilder();
        Element raw = firstChildNamed(media, "raw");
        if (raw != null) {
            for (Node n = raw.getFirstChild(); n != null; n = n.getNextSibling()) {
                content.append(n.getTextContent());
            }
        }
        Element options = firstChildNamed(media, "options");
        if (content.toString().trim().isEmpty() && options != null) {
            Element uri = firstChildNamed(options, "uri");
            if (uri != null && !uri.getTextContent().trim().isEmpty()) {
                content.append("<iframe style=\"border:0;width:100%;height:100%\" src=\"").append(escape(uri.getTextContent().trim()))
                        .append("\"></iframe>");
            } else {
                content.append("<dl>");
                for (Node n = options.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        content.append("<dt>").append(escape(n.getNodeName())).append("</dt><dd>")
                                .append(escape(n.getTextContent())).append("</dd>");
                    }
                }
                content.append("</dl>");
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><!-- DURATION=" + media.getAttribute("duration")
                + " --><title>" + escape(media.getAttribute("type")) + "</title></head><body style=\"margin:0\">"
                + content + "</body></html>";
    }

    public String getData(Map<String, String> params) throws IOException {
        File file = new File(new File(contentDir, "data"), params.getOrDefault("widgetId", "").trim() + ".json");
        if (!file.isFile()) {
            throw new IllegalArgumentException("No data for widget " + params.get("widgetId"));
        }
        return new String(readAll(file), StandardCharsets.UTF_8);
    }

    public String getWeather() throws IOException {
        File file = new File(contentDir, "weather.properties");
        if (!file.isFile()) {
            throw new IllegalArgumentException("No weather is known here");
        }
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        StringBuilder json = new StringBuilder("{");
        for (String name : new TreeMap<String, String>((Map) p).keySet()) {
            if (json.length() > 1) json.append(',');
            json.append('"').append(jsonEscape(name)).append("\":\"").append(jsonEscape(p.getProperty(name))).append('"');
        }
        return json.append('}').toString();
    }

    // ---- submissions ----

    public String keepXml(String kind, String hardwareKey, String xml) throws IOException {
        if (xml == null) {
            throw new IllegalArgumentException("Nothing submitted");
        }
        try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes(xml)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable " + kind + ": " + e.getMessage());
        }
        return keep(kind, hardwareKey, "xml", bytes(xml));
    }

    public String keepStatus(String hardwareKey, String json) throws IOException {
        if (json == null || !json.trim().startsWith("{")) {
            throw new IllegalArgumentException("Status is not a JSON object");
        }
        keep("status", hardwareKey, "json", bytes(json));
        try (OutputStream out = new FileOutputStream(new File(new File(outputDir, "status"), "latest-" + safe(hardwareKey) + ".json"))) {
            out.write(bytes(json));
        }
        return "true";
    }

    public String keepScreenShot(String hardwareKey, String base64) throws IOException {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(base64 == null ? "" : base64.trim());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Screenshot is not base64");
        }
        if (image.length == 0) {
            throw new IllegalArgumentException("Empty screenshot");
        }
        return keep("screenshots", hardwareKey, "jpg", image);
    }

    public String keep(String kind, String hardwareKey, String extension, byte[] data) throws IOException {
        save(kind, hardwareKey, extension, data);
        return "true";
    }

    public File save(String kind, String hardwareKey, String extension, byte[] data) throws IOException {
        File dir = new File(outputDir, kind);
        dir.mkdirs();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File file = new File(dir, stamp + "-" + String.format("%05d", sequence.incrementAndGet()) + "-" + safe(hardwareKey) + "." + extension);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    public synchronized void log(String operation, String hardwareKey) {
        try (OutputStream out = new FileOutputStream(new File(outputDir, "requests.log"), true)) {
            out.write(bytes(now() + " " + operation + " " + hardwareKey + "\n"));
        } catch (IOException ignored) {
        }
    }

    // ---- helpers ----

    public synchronized String md5(File file) throws Exception {
        String key = file.getAbsolutePath();
        String[] cached = md5Cache.get(key);
        String stamp = file.lastModified() + "/" + file.length();
        if (cached != null && cached[0].equals(stamp)) {
            return cached[1];
        }
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b & 0xff));
        }
        md5Cache.put(key, new String[]{stamp, hex.toString()});
        return hex.toString();
    }

    public static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return factory.newDocumentBuilder().parse(file);
    }

    public static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    public static Element first(Element root, String localName) {
        NodeList list = root.getElementsByTagNameNS("*", localName);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    public static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) return (Element) n;
        }
        return null;
    }

    public static Element firstChildNamed(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) return (Element) n;
        }
        return null;
    }

    public static byte[] bytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (char c : value.toCharArray()) {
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

    public static String jsonEscape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }
}
