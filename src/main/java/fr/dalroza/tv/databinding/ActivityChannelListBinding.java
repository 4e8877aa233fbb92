/*
 * Binds the activity_channel_list layout: the root ConstraintLayout plus the progress bar, list,
 * toolbar and empty-state text, held as final fields. Both inflate overloads lead to bind, which
 * looks up the four views in ID-name order and either builds the binding or throws naming the
 * first absent ID. Callers that already hold an inflated tree can call bind directly.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import fr.dalroza.tv.R;

public final class ActivityChannelListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressChannels;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final MaterialToolbar toolbarChannels;

  @NonNull
  public final TextView tvEmpty;

  private ActivityChannelListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressChannels, @NonNull RecyclerView rvChannels,
      @NonNull MaterialToolbar toolbarChannels, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.progressChannels = progressChannels;
    this.rvChannels = rvChannels;
    this.toolbarChannels = toolbarChannels;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityChannelListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityChannelListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_channel_list, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, because addView is called
    // on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityChannelListBinding bind(@NonNull View rootView) {
    // The first view that is not found breaks out with its ID for the error message.
    int id;
    // Lookup order decides what the error names. If both rvChannels and tvEmpty are absent, the
    // block breaks at rvChannels and only that ID is reported.
    missingId: {
      id = R.id.progressChannels;
      ProgressBar progressChannels = ViewBindings.findChildViewById(rootView, id);
      if (progressChannels == null) {
        break missingId;
      }

      id = R.id.rvChannels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.toolbarChannels;
      MaterialToolbar toolbarChannels = ViewBindings.findChildViewById(rootView, id);
      if (toolbarChannels == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a ConstraintLayout; any other root type makes
      // this throw ClassCastException rather than the missing-view error.
      return new ActivityChannelListBinding((ConstraintLayout) rootView, progressChannels,
          rvChannels, toolbarChannels, tvEmpty);
    }
    // getResourceName turns the numeric ID into its full resource name, so the message shows a
    // readable name instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
