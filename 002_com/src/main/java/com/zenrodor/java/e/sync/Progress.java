/*
 * Progress value for tasks: a done/total pair, an indeterminate marker, or an average over child
 * progresses, each resolved to a number by fraction().
 */
package com.zenrodor.java.e.sync;

import java.util.ArrayList;
import java.util.List;

public class Progress {

    private boolean indeterminate;
    private long done;
    private long total;
    private List<Progress> children = new ArrayList<>();

    private Progress(boolean indeterminate, long done, long total, List<Progress> children) {
        this.indeterminate = indeterminate;
        this.done = done;
        this.total = total;
        this.children = children;
    }

    public static Progress indeterminateProgress() {
        return new Progress(true, 0, 0, new ArrayList<>());
    }

    public static Progress of(long done, long total) {
        return new Progress(false, done, total, new ArrayList<>());
    }

    /**
     * The parent reports the plain mean of its child fractions, not weighted by size: children at
     * 1 of 4 and 1 of 2 give (0.25 + 0.5) / 2 = 0.375.
     */
    public static Progress ofChildren(List<Progress> children) {
        return new Progress(false, 0, 0, children);
    }

    /**
     * Zero done out of one, so fraction() is 0 without reaching the zero-total case.
     */
    public static Progress empty() {
        return of(0, 1);
    }

    /** The name the activity list reads the fraction by (= fraction). */
    public double getProgress() {
        return this.fraction();
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    /**
     * Indeterminate takes precedence over children and counts and reports 1. A total of 0 yields 0
     * instead of dividing by zero, and done above total is not clamped.
     */
    public double fraction() {
        if (this.indeterminate) {
            return 1;
        } else if (!this.children.isEmpty()) {
            double childSum = 0;
            for (Progress progress : this.children) {
                childSum += progress.fraction();
            }
            return (this.children.size() != 0) ? childSum / (double) this.children.size() : 0;
        }

        if (this.total == 0) {
            return 0;
        }

        return (double) this.done / (double) this.total;
    }
}
