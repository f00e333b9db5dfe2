/*
 * Wraps the account_item layout in a ViewBinding that holds its five required child views, with
 * getRoot returning the FrameLayout root. Both inflate overloads end in bind, and a caller can
 * also pass an already inflated view to bind directly. bind resolves every child by id before it
 * builds the object, so no instance ever has a null field. The first id that cannot be found stops
 * the lookup with a NullPointerException that names it.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class AccountItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout accountItemLayout;

  @NonNull
  public final ImageView information;

  @NonNull
  public final TextView itemHost;

  @NonNull
  public final TextView itemUsername;

  @NonNull
  public final View separatorBottom;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private AccountItemBinding(@NonNull final FrameLayout rootView,
      @NonNull final RelativeLayout accountItemLayout, @NonNull final ImageView information,
      @NonNull final TextView itemHost, @NonNull final TextView itemUsername,
      @NonNull final View separatorBottom) {
    this.rootView = rootView;
    this.accountItemLayout = accountItemLayout;
    this.information = information;
    this.itemHost = itemHost;
    this.itemUsername = itemUsername;
    this.separatorBottom = separatorBottom;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountItemBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated unattached and added to the parent afterwards, so bind receives
   * the layout's own root; an attaching inflate would return the parent instead. With
   * attachToParent true, parent must be non-null or addView throws a NullPointerException.
   */
  @NonNull
  public static AccountItemBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.account_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountItemBinding bind(@NonNull final View rootView) {
    int id;
    // id is reassigned before each lookup, so a break out of this labeled block leaves it holding
    // the id that failed. For example, a missing item_host leaves id at R.id.item_host, and the
    // exception message ends with that view's package-qualified resource name; item_username and
    // separatorBottom are then never looked up.
    missingId: {
      id = R.id.account_item_layout;
      final RelativeLayout accountItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (accountItemLayout == null) {
        break missingId;
      }

      id = R.id.information;
      final ImageView information = ViewBindings.findChildViewById(rootView, id);
      if (information == null) {
        break missingId;
      }

      id = R.id.item_host;
      final TextView itemHost = ViewBindings.findChildViewById(rootView, id);
      if (itemHost == null) {
        break missingId;
      }

      id = R.id.item_username;
      final TextView itemUsername = ViewBindings.findChildViewById(rootView, id);
      if (itemUsername == null) {
        break missingId;
      }

      id = R.id.separatorBottom;
      final View separatorBottom = ViewBindings.findChildViewById(rootView, id);
      if (separatorBottom == null) {
        break missingId;
      }

      // The cast assumes account_item's root is a FrameLayout; any other root type throws
      // ClassCastException here, after all five children were found.
      return new AccountItemBinding((FrameLayout) rootView, accountItemLayout, information, itemHost,
          itemUsername, separatorBottom);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
