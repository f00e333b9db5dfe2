/*
 * Completion callback that ignores the end of a page operation.
 */
package com.welnoren.android.paperscan

class DismissPageCallback : DataModel.DataOperationCallback {
    override fun onOperationCompleted() {
        // do nothing
    }
}
