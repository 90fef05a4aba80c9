package shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs one command line in a shell and collects what it prints. rootRunner uses "su",
 * systemRunner the plain "sh" of the app's own user.
 */
public final class ShellRunner {
    public static final ShellRunner rootRunner = new ShellRunner("su");
    public static final ShellRunner systemRunner = new ShellRunner("sh");

    public final String shell;

    public ShellRunner(String shell) {
        this.shell = shell;
    }

    /**
     * Runs the command, adds its standard output lines to out and its standard error lines to
     * err, and returns the shell's exit code, which is that of the command.
     */
    public int execute(String command, List<String> out, List<String> err) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(shell).start();
        final List<String> errors = new ArrayList<>();
        final InputStream errorStream = process.getErrorStream();
        Thread errorReader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLines(errorStream, errors);
            }
        }, "ShellRunner-stderr");
        errorReader.start();
        try {
            OutputStream stdin = process.getOutputStream();
            stdin.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
            stdin.close();
            readLines(process.getInputStream(), out);
            int exitCode = process.waitFor();
            errorReader.join();
            synchronized (errors) {
                err.addAll(errors);
            }
            return exitCode;
        } finally {
            process.destroy();
        }
    }

    private static void readLines(InputStream stream, List<String> lines) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                synchronized (lines) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            // The shell has closed the stream.
        }
    }
}
