/*
 * Stores a rectangle as top, left, width and height, with a copy constructor and a factory that
 * sizes a region to the default display. It also formats the region as text, tests whether a point
 * lies inside it and compares its sides.
 */
package app.core;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

// Tracks the position and size of a rectangular area
public final class Region {

    /**
     * Public and mutable; the constructor takes them in the order top, left, width, height.
     */
    public int top, left, width, height;

    public Region(int top, int left, int width, int height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public Region(Region copy) {
        this.top = copy.top;
        this.left = copy.left;
        this.width = copy.width;
        this.height = copy.height;
    }

    /**
     * Can we construct a region for the current display?
     *
     * @return The Region or null
     */
    public static Region fromDisplay(Context context) {

        // Any exception on the way, such as a missing display, yields null.
        try {
            // Get the resolution
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display screen = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            android.graphics.Point dimensions = new android.graphics.Point();
            // getRealSize gives the full physical size without subtracting system bars.
            screen.getRealSize(dimensions);

            // A zero or negative size gives null instead of an empty region.
            if (dimensions.x > 0 && dimensions.y > 0) {
                return new Region(0, 0, dimensions.x, dimensions.y);
            } else {
                return null;
            }

        } catch (Exception e) {
            // No display available
            return null;
        }
    }

    public String describe() {
        // Example: Region(10, 20, 1920, 1080) describes as "1920x1080(10,20)".
        return width + "x" + height + "(" + top + "," + left + ")";
    }

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public boolean isLandscapeAxis(int orientation) {
        if (orientation == 1) {
            return (this.top - this.left) > 1;
        } else {
            // Needs width to exceed height by more than 1, so 1920x1080 gives true and 1081x1080
            // gives false.
            return (this.width - this.height) > 1;
        }
    }

    /**
     * Does the container contain this coordinate?
     */
    public boolean contains(float x, float y) {
        // Edges are inclusive: for Region(0, 0, 100, 50) the point (100, 50) is inside and (100.5,
        // 0) is not.
        return !(x < this.left) && !(x > (this.left + this.width)) && !(y < this.top) && !(y > (this.top + this.height));
    }
}
