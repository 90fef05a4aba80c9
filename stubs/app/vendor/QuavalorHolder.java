// Stand-in for a board vendor's SDK entry point: holds the bound device service manager; its command channel is not present here.
package app.vendor;

import android.content.Context;

import app.quavalor.QuavalorManager;

public final class QuavalorHolder {
    /** The manager that binds the vendor's device service, once create() has run. */
    public static volatile QuavalorManager connection;

    public final Context context;

    private QuavalorHolder(Context context) {
        this.context = context;
    }

    /** Binds the vendor's device service; throws when it cannot be set up. */
    public static QuavalorHolder create(Context context) {
        QuavalorManager manager = QuavalorManager.getInstance(context);
        if (manager == null) {
            throw new IllegalStateException("device service manager cannot be created");
        }
        connection = manager;
        return new QuavalorHolder(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** Sends a board command (4 screen on, 54 screen off); the board's command channel is not present here. */
    public void sendCommand(byte[] payload, int command) throws Exception {
        throw new UnsupportedOperationException("board command channel not present: command " + command);
    }
}
