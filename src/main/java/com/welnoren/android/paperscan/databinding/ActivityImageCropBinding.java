/*
 * Holds typed references to the views of the image crop screen. inflate creates the tree from
 * R.layout.activity_image_crop and hands it to bind, which finds the crop view, progress bar, save
 * text, toolbar and top-level frame by ID. A caller keeps the returned object and reads its public
 * fields instead of calling findViewById, using getRoot as the screen's content. Binding either
 * yields every view or throws, naming the first one missing.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.cropper.CropImageView;

public final class ActivityImageCropBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CropImageView cropImageLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textviewSave;

  /**
   * Nested binding for the included toolbar, built by ToolBarBinding.bind from the view found
   * under R.id.toolbar.
   */
  @NonNull
  public final ToolBarBinding toolbar;

  @NonNull
  public final FrameLayout topLevelLayoutCrop;

  private ActivityImageCropBinding(@NonNull ConstraintLayout rootView,
      @NonNull CropImageView cropImageLayout, @NonNull ProgressBar progressBar,
      @NonNull TextView textviewSave, @NonNull ToolBarBinding toolbar,
      @NonNull FrameLayout topLevelLayoutCrop) {
    this.rootView = rootView;
    this.cropImageLayout = cropImageLayout;
    this.progressBar = progressBar;
    this.textviewSave = textviewSave;
    this.toolbar = toolbar;
    this.topLevelLayoutCrop = topLevelLayoutCrop;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, supplies only the layout params here; the root is added to it separately
    // below.
    View root = inflater.inflate(R.layout.activity_image_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageCropBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in a fixed order, and id is set before each one, so when several views are
    // missing the exception names the earliest in this sequence, for example R.id.progressBar if
    // both it and textview_save are absent.
    missingId: {
      id = R.id.cropImage_layout;
      // The found view is assigned to CropImageView, so the view with this ID in the layout must
      // be of that class.
      CropImageView cropImageLayout = ViewBindings.findChildViewById(rootView, id);
      if (cropImageLayout == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textview_save;
      TextView textviewSave = ViewBindings.findChildViewById(rootView, id);
      if (textviewSave == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      id = R.id.topLevelLayout_crop;
      FrameLayout topLevelLayoutCrop = ViewBindings.findChildViewById(rootView, id);
      if (topLevelLayoutCrop == null) {
        break missingId;
      }

      return new ActivityImageCropBinding((ConstraintLayout) rootView, cropImageLayout, progressBar,
          textviewSave, binding_toolbar, topLevelLayoutCrop);
    }
    // id still holds the ID whose lookup failed; getResourceName turns it into the full resource
    // name, and it throws Resources.NotFoundException if the ID is not a known resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
