package uk.org.galrivio.acra;

import android.content.Context;

import app.report.CmsSender;

import org.acra.sender.ReportSenderFactory;

import y5.b_2;

public class CmsSenderFactory implements ReportSenderFactory {
    @Override
    public b_2 create(Context context, q5.b_2 config) {
        return new CmsSender(0);
    }

    @Override
    public boolean enabled(q5.b_2 config) {
        // The default answer is computed but ignored. This sender is always reported as enabled.
        ReportSenderFactory.super.enabled(config);
        return true;
    }
}
