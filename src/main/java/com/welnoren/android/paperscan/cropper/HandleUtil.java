/*
 * Works out which crop-window handle a touch at (x, y) hits, and builds the matching handle helper
 * with the offset from the touch to that handle. The four corners are tested first, then the top,
 * bottom, left and right sides, so a touch near a corner picks the corner over a side. The hit
 * tests write the offset into static fields, and getPressedHandle copies it into the new handle
 * right away, so every call shares this state.
 */
package com.welnoren.android.paperscan.cropper;

import android.content.Context;
import android.util.TypedValue;

/**
 * A util for dealing with handle logic in {@link CropOverlayView}.
 * This class contains handle sensitivity, press and movement.
 *
 */
public class HandleUtil {
  /**
   * Set by whichever hit test last returned true; they keep that value until the next hit.
   */
  private static float touchOffsetX;
  private static float touchOffsetY;

  /**
   * Touch radius in dp; getTargetRadius turns it into pixels for the current screen.
   */
  private static final int TARGET_RADIUS_DP = 32;

  // Public Methods //

  public static float getTargetRadius(Context context) {
    // Converts 32 dp to pixels for the current display density, e.g. 64 px at density 2.0.
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        TARGET_RADIUS_DP,
        context.getResources().getDisplayMetrics());
  }

  public static HandleHelper getPressedHandle(
      float x, float y, float targetRadius) {
    HandleHelper handle;
    if (isInCornerTargetZone(x, y, Vertex.TOP_LEFT.x,
        Vertex.TOP_LEFT.y, targetRadius)) {
      handle = new CornerHandleHelper(Vertex.TOP_LEFT);
    } else if (isInCornerTargetZone(x, y, Vertex.TOP_RIGHT.x,
        Vertex.TOP_RIGHT.y, targetRadius)) {
      handle = new CornerHandleHelper(Vertex.TOP_RIGHT);
    } else if (isInCornerTargetZone(x, y, Vertex.BOTTOM_LEFT.x,
        Vertex.BOTTOM_LEFT.y, targetRadius)) {
      handle = new CornerHandleHelper(Vertex.BOTTOM_LEFT);
    } else if (isInCornerTargetZone(x, y,
        Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, targetRadius)) {
      handle = new CornerHandleHelper(Vertex.BOTTOM_RIGHT);
    } else if (isInSideTargetZone(x, y, Vertex.TOP_LEFT, Vertex.TOP_RIGHT, targetRadius)) {
      // Top side: A and C are the top corners that move, and B and D are the bottom corners on the
      // same left and right edges, which set the lines A and C slide along.
      handle = new HorizontalHandleHelper(
          Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, Vertex.TOP_RIGHT, Vertex.BOTTOM_RIGHT);
    } else if (isInSideTargetZone(x, y, Vertex.BOTTOM_LEFT,
        Vertex.BOTTOM_RIGHT, targetRadius)) {
      handle = new HorizontalHandleHelper(
          Vertex.BOTTOM_LEFT, Vertex.TOP_LEFT, Vertex.BOTTOM_RIGHT, Vertex.TOP_RIGHT);
    } else if (isInSideTargetZone(x, y, Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, targetRadius)) {
      handle = new VerticalHandleHelper(
          Vertex.TOP_LEFT, Vertex.TOP_RIGHT, Vertex.BOTTOM_LEFT, Vertex.BOTTOM_RIGHT);
    } else if (isInSideTargetZone(x, y, Vertex.TOP_RIGHT,
        Vertex.BOTTOM_RIGHT, targetRadius)) {
      handle = new VerticalHandleHelper(
          Vertex.TOP_RIGHT, Vertex.TOP_LEFT, Vertex.BOTTOM_RIGHT, Vertex.BOTTOM_LEFT);
    } else {
      // A touch outside every zone gives no handle, and no offset is passed on.
      handle = null;
    }

    if (handle != null) {
      handle.setTouchOffset(touchOffsetX, touchOffsetY);
    }

    return handle;
  }

  // Private Methods //

  /**
   * Is the given coordinate in the corner target zone of the given handle?
   */
  private static boolean isInCornerTargetZone(
      float x, float y, float handleX, float handleY, float targetRadius) {
    // The zone is a square, not a circle: with radius 32, a touch 30 px right of and 30 px below a
    // corner still counts as a hit.
    if (Math.abs(x - handleX) <= targetRadius && Math.abs(y - handleY) <= targetRadius) {
      touchOffsetX = handleX - x;
      touchOffsetY = handleY - y;
      return true;
    }
    return false;
  }

  /**
   * Is the given coordinate in the side target line of the given handle?
   */
  private static boolean isInSideTargetZone(
      float x, float y, Vertex handleA, Vertex handleB, float targetRadius) {
    // The zone is a rectangle centred on the side's midpoint, 2 * minor long along the side and
    // minor wide across it; with radius 35, minor is 20, so the rectangle is 40 by 20.
    float minorTargetRadius = targetRadius / 1.75f;
    float halfTargetRadius = minorTargetRadius / 2.0f;
    float ax = handleA.x + (handleB.x - handleA.x) / 2;
    float ay = handleA.y + (handleB.y - handleA.y) / 2;
    float lx = handleB.x - handleA.x;
    float ly = handleB.y - handleA.y;
    double ll = Math.sqrt(lx * lx + ly * ly);
    // Unit vector along the side; (-nuy, nux) is its normal, used to offset the rectangle corners
    // across the side.
    float nux = (float) (lx / ll);
    float nuy = (float) (ly / ll);
    float a1x = ax - nux * minorTargetRadius;
    float a1y = ay - nuy * minorTargetRadius;
    float a3x = ax + nux * minorTargetRadius;
    float a3y = ay + nuy * minorTargetRadius;
    // Vectors from the touch point to the four corners of the target rectangle
    // around the middle of the side; the point must be on the inner side of every edge.
    float c1x = a3x - nuy * halfTargetRadius - x;
    float c4y = a1y + nux * halfTargetRadius - y;
    float c1y = a3y + nux * halfTargetRadius - y;
    float c4x = a1x - nuy * halfTargetRadius - x;
    if (c1x * c4y - c1y * c4x < 0) {
      return false;
    }
    float c2x = a3x + nuy * halfTargetRadius - x;
    float c2y = a3y - nux * halfTargetRadius - y;
    if (c1y * c2x - c1x * c2y < 0) {
      return false;
    }
    float c3x = a1x + nuy * halfTargetRadius - x;
    float c3y = a1y - nux * halfTargetRadius - y;
    if (c2y * c3x - c2x * c3y < 0) {
      return false;
    }
    if (c4x * c3y - c4y * c3x < 0) {
      return false;
    }

    // The offset points from the touch to the side's midpoint, the same point that getSideMiddleX
    // and getSideMiddleY compute.
    touchOffsetX = ax - x;
    touchOffsetY = ay - y;
    return true;
  }
}
