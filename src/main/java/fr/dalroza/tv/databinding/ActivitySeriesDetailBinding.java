/*
 * Wraps the activity_series_detail layout: a ConstraintLayout root with fifteen required children.
 * These cover the toolbar, the series artwork and header, the season, filter, info and resume
 * buttons, a progress bar, an empty-state text and the episodes RecyclerView. The two inflate
 * overloads build the tree and pass it to bind, which finds each child by ID and hands them all to
 * the private constructor. Callers then read the final fields. It uses the same find-in-order,
 * fail-on-first-missing scheme as the portal binding, so a missing ID stops construction and its
 * resource name appears in the message.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.R;

/**
 * All fields are final and non-null once built, because the only constructor is private and
 * reached only after every lookup in bind succeeds.
 */
public final class ActivitySeriesDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnEpisodeFilters;

  @NonNull
  public final MaterialButton btnSeason;

  @NonNull
  public final ImageButton btnSeriesInfo;

  @NonNull
  public final MaterialButton btnSeriesResume;

  @NonNull
  public final LinearLayout episodeTools;

  @NonNull
  public final ImageView imgSeries;

  @NonNull
  public final ProgressBar progressSeries;

  @NonNull
  public final RecyclerView rvEpisodes;

  @NonNull
  public final FrameLayout seriesArtwork;

  @NonNull
  public final LinearLayout seriesHeader;

  /**
   * bind only finds this toolbar and does not install it as an action bar or give it a title.
   */
  @NonNull
  public final MaterialToolbar toolbarSeries;

  /**
   * Has the same field name and ID as the portal binding's tvEmpty; each lookup searches only its
   * own tree, so the two never refer to the same view.
   */
  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSeriesMetadata;

  @NonNull
  public final TextView tvSeriesPlot;

  @NonNull
  public final TextView tvSeriesTitle;

  /**
   * Private; only bind calls it, after all fifteen lookups returned non-null, and each argument is
   * stored unchanged.
   */
  private ActivitySeriesDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnEpisodeFilters, @NonNull MaterialButton btnSeason,
      @NonNull ImageButton btnSeriesInfo, @NonNull MaterialButton btnSeriesResume,
      @NonNull LinearLayout episodeTools, @NonNull ImageView imgSeries,
      @NonNull ProgressBar progressSeries, @NonNull RecyclerView rvEpisodes,
      @NonNull FrameLayout seriesArtwork, @NonNull LinearLayout seriesHeader,
      @NonNull MaterialToolbar toolbarSeries, @NonNull TextView tvEmpty,
      @NonNull TextView tvSeriesMetadata, @NonNull TextView tvSeriesPlot,
      @NonNull TextView tvSeriesTitle) {
    this.rootView = rootView;
    this.btnEpisodeFilters = btnEpisodeFilters;
    this.btnSeason = btnSeason;
    this.btnSeriesInfo = btnSeriesInfo;
    this.btnSeriesResume = btnSeriesResume;
    this.episodeTools = episodeTools;
    this.imgSeries = imgSeries;
    this.progressSeries = progressSeries;
    this.rvEpisodes = rvEpisodes;
    this.seriesArtwork = seriesArtwork;
    this.seriesHeader = seriesHeader;
    this.toolbarSeries = toolbarSeries;
    this.tvEmpty = tvEmpty;
    this.tvSeriesMetadata = tvSeriesMetadata;
    this.tvSeriesPlot = tvSeriesPlot;
    this.tvSeriesTitle = tvSeriesTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so inflate returns the layout's own root rather than parent. The
    // explicit addView does the attaching when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ConstraintLayout holding all fifteen IDs among its descendants. A wrong
   * root class fails at the cast in the return, and a missing child fails at the throw below.
   */
  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    missingId: {
      // Lookups run in alphabetical field order; if btnSeason and tvSeriesTitle were both absent,
      // the message would name btnSeason, the first one tried.
      id = R.id.btnEpisodeFilters;
      MaterialButton btnEpisodeFilters = ViewBindings.findChildViewById(rootView, id);
      if (btnEpisodeFilters == null) {
        break missingId;
      }

      id = R.id.btnSeason;
      MaterialButton btnSeason = ViewBindings.findChildViewById(rootView, id);
      if (btnSeason == null) {
        break missingId;
      }

      id = R.id.btnSeriesInfo;
      ImageButton btnSeriesInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesInfo == null) {
        break missingId;
      }

      id = R.id.btnSeriesResume;
      MaterialButton btnSeriesResume = ViewBindings.findChildViewById(rootView, id);
      if (btnSeriesResume == null) {
        break missingId;
      }

      id = R.id.episodeTools;
      LinearLayout episodeTools = ViewBindings.findChildViewById(rootView, id);
      if (episodeTools == null) {
        break missingId;
      }

      id = R.id.imgSeries;
      ImageView imgSeries = ViewBindings.findChildViewById(rootView, id);
      if (imgSeries == null) {
        break missingId;
      }

      id = R.id.progressSeries;
      ProgressBar progressSeries = ViewBindings.findChildViewById(rootView, id);
      if (progressSeries == null) {
        break missingId;
      }

      id = R.id.rvEpisodes;
      RecyclerView rvEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (rvEpisodes == null) {
        break missingId;
      }

      id = R.id.seriesArtwork;
      FrameLayout seriesArtwork = ViewBindings.findChildViewById(rootView, id);
      if (seriesArtwork == null) {
        break missingId;
      }

      id = R.id.seriesHeader;
      LinearLayout seriesHeader = ViewBindings.findChildViewById(rootView, id);
      if (seriesHeader == null) {
        break missingId;
      }

      id = R.id.toolbarSeries;
      MaterialToolbar toolbarSeries = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSeries == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvSeriesMetadata;
      TextView tvSeriesMetadata = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesMetadata == null) {
        break missingId;
      }

      id = R.id.tvSeriesPlot;
      TextView tvSeriesPlot = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesPlot == null) {
        break missingId;
      }

      id = R.id.tvSeriesTitle;
      TextView tvSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSeriesTitle == null) {
        break missingId;
      }

      // Reached only when every lookup above found its view; this is the single point where the
      // root is narrowed to ConstraintLayout.
      return new ActivitySeriesDetailBinding((ConstraintLayout) rootView, btnEpisodeFilters,
          btnSeason, btnSeriesInfo, btnSeriesResume, episodeTools, imgSeries, progressSeries,
          rvEpisodes, seriesArtwork, seriesHeader, toolbarSeries, tvEmpty, tvSeriesMetadata,
          tvSeriesPlot, tvSeriesTitle);
    }
    // Converts the failing numeric ID into its resource name for the exception message; a break
    // always leaves id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
