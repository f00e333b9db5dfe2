/*
 * Binds the privacy dashboard layout to typed fields: ten TextViews, which by their names pair
 * each of camera, internet, media, network state and vibrate with a rationale text, plus a
 * toolbar. inflate creates the tree from R.layout.activity_privacy_dashboard and hands it to bind,
 * which looks each view up by ID in the same order as the fields. If one is missing, bind throws
 * with its resource name instead of returning. Here the toolbar is a plain androidx Toolbar found
 * directly by ID, not a nested binding, so callers reach its methods rather than a child binding's
 * fields.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class ActivityPrivacyDashboardBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the view it is handed to ConstraintLayout, so the layout's top
   * view must be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView textViewCamera;

  @NonNull
  public final TextView textViewCameraRationale;

  @NonNull
  public final TextView textViewInternet;

  @NonNull
  public final TextView textViewInternetRationale;

  @NonNull
  public final TextView textViewMedia;

  @NonNull
  public final TextView textViewMediaRationale;

  @NonNull
  public final TextView textViewNetworkState;

  @NonNull
  public final TextView textViewNetworkStateRationale;

  @NonNull
  public final TextView textViewVibrate;

  @NonNull
  public final TextView textViewVibrateRationale;

  /**
   * Found directly by ID and used as a Toolbar widget, with no included layout bound behind it.
   */
  @NonNull
  public final Toolbar toolbar;

  /**
   * Stores the references as given; all twelve arguments come from bind, which passes them only
   * after every lookup has found a view.
   */
  private ActivityPrivacyDashboardBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView textViewCamera, @NonNull TextView textViewCameraRationale,
      @NonNull TextView textViewInternet, @NonNull TextView textViewInternetRationale,
      @NonNull TextView textViewMedia, @NonNull TextView textViewMediaRationale,
      @NonNull TextView textViewNetworkState, @NonNull TextView textViewNetworkStateRationale,
      @NonNull TextView textViewVibrate, @NonNull TextView textViewVibrateRationale,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.textViewCamera = textViewCamera;
    this.textViewCameraRationale = textViewCameraRationale;
    this.textViewInternet = textViewInternet;
    this.textViewInternetRationale = textViewInternetRationale;
    this.textViewMedia = textViewMedia;
    this.textViewMediaRationale = textViewMediaRationale;
    this.textViewNetworkState = textViewNetworkState;
    this.textViewNetworkStateRationale = textViewNetworkStateRationale;
    this.textViewVibrate = textViewVibrate;
    this.textViewVibrateRationale = textViewVibrateRationale;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrivacyDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrivacyDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when not null, supplies the root's layout params while the root stays unattached
    // until the check below.
    View root = inflater.inflate(R.layout.activity_privacy_dashboard, parent, false);
    // When attachToParent is true, parent is dereferenced, so it must be non-null for that call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrivacyDashboardBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id and then searches, so a break carries out the ID of the first view not
    // found. For example, if textView_media is absent, the four camera and internet lookups
    // succeed, the fifth returns null and id equals R.id.textView_media.
    missingId: {
      id = R.id.textView_camera;
      TextView textViewCamera = ViewBindings.findChildViewById(rootView, id);
      if (textViewCamera == null) {
        break missingId;
      }

      id = R.id.textView_camera_rationale;
      TextView textViewCameraRationale = ViewBindings.findChildViewById(rootView, id);
      if (textViewCameraRationale == null) {
        break missingId;
      }

      id = R.id.textView_internet;
      TextView textViewInternet = ViewBindings.findChildViewById(rootView, id);
      if (textViewInternet == null) {
        break missingId;
      }

      id = R.id.textView_internet_rationale;
      TextView textViewInternetRationale = ViewBindings.findChildViewById(rootView, id);
      if (textViewInternetRationale == null) {
        break missingId;
      }

      id = R.id.textView_media;
      TextView textViewMedia = ViewBindings.findChildViewById(rootView, id);
      if (textViewMedia == null) {
        break missingId;
      }

      id = R.id.textView_media_rationale;
      TextView textViewMediaRationale = ViewBindings.findChildViewById(rootView, id);
      if (textViewMediaRationale == null) {
        break missingId;
      }

      id = R.id.textView_network_state;
      TextView textViewNetworkState = ViewBindings.findChildViewById(rootView, id);
      if (textViewNetworkState == null) {
        break missingId;
      }

      id = R.id.textView_network_state_rationale;
      TextView textViewNetworkStateRationale = ViewBindings.findChildViewById(rootView, id);
      if (textViewNetworkStateRationale == null) {
        break missingId;
      }

      id = R.id.textView_vibrate;
      TextView textViewVibrate = ViewBindings.findChildViewById(rootView, id);
      if (textViewVibrate == null) {
        break missingId;
      }

      id = R.id.textView_vibrate_rationale;
      TextView textViewVibrateRationale = ViewBindings.findChildViewById(rootView, id);
      if (textViewVibrateRationale == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // The found view is assigned to androidx's Toolbar, so the view under R.id.toolbar must be
      // that class or a subclass.
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only when all eleven lookups returned views, so every field of the returned binding
      // is set.
      return new ActivityPrivacyDashboardBinding((ConstraintLayout) rootView, textViewCamera,
          textViewCameraRationale, textViewInternet, textViewInternetRationale, textViewMedia,
          textViewMediaRationale, textViewNetworkState, textViewNetworkStateRationale,
          textViewVibrate, textViewVibrateRationale, toolbar);
    }
    // Resolves the ID to a name such as "com.welnoren.android.paperscan:id/textView_vibrate" for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
