/*
 * Builds GeometryExtractors that pull a GeoJSON geometry out of an object's payload and convert it
 * to JTS through one shared GeoJSONReader.
 */
package cz.melrevel.model.adapter;

import com.fasterxml.jackson.databind.JsonNode;

import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.util.function.Function;

import org.wololo.geojson.GeoJSONFactory;
import org.wololo.jts2geojson.GeoJSONReader;

public final class JtsAdapters {
    private static final GeoJSONReader READER = new GeoJSONReader();

    public static <T> GeometryExtractor<T> geoJsonFromPayload(Function<T, JsonNode> getter) {
        return sto -> {
            T pl = sto.payload();
            // A null payload, or a null node from the getter, gives a null geometry instead of an
            // exception.
            if (pl == null) {
                return null;
            }
            JsonNode g = getter.apply(pl);
            if (g == null) {
                return null;
            }
            // The node is written back to a JSON string and parsed by GeoJSONFactory before JTS
            // conversion.
            return READER.read(GeoJSONFactory.create(g.toString()));
        };
    }
}
