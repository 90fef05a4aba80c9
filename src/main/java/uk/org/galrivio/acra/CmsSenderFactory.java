/*
 * ACRA sender factory that hands out a new CmsSender built with 0 on each create call.
 */
package uk.org.galrivio.acra;

import android.content.Context;

import app.report.CmsSender;

import org.acra.sender.ReportSenderFactory;

import org.acra.config.CoreConfiguration;
import org.acra.sender.ReportSender;

public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public ReportSender create(Context context, CoreConfiguration config) {
        return new CmsSender(0);
    }

    @Override
    public boolean enabled(CoreConfiguration config) {
        // The result of the default enabled check is ignored, and the factory always answers true.
        ReportSenderFactory.super.enabled(config);
        return true;
    }
}
