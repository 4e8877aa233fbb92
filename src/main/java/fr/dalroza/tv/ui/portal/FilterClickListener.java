/*
 * Click listener that captures a catalogue category and the dialog's state, then hands everything,
 * plus the clicked view, to PortalActivity.showCatalogOptions. That state covers count, index,
 * position, order and limit arrays, flag arrays, preferences with a persist switch, a button, the
 * search field and a completion callback. It keeps no logic of its own.
 */
package fr.dalroza.tv.ui.portal;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.ui.portal.cinema.CinemaCatalog;

import java.util.function.BooleanSupplier;

/**
 * Arrays are held by reference and shared with the creator, so the values seen on click are
 * whatever they hold at that moment, not at construction.
 */
public final class FilterClickListener implements View.OnClickListener {
    public final PortalActivity activity;
    public final CinemaCatalog.Category category;
    public final int[] counts;
    public final boolean[] flags;
    public final boolean[] checked;
    public final BooleanSupplier ready;
    public final Dialog dialog;
    public final Runnable onDone;
    public final int[] indices;
    public final String[] names;
    public final int[] positions;
    public final SharedPreferences preferences;
    public final MaterialButton button;
    public final boolean persist;
    public final int[] order;
    public final int[] limits;
    public final EditText text;

    public FilterClickListener(PortalActivity activity, CinemaCatalog.Category category, int[] counts,
            boolean[] flags, boolean[] checked, BooleanSupplier ready, Dialog dialog, Runnable onDone,
            int[] indices, String[] names, int[] positions, SharedPreferences preferences,
            MaterialButton button, boolean persist, int[] order, int[] limits, EditText text) {
        this.activity = activity;
        this.category = category;
        this.counts = counts;
        this.flags = flags;
        this.checked = checked;
        this.ready = ready;
        this.dialog = dialog;
        this.onDone = onDone;
        this.indices = indices;
        this.names = names;
        this.positions = positions;
        this.preferences = preferences;
        this.button = button;
        this.persist = persist;
        this.order = order;
        this.limits = limits;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended last. Five int[] and two boolean[] parameters share types,
        // so the order must match the target's signature or values will silently land in the wrong
        // parameters.
        activity.showCatalogOptions(category, counts, flags, checked, ready,
                dialog, onDone, indices, names, positions, preferences, button, persist, order, limits, text, view);
    }
}
