/*
 * A progress value built only through static factories. It is either indeterminate, a
 * completed/total pair, or a list of child progress values, and getFraction reduces each form to a
 * single number.
 */
package com.zenrodor.java.task2;

import java.util.ArrayList;
import java.util.List;

public class TaskProgress {
    private boolean indeterminate;
    private long completed;
    private long total;
    private List<TaskProgress> children = new ArrayList<>();

    private TaskProgress(boolean indeterminate, long completed, long total, List<TaskProgress> children) {
        this.indeterminate = indeterminate;
        this.completed = completed;
        this.total = total;
        this.children = children;
    }

    public static TaskProgress createIndeterminate() {
        return new TaskProgress(true, 0, 0, new ArrayList<>());
    }

    public static TaskProgress of(long completed, long total) {
        return new TaskProgress(false, completed, total, new ArrayList<>());
    }

    /**
     * The list is stored as given, not copied, so later changes to it change this value's
     * fraction; completed and total stay zero and are ignored.
     */
    public static TaskProgress ofChildren(List<TaskProgress> children) {
        return new TaskProgress(false, 0, 0, children);
    }

    public static TaskProgress createZero() {
        return TaskProgress.of(0, 1);
    }

    /** The folder download task's name for createIndeterminate (no progress to show). */
    public static TaskProgress empty() {
        return createIndeterminate();
    }

    /** The folder download task's name for createZero (a child not started yet). */
    public static TaskProgress pending() {
        return createZero();
    }

    /** The folder download task's name for ofChildren. */
    public static TaskProgress combine(List<TaskProgress> children) {
        return ofChildren(children);
    }

    public boolean isIndeterminate() {
        return this.indeterminate;
    }

    /**
     * Indeterminate counts as 1. With children, the result is the plain mean of their fractions,
     * e.g. 0.5 and 1.0 give 0.75. Otherwise it is completed/total, and a total of 0 yields 0
     * instead of dividing by zero.
     */
    public double getFraction() {
        if (this.indeterminate) {
            return 1;
        }

        if (this.children.isEmpty() == false) {
            double sum = 0;
            for (TaskProgress item : this.children) {
                sum += item.getFraction();
            }

            if (this.children.size() == 0) {
                return 0;
            }

            return sum / (double) this.children.size();
        }

        if (this.total == 0) {
            return 0;
        }

        return (double) this.completed / (double) this.total;
    }
}
