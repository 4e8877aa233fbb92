/*
 * Wraps the activity_modern_player layout, whose only bound view is its root FrameLayout, so the
 * binding carries no child fields and bind performs no ID lookups. The inflate overloads still
 * funnel into bind, keeping the same entry points as the other layouts.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fr.dalroza.tv.R;

public final class ActivityModernPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityModernPlayerBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityModernPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityModernPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_modern_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityModernPlayerBinding bind(@NonNull View rootView) {
    // This is the only failure check here: a null root throws at once with the message rootView
    // instead of failing later on the cast.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityModernPlayerBinding((FrameLayout) rootView);
  }
}
