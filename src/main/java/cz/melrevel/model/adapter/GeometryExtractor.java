/*
 * Function turning a spatio-temporal object into a JTS Geometry, accepted by one polygon query
 * overload.
 */
package cz.melrevel.model.adapter;

import cz.melrevel.model.interfaces.SpatioTemporalObject;

import org.locationtech.jts.geom.Geometry;

@FunctionalInterface
public interface GeometryExtractor<T> {
    Geometry toGeometry(SpatioTemporalObject<T> object);
}
