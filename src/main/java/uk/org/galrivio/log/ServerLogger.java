/*
 * Sends log output to the server through XmdsReporter. WARN and above go as error reports, DEBUG
 * and INFO go as audit reports only when the player log level allows, and VERBOSE is never sent.
 */
package uk.org.galrivio.log;

import android.content.Context;
import android.util.Log;

import report.ErrorReport;

import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsReporter;

public final class ServerLogger extends Logger2
{
	public final Context context;

	public ServerLogger(Context context)
	{
		this.context = context;
	}

	@Override
	public final void log(String tag, int priority, String message)
	{
		Context context = this.context;

		// Log.WARN is 5, so warn, error and wtf (ASSERT, 7) take this path whatever the level
		// setting.
		if (priority >= Log.WARN)
		{
			XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_ERROR, tag, message), false);
			return;
		}

		// With Log.DEBUG at 3, this covers DEBUG and INFO. VERBOSE is 2 and falls through
		// unreported.
		if (priority >= Log.DEBUG && PlayerSettings.isAuditOrDebugLogLevel())
		{
			XmdsReporter.report(new ErrorReport(context, ErrorReport.LEVEL_AUDIT, tag, message), false);
		}
	}
}
