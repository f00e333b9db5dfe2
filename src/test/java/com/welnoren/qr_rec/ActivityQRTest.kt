/*
 * Tests ActivityQR by rendering a QR code with BoofCV, wrapping its gray pixels as a YUV_420_888
 * camera Image and passing it to processFrame. The test then polls a condition, idling the main
 * looper in 20 ms steps for up to 10 s. It checks the result intent for a login code, the error
 * pop-up for other text, and the manual connection button.
 */
package com.welnoren.qr_rec

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import boofcv.alg.fiducial.qrcode.QrCodeEncoder
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage
import boofcv.struct.image.GrayU8
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ActivityQRTest {
    /** A YUV_420_888 camera frame whose luma is the given image, chroma neutral. */
    private fun yuvFrame(gray: GrayU8): Image {
        // Each plane has a pixel stride of 1 and wraps the given array without copying it.
        fun plane(bytes: ByteArray, stride: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        // The chroma planes are a quarter of the luma size, filled with 128, the neutral value.
        // For a 200x200 code that is 10,000 bytes with a row stride of 100. U and V share this one
        // array.
        val chroma = ByteArray(gray.width * gray.height / 4) { 128.toByte() }
        // The luma row stride is the image's own stride, which may exceed its width.
        val planes = arrayOf(plane(gray.data, gray.stride), plane(chroma, gray.width / 2), plane(chroma, gray.width / 2))
        return object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = gray.width
            override fun getHeight() = gray.height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
    }

    /** Starts the scanner, hands it a camera frame showing a QR code of the text, waits until done() holds. */
    private fun scan(text: String, done: (ActivityQR) -> Boolean): ActivityQR {
        val activity = Robolectric.buildActivity(ActivityQR::class.java).setup().get()
        // The code is rendered at 8 pixels per module, with the encoding mode picked automatically
        // from the text.
        activity.processFrame(yuvFrame(QrCodeGeneratorImage(8).render(QrCodeEncoder().addAutomatic(text).fixate()).gray))
        val deadline = System.currentTimeMillis() + 10_000
        // When the deadline passes without done holding, the activity is still returned, and the
        // test's assertions report the failure.
        while (!done(activity) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // idleFor moves the looper clock 20 ms forward, so delayed tasks such as the result or
            // the pop-up can run.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        return activity
    }

    @Test
    fun scannedFrameReturnsLoginData() {
        // Fields are separated by "##" and the platform URL is percent-encoded; the result extras
        // carry the decoded values.
        val activity = scan("WELNOREN##PLATFORM##https%3A%2F%2Fdocs.example.com##ORGANIZATION##Acme##USERNAME##jane") { it.isFinishing }
        val shadow = shadowOf(activity)
        assertEquals(R.id.action_qrcode_login_scanned, shadow.resultCode)
        assertEquals("https://docs.example.com", shadow.resultIntent.getStringExtra("url"))
        assertEquals("jane", shadow.resultIntent.getStringExtra("username"))
        assertEquals("Acme", shadow.resultIntent.getStringExtra("organization"))
    }

    @Test
    fun codeWithoutLoginDataShowsErrorAndKeepsScanning() {
        // The error pop-up is added as a second child of camera_preview_parent, so more than one
        // child means it appeared.
        val activity = scan("HELLO") { it.findViewById<ViewGroup>(R.id.camera_preview_parent).childCount > 1 }
        val popUp = activity.findViewById<ViewGroup>(R.id.camera_preview_parent).getChildAt(1) as TextView
        assertEquals(activity.getString(R.string.qr_scan_error), popUp.text.toString())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun manualConnectionButtonReturnsManualCapture() {
        val activity = Robolectric.buildActivity(ActivityQR::class.java).setup().get()
        activity.findViewById<Button>(R.id.manual_connection_trigger).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(R.id.action_manual_capture, shadowOf(activity).resultCode)
    }
}
