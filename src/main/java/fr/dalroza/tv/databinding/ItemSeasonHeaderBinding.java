/*
 * Binds a season header whose whole layout is a single TextView, so the root view and textRowLabel
 * are the same object and no child lookup is needed. Both inflate overloads inflate
 * R.layout.item_season_header and pass the result to bind.
 */
package fr.dalroza.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fr.dalroza.tv.R;

public final class ItemSeasonHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textRowLabel;

  private ItemSeasonHeaderBinding(@NonNull TextView rootView, @NonNull TextView textRowLabel) {
    this.rootView = rootView;
    this.textRowLabel = textRowLabel;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSeasonHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSeasonHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_season_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSeasonHeaderBinding bind(@NonNull View rootView) {
    // Unlike the bindings that look up children, the only check is on rootView itself, and its
    // NullPointerException message is just the word rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the root is not a TextView; the same object is then
    // stored as both fields.
    TextView textRowLabel = (TextView) rootView;

    return new ItemSeasonHeaderBinding((TextView) rootView, textRowLabel);
  }
}
