// Stand-in for the root shell helper library: runs commands through a system shell with ProcessBuilder and returns what they print; there is no root here.
package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class RootShell {
    /** Commands whose output tells whether a shell works and which user it runs as. */
    public static final String[] testCommands = {"echo -BOC-", "id"};

    private RootShell() {
    }

    /**
     * Runs the commands in the given shell and returns the lines they wrote to standard output,
     * or null when the shell could not be run. A superuser shell cannot be run: this device has no
     * root, so "su" gives null as it would where su is absent.
     */
    public static List<String> run(String shell, String[] commands) {
        if (shell == null || shell.trim().split("\\s+")[0].endsWith("su")) {
            return null;
        }
        String marker = "-END-" + UUID.randomUUID() + "-";
        Process process;
        try {
            process = new ProcessBuilder(shell.trim().split("\\s+")).start();
        } catch (IOException e) {
            return null;
        }
        final InputStream errors = process.getErrorStream();
        Thread drain = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    while (errors.read(buffer) >= 0) {
                        // Standard error is not reported.
                    }
                } catch (IOException e) {
                    // The shell has gone.
                }
            }
        }, "RootShell-stderr");
        drain.setDaemon(true);
        drain.start();

        List<String> output = new ArrayList<>();
        boolean markerSeen = false;
        try {
            OutputStream in = process.getOutputStream();
            StringBuilder script = new StringBuilder();
            for (String command : commands) {
                script.append(command).append('\n');
            }
            script.append("echo ").append(marker).append('\n');
            script.append("exit\n");
            in.write(script.toString().getBytes(StandardCharsets.UTF_8));
            in.flush();
            in.close();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.equals(marker)) {
                    markerSeen = true;
                } else {
                    output.add(line);
                }
            }
            process.waitFor();
        } catch (IOException e) {
            // The shell closed early: the marker tells whether the commands ran.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            process.destroy();
        }
        return markerSeen ? output : null;
    }

    /**
     * Reads the output of testCommands: true when the shell ran them, and, when root is asked
     * for, when it ran as user 0.
     */
    public static boolean checkAvailable(List<String> output, boolean checkForRoot) {
        if (output == null) {
            return false;
        }
        boolean echoSeen = false;
        for (String line : output) {
            if (line.contains("uid=")) {
                return !checkForRoot || line.contains("uid=0");
            }
            if (line.contains("-BOC-")) {
                echoSeen = true;
            }
        }
        return echoSeen;
    }
}
