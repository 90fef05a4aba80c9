/*
 * A string-keyed option map for a widget. Its typed getters treat a missing or empty value as
 * absent and return the caller's default. createAnimator reads the animation name, duration and
 * direction from the keys it is given and returns an AnimatorSet on the supplied view; for transIn
 * it also moves the view to its start position first. values is public and is cleared and set to
 * null by MediaWidget.preDestroy, after which any getter throws NullPointerException.
 */
package app.media;

import app.core.Region;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.google.common.base.Strings;

import java.util.Hashtable;

import uk.org.galrivio.log.Log2;

public final class WidgetOptions {
    /**
     * Hashtable rejects null keys and values, so put with a null value throws
     * NullPointerException.
     */
    public Hashtable values = new Hashtable<>();

    /**
     * The default comes first and the key second. Example: "8" gives 8, while "", a missing key or
     * "abc" gives defaultValue.
     */
    public final int getInt(int defaultValue, String key) {
        String result = (String) values.get(key);
        if (!Strings.isNullOrEmpty(result)) {
            try {
                defaultValue = Integer.parseInt(result);
            } catch (NumberFormatException e) {
                // This value isn't a number
            }
        }
        return defaultValue;
    }

    public final boolean getBoolean(String key) {
        String result = (String) values.get(key);
        if (!Strings.isNullOrEmpty(result)) {
            // "TRUE" and "1" give true; "yes" and "0" give false.
            return result.equalsIgnoreCase("true") || result.equals("1");
        }
        return false;
    }

    public final boolean isAnimated(String key) {
        String result = getOr(key, "");
        // Only fadeout, fadein and fly count as animated, in any letter case.
        return result.equalsIgnoreCase("fadeout") || result.equalsIgnoreCase("fadein") || result.equalsIgnoreCase("fly");
    }

    public final String get(String key) {
        // Unlike getOr, this returns null for a missing key and "" for an empty value.
        return (String) values.get(key);
    }

    public final String getOr(String key, String defaultValue) {
        String result = (String) values.get(key);
        // An empty value returns the default just as a missing key does.
        return Strings.isNullOrEmpty(result) ? defaultValue : result;
    }

    // Other names the widgets use for the getters above.
    public final String get(String key, String defaultValue) { return getOr(key, defaultValue); }
    public final String getOrDefault(String key, String defaultValue) { return getOr(key, defaultValue); }
    public final String getOptionOrDefault(String key, String defaultValue) { return getOr(key, defaultValue); }
    public final String getOption(String key, String defaultValue) { return getOr(key, defaultValue); }
    public final String getString(String key, String defaultValue) { return getOr(key, defaultValue); }
    public final String getOption(String key) { return get(key); }
    public final String getOptionValue(String key) { return get(key); }
    public final int getIntOption(int defaultValue, String key) { return getInt(defaultValue, key); }
    public final void set(String key, String value) { put(key, value); }

    /**
     * An existing key is replaced; Hashtable.put alone would do the same, so the removal does not
     * change the result.
     */
    public final void put(String key, String value) {
        if (values.get(key) != null) {
            values.remove(key);
        }
        values.put(key, value);
    }

    /**
     * Throws if the option named by animPrefix is missing or empty, or names no known animation.
     * Target geometry comes from out, or from the view's current size and position when out is
     * null. The local y holds the horizontal position and x the vertical one, matching their
     * places in LayoutParams(width, height, x, y) below.
     */
    public final AnimatorSet createAnimator(Region region, View view, Region out, String animPrefix, String durationKey, String directionKey) throws Exception {
        int height;
        int y;
        int x;
        AnimatorSet anim;

        String animName = getOr(animPrefix, null);

        if (animName == null) {
            Log2.setTag("XFA:MediaOption").verbose("animationSelector: animation not found. %s", animPrefix);
            throw new Exception("Animation not found");
        }

        int width;
        if (out == null) {
            width = view.getWidth();
            height = view.getHeight();
            y = (int) view.getX();
            x = (int) view.getY();
        } else {
            width = out.width;
            height = out.height;
            y = out.left;
            x = out.top;
        }

        anim = new AnimatorSet();
        // A missing or non-numeric duration option gives 2000 ms.
        anim.setDuration(getInt(2000, durationKey));

        if (animName.equalsIgnoreCase("fadeout")) {

            // The fade runs from the current alpha to 0; the position is left unchanged.
            anim.playTogether(ObjectAnimator.ofFloat(view, "alpha", 0.0f));
        }
        else if (animName.equalsIgnoreCase("fadein")) {
            anim.playTogether(ObjectAnimator.ofFloat(view, "alpha", 1.0f));

            if (animPrefix.equals("transIn")) {
                // An entry fade makes the view transparent and moves it to its target before
                // animating alpha back to 1.
                view.setAlpha(0.0f);
                view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, y, x));
            }
        }
        else if (animName.equalsIgnoreCase("fly")) {
            // Each letter adds one animator, and all of them play together. "NW" moves both y and
            // x, and any letter other than N, S or W acts as E.
            String directions = getOr(directionKey, "E");
            int i = 0;

            while (i < directions.length()) {
                char direction = directions.charAt(i);

                ObjectAnimator flyAnim;
                if (animPrefix.equals("transIn")) {
                    if (direction == 'N') {
                        // An entry from N starts 10 px below the region height and slides to the
                        // target top. The layout keeps the target horizontal position and the
                        // view's current y.
                        flyAnim = ObjectAnimator.ofFloat(view, "y", region.height + 10, x);
                        Log2.setTag("XFA:MediaOption").verbose("animationSelector: transIn North, moving y position from %s to %s. My target is at %s x %s [%s, %s]",
                                region.height + 10, x,
                                view.getWidth(), view.getHeight(),
                                view.getX(), view.getY());
                        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, y, (int) view.getY()));
                    } else if (direction == 'S') {
                        // An entry from S starts 10 px above the region's top edge.
                        flyAnim = ObjectAnimator.ofFloat(view, "y", (region.height * -1) - 10, x);
                        Log2.setTag("XFA:MediaOption").verbose("animationSelector: transIn South, moving y position from %s to %s. My target is at %s x %s [%s, %s]",
                                (region.height * -1) - 10, x,
                                view.getWidth(), view.getHeight(),
                                view.getX(), view.getY());
                        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, y, (int) view.getY()));
                    } else if (direction == 'W') {
                        // An entry from W starts 10 px beyond the right edge; E starts 10 px past
                        // the left edge.
                        flyAnim = ObjectAnimator.ofFloat(view, "x", region.width + 10, y);
                        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (int) view.getX(), x));
                    } else {
                        flyAnim = ObjectAnimator.ofFloat(view, "x", (region.width * -1) - 10, y);
                        view.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, (int) view.getX(), x));
                    }
                } else if (direction == 'N') {
                    // Exit animators name only the end value, so they run from the current
                    // position to 10 px beyond the region edge: N goes up, S down, W left and E
                    // right.
                    flyAnim = ObjectAnimator.ofFloat(view, "y", (region.height * -1) - 10);
                } else if (direction == 'S') {
                    flyAnim = ObjectAnimator.ofFloat(view, "y", region.height + 10);
                } else if (direction == 'W') {
                    flyAnim = ObjectAnimator.ofFloat(view, "x", (region.width * -1) - 10);
                } else {
                    flyAnim = ObjectAnimator.ofFloat(view, "x", region.width + 10);
                }
                anim.playTogether(flyAnim);
                i++;
            }
        } else {
            throw new Exception("Unable to construct known Animation.");
        }
        return anim;
    }

    public final AnimatorSet createTransition(Region region, View view, Region out, String animPrefix, String durationKey, String directionKey) throws Exception {
        // createTransition and createTransitionAnimator only forward to createAnimator with the
        // same arguments.
        return createAnimator(region, view, out, animPrefix, durationKey, directionKey);
    }

    public final AnimatorSet createTransitionAnimator(Region region, View view, Region out, String animPrefix, String durationKey, String directionKey) throws Exception {
        return createAnimator(region, view, out, animPrefix, durationKey, directionKey);
    }
}
