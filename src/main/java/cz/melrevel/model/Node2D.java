/*
 * Tree node with a mutable entry list, a parent link and a lazily cached MBR that is the union of
 * its entries' boxes.
 */
package cz.melrevel.model;

import java.util.ArrayList;
import java.util.List;

public final class Node2D<E extends R2Entry> {
    private final boolean isLeaf;
    private final List<E> entries = new ArrayList<>();
    private Node2D<E> parent;
    private BoundingBox2D cachedMBR;

    public Node2D(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    /**
     * With no entries the result stays null, so mbr() recomputes on every call and mbrArea()
     * returns 0.
     */
    public void recalcMBR() {
        BoundingBox2D b = null;
        for (E e : entries) b = (b == null) ? e.getMbr() : BoundingBox2D.union(b, e.getMbr());
        cachedMBR = b;
    }

    public BoundingBox2D mbr() {
        // Nothing clears the cache when entries change, so callers must call recalcMBR or
        // setCachedMBR afterwards or get the old box.
        if (cachedMBR == null) recalcMBR();
        return cachedMBR;
    }

    public double mbrArea() {
        BoundingBox2D b = mbr();
        return b == null ? 0.0 : b.area();
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    /**
     * Returns the live list, so edits through it change this node directly.
     */
    public List<E> getEntries() {
        return entries;
    }

    public Node2D<E> getParent() {
        return parent;
    }

    public void setParent(Node2D<E> parent) {
        this.parent = parent;
    }

    public BoundingBox2D getCachedMBR() {
        return cachedMBR;
    }

    public void setCachedMBR(BoundingBox2D cachedMBR) {
        this.cachedMBR = cachedMBR;
    }
}
