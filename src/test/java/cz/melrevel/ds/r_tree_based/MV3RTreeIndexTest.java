/*
 * Checks MV3RTreeIndex results against expected key sets: many inserts compared with a brute-force
 * intersection set, each query form, deletion closing a lifetime, and the validation in the value
 * types. Helpers build objects from corner coordinates, turn results into key sets while failing
 * on any key returned twice, and supply a fixed triangle. Each test makes its own index with
 * argument 4, so only the constant intervals are shared between tests.
 */
package cz.melrevel.ds.r_tree_based;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.SimpleSpatioTemporalObject;
import cz.melrevel.model.TimeInterval;
import cz.melrevel.model.adapter.JtsAdapters;
import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;

import static org.junit.jupiter.api.Assertions.*;

class MV3RTreeIndexTest {

    /**
     * A fixed instant keeps every interval reproducible; the others are offsets from it.
     */
    static final Instant T0 = Instant.parse("2026-01-01T00:00:00Z");
    static final TimeInterval OPEN = TimeInterval.of(T0, TimeInterval.END_OF_TIME);
    /**
     * TEN_MIN has already ended by the time the tests run, which is why its objects are absent
     * from current-time queries.
     */
    static final TimeInterval TEN_MIN = TimeInterval.of(T0, T0.plus(Duration.ofMinutes(10)));
    /**
     * TWO_DAYS spans one day either side of T0, so it contains every start time used here.
     */
    static final TimeInterval TWO_DAYS = TimeInterval.of(T0.minus(Duration.ofDays(1)), T0.plus(Duration.ofDays(1)));

    static <T> SimpleSpatioTemporalObject<T> obj(Object key, double x1, double y1, double x2, double y2, TimeInterval ti, T payload) {
        return new SimpleSpatioTemporalObject<>(key, new BoundingBox2D(x1, y1, x2, y2), ti, payload);
    }

    /**
     * A HashSet alone would hide a duplicate; asserting on add makes an object reached through two
     * nodes fail the test.
     */
    static Set<Object> keys(List<? extends SpatioTemporalObject<?>> found) {
        var keys = new HashSet<Object>();
        for (var o : found) assertTrue(keys.add(o.key()), "found twice: " + o.key());
        return keys;
    }

    /**
     * Envelope (0,0)-(4,4); points inside satisfy x+y ≤ 4 with x, y ≥ 0.
     */
    static Polygon triangle() {
        var gf = new GeometryFactory();
        return gf.createPolygon(new Coordinate[]{new Coordinate(0, 0), new Coordinate(4, 0), new Coordinate(0, 4), new Coordinate(0, 0)});
    }

    @Test
    void manyInsertsSplitNodesAndBothTreesMatchBruteForce() {
        var idx = new MV3RTreeIndex<String>(4);
        // A fixed seed makes the same 1000 boxes every run.
        var rnd = new Random(7);
        var area = new BoundingBox2D(0, 0, 500, 500);
        var expected = new HashSet<Object>();
        // nine identical boxes overflow a node in either tree
        for (int i = 0; i < 9; i++) {
            idx.insert(obj("same" + i, 2, 2, 4, 4, OPEN, null));
            expected.add("same" + i);
        }
        for (int i = 0; i < 1000; i++) {
            double x = rnd.nextDouble() * 1000, y = rnd.nextDouble() * 1000;
            SimpleSpatioTemporalObject<String> o = obj(i, x, y, x + 1, y + 1, OPEN, null);
            idx.insert(o);
            // The expected set uses the same intersects as the index, so edge contact at 500 is
            // judged identically on both sides.
            if (o.box().intersects(area)) expected.add(i);
            // Comparing after 101 and after all 1000 random inserts checks both a partial and the
            // final tree.
            if (i == 100 || i == 999) {
                assertEquals(expected, keys(idx.query(area)));              // MVR tree, now
                assertEquals(expected, keys(idx.query(area, TWO_DAYS)));    // 3D tree
            }
        }
        // 9 identical plus 1000 random objects, all open from T0, are alive inside TWO_DAYS.
        assertEquals(1009, keys(idx.query(TWO_DAYS)).size());
    }

    @Test
    void boxQueryNowKeepsOnlyObjectsAliveNowInTheArea() {
        var idx = new MV3RTreeIndex<String>(4);
        idx.insert(obj("alive", 0, 0, 1, 1, OPEN, null));
        idx.insert(obj("ended", 0, 0, 1, 1, TEN_MIN, null));
        idx.insert(obj("elsewhere", 5, 5, 6, 6, OPEN, null));
        assertEquals(Set.of("alive"), keys(idx.query(new BoundingBox2D(0, 0, 2, 2))));
    }

    @Test
    void timeQueryFindsObjectsAliveDuringTheRangeAnywhere() {
        var idx = new MV3RTreeIndex<String>(4);
        idx.insert(obj("early", 0, 0, 1, 1, TEN_MIN, null));
        idx.insert(obj("far", 900, 900, 901, 901, OPEN, null));
        // This interval begins three days after T0, after the queried range ends, while "far"
        // matches regardless of location.
        idx.insert(obj("later", 0, 0, 1, 1, TimeInterval.of(T0.plus(Duration.ofDays(3)), TimeInterval.END_OF_TIME), null));
        assertEquals(Set.of("early", "far"), keys(idx.query(TimeInterval.of(T0.plusSeconds(60), T0.plusSeconds(120)))));
    }

    @Test
    void boxAndTimeQueryGivesTheSameAnswerThroughEitherTree() {
        var idx = new MV3RTreeIndex<String>(4);
        idx.insert(obj("in", 0, 0, 1, 1, TEN_MIN, null));
        idx.insert(obj("now", 0, 0, 1, 1, OPEN, null));
        // Ends one second before T0, so it lies before the 60–120 s range.
        idx.insert(obj("before", 0, 0, 1, 1, TimeInterval.of(T0.minus(Duration.ofDays(2)), T0.minusSeconds(1)), null));
        idx.insert(obj("out", 5, 5, 6, 6, TEN_MIN, null));
        var area = new BoundingBox2D(0, 0, 2, 2);
        var range = TimeInterval.of(T0.plusSeconds(60), T0.plusSeconds(120));

        // The range is exactly 60 seconds long.
        var shortRange = keys(idx.query(area, range));                 // shorter than the threshold: MVR tree
        idx.setIntervalThresholdSeconds(60);
        assertEquals(Set.of("in", "now"), shortRange);
        assertEquals(shortRange, keys(idx.query(area, range)));         // now as long as the threshold: 3D tree
        // A null range gives the current-time answer: only the open object.
        assertEquals(Set.of("now"), keys(idx.query(area, null)));
        // T0 plus 5 s lies inside TEN_MIN, so the ended object matches this instant.
        assertEquals(Set.of("in", "now"), keys(idx.query(area, TimeInterval.instant(T0.plusSeconds(5)))));
    }

    @Test
    void deleteClosesTheObjectInBothTrees() {
        var idx = new MV3RTreeIndex<String>(4);
        idx.insert(obj("a", 0, 0, 1, 1, OPEN, null));
        idx.insert(obj("b", 0, 0, 1, 1, OPEN, null));
        var area = new BoundingBox2D(0, 0, 2, 2);
        var deletedAt = T0.plus(Duration.ofDays(10));
        // An unknown key, deleted next, is ignored without an exception.
        idx.delete("a", deletedAt);
        idx.delete("unknown", deletedAt);

        assertEquals(Set.of("b"), keys(idx.query(area)));
        var before = TimeInterval.of(deletedAt.minus(Duration.ofDays(2)), deletedAt.minusSeconds(1));
        var after = TimeInterval.of(deletedAt.plusSeconds(1), deletedAt.plus(Duration.ofDays(2)));
        // "before" ends one second before deletedAt, so both match; "after" starts one second
        // later, so only b does.
        assertEquals(Set.of("a", "b"), keys(idx.query(area, before)));
        assertEquals(Set.of("b"), keys(idx.query(area, after)));
        assertEquals(Set.of("b"), keys(idx.query(after)));
        assertEquals(Set.of("b"), keys(idx.query(area, TimeInterval.instant(deletedAt.plusSeconds(1)))));

        // Deleting before b's start is refused, and the refused call leaves b open.
        assertThrows(IllegalArgumentException.class, () -> idx.delete("b", T0.minusSeconds(1)));
        assertEquals(Set.of("b"), keys(idx.query(area)));
    }

    @Test
    void polygonQueryKeepsBoxesOverlappingTheEnvelope() {
        var idx = new MV3RTreeIndex<String>(4);
        // A zero-area box must still be found.
        idx.insert(obj("point", 1, 1, 1, 1, TEN_MIN, null));
        idx.insert(obj("wide", 0, 0, 10, 10, TEN_MIN, null));
        idx.insert(obj("away", 6, 6, 7, 7, OPEN, null));
        idx.insert(obj("open", 3, 3, 5, 5, OPEN, null));
        // Matching is by envelope: "open" overlaps (0,0)-(4,4) though it lies off the triangle,
        // "away" at (6,6) does not.
        assertEquals(Set.of("point", "wide", "open"), keys(idx.query(triangle(), TEN_MIN)));
        // Without a range, the ended TEN_MIN objects drop out.
        assertEquals(Set.of("open"), keys(idx.query(triangle())));
    }

    @Test
    void exactPolygonQueryUsesTheGeoJsonGeometry() throws Exception {
        var json = new ObjectMapper();
        var idx = new MV3RTreeIndex<JsonNode>(4);
        // box (3,3)-(5,5) overlaps the triangle's envelope, the point (3,3) lies outside the triangle
        idx.insert(obj("outside", 3, 3, 5, 5, TEN_MIN, json.readTree("{\"geometry\":{\"type\":\"Point\",\"coordinates\":[3,3]}}")));
        // Both ends of this line satisfy x+y ≤ 4, so it lies inside the triangle.
        idx.insert(obj("inside", 0, 0, 2, 2, TEN_MIN, json.readTree("{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[1,1],[2,2]]}}")));
        // A payload without "geometry" and a null payload are both left out rather than raising an
        // error.
        idx.insert(obj("noGeometry", 0, 0, 1, 1, TEN_MIN, json.readTree("{}")));
        idx.insert(obj("noPayload", 0, 0, 1, 1, TEN_MIN, null));

        var found = idx.query(triangle(), TEN_MIN, JtsAdapters.geoJsonFromPayload(p -> p.get("geometry")));
        assertEquals(Set.of("inside"), keys(found));
    }

    @Test
    void valueRulesRefuseInvalidBoxesIntervalsAndObjects() {
        // A minimum greater than its maximum is rejected on x, then on y, and an end before its
        // start is rejected.
        assertThrows(IllegalArgumentException.class, () -> new BoundingBox2D(1, 0, 0, 1));
        assertThrows(IllegalArgumentException.class, () -> new BoundingBox2D(0, 1, 1, 0));
        assertThrows(IllegalArgumentException.class, () -> TimeInterval.of(T0.plusSeconds(1), T0));
        var box = new BoundingBox2D(0, 0, 1, 1);
        // Key, box and interval are required; a null payload is accepted.
        assertThrows(NullPointerException.class, () -> new SimpleSpatioTemporalObject<>(null, box, OPEN, null));
        assertThrows(NullPointerException.class, () -> new SimpleSpatioTemporalObject<>("k", null, OPEN, null));
        assertThrows(NullPointerException.class, () -> new SimpleSpatioTemporalObject<>("k", box, null, null));
    }
}
