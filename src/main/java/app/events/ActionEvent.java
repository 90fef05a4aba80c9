package app.events;

/**
 * The actions preference was clicked.
 */
public final class ActionEvent {
}
