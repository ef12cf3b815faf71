/*
 * Builds an index of two payload-carrying objects, a six-hour object and fifty cars, ends one
 * car's lifetime with delete, then prints what box, time-range, box-plus-range and triangle
 * queries return. Every result goes through print, which reduces a list of objects to their keys
 * and prints anything else, such as a count string, unchanged.
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melrevel.ds.r_tree_based.MV3RTreeIndex;
import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.SimpleSpatioTemporalObject;
import cz.melrevel.model.TimeInterval;
import cz.melrevel.model.adapter.JtsAdapters;
import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;

/** Indexes a few objects with GeoJSON payloads and prints what each kind of query returns. */
public class Example {
    public static void main(String[] args) throws Exception {
        var json = new ObjectMapper();
        // Starting three days back puts the current time after the fair's six-hour interval and
        // after car7's deletion a day in, so queries at the current time leave both out.
        var t0 = Instant.now().minus(Duration.ofDays(3));
        // END_OF_TIME as the end keeps the interval open, so these objects match current-time
        // queries.
        var open = TimeInterval.of(t0, TimeInterval.END_OF_TIME);
        var idx = new MV3RTreeIndex<JsonNode>(4);

        idx.insert(new SimpleSpatioTemporalObject<>("bus", new BoundingBox2D(1, 1, 2, 2), open,
                json.readTree("{\"geometry\":{\"type\":\"Point\",\"coordinates\":[1.5,1.5]}}")));
        idx.insert(new SimpleSpatioTemporalObject<>("road", new BoundingBox2D(0, 3, 6, 4), open,
                json.readTree("{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,4],[6,3]]}}")));
        // The fair has no payload and ends six hours after t0, so it is missing from current-time
        // queries but found by the ranges starting at t0.
        idx.insert(new SimpleSpatioTemporalObject<>("fair", new BoundingBox2D(8, 8, 9, 9),
                TimeInterval.of(t0, t0.plus(Duration.ofHours(6))), null));
        for (int i = 0; i < 50; i++)
            idx.insert(new SimpleSpatioTemporalObject<>("car" + i, new BoundingBox2D(20 + i, 20, 21 + i, 21), open, null));
        // The deletion closes car7's interval a day after t0 and keeps the object, so ranges
        // covering its first day still find it.
        idx.delete("car7", t0.plus(Duration.ofDays(1)));

        print("box (0,0)-(10,10) now", idx.query(new BoundingBox2D(0, 0, 10, 10)));
        // Every object starts at t0, so all 53 inserted objects are alive in the first hour, car7
        // and the fair included.
        print("first hour, anywhere", idx.query(TimeInterval.of(t0, t0.plus(Duration.ofHours(1)))).size() + " objects");
        print("cars now", idx.query(new BoundingBox2D(20, 20, 70, 21)).size() + " objects (car7 deleted)");
        var firstDay = TimeInterval.of(t0, t0.plus(Duration.ofHours(23)));
        var twoDays = TimeInterval.of(t0, t0.plus(Duration.ofDays(2)));
        print("box (0,0)-(10,10), first 23 h (MVR tree)", idx.query(new BoundingBox2D(0, 0, 10, 10), firstDay));
        print("box (0,0)-(10,10), two days (3D tree)", idx.query(new BoundingBox2D(0, 0, 10, 10), twoDays));

        // The triangle's envelope is (0,0)-(3,3) and its long edge is x+y=3.
        var triangle = new GeometryFactory().createPolygon(new Coordinate[]{
                new Coordinate(0, 0), new Coordinate(3, 0), new Coordinate(0, 3), new Coordinate(0, 0)});
        print("triangle now, by box", idx.query(triangle));
        // The road's line runs from (0,4) to (6,3), above x+y=3, so this geometry check drops it
        // even where the query by envelope alone keeps its box.
        print("triangle now, by GeoJSON geometry",
                idx.query(triangle, null, JtsAdapters.geoJsonFromPayload(p -> p.get("geometry"))));
    }

    /**
     * Lists are cast element by element to SpatioTemporalObject, so a list of anything else throws
     * ClassCastException.
     */
    static void print(String what, Object found) {
        if (found instanceof List<?> l) found = l.stream().map(o -> ((SpatioTemporalObject<?>) o).key()).toList();
        System.out.println(what + ": " + found);
    }
}
