package cz.melrevel.model;

import java.time.Instant;

/**
 * Closed [start, end] time range; an instant has start == end. {@link #END_OF_TIME} marks an
 * open-ended interval.
 *
 * @param start inclusive start
 * @param end   inclusive end
 */
public record TimeInterval(
        Instant start,
        Instant end
) {

    /**
     * Sentinel for an open-ended interval.
     */
    public static final Instant END_OF_TIME = Instant.MAX;

    public TimeInterval {
        // Equal bounds are allowed, so an instant is valid. A null bound throws
        // NullPointerException here.
        if (start.isAfter(end)) throw new IllegalArgumentException("start > end");
    }

    public static TimeInterval of(Instant start, Instant end) {
        return new TimeInterval(start, end);
    }

    /**
     * Zero-length instant {@code [t, t]}.
     */
    public static TimeInterval instant(Instant t) {
        return new TimeInterval(t, t);
    }

    /**
     * Two closed ranges intersect (their times overlap or touch at an endpoint).
     */
    public boolean overlaps(TimeInterval other) {
        // Intervals that only touch still overlap, e.g. [1, 2] and [2, 3].
        return !this.start.isAfter(other.end) && !other.start.isAfter(this.end);
    }

    public boolean contains(Instant t) {
        return !t.isBefore(start) && !t.isAfter(end);
    }

    public boolean isInstant() {
        return start.equals(end);
    }

    /**
     * Length of the range in whole seconds, ignoring nanoseconds (seconds of {@code end - start}).
     */
    public long durationSeconds() {
        // Nanoseconds are dropped, so start 10.9s and end 12.1s give 2, not 1.2.
        return end.getEpochSecond() - start.getEpochSecond();
    }

    /**
     * Copy with a replaced end bound.
     */
    public TimeInterval withEnd(Instant newEnd) {
        // Runs the range check, so an end before start throws.
        return new TimeInterval(start, newEnd);
    }
}
