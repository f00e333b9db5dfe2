/*
 * Capture callbacks: a point given just before capture, then the captured bytes.
 */
package com.welnoren.android.paperscan.scancore;

public interface IOnPictureTakenListener {

    void onBeforeTakingPicture(float x, float y);
    void onPictureTaken(byte[] bytes);

}
