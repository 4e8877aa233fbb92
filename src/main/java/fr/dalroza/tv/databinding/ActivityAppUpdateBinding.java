/*
 * Ties the views of the activity_app_update layout to typed fields so callers reach them without
 * repeated lookups. A caller either inflates the layout through one of the inflate overloads,
 * which both end in bind, or hands an already inflated tree straight to bind. bind resolves all
 * six child views by ID, casts the root to ScrollView and builds the instance through the private
 * constructor. If any view is absent it throws instead of returning a partial object. The fields
 * are final, so an instance reflects the tree as it was at bind time.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.dalroza.tv.R;

public final class ActivityAppUpdateBinding implements ViewBinding {
  /**
   * Kept private so the root is reached only through getRoot, whose return type is narrowed from
   * View to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button updateAction;

  @NonNull
  public final Button updateExit;

  @NonNull
  public final TextView updateNotes;

  @NonNull
  public final ProgressBar updateProgress;

  @NonNull
  public final TextView updateStatus;

  @NonNull
  public final TextView updateTitle;

  private ActivityAppUpdateBinding(@NonNull ScrollView rootView, @NonNull Button updateAction,
      @NonNull Button updateExit, @NonNull TextView updateNotes,
      @NonNull ProgressBar updateProgress, @NonNull TextView updateStatus,
      @NonNull TextView updateTitle) {
    this.rootView = rootView;
    this.updateAction = updateAction;
    this.updateExit = updateExit;
    this.updateNotes = updateNotes;
    this.updateProgress = updateProgress;
    this.updateStatus = updateStatus;
    this.updateTitle = updateTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAppUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the inflated root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAppUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only lends layout params. Attaching is done
    // separately below so that the value passed to bind is the inflated root itself rather than
    // the parent.
    View root = inflater.inflate(R.layout.activity_app_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAppUpdateBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its ID for the error message.
    int id;
    missingId: {
      id = R.id.updateAction;
      Button updateAction = ViewBindings.findChildViewById(rootView, id);
      if (updateAction == null) {
        break missingId;
      }

      id = R.id.updateExit;
      Button updateExit = ViewBindings.findChildViewById(rootView, id);
      if (updateExit == null) {
        break missingId;
      }

      id = R.id.updateNotes;
      TextView updateNotes = ViewBindings.findChildViewById(rootView, id);
      if (updateNotes == null) {
        break missingId;
      }

      id = R.id.updateProgress;
      ProgressBar updateProgress = ViewBindings.findChildViewById(rootView, id);
      if (updateProgress == null) {
        break missingId;
      }

      id = R.id.updateStatus;
      TextView updateStatus = ViewBindings.findChildViewById(rootView, id);
      if (updateStatus == null) {
        break missingId;
      }

      id = R.id.updateTitle;
      TextView updateTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the tree's root is not a ScrollView, even when all
      // six child views were found.
      return new ActivityAppUpdateBinding((ScrollView) rootView, updateAction, updateExit,
          updateNotes, updateProgress, updateStatus, updateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
