/*
 * Completion callback that ignores the end of a document operation.
 */
package com.welnoren.android.paperscan

class DismissDocumentsCallback : DataModel.DataOperationCallback {
    override fun onOperationCompleted() {
        // Do nothing.
    }
}
