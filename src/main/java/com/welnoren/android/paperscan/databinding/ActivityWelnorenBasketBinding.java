/*
 * Binds activity_welnoren_basket and exposes a RecyclerView of baskets, an included toolbar and a
 * guidance TextView. Both inflate overloads end in bind, which looks up the three children in
 * order and constructs the binding only after all are found. The first absent id produces a
 * NullPointerException carrying that id's resource name.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

/**
 * Binds activity_welnoren_basket, whose root must be a ConstraintLayout.
 */
public final class ActivityWelnorenBasketBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView basketsRecyclerView;

  @NonNull
  public final ToolBarBinding basketsToolbar;

  @NonNull
  public final TextView textualGuidanceDisplay;

  /**
   * Private, so instances exist only after bind has found all three children.
   */
  private ActivityWelnorenBasketBinding(@NonNull final ConstraintLayout rootView,
      @NonNull final RecyclerView basketsRecyclerView, @NonNull final ToolBarBinding basketsToolbar,
      @NonNull final TextView textualGuidanceDisplay) {
    this.rootView = rootView;
    this.basketsRecyclerView = basketsRecyclerView;
    this.basketsToolbar = basketsToolbar;
    this.textualGuidanceDisplay = textualGuidanceDisplay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelnorenBasketBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches; the root is added to the parent afterwards, so bind gets the
   * layout's own root. A true attachToParent needs a non-null parent.
   */
  @NonNull
  public static ActivityWelnorenBasketBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.activity_welnoren_basket, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelnorenBasketBinding bind(@NonNull final View rootView) {
    int id;
    // Each lookup first stores its id, so a break leaves the failing id in place. For example, if
    // the recycler view is found but the toolbar include is not, the message names baskets_toolbar
    // and textual_guidance_display is never looked up.
    missingId: {
      id = R.id.baskets_recycler_view;
      final RecyclerView basketsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (basketsRecyclerView == null) {
        break missingId;
      }

      // The toolbar is an include, so only its root view's presence is checked here before
      // ToolBarBinding.bind wraps it.
      id = R.id.baskets_toolbar;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }
      final ToolBarBinding basketsToolbar = ToolBarBinding.bind(view);

      id = R.id.textual_guidance_display;
      final TextView textualGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (textualGuidanceDisplay == null) {
        break missingId;
      }

      return new ActivityWelnorenBasketBinding((ConstraintLayout) rootView, basketsRecyclerView, basketsToolbar, textualGuidanceDisplay);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
