/*
 * Binds activity_welnoren_upload, holding only its root view; both inflate overloads go through
 * bind, which checks the root for null and casts it.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.welnoren.android.paperscan.R;

/**
 * Binds activity_welnoren_upload, which has no views to look up beyond its RelativeLayout root.
 */
public final class ActivityWelnorenUploadBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ActivityWelnorenUploadBinding(@NonNull final RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelnorenUploadBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The view is inflated unattached and then added, so bind receives the layout's root rather than
   * the parent; attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ActivityWelnorenUploadBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.activity_welnoren_upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelnorenUploadBinding bind(@NonNull final View rootView) {
    // A null root fails here with a NullPointerException naming rootView; without this check the
    // cast would let null through and the binding would wrap a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A non-null root that is not a RelativeLayout throws ClassCastException here.
    return new ActivityWelnorenUploadBinding((RelativeLayout) rootView);
  }
}
