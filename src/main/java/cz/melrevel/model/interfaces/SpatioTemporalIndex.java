/*
 * Contract for an index of SpatioTemporalObjects. Objects are inserted whole and deleted by key
 * together with an instant. Queries can filter by 2D box, time interval, both, or a JTS polygon,
 * optionally with a time interval and a GeometryExtractor.
 */
package cz.melrevel.model.interfaces;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.TimeInterval;
import cz.melrevel.model.adapter.GeometryExtractor;

import java.time.Instant;
import java.util.List;

import org.locationtech.jts.geom.Polygon;

public interface SpatioTemporalIndex<T> {
    void insert(SpatioTemporalObject<T> object);

    void delete(Object key, Instant time);

    List<SpatioTemporalObject<T>> query(BoundingBox2D box);

    List<SpatioTemporalObject<T>> query(TimeInterval ti);

    List<SpatioTemporalObject<T>> query(BoundingBox2D box, TimeInterval ti);

    List<SpatioTemporalObject<T>> query(Polygon poly);

    List<SpatioTemporalObject<T>> query(Polygon poly, TimeInterval ti);

    List<SpatioTemporalObject<T>> query(Polygon poly, TimeInterval ti, GeometryExtractor<T> extractor);
}
