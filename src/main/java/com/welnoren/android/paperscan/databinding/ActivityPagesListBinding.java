/*
 * Provides typed fields for the pages list screen: a floating camera button, a DragSortListView,
 * two ScaledImageViews, an undo row with its button, a top-level frame and a toolbar with an
 * editable title. inflate creates the tree from R.layout.activity_pages_list and passes it to
 * bind, which fills every field or throws. Unlike the other screens' bindings, the toolbar here is
 * a ToolBarWithEditableTitleBinding, so its children differ from those reached through
 * ToolBarBinding. Callers show getRoot and work with the fields directly.
 */
package com.welnoren.android.paperscan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.welnoren.android.paperscan.R;
import com.welnoren.android.paperscan.activities.logic.ScaledImageView;
import com.welnoren.android.paperscan.dragdrop.DragSortListView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityPagesListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton cameraButton;

  @NonNull
  public final DragSortListView dragListView;

  @NonNull
  public final ScaledImageView imageViewAnimation;

  @NonNull
  public final ScaledImageView imageViewSort;

  /**
   * Nested binding for the included toolbar layout, created from the view found under
   * R.id.toolbar.
   */
  @NonNull
  public final ToolBarWithEditableTitleBinding toolbar;

  @NonNull
  public final FrameLayout topLevelLayoutPager;

  /**
   * Container for the undo row; undoRowUndobutton is looked up separately by its own ID.
   */
  @NonNull
  public final LinearLayout undoLayout;

  @NonNull
  public final Button undoRowUndobutton;

  private ActivityPagesListBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton cameraButton, @NonNull DragSortListView dragListView,
      @NonNull ScaledImageView imageViewAnimation, @NonNull ScaledImageView imageViewSort,
      @NonNull ToolBarWithEditableTitleBinding toolbar, @NonNull FrameLayout topLevelLayoutPager,
      @NonNull LinearLayout undoLayout, @NonNull Button undoRowUndobutton) {
    this.rootView = rootView;
    this.cameraButton = cameraButton;
    this.dragListView = dragListView;
    this.imageViewAnimation = imageViewAnimation;
    this.imageViewSort = imageViewSort;
    this.toolbar = toolbar;
    this.topLevelLayoutPager = topLevelLayoutPager;
    this.undoLayout = undoLayout;
    this.undoRowUndobutton = undoRowUndobutton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPagesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPagesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends layout params at this step; adding the root to it happens below and only
    // on request.
    View root = inflater.inflate(R.layout.activity_pages_list, parent, false);
    // parent must be non-null when attachToParent is true, since it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPagesListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each search, so falling out of this block leaves it naming the first
    // absent view in lookup order; a layout lacking both imageView_sort and undo_layout is
    // reported as missing imageView_sort.
    missingId: {
      id = R.id.cameraButton;
      FloatingActionButton cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.dragListView;
      // The result is assigned to the app's own DragSortListView type, so the view with this ID
      // must be of that class.
      DragSortListView dragListView = ViewBindings.findChildViewById(rootView, id);
      if (dragListView == null) {
        break missingId;
      }

      id = R.id.imageView_animation;
      ScaledImageView imageViewAnimation = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAnimation == null) {
        break missingId;
      }

      id = R.id.imageView_sort;
      ScaledImageView imageViewSort = ViewBindings.findChildViewById(rootView, id);
      if (imageViewSort == null) {
        break missingId;
      }

      id = R.id.toolbar;
      View toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // Builds the toolbar's binding before going on, so a missing view inside the toolbar layout
      // surfaces here rather than after the undo row is found.
      ToolBarWithEditableTitleBinding binding_toolbar = ToolBarWithEditableTitleBinding.bind(toolbar);

      id = R.id.topLevelLayout_pager;
      FrameLayout topLevelLayoutPager = ViewBindings.findChildViewById(rootView, id);
      if (topLevelLayoutPager == null) {
        break missingId;
      }

      id = R.id.undo_layout;
      LinearLayout undoLayout = ViewBindings.findChildViewById(rootView, id);
      if (undoLayout == null) {
        break missingId;
      }

      id = R.id.undo_row_undobutton;
      Button undoRowUndobutton = ViewBindings.findChildViewById(rootView, id);
      if (undoRowUndobutton == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeeded; the root is cast to ConstraintLayout,
      // which the layout's top view must be.
      return new ActivityPagesListBinding((ConstraintLayout) rootView, cameraButton, dragListView,
          imageViewAnimation, imageViewSort, binding_toolbar, topLevelLayoutPager, undoLayout,
          undoRowUndobutton);
    }
    // Gives a name like "com.welnoren.android.paperscan:id/undo_layout", so the exception
    // identifies the missing view rather than just a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
