/*
 * Binds the quick upload screen's layout. bind collects a RecyclerView, a toolbar and a TextView
 * by id from an already inflated tree and passes them to the private constructor, while inflate
 * first builds that tree from the layout resource. The toolbar child is stored as a nested
 * ToolBarBinding. Lookups run in a fixed order, and the first absent child stops binding with an
 * exception.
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

public final class ActivityQuickUploadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView accountsRecyclerView;

  @NonNull
  public final ToolBarBinding quickUploadToolbar;

  @NonNull
  public final TextView textualGuidanceDisplay;

  private ActivityQuickUploadBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView accountsRecyclerView,
      @NonNull ToolBarBinding quickUploadToolbar, @NonNull TextView textualGuidanceDisplay) {
    this.rootView = rootView;
    this.accountsRecyclerView = accountsRecyclerView;
    this.quickUploadToolbar = quickUploadToolbar;
    this.textualGuidanceDisplay = textualGuidanceDisplay;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQuickUploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without container layout params; adding getRoot() to the
    // screen is the caller's job.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuickUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent only shapes the root's layout params; attaching happens in the next step and
    // only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_quick_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQuickUploadBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // If accounts_recycler_view is found but quick_upload_toolbar is not, id still holds the
    // toolbar's id when the break lands, so the message names quick_upload_toolbar.
    missingId: {
      id = R.id.accounts_recycler_view;
      RecyclerView accountsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (accountsRecyclerView == null) {
        break missingId;
      }

      id = R.id.quick_upload_toolbar;
      View quickUploadToolbar = ViewBindings.findChildViewById(rootView, id);
      if (quickUploadToolbar == null) {
        break missingId;
      }
      // Runs only once the toolbar view is known to exist, so the nested bind never gets null.
      ToolBarBinding binding_quickUploadToolbar = ToolBarBinding.bind(quickUploadToolbar);

      id = R.id.textual_guidance_display;
      TextView textualGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (textualGuidanceDisplay == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivityQuickUploadBinding((ConstraintLayout) rootView, accountsRecyclerView,
          binding_quickUploadToolbar, textualGuidanceDisplay);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
