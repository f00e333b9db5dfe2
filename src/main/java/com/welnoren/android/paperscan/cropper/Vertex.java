/*
 * Four shared, mutable corner points; every handle reads and writes these same instances directly.
 */
package com.welnoren.android.paperscan.cropper;

public enum Vertex {

  TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT;

  // Fields //

  public float x;

  public float y;

  // Methods //

  public void setCoordinates(float x, float y) {
    this.x = x;
    this.y = y;
  }
}
