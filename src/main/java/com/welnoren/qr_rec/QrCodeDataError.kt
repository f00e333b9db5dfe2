/*
 * Holds the error type that QrCodeData throws for a malformed QR payload.
 */
package com.welnoren.qr_rec

class QrCodeDataError : Exception() {
    class InvalidQrCodeFormat : Throwable()
}
