/*
 * Calls onOperationCompleted on the callback and returns whatever it returns.
 */
package com.welnoren.android.paperscan

internal fun triggerCallback(callback: DataModel.DataOperationCallback) = callback.onOperationCompleted()
