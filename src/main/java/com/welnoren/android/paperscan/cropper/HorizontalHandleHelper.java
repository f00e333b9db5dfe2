package com.welnoren.android.paperscan.cropper;

/**
 * A handle pressed by the user in order to adjust the horizontal edges of the crop window.
 * Such handle can be a corner or a side.
 *
 */
class HorizontalHandleHelper extends HandleHelper {

  HorizontalHandleHelper(
      Vertex vertexA, Vertex vertexB, Vertex vertexC, Vertex vertexD) {
    super(vertexA, vertexB, vertexC, vertexD);
  }

  @Override
  void updateCropWindow(float x, float y, float originalX, float originalY) {
    // With both adjacent sides vertical, A and C take the touch y. Otherwise they slide by y minus
    // the fourth argument.
    if (vertexB.x == vertexA.x && vertexC.x == vertexD.x) {
      vertexA.setCoordinates(vertexA.x, y);
      vertexC.setCoordinates(vertexC.x, y);
    } else {
      float d = y - originalY;
      updateVerticalSides(d, vertexA, vertexB);
      updateVerticalSides(d, vertexC, vertexD);
    }
  }

  private void updateVerticalSides(float d, Vertex a, Vertex b) {
    float k;
    if (b.x != a.x) {
      k = (b.y - a.y) / (b.x - a.x);
    } else {
      k = 0;
    }
    // Moves a by d in y along line a-b. With a (100,0), b (0,200) and d = 10, a becomes (95,10).
    // If k is 0, only y changes.
    float l = a.y - k * a.x;
    if (k == 0) {
      a.setCoordinates(a.x, a.y + d);
    } else {
      a.setCoordinates((a.y + d - l) / k, a.y + d);
    }
  }

  /**
   * Is the top side selected (as opposed to the bottom side)?
   *
   * @return true if the top side is selected, false if the bottom side is selected.
   */
  public boolean isTopSide() {
    return vertexA.equals(Vertex.TOP_LEFT);
  }

  @Override
  void checkBorders(float xLimit, float yLimit, float snapRadius) {
    checkBorders(vertexA, xLimit, yLimit, snapRadius);
    checkBorders(vertexC, xLimit, yLimit, snapRadius);
  }

  @Override
  boolean checkConvexity(float x, float y, float threshold) {
    return false;
  }
}
