package com.welnoren.android.paperscan.backend

import com.welnoren.android.paperscan.scancore.PostProcInterface
import com.welnoren.android.paperscan.scancore.PostProcessingInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** A 400x300 dark picture holding a light (orange) quadrilateral, and its corners. */
object ScanPicture {
    // corners in pixels: top-left, top-right, bottom-right, bottom-left
    private val xs = intArrayOf(80, 320, 300, 100)
    private val ys = intArrayOf(40, 60, 260, 240)
    const val QUAD_WIDTH = 241 // longer of top (240.8) and bottom (201.0) edges
    const val QUAD_HEIGHT = 201

    /** normalised, in the app's order: bottom-left, bottom-right, top-right, top-left */
    val corners = floatArrayOf(100 / 400f, 240 / 300f, 300 / 400f, 260 / 300f, 320 / 400f, 60 / 300f, 80 / 400f, 40 / 300f)

    fun jpeg(): ByteArray {
        val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(30, 30, 30); fillRect(0, 0, 400, 300)
            color = Color(240, 180, 100); fillPolygon(xs, ys, 4)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    fun read(file: File): BufferedImage = ImageIO.read(file)

    /** r, g, b as stored (a grayscale JPEG has one band: getRGB would convert it) */
    fun pixel(image: BufferedImage, x: Int, y: Int): List<Int> =
        image.raster.getPixel(x, y, null as IntArray?).let { if (it.size == 1) listOf(it[0], it[0], it[0]) else it.take(3) }

    /** every pixel 3 px inside the border is the quad's colour (or its gray) */
    fun isCutOutQuad(image: BufferedImage, gray: Boolean): Boolean {
        val expected = if (gray) listOf(189, 189, 189) else listOf(240, 180, 100)
        for (y in 3 until image.height - 3) for (x in 3 until image.width - 3) {
            if (pixel(image, x, y).zip(expected).any { (a, b) -> Math.abs(a - b) > 24 }) return false
        }
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
class PostProcessingTest {
    private val dir = RuntimeEnvironment.getApplication().filesDir
    private fun files(name: String) = arrayOf("_orig.jpeg", "_full.jpeg", "_thumb.jpeg").map { File(dir, name + it).path }.toTypedArray()

    @Test
    fun scanCutsOutTheQuadWritesThumbnailAndGrayscale() {
        val names = files("scan")
        SPPNativeInterface.execute(ScanPicture.jpeg(), names, null, ScanPicture.corners, 100, true)
        assertTrue(ScanPicture.jpeg().contentEquals(File(names[0]).readBytes()))
        val full = ScanPicture.read(File(names[1]))
        assertEquals(ScanPicture.QUAD_WIDTH to ScanPicture.QUAD_HEIGHT, full.width to full.height)
        assertTrue(ScanPicture.isCutOutQuad(full, gray = true))
        val thumb = ScanPicture.read(File(names[2]))
        assertEquals(100 to 83, thumb.width to thumb.height)
    }

    @Test
    fun reprocessingRotatesFromTheOriginalAndCorruptDataFailsWithTheReason() {
        val names = files("page")
        File(names[0]).writeBytes(ScanPicture.jpeg())
        val post = PostProcInterface()
        post.construct(names, RuntimeEnvironment.getApplication().assets)
        post.execute(ScanPicture.corners, 50, 270, false, 1)
        val full = ScanPicture.read(File(names[1]))
        assertEquals(ScanPicture.QUAD_HEIGHT to ScanPicture.QUAD_WIDTH, full.width to full.height)
        assertTrue(ScanPicture.isCutOutQuad(full, gray = false))
        assertFalse(post.vulkanPresent())

        File(names[0]).writeBytes(ScanPicture.jpeg().copyOf(600))
        val e = assertThrows(PostProcessingInterface.PostProductionException::class.java) {
            post.execute(ScanPicture.corners, 50, 0, false, 0)
        }
        assertTrue(e.message, e.message!!.startsWith("POSTPROCFAILURE: libjpeg: Premature end of JPEG file"))
        val e2 = assertThrows(SPPNativeInterface.NativeException::class.java) {
            SPPNativeInterface.execute(byteArrayOf(1, 2, 3), names, null, ScanPicture.corners, 50, false)
        }
        assertTrue(e2.message, e2.message!!.contains("libjpeg: Not a JPEG file"))
    }
}
