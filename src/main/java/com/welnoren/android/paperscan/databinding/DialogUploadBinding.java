/*
 * Binds the upload dialog layout, a LinearLayout root with a TextView progressFile and a
 * ProgressBar progressUpload. inflate builds the tree and passes it to bind, which resolves the
 * two children by id and then constructs the object. The parentPanel field is the root view
 * itself, not a separate child.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class DialogUploadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout parentPanel;

  @NonNull
  public final TextView progressFile;

  @NonNull
  public final ProgressBar progressUpload;

  private DialogUploadBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout parentPanel, @NonNull TextView progressFile,
      @NonNull ProgressBar progressUpload) {
    this.rootView = rootView;
    this.parentPanel = parentPanel;
    this.progressFile = progressFile;
    this.progressUpload = progressUpload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUploadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUploadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent gives the root its layout params; false leaves attaching to the addView call below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUploadBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    missingId: {
      // parentPanel is not looked up: it is the root view cast to LinearLayout, so parentPanel and
      // getRoot() return the same object. A non-LinearLayout root throws ClassCastException here,
      // before any lookup.
      LinearLayout parentPanel = (LinearLayout) rootView;

      id = R.id.progressFile;
      TextView progressFile = ViewBindings.findChildViewById(rootView, id);
      if (progressFile == null) {
        break missingId;
      }

      id = R.id.progressUpload;
      ProgressBar progressUpload = ViewBindings.findChildViewById(rootView, id);
      if (progressUpload == null) {
        break missingId;
      }

      // The same root is passed twice, once as rootView and once as parentPanel.
      return new DialogUploadBinding((LinearLayout) rootView, parentPanel, progressFile,
          progressUpload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
