/*
 * A value paired with an expiry set ttl seconds after creation; it counts as expired once that
 * moment is strictly past.
 */
package app.core;

import org.joda.time.LocalDateTime;

public final class CriteriaEntry {
    public String value;
    public final LocalDateTime expiry;

    public CriteriaEntry(int ttl) {
        this.expiry = new LocalDateTime().plusSeconds(ttl);
    }

    public final boolean isExpired() {
        if (this.expiry == null) {
            return false;
        }
        return this.expiry.isBefore(new LocalDateTime());
    }
}
