/*
 * Wraps an inflated tool_bar_with_editable_title view and its EditableTitle child for view
 * binding: bind finds the child and builds the object, and getRoot returns the Toolbar.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.EditableTitle;

/**
 * Binding of the included tool_bar_with_editable_title layout, whose root is the Toolbar itself.
 */
public final class ToolBarWithEditableTitleBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final EditableTitle editableTitle;

  private ToolBarWithEditableTitleBinding(@NonNull Toolbar rootView,
      @NonNull EditableTitle editableTitle) {
    this.rootView = rootView;
    this.editableTitle = editableTitle;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolBarWithEditableTitleBinding bind(@NonNull View rootView) {
    int id = R.id.editableTitle;
    EditableTitle editableTitle = ViewBindings.findChildViewById(rootView, id);
    // Without the EditableTitle the binding cannot be built, so its absence fails at once, with
    // the full resource name in the message, rather than later through a null field.
    if (editableTitle == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    return new ToolBarWithEditableTitleBinding((Toolbar) rootView, editableTitle);
  }
}
