/*
 * Turns the QR code guide layout into a typed object. inflate builds the view tree from the layout
 * resource and passes its root to bind. bind looks up six required children by id and only then
 * calls the private constructor, so every public field is non-null once a binding exists. The
 * toolbar child is kept as a nested ToolBarBinding built from the found view, and getRoot hands
 * back the LinearLayout root for a caller to place on screen.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivityQrCodeGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView nextStepPointer;

  @NonNull
  public final ImageView qrCodeGenerationGraphicalGuidanceDisplay;

  @NonNull
  public final ImageView qrCodeScanningGraphicalGuidanceDisplay;

  /**
   * A nested binding wrapped around the found toolbar view, not the view itself.
   */
  @NonNull
  public final ToolBarBinding qrInstructionToolbar;

  @NonNull
  public final TextView textualGuidanceDisplay;

  @NonNull
  public final RelativeLayout textualGuideContainer;

  private ActivityQrCodeGuideBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView nextStepPointer,
      @NonNull ImageView qrCodeGenerationGraphicalGuidanceDisplay,
      @NonNull ImageView qrCodeScanningGraphicalGuidanceDisplay,
      @NonNull ToolBarBinding qrInstructionToolbar, @NonNull TextView textualGuidanceDisplay,
      @NonNull RelativeLayout textualGuideContainer) {
    this.rootView = rootView;
    this.nextStepPointer = nextStepPointer;
    this.qrCodeGenerationGraphicalGuidanceDisplay = qrCodeGenerationGraphicalGuidanceDisplay;
    this.qrCodeScanningGraphicalGuidanceDisplay = qrCodeScanningGraphicalGuidanceDisplay;
    this.qrInstructionToolbar = qrInstructionToolbar;
    this.textualGuidanceDisplay = textualGuidanceDisplay;
    this.textualGuideContainer = textualGuideContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrCodeGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is not attached and gets no layout params from a container, so the
    // caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params for the root. false stops
    // the inflater from attaching, which is done below with addView instead. If attachToParent is
    // true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_qr_code_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeGuideBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // Each step stores its id before the lookup, so a break leaves id naming the absent view. If
    // both the scanning image and the text view are missing, the scanning image is checked first
    // and is the one reported.
    missingId: {
      id = R.id.next_step_pointer;
      ImageView nextStepPointer = ViewBindings.findChildViewById(rootView, id);
      if (nextStepPointer == null) {
        break missingId;
      }

      id = R.id.qr_code_generation_graphical_guidance_display;
      ImageView qrCodeGenerationGraphicalGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeGenerationGraphicalGuidanceDisplay == null) {
        break missingId;
      }

      id = R.id.qr_code_scanning_graphical_guidance_display;
      ImageView qrCodeScanningGraphicalGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeScanningGraphicalGuidanceDisplay == null) {
        break missingId;
      }

      id = R.id.qr_instruction_toolbar;
      View qrInstructionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (qrInstructionToolbar == null) {
        break missingId;
      }
      // Reached only after the null check, so the nested bind never receives null.
      ToolBarBinding binding_qrInstructionToolbar = ToolBarBinding.bind(qrInstructionToolbar);

      id = R.id.textual_guidance_display;
      TextView textualGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (textualGuidanceDisplay == null) {
        break missingId;
      }

      id = R.id.textual_guide_container;
      RelativeLayout textualGuideContainer = ViewBindings.findChildViewById(rootView, id);
      if (textualGuideContainer == null) {
        break missingId;
      }

      // Assumes the root is a LinearLayout; any other root type throws ClassCastException here
      // even though all children were found.
      return new ActivityQrCodeGuideBinding((LinearLayout) rootView, nextStepPointer,
          qrCodeGenerationGraphicalGuidanceDisplay, qrCodeScanningGraphicalGuidanceDisplay,
          binding_qrInstructionToolbar, textualGuidanceDisplay, textualGuideContainer);
    }
    // getResourceName turns the stored int id into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
