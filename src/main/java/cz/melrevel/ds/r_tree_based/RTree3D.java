/*
 * Keeps an R-tree over 3D boxes whose third axis is time, with payload ids at the leaves. Inserts
 * use the same least-enlargement descent and quadratic split as the 2D tree, but measure volume.
 * Each leaf entry keeps an owner link to its node and is also registered in an id map.
 * updateEndTime uses both to rewrite one entry's end time in place and refresh boxes up to the
 * root without searching.
 */
package cz.melrevel.ds.r_tree_based;

import cz.melrevel.model.BoundingBox3D;
import cz.melrevel.utils.classes.Pair;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Classic R-tree for 3D (x,y,t). Supports insert, update of payload's
 * end time in-place, and search by MBR.
 */
final class RTree3D<T> {

    /**
     * Most entries a node keeps, never below 4; a node that reaches M + 1 entries is split.
     */
    private final int M;
    private Node3D<T> root;

    // id -> leaf entry (to update endTime quickly)
    private final Map<UUID, R3Entry<T>> idToEntry = new HashMap<>();

    RTree3D(int maxEntries) {
        this.M = Math.max(4, maxEntries);
        this.root = new Node3D<>(true);
    }

    // ---------- public ops ----------

    void insert(R3Entry<T> e) {
        Node3D<T> leaf = chooseLeaf(root, e);
        leaf.entries.add(e);
        e.owner = leaf;
        // A repeated payload id replaces the earlier map entry, so only the latest entry is
        // reachable for end-time updates.
        idToEntry.put(e.payloadId, e);
        // Boxes and parent entries are refreshed before any split, which then rebuilds the path
        // above the leaf on its own.
        adjustUp(leaf);
        if (leaf.entries.size() > M) split(leaf);
    }

    /**
     * Search by 3D MBR; returns payload IDs.
     */
    Collection<UUID> search(BoundingBox3D box) {
        List<UUID> out = new ArrayList<>();
        searchRec(root, box, out);
        return out;
    }

    /**
     * Closing the time interval (logical delete). We update the time component of leaf MBR.
     */
    void updateEndTime(UUID payloadId, Instant newEnd) {
        var e = idToEntry.get(payloadId);
        if (e == null) return;
        // rebuild MBR with updated end time
        e.mbr = new BoundingBox3D(e.mbr.minX(), e.mbr.minY(), e.mbr.maxX(), e.mbr.maxY(), e.mbr.minT(), newEnd.getEpochSecond());
        // The owner link lets boxes be refreshed from the holding leaf to the root without a
        // search.
        adjustUp(e.owner);
    }

    // ---------- 3D R-tree internals ----------

    private void searchRec(Node3D<T> n, BoundingBox3D b, List<UUID> out) {
        if (n.isLeaf) {
            for (var e : n.entries)
                if (e.mbr.intersects(b)) out.add(e.payloadId);
        } else {
            for (var e : n.entries)
                if (e.mbr.intersects(b)) searchRec(e.child, b, out);
        }
    }

    private Node3D<T> chooseLeaf(Node3D<T> n, R3Entry<T> e) {
        if (n.isLeaf) return n;
        Node3D<T> best = null;
        double bestInc = Double.POSITIVE_INFINITY;
        // Chooses the child whose volume grows least, e.g. a child of volume 8 whose union with
        // the entry has volume 27 costs 19; on equal cost, the child node with less volume wins.
        for (var ce : n.entries) {
            double old = ce.mbr.volume();
            double inc = BoundingBox3D.union(ce.mbr, e.mbr).volume() - old;
            if (inc < bestInc) {
                bestInc = inc;
                best = ce.child;
            } else if (inc == bestInc) {
                assert best != null;
                if (ce.child.mbrVolume() < best.mbrVolume()) best = ce.child;
            }
        }
        assert best != null;
        return chooseLeaf(best, e);
    }

    private void adjustUp(Node3D<T> n) {
        var cur = n;
        // At each level the node is recomputed first, then its box is copied into the parent's
        // entry, so the parent's recalculation sees it.
        while (cur != null) {
            cur.recalcMBR();
            // keep the parent's entry for this node in step with its box
            if (cur.parent != null) for (var e : cur.parent.entries) if (e.child == cur) e.mbr = cur.mbr();
            cur = cur.parent;
        }
    }

    private void split(Node3D<T> n) {
        // Called only on nodes with more than M entries, so at least 5, and a seed pair always
        // exists.
        var seeds = pickSeeds(n.entries);
        var n1 = new Node3D<T>(n.isLeaf);
        var n2 = new Node3D<T>(n.isLeaf);
        n1.parent = n.parent;
        n2.parent = n.parent;

        n1.entries.add(seeds.a());
        // Owner links are reset for every moved entry so that updateEndTime later climbs from the
        // right leaf.
        seeds.a().owner = n1;
        n2.entries.add(seeds.b());
        seeds.b().owner = n2;

        var rem = new ArrayList<>(n.entries);
        rem.remove(seeds.a());
        rem.remove(seeds.b());

        // Remaining entries leave from the end of the list toward the half whose volume grows
        // less; on a tie they go to the half with less volume, otherwise to n2.
        while (!rem.isEmpty()) {
            var e = rem.removeLast();
            double inc1 = volInc(n1, e), inc2 = volInc(n2, e);
            if (inc1 < inc2) {
                n1.entries.add(e);
                e.owner = n1;
            } else if (inc2 < inc1) {
                n2.entries.add(e);
                e.owner = n2;
            } else {
                if (n1.mbrVolume() < n2.mbrVolume()) {
                    n1.entries.add(e);
                    e.owner = n1;
                } else {
                    n2.entries.add(e);
                    e.owner = n2;
                }
            }
        }

        // reparent children to new nodes
        if (!n1.isLeaf)
            for (var e : n1.entries) e.child.parent = n1;
        if (!n2.isLeaf)
            for (var e : n2.entries) e.child.parent = n2;

        n1.recalcMBR();
        n2.recalcMBR();

        if (n.parent == null) {
            var r = new Node3D<T>(false);
            r.entries.add(R3Entry.internal(n1.mbr(), n1));
            r.entries.add(R3Entry.internal(n2.mbr(), n2));
            n1.parent = r;
            n2.parent = r;
            root = r;
        } else {
            var p = n.parent;
            // The old node's entry is matched by reference and replaced by one entry per half.
            p.entries.removeIf(e -> e.child == n);
            p.entries.add(R3Entry.internal(n1.mbr(), n1));
            p.entries.add(R3Entry.internal(n2.mbr(), n2));
            // climb
            var cur = p;
            while (cur != null) {
                // An overflowing ancestor is split, and its split climbs on by itself, so this
                // loop ends there.
                if (cur.entries.size() > M) {
                    split(cur);
                    break;
                }
                cur.recalcMBR();
                cur = cur.parent;
            }
        }
    }

    private double volInc(Node3D<T> n, R3Entry<T> e) {
        return BoundingBox3D.union(n.mbr(), e.mbr).volume() - n.mbrVolume();
    }

    private Pair<R3Entry<T>, R3Entry<T>> pickSeeds(List<R3Entry<T>> es) {
        double worst = Double.NEGATIVE_INFINITY;
        R3Entry<T> s1 = null, s2 = null;

        for (int i = 0; i < es.size(); i++)
            for (int j = i + 1; j < es.size(); j++) {

                var a = es.get(i);
                var b = es.get(j);
                // Waste is union volume minus both volumes; the pair wasting the most seeds the
                // split, and the earliest such pair wins ties.
                double d = BoundingBox3D.union(a.mbr, b.mbr).volume() - a.mbr.volume() - b.mbr.volume();

                if (d > worst) {
                    worst = d;
                    s1 = a;
                    s2 = b;
                }
            }

        return new Pair<>(s1, s2);
    }

    // ---------- 3D node ----------

    static final class Node3D<T> {
        final boolean isLeaf;
        final List<R3Entry<T>> entries = new ArrayList<>();
        Node3D<T> parent;
        /**
         * Box over the node's entries, set by recalcMBR; it is null while the node is empty.
         */
        BoundingBox3D cached;

        Node3D(boolean leaf) {
            this.isLeaf = leaf;
        }

        void recalcMBR() {
            BoundingBox3D b = null;
            for (var e : entries) b = (b == null) ? e.mbr : BoundingBox3D.union(b, e.mbr);
            this.cached = b;
        }

        BoundingBox3D mbr() {
            if (cached == null) recalcMBR();
            return cached;
        }

        double mbrVolume() {
            var b = mbr();
            // An empty node counts as zero volume.
            return b == null ? 0.0 : b.volume();
        }
    }

}
