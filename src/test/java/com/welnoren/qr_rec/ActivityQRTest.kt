package com.welnoren.qr_rec

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper.getMainLooper
import android.widget.Button
import boofcv.alg.fiducial.qrcode.QrCodeEncoder
import boofcv.alg.fiducial.qrcode.QrCodeGeneratorImage
import boofcv.struct.image.GrayU8
import org.junit.Assert.assertEquals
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
        fun plane(bytes: ByteArray, stride: Int) = object : Image.Plane() {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        val chroma = ByteArray(gray.width * gray.height / 4) { 128.toByte() }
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

    @Test
    fun scannedFrameReturnsLoginData() {
        val activity = Robolectric.buildActivity(ActivityQR::class.java).setup().get()
        val code = QrCodeEncoder()
            .addAutomatic("WELNOREN##PLATFORM##https%3A%2F%2Fdocs.example.com##ORGANIZATION##Acme##USERNAME##jane")
            .fixate()
        activity.processFrame(yuvFrame(QrCodeGeneratorImage(8).render(code).gray))

        val deadline = System.currentTimeMillis() + 10_000
        while (!activity.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        val shadow = shadowOf(activity)
        assertEquals(R.id.action_qrcode_login_scanned, shadow.resultCode)
        assertEquals("https://docs.example.com", shadow.resultIntent.getStringExtra("url"))
        assertEquals("jane", shadow.resultIntent.getStringExtra("username"))
        assertEquals("Acme", shadow.resultIntent.getStringExtra("organization"))
    }

    @Test
    fun manualConnectionButtonReturnsManualCapture() {
        val activity = Robolectric.buildActivity(ActivityQR::class.java).setup().get()
        activity.findViewById<Button>(R.id.manual_connection_trigger).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(R.id.action_manual_capture, shadowOf(activity).resultCode)
    }
}
