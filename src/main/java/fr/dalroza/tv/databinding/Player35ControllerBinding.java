/*
 * Collects typed references to every control in the player35_controller layout: a FrameLayout root
 * holding exo_-prefixed views (text, ImageButtons, two Buttons and a media3 DefaultTimeBar)
 * alongside MaterialButtons, further ImageButtons and TextViews, and the LinearLayout and
 * HorizontalScrollView containers. Instances come only from bind, reached directly or through
 * either inflate overload. bind refuses to build one unless all thirty-four looked-up views exist,
 * throwing a NullPointerException that names the first missing id. Beyond that, the object only
 * hands out these final references and the root.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.R;

public final class Player35ControllerBinding implements ViewBinding {
  /**
   * Holds the same FrameLayout object as playerControllerRoot; getRoot returns it.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * findChildViewById returns a generic View type that is cast at each assignment in bind, so the
   * view behind each of these ImageButton ids must be an ImageButton or a subclass, or bind throws
   * ClassCastException.
   */
  @NonNull
  public final ImageButton btnExit;

  @NonNull
  public final ImageButton btnExpandTools;

  @NonNull
  public final ImageButton btnFullscreen;

  @NonNull
  public final ImageButton btnIrisBack;

  @NonNull
  public final ImageButton btnIrisOptions;

  /**
   * This button, the next three and btnTracks are typed as the Material Components MaterialButton,
   * so a plain Button under any of these ids would fail bind with a ClassCastException.
   */
  @NonNull
  public final MaterialButton btnNextEpisode;

  @NonNull
  public final MaterialButton btnPlayerOptions;

  @NonNull
  public final MaterialButton btnPreviousEpisode;

  @NonNull
  public final MaterialButton btnRestartPlayback;

  @NonNull
  public final ImageButton btnSubtitleTracks;

  @NonNull
  public final MaterialButton btnTracks;

  @NonNull
  public final LinearLayout episodeNavigationActions;

  @NonNull
  public final TextView exoDuration;

  /**
   * Typed as Button, unlike the ImageButton controls around it; exoRewWithAmount is the same.
   */
  @NonNull
  public final Button exoFfwdWithAmount;

  @NonNull
  public final ImageButton exoFullscreen;

  @NonNull
  public final ImageButton exoNext;

  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @NonNull
  public final ImageButton exoPrev;

  /**
   * DefaultTimeBar comes from the imported media3 UI library, so the view under exo_progress must
   * be that class or a subclass.
   */
  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final ImageButton exoRepeatToggle;

  @NonNull
  public final Button exoRewWithAmount;

  @NonNull
  public final ImageButton exoSettings;

  @NonNull
  public final ImageButton exoShuffle;

  @NonNull
  public final ImageButton exoSubtitle;

  @NonNull
  public final ImageButton exoVr;

  /**
   * The container fields are required just like the buttons, so restructuring the layout and
   * dropping a wrapper such as this one also makes bind throw.
   */
  @NonNull
  public final LinearLayout playerBottomBar;

  /**
   * Not looked up by id: bind assigns the root itself here, so this field and getRoot() return the
   * same FrameLayout.
   */
  @NonNull
  public final FrameLayout playerControllerRoot;

  @NonNull
  public final LinearLayout playerExtraActions;

  @NonNull
  public final LinearLayout playerIrisTop;

  @NonNull
  public final LinearLayout playerPrimaryActions;

  @NonNull
  public final LinearLayout playerToolsContent;

  @NonNull
  public final HorizontalScrollView playerToolsScroller;

  @NonNull
  public final TextView tvIrisTitle;

  @NonNull
  public final TextView videoQualityStatus;

  /**
   * Private, so every instance goes through bind; it only stores references and checks nothing,
   * relying on bind to have found each view.
   */
  private Player35ControllerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnExit,
      @NonNull ImageButton btnExpandTools, @NonNull ImageButton btnFullscreen,
      @NonNull ImageButton btnIrisBack, @NonNull ImageButton btnIrisOptions,
      @NonNull MaterialButton btnNextEpisode, @NonNull MaterialButton btnPlayerOptions,
      @NonNull MaterialButton btnPreviousEpisode, @NonNull MaterialButton btnRestartPlayback,
      @NonNull ImageButton btnSubtitleTracks, @NonNull MaterialButton btnTracks,
      @NonNull LinearLayout episodeNavigationActions, @NonNull TextView exoDuration,
      @NonNull Button exoFfwdWithAmount, @NonNull ImageButton exoFullscreen,
      @NonNull ImageButton exoNext, @NonNull ImageButton exoPlayPause,
      @NonNull TextView exoPosition, @NonNull ImageButton exoPrev,
      @NonNull DefaultTimeBar exoProgress, @NonNull ImageButton exoRepeatToggle,
      @NonNull Button exoRewWithAmount, @NonNull ImageButton exoSettings,
      @NonNull ImageButton exoShuffle, @NonNull ImageButton exoSubtitle, @NonNull ImageButton exoVr,
      @NonNull LinearLayout playerBottomBar, @NonNull FrameLayout playerControllerRoot,
      @NonNull LinearLayout playerExtraActions, @NonNull LinearLayout playerIrisTop,
      @NonNull LinearLayout playerPrimaryActions, @NonNull LinearLayout playerToolsContent,
      @NonNull HorizontalScrollView playerToolsScroller, @NonNull TextView tvIrisTitle,
      @NonNull TextView videoQualityStatus) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnExpandTools = btnExpandTools;
    this.btnFullscreen = btnFullscreen;
    this.btnIrisBack = btnIrisBack;
    this.btnIrisOptions = btnIrisOptions;
    this.btnNextEpisode = btnNextEpisode;
    this.btnPlayerOptions = btnPlayerOptions;
    this.btnPreviousEpisode = btnPreviousEpisode;
    this.btnRestartPlayback = btnRestartPlayback;
    this.btnSubtitleTracks = btnSubtitleTracks;
    this.btnTracks = btnTracks;
    this.episodeNavigationActions = episodeNavigationActions;
    this.exoDuration = exoDuration;
    this.exoFfwdWithAmount = exoFfwdWithAmount;
    this.exoFullscreen = exoFullscreen;
    this.exoNext = exoNext;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPrev = exoPrev;
    this.exoProgress = exoProgress;
    this.exoRepeatToggle = exoRepeatToggle;
    this.exoRewWithAmount = exoRewWithAmount;
    this.exoSettings = exoSettings;
    this.exoShuffle = exoShuffle;
    this.exoSubtitle = exoSubtitle;
    this.exoVr = exoVr;
    this.playerBottomBar = playerBottomBar;
    this.playerControllerRoot = playerControllerRoot;
    this.playerExtraActions = playerExtraActions;
    this.playerIrisTop = playerIrisTop;
    this.playerPrimaryActions = playerPrimaryActions;
    this.playerToolsContent = playerToolsContent;
    this.playerToolsScroller = playerToolsScroller;
    this.tvIrisTitle = tvIrisTitle;
    this.videoQualityStatus = videoQualityStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Player35ControllerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no container to build layout params from, so the root's
    // layout_ attributes in the XML are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Player35ControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps LayoutInflater returning the controller root rather than parent, which
    // bind needs; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.player35_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Player35ControllerBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // The thirty-four lookups run in declaration order, and the first null stops the chain, so a
      // layout missing both btnExit and videoQualityStatus reports btnExit only.
      id = R.id.btnExit;
      ImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnExpandTools;
      ImageButton btnExpandTools = ViewBindings.findChildViewById(rootView, id);
      if (btnExpandTools == null) {
        break missingId;
      }

      id = R.id.btnFullscreen;
      ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreen == null) {
        break missingId;
      }

      id = R.id.btnIrisBack;
      ImageButton btnIrisBack = ViewBindings.findChildViewById(rootView, id);
      if (btnIrisBack == null) {
        break missingId;
      }

      id = R.id.btnIrisOptions;
      ImageButton btnIrisOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnIrisOptions == null) {
        break missingId;
      }

      id = R.id.btnNextEpisode;
      MaterialButton btnNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnNextEpisode == null) {
        break missingId;
      }

      id = R.id.btnPlayerOptions;
      MaterialButton btnPlayerOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerOptions == null) {
        break missingId;
      }

      id = R.id.btnPreviousEpisode;
      MaterialButton btnPreviousEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviousEpisode == null) {
        break missingId;
      }

      id = R.id.btnRestartPlayback;
      MaterialButton btnRestartPlayback = ViewBindings.findChildViewById(rootView, id);
      if (btnRestartPlayback == null) {
        break missingId;
      }

      id = R.id.btnSubtitleTracks;
      ImageButton btnSubtitleTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnSubtitleTracks == null) {
        break missingId;
      }

      id = R.id.btnTracks;
      MaterialButton btnTracks = ViewBindings.findChildViewById(rootView, id);
      if (btnTracks == null) {
        break missingId;
      }

      id = R.id.episodeNavigationActions;
      // findChildViewById searches below each child of the root, so containers and the views
      // nested inside them are found at any depth.
      LinearLayout episodeNavigationActions = ViewBindings.findChildViewById(rootView, id);
      if (episodeNavigationActions == null) {
        break missingId;
      }

      // The ids from here through exo_vr use underscore names while their fields are camel-case;
      // exoFfwdWithAmount, for example, is found under R.id.exo_ffwd_with_amount, so renaming an
      // id in the XML changes the id used here.
      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      id = R.id.exo_ffwd_with_amount;
      Button exoFfwdWithAmount = ViewBindings.findChildViewById(rootView, id);
      if (exoFfwdWithAmount == null) {
        break missingId;
      }

      id = R.id.exo_fullscreen;
      ImageButton exoFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (exoFullscreen == null) {
        break missingId;
      }

      id = R.id.exo_next;
      ImageButton exoNext = ViewBindings.findChildViewById(rootView, id);
      if (exoNext == null) {
        break missingId;
      }

      id = R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_prev;
      ImageButton exoPrev = ViewBindings.findChildViewById(rootView, id);
      if (exoPrev == null) {
        break missingId;
      }

      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.exo_repeat_toggle;
      ImageButton exoRepeatToggle = ViewBindings.findChildViewById(rootView, id);
      if (exoRepeatToggle == null) {
        break missingId;
      }

      id = R.id.exo_rew_with_amount;
      Button exoRewWithAmount = ViewBindings.findChildViewById(rootView, id);
      if (exoRewWithAmount == null) {
        break missingId;
      }

      id = R.id.exo_settings;
      ImageButton exoSettings = ViewBindings.findChildViewById(rootView, id);
      if (exoSettings == null) {
        break missingId;
      }

      id = R.id.exo_shuffle;
      ImageButton exoShuffle = ViewBindings.findChildViewById(rootView, id);
      if (exoShuffle == null) {
        break missingId;
      }

      id = R.id.exo_subtitle;
      ImageButton exoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (exoSubtitle == null) {
        break missingId;
      }

      id = R.id.exo_vr;
      ImageButton exoVr = ViewBindings.findChildViewById(rootView, id);
      if (exoVr == null) {
        break missingId;
      }

      id = R.id.playerBottomBar;
      LinearLayout playerBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (playerBottomBar == null) {
        break missingId;
      }

      // The root needs no lookup and cannot be missing, so id is not reassigned and still holds
      // R.id.playerBottomBar; no break can occur before the next assignment, so the error message
      // never uses that stale value.
      FrameLayout playerControllerRoot = (FrameLayout) rootView;

      id = R.id.playerExtraActions;
      LinearLayout playerExtraActions = ViewBindings.findChildViewById(rootView, id);
      if (playerExtraActions == null) {
        break missingId;
      }

      id = R.id.playerIrisTop;
      LinearLayout playerIrisTop = ViewBindings.findChildViewById(rootView, id);
      if (playerIrisTop == null) {
        break missingId;
      }

      id = R.id.playerPrimaryActions;
      LinearLayout playerPrimaryActions = ViewBindings.findChildViewById(rootView, id);
      if (playerPrimaryActions == null) {
        break missingId;
      }

      id = R.id.playerToolsContent;
      LinearLayout playerToolsContent = ViewBindings.findChildViewById(rootView, id);
      if (playerToolsContent == null) {
        break missingId;
      }

      id = R.id.playerToolsScroller;
      HorizontalScrollView playerToolsScroller = ViewBindings.findChildViewById(rootView, id);
      if (playerToolsScroller == null) {
        break missingId;
      }

      id = R.id.tvIrisTitle;
      TextView tvIrisTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvIrisTitle == null) {
        break missingId;
      }

      id = R.id.videoQualityStatus;
      TextView videoQualityStatus = ViewBindings.findChildViewById(rootView, id);
      if (videoQualityStatus == null) {
        break missingId;
      }

      // Reaching here means all thirty-four lookups returned views; the root is cast to
      // FrameLayout again, and it and playerControllerRoot end up as the same object.
      return new Player35ControllerBinding((FrameLayout) rootView, btnExit, btnExpandTools,
          btnFullscreen, btnIrisBack, btnIrisOptions, btnNextEpisode, btnPlayerOptions,
          btnPreviousEpisode, btnRestartPlayback, btnSubtitleTracks, btnTracks,
          episodeNavigationActions, exoDuration, exoFfwdWithAmount, exoFullscreen, exoNext,
          exoPlayPause, exoPosition, exoPrev, exoProgress, exoRepeatToggle, exoRewWithAmount,
          exoSettings, exoShuffle, exoSubtitle, exoVr, playerBottomBar, playerControllerRoot,
          playerExtraActions, playerIrisTop, playerPrimaryActions, playerToolsContent,
          playerToolsScroller, tvIrisTitle, videoQualityStatus);
    }
    // Reached only through a break, with id holding the failed lookup; a missing exo_progress, for
    // example, yields a message ending in that id's full resource name. NullPointerException is
    // unchecked, so callers of bind and inflate are not forced to catch it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
