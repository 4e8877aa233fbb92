/*
 * Binds the activity_player layout, whose root FrameLayout holds the playback view, a touch-lock
 * overlay, panels for errors and the next episode, four buttons and four text views. inflate
 * produces the tree and defers to bind, which resolves all twelve children by ID in alphabetical
 * order before constructing the instance. A single absent view aborts binding with a
 * NullPointerException naming it, so a caller never gets a binding with some views unset. Fields
 * are final and public; the root stays private behind getRoot.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * Typed as FrameLayout to match the cast in bind. getRoot returns it under that narrower type,
   * overriding ViewBinding's View return.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnCancelNext;

  @NonNull
  public final MaterialButton btnPlayerBack;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final MaterialButton btnUnlockPlayer;

  @NonNull
  public final LinearLayout nextEpisodePanel;

  @NonNull
  public final LinearLayout playerErrorPanel;

  @NonNull
  public final FrameLayout playerTouchLock;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView tvNextCountdown;

  @NonNull
  public final TextView tvPlayerError;

  @NonNull
  public final TextView tvRecoveryInfo;

  @NonNull
  public final TextView tvSeekFeedback;

  /**
   * bind is the only place that creates instances, and it passes each view only after confirming
   * it was found.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnCancelNext, @NonNull MaterialButton btnPlayerBack,
      @NonNull MaterialButton btnRetry, @NonNull MaterialButton btnUnlockPlayer,
      @NonNull LinearLayout nextEpisodePanel, @NonNull LinearLayout playerErrorPanel,
      @NonNull FrameLayout playerTouchLock, @NonNull PlayerView playerView,
      @NonNull TextView tvNextCountdown, @NonNull TextView tvPlayerError,
      @NonNull TextView tvRecoveryInfo, @NonNull TextView tvSeekFeedback) {
    this.rootView = rootView;
    this.btnCancelNext = btnCancelNext;
    this.btnPlayerBack = btnPlayerBack;
    this.btnRetry = btnRetry;
    this.btnUnlockPlayer = btnUnlockPlayer;
    this.nextEpisodePanel = nextEpisodePanel;
    this.playerErrorPanel = playerErrorPanel;
    this.playerTouchLock = playerTouchLock;
    this.playerView = playerView;
    this.tvNextCountdown = tvNextCountdown;
    this.tvPlayerError = tvPlayerError;
    this.tvRecoveryInfo = tvRecoveryInfo;
    this.tvSeekFeedback = tvSeekFeedback;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and attachToParent false, so the root is returned detached and
    // without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes inflate return the layout root. With true it would
    // return parent, and bind would then search and cast the wrong tree.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // Attaching happens only on request, and then parent must be non-null or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its ID for the error message.
    int id;
    // Twelve lookups run in sequence from btnCancelNext to tvSeekFeedback, and a missing view
    // stops the search at once, so later views are not checked. Example: if playerTouchLock and
    // tvRecoveryInfo are both absent, the seventh lookup fails. id stays R.id.playerTouchLock, and
    // only that name appears in the error.
    missingId: {
      id = R.id.btnCancelNext;
      MaterialButton btnCancelNext = ViewBindings.findChildViewById(rootView, id);
      if (btnCancelNext == null) {
        break missingId;
      }

      id = R.id.btnPlayerBack;
      MaterialButton btnPlayerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerBack == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btnUnlockPlayer;
      MaterialButton btnUnlockPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnUnlockPlayer == null) {
        break missingId;
      }

      id = R.id.nextEpisodePanel;
      LinearLayout nextEpisodePanel = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodePanel == null) {
        break missingId;
      }

      id = R.id.playerErrorPanel;
      LinearLayout playerErrorPanel = ViewBindings.findChildViewById(rootView, id);
      if (playerErrorPanel == null) {
        break missingId;
      }

      id = R.id.playerTouchLock;
      FrameLayout playerTouchLock = ViewBindings.findChildViewById(rootView, id);
      if (playerTouchLock == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.tvNextCountdown;
      TextView tvNextCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvNextCountdown == null) {
        break missingId;
      }

      id = R.id.tvPlayerError;
      TextView tvPlayerError = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayerError == null) {
        break missingId;
      }

      id = R.id.tvRecoveryInfo;
      TextView tvRecoveryInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRecoveryInfo == null) {
        break missingId;
      }

      id = R.id.tvSeekFeedback;
      TextView tvSeekFeedback = ViewBindings.findChildViewById(rootView, id);
      if (tvSeekFeedback == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; any other type throws
      // ClassCastException here, after all twelve lookups have succeeded.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnCancelNext, btnPlayerBack,
          btnRetry, btnUnlockPlayer, nextEpisodePanel, playerErrorPanel, playerTouchLock,
          playerView, tvNextCountdown, tvPlayerError, tvRecoveryInfo, tvSeekFeedback);
    }
    // Runs only after a break from the block above, when id still holds the ID of the first view
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
