/*
 * Runs ShellCommand for shell, HTTP and intent commands, each looked up by code from
 * PlayerSettings.commands just as the player would look it up. Results are read back from
 * ShadowLog entries under the command's log tag, from a local NanoHTTPD server, or from the
 * intents Robolectric records. Tag values with spaces, an ampersand and quotes are used to check
 * how [[tag]] tokens are expanded in each context. tearDown clears the static tags and commands.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogcatLogger;
import uk.org.galrivio.log.Logger2;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.Tag;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShellCommandTest {
    private Application app;

    @After
    public void tearDown() {
        PlayerSettings.tags = null;
        PlayerSettings.commands = null;
    }

    @Before
    public void setUp() {
        // Routing logs to LogcatLogger puts them in ShadowLog, which logged() reads. The stream
        // also echoes them to stdout.
        ShadowLog.stream = System.out;
        Log2.loggers = new Logger2[]{new LogcatLogger()};
        app = RuntimeEnvironment.getApplication();
        // The values hold a space, an ampersand and double quotes, so URL and JSON escaping both
        // get exercised.
        PlayerSettings.tags = new ArrayList<>(Arrays.asList(new Tag("site", "a b&c"), new Tag("note", "say \"hi\"")));
    }

    /** Runs the command the way the player does: looked up by code, then run by ShellCommand. */
    private void runByCode(String commandString, String validation) {
        // Each call replaces the list with a single command coded c1, which takes the given
        // validation string.
        PlayerSettings.commands = new ArrayList<>(Arrays.asList(new Command("c1", commandString, validation)));
        new ShellCommand(app, 1, PlayerSettings.getCommand("c1")).run();
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("XFA:ShellCommand")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shellLineRunsOnlyWhereTheAppMayRunCommands() throws Exception {
        File out = new File(app.getCacheDir(), "out.txt");
        // The path is single-quoted so the shell redirect still works if the cache path contains
        // spaces.
        String line = "echo hello > '" + out.getAbsolutePath() + "'";
        assertTrue(new ShellCommand(app, line).requiresRoot());
        // neither root (the stand-in has none) nor system nor device owner: nothing runs
        runByCode(line, null);
        assertFalse(out.exists());
        assertTrue(logged("failed"));

        // Once the app is made device owner, the same line is allowed to run and writes the file.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setDeviceOwner(DeviceAdmin.getComponentName(app));
        runByCode(line, null);
        assertEquals("hello\n", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // a failing command line is a failed command
        ShadowLog.clear();
        // A non-zero exit status is logged as a failure.
        runByCode("exit 3", null);
        assertTrue(logged("failed"));
    }

    @Test
    public void httpCommandSendsTheExpandedRequestAndChecksTheStatus() throws Exception {
        final Map<String, String> seen = new HashMap<>();
        // The server records what it received. parseBody stores a non-form request body under the
        // "postData" key, and every reply is 201 Created.
        NanoHTTPD server = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                Map<String, String> files = new HashMap<>();
                try {
                    session.parseBody(files);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                seen.put("method", session.getMethod().name());
                seen.put("uri", session.getUri());
                seen.put("query", session.getQueryParameterString());
                seen.put("body", files.get("postData"));
                return newFixedLengthResponse(Response.Status.CREATED, "text/plain", "ok");
            }
        };
        // The server listens on port 0 so the OS picks a free port, and true starts it as a daemon
        // thread.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            // [[site]] is a tag token, while the single-bracket [NOPE] is not one and should reach
            // the server as it is.
            String url = "http://127.0.0.1:" + server.getListeningPort() + "/hook?site=[[site]]&t=[NOPE]";
            // The command has the form http|url|content type|JSON options. Here the options set
            // the method and a body that contains a tag.
            runByCode("http|" + url + "|application/json|{\"method\":\"POST\",\"body\":\"[[note]]\"}", "201");
            assertEquals("POST", seen.get("method"));
            assertEquals("/hook", seen.get("uri"));
            // tags are URL-encoded in the URL and JSON-escaped in the JSON field; unknown tokens stay
            assertEquals("site=a%20b%26c&t=[NOPE]", seen.get("query"));
            assertEquals("say \"hi\"", seen.get("body"));
            assertTrue(logged("succeeded"));

            // the validation string is the expected status code
            ShadowLog.clear();
            // The server still replies 201, which does not match the expected 200, so the command
            // is logged as failed even though the request went through.
            runByCode("http|" + url + "|text/plain|{\"method\":\"get\"}", "200");
            assertEquals("GET", seen.get("method"));
            assertTrue(logged("failed"));

            // a tag with no value fails the command before anything is sent
            seen.clear();
            // Swapping the token to [[missing]] names a tag that has no value, so the command
            // stops before sending and the server records nothing.
            runByCode("http|" + url.replace("site]]", "missing]]") + "|text/plain|{\"method\":\"get\"}", null);
            assertTrue(seen.isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void intentCommandStartsOrBroadcastsWithTypedExtras() throws Exception {
        runByCode("intent|activity|com.example.SHOW|[{\"name\":\"n\",\"type\":\"int\",\"value\":5},"
                + "{\"name\":\"s\",\"type\":\"string\",\"value\":\"[[note]]\"},{\"name\":\"a\",\"type\":\"intArray\",\"value\":[1,\"x\"]}]", null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("com.example.SHOW", started.getAction());
        assertEquals(5, started.getIntExtra("n", 0));
        assertEquals("say \"hi\"", started.getStringExtra("s"));
        assertEquals(Arrays.toString(new int[]{1, 0}), Arrays.toString(started.getIntArrayExtra("a")));
        // The intent is started from the application context, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A type other than activity sends the action as a broadcast.
        runByCode("intent|other|com.example.PING", null);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals("com.example.PING", broadcasts.get(broadcasts.size() - 1).getAction());
        // too few fields: nothing is started
        runByCode("intent|activity", null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
