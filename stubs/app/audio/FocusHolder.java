// Stand-in for the media library's focus listener holder that leads to its focus manager (DeviceTask default branch).
package app.audio;

public class FocusHolder {
    public FocusController controller;

    public FocusHolder(FocusController controller) {
        this.controller = controller;
    }
}
