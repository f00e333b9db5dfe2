/*
 * Binds the QR code scan screen. inflate creates the layout tree, and bind finds its two required
 * children, the FrameLayout cameraPreview and a toolbar wrapped in a nested ToolBarBinding, before
 * building the object. A missing child makes bind throw instead of returning a partial binding,
 * and getRoot returns the ConstraintLayout root.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivityQrcodeScanBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout cameraPreview;

  @NonNull
  public final ToolBarBinding toolbar;

  private ActivityQrcodeScanBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout cameraPreview, @NonNull ToolBarBinding toolbar) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrcodeScanBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrcodeScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false gives the root the parent's layout params without
    // attaching it. addView then attaches it when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_qrcode_scan, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrcodeScanBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // id holds the id of the view being checked, so the break carries it to the error message
    // below. With cameraPreview absent, the toolbar is never looked up.
    missingId: {
      id = R.id.cameraPreview;
      FrameLayout cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new ActivityQrcodeScanBinding((ConstraintLayout) rootView, cameraPreview,
          binding_toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
