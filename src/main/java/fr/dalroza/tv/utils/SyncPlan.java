/*
 * Holds a snapshot of which of six catalog sync steps have finished and reports what is left. The
 * remaining steps always come in the enum's declaration order, from live categories to series
 * streams.
 */
package fr.dalroza.tv.utils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public final class SyncPlan {

    public enum Step {
        LIVE_CAT,
        LIVE_STREAM,
        MOVIE_CAT,
        MOVIE_STREAM,
        SERIES_CAT,
        SERIES_STREAM
    }

    private final Set<Step> done;

    private SyncPlan(Set<Step> done) {
        this.done = done;
    }

    public static SyncPlan of(Set<Step> completed) {
        // EnumSet.copyOf cannot infer the enum type from an empty collection that is not an
        // EnumSet, so null and empty inputs get an explicit empty set. The copy also keeps later
        // changes to the caller's set out of the plan.
        if (completed == null || completed.isEmpty()) {
            return new SyncPlan(EnumSet.noneOf(Step.class));
        }
        return new SyncPlan(EnumSet.copyOf(completed));
    }

    public boolean isDone(Step step) {
        return done.contains(step);
    }

    public boolean isComplete() {
        return done.containsAll(EnumSet.allOf(Step.class));
    }

    public List<Step> remaining() {
        List<Step> remaining = new ArrayList<>();
        for (Step step : Step.values()) {
            if (!done.contains(step)) remaining.add(step);
        }
        return remaining;
    }
}
