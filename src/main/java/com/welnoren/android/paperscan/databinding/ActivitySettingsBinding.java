/*
 * Binds the settings screen's layout, which holds two CheckBoxes, an ImageView, a RelativeLayout
 * and a toolbar under a ConstraintLayout root. inflate builds the view tree and hands the root to
 * bind, which resolves each child by id in a fixed order and builds the object only when all five
 * were found. The toolbar is held as a nested ToolBarBinding rather than a raw view, and fields
 * are final, so a binding always points at the same views.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox checkBoxDeleteUploaded;

  @NonNull
  public final CheckBox checkBoxGrayscale;

  @NonNull
  public final ImageView manualDeleteIcon;

  @NonNull
  public final RelativeLayout manualDeleteLayout;

  @NonNull
  public final ToolBarBinding toolbar;

  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox checkBoxDeleteUploaded, @NonNull CheckBox checkBoxGrayscale,
      @NonNull ImageView manualDeleteIcon, @NonNull RelativeLayout manualDeleteLayout,
      @NonNull ToolBarBinding toolbar) {
    this.rootView = rootView;
    this.checkBoxDeleteUploaded = checkBoxDeleteUploaded;
    this.checkBoxGrayscale = checkBoxGrayscale;
    this.manualDeleteIcon = manualDeleteIcon;
    this.manualDeleteLayout = manualDeleteLayout;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, supplies layout params for the root; false keeps the inflater from
    // attaching, and addView below attaches only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // Lookups go checkBoxDeleteUploaded, checkBoxGrayscale, manualDeleteIcon, manualDeleteLayout,
    // then toolbar. The break leaves id at the first one not found, which is the id the exception
    // reports.
    missingId: {
      id = R.id.checkBoxDeleteUploaded;
      CheckBox checkBoxDeleteUploaded = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxDeleteUploaded == null) {
        break missingId;
      }

      id = R.id.checkBoxGrayscale;
      CheckBox checkBoxGrayscale = ViewBindings.findChildViewById(rootView, id);
      if (checkBoxGrayscale == null) {
        break missingId;
      }

      id = R.id.manualDeleteIcon;
      ImageView manualDeleteIcon = ViewBindings.findChildViewById(rootView, id);
      if (manualDeleteIcon == null) {
        break missingId;
      }

      id = R.id.manualDeleteLayout;
      RelativeLayout manualDeleteLayout = ViewBindings.findChildViewById(rootView, id);
      if (manualDeleteLayout == null) {
        break missingId;
      }

      // The toolbar is checked last, so a layout missing only the toolbar fails after the other
      // four lookups succeeded, and the views found so far are discarded.
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Runs only after the null check, so ToolBarBinding.bind always gets a found view.
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      // Throws ClassCastException if the layout root is not a ConstraintLayout, even when every
      // child was found.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, checkBoxDeleteUploaded,
          checkBoxGrayscale, manualDeleteIcon, manualDeleteLayout, binding_toolbar);
    }
    // Reached only through a break; getResourceName converts the int id into a readable resource
    // name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
