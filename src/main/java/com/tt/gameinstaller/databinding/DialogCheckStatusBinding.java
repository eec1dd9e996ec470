/*
 * Gives typed access to the views of the dialog_check_status layout, whose root is a LinearLayout.
 * Both inflate overloads end in bind, which looks up six required children by id in a fixed order.
 * The first one not found aborts the bind with a NullPointerException naming that id. Otherwise
 * the private constructor stores all six references in final fields, alongside the root.
 */
package com.tt.gameinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tt.gameinstaller.R;

public final class DialogCheckStatusBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot; bind casts it to LinearLayout when building the
   * instance.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnNegative;

  @NonNull
  public final MaterialButton btnPositive;

  @NonNull
  public final LinearLayout buttonContainer;

  /**
   * Plain LinearLayout found by id; this binding adds no children to it.
   */
  @NonNull
  public final LinearLayout checkItemsContainer;

  @NonNull
  public final TextView dialogTitle;

  @NonNull
  public final ProgressBar progressIndicator;

  /**
   * Private, so instances exist only through bind, with every reference already checked for null.
   */
  private DialogCheckStatusBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnNegative, @NonNull MaterialButton btnPositive,
      @NonNull LinearLayout buttonContainer, @NonNull LinearLayout checkItemsContainer,
      @NonNull TextView dialogTitle, @NonNull ProgressBar progressIndicator) {
    this.rootView = rootView;
    this.btnNegative = btnNegative;
    this.btnPositive = btnPositive;
    this.buttonContainer = buttonContainer;
    this.checkItemsContainer = checkItemsContainer;
    this.dialogTitle = dialogTitle;
    this.progressIndicator = progressIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCheckStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCheckStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the layout's own root comes back; attaching, when asked for,
    // happens next through addView on parent.
    View root = inflater.inflate(R.layout.dialog_check_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCheckStatusBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Setting id before each search leaves id naming the missing view when a break leaves the
      // block. For example, if both buttons are missing, only btnNegative is reported.
      id = R.id.btnNegative;
      MaterialButton btnNegative = ViewBindings.findChildViewById(rootView, id);
      if (btnNegative == null) {
        break missingId;
      }

      id = R.id.btnPositive;
      MaterialButton btnPositive = ViewBindings.findChildViewById(rootView, id);
      if (btnPositive == null) {
        break missingId;
      }

      id = R.id.buttonContainer;
      LinearLayout buttonContainer = ViewBindings.findChildViewById(rootView, id);
      if (buttonContainer == null) {
        break missingId;
      }

      id = R.id.checkItemsContainer;
      LinearLayout checkItemsContainer = ViewBindings.findChildViewById(rootView, id);
      if (checkItemsContainer == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      ProgressBar progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      // The root cast happens only after all six lookups succeed; a root that is not a
      // LinearLayout then fails with ClassCastException.
      return new DialogCheckStatusBinding((LinearLayout) rootView, btnNegative, btnPositive,
          buttonContainer, checkItemsContainer, dialogTitle, progressIndicator);
    }
    // getResourceName converts the stored numeric id into its package:type/entry name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
