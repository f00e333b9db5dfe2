package com.welnoren.android.paperscan

/**
 * Completion callback with an empty body, for callers that need no notification.
 */
private class EmptyDataOperationCallback : DataModel.DataOperationCallback {
    override fun onOperationCompleted() {}
}
