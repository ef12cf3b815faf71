/*
 * Tree entry that holds either a fixed box for a stored item or a child node. When a child is
 * present, its current MBR is reported instead of the stored box.
 */
package cz.melrevel.model;

public class R2Entry {
    private final BoundingBox2D mbr;
    private final Node2D<? extends R2Entry> child;

    public R2Entry(BoundingBox2D mbr, Node2D<? extends R2Entry> child) {
        this.mbr = mbr;
        this.child = child;
    }

    public BoundingBox2D getMbr() {
        // an internal entry follows its child's current box
        return child != null ? child.mbr() : mbr;
    }

    public Node2D<? extends R2Entry> getChild() {
        return child;
    }
}
