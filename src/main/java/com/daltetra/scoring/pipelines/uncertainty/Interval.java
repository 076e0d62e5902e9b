/*
 * Immutable bounds; size is computed once as upper minus lower, negative if swapped.
 */
package com.daltetra.scoring.pipelines.uncertainty;

public class Interval {
    public final double lower;
    public final double upper;
    public final double size;

    public Interval(double lower, double upper) {
        this.lower = lower;
        this.upper = upper;
        this.size = upper - lower;
    }

}
