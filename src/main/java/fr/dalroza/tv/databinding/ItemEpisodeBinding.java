/*
 * Gives typed access to the six child views of an episode row whose root is a LinearLayout: one
 * ImageButton, one ImageView, one ProgressBar and three TextViews. Callers get an instance from
 * either inflate overload, which inflates R.layout.item_episode and hands the result to bind, or
 * they call bind directly on a view they already hold. All lookups and checks happen in bind, and
 * since the fields are final and set only there, each binding stays tied to the one view tree it
 * was built from.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.dalroza.tv.R;

public final class ItemEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnEpisodeMore;

  @NonNull
  public final ImageView imgEpisode;

  @NonNull
  public final ProgressBar progressEpisode;

  @NonNull
  public final TextView textRowLabel;

  @NonNull
  public final TextView tvEpisodeMeta;

  @NonNull
  public final TextView tvEpisodePlot;

  private ItemEpisodeBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnEpisodeMore,
      @NonNull ImageView imgEpisode, @NonNull ProgressBar progressEpisode,
      @NonNull TextView textRowLabel, @NonNull TextView tvEpisodeMeta,
      @NonNull TextView tvEpisodePlot) {
    this.rootView = rootView;
    this.btnEpisodeMore = btnEpisodeMore;
    this.imgEpisode = imgEpisode;
    this.progressEpisode = progressEpisode;
    this.textRowLabel = textRowLabel;
    this.tvEpisodeMeta = tvEpisodeMeta;
    this.tvEpisodePlot = tvEpisodePlot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, LayoutInflater has no container to build layout params from, so the root's
    // layout_ attributes in the XML are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root itself rather than the parent, which bind
    // needs; the parent still supplies the layout params.
    View root = inflater.inflate(R.layout.item_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemEpisodeBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      // Lookups run in this fixed order, so when several views are missing the error names the
      // earliest one, for example btnEpisodeMore before imgEpisode.
      id = R.id.btnEpisodeMore;
      ImageButton btnEpisodeMore = ViewBindings.findChildViewById(rootView, id);
      if (btnEpisodeMore == null) {
        break missingId;
      }

      id = R.id.imgEpisode;
      ImageView imgEpisode = ViewBindings.findChildViewById(rootView, id);
      if (imgEpisode == null) {
        break missingId;
      }

      id = R.id.progressEpisode;
      ProgressBar progressEpisode = ViewBindings.findChildViewById(rootView, id);
      if (progressEpisode == null) {
        break missingId;
      }

      id = R.id.textRowLabel;
      TextView textRowLabel = ViewBindings.findChildViewById(rootView, id);
      if (textRowLabel == null) {
        break missingId;
      }

      id = R.id.tvEpisodeMeta;
      TextView tvEpisodeMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodeMeta == null) {
        break missingId;
      }

      id = R.id.tvEpisodePlot;
      TextView tvEpisodePlot = ViewBindings.findChildViewById(rootView, id);
      if (tvEpisodePlot == null) {
        break missingId;
      }

      // Reaching here means all six lookups succeeded; the root cast throws ClassCastException if
      // the layout root is not a LinearLayout.
      return new ItemEpisodeBinding((LinearLayout) rootView, btnEpisodeMore, imgEpisode,
          progressEpisode, textRowLabel, tvEpisodeMeta, tvEpisodePlot);
    }
    // getResourceName gives the full package:type/entry form, so a missing tvEpisodePlot produces
    // a message ending in its readable entry name rather than a raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
