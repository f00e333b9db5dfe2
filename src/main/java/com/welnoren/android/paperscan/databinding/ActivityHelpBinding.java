/*
 * Gives typed access to the views of the help screen layout. inflate builds the view tree from
 * R.layout.activity_help and passes it to bind, which finds each required child by ID and keeps it
 * in a final field. Callers either inflate a new tree or bind one that already exists, then use
 * getRoot as the content view and the public fields instead of repeated ID lookups. The toolbar is
 * kept as its own nested ToolBarBinding. If any required view is absent, bind throws rather than
 * returning a partly filled object.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivityHelpBinding implements ViewBinding {
  /**
   * Top of the bound tree, returned by getRoot; bind casts the view it is given to
   * ConstraintLayout, so the layout's root must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView facebookIcon;

  @NonNull
  public final ImageView licensesIcon;

  /**
   * The included toolbar, wrapped in its own binding so its child views are reached through this
   * field.
   */
  @NonNull
  public final ToolBarBinding toolbar;

  @NonNull
  public final ImageView twitterIcon;

  @NonNull
  public final ImageView userVoiceIcon;

  @NonNull
  public final ImageView webIcon;

  @NonNull
  public final ImageView webIcon1;

  private ActivityHelpBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView facebookIcon,
      @NonNull ImageView licensesIcon, @NonNull ToolBarBinding toolbar,
      @NonNull ImageView twitterIcon, @NonNull ImageView userVoiceIcon, @NonNull ImageView webIcon,
      @NonNull ImageView webIcon1) {
    this.rootView = rootView;
    this.facebookIcon = facebookIcon;
    this.licensesIcon = licensesIcon;
    this.toolbar = toolbar;
    this.twitterIcon = twitterIcon;
    this.userVoiceIcon = userVoiceIcon;
    this.webIcon = webIcon;
    this.webIcon1 = webIcon1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while leaving attach false lets the inflater use parent only to build the
    // root's layout params; attaching, if asked for, happens on the next lines.
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    // parent is dereferenced only on this branch, so it must be non-null whenever attachToParent
    // is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before searching, so a break leaves id holding the first
    // required view that was not found. For example, if licenses_icon is absent, the block exits
    // with id equal to R.id.licenses_icon and the later lookups never run.
    missingId: {
      id = R.id.facebook_icon;
      ImageView facebookIcon = ViewBindings.findChildViewById(rootView, id);
      if (facebookIcon == null) {
        break missingId;
      }

      id = R.id.licenses_icon;
      ImageView licensesIcon = ViewBindings.findChildViewById(rootView, id);
      if (licensesIcon == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Binds the toolbar's own children at once, so a failure inside the included toolbar layout
      // surfaces here, before the remaining icons are looked up.
      ToolBarBinding binding_toolbar = ToolBarBinding.bind(toolbar);

      id = R.id.twitter_icon;
      ImageView twitterIcon = ViewBindings.findChildViewById(rootView, id);
      if (twitterIcon == null) {
        break missingId;
      }

      id = R.id.user_voice_icon;
      ImageView userVoiceIcon = ViewBindings.findChildViewById(rootView, id);
      if (userVoiceIcon == null) {
        break missingId;
      }

      id = R.id.web_icon;
      ImageView webIcon = ViewBindings.findChildViewById(rootView, id);
      if (webIcon == null) {
        break missingId;
      }

      id = R.id.web_icon1;
      ImageView webIcon1 = ViewBindings.findChildViewById(rootView, id);
      if (webIcon1 == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded, so every field of the new binding is
      // non-null.
      return new ActivityHelpBinding((ConstraintLayout) rootView, facebookIcon, licensesIcon,
          binding_toolbar, twitterIcon, userVoiceIcon, webIcon, webIcon1);
    }
    // Converts the ID into a readable name such as
    // "com.welnoren.android.paperscan:id/twitter_icon" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
