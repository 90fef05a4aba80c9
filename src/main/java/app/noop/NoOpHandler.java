/*
 * Empty b_2 implementation whose overridden methods do nothing; because the constructor always
 * throws, none of them can run on an instance of this class.
 */
package app.noop;

import k7.b_2;
import k7.c_2;
import k7.e_2;

/**
 * Stub implementation that is not implemented; constructing it throws.
 */
public final class NoOpHandler implements b_2 {
    public NoOpHandler() {
        throw new UnsupportedOperationException(getClass().getName().concat(" is not implemented"));
    }

    @Override
    public final void b(c_2 monitor, e_2 logger) {
    }

    @Override
    public final void a() {
    }

    @Override
    public final void d() {
    }

    @Override
    public final void e() {
    }

    @Override
    public final void terminate() {
    }
}
