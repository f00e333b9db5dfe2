/*
 * Gathers the string keys, path segments, request code and date-time pattern used across the
 * accounts code into one object, so each literal is defined once.
 */
package com.welnoren.android.paperscan.accounts

object Constants {
    const val ACCOUNT = "Account"
    const val BASKET_ID = "BasketId"
    const val BASKET = "Basket"
    const val UPLOAD_DIALOG = "UploadDialog"
    const val CANCELLED = "Cancelled"
    /**
     * These two begin with a slash, unlike the other keys, so they read as path segments rather
     * than plain keys.
     */
    const val FILE_CABINETS = "/FileCabinets"
    const val DOCUMENTS = "/Documents"
    const val QUICK_UPLOAD_STATE = "isQuickUploadState"
    const val EXTRA_USERNAME = "username"
    const val EXTRA_ORGANIZATION = "organization"
    const val EXTRA_PASSWORD = "password"
    const val EXTRA_URL = "url"
    const val EXTRA_IS_SCANNED = "isScanned"
    const val EXTRA_IS_UPDATE_STATE = "isUpdateState"
    /**
     * Results for the camera permission request have to be matched against this same value.
     */
    const val CAMERA_PERMISSION_REQUEST_ID = 0
    const val OPENID_TOKEN_KEY = "OpenID_Token"
    const val OPENID_TOKEN_EXP_KEY = "OpenID_Token_Exp"
    const val ENCRYPT_UPDATE_KEY = "Encrypt_Update_Key"
    /**
     * Two-digit month first, then day, four-digit year, and 24-hour time to the second.
     */
    const val DATE_TIME_PATTERN = "MM/dd/yyyy HH:mm:ss"
    const val BACK_PRESSED = "BackPressed"
}
