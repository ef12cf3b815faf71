/*
 * Keeps an in-memory R-tree over 2D boxes whose entries are either leaf payloads or references to
 * child nodes. An insert descends by least area enlargement, adds the entry to a leaf, refreshes
 * boxes up the parent chain, and splits any node holding more than M entries. When the root
 * splits, the tree grows a new root. Subclasses supply makeInternal, which wraps each split half
 * as an entry for its parent.
 */
package cz.melrevel.base_ds;

import cz.melrevel.model.BoundingBox2D;
import cz.melrevel.model.Node2D;
import cz.melrevel.model.R2Entry;
import cz.melrevel.utils.classes.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Base R-tree implementation for 2D Minimum Bounding Rectangles (MBRs).
 */
public abstract class AbstractRTree2D<E extends R2Entry> {

    /**
     * Most entries a node keeps; a node that reaches M + 1 entries is split.
     */
    protected final int M;
    protected Node2D<E> root;

    protected AbstractRTree2D(int maxEntries) {
        // Requests below 4 are raised to 4.
        this.M = Math.max(4, maxEntries);
        this.root = new Node2D<>(true);
    }

    protected void insertEntry(E e) {
        Node2D<E> leaf = chooseLeaf(root, e);
        leaf.getEntries().add(e);
        // Boxes are refreshed before the split so that ancestors already cover the new entry.
        adjustMBRUpwards(leaf);
        if (leaf.getEntries().size() > M) splitNode(leaf);
    }

    protected List<E> search(BoundingBox2D box) {
        List<E> out = new ArrayList<>();
        searchRec(root, box, out);
        return out;
    }

    // ---------- internals ----------

    private void searchRec(Node2D<E> n, BoundingBox2D box, List<E> out) {
        // At leaves, intersecting entries are results; at internal nodes, they only choose which
        // children to visit.
        if (n.isLeaf()) {
            for (E e : n.getEntries()) if (e.getMbr().intersects(box)) out.add(e);
        } else {
            for (E e : n.getEntries()) if (e.getMbr().intersects(box)) searchRec(cast(e.getChild()), box, out);
        }
    }

    private Node2D<E> chooseLeaf(Node2D<E> n, E e) {
        if (n.isLeaf()) return n;

        Node2D<E> bestChild = null;
        double bestInc = Double.POSITIVE_INFINITY;
        // Picks the child whose box gains the least area, e.g. a child of area 4 whose union with
        // the entry has area 16 costs 12; on equal cost, the child node with the smaller current
        // area wins.
        for (E ce : n.getEntries()) {
            double oldArea = ce.getMbr().area();
            BoundingBox2D uni = BoundingBox2D.union(ce.getMbr(), e.getMbr());
            double inc = uni.area() - oldArea;
            if (inc < bestInc) {
                bestInc = inc;
                bestChild = cast(ce.getChild());
            } else if (inc == bestInc) {
                assert bestChild != null;
                if (cast(ce.getChild()).mbrArea() < bestChild.mbrArea()) bestChild = cast(ce.getChild());
            }
        }
        assert bestChild != null;
        return chooseLeaf(bestChild, e);
    }

    private void adjustMBRUpwards(Node2D<E> n) {
        Node2D<E> cur = n;
        while (cur != null) {
            cur.recalcMBR();
            cur = cur.getParent();
        }
    }

    private void splitNode(Node2D<E> n) {
        // Splits run only on nodes with more than M, so at least 5, entries, so a seed pair always
        // exists.
        Pair<E, E> seeds = pickSeeds(n.getEntries());
        Node2D<E> n1 = new Node2D<>(n.isLeaf());
        Node2D<E> n2 = new Node2D<>(n.isLeaf());
        n1.setParent(n.getParent());
        n2.setParent(n.getParent());

        n1.getEntries().add(seeds.a());
        n2.getEntries().add(seeds.b());

        List<E> rem = new ArrayList<>(n.getEntries());
        rem.remove(seeds.a());
        rem.remove(seeds.b());

        // Remaining entries leave from the end of the list and join the half whose area grows
        // less; ties go to the half with the smaller area, else to n2.
        while (!rem.isEmpty()) {
            E e = rem.removeLast();
            double inc1 = areaIncrease(n1, e);
            double inc2 = areaIncrease(n2, e);
            if (inc1 < inc2) n1.getEntries().add(e);
            else if (inc2 < inc1) n2.getEntries().add(e);
            else {
                if (mbrArea(n1) < mbrArea(n2)) n1.getEntries().add(e);
                else n2.getEntries().add(e);
            }
        }

        // reparent children to new nodes
        if (!n1.isLeaf())
            for (var e : n1.getEntries()) cast(e.getChild()).setParent(n1);
        if (!n2.isLeaf())
            for (var e : n2.getEntries()) cast(e.getChild()).setParent(n2);

        n1.recalcMBR();
        n2.recalcMBR();

        // A split root gives way to a new internal root over both halves, which adds one level to
        // the tree.
        if (n.getParent() == null) {
            // new root
            var newRoot = new Node2D<E>(false);

            // subclass needs to implement convert n1.mbr() & n1 ref to E (the entry type)
            newRoot.getEntries().add(makeInternal(n1.mbr(), n1));
            newRoot.getEntries().add(makeInternal(n2.mbr(), n2));
            n1.setParent(newRoot);
            n2.setParent(newRoot);
            root = newRoot;
        } else {
            var p = n.getParent();
            // The old node's entry is found by reference and replaced by one entry per half.
            p.getEntries().removeIf(e -> e.getChild() == n);
            p.getEntries().add(makeInternal(n1.mbr(), n1));
            p.getEntries().add(makeInternal(n2.mbr(), n2));
            // propagate
            var cur = p;
            while (cur != null) {
                // An overflowing ancestor is split, and that split climbs on by itself, so the
                // loop stops; otherwise the ancestor's box is refreshed and the climb continues.
                if (cur.getEntries().size() > M) { splitNode(cur); break; }
                cur.recalcMBR();
                cur = cur.getParent();
            }
        }
    }

    // subclass creates internal entry
    protected abstract E makeInternal(BoundingBox2D mbr, Node2D<E> child);

    /**
     * Unchecked; relies on every child node of this tree holding entries of type E.
     */
    private @SuppressWarnings("unchecked") Node2D<E> cast(Node2D<? extends R2Entry> n) {
        return (Node2D<E>) n;
    }

    private double mbrArea(Node2D<E> n) {
        return n.mbrArea();
    }

    private double areaIncrease(Node2D<E> n, R2Entry e) {
        BoundingBox2D uni = BoundingBox2D.union(n.mbr(), e.getMbr());
        return uni.area() - n.mbrArea();
    }

    /**
     * Tries every pair and keeps the one wasting the most area, measured as union area minus both
     * boxes; the first such pair wins ties.
     */
    private Pair<E, E> pickSeeds(List<E> es) {
        double worstWaste = Double.NEGATIVE_INFINITY;
        E s1 = null, s2 = null;
        for (int i = 0; i < es.size(); i++) {
            for (int j = i + 1; j < es.size(); j++) {
                E a = es.get(i), b = es.get(j);
                double d = BoundingBox2D.union(a.getMbr(), b.getMbr()).area() - a.getMbr().area() - b.getMbr().area();
                if (d > worstWaste) {
                    worstWaste = d;
                    s1 = a;
                    s2 = b;
                }
            }
        }
        return new Pair<>(s1, s2);
    }

}
