/*
 * Declares ScanningError as an Error, so handlers catching only Exception let it pass.
 */
package com.welnoren.android.paperscan.scancore

class ScanningError(message: String) : Error(message)
