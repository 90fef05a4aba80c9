package app.core;

/**
 * Implemented by the activity that hosts the password dialog; the dialog checks it on attach.
 */
public interface ActivityListener {
}
