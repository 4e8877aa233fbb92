/*
 * Tracks which item of a hero carousel is shown and how long it has been on screen, using
 * timestamps in milliseconds passed in by the caller instead of reading a clock. Every mutator
 * first calls settle, which adds the time since the last call to elapsedMs only while running, so
 * display time accrues only in running periods. tick then moves to the next item once 15 seconds
 * have built up. The selection is stored by item key rather than by index, so it survives a
 * resubmitted list whose order has changed.
 */
package fr.dalroza.tv.ui.portal.cinema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** État pur du carrousel : sélection, progression et pause automatique. */
public final class HeroCarouselState {
    public static final long DISPLAY_DURATION_MS = 15_000L;

    private List<CinemaItem> items = Collections.emptyList();
    private String selectedKey;
    private boolean running;
    private boolean pausedByUser;
    private long startedAt;
    private long elapsedMs;

    /**
     * Keeps the current selection and its elapsed time when its key is still in the new list;
     * otherwise it falls back to the first item and resets elapsed time. Fewer than two items
     * stops auto-advance, since there is nothing to rotate to.
     */
    public void submit(List<CinemaItem> newItems, long now) {
        settle(now);
        items = new ArrayList<>(newItems);
        if (items.isEmpty()) {
            running = false;
            return;
        }
        if (indexOf(selectedKey) < 0) {
            selectedKey = items.isEmpty() ? null : items.get(0).key();
            elapsedMs = 0L;
        }
        if (items.size() < 2) running = false;
    }

    public CinemaItem current() {
        int index = indexOf(selectedKey);
        return index < 0 ? null : items.get(index);
    }

    public CinemaItem next() {
        if (items.size() < 2) return null;
        return items.get((index() + 1) % items.size());
    }

    public int size() {
        return items.size();
    }

    public int index() {
        return Math.max(0, indexOf(selectedKey));
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPausedByUser() {
        return pausedByUser;
    }

    public String selectedKey() {
        return selectedKey;
    }

    public void setRunning(boolean running, long now) {
        settle(now);
        // Running is refused while the user has paused or when there are fewer than two items, so
        // setRunning(true) after a user pause leaves the carousel stopped.
        this.running = running && !pausedByUser && items.size() > 1;
        startedAt = now;
    }

    public void setPausedByUser(boolean paused, long now) {
        settle(now);
        pausedByUser = paused;
        if (paused) running = false;
    }

    public void select(int index, long now) {
        if (items.isEmpty()) return;
        selectedKey = items.get(Math.floorMod(index, items.size())).key();
        elapsedMs = 0L;
        startedAt = now;
    }

    public boolean tick(long now) {
        settle(now);
        if (running && elapsedMs >= DISPLAY_DURATION_MS) {
            // The index wraps through floorMod in select: with three items at index 2, select(3)
            // shows item 0.
            select(index() + 1, now);
            return true;
        }
        return false;
    }

    public long elapsed(long now) {
        settle(now);
        return Math.min(elapsedMs, DISPLAY_DURATION_MS);
    }

    /** Applique un état persistant sans laisser l'horloge réelle prendre de l'avance. */
    public void restore(String key, long elapsed, boolean pausedByUser) {
        selectedKey = key;
        elapsedMs = Math.max(0L, Math.min(elapsed, DISPLAY_DURATION_MS));
        this.pausedByUser = pausedByUser;
        running = false;
    }

    /**
     * Negative clock deltas count as zero. startedAt moves even while stopped, so a later resume
     * does not count the stopped time.
     */
    private void settle(long now) {
        if (running) elapsedMs += Math.max(0L, now - startedAt);
        startedAt = now;
    }

    private int indexOf(String key) {
        if (key == null) return -1;
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).key())) return i;
        }
        return -1;
    }
}
