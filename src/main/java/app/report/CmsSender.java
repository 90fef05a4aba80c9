package app.report;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.acra.ReportField;
import org.acra.data.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import report.ErrorReport;

import uk.org.galrivio.xmds.XmdsReporter;

/**
 * ACRA's sender: a crash report becomes an error line in the CMS log. The line is queued in the
 * database through XmdsReporter (ACRA runs this in its own process, so the send waits until the
 * line is stored); the player sends the queue with its next collection.
 */
public final class CmsSender implements ReportSender {
    public static final String TAG = "Crash Report";
    /** Longest wait for the line to be stored. */
    public static final long STORE_TIMEOUT_SECONDS = 10;

    /** The kind of report sent; 0 is the crash report. */
    public final int kind;

    public CmsSender(int kind) {
        this.kind = kind;
    }

    @Override
    public void send(Context context, CrashReportData data) throws ReportSenderException {
        ErrorReport report = new ErrorReport(context, ErrorReport.LEVEL_ERROR, TAG, describe(data));
        try {
            XmdsReporter.instance.executor.submit(report).get(STORE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new ReportSenderException("Unable to queue the crash report for the CMS", e);
        }
    }

    /** The crash in one log message: application version, device, time and stack trace. */
    public static String describe(CrashReportData data) {
        StringBuilder message = new StringBuilder("Application crashed");
        append(message, " version ", data.getString(ReportField.APP_VERSION_NAME));
        append(message, " (", data.getString(ReportField.APP_VERSION_CODE), ")");
        append(message, " on Android ", data.getString(ReportField.ANDROID_VERSION));
        append(message, ", ", data.getString(ReportField.BRAND));
        append(message, " ", data.getString(ReportField.PHONE_MODEL));
        append(message, " at ", data.getString(ReportField.USER_CRASH_DATE));
        append(message, ":\n", data.getString(ReportField.STACK_TRACE));
        return message.toString();
    }

    private static void append(StringBuilder message, String before, String value) {
        append(message, before, value, "");
    }

    private static void append(StringBuilder message, String before, String value, String after) {
        if (value != null && !value.isEmpty()) {
            message.append(before).append(value).append(after);
        }
    }
}
