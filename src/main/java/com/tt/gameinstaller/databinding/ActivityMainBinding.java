/*
 * Holds typed references to the views of the activity_main layout, including four included check
 * rows, each exposed as its own ItemCheckBinding. Both inflate overloads end in bind, which looks
 * up every required child by id in a fixed order. The first view not found stops the lookups and
 * is reported by resource name through a NullPointerException. When all lookups succeed, the
 * private constructor stores the references in final fields. Callers then read those fields
 * directly and use getRoot as the content view.
 */
package com.tt.gameinstaller.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.tt.gameinstaller.R;
import com.tt.gameinstaller.widget.RoundedImageView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Holds the same object as main; returned by getRoot as the ConstraintLayout that bind casts the
   * root to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnInstall;

  /**
   * Binding for an included item_check row, found by the checkDataPermission id. Its fields give
   * access to the row's title, description and icon views without further lookups.
   */
  @NonNull
  public final ItemCheckBinding checkDataPermission;

  @NonNull
  public final ItemCheckBinding checkObbPermission;

  @NonNull
  public final ItemCheckBinding checkPermission;

  @NonNull
  public final ItemCheckBinding checkStorage;

  @NonNull
  public final LinearLayout checksContainer;

  @NonNull
  public final RoundedImageView gameCoverIcon;

  @NonNull
  public final TextView gameName;

  @NonNull
  public final TextView gameSize;

  @NonNull
  public final TextView gameVersion;

  /**
   * Set from the root view itself rather than from a child lookup, so main == getRoot() always
   * holds for a bound instance.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView progressDetail;

  @NonNull
  public final TextView progressTitle;

  @NonNull
  public final LinearLayout topContainer;

  /**
   * Private, so only bind creates instances, and only after all fifteen child references have
   * passed their null checks.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnInstall, @NonNull ItemCheckBinding checkDataPermission,
      @NonNull ItemCheckBinding checkObbPermission, @NonNull ItemCheckBinding checkPermission,
      @NonNull ItemCheckBinding checkStorage, @NonNull LinearLayout checksContainer,
      @NonNull RoundedImageView gameCoverIcon, @NonNull TextView gameName,
      @NonNull TextView gameSize, @NonNull TextView gameVersion, @NonNull ConstraintLayout main,
      @NonNull LinearLayout progressContainer, @NonNull TextView progressDetail,
      @NonNull TextView progressTitle, @NonNull LinearLayout topContainer) {
    this.rootView = rootView;
    this.btnInstall = btnInstall;
    this.checkDataPermission = checkDataPermission;
    this.checkObbPermission = checkObbPermission;
    this.checkPermission = checkPermission;
    this.checkStorage = checkStorage;
    this.checksContainer = checksContainer;
    this.gameCoverIcon = gameCoverIcon;
    this.gameName = gameName;
    this.gameSize = gameSize;
    this.gameVersion = gameVersion;
    this.main = main;
    this.progressContainer = progressContainer;
    this.progressDetail = progressDetail;
    this.progressTitle = progressTitle;
    this.topContainer = topContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent: the returned root is detached and carries no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false, so the call returns the layout's own root. A given
    // parent is still used to build fitting layout params before the optional addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Assigning id before each search is what lets the code after the block report the exact
      // view that was missing. Only the first missing view in this order is named.
      id = R.id.btnInstall;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.checkDataPermission;
      View checkDataPermission = ViewBindings.findChildViewById(rootView, id);
      if (checkDataPermission == null) {
        break missingId;
      }
      // Binds the included row's inner views at once. A missing inner view throws from
      // ItemCheckBinding.bind with the inner id, so the checkDataPermission id never appears in
      // that message.
      ItemCheckBinding binding_checkDataPermission = ItemCheckBinding.bind(checkDataPermission);

      id = R.id.checkObbPermission;
      View checkObbPermission = ViewBindings.findChildViewById(rootView, id);
      if (checkObbPermission == null) {
        break missingId;
      }
      ItemCheckBinding binding_checkObbPermission = ItemCheckBinding.bind(checkObbPermission);

      id = R.id.checkPermission;
      View checkPermission = ViewBindings.findChildViewById(rootView, id);
      if (checkPermission == null) {
        break missingId;
      }
      ItemCheckBinding binding_checkPermission = ItemCheckBinding.bind(checkPermission);

      id = R.id.checkStorage;
      View checkStorage = ViewBindings.findChildViewById(rootView, id);
      if (checkStorage == null) {
        break missingId;
      }
      ItemCheckBinding binding_checkStorage = ItemCheckBinding.bind(checkStorage);

      id = R.id.checksContainer;
      LinearLayout checksContainer = ViewBindings.findChildViewById(rootView, id);
      if (checksContainer == null) {
        break missingId;
      }

      id = R.id.gameCoverIcon;
      RoundedImageView gameCoverIcon = ViewBindings.findChildViewById(rootView, id);
      if (gameCoverIcon == null) {
        break missingId;
      }

      id = R.id.gameName;
      TextView gameName = ViewBindings.findChildViewById(rootView, id);
      if (gameName == null) {
        break missingId;
      }

      id = R.id.gameSize;
      TextView gameSize = ViewBindings.findChildViewById(rootView, id);
      if (gameSize == null) {
        break missingId;
      }

      id = R.id.gameVersion;
      TextView gameVersion = ViewBindings.findChildViewById(rootView, id);
      if (gameVersion == null) {
        break missingId;
      }

      // No lookup and no null check here: the root itself becomes main. A root of another type
      // throws ClassCastException, but only after the ten earlier lookups have succeeded.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.progressContainer;
      LinearLayout progressContainer = ViewBindings.findChildViewById(rootView, id);
      if (progressContainer == null) {
        break missingId;
      }

      id = R.id.progressDetail;
      TextView progressDetail = ViewBindings.findChildViewById(rootView, id);
      if (progressDetail == null) {
        break missingId;
      }

      id = R.id.progressTitle;
      TextView progressTitle = ViewBindings.findChildViewById(rootView, id);
      if (progressTitle == null) {
        break missingId;
      }

      id = R.id.topContainer;
      LinearLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      // The cast for rootView repeats the one made for main, so both fields end up referring to
      // the same object.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnInstall,
          binding_checkDataPermission, binding_checkObbPermission, binding_checkPermission,
          binding_checkStorage, checksContainer, gameCoverIcon, gameName, gameSize, gameVersion,
          main, progressContainer, progressDetail, progressTitle, topContainer);
    }
    // Runs only after a break, with id holding the missing view. getResourceName yields a
    // package:type/entry name, so the exception text is readable rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
