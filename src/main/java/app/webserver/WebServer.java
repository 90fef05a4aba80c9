package app.webserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

import fi.iki.elonen.NanoHTTPD;

import app.events.PageLoadEvent;
import app.events.WebHookDurationActionEvent;
import uk.org.galrivio.log.Log2;

/**
 * The local HTTP server. It serves the files under roots (the library, where widget HTML, its
 * resources and the data connector page are stored) and answers GET /status, the probe the
 * heartbeat uses to see that the server is alive. A null host listens on every interface.
 *
 * <p>Widget pages and outside systems act on the layout with a POST, parameters in the query or
 * as a form body: {@code /trigger} with {@code trigger=<code>} (and {@code id=<widgetId>} to
 * match only that source) fires the webhook action of that trigger code; {@code
 * /duration/expire|extend|set} with {@code id=<widgetId>} (and {@code duration=<seconds>})
 * changes the duration of the widget playing.
 */
public class WebServer extends NanoHTTPD {
    public List<File> roots = new ArrayList<>();

    public WebServer(String host, int port) {
        super(host, port);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri == null || uri.isEmpty()) {
            uri = "/";
        }
        if (uri.equals("/status")) {
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
        }
        if (session.getMethod() == Method.POST) {
            try {
                session.parseBody(new HashMap<String, String>());
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "Unreadable body");
            }
            Map<String, String> parms = session.getParms();
            if (uri.equals("/trigger") && parms.get("trigger") != null) {
                EventBus.getDefault().post(new PageLoadEvent(parms.get("trigger"), number(parms.get("id"))));
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
            }
            if (uri.startsWith("/duration/") && parms.get("id") != null) {
                WebHookDurationActionEvent event = new WebHookDurationActionEvent();
                event.targetId = number(parms.get("id"));
                event.action = uri.substring("/duration/".length());
                event.duration = number(parms.get("duration"));
                EventBus.getDefault().post(event);
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "OK");
            }
        }
        if (session.getMethod() != Method.GET && session.getMethod() != Method.HEAD) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "Method not allowed");
        }
        String relative = uri.startsWith("/") ? uri.substring(1) : uri;
        for (File root : roots) {
            File file = resolve(root, relative);
            if (file != null && file.isFile()) {
                try {
                    Response response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
                    response.addHeader("Accept-Ranges", "none");
                    return response;
                } catch (IOException e) {
                    Log2.setTag("XFA:WebServer").error("serve: %s, e = %s", uri, e.getMessage());
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Unable to read file");
                }
            }
        }
        Log2.setTag("XFA:WebServer").debug("serve: %s not found", uri);
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The file for a request path under root, or null when the path leads outside root.
     */
    public static File resolve(File root, String relative) {
        try {
            File base = root.getCanonicalFile();
            File file = new File(base, relative).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
