/*
 * Binds the action_mode layout, whose LinearLayout root is also exposed as navigationBar and whose
 * only looked-up child is the selection_menu Button. inflate always creates the layout unattached
 * and hands it to bind. bind throws a NullPointerException naming selection_menu when that button
 * is absent.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActionModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout navigationBar;

  @NonNull
  public final Button selectionMenu;

  private ActionModeBinding(@NonNull final LinearLayout rootView,
      @NonNull final LinearLayout navigationBar, @NonNull final Button selectionMenu) {
    this.rootView = rootView;
    this.navigationBar = navigationBar;
    this.selectionMenu = selectionMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActionModeBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Adding to the parent happens only after inflation, so bind receives the layout's root, not the
   * parent; attachToParent true with a null parent throws at addView.
   */
  @NonNull
  public static ActionModeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.action_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActionModeBinding bind(@NonNull final View rootView) {
    // The root itself is the navigation bar, so navigationBar and getRoot() return the same
    // object; a root of any other type throws ClassCastException before the button lookup.
    final LinearLayout navigationBar = (LinearLayout) rootView;

    final int id = R.id.selection_menu;
    final Button selectionMenu = ViewBindings.findChildViewById(rootView, id);
    if (selectionMenu == null) {
      final String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActionModeBinding((LinearLayout) rootView, navigationBar, selectionMenu);
  }
}
