package com.welnoren.android.paperscan.http

import java.io.Serializable

/**
 * A file cabinet of the server marked as basket (tray). The tray icon is the drawable named after
 * its colour, e.g. "Yellow" gives tray_yellow.
 */
class Basket(val basketId: String, val basketName: String, val color: String, val isDefault: Boolean) : Serializable {
    val trayImageName: String
        get() = "tray_" + color.lowercase()
}
