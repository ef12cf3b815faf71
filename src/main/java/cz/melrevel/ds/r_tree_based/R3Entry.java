package cz.melrevel.ds.r_tree_based;

import cz.melrevel.model.BoundingBox3D;

import java.util.UUID;

/**
 * 3D entry backing the R3D index.
 */
final class R3Entry<T> {
    /**
     * Mutable so that updateEndTime can replace the box in place.
     */
    BoundingBox3D mbr;
    final UUID payloadId; // leaf-level reference to object in the MVR tree's store
    // For fast updates of end times, we need the backref:
    RTree3D.Node3D<T> owner; // leaf node containing this entry

    /**
     * A leaf entry keeps child null. Its owner must be set when it is placed in a node, as insert
     * and split do.
     */
    R3Entry(BoundingBox3D mbr, UUID payloadId) {
        this.mbr = mbr;
        this.payloadId = payloadId;
        this.child = null;
    }

    // internal:
    private R3Entry(BoundingBox3D mbr, RTree3D.Node3D<T> child) {
        this.mbr = mbr;
        this.child = child;
        this.payloadId = null;
    }

    static <T> R3Entry<T> internal(BoundingBox3D mbr, RTree3D.Node3D<T> child) {
        return new R3Entry<>(mbr, child);
    }

    final RTree3D.Node3D<T> child; // only for internal nodes
}
