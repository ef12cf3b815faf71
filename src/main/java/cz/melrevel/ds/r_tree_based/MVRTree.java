package cz.melrevel.ds.r_tree_based;

import cz.melrevel.base_ds.AbstractRTree2D;
import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.Node2D;
import cz.melrevel.model.R2Entry;
import cz.melrevel.model.TimeInterval;
import cz.melrevel.model.interfaces.SpatioTemporalObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Partially-persistent R-tree layer approximating an MVR-tree:
 * - Leaf entries carry (mbr, interval) and point to an object id.
 * - "Delete" is a logical deletion: set end time on entries referring to that object.
 * - Queries: spatial pruning with MBRs + interval overlap test at leaves (not at internals).
 */
final class MVRTree<T> extends AbstractRTree2D<MVREntry> {

    // payload registry; keyToId tracks the latest version per key
    private final Map<UUID, SpatioTemporalObject<T>> store = new HashMap<>();
    /**
     * Reinserting a key overwrites its id, so only the latest version can be logically deleted.
     * Older versions stay in store.
     */
    private final Map<Object, UUID> keyToId = new HashMap<>();

    MVRTree(int maxEntries) {
        super(maxEntries);
    }

    @Override
    protected MVREntry makeInternal(BoundingBox2D mbr, Node2D<MVREntry> child) {
        return MVREntry.internal(mbr, child);
    }

    // --- Updates ---

    /**
     * Insert a new version with the object's time interval.
     */
    List<MVRLeafRef> insert(SpatioTemporalObject<T> obj) {
        // Every insert gets a fresh id, so the same key inserted twice yields two versions.
        UUID id = UUID.randomUUID();
        store.put(id, obj);
        keyToId.put(obj.key(), id);

        MVREntry leaf = MVREntry.leaf(obj.box(), obj.time(), id);
        insertEntry(leaf);
        return List.of(new MVRLeafRef(leaf.getMbr(), leaf.interval, id));
    }

    /**
     * Logical delete: set end instant on the open entry of the latest version for key.
     */
    List<MVRLeafRef> logicalDelete(Object key, Instant deletionTime) {
        UUID id = keyToId.get(key);
        // For an unknown key or a missing object, nothing changes and the list is empty.
        if (id == null) return Collections.emptyList();
        var obj = store.get(id);
        if (obj == null) return Collections.emptyList();

        List<MVRLeafRef> affected = new ArrayList<>();
        // The callback returns true, so the search stops at the first entry with this id, even
        // when its interval is already closed.
        findAndUpdate(root, id, e -> {
            // mark only "open" intervals
            if (e.interval.end().equals(TimeInterval.END_OF_TIME)) {
                // Only an interval still ending at END_OF_TIME is closed. A second delete leaves
                // it unchanged and reports nothing.
                e.interval = e.interval.withEnd(deletionTime);
                affected.add(new MVRLeafRef(e.getMbr(), e.interval, e.leafId));
            }
            return true;
        });
        return affected;
    }

    // --- Queries ---

    List<SpatioTemporalObject<T>> query(BoundingBox2D area, TimeInterval time) {
        List<SpatioTemporalObject<T>> out = new ArrayList<>();
        // A null interval means the current instant.
        if (time == null) time = TimeInterval.instant(Instant.now());
        queryRec(root, area, time, out);
        return out;
    }

    SpatioTemporalObject<T> getById(UUID id) {
        return store.get(id);
    }

    // --- internal traversal ---

    private void queryRec(Node2D<MVREntry> n, BoundingBox2D area, TimeInterval ti, List<SpatioTemporalObject<T>> out) {
        // Time is tested only at leaves. Internal boxes carry no interval, so pruning there is
        // spatial only.
        if (n.isLeaf()) {
            for (var e : n.getEntries()) {
                // prune by spatial MBR then temporal interval
                if (e.getMbr().intersects(area) && e.interval.overlaps(ti)) {
                    var obj = store.get(e.leafId);
                    if (obj != null) out.add(obj);
                }
            }
        } else {
            for (var e : n.getEntries()) {
                if (e.getMbr().intersects(area)) {
                    queryRec(cast(e.getChild()), area, ti, out);
                }
            }
        }
    }

    private Node2D<MVREntry> cast(Node2D<? extends R2Entry> n) {
        return (Node2D<MVREntry>) n;
    }

    /**
     * Returns the updater's result for the first matching leaf entry, or false if none is found.
     */
    private boolean findAndUpdate(Node2D<MVREntry> n, UUID id, Predicate<MVREntry> updater) {
        if (n.isLeaf()) {
            for (var e : n.getEntries()) {
                if (Objects.equals(e.leafId, id)) {
                    return updater.test(e);
                }
            }
        } else {
            for (var e : n.getEntries()) {
                if (findAndUpdate(cast(e.getChild()), id, updater)) return true;
            }
        }
        return false;
    }
}
