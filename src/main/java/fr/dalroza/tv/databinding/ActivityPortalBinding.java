/*
 * Wraps the activity_portal layout in one object that holds typed references to its root
 * ConstraintLayout and thirty-six named child views. These cover the bottom navigation, the header
 * and catalog buttons, the hero panel and its controls, the search widgets, and the two
 * RecyclerViews. The inflate overloads build the view tree and pass it to bind. bind finds every
 * child by ID in a fixed order and hands them all to the private constructor. Callers then read
 * the public fields and take the top of the tree from getRoot. A layout missing any of these IDs
 * makes bind throw before an instance exists, so a returned binding never holds a null view.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import fr.dalroza.tv.R;
import fr.dalroza.tv.ui.portal.cinema.CinemaHeroView;

/**
 * Every field is final and set once in the constructor, so the view references stay fixed for the
 * life of the instance.
 */
public final class ActivityPortalBinding implements ViewBinding {
  /**
   * Private, so callers reach the root only through getRoot; it is the same object that was passed
   * to bind, narrowed to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final AppCompatImageButton btnCatalogTools;

  @NonNull
  public final MaterialButton btnCategories;

  @NonNull
  public final ImageButton btnClearSearch;

  @NonNull
  public final MaterialButton btnCollections;

  @NonNull
  public final MaterialButton btnGenres;

  @NonNull
  public final MaterialButton btnHeroInfo;

  @NonNull
  public final MaterialButton btnHeroPlay;

  @NonNull
  public final MaterialButton btnHeroSave;

  @NonNull
  public final AppCompatImageButton btnProfile;

  @NonNull
  public final ImageButton btnSearchHistory;

  @NonNull
  public final LinearLayout catalogTools;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout header;

  /**
   * Typed as the app's own CinemaHeroView, so the view under R.id.hero must be that class or a
   * subclass; any other class fails the implicit cast in bind with a ClassCastException.
   */
  @NonNull
  public final CinemaHeroView hero;

  @NonNull
  public final LinearLayout heroControls;

  @NonNull
  public final LinearLayout heroDeck;

  @NonNull
  public final LinearLayout heroIndicators;

  @NonNull
  public final ProgressBar heroProgrammeProgress;

  @NonNull
  public final LinearLayout heroSecondaryActions;

  @NonNull
  public final ImageView imgHero;

  @NonNull
  public final ProgressBar progressSearch;

  @NonNull
  public final RecyclerView rvRows;

  @NonNull
  public final RecyclerView rvSearch;

  @NonNull
  public final NestedScrollView scrollHome;

  @NonNull
  public final LinearLayout searchResults;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvHeroArtworkStatus;

  @NonNull
  public final TextView tvHeroBadge;

  @NonNull
  public final TextView tvHeroDescription;

  @NonNull
  public final TextView tvHeroMeta;

  @NonNull
  public final TextView tvHeroTitle;

  @NonNull
  public final TextView tvSearchCount;

  @NonNull
  public final TextView tvSearchEmpty;

  @NonNull
  public final TextView tvSectionTitle;

  @NonNull
  public final TextView tvStatus;

  /**
   * Private, so instances come only from bind, which calls it after every lookup has succeeded;
   * the arguments follow the root in alphabetical field order and are stored unchanged.
   */
  private ActivityPortalBinding(@NonNull ConstraintLayout rootView,
      @NonNull BottomNavigationView bottomNav, @NonNull AppCompatImageButton btnCatalogTools,
      @NonNull MaterialButton btnCategories, @NonNull ImageButton btnClearSearch,
      @NonNull MaterialButton btnCollections, @NonNull MaterialButton btnGenres,
      @NonNull MaterialButton btnHeroInfo, @NonNull MaterialButton btnHeroPlay,
      @NonNull MaterialButton btnHeroSave, @NonNull AppCompatImageButton btnProfile,
      @NonNull ImageButton btnSearchHistory, @NonNull LinearLayout catalogTools,
      @NonNull EditText etSearch, @NonNull LinearLayout header, @NonNull CinemaHeroView hero,
      @NonNull LinearLayout heroControls, @NonNull LinearLayout heroDeck,
      @NonNull LinearLayout heroIndicators, @NonNull ProgressBar heroProgrammeProgress,
      @NonNull LinearLayout heroSecondaryActions, @NonNull ImageView imgHero,
      @NonNull ProgressBar progressSearch, @NonNull RecyclerView rvRows,
      @NonNull RecyclerView rvSearch, @NonNull NestedScrollView scrollHome,
      @NonNull LinearLayout searchResults, @NonNull TextView tvEmpty,
      @NonNull TextView tvHeroArtworkStatus, @NonNull TextView tvHeroBadge,
      @NonNull TextView tvHeroDescription, @NonNull TextView tvHeroMeta,
      @NonNull TextView tvHeroTitle, @NonNull TextView tvSearchCount,
      @NonNull TextView tvSearchEmpty, @NonNull TextView tvSectionTitle,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.bottomNav = bottomNav;
    this.btnCatalogTools = btnCatalogTools;
    this.btnCategories = btnCategories;
    this.btnClearSearch = btnClearSearch;
    this.btnCollections = btnCollections;
    this.btnGenres = btnGenres;
    this.btnHeroInfo = btnHeroInfo;
    this.btnHeroPlay = btnHeroPlay;
    this.btnHeroSave = btnHeroSave;
    this.btnProfile = btnProfile;
    this.btnSearchHistory = btnSearchHistory;
    this.catalogTools = catalogTools;
    this.etSearch = etSearch;
    this.header = header;
    this.hero = hero;
    this.heroControls = heroControls;
    this.heroDeck = heroDeck;
    this.heroIndicators = heroIndicators;
    this.heroProgrammeProgress = heroProgrammeProgress;
    this.heroSecondaryActions = heroSecondaryActions;
    this.imgHero = imgHero;
    this.progressSearch = progressSearch;
    this.rvRows = rvRows;
    this.rvSearch = rvSearch;
    this.scrollHome = scrollHome;
    this.searchResults = searchResults;
    this.tvEmpty = tvEmpty;
    this.tvHeroArtworkStatus = tvHeroArtworkStatus;
    this.tvHeroBadge = tvHeroBadge;
    this.tvHeroDescription = tvHeroDescription;
    this.tvHeroMeta = tvHeroMeta;
    this.tvHeroTitle = tvHeroTitle;
    this.tvSearchCount = tvSearchCount;
    this.tvSearchEmpty = tvSearchEmpty;
    this.tvSectionTitle = tvSectionTitle;
    this.tvStatus = tvStatus;
  }

  /**
   * Returns the view that was given to bind, typed as ConstraintLayout, as the top of the bound
   * tree required by the ViewBinding interface.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the root's layout_ size attributes produce no
   * LayoutParams until a container adds the view.
   */
  @NonNull
  public static ActivityPortalBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPortalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when attaching is wanted. Here the parent only
    // supplies LayoutParams, and inflate returns the layout's own root rather than parent, which
    // is the view that bind must receive.
    View root = inflater.inflate(R.layout.activity_portal, parent, false);
    // When attachToParent is true, parent must be non-null; otherwise addView is called on null
    // and throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after attaching, so if a lookup fails, the inflated tree has already been added
    // to parent when the exception leaves.
    return bind(root);
  }

  /**
   * Works on any already-inflated tree, not only one from inflate, provided its root is a
   * ConstraintLayout and every ID below exists under it; lookups search the root's descendants,
   * not the root itself.
   */
  @NonNull
  public static ActivityPortalBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one breaks out and its ID is reported.
    int id;
    // The label gives all thirty-six lookups a single exit: any break skips the constructor call
    // and falls through to the error path, with id still holding the ID that failed.
    missingId: {
      // id is set before each lookup so that, after a break, it names the view just searched for.
      // Lookups run in alphabetical field order, so if btnGenres and tvStatus were both absent,
      // only btnGenres would be reported.
      id = R.id.bottomNav;
      // findChildViewById is generic, so assigning its result to a typed local inserts a cast here
      // and on every later lookup; a view with the right ID but the wrong class throws
      // ClassCastException instead of giving null.
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.btnCatalogTools;
      AppCompatImageButton btnCatalogTools = ViewBindings.findChildViewById(rootView, id);
      if (btnCatalogTools == null) {
        break missingId;
      }

      id = R.id.btnCategories;
      MaterialButton btnCategories = ViewBindings.findChildViewById(rootView, id);
      if (btnCategories == null) {
        break missingId;
      }

      id = R.id.btnClearSearch;
      ImageButton btnClearSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnClearSearch == null) {
        break missingId;
      }

      id = R.id.btnCollections;
      MaterialButton btnCollections = ViewBindings.findChildViewById(rootView, id);
      if (btnCollections == null) {
        break missingId;
      }

      id = R.id.btnGenres;
      MaterialButton btnGenres = ViewBindings.findChildViewById(rootView, id);
      if (btnGenres == null) {
        break missingId;
      }

      id = R.id.btnHeroInfo;
      MaterialButton btnHeroInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroInfo == null) {
        break missingId;
      }

      id = R.id.btnHeroPlay;
      MaterialButton btnHeroPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroPlay == null) {
        break missingId;
      }

      id = R.id.btnHeroSave;
      MaterialButton btnHeroSave = ViewBindings.findChildViewById(rootView, id);
      if (btnHeroSave == null) {
        break missingId;
      }

      id = R.id.btnProfile;
      AppCompatImageButton btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.btnSearchHistory;
      ImageButton btnSearchHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchHistory == null) {
        break missingId;
      }

      id = R.id.catalogTools;
      LinearLayout catalogTools = ViewBindings.findChildViewById(rootView, id);
      if (catalogTools == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.hero;
      CinemaHeroView hero = ViewBindings.findChildViewById(rootView, id);
      if (hero == null) {
        break missingId;
      }

      id = R.id.heroControls;
      LinearLayout heroControls = ViewBindings.findChildViewById(rootView, id);
      if (heroControls == null) {
        break missingId;
      }

      id = R.id.heroDeck;
      LinearLayout heroDeck = ViewBindings.findChildViewById(rootView, id);
      if (heroDeck == null) {
        break missingId;
      }

      id = R.id.heroIndicators;
      LinearLayout heroIndicators = ViewBindings.findChildViewById(rootView, id);
      if (heroIndicators == null) {
        break missingId;
      }

      id = R.id.heroProgrammeProgress;
      ProgressBar heroProgrammeProgress = ViewBindings.findChildViewById(rootView, id);
      if (heroProgrammeProgress == null) {
        break missingId;
      }

      id = R.id.heroSecondaryActions;
      LinearLayout heroSecondaryActions = ViewBindings.findChildViewById(rootView, id);
      if (heroSecondaryActions == null) {
        break missingId;
      }

      id = R.id.imgHero;
      ImageView imgHero = ViewBindings.findChildViewById(rootView, id);
      if (imgHero == null) {
        break missingId;
      }

      id = R.id.progressSearch;
      ProgressBar progressSearch = ViewBindings.findChildViewById(rootView, id);
      if (progressSearch == null) {
        break missingId;
      }

      // rvRows and rvSearch are two separate RecyclerViews; bind only checks that they exist and
      // sets no adapter or layout manager on either.
      id = R.id.rvRows;
      RecyclerView rvRows = ViewBindings.findChildViewById(rootView, id);
      if (rvRows == null) {
        break missingId;
      }

      id = R.id.rvSearch;
      RecyclerView rvSearch = ViewBindings.findChildViewById(rootView, id);
      if (rvSearch == null) {
        break missingId;
      }

      id = R.id.scrollHome;
      NestedScrollView scrollHome = ViewBindings.findChildViewById(rootView, id);
      if (scrollHome == null) {
        break missingId;
      }

      id = R.id.searchResults;
      LinearLayout searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvHeroArtworkStatus;
      TextView tvHeroArtworkStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroArtworkStatus == null) {
        break missingId;
      }

      id = R.id.tvHeroBadge;
      TextView tvHeroBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroBadge == null) {
        break missingId;
      }

      id = R.id.tvHeroDescription;
      TextView tvHeroDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroDescription == null) {
        break missingId;
      }

      id = R.id.tvHeroMeta;
      TextView tvHeroMeta = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroMeta == null) {
        break missingId;
      }

      id = R.id.tvHeroTitle;
      TextView tvHeroTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeroTitle == null) {
        break missingId;
      }

      id = R.id.tvSearchCount;
      TextView tvSearchCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchCount == null) {
        break missingId;
      }

      id = R.id.tvSearchEmpty;
      TextView tvSearchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvSearchEmpty == null) {
        break missingId;
      }

      id = R.id.tvSectionTitle;
      TextView tvSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSectionTitle == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all thirty-six children were found.
      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all the lookups, so a root of
      // another class passes every search and then fails with ClassCastException.
      return new ActivityPortalBinding((ConstraintLayout) rootView, bottomNav, btnCatalogTools,
          btnCategories, btnClearSearch, btnCollections, btnGenres, btnHeroInfo, btnHeroPlay,
          btnHeroSave, btnProfile, btnSearchHistory, catalogTools, etSearch, header, hero,
          heroControls, heroDeck, heroIndicators, heroProgrammeProgress, heroSecondaryActions,
          imgHero, progressSearch, rvRows, rvSearch, scrollHome, searchResults, tvEmpty,
          tvHeroArtworkStatus, tvHeroBadge, tvHeroDescription, tvHeroMeta, tvHeroTitle,
          tvSearchCount, tvSearchEmpty, tvSectionTitle, tvStatus);
    }
    // getResourceName turns the numeric ID into its package-qualified resource name, so the
    // message says which view is absent rather than showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, matching the @NonNull contract of the field that the missing
    // view would have filled.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
