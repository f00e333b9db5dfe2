/*
 * Binds activity_welnoren_login, a form made of a controls container, text inputs for url,
 * username, password and organization, an SSL switch, a guidance TextView and an included toolbar.
 * bind verifies all twelve children and builds the binding only when every one is present; the
 * include is wrapped in its own ToolBarBinding. Callers get the form either through inflate, which
 * inflates unattached and then optionally adds the view to a parent, or through bind on a view
 * inflated elsewhere.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binds activity_welnoren_login, whose root must be a RelativeLayout. Each text input is exposed
 * twice, as a TextInputLayout and as a TextInputEditText, each bound by its own id.
 */
public final class ActivityWelnorenLoginBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout controlsContainer;

  @NonNull
  public final TextInputEditText organizationEditor;

  @NonNull
  public final TextInputLayout organizationLayout;

  @NonNull
  public final TextInputEditText passwordEditor;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final SwitchCompat sslSwitch;

  @NonNull
  public final TextView textualGuidanceDisplay;

  @NonNull
  public final ToolBarBinding toolbarLayout;

  @NonNull
  public final TextInputEditText urlEditor;

  @NonNull
  public final TextInputLayout urlLayout;

  @NonNull
  public final TextInputEditText usernameEditor;

  @NonNull
  public final TextInputLayout usernameLayout;

  /**
   * Private, so every instance comes from bind with all twelve views already checked for null.
   */
  private ActivityWelnorenLoginBinding(@NonNull final RelativeLayout rootView,
      @NonNull final LinearLayout controlsContainer,
      @NonNull final TextInputEditText organizationEditor,
      @NonNull final TextInputLayout organizationLayout,
      @NonNull final TextInputEditText passwordEditor,
      @NonNull final TextInputLayout passwordLayout, @NonNull final SwitchCompat sslSwitch,
      @NonNull final TextView textualGuidanceDisplay, @NonNull final ToolBarBinding toolbarLayout,
      @NonNull final TextInputEditText urlEditor, @NonNull final TextInputLayout urlLayout,
      @NonNull final TextInputEditText usernameEditor,
      @NonNull final TextInputLayout usernameLayout) {
    this.rootView = rootView;
    this.controlsContainer = controlsContainer;
    this.organizationEditor = organizationEditor;
    this.organizationLayout = organizationLayout;
    this.passwordEditor = passwordEditor;
    this.passwordLayout = passwordLayout;
    this.sslSwitch = sslSwitch;
    this.textualGuidanceDisplay = textualGuidanceDisplay;
    this.toolbarLayout = toolbarLayout;
    this.urlEditor = urlEditor;
    this.urlLayout = urlLayout;
    this.usernameEditor = usernameEditor;
    this.usernameLayout = usernameLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelnorenLoginBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so bind receives the RelativeLayout root rather
   * than the parent. Attaching happens only through addView, which requires a non-null parent.
   */
  @NonNull
  public static ActivityWelnorenLoginBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.activity_welnoren_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelnorenLoginBinding bind(@NonNull final View rootView) {
    int id;
    // The lookups run in the fixed order below, and a break keeps the id of the first failure. For
    // example, if password_editor is missing, controls_container and both organization views are
    // found, id becomes R.id.password_editor, and the message names it; password_layout and all
    // later ids are never checked.
    missingId: {
      id = R.id.controls_container;
      final LinearLayout controlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (controlsContainer == null) {
        break missingId;
      }

      id = R.id.organization_editor;
      final TextInputEditText organizationEditor = ViewBindings.findChildViewById(rootView, id);
      if (organizationEditor == null) {
        break missingId;
      }

      id = R.id.organization_layout;
      final TextInputLayout organizationLayout = ViewBindings.findChildViewById(rootView, id);
      if (organizationLayout == null) {
        break missingId;
      }

      id = R.id.password_editor;
      final TextInputEditText passwordEditor = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditor == null) {
        break missingId;
      }

      id = R.id.password_layout;
      final TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      // findChildViewById is generic, so its result is cast to the declared type here. A view with
      // this id that is not a SwitchCompat throws ClassCastException rather than the missing-view
      // error.
      id = R.id.ssl_switch;
      final SwitchCompat sslSwitch = ViewBindings.findChildViewById(rootView, id);
      if (sslSwitch == null) {
        break missingId;
      }

      id = R.id.textual_guidance_display;
      final TextView textualGuidanceDisplay = ViewBindings.findChildViewById(rootView, id);
      if (textualGuidanceDisplay == null) {
        break missingId;
      }

      // toolbar_layout is an include, fetched as a plain View; only its presence is checked before
      // ToolBarBinding.bind binds its contents.
      id = R.id.toolbar_layout;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }
      final ToolBarBinding toolbarLayout = ToolBarBinding.bind(view);

      id = R.id.url_editor;
      final TextInputEditText urlEditor = ViewBindings.findChildViewById(rootView, id);
      if (urlEditor == null) {
        break missingId;
      }

      id = R.id.url_layout;
      final TextInputLayout urlLayout = ViewBindings.findChildViewById(rootView, id);
      if (urlLayout == null) {
        break missingId;
      }

      id = R.id.username_editor;
      final TextInputEditText usernameEditor = ViewBindings.findChildViewById(rootView, id);
      if (usernameEditor == null) {
        break missingId;
      }

      id = R.id.username_layout;
      final TextInputLayout usernameLayout = ViewBindings.findChildViewById(rootView, id);
      if (usernameLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the root of activity_welnoren_login is not a
      // RelativeLayout.
      return new ActivityWelnorenLoginBinding((RelativeLayout) rootView, controlsContainer, organizationEditor, organizationLayout, passwordEditor, passwordLayout, sslSwitch, textualGuidanceDisplay, toolbarLayout, urlEditor, urlLayout, usernameEditor, usernameLayout);
    }
    // This line is reached only by a break; getResourceName gives the package-qualified name of
    // the failing id for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
