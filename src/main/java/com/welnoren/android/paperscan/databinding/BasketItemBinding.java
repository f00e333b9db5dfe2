/*
 * Binds the basket item layout, a FrameLayout root holding a TextView basketName, an ImageView
 * documentTrayIcon and a RelativeLayout documentTrayItemLayout. inflate creates the tree from the
 * layout resource and bind resolves the three children by id before calling the private
 * constructor. The three-argument inflate lets one item be inflated against a container for layout
 * params without attaching it.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;

public final class BasketItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView basketName;

  @NonNull
  public final ImageView documentTrayIcon;

  @NonNull
  public final RelativeLayout documentTrayItemLayout;

  private BasketItemBinding(@NonNull FrameLayout rootView, @NonNull TextView basketName,
      @NonNull ImageView documentTrayIcon, @NonNull RelativeLayout documentTrayItemLayout) {
    this.rootView = rootView;
    this.basketName = basketName;
    this.documentTrayIcon = documentTrayIcon;
    this.documentTrayItemLayout = documentTrayItemLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BasketItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * For an item inside a container, pass the container with attachToParent false: the root gets
   * layout params suited to that container, and the caller decides when to add it. Passing true
   * adds it at once and needs a non-null parent.
   */
  @NonNull
  public static BasketItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.basket_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BasketItemBinding bind(@NonNull View rootView) {
    // The first required child that is missing is reported by its resource id.
    int id;
    // Lookups run basket_name, document_tray_icon, document_tray_item_layout; a break leaves id at
    // the first missing one for the exception.
    missingId: {
      id = R.id.basket_name;
      TextView basketName = ViewBindings.findChildViewById(rootView, id);
      if (basketName == null) {
        break missingId;
      }

      id = R.id.document_tray_icon;
      ImageView documentTrayIcon = ViewBindings.findChildViewById(rootView, id);
      if (documentTrayIcon == null) {
        break missingId;
      }

      id = R.id.document_tray_item_layout;
      RelativeLayout documentTrayItemLayout = ViewBindings.findChildViewById(rootView, id);
      if (documentTrayItemLayout == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a FrameLayout.
      return new BasketItemBinding((FrameLayout) rootView, basketName, documentTrayIcon,
          documentTrayItemLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
