package cz.melrevel.ds.r_tree_based;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.TimeInterval;

import java.util.UUID;

/**
 * Reference to a leaf entry that was updated, used by the coordinator to keep
 * the 3D (x,y,t) tree in sync.
 */
record MVRLeafRef(BoundingBox2D box, TimeInterval interval, UUID payloadId) {
}
