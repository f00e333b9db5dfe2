/*
 * Binds the user voice screen's layout, a ConstraintLayout root holding a toolbar and a WebView.
 * inflate builds the tree and passes it to bind, which finds both children by id, wraps the
 * toolbar in a nested ToolBarBinding and only then constructs the object. A missing child ends in
 * an exception naming its resource id.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivityUserVoiceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ToolBarBinding toolbar;

  @NonNull
  public final WebView webView;

  private ActivityUserVoiceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ToolBarBinding toolbar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.toolbar = toolbar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserVoiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserVoiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent contributes layout params only; attachment is done by addView below when
    // attachToParent is true, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_user_voice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserVoiceBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // The toolbar is checked and wrapped before the webView lookup, so ToolBarBinding.bind runs
    // even when webView then turns out missing and bind throws.
    missingId: {
      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the layout root is a ConstraintLayout.
      return new ActivityUserVoiceBinding((ConstraintLayout) rootView, binding_toolbar, webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
