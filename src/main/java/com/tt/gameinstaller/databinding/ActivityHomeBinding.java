/*
 * Holds typed references to the views of the activity_home layout, so callers reach them without
 * repeated id lookups. Either inflate overload builds the view tree and passes its root to bind.
 * bind finds each required child by id, wraps the two included check rows in their own
 * ItemCheckBinding, and hands everything to the private constructor. Lookups run in a fixed order
 * and stop at the first missing view, which is reported by resource name in a
 * NullPointerException. Every field is final and set once, so a binding reflects the view tree as
 * it was at bind time.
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

public final class ActivityHomeBinding implements ViewBinding {
  /**
   * Same object as main; getRoot returns it typed as ConstraintLayout, which bind requires the
   * layout root to be.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnInstall;

  /**
   * Binding for an included item_check row: its getRoot is the view found under the
   * checkPermission id, and its own children were already resolved when this binding was built.
   */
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
   * Not a child lookup: bind casts the root view itself into this field, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final LinearLayout progressContainer;

  @NonNull
  public final TextView progressDetail;

  @NonNull
  public final LinearLayout topContainer;

  /**
   * Private, so instances come only from bind, after every reference has passed its null check.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnInstall, @NonNull ItemCheckBinding checkPermission,
      @NonNull ItemCheckBinding checkStorage, @NonNull LinearLayout checksContainer,
      @NonNull RoundedImageView gameCoverIcon, @NonNull TextView gameName,
      @NonNull TextView gameSize, @NonNull TextView gameVersion, @NonNull ConstraintLayout main,
      @NonNull LinearLayout progressContainer, @NonNull TextView progressDetail,
      @NonNull LinearLayout topContainer) {
    this.rootView = rootView;
    this.btnInstall = btnInstall;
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
    this.topContainer = topContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the new root is attached to nothing and gets no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the inflated root rather than parent. A non-null parent
    // still supplies matching layout params, and the root is added by hand below when
    // attachToParent is set.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Each lookup stores its id before searching, so after a break id names the view that was
      // not found. If btnInstall is missing, the exception names btnInstall even when later views
      // are absent too.
      id = R.id.btnInstall;
      MaterialButton btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.checkPermission;
      View checkPermission = ViewBindings.findChildViewById(rootView, id);
      if (checkPermission == null) {
        break missingId;
      }
      // Resolves the included row's own children. If one of them is missing, ItemCheckBinding.bind
      // throws with that inner id, not with checkPermission.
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

      // The root itself stands for main, so there is no lookup and no null check. A root that is
      // not a ConstraintLayout fails here with ClassCastException, but only after the eight
      // earlier lookups succeed.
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

      id = R.id.topContainer;
      LinearLayout topContainer = ViewBindings.findChildViewById(rootView, id);
      if (topContainer == null) {
        break missingId;
      }

      return new ActivityHomeBinding((ConstraintLayout) rootView, btnInstall, binding_checkPermission,
          binding_checkStorage, checksContainer, gameCoverIcon, gameName, gameSize, gameVersion,
          main, progressContainer, progressDetail, topContainer);
    }
    // Reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so the message shows a readable id instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
