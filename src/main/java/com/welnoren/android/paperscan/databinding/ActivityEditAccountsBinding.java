/*
 * Binds activity_edit_accounts, a CoordinatorLayout holding a RecyclerView of accounts, an
 * included toolbar, an add-account floating button, and an empty-state group made of a message and
 * two images. bind checks the seven children in a fixed order and builds the binding only when all
 * of them were found, so every public field is non-null on any instance. The included toolbar is
 * wrapped in a ToolBarBinding of its own instead of being exposed as a plain view.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityEditAccountsBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView accountsRecyclerView;

  @NonNull
  public final ToolBarBinding accountsToolbar;

  @NonNull
  public final FloatingActionButton actionAddAccount;

  @NonNull
  public final ImageView arrow;

  @NonNull
  public final RelativeLayout emptyContent;

  @NonNull
  public final TextView noAccountsMessage;

  @NonNull
  public final ImageView paper;

  /**
   * Private, so the only route to an instance is bind, after all seven views have been resolved.
   */
  private ActivityEditAccountsBinding(@NonNull final CoordinatorLayout rootView,
      @NonNull final RecyclerView accountsRecyclerView,
      @NonNull final ToolBarBinding accountsToolbar,
      @NonNull final FloatingActionButton actionAddAccount, @NonNull final ImageView arrow,
      @NonNull final RelativeLayout emptyContent, @NonNull final TextView noAccountsMessage,
      @NonNull final ImageView paper) {
    this.rootView = rootView;
    this.accountsRecyclerView = accountsRecyclerView;
    this.accountsToolbar = accountsToolbar;
    this.actionAddAccount = actionAddAccount;
    this.arrow = arrow;
    this.emptyContent = emptyContent;
    this.noAccountsMessage = noAccountsMessage;
    this.paper = paper;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEditAccountsBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated unattached and added by hand, so bind sees the CoordinatorLayout root
   * and never the parent; attachToParent true with a null parent throws at addView.
   */
  @NonNull
  public static ActivityEditAccountsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.activity_edit_accounts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEditAccountsBinding bind(@NonNull final View rootView) {
    int id;
    // The order of checks decides which id the error names when several views are missing. With
    // both arrow and paper absent, the lookup stops at arrow, so only arrow is reported and paper
    // is never searched for.
    missingId: {
      id = R.id.accounts_recycler_view;
      final RecyclerView accountsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (accountsRecyclerView == null) {
        break missingId;
      }

      // accounts_toolbar is an include, so it is fetched as a generic View and only its presence
      // is checked here; ToolBarBinding.bind handles the views inside it.
      id = R.id.accounts_toolbar;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }
      final ToolBarBinding accountsToolbar = ToolBarBinding.bind(view);

      id = R.id.action_add_account;
      final FloatingActionButton actionAddAccount = ViewBindings.findChildViewById(rootView, id);
      if (actionAddAccount == null) {
        break missingId;
      }

      id = R.id.arrow;
      final ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.empty_content;
      final RelativeLayout emptyContent = ViewBindings.findChildViewById(rootView, id);
      if (emptyContent == null) {
        break missingId;
      }

      id = R.id.no_accounts_message;
      final TextView noAccountsMessage = ViewBindings.findChildViewById(rootView, id);
      if (noAccountsMessage == null) {
        break missingId;
      }

      id = R.id.paper;
      final ImageView paper = ViewBindings.findChildViewById(rootView, id);
      if (paper == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if activity_edit_accounts has a root other than a
      // CoordinatorLayout, even when every child was found.
      return new ActivityEditAccountsBinding((CoordinatorLayout) rootView, accountsRecyclerView, accountsToolbar, actionAddAccount, arrow, emptyContent, noAccountsMessage, paper);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
