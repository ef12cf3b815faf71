/*
 * Read-only view of an indexed item: its key, 2D box, time interval and payload.
 */
package cz.melrevel.model.interfaces;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.TimeInterval;

public interface SpatioTemporalObject<T> {
    Object key();

    BoundingBox2D box();

    TimeInterval time();

    T payload();
}
