/*
 * Holds a mutable from/to pair and an x/y position, compared and copied by value.
 */
package com.welnoren.android.paperscan.model

data class ThumbnailPagePositioning(var from: Int, var to: Int, var x: Int, var y: Int)
