/*
 * Drives panel commands end to end. Each test sets the reported manufacturer and opens a loopback
 * listener, either through serve() or with a SharpPanel. run() then installs one command string
 * under the code "c" and executes it through ShellCommand on a worker thread. Success is read from
 * the ShellCommand log tag, which is why run() clears ShadowLog first. The listener thread stores
 * each request in received, so tests compare the exact bytes sent. tearDown closes the socket and
 * destroys any device control so nothing carries into the next test.
 */
package app.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import app.device.DeviceControl;
import app.device.DeviceUtils;

import panel.SharpPanel;

import shell.ShellCommand;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.log.LogcatLogger;
import uk.org.galrivio.log.Logger2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * Panel commands as the player runs them (by code, through ShellCommand, on a worker thread),
 * each answered by a small server on the panel's loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VendorCommandTest {
    private Application app;
    /**
     * Closed in tearDown, which makes the blocked accept() throw so the serving thread can leave
     * its loop.
     */
    private ServerSocket server;
    /**
     * The serving thread writes this list and the test thread reads it, hence the synchronized
     * wrapper; each entry is one request, in arrival order.
     */
    private final List<byte[]> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Prints captured log output to standard out so a failed run can be read in the test
        // output.
        ShadowLog.stream = System.out;
        // Routes the player's logging through a LogcatLogger, whose entries logged() later finds
        // through ShadowLog.
        Log2.loggers = new Logger2[]{new LogcatLogger()};
        app = RuntimeEnvironment.getApplication();
        // Cleared so each test gets a device control for the manufacturer it sets, not one kept
        // from another test.
        DeviceUtils.deviceControl = null;
    }

    @After
    public void tearDown() throws IOException {
        // Closing the listener ends the serving thread: accept() throws, the IOException is
        // swallowed and the isClosed() check stops the loop.
        if (server != null) {
            server.close();
        }
        if (DeviceUtils.deviceControl != null) {
            DeviceUtils.deviceControl.destroy();
        }
        DeviceUtils.deviceControl = null;
        // Removes the single command that run() installed.
        PlayerSettings.commands = null;
    }

    /** Answers each connection on the loopback port with one reply to one complete request. */
    private void serve(int port, Predicate<byte[]> complete, Function<byte[], byte[]> answer) throws IOException {
        server = new ServerSocket();
        // Reuse lets a later test bind the same fixed port right after this one closes it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        final ServerSocket listening = server;
        Thread thread = new Thread(() -> {
            while (!listening.isClosed()) {
                try (Socket socket = listening.accept()) {
                    InputStream in = socket.getInputStream();
                    ByteArrayOutputStream request = new ByteArrayOutputStream();
                    int b;
                    // The predicate is checked before every read, so the loop stops as soon as the
                    // request is complete and does not block on bytes the client will never send;
                    // end of stream also ends it.
                    while (!complete.test(request.toByteArray()) && (b = in.read()) >= 0) {
                        request.write(b);
                    }
                    // The request is recorded even when the answer is null, so a test can see what
                    // was sent to a listener that stays silent.
                    received.add(request.toByteArray());
                    byte[] reply = answer.apply(request.toByteArray());
                    // A null answer sends nothing, and the socket closes at the end of the try
                    // block either way.
                    if (reply != null) {
                        socket.getOutputStream().write(reply);
                    }
                } catch (IOException e) {
                    // closed by the test
                }
            }
        });
        // As a daemon, the serving thread does not keep the JVM running after the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    /** Looks the command up by code and runs it on a worker thread, as the player does; true when logged as succeeded. */
    private boolean run(String commandString) throws InterruptedException {
        // Cleared so logged() sees only this run's messages, not a success left by an earlier
        // command.
        ShadowLog.clear();
        PlayerSettings.commands = new ArrayList<>(Arrays.asList(new Command("c", commandString, null)));
        Thread worker = new Thread(new ShellCommand(app, 1, PlayerSettings.getCommand("c")));
        worker.start();
        // Waits at most 20 s, and the log is checked whether or not the worker has finished by
        // then.
        worker.join(20000);
        return logged("XFA:ShellCommand", "succeeded");
    }

    private static boolean logged(String tag, String text) {
        // Matches on a substring of each message logged under the tag since the last
        // ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the XOR of all given bytes. For example, sicp(5, 1, 0, 6) computes 5^1=4, 4^0=4,
     * 4^6=2, giving the frame {5, 1, 0, 6, 2}.
     */
    private static byte[] sicp(int... bytes) {
        byte[] frame = new byte[bytes.length + 1];
        byte sum = 0;
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
            sum ^= frame[i];
        }
        frame[bytes.length] = sum;
        return frame;
    }

    @Test
    public void wifiCommandJoinsWithTheNewestClientCertificate() throws Exception {
        File dir = app.getFilesDir();
        // The resource goes into 12.p12 and three junk bytes into 3.p12, so a successful run shows
        // the command read 12.p12.
        try (InputStream in = getClass().getResourceAsStream("wifi-client.p12")) {
            Files.copy(in, new File(dir, "12.p12").toPath());
        }
        Files.write(new File(dir, "3.p12").toPath(), new byte[]{1, 2, 3});
        // After "wifi" the fields are SSID, certificate type, identity, password and domain
        // suffix, as the assertions below match them.
        assertTrue(run("wifi|office|p12|player|secret|corp.example"));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration network = wifi.getConfiguredNetworks().get(0);
        // The SSID is stored wrapped in double quotes.
        assertEquals("\"office\"", network.SSID);
        assertEquals("player", network.enterpriseConfig.getIdentity());
        assertEquals("corp.example", network.enterpriseConfig.getDomainSuffixMatch());
        // the last certificate of the chain is the CA
        assertEquals("CN=Test CA", network.enterpriseConfig.getCaCertificate().getSubjectX500Principal().getName());
        // a wrong password, an identity not in the store, another certificate type or too few fields fail
        assertFalse(run("wifi|office|p12|player|wrong"));
        assertFalse(run("wifi|office|p12|someone|secret"));
        assertFalse(run("wifi|office|pem|player|secret"));
        assertFalse(run("wifi|office|p12"));
        // None of the failed runs added a network, so only the first one is configured.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void philipsCommandsSendSicpFramesAndNeedEveryAck() throws Exception {
        ShadowBuild.setManufacturer("TPV");
        final AtomicBoolean nackMute = new AtomicBoolean();
        // A request is complete once its length reaches the value of its first byte, so a frame
        // starting with 6 is read as six bytes. Every reply is a sicp frame ending in data byte
        // 0x06. The exception is when nackMute is set and the request's fourth byte is 0x47, the
        // byte the mute-on frame carries; that request gets 0x15 instead.
        serve(5000, r -> r.length > 0 && r.length >= (r[0] & 0xFF),
                r -> sicp(5, 1, 0, nackMute.get() && r[3] == 0x47 ? 0x15 : 0x06));
        assertTrue(run("tpv|backlightoff"));
        // backlight off, then mute on, each a whole frame with its checksum
        assertArrayEquals(sicp(6, 1, 0, 0x70, 0x00), received.get(0));
        assertArrayEquals(sicp(6, 1, 0, 0x47, 0x01), received.get(1));
        received.clear();
        assertTrue(run("tpv_led|green"));
        // Only the fourth byte is checked, and received holds just this run's frames after the
        // clear above.
        assertEquals(0xF3, received.get(0)[3] & 0xFF);
        // one refused frame fails the command, though every frame is still sent
        nackMute.set(true);
        received.clear();
        // backlighton sends two frames here, and the one carrying 0x47 is answered with 0x15, so
        // the run fails while both frames still arrive.
        assertFalse(run("philips|backlighton"));
        assertEquals(2, received.size());
        received.clear();
        // An unknown action fails before any frame is sent.
        assertFalse(run("philips|dance"));
        assertTrue(received.isEmpty());

        // the device control for the panel turns the screen off the same way
        nackMute.set(false);
        // The frame may reach the listener after screenOff() returns, so the test polls for up to
        // 100 × 50 ms = 5 s.
        DeviceUtils.getDeviceControl(app).screenOff();
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(sicp(6, 1, 0, 0x18, 0x01), received.get(0));

        // With a manufacturer name the command does not accept, nothing is sent and the run fails.
        ShadowBuild.setManufacturer("unknown");
        received.clear();
        assertFalse(run("tpv|mute"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void sharpCommandsReadThenWriteSettingsOverThePanelProtocol() throws Exception {
        ShadowBuild.setManufacturer("Sharp");
        // no panel answers: the command fails, and the panel is not asked again at once
        assertFalse(run("sharp|volume|20"));
        try (SharpPanel panel = new SharpPanel("SN12", "PN-1")) {
            panel.start(7142);
            // The panel now listens on 7142, yet this run still fails and told stays empty,
            // because the earlier failure keeps the command from asking again until the clock
            // moves on.
            assertFalse(run("sharp|volume|20"));
            assertTrue(panel.told.isEmpty());
            // later it is probed again
            ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
            assertTrue(run("sharp|volume|20"));
            // The panel setting keyed 0x62 now holds the requested 20.
            assertEquals(Integer.valueOf(20), panel.settings.get(0x62));
            // the value is read first and only written when it differs
            panel.told.clear();
            assertTrue(run("sharp|volume|20"));
            // One entry in told is the read; because 20 was already set, no write followed it.
            assertEquals(1, panel.told.size());

            assertTrue(run("sharp|input|hdmi2"));
            assertEquals(Integer.valueOf(18), panel.settings.get(0x60));
            assertTrue(run("sharp|power|off"));
            assertEquals(4, panel.power);
            assertTrue(run("sharp|serial"));
            // The serial number the panel was created with, SN12, must appear in a ShellCommand
            // log message.
            assertTrue(logged("XFA:ShellCommand", "SN12"));
            assertTrue(run("sharp|powerstate"));
            // powerstate logs the state after "succeeded", here off from the previous command.
            assertTrue(logged("XFA:ShellCommand", "succeeded off"));

            // display settings from the CMS reach the panel the same way, through its device control
            final DeviceControl device = DeviceUtils.getDeviceControl(app);
            // The backlight value should land in the setting keyed 16, which is checked only after
            // the read below has returned.
            device.setBacklight(30);
            final String[] input = new String[1];
            // getInputSource() runs on its own thread, joined for up to 10 s, and must report the
            // hdmi2 set by the input command above.
            Thread reader = new Thread(() -> input[0] = device.getInputSource());
            reader.start();
            reader.join(10000);
            assertEquals("hdmi2", input[0]);
            assertEquals(Integer.valueOf(30), panel.settings.get(16));
        }
    }

    @Test
    public void sonyCommandsAndSerialUseSimpleIpControl() throws Exception {
        ShadowBuild.setManufacturer("Sony");
        final AtomicReference<String> mac = new AtomicReference<>("0011223344AA");
        // A request is complete at 24 bytes. One starting with *SEMADR is answered with *SAMADR,
        // the current mac value and four '#'. Any other request is answered with *SA, its
        // characters 3 to 6 and sixteen zeros, so *SCPOWR gets *SAPOWR0000000000000000.
        serve(20060, r -> r.length >= 24, r -> {
            String request = new String(r, StandardCharsets.US_ASCII);
            String reply = request.startsWith("*SEMADR") ? "*SAMADR" + mac.get() + "####\n" : "*SA" + request.substring(3, 7) + "0000000000000000\n";
            return reply.getBytes(StandardCharsets.US_ASCII);
        });
        assertTrue(run("sony|macaddress|wlan0"));
        // The interface name is padded with '#' to 24 bytes: 7 for *SEMADR, 5 for wlan0, 11
        // padding bytes and the newline.
        assertEquals("*SEMADRwlan0###########\n", new String(received.get(0), StandardCharsets.US_ASCII));
        // The twelve hex digits from the reply are logged as colon-separated pairs.
        assertTrue(logged("XFA:ShellCommand", "00:11:22:33:44:AA"));
        assertTrue(run("sony|screenoff"));
        assertEquals("*SCPOWR0000000000000000\n", new String(received.get(1), StandardCharsets.US_ASCII));

        // the panel's MAC address is the hardware key, read off the main thread
        final String[] serial = new String[1];
        // getSerialNumber() runs on its own thread, joined for up to 10 s, and yields the MAC in
        // the same colon form.
        Thread reader = new Thread(() -> serial[0] = DeviceUtils.getDeviceControl(app).getSerialNumber());
        reader.start();
        reader.join(10000);
        assertEquals("00:11:22:33:44:AA", serial[0]);

        // an unset address (all F) is no address
        mac.set("FFFFFFFFFFFF");
        assertFalse(run("sony|macaddress"));
        assertFalse(run("sony|reboot"));
    }
}
