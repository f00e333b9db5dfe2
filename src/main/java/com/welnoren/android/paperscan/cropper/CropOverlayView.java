/*
 * Lets the user drag a four-cornered crop outline over a displayed bitmap and reads the result
 * back as normalised corner positions. The corner positions live in the Vertex enum constants, so
 * every instance of this view shares them. setBitmapRect must come first: it stores the image
 * bounds, places the corners, and builds the shader used by the magnifier. Touch events then pick
 * a corner or side handle and pass each move to that handle. The handle moves the vertices and
 * checks convexity and bounds, and onDraw repaints the outline, the handles and a magnifier lens
 * while a handle is held.
 */
package com.welnoren.android.paperscan.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.welnoren.android.paperscan.R;

public class CropOverlayView extends View {

    /**
     * Stroke widths handed to PaintUtil; the thicker one is used on screens of 120 dpi or less.
     */
    private float DEFAULT_LINE_THICKNESS_DP = 2;
    private float LOW_DENSITY_LINE_THICKNESS_DP = 3;

    /**
     * Reused for both the outline and each side handle; each use resets it before building a new
     * shape.
     */
    private Path path;
    /**
     * Local matrix of the magnifier shader; its total translation is kept equal to the latest
     * zoomTraslation values (see drawMagnifier).
     */
    private Matrix matrix;

    /**
     * Half the length (along the edge) and half the thickness (across it) of each side handle,
     * both derived from the handle radius in init.
     */
    private float rectW;
    private float rectH;

    private Paint mDefaultPaint;
    private Paint mFocusedPaint;
    private Paint shaderPaint;

    private float mHandleRadius;

    /**
     * lenseOffset sets how far the lens sits from the held point, and also equals the lens radius
     * (2 × handle radius); lenseCross is half the length of each crosshair arm.
     */
    private float lenseOffset;
    private float lenseX;
    private float lenseY;
    private float lenseCross;

    private float zoomTraslationX;
    private float zoomTraslationY;

    /**
     * The translation already applied to the matrix, so the next frame can post only the
     * difference.
     */
    private float prevTraslationX = 0;
    private float prevTraslationY = 0;

    private Rect mBitmapRect;

    private HandleHelper mPressedHandle;

    /**
     * Last touch point accepted by a move, passed to the handle as the reference for the next
     * move.
     */
    private float mPreviousX;
    private float mPreviousY;

    /**
     * Normalised corner positions (fractions of the bitmap width and height), or null to use the
     * default inset rectangle.
     */
    private float[] coordinates;

    private BitmapShader shader;

    public CropOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The outline runs from TOP_RIGHT to TOP_LEFT, BOTTOM_LEFT, BOTTOM_RIGHT and back, so it
        // follows the quad even when it is not a rectangle.
        if (path != null) {
            path.reset();
            path.moveTo(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y);
            path.lineTo(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y);
            path.lineTo(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y);
            path.lineTo(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y);
            path.lineTo(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y);

            canvas.drawPath(path, mDefaultPaint);

            drawCorners(canvas);
            drawHandlers(canvas);

            // The magnifier is drawn last so it covers the outline and handles beneath it.
            if (mPressedHandle != null) {
                drawMagnifier(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        // Returning true for DOWN is what makes the later MOVE and UP events reach this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onActionDown(event.getX(), event.getY());
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lets the parent intercept touches again once the drag ends.
                getParent().requestDisallowInterceptTouchEvent(false);
                onActionUp();
                return true;

            case MotionEvent.ACTION_MOVE:
                onActionMove(event.getX(), event.getY());
                // While dragging, stops a scrolling parent from taking over the gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;

            default:
                return false;
        }
    }

    /**
     * mBitmapRect has to be assigned before initCropWindow, because its coordinates branch reads
     * the field rather than the parameter.
     */
    public void setBitmapRect(Bitmap bitmap, Rect bitmapRect) {
        mBitmapRect = bitmapRect;
        initCropWindow(bitmapRect);

        matrix = new Matrix();
        // The new matrix holds no translation yet, so there is none to undo.
        prevTraslationX = 0;
        prevTraslationY = 0;
        // CLAMP repeats the outermost pixels past the bitmap's edge. The one-pixel gray frame
        // therefore fills any lens area outside the image with gray instead of stretched image
        // edges.
        shader = new BitmapShader(borderedBitmap(bitmap, 1), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shaderPaint = new Paint();
        shaderPaint.setShader(shader);
    }

    /**
     * Copies the bitmap onto a canvas filled with the gray colour, offset pixels larger on each
     * side. With offset 1, a 100×50 image becomes 102×52, drawn at (1,1).
     */
    private @NonNull Bitmap borderedBitmap(@NonNull Bitmap bitmap, int offset) {
        int width = bitmap.getWidth();
        int border = offset*2;

        Bitmap result = Bitmap.createBitmap(width + border, bitmap.getHeight() + border, bitmap.getConfig());

        Canvas canvas = new Canvas(result);
        canvas.drawColor(ContextCompat.getColor(getContext(),R.color.welnoren_gray_b));

        canvas.drawBitmap(bitmap, offset, offset, null);

        return result;
    }

    /**
     * Reset crop window to initial rectangle.
     */
    public void resetCropOverlayView() {
        // Does nothing before setBitmapRect. If coordinates were given, it restores those rather
        // than the default inset.
        if (mBitmapRect != null) {
            initCropWindow(mBitmapRect);

            invalidate();
        }
    }

    /**
     * Stores the array only; the corners move at the next setBitmapRect or resetCropOverlayView.
     * The array needs eight values in the order getCoordinates returns.
     */
    protected void setCoordinates(float[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * Initialize the path, the paints and the handle and magnifier dimensions.
     *
     * @param context the Context
     */
    private void init(@NonNull Context context) {
        path = new Path();

        mHandleRadius = HandleUtil.getTargetRadius(context);
        // Example: a radius of 30 gives a lens offset and radius of 60 and crosshair arms of 10.
        lenseOffset = 2 * mHandleRadius;
        lenseCross = mHandleRadius / 3;

        mPreviousX = 0;
        mPreviousY = 0;

        float lineThickness = DEFAULT_LINE_THICKNESS_DP;

        if (context.getResources().getDisplayMetrics().densityDpi <= 120) {
            lineThickness = LOW_DENSITY_LINE_THICKNESS_DP;
            mDefaultPaint = PaintUtil.newDefaultPaint(context, lineThickness);
            mFocusedPaint = PaintUtil.newFocusedPaint(context,  lineThickness);
        } else {
            mDefaultPaint = PaintUtil.newDefaultPaint(context, lineThickness);
            mFocusedPaint = PaintUtil.newFocusedPaint(context,  lineThickness);
        }

        coordinates = null;
        // Example: a radius of 35 gives rectW 20 and rectH 10, so each side handle is 40 by 20.
        rectW = mHandleRadius / 1.75f;
        rectH = rectW / 2;
    }

    /**
     * Set the initial crop window size and position. This is dependent on the size and position of
     * the image being cropped.
     * @param bitmapRect the bounds of the image being cropped
     */
    private void initCropWindow(@NonNull Rect bitmapRect) {
        float horizontalOffset;
        float verticalOffset;

        if (coordinates != null) {
            // Dividing by 1/width is the same as multiplying by the width. No left or top offset
            // is added, which mirrors getCoordinates: it divides positions back without
            // subtracting one. Values are read as BL, BR, TR, TL pairs.
            float horizontalScale = 1.0f / mBitmapRect.width();
            float verticalScale = 1.0f / mBitmapRect.height();

            float[] scaledCoordinates = new float[] { coordinates[0] / horizontalScale, coordinates[1] / verticalScale,
                    coordinates[2] / horizontalScale, coordinates[3] / verticalScale,
                    coordinates[4] / horizontalScale, coordinates[5] / verticalScale,
                    coordinates[6] / horizontalScale, coordinates[7] / verticalScale };

            Vertex.BOTTOM_LEFT.setCoordinates(scaledCoordinates[0], scaledCoordinates[1]);
            Vertex.BOTTOM_RIGHT.setCoordinates(scaledCoordinates[2], scaledCoordinates[3]);
            Vertex.TOP_RIGHT.setCoordinates(scaledCoordinates[4], scaledCoordinates[5]);
            Vertex.TOP_LEFT.setCoordinates(scaledCoordinates[6], scaledCoordinates[7]);
        } else {
            // Inset of 20% of the width and 10% of the height. For a 1000×800 rect at the origin,
            // TOP_LEFT becomes (200,80) and BOTTOM_RIGHT (800,720).
            horizontalOffset = bitmapRect.width() * 0.2f;
            verticalOffset   = bitmapRect.height() * 0.1f;

            Vertex.TOP_LEFT.setCoordinates(bitmapRect.left + horizontalOffset, bitmapRect.top + verticalOffset);
            Vertex.TOP_RIGHT.setCoordinates(bitmapRect.right - horizontalOffset, bitmapRect.top + verticalOffset);
            Vertex.BOTTOM_LEFT.setCoordinates(bitmapRect.left + horizontalOffset, bitmapRect.bottom - verticalOffset);
            Vertex.BOTTOM_RIGHT.setCoordinates(bitmapRect.right - horizontalOffset, bitmapRect.bottom - verticalOffset);
        }
    }

    private void drawCorners(@NonNull Canvas canvas) {
        // The held corner gets the focused paint and the other three the default paint. With no
        // corner held, all four use the default paint.
        if (mPressedHandle != null && mPressedHandle instanceof CornerHandleHelper) {
            CornerHandleHelper pressedCornerHandle = (CornerHandleHelper) mPressedHandle;

            switch(pressedCornerHandle.getVertex()) {
                case TOP_LEFT:
                    canvas.drawCircle(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y, (mHandleRadius / 2), mFocusedPaint);
                    canvas.drawCircle(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    break;
                case TOP_RIGHT:
                    canvas.drawCircle(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y, mHandleRadius / 2, mFocusedPaint);
                    canvas.drawCircle(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    break;
                case BOTTOM_LEFT:
                    canvas.drawCircle(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y, mHandleRadius / 2, mFocusedPaint);
                    canvas.drawCircle(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    break;
                case BOTTOM_RIGHT:
                    canvas.drawCircle(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y, mHandleRadius / 2, mDefaultPaint);
                    canvas.drawCircle(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, mHandleRadius / 2, mFocusedPaint);
                    break;
            }
        } else {
            canvas.drawCircle(Vertex.TOP_LEFT.x, Vertex.TOP_LEFT.y, mHandleRadius / 2, mDefaultPaint);
            canvas.drawCircle(Vertex.TOP_RIGHT.x, Vertex.TOP_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
            canvas.drawCircle(Vertex.BOTTOM_LEFT.x, Vertex.BOTTOM_LEFT.y, mHandleRadius / 2, mDefaultPaint);
            canvas.drawCircle(Vertex.BOTTOM_RIGHT.x, Vertex.BOTTOM_RIGHT.y, mHandleRadius / 2, mDefaultPaint);
        }
    }

    /**
     * Draw the handlers
     *
     * @param canvas the canvas on which the handlers are drawn
     */
    private void drawHandlers(@NonNull Canvas canvas) {

        // The held side is drawn focused. Any handle that is neither a corner nor a
        // VerticalHandleHelper is cast to HorizontalHandleHelper.
        if (mPressedHandle != null && !(mPressedHandle instanceof CornerHandleHelper)) {
            if (mPressedHandle instanceof VerticalHandleHelper) {
                VerticalHandleHelper pressedSideHandle = (VerticalHandleHelper) mPressedHandle;

                if (pressedSideHandle.isLeftSide()) {
                    drawHandler(canvas, Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, true);
                    drawHandler(canvas, Vertex.TOP_RIGHT, Vertex.BOTTOM_RIGHT, false);
                } else {
                    drawHandler(canvas, Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, false);
                    drawHandler(canvas, Vertex.TOP_RIGHT, Vertex.BOTTOM_RIGHT, true);
                }

                drawHandler(canvas, Vertex.TOP_LEFT, Vertex.TOP_RIGHT, false);
                drawHandler(canvas, Vertex.BOTTOM_LEFT, Vertex.BOTTOM_RIGHT, false);
            } else {
                HorizontalHandleHelper pressedSideHandle = (HorizontalHandleHelper) mPressedHandle;

                if (pressedSideHandle.isTopSide()) {
                    drawHandler(canvas, Vertex.TOP_LEFT, Vertex.TOP_RIGHT, true);
                    drawHandler(canvas, Vertex.BOTTOM_LEFT, Vertex.BOTTOM_RIGHT, false);
                } else {
                    drawHandler(canvas, Vertex.TOP_LEFT, Vertex.TOP_RIGHT, false);
                    drawHandler(canvas, Vertex.BOTTOM_LEFT, Vertex.BOTTOM_RIGHT, true);
                }

                drawHandler(canvas, Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, false);
                drawHandler(canvas, Vertex.TOP_RIGHT, Vertex.BOTTOM_RIGHT, false);
            }
        } else {
            drawHandler(canvas, Vertex.TOP_LEFT, Vertex.TOP_RIGHT, false);
            drawHandler(canvas, Vertex.TOP_LEFT, Vertex.BOTTOM_LEFT, false);
            drawHandler(canvas, Vertex.TOP_RIGHT, Vertex.BOTTOM_RIGHT, false);
            drawHandler(canvas, Vertex.BOTTOM_LEFT, Vertex.BOTTOM_RIGHT, false);
        }
    }

    private void drawHandler(@NonNull Canvas canvas, @NonNull Vertex vertA, @NonNull Vertex vertB, boolean isPressed) {
        // Builds a rectangle centred on the edge's midpoint. It extends rectW along the unit edge
        // direction (ux,uy) and rectH along the perpendicular (-uy,ux). If the two vertices
        // coincide, length is zero and ux, uy come out NaN.
        float midX = vertA.x + (vertB.x - vertA.x) / 2;
        float midY = vertA.y + (vertB.y - vertA.y) / 2;
        float base = vertB.x - vertA.x;
        float height = vertB.y - vertA.y;

        double length = Math.sqrt(base * base + height * height);
        float ux = (float) (base / length);
        float uy = (float) (height / length);

        // Safe to reuse the outline path here, because onDraw has already drawn the quad from it
        // before the handles are built.
        path.reset();

        path.moveTo(midX - rectW * ux - rectH * uy, midY - rectW * uy + rectH * ux);
        path.lineTo(midX + rectW * ux - rectH * uy, midY + rectW * uy + rectH * ux);
        path.lineTo(midX + rectW * ux + rectH * uy, midY + rectW * uy - rectH * ux);
        path.lineTo(midX - rectW * ux + rectH * uy, midY - rectW * uy - rectH * ux);

        path.close();
        if (isPressed) {
            canvas.drawPath(path, mFocusedPaint);
        } else {
            canvas.drawPath(path, mDefaultPaint);
        }
    }

    private void drawMagnifier(Canvas canvas) {
        // Each branch places the lens beside the held point and sets the shader translation. In
        // every branch the lens centre samples shader point (lenseX - zoomTraslationX, lenseY -
        // zoomTraslationY), which is twice the held point. Example: TOP_LEFT at (100,80) with
        // lenseOffset 60 puts the lens at (190,80) with translation (-10,-80), and the lens
        // samples (200,160).
        if (mPressedHandle instanceof CornerHandleHelper) {
            CornerHandleHelper pressedCornerHandle = (CornerHandleHelper) mPressedHandle;

            switch(pressedCornerHandle.getVertex()) {
                case TOP_LEFT:
                    this.zoomTraslationX = pressedCornerHandle.getVertex().x * -1 + 1.5f * lenseOffset;
                    this.zoomTraslationY = pressedCornerHandle.getVertex().y * -1;
                    this.lenseX = pressedCornerHandle.getVertex().x + 1.5f * lenseOffset;
                    this.lenseY = pressedCornerHandle.getVertex().y;
                    break;
                case TOP_RIGHT:
                    this.zoomTraslationX = pressedCornerHandle.getVertex().x * -1 - 1.5f * lenseOffset;
                    this.zoomTraslationY = pressedCornerHandle.getVertex().y * -1;
                    this.lenseX = pressedCornerHandle.getVertex().x - 1.5f * lenseOffset;
                    this.lenseY = pressedCornerHandle.getVertex().y;
                    break;
                case BOTTOM_LEFT:
                    // Bottom corners move the lens lenseOffset both sideways and upward, rather
                    // than 1.5 × lenseOffset sideways only.
                    this.zoomTraslationX = pressedCornerHandle.getVertex().x * -1 + lenseOffset;
                    this.zoomTraslationY = (pressedCornerHandle.getVertex().y + lenseOffset) * -1;
                    this.lenseX = pressedCornerHandle.getVertex().x + lenseOffset;
                    this.lenseY = pressedCornerHandle.getVertex().y - lenseOffset;
                    break;
                case BOTTOM_RIGHT:
                    this.zoomTraslationX = pressedCornerHandle.getVertex().x * -1 - lenseOffset;
                    this.zoomTraslationY = (pressedCornerHandle.getVertex().y + lenseOffset) * -1;
                    this.lenseX = pressedCornerHandle.getVertex().x - lenseOffset;
                    this.lenseY = pressedCornerHandle.getVertex().y - lenseOffset;
                    break;
            }
        } else {
            // Side handles use the midpoint reported by the handle; the lens is moved 1.5 ×
            // lenseOffset across the side, horizontally for left/right and vertically for
            // top/bottom.
            float middleX = mPressedHandle.getSideMiddleX();
            float middleY = mPressedHandle.getSideMiddleY();

            if (mPressedHandle instanceof VerticalHandleHelper) {
                VerticalHandleHelper pressedVerticalHandle = (VerticalHandleHelper) mPressedHandle;

                if (pressedVerticalHandle.isLeftSide()) {
                    this.zoomTraslationX = middleX * -1 + 1.5f * lenseOffset;
                    this.zoomTraslationY = middleY * -1;
                    this.lenseX = middleX + 1.5f * lenseOffset;
                    this.lenseY = middleY;
                } else {
                    this.zoomTraslationX = middleX * -1 - 1.5f * lenseOffset;
                    this.zoomTraslationY = middleY * -1;
                    this.lenseX = middleX - 1.5f * lenseOffset;
                    this.lenseY = middleY;
                }
            } else {
                HorizontalHandleHelper pressedHorizontalHandle = (HorizontalHandleHelper) mPressedHandle;

                if (pressedHorizontalHandle.isTopSide()) {
                    this.zoomTraslationX = middleX * -1;
                    this.zoomTraslationY = (middleY - 1.5f * lenseOffset) * -1;
                    this.lenseX = middleX;
                    this.lenseY = middleY + 1.5f * lenseOffset;
                } else {
                    this.zoomTraslationX = middleX * -1;
                    this.zoomTraslationY = (middleY + 1.5f * lenseOffset) * -1;
                    this.lenseX = middleX;
                    this.lenseY = middleY - 1.5f * lenseOffset;
                }
            }
        }

        // postTranslate adds to what the matrix already holds, so the previous translation is
        // removed in the same step. Example: from (-10,-80) to (-20,-80), the posted step is
        // (-10,0), leaving a total of (-20,-80).
        matrix.postTranslate(prevTraslationX * -1 + zoomTraslationX, prevTraslationY * -1 + zoomTraslationY);
        shader.setLocalMatrix(matrix);

        // The shader fill draws first, then the focused ring and the crosshair are drawn over it.
        canvas.drawCircle(this.lenseX, this.lenseY, mHandleRadius * 2, shaderPaint);

        canvas.drawCircle(this.lenseX, this.lenseY, mHandleRadius * 2, mFocusedPaint);
        canvas.drawLine(lenseX - lenseCross, lenseY, lenseX + lenseCross, lenseY, mDefaultPaint);
        canvas.drawLine(lenseX, lenseY - lenseCross, lenseX, lenseY + lenseCross, mDefaultPaint);

        // Must be saved after posting, or the next frame's difference would be wrong and the lens
        // image would drift.
        prevTraslationX = zoomTraslationX;
        prevTraslationY = zoomTraslationY;
    }

    private void onActionDown(float x, float y) {
        // When no handle is returned, the touch is ignored: no previous point is stored and no
        // redraw is requested.
        mPressedHandle = HandleUtil.getPressedHandle(x, y, mHandleRadius);

        if (mPressedHandle == null) {
            return;
        }

        mPreviousX = x;
        mPreviousY = y;
        invalidate();
    }

    private void onActionUp() {
        if (mPressedHandle == null) {
            return;
        }

        // Clearing the handle removes the magnifier and the focused highlight on the redraw.
        mPressedHandle = null;
        mPreviousX = 0;
        mPreviousY = 0;

        invalidate();
    }

    private void onActionMove(float x, float y) {
        if (mPressedHandle == null) {
            return;
        }

        // The handle's stored offset shifts the finger position to the handle's own coordinates
        // before the move is applied.
        x += mPressedHandle.mTouchOffsetX;
        y += mPressedHandle.mTouchOffsetY;

        mPressedHandle.updateCropWindow(x, y, mPreviousX, mPreviousY);

        // If convexity fails, the previous point is not advanced, so the handle keeps its last
        // accepted reference point.
        boolean convexityViolated = mPressedHandle.checkConvexity(mPreviousX, mPreviousY, mHandleRadius);
        if (!convexityViolated) {
            mPreviousX = x;
            mPreviousY = y;
        }

        // Bounds are checked on every move, including one that breaks convexity, using the bitmap
        // rect's size, not its position.
        mPressedHandle.checkBorders(mBitmapRect.width(), mBitmapRect.height(), mHandleRadius);

        // Release the handle when the convexity check reports a violation
        if (convexityViolated) {
            // After release, later MOVE events are ignored until a new DOWN picks a handle again.
            mPressedHandle = null;
        }

        invalidate();
    }

    /**
     * Must follow setBitmapRect, since it reads mBitmapRect. Returns BL, BR, TR, TL as x/y
     * fractions of the width and height; for example, BOTTOM_LEFT at (200,720) in a 1000×800 rect
     * gives (0.2,0.9).
     */
    public float[] getCoordinates() {
        float horizontalScale = 1.0f / mBitmapRect.width();
        float verticalScale = 1.0f / mBitmapRect.height();

        return new float[] { Vertex.BOTTOM_LEFT.x * horizontalScale, Vertex.BOTTOM_LEFT.y * verticalScale,
                Vertex.BOTTOM_RIGHT.x * horizontalScale, Vertex.BOTTOM_RIGHT.y * verticalScale,
                Vertex.TOP_RIGHT.x * horizontalScale, Vertex.TOP_RIGHT.y * verticalScale,
                Vertex.TOP_LEFT.x * horizontalScale, Vertex.TOP_LEFT.y * verticalScale };
    }
}
