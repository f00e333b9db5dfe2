/*
 * An Error subclass that carries only a message.
 */
package com.welnoren.android.paperscan.utils

class ImageProcessingError(message: String) : Error(message)
