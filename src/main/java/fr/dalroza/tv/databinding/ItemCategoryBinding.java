/*
 * Binds item_category, a layout whose root is itself a single TextView. The root and
 * textCategoryName are therefore the same object, and no child lookup is needed. inflate creates
 * the view, and bind wraps it after a null check.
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

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView textCategoryName;

  private ItemCategoryBinding(@NonNull TextView rootView, @NonNull TextView textCategoryName) {
    this.rootView = rootView;
    this.textCategoryName = textCategoryName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The name view is simply the root cast to TextView, so a root of any other class throws
    // ClassCastException here; nothing is searched by ID.
    TextView textCategoryName = (TextView) rootView;

    return new ItemCategoryBinding((TextView) rootView, textCategoryName);
  }
}
