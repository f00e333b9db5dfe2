/*
 * Wraps an inflated tool_bar view for view binding; getRoot returns it as the Toolbar.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of the included tool_bar layout, whose root is the Toolbar itself.
 */
public final class ToolBarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  private ToolBarBinding(@NonNull Toolbar rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolBarBinding bind(@NonNull View rootView) {
    // No child lookup is needed; the cast throws ClassCastException if the given view is not a
    // Toolbar.
    return new ToolBarBinding((Toolbar) rootView);
  }
}
