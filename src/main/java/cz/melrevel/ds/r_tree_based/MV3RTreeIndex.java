package cz.melrevel.ds.r_tree_based;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.BoundingBox3D;
import cz.melrevel.model.TimeInterval;
import cz.melrevel.model.adapter.GeometryExtractor;
import cz.melrevel.model.interfaces.SpatioTemporalIndex;
import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

/**
 * Coordinator that decides between MVR-tree (full 2D+T) and R3D-tree (2D+T)
 * based on time range length at query time, and keeps both structures in sync
 * with inserts/deletes.
 *
 * Default switching criterion: interval durations >= thresholdSeconds -> use R3D.
 */
public class MV3RTreeIndex<T> implements SpatioTemporalIndex<T> {

    private final MVRTree<T> mvr;
    private final RTree3D<T> r3d;
    /**
     * The default threshold is one day, 86400 seconds.
     */
    private long intervalThresholdSeconds = 86400L;

    public MV3RTreeIndex(int maxEntries) {
        this.mvr = new MVRTree<>(maxEntries);
        // The 3D tree gets half the capacity, at least 8: 32 gives 16 and 10 gives 8.
        this.r3d = new RTree3D<>(Math.max(8, maxEntries / 2));
    }

    /** Switch to R3D when query duration >= threshold, else MVR. */
    public void setIntervalThresholdSeconds(long seconds) {
        // Negative values become 0, which sends every non-instant interval to R3D.
        this.intervalThresholdSeconds = Math.max(0, seconds);
    }

    public long getIntervalThresholdSeconds() {
        return intervalThresholdSeconds;
    }

    @Override
    public void insert(SpatioTemporalObject<T> obj) {
        // add to both; R3D needs 2D+T box
        var newLeaves = mvr.insert(obj);
        // Each new leaf is mirrored in R3D under the same payload id, so R3D hits resolve through
        // the MVR store.
        for (var l : newLeaves) {
            var b3 = BoundingBox3D.from2DAndTime(l.box(), l.interval());
            r3d.insert(new R3Entry<>(b3, l.payloadId()));
        }
    }

    @Override
    public void delete(Object key, Instant deletionTime) {
        // A null deletion time closes intervals at the current instant.
        if (deletionTime == null) deletionTime = Instant.now();
        // MVR: logical close
        var affected = mvr.logicalDelete(key, deletionTime);
        // R3D: update its index entries' end times
        for (var l : affected) r3d.updateEndTime(l.payloadId(), deletionTime);
    }

    // ---------- Queries ----------

    @Override
    public List<SpatioTemporalObject<T>> query(BoundingBox2D area) {
        // Without an interval, only objects valid at this instant are returned.
        Instant now = Instant.now();
        return mvr.query(area, TimeInterval.instant(now));
    }

    @Override
    public List<SpatioTemporalObject<T>> query(TimeInterval interval) {
        // no spatial constraint: use R3D with huge spatial box
        var big = BoundingBox3D.FULL_2D.withTime(interval);
        return collectByIds(r3d.search(big));
    }

    @Override
    public List<SpatioTemporalObject<T>> query(BoundingBox2D area, TimeInterval interval) {
        if (interval == null || interval.isInstant()) {
            // treat null as "now"
            return mvr.query(area, interval != null ? interval : TimeInterval.instant(Instant.now()));
        }
        // Negative durations count as 0. With the default threshold, a 172800-second interval goes
        // to R3D and a 3600-second one goes to MVR.
        long span = Math.max(0, interval.durationSeconds());
        if (span >= intervalThresholdSeconds) {
            var b3 = BoundingBox3D.from2DAndTime(area, interval);
            return collectByIds(r3d.search(b3));
        } else {
            return mvr.query(area, interval);
        }
    }

    @Override
    public List<SpatioTemporalObject<T>> query(Polygon polygon) {
        return query(polygon, null, null);
    }

    @Override
    public List<SpatioTemporalObject<T>> query(Polygon polygon, TimeInterval interval) {
        return query(polygon, interval, null);
    }

    @Override
    public List<SpatioTemporalObject<T>> query(Polygon polygon, TimeInterval interval, GeometryExtractor<T> extractor) {
        // treat null as "now"
        if (interval == null) interval = TimeInterval.instant(Instant.now());
        // Prune with envelope, then refine with precise test
        var env = polygon.getEnvelopeInternal();
        // BoundingBox2D takes minX, minY, maxX, maxY, while the JTS Envelope below takes x1, x2,
        // y1, y2.
        var area = new BoundingBox2D(env.getMinX(), env.getMinY(), env.getMaxX(), env.getMaxY());
        // reuse existing temporal pruning/path logic
        long span = Math.max(0, interval.durationSeconds());
        List<SpatioTemporalObject<T>> candidates;
        // This uses the same routing as the box-and-interval query.
        if (interval.isInstant() || span < intervalThresholdSeconds) {
            candidates = mvr.query(area, interval);
        } else {
            var b3 = BoundingBox3D.from2DAndTime(area, interval);
            candidates = collectByIds(r3d.search(b3));
        }

        // refine
        List<SpatioTemporalObject<T>> out = new ArrayList<>(candidates.size());
        if (extractor != null) {
            for (var o : candidates) {
                Geometry g = extractor.toGeometry(o);
                // Objects without a geometry are dropped.
                if (g != null && g.intersects(polygon)) out.add(o);
            }
        } else {
            // no geometry known: fall back to envelope intersection with the object's box
            for (var o : candidates) {
                var b = o.box();
                // Both sides are rectangles here, so this tests only bounding-box overlap.
                if (env.intersects(new Envelope(b.minX(), b.maxX(), b.minY(), b.maxY()))) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    private List<SpatioTemporalObject<T>> collectByIds(Collection<UUID> ids) {
        List<SpatioTemporalObject<T>> out = new ArrayList<>();
        for (var id : ids) {
            // Ids with no stored object are skipped.
            var o = mvr.getById(id);
            if (o != null) out.add(o);
        }
        return out;
    }
}
