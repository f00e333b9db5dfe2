/*
 * Binds activity_documents, a DrawerLayout whose children include a document GridView inside a
 * TileLayout, a NavigationView, a camera button, a progress bar, an empty-state layout, an undo
 * row and an included toolbar. bind looks up the required children in a fixed order and constructs
 * the binding only once all of them are present, so code holding an instance can use every field
 * without null checks. The included toolbar is wrapped in its own ToolBarBinding rather than
 * exposed as a raw view, so callers reach its inner views through the toolbar field.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.TileLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

public final class ActivityDocumentsBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final FloatingActionButton cameraButton;

  @NonNull
  public final RelativeLayout clipAnimationLayout;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final GridView gridviewDocuments;

  @NonNull
  public final TileLayout gridviewFrameLayout;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout relativeLayoutEmpty;

  @NonNull
  public final LinearLayout spinnerLayout;

  @NonNull
  public final ToolBarBinding toolbar;

  @NonNull
  public final LinearLayout undoLayout;

  @NonNull
  public final Button undoRowUndobutton;

  /**
   * Private, so instances come only from bind; rootView and drawerLayout receive the same
   * DrawerLayout object.
   */
  private ActivityDocumentsBinding(@NonNull final DrawerLayout rootView,
      @NonNull final FloatingActionButton cameraButton,
      @NonNull final RelativeLayout clipAnimationLayout, @NonNull final DrawerLayout drawerLayout,
      @NonNull final GridView gridviewDocuments, @NonNull final TileLayout gridviewFrameLayout,
      @NonNull final NavigationView navView, @NonNull final ProgressBar progressBar,
      @NonNull final RelativeLayout relativeLayoutEmpty, @NonNull final LinearLayout spinnerLayout,
      @NonNull final ToolBarBinding toolbar, @NonNull final LinearLayout undoLayout,
      @NonNull final Button undoRowUndobutton) {
    this.rootView = rootView;
    this.cameraButton = cameraButton;
    this.clipAnimationLayout = clipAnimationLayout;
    this.drawerLayout = drawerLayout;
    this.gridviewDocuments = gridviewDocuments;
    this.gridviewFrameLayout = gridviewFrameLayout;
    this.navView = navView;
    this.progressBar = progressBar;
    this.relativeLayoutEmpty = relativeLayoutEmpty;
    this.spinnerLayout = spinnerLayout;
    this.toolbar = toolbar;
    this.undoLayout = undoLayout;
    this.undoRowUndobutton = undoRowUndobutton;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDocumentsBinding inflate(@NonNull final LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches, so the returned binding wraps the layout's DrawerLayout rather than
   * the parent. When attachToParent is true, addView needs a non-null parent.
   */
  @NonNull
  public static ActivityDocumentsBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    final View root = inflater.inflate(R.layout.activity_documents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDocumentsBinding bind(@NonNull final View rootView) {
    int id;
    // The labeled block gives every failed lookup one shared error path: break leaves id set to
    // the last requested id, so the single getResourceName call below reports exactly the view
    // that was missing. For example, if the grid is absent, cameraButton and clipAnimationLayout
    // are found, id becomes R.id.gridview_documents, and that name ends the message.
    missingId: {
      id = R.id.cameraButton;
      final FloatingActionButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.clipAnimationLayout;
      final RelativeLayout clipAnimationLayout = ViewBindings.findChildViewById(rootView, id);
      if (clipAnimationLayout == null) {
        break missingId;
      }

      // drawerLayout is the root itself rather than a looked-up child, because findChildViewById
      // searches only beneath the root. The cast throws ClassCastException if the layout's root is
      // not a DrawerLayout.
      final DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.gridview_documents;
      final GridView gridviewDocuments = ViewBindings.findChildViewById(rootView, id);
      if (gridviewDocuments == null) {
        break missingId;
      }

      id = R.id.gridview_frameLayout;
      final TileLayout gridviewFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (gridviewFrameLayout == null) {
        break missingId;
      }

      id = R.id.nav_view;
      final NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      final ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.relativeLayout_empty;
      final RelativeLayout relativeLayoutEmpty = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutEmpty == null) {
        break missingId;
      }

      id = R.id.spinnerLayout;
      final LinearLayout spinnerLayout = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLayout == null) {
        break missingId;
      }

      // toolbar is an include, so it is fetched as a plain View and only its presence is checked
      // here; ToolBarBinding.bind then binds the views inside it.
      id = R.id.toolbar;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }
      final ToolBarBinding toolbar = ToolBarBinding.bind(view);

      id = R.id.undo_layout;
      final LinearLayout undoLayout = ViewBindings.findChildViewById(rootView, id);
      if (undoLayout == null) {
        break missingId;
      }

      id = R.id.undo_row_undobutton;
      final Button undoRowUndobutton = ViewBindings.findChildViewById(rootView, id);
      if (undoRowUndobutton == null) {
        break missingId;
      }

      return new ActivityDocumentsBinding((DrawerLayout) rootView, cameraButton, clipAnimationLayout, drawerLayout, gridviewDocuments, gridviewFrameLayout, navView, progressBar, relativeLayoutEmpty, spinnerLayout, toolbar, undoLayout, undoRowUndobutton);
    }
    // This line is reached only through a break, because the block ends in a return.
    // getResourceName turns the numeric id into its package-qualified name for the message.
    final String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
