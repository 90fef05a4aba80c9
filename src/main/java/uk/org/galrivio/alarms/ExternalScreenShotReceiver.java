package uk.org.galrivio.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.greenrobot.event.EventBus;

import app.events.ScreenShotExternalEvent;

public class ExternalScreenShotReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String type = intent.getType();
        // The null check is needed because an intent may carry no MIME type.
        if (type != null && type.startsWith("image/")) {
            Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                // Handle the received image
                EventBus.getDefault().post(new ScreenShotExternalEvent(imageUri.getPath()));
            }
        }
    }
}
