/*
 * Axis-aligned box over x, y and a time range in epoch seconds, built from a 2D box and a
 * TimeInterval, with overlap, union and volume defined over all three axes.
 */
package cz.melrevel.model;

public record BoundingBox3D(double minX, double minY, double maxX, double maxY, long minT, long maxT) {
    /**
     * Covers the whole double plane and times from -2^61 to 2^61-1, so it intersects any box whose
     * time range overlaps that span.
     */
    public static final BoundingBox3D FULL_2D = new BoundingBox3D(-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -1L << 61, (1L << 61) - 1);

    public BoundingBox3D {
        // The check is an assert, so inverted bounds are rejected only when assertions are
        // enabled.
        assert !(minX > maxX || minY > maxY || minT > maxT);
    }

    public static BoundingBox3D from2DAndTime(BoundingBox2D b2, TimeInterval ti) {
        // getEpochSecond drops any sub-second part of the interval's instants.
        return new BoundingBox3D(b2.minX(), b2.minY(), b2.maxX(), b2.maxY(), ti.start().getEpochSecond(), ti.end().getEpochSecond());
    }

    public BoundingBox3D withTime(TimeInterval ti) {
        return new BoundingBox3D(minX, minY, maxX, maxY, ti.start().getEpochSecond(), ti.end().getEpochSecond());
    }

    public boolean intersects(BoundingBox3D o) {
        boolean spatial = !(o.minX > this.maxX || o.maxX < this.minX || o.minY > this.maxY || o.maxY < this.minY);
        boolean temporal = !(o.minT > this.maxT || o.maxT < this.minT);
        return spatial && temporal;
    }

    public static BoundingBox3D union(BoundingBox3D a, BoundingBox3D b) {
        return new BoundingBox3D(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY), Math.min(a.minT, b.minT), Math.max(a.maxT, b.maxT));
    }

    public double volume() {
        // A zero time span counts as 1, so a single-instant box keeps its area as volume; a 2 by 3
        // box with minT equal to maxT gives 6.
        return (maxX - minX) * (maxY - minY) * Math.max(1L, (maxT - minT));
    }
}
