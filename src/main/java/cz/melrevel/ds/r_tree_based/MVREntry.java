package cz.melrevel.ds.r_tree_based;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.Node2D;
import cz.melrevel.model.R2Entry;
import cz.melrevel.model.TimeInterval;

import java.util.UUID;

/**
 * Leaf entries carry time interval + id; internal entries carry only a child.
 */
final class MVREntry extends R2Entry {
    /**
     * This is mutable because a logical delete replaces the interval in place. It is null on
     * internal entries.
     */
    TimeInterval interval;     // only for leaf entries
    final UUID leafId;         // only for leaf entries

    private MVREntry(BoundingBox2D mbr, Node2D<? extends R2Entry> child, TimeInterval interval, UUID id) {
        super(mbr, child);
        this.interval = interval;
        this.leafId = id;
    }

    /**
     * Leaf entries have no child, and internal entries have no interval or id.
     */
    public static MVREntry leaf(BoundingBox2D mbr, TimeInterval ti, UUID id) {
        return new MVREntry(mbr, null, ti, id);
    }

    public static MVREntry internal(BoundingBox2D mbr, Node2D<MVREntry> child) {
        return new MVREntry(mbr, child, null, null);
    }
}
