// Stand-in for the ad exchange (not rebuilt): a loopback HTTP server on nanohttpd that answers
// AdspaceExchangeManager's campaign fetch from the creatives it is given,
// serves their files (HEAD, GET, Range) and counts impression and error hits.
package adexchange;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoopbackAdExchange extends NanoHTTPD {
    /** One creative the stand-in hands out. */
    public static final class Item {
        public final String id;
        public final String type;
        public final File file;
        public final String duration;
        public final int width;
        public final int height;

        public Item(String id, String type, File file, String duration, int width, int height) {
            this.id = id;
            this.type = type;
            this.file = file;
            this.duration = duration;
            this.width = width;
            this.height = height;
        }
    }

    public final List<Item> items = Collections.synchronizedList(new ArrayList<Item>());
    public final Map<String, AtomicInteger> impressions = new ConcurrentHashMap<>();
    public final Map<String, AtomicInteger> errors = new ConcurrentHashMap<>();
    public final Map<String, String> lastErrorCode = new ConcurrentHashMap<>();
    public final AtomicInteger campaignFetches = new AtomicInteger();
    public volatile int shareOfVoice = 60;
    public volatile int duration = 10;
    /** When set, the campaign lists each creative behind a wrapper URL. */
    public volatile boolean wrapped = false;

    /** Port 0 takes any free port; see {@link #getListeningPort()} after {@link #start()}. */
    public LoopbackAdExchange(int port) {
        super("127.0.0.1", port);
    }

    public Item add(String id, String type, File file, String duration, int width, int height) {
        Item item = new Item(id, type, file, duration, width, height);
        items.add(item);
        return item;
    }

    public String base() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** The address to store in the player's "adspaceExchangeUrl" preference. */
    public String campaignUrl() {
        return base() + "/campaign";
    }

    public int impressionCount(String id) {
        AtomicInteger count = impressions.get(id);
        return count == null ? 0 : count.get();
    }

    public int errorCount(String id) {
        AtomicInteger count = errors.get(id);
        return count == null ? 0 : count.get();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        try {
            if (uri.equals("/campaign")) {
                campaignFetches.incrementAndGet();
                JSONObject campaign = new JSONObject();
                campaign.put("shareOfVoice", shareOfVoice);
                campaign.put("duration", duration);
                JSONArray creatives = new JSONArray();
                synchronized (items) {
                    for (Item item : items) {
                        if (wrapped) {
                            JSONObject wrapper = new JSONObject();
                            wrapper.put("id", "w-" + item.id);
                            wrapper.put("wrapperUrl", base() + "/wrapper/" + item.id);
                            wrapper.put("impressionUrls", new JSONArray().put(base() + "/impression/w-" + item.id));
                            creatives.put(wrapper);
                        } else {
                            creatives.put(describe(item));
                        }
                    }
                }
                campaign.put("creatives", creatives);
                return newFixedLengthResponse(Response.Status.OK, "application/json", campaign.toString());
            }
            if (uri.startsWith("/wrapper/")) {
                Item item = find(uri.substring("/wrapper/".length()));
                if (item == null) {
                    return notFound();
                }
                return newFixedLengthResponse(Response.Status.OK, "application/json", new JSONArray().put(describe(item)).toString());
            }
            if (uri.startsWith("/impression/")) {
                count(impressions, uri.substring("/impression/".length()));
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            }
            if (uri.startsWith("/error/")) {
                String id = uri.substring("/error/".length());
                count(errors, id);
                String code = session.getParms().get("code");
                if (code != null) {
                    lastErrorCode.put(id, code);
                }
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            }
            if (uri.startsWith("/media/")) {
                Item item = find(uri.substring("/media/".length()));
                if (item == null) {
                    return notFound();
                }
                if (session.getMethod() == Method.HEAD) {
                    // nanohttpd would send the body on HEAD too: answer the length with no body.
                    Response response = newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(item.file.getName()),
                            new ByteArrayInputStream(new byte[0]), 0);
                    response.addHeader("Content-Length", String.valueOf(item.file.length()));
                    response.addHeader("Accept-Ranges", "bytes");
                    return response;
                }
                return serveFile(item.file, session.getHeaders().get("range"));
            }
        } catch (JSONException | IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
        return notFound();
    }

    private JSONObject describe(Item item) throws JSONException {
        JSONObject creative = new JSONObject();
        creative.put("id", item.id);
        creative.put("title", item.id);
        creative.put("type", item.type);
        creative.put("url", base() + "/media/" + item.id);
        creative.put("duration", item.duration);
        creative.put("width", item.width);
        creative.put("height", item.height);
        creative.put("impressionUrls", new JSONArray().put(base() + "/impression/" + item.id + "?t=[UNIX_TIMESTAMP]&d=[DURATION]"));
        creative.put("errorUrls", new JSONArray().put(base() + "/error/" + item.id + "?code=[ERRORCODE]"));
        return creative;
    }

    private Item find(String id) {
        synchronized (items) {
            for (Item item : items) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static void count(Map<String, AtomicInteger> counts, String id) {
        AtomicInteger count = counts.get(id);
        if (count == null) {
            counts.putIfAbsent(id, new AtomicInteger());
            count = counts.get(id);
        }
        count.incrementAndGet();
    }

    private static Response notFound() {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
    }

    /** Serves the whole file, or from byte N on for "Range: bytes=N-" (206). */
    private static Response serveFile(File file, String range) throws IOException {
        long length = file.length();
        String mime = getMimeTypeForFile(file.getName());
        InputStream in = new FileInputStream(file);
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            long start = Long.parseLong(range.substring(6, range.length() - 1));
            if (start >= length) {
                in.close();
                return newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            }
            long skipped = 0;
            while (skipped < start) {
                long step = in.skip(start - skipped);
                if (step <= 0) {
                    break;
                }
                skipped += step;
            }
            Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, length - start);
            response.addHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            return response;
        }
        Response response = newFixedLengthResponse(Response.Status.OK, mime, in, length);
        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }
}
