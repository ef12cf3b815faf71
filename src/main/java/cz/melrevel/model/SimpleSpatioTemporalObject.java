/*
 * Immutable SpatioTemporalObject holding a key, box, time interval and payload.
 */
package cz.melrevel.model;

import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.util.Objects;

public record SimpleSpatioTemporalObject<T>(Object key, BoundingBox2D box, TimeInterval ti,
                                            T payload) implements SpatioTemporalObject<T> {
    /**
     * Key, box and time must be non-null or NullPointerException is thrown; payload may be null.
     */
    public SimpleSpatioTemporalObject {
        key = Objects.requireNonNull(key);
        box = Objects.requireNonNull(box);
        ti = Objects.requireNonNull(ti);
    }

    @Override
    public TimeInterval time() {
        return ti;
    }
}
