package com.welnoren.android.paperscan.model;

import com.welnoren.android.paperscan.utils.Log;

/**
 * Models one scanned page: image filename, its position within a document, an id, corner
 * coordinates, rotation, a dismissed flag and whether original colors are kept. Rotation steps
 * through 0, 270, 180 and 90 degrees, and the colors flag can be toggled or reset from a
 * processed-colors setting. Equality and toString build PageData snapshots so that attributes are
 * compared and printed the same way.
 */
public class Page {

    private final String TAG = "PAGE";

    private String mFilename;
    private int position;

    private long id;
    /**
     * Stored by reference; getCorners hands back this same array, and getCorner indexes it
     * directly, so a bad index throws ArrayIndexOutOfBoundsException.
     */
    private float[] mCorners;
    private int rotationDegrees = 0;
    private boolean isDismissed = false;
    private boolean originalColors = true;

    public Page(int position, String filename, float[] corners) {
        mFilename = filename;
        mCorners = corners;
        this.position = position;
        this.id = 0;
    }

    /**
     * Only an originalColors value of exactly 1 means true; 0 or any other number gives false.
     */
    public Page(long id, int position, String filename, float[] corners, int rotationDegrees, int originalColors) {
        this(position, filename, corners);
        this.id = id;
        this.rotationDegrees = rotationDegrees;
        this.originalColors = originalColors == 1;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setCorners(float[] corners) {
        mCorners = corners;
    }

    public float[] getCorners() {
        return mCorners;
    }

    public float getCorner(int index) {
        return mCorners[index];
    }

    public boolean isDismissed() {
        return isDismissed;
    }

    public void setDismissed(boolean dismiss) {
        isDismissed = dismiss;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void decreasePosition() {
        this.position--;
    }

    public void increasePosition() {
        this.position++;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public void updateRotationDegrees() {
        // Each call turns the page a further 90 degrees: 0 becomes 270, then 180, then 90, then 0
        // again.
        if (rotationDegrees == 0) {
            rotationDegrees = 270;
        } else {
            rotationDegrees -= 90;
        }
    }

    public void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public boolean hasOriginalColors() {
        return originalColors;
    }

    public void setOriginalColors(boolean originalColors) {
        this.originalColors = originalColors;
    }

    public void updateOriginalColors() {
        // Flips between original and processed colors on each call.
        originalColors = !originalColors;
    }

    public void setDefaultValues(boolean processedColors) {
        rotationDegrees = 0;
        // Rotation is reset to 0, and passing true for processedColors sets originalColors to
        // false.
        originalColors = !processedColors;
    }

    @Override
    public String toString() {
        PageData attr = new PageData(this);
        return "Page -- [id: " + id + ", " + attr.toString() + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Page) {
            Log.d(TAG, "id0: " + id + ", id1:" + ((Page) obj).id);
            // Pages whose ids differ are never equal; pages that share an id are compared by their
            // PageData attributes.
            if (id == ((Page) obj).getId()) {
                PageData o0 = new PageData(this);
                PageData o1 = new PageData((Page) obj);
                return o0.equalAttributes(o1);
            }
        }
        return false;
    }
}
