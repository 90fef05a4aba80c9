/*
 * Holds one value whose setup and printing vary by kind. The value constructor stores any given
 * object. The kind-only constructor creates an empty LinkedHashMap for kind 2 and a ListenerSet
 * for kind 3, and leaves value null for other kinds. getValue returns value for any kind, and
 * toString prints the value only for kind 0.
 */
package media.player;

import java.util.LinkedHashMap;

import kotlin.reflect.KProperty;

import androidx.media3.common.util.ListenerSet;

import runtime.Checks;

/**
 * Shared base whose behaviour depends on {@link #kind}.
 */
public abstract class ObservableProperty {
    public final int kind;
    public Object value;

    public ObservableProperty(Object obj, int kind) {
        this.kind = kind;
        this.value = obj;
    }

    public Object getValue(KProperty property) {
        Checks.checkParameterIsNotNull("property", property);
        return this.value;
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return "ObservableProperty(value=" + this.value + ")";
            default:
                return super.toString();
        }
    }

    public ObservableProperty(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                this.value = new LinkedHashMap<>();
                return;
            case 3:
                this.value = new ListenerSet();
                return;
            default:
                return;
        }
    }
}
