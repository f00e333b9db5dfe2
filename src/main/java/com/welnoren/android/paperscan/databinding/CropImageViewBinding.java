/*
 * Binds the crop image layout, whose views are inflated straight into a caller-supplied parent.
 * Because of that, bind uses the parent itself as root and stores it as a plain View. The two
 * fields are the CropOverlayView and the ImageView found by id inside it.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.cropper.CropOverlayView;

public final class CropImageViewBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final CropOverlayView cropOverlayView;

  @NonNull
  public final ImageView imageViewImage;

  private CropImageViewBinding(@NonNull View rootView, @NonNull CropOverlayView cropOverlayView,
      @NonNull ImageView imageViewImage) {
    this.rootView = rootView;
    this.cropOverlayView = cropOverlayView;
    this.imageViewImage = imageViewImage;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CropImageViewBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // @NonNull is only an annotation, so this explicit check makes a null parent fail here with
    // the message "parent" rather than inside the inflater.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate with a non-null parent attaches the inflated views to parent. So
    // parent, not the inflated layout, is what bind searches and keeps as root.
    inflater.inflate(R.layout.crop_image_view, parent);
    return bind(parent);
  }

  @NonNull
  public static CropImageViewBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    missingId: {
      id = R.id.cropOverlayView;
      CropOverlayView cropOverlayView = ViewBindings.findChildViewById(rootView, id);
      if (cropOverlayView == null) {
        break missingId;
      }

      id = R.id.imageView_image;
      ImageView imageViewImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewImage == null) {
        break missingId;
      }

      // No cast is needed because the root is stored as a plain View.
      return new CropImageViewBinding(rootView, cropOverlayView, imageViewImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
