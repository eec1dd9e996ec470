/*
 * Binds one check row built from the item_check layout: a title, a description and three icon
 * views under a LinearLayout root. The row can be created on its own through inflate, or wrapped
 * around an already inflated row by bind, which is how the screen and dialog bindings reach their
 * included rows. bind looks up the five children in a fixed order and throws a
 * NullPointerException naming the first missing one.
 */
package com.tt.gameinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.tt.gameinstaller.R;

public final class ItemCheckBinding implements ViewBinding {
  /**
   * Root of the row, returned by getRoot. When the row is included in a screen layout, this is the
   * view found under the include's id.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView checkItemDescription;

  @NonNull
  public final TextView checkItemTitle;

  @NonNull
  public final ImageView iconCheck;

  @NonNull
  public final ImageView iconError;

  @NonNull
  public final ProgressBar iconLoading;

  /**
   * Private, so every instance comes from bind with all five child references confirmed non-null.
   */
  private ItemCheckBinding(@NonNull LinearLayout rootView, @NonNull TextView checkItemDescription,
      @NonNull TextView checkItemTitle, @NonNull ImageView iconCheck, @NonNull ImageView iconError,
      @NonNull ProgressBar iconLoading) {
    this.rootView = rootView;
    this.checkItemDescription = checkItemDescription;
    this.checkItemTitle = checkItemTitle;
    this.iconCheck = iconCheck;
    this.iconError = iconError;
    this.iconLoading = iconLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCheckBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false so the row's own root is returned; it is added to parent
    // afterwards only when attachToParent is true.
    View root = inflater.inflate(R.layout.item_check, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The id is stored before each search, so after a break it names the first child not found
      // under this row.
      id = R.id.checkItemDescription;
      TextView checkItemDescription = ViewBindings.findChildViewById(rootView, id);
      if (checkItemDescription == null) {
        break missingId;
      }

      id = R.id.checkItemTitle;
      TextView checkItemTitle = ViewBindings.findChildViewById(rootView, id);
      if (checkItemTitle == null) {
        break missingId;
      }

      id = R.id.iconCheck;
      ImageView iconCheck = ViewBindings.findChildViewById(rootView, id);
      if (iconCheck == null) {
        break missingId;
      }

      id = R.id.iconError;
      ImageView iconError = ViewBindings.findChildViewById(rootView, id);
      if (iconError == null) {
        break missingId;
      }

      id = R.id.iconLoading;
      ProgressBar iconLoading = ViewBindings.findChildViewById(rootView, id);
      if (iconLoading == null) {
        break missingId;
      }

      // Casts the row root to LinearLayout only after all five lookups succeed; a root of another
      // type throws ClassCastException here.
      return new ItemCheckBinding((LinearLayout) rootView, checkItemDescription, checkItemTitle,
          iconCheck, iconError, iconLoading);
    }
    // Turns the missing numeric id into its package:type/entry name. An enclosing binding's bind
    // lets this exception pass through, so the message names the inner view, not the include.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
