/*
 * Binds the progress dialog layout, a ConstraintLayout root with a ProgressBar and a TextView.
 * inflate builds the tree and passes its root to bind, which finds both children by id and only
 * then calls the private constructor. A missing child makes bind throw NullPointerException naming
 * that child's resource id.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class DialogProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar graphicalProgressIndicator;

  @NonNull
  public final TextView textualProgressIndicator;

  private DialogProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar graphicalProgressIndicator,
      @NonNull TextView textualProgressIndicator) {
    this.rootView = rootView;
    this.graphicalProgressIndicator = graphicalProgressIndicator;
    this.textualProgressIndicator = textualProgressIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for the root's layout params; false defers attaching to the addView call
    // below, which runs only when attachToParent is true and then needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProgressBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // graphical_progress_indicator is checked first, so if both children are missing the message
    // names it and textual_progress_indicator is never looked up.
    missingId: {
      id = R.id.graphical_progress_indicator;
      ProgressBar graphicalProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (graphicalProgressIndicator == null) {
        break missingId;
      }

      id = R.id.textual_progress_indicator;
      TextView textualProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (textualProgressIndicator == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a ConstraintLayout.
      return new DialogProgressBinding((ConstraintLayout) rootView, graphicalProgressIndicator,
          textualProgressIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
