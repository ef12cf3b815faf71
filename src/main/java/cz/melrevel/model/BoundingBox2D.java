/*
 * Immutable axis-aligned rectangle with an overlap test, union and area. The constructor throws
 * IllegalArgumentException on inverted bounds, so every instance has min no greater than max on
 * both axes.
 */
package cz.melrevel.model;

import org.jetbrains.annotations.NotNull;

public record BoundingBox2D(double minX, double minY, double maxX, double maxY) {
    public BoundingBox2D {
        if (minX > maxX || minY > maxY) throw new IllegalArgumentException("invalid box");
    }

    public boolean intersects(BoundingBox2D o) {
        // Touching edges count as overlap, so x ranges [0,1] and [1,2] intersect.
        return !(o.minX > this.maxX || o.maxX < this.minX || o.minY > this.maxY || o.maxY < this.minY);
    }

    public static BoundingBox2D union(BoundingBox2D a, BoundingBox2D b) {
        return new BoundingBox2D(Math.min(a.minX, b.minX), Math.min(a.minY, b.minY), Math.max(a.maxX, b.maxX), Math.max(a.maxY, b.maxY));
    }

    public double area() {
        return (maxX - minX) * (maxY - minY);
    }

    @Override
    public @NotNull String toString() {
        return String.format("BBox[%.3f,%.3f..%.3f,%.3f]", minX, minY, maxX, maxY);
    }
}
