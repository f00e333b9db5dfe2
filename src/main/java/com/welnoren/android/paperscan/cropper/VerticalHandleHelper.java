package com.welnoren.android.paperscan.cropper;

/**
 * A handle pressed by the user in order to adjust the vertical edges of the crop window.
 * Such handle can be a corner or a side.
 *
 */
class VerticalHandleHelper extends HandleHelper {

  VerticalHandleHelper(Vertex vertexA, Vertex vertexB, Vertex vertexC, Vertex vertexD) {
    super(vertexA, vertexB, vertexC, vertexD);
  }

  @Override
  void updateCropWindow(float x, float y, float originalX, float originalY) {
    // With both adjacent sides horizontal, A and C take the touch x. Otherwise they slide by x
    // minus the third argument.
    if (vertexB.y == vertexA.y && vertexD.y == vertexC.y) {
      vertexA.setCoordinates(x, vertexA.y);
      vertexC.setCoordinates(x, vertexC.y);
    } else {
      float d = x - originalX;
      updateHorizontalSides(d, vertexA, vertexB);
      updateHorizontalSides(d, vertexC, vertexD);
    }
  }

  private void updateHorizontalSides(float d, Vertex a, Vertex b) {
    float k = (b.y - a.y) / (b.x - a.x);
    // Moves a by d in x along line a-b. With a (0,100), b (200,0) and d = 20, a becomes (20,90).
    // A horizontal or vertical a-b moves a in x only.
    float l = a.y - k * a.x;
    if (b.y == a.y || b.x == a.x) {
      a.setCoordinates(a.x + d, a.y);
    } else {
      a.setCoordinates(a.x + d, k * (a.x + d) + l);
    }
  }

  /**
   * Is the left side selected (as opposed to the right side)?
   *
   * @return true if the left side is selected, false if the right side is selected.
   */
  public boolean isLeftSide() {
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
