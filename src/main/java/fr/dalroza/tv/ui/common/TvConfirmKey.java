/*
 * Turns a confirm key (D-pad centre, Enter, gamepad A or numpad Enter) into a click on release, or
 * into a long click when held. handle() is meant to be called with each key event for the view. A
 * first down records the key code, device and down time as the identity of the press and shows the
 * pressed state, repeats of that press can mark it long, and the matching release performs the
 * click. The constructor chains into focus and attach changes so that losing focus or detaching
 * cancels a pending press.
 */
package fr.dalroza.tv.ui.common;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** Executes an ordinary click on key release, while preserving long press actions. */
public final class TvConfirmKey {
    /**
     * Zero means no press is pending.
     */
    private int key = 0;
    private int device;
    private long pressedAt;
    private boolean longPress;

    public TvConfirmKey(View view) {
        // The existing focus listener is kept and still called after the cancel.
        View.OnFocusChangeListener original = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener((changed, focused) -> {
            if (!focused) cancel(changed);
            if (original != null) original.onFocusChange(changed, focused);
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View ignored) {
            }

            @Override public void onViewDetachedFromWindow(View changed) {
                cancel(changed);
            }
        });
    }

    public boolean handle(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER
                && keyCode != KeyEvent.KEYCODE_BUTTON_A
                && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getRepeatCount() == 0) {
                // Clears any earlier press first, so stale state never survives into a new one.
                cancel(view);
                // Returning false leaves presses this class will not turn into a click to the
                // default key handling.
                if (!view.isFocused() || !view.hasWindowFocus() || !view.isEnabled()
                        || event.isCanceled()) return false;
                if (!view.isClickable() && !view.isLongClickable()) return false;
                key = keyCode;
                device = event.getDeviceId();
                pressedAt = event.getDownTime();
                view.setPressed(true);
            } else if (matches(keyCode, event) && event.isLongPress()) {
                longPress = true;
            }
            // Every confirm key down is consumed, including repeats of a press this class is not
            // tracking.
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (matches(keyCode, event)) {
                // A press is long if the system flagged a repeat as long or it was held past the
                // timeout; with a 500 ms timeout, a release after 620 ms is long.
                boolean longClick = longPress || event.getEventTime() - pressedAt
                        >= ViewConfiguration.getLongPressTimeout();
                // Clears the pressed state before the click runs.
                cancel(view);
                if (!event.isCanceled() && view.isFocused() && view.hasWindowFocus()
                        && view.isEnabled()) {
                    // A long hold on a view that is not long-clickable still gives an ordinary
                    // click.
                    if (longClick && view.isLongClickable()) view.performLongClick();
                    else view.performClick();
                }
            }
            // Unmatched releases are consumed too, so the default handling does not click for a
            // press that was not tracked.
            return true;
        }
        return false;
    }

    private boolean matches(int keyCode, KeyEvent event) {
        // The down time identifies a single press; a new press from the same key on the same
        // device has a different one.
        return key == keyCode && device == event.getDeviceId()
                && pressedAt == event.getDownTime();
    }

    /**
     * Idempotent; the pressed state is cleared only while a press is pending.
     */
    public void cancel(View view) {
        if (key == 0) return;
        key = 0;
        longPress = false;
        view.setPressed(false);
    }
}
