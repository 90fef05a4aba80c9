/*
 * Starts the display manager's local web server on a free port and talks to it over HTTP and raw
 * sockets. One test covers serving files, the status endpoint and refusal of paths outside the
 * library. The other sends two POSTs on one keep-alive connection and checks the EventBus events
 * they raise. Each test sets PlayerSettings.serverPort before starting the server, and tearDown
 * stops it.
 */
package app.webserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.DisplayManager2;
import app.events.PageLoadEvent;
import app.events.WebHookDurationActionEvent;
import de.greenrobot.event.EventBus;
import app.core.FileStorage;
import uk.org.galrivio.player.Player;
import uk.org.galrivio.xmds.PlayerSettings;

/** The local server the display manager starts: library files for the widgets, and its status. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private DisplayManager2 display;

    @After
    public void tearDown() {
        // Stopping the server frees the port, so the next test can bind again.
        display.webServer.stop();
    }

    @Test
    public void libraryFilesAndStatusAreServedOnTheLocalPort() throws Exception {
        // The storage singleton and the library path are reset so the library is resolved again
        // for this test.
        FileStorage.instance = null;
        PlayerSettings.libraryPath = "";
        // Binding to port 0 gets a free port from the OS. The socket is closed before the server
        // starts, so the server can reuse that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            PlayerSettings.serverPort = socket.getLocalPort();
        }
        Player player = Robolectric.buildActivity(Player.class).get();
        display = new DisplayManager2(player);
        File page = FileStorage.getFile(player, "9_1_7.html");
        Files.write(page.toPath(), "<html>hi</html>".getBytes(StandardCharsets.UTF_8));
        // The file goes two directory levels above the library page, so it is reachable only by
        // escaping the library folder.
        Files.write(new File(page.getParentFile().getParentFile(), "secret.txt").toPath(), "no".getBytes(StandardCharsets.UTF_8));
        display.startWebServer();

        HttpURLConnection connection = open("9_1_7.html");
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/html", connection.getContentType());
        assertEquals("<html>hi</html>", read(connection.getInputStream()));
        assertEquals("OK", read(open("status").getInputStream()));
        assertEquals(404, open("missing.js").getResponseCode());
        // nothing outside the library is served
        assertEquals(404, status("GET /../secret.txt HTTP/1.0"));
        assertEquals(404, status("GET /%2e%2e/secret.txt HTTP/1.0"));
    }

    /**
     * Events collected in the order they arrive, once this test object is registered on the
     * default EventBus.
     */
    public final List<Object> events = new ArrayList<>();

    /**
     * EventBus finds these subscribers by their onEvent name and parameter type.
     */
    public void onEvent(PageLoadEvent event) { events.add(event); }

    public void onEvent(WebHookDurationActionEvent event) { events.add(event); }

    @Test
    public void postsTriggerWebhooksAndWidgetDurations() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            PlayerSettings.serverPort = socket.getLocalPort();
        }
        display = new DisplayManager2(Robolectric.buildActivity(Player.class).get());
        display.startWebServer();
        // Registration comes after the server has started and is undone in finally, so a failed
        // read does not leave this object subscribed for later tests.
        EventBus.getDefault().register(this);
        String replies;
        try (Socket socket = new Socket("localhost", PlayerSettings.serverPort)) {
            // the form body is read, so the next request on the connection stands on its own
            socket.getOutputStream().write(("POST /trigger HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: 18\r\n\r\ntrigger=hook1&id=4POST /duration/extend?id=5&duration=20 HTTP/1.1\r\n"
                    + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            replies = read(socket.getInputStream());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Splitting on the status line gives one more piece than there are matches, so length
        // minus 1 counts the 200 replies.
        assertEquals(replies, 2, replies.split("HTTP/1.1 200 OK").length - 1);
        // The trigger POST comes first on the connection, so its PageLoadEvent is expected at
        // index 0, with the form fields hook1 and 4.
        PageLoadEvent trigger = (PageLoadEvent) events.get(0);
        assertEquals("hook1", trigger.hookName);
        assertEquals(4, trigger.targetId);
        // The duration request carries its values in the path and query, extend with id=5 and
        // duration=20.
        WebHookDurationActionEvent duration = (WebHookDurationActionEvent) events.get(1);
        assertEquals("extend", duration.action);
        assertEquals(5, duration.targetId);
        assertEquals(20, duration.duration);
    }

    private static HttpURLConnection open(String path) throws IOException {
        // The path is appended directly to the local server address that PlayerSettings builds
        // from the configured port.
        return (HttpURLConnection) new URL(PlayerSettings.getLocalServerAddress() + path).openConnection();
    }

    /** A raw request, as a client that does not tidy the path would send it. */
    private static int status(String requestLine) throws IOException {
        try (Socket socket = new Socket("localhost", PlayerSettings.serverPort)) {
            socket.getOutputStream().write((requestLine + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String reply = read(socket.getInputStream());
            // A reply begins with a status line such as "HTTP/1.0 404 Not Found", so the second
            // space-separated token is the code.
            return Integer.parseInt(reply.split(" ")[1]);
        }
    }

    private static String read(InputStream in) throws IOException {
        // Wrapping the stream in try-with-resources closes it once it has been read to the end.
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
