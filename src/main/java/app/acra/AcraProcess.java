/*
 * Builds a proxy-backed ErrorReporter once when the class loads, exposes it through two static
 * fields, and detects whether the running process is the one whose name ends in ":acra". Every
 * method called on the reporter is dispatched by Proxy to ErrorReporterHandler. The process check
 * reads the kernel's command line for the current process and needs no earlier setup.
 */
package app.acra;

import app.errorreport.TextStreamReader;
import app.errorreport.ErrorReporterHandler;
import app.errorreport.TypefaceCompat;

import kotlin.text.StringsKt;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;

import org.acra.ErrorReporter;

import kotlin.jvm.internal.Intrinsics;

public abstract class AcraProcess {
    /**
     * Static initializers run in source order, so the block below assigns this before
     * errorReporter copies it.
     */
    public static ErrorReporter reporter;

    static {
        ErrorReporterHandler handler = new ErrorReporterHandler();
        // The proxy implements only ErrorReporter and is defined in the class loader that loaded
        // TypefaceCompat.
        reporter = (ErrorReporter) Proxy.newProxyInstance(TypefaceCompat.class.getClassLoader(), new Class[]{ErrorReporter.class}, handler);
    }

    /** The same proxy under a second name. */
    public static final ErrorReporter errorReporter = reporter;

    /**
     * Reads the current process name from /proc/self/cmdline, trimmed of
     * whitespace and control characters, and checks it against ":acra".
     */
    public static final boolean isAcraProcess() {
        boolean matches = true;
        String processName = null;
        try {
            // cmdline holds NUL-separated arguments; the trim below strips a trailing NUL because
            // every char up to 32 counts as space.
            String cmdline = new TextStreamReader(new File("/proc/self/cmdline")).readText();
            int end = cmdline.length() - 1;
            int start = 0;
            int inWord = 0;
            while (start <= end) {
                int isSpace;
                if (Intrinsics.compare(cmdline.charAt(inWord == 0 ? start : end), 32) <= 0) {
                    isSpace = 1;
                } else {
                    isSpace = 0;
                }
                if (inWord == 0) {
                    if (isSpace == 0) {
                        inWord = 1;
                        continue;
                    }
                    start++;
                    continue;
                }
                if (isSpace == 0) {
                    break;
                }
                end--;
            }
            // With an empty or all-blank file, start passes end and the result is an empty string,
            // which fails the suffix check.
            processName = cmdline.subSequence(start, end + 1).toString();
        } catch (IOException ex) {}
        // An unreadable file leaves processName null and gives false; the suffix check is
        // case-sensitive.
        return processName == null || !StringsKt.endsWith(processName, ":acra", false) ? false : matches;
    }
}
