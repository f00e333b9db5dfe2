/*
 * Wraps the page edit screen's layout in typed fields: four image buttons, a progress bar, a
 * spinner container, the toolbar, a toolbar row, the top-level container and a ZoomableImageView.
 * inflate builds the tree from R.layout.activity_page_edit and passes it to bind, where each child
 * is found by ID in a fixed order. Any missing view ends binding with an exception that names it,
 * so a returned object always has every field set. The toolbar field is a nested ToolBarBinding
 * rather than a plain view, giving access to the toolbar's own children.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.ZoomableImageView;

public final class ActivityPageEditBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; it comes from casting the bound view, so the layout must have a
   * ConstraintLayout at its top.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton buttonColor;

  @NonNull
  public final ImageButton buttonCrop;

  @NonNull
  public final ImageButton buttonRescan;

  @NonNull
  public final ImageButton buttonRotation;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout spinnerLayout;

  /**
   * Binding for the included toolbar, separate from toolbarLayout below, which is a plain
   * LinearLayout found by its own ID.
   */
  @NonNull
  public final ToolBarBinding toolbar;

  @NonNull
  public final LinearLayout toolbarLayout;

  @NonNull
  public final RelativeLayout topLevelLayoutEdit;

  /**
   * Custom image view from the app's own code; bind assigns the found view straight to this type.
   */
  @NonNull
  public final ZoomableImageView zoomableImageEdit;

  private ActivityPageEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton buttonColor, @NonNull ImageButton buttonCrop,
      @NonNull ImageButton buttonRescan, @NonNull ImageButton buttonRotation,
      @NonNull ProgressBar progressBar, @NonNull RelativeLayout spinnerLayout,
      @NonNull ToolBarBinding toolbar, @NonNull LinearLayout toolbarLayout,
      @NonNull RelativeLayout topLevelLayoutEdit, @NonNull ZoomableImageView zoomableImageEdit) {
    this.rootView = rootView;
    this.buttonColor = buttonColor;
    this.buttonCrop = buttonCrop;
    this.buttonRescan = buttonRescan;
    this.buttonRotation = buttonRotation;
    this.progressBar = progressBar;
    this.spinnerLayout = spinnerLayout;
    this.toolbar = toolbar;
    this.toolbarLayout = toolbarLayout;
    this.topLevelLayoutEdit = topLevelLayoutEdit;
    this.zoomableImageEdit = zoomableImageEdit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPageEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPageEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is created unattached so that, with attachToParent false, the caller decides when
    // and where it is added.
    View root = inflater.inflate(R.layout.activity_page_edit, parent, false);
    // With attachToParent true the root is added to parent, which then must be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPageEditBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from this labelled block skips the return and goes to the exception below, with id
    // still set to the lookup that failed. For example, if buttonRescan is absent, buttonColor and
    // buttonCrop are found, the third lookup returns null and id equals R.id.buttonRescan.
    missingId: {
      id = R.id.buttonColor;
      ImageButton buttonColor = ViewBindings.findChildViewById(rootView, id);
      if (buttonColor == null) {
        break missingId;
      }

      id = R.id.buttonCrop;
      ImageButton buttonCrop = ViewBindings.findChildViewById(rootView, id);
      if (buttonCrop == null) {
        break missingId;
      }

      id = R.id.buttonRescan;
      ImageButton buttonRescan = ViewBindings.findChildViewById(rootView, id);
      if (buttonRescan == null) {
        break missingId;
      }

      id = R.id.buttonRotation;
      ImageButton buttonRotation = ViewBindings.findChildViewById(rootView, id);
      if (buttonRotation == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.spinnerLayout;
      RelativeLayout spinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLayout == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The toolbar's children are bound now, so a fault in the included layout is reported before
      // the later views are looked up.
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      id = R.id.toolbarLayout;
      LinearLayout toolbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (toolbarLayout == null) {
        break missingId;
      }

      id = R.id.topLevelLayout_edit;
      RelativeLayout topLevelLayoutEdit = ViewBindings.findChildViewById(rootView, id);
      if (topLevelLayoutEdit == null) {
        break missingId;
      }

      id = R.id.zoomable_image_edit;
      // Assigned to ZoomableImageView, so the view under this ID must be of that class, or the
      // assignment fails with a ClassCastException.
      ZoomableImageView zoomableImageEdit = ViewBindings.findChildViewById(rootView, id);
      if (zoomableImageEdit == null) {
        break missingId;
      }

      // Only reached once all ten lookups returned views, so none of the fields passed here is
      // null.
      return new ActivityPageEditBinding((ConstraintLayout) rootView, buttonColor, buttonCrop,
          buttonRescan, buttonRotation, progressBar, spinnerLayout, binding_toolbar, toolbarLayout,
          topLevelLayoutEdit, zoomableImageEdit);
    }
    // Produces a name like "com.welnoren.android.paperscan:id/buttonCrop" for the message below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
