package com.welnoren.android.paperscan.cropper;

/**
 * A handle pressed by the user in order to adjust the edges of the crop window.
 * Such handle can be a corner or a side.
 *
 */
abstract class HandleHelper {
  // Simple constructor to use when creating a corner handle.
  HandleHelper(Vertex vertexA, Vertex vertexB) {
    // Corner handles leave vertexC and vertexD null, so the side-middle getters below apply to
    // side handles only.
    this.vertexA = vertexA;
    this.vertexB = vertexB;
    this.vertexC = null;
    this.vertexD = null;
  }

  // Constructor to use when creating a side handle.
  HandleHelper(Vertex vertexA, Vertex vertexB, Vertex vertexC, Vertex vertexD) {
    this.vertexA = vertexA;
    this.vertexB = vertexB;
    this.vertexC = vertexC;
    this.vertexD = vertexD;
  }

  // Set the differences in x and y between the original press and the actual
  // edge/side of the CropWindow, depending on which one was pressed.
  public void setTouchOffset(float touchOffsetX, float touchOffsetY) {
    mTouchOffsetX = touchOffsetX;
    mTouchOffsetY = touchOffsetY;
  }

  abstract void updateCropWindow(float x, float y, float originalX, float originalY);

  abstract void checkBorders(float xLimit, float yLimit, float snapRadius);

  abstract boolean checkConvexity(float x, float y, float threshold);

  /**
   * Keeps one corner inside 0..xLimit and 0..yLimit, and at least snapRadius from its neighbour on
   * the same edge. Example: TOP_RIGHT.x = 300 with snapRadius = 20 caps TOP_LEFT.x at 280.
   */
  void checkBorders(Vertex vertex, float xLimit, float yLimit, float snapRadius) {
    switch (vertex) {
      case TOP_LEFT:
        // The image bound is tested first. When it applies, the snapRadius gap is not enforced on
        // that axis.
        if (vertex.x < 0) {
          vertex.x = 0;
        } else if (vertex.x > Vertex.TOP_RIGHT.x - snapRadius) {
          vertex.x = Vertex.TOP_RIGHT.x - snapRadius;
        }
        if (vertex.y < 0) {
          vertex.y = 0;
        } else if (vertex.y > Vertex.BOTTOM_LEFT.y - snapRadius) {
          vertex.y = Vertex.BOTTOM_LEFT.y - snapRadius;
        }
        break;
      case TOP_RIGHT:
        if (vertex.x > xLimit) {
          vertex.x = xLimit;
        } else if (vertex.x < Vertex.TOP_LEFT.x + snapRadius) {
          vertex.x = Vertex.TOP_LEFT.x + snapRadius;
        }
        if (vertex.y < 0) {
          vertex.y = 0;
        } else if (vertex.y > Vertex.BOTTOM_RIGHT.y - snapRadius) {
          vertex.y = Vertex.BOTTOM_RIGHT.y - snapRadius;
        }
        break;
      case BOTTOM_LEFT:
        if (vertex.x < 0) {
          vertex.x = 0;
        } else if (vertex.x > Vertex.BOTTOM_RIGHT.x - snapRadius) {
          vertex.x = Vertex.BOTTOM_RIGHT.x - snapRadius;
        }
        if (vertex.y < Vertex.TOP_LEFT.y + snapRadius) {
          vertex.y = Vertex.TOP_LEFT.y + snapRadius;
        } else if (vertex.y > yLimit) {
          vertex.y = yLimit;
        }
        break;
      case BOTTOM_RIGHT:
        if (vertex.x > xLimit) {
          vertex.x = xLimit;
        } else if (vertex.x < Vertex.BOTTOM_LEFT.x + snapRadius) {
          vertex.x = Vertex.BOTTOM_LEFT.x + snapRadius;
        }
        if (vertex.y < Vertex.TOP_RIGHT.y + snapRadius) {
          vertex.y = Vertex.TOP_RIGHT.y + snapRadius;
        } else if (vertex.y > yLimit) {
          vertex.y = yLimit;
        }
        break;
      default:
        break;
    }
  }

  // Gets the x coordinate of the middle between vertex A and vertex C.
  public float getSideMiddleX() {
    // A and C are the two ends of the pressed side, so this is its midpoint.
    return vertexA.x + (vertexC.x - vertexA.x) / 2;
  }

  // Gets the y coordinate of the middle between vertex A and vertex C.
  public float getSideMiddleY() {
    return vertexA.y + (vertexC.y - vertexA.y) / 2;
  }

  protected Vertex vertexA;
  protected Vertex vertexB;
  protected Vertex vertexC;
  protected Vertex vertexD;

  // The differences in x and y between the original press and the actual
  // edge/side after updateCropWindow is invoked on this handle.
  protected float mTouchOffsetX;
  protected float mTouchOffsetY;
}
