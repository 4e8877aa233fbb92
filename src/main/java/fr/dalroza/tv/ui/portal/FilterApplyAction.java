/*
 * Runnable that bundles the state of a filter dialog and forwards all of it, in constructor order,
 * to PortalActivity.filterCatalog when run. That state covers the search field, count, flag and
 * position arrays, atomic holders, the summary and title views, the cards adapter with its layout
 * manager, the dialog and a completion callback. No filtering happens here; behaviour changes
 * belong in the target method.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import fr.dalroza.tv.ui.portal.cinema.CinemaCardsAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Fields are public and final; the arrays and atomic holders are shared by reference with whoever
 * built this action, so updates made to them after construction are visible when run executes.
 */
public final class FilterApplyAction implements Runnable {
    public final PortalActivity activity;
    public final EditText text;
    public final int[] counts;
    public final AtomicInteger counter;
    public final boolean[] flags;
    public final int[] indices;
    public final boolean[] checked;
    public final boolean[] enabled;
    public final AtomicReference pending;
    public final BooleanSupplier ready;
    public final TextView summary;
    public final List items;
    public final Dialog dialog;
    public final AtomicReference selected;
    public final CinemaCardsAdapter adapter;
    public final String[] names;
    public final int[] positions;
    public final LinearLayoutManager manager;
    public final TextView title;
    public final Runnable onDone;

    public FilterApplyAction(PortalActivity activity, EditText text, int[] counts,
            AtomicInteger counter, boolean[] flags, int[] indices, boolean[] checked, boolean[] enabled,
            AtomicReference pending, BooleanSupplier ready, TextView summary, List items, Dialog dialog,
            AtomicReference selected, CinemaCardsAdapter adapter, String[] names, int[] positions,
            LinearLayoutManager manager, TextView title, Runnable onDone) {
        this.activity = activity;
        this.text = text;
        this.counts = counts;
        this.counter = counter;
        this.flags = flags;
        this.indices = indices;
        this.checked = checked;
        this.enabled = enabled;
        this.pending = pending;
        this.ready = ready;
        this.summary = summary;
        this.items = items;
        this.dialog = dialog;
        this.selected = selected;
        this.adapter = adapter;
        this.names = names;
        this.positions = positions;
        this.manager = manager;
        this.title = title;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // Arguments must follow the target's parameter order exactly. Several share a type (three
        // int[], three boolean[], two AtomicReference, two TextView), so swapping two of them
        // would still compile but pass the wrong data.
        activity.filterCatalog(text, counts, counter, flags, indices,
                checked, enabled, pending, ready, summary, items, dialog, selected, adapter, names, positions,
                manager, title, onDone);
    }
}
