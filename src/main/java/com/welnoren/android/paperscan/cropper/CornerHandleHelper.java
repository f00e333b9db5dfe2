/*
 * Moves a single corner of the crop quadrilateral as its handle is dragged, building on
 * HandleHelper with only vertexA in use. Vertex constants are enum singletons, so the x and y
 * written here are shared with every other helper and any code that reads Vertex.TOP_LEFT and the
 * rest. Moving one corner therefore changes the shape that all later checks see. checkConvexity
 * uses the dragged corner and its two neighbours to decide whether to write a given position.
 */
package com.welnoren.android.paperscan.cropper;

class CornerHandleHelper extends HandleHelper
{
    CornerHandleHelper(final Vertex vertexA)
    {
        // A corner handle drives only vertexA, so the second vertex slot is left null.
        super(vertexA, null);
    }
    
    @Override
    void updateCropWindow(final float x, final float y, final float originalX, final float originalY)
    {
        // The point is placed directly at (x, y); originalX and originalY play no part for a
        // corner.
        this.vertexA.setCoordinates(x, y);
    }
    
    @Override
    void checkBorders(final float xLimit, final float yLimit, final float snapRadius)
    {
        this.checkBorders(this.vertexA, xLimit, yLimit, snapRadius);
    }
    
    // Sets the vertex to (x, y) when the cross product with its neighbouring corners falls below the threshold.
    @Override
    boolean checkConvexity(final float x, final float y, final float threshold)
    {
        // The cross product uses the corner's current position, not the passed (x, y). For
        // TOP_LEFT at (0, 0), with BOTTOM_LEFT at (0, 100) and TOP_RIGHT at (100, 0), it is
        // 0*(-100) - (-100)*100 = 10000, twice the triangle's area. The write happens only if that
        // value is below threshold.
        switch (this.vertexA) {
            // Any constant outside the four corner cases is left unchanged and reports false.
            default: {
                return false;
            }
            case TOP_LEFT: {
                if ((this.vertexA.x - Vertex.BOTTOM_LEFT.x) * (Vertex.TOP_RIGHT.y - Vertex.BOTTOM_LEFT.y) - (this.vertexA.y - Vertex.BOTTOM_LEFT.y) * (Vertex.TOP_RIGHT.x - Vertex.BOTTOM_LEFT.x) < threshold) {
                    this.vertexA.x = x;
                    this.vertexA.y = y;
                    return true;
                }
                return false;
            }
            case TOP_RIGHT: {
                if ((this.vertexA.x - Vertex.TOP_LEFT.x) * (Vertex.BOTTOM_RIGHT.y - Vertex.TOP_LEFT.y) - (this.vertexA.y - Vertex.TOP_LEFT.y) * (Vertex.BOTTOM_RIGHT.x - Vertex.TOP_LEFT.x) < threshold) {
                    this.vertexA.x = x;
                    this.vertexA.y = y;
                    return true;
                }
                return false;
            }
            case BOTTOM_LEFT: {
                if ((this.vertexA.x - Vertex.BOTTOM_RIGHT.x) * (Vertex.TOP_LEFT.y - Vertex.BOTTOM_RIGHT.y) - (this.vertexA.y - Vertex.BOTTOM_RIGHT.y) * (Vertex.TOP_LEFT.x - Vertex.BOTTOM_RIGHT.x) < threshold) {
                    this.vertexA.x = x;
                    this.vertexA.y = y;
                    return true;
                }
                return false;
            }
            case BOTTOM_RIGHT: {
                if ((this.vertexA.x - Vertex.TOP_RIGHT.x) * (Vertex.BOTTOM_LEFT.y - Vertex.TOP_RIGHT.y) - (this.vertexA.y - Vertex.TOP_RIGHT.y) * (Vertex.BOTTOM_LEFT.x - Vertex.TOP_RIGHT.x) < threshold) {
                    this.vertexA.x = x;
                    this.vertexA.y = y;
                    return true;
                }
                return false;
            }
        }
    }
    
    public Vertex getVertex() {
        return this.vertexA;
    }
}
