/*
 * `ScanPicture` draws a JPEG with a known quadrilateral and checks cut-out images pixel by pixel.
 * `freshModel` and `waitFor` are shared helpers: one rebuilds the `DataModel` singleton, the other
 * polls a condition while idling the main looper. The tests run crop, rotate and two colour
 * toggles on one page's files, checking image sizes, pixels and the page's fields after each step.
 * They also run `CropDeskew` twice on one instance.
 */
package com.welnoren.android.paperscan.backend

import android.os.Environment
import android.os.Looper.getMainLooper
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.scancore.CropDeskew
import com.welnoren.android.paperscan.utils.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** A 400x300 dark picture holding a light (orange) quadrilateral, and its corners. */
object ScanPicture {
    // corners in pixels: top-left, top-right, bottom-right, bottom-left
    private val xs = intArrayOf(80, 320, 300, 100)
    /**
     * Worked example for the sizes below: the top edge (80,40)-(320,60) is √(240²+20²) ≈ 240.8,
     * and the left edge (80,40)-(100,240) is √(20²+200²) ≈ 201.0. For `corners`, turning a quarter
     * clockwise maps (x,y) to (300−y, x). The top-right (320,60) becomes (240,320), which is the
     * pair 240/300, 320/400.
     */
    private val ys = intArrayOf(40, 60, 260, 240)
    // cut out as the crop screen shows it (turned a quarter clockwise): top and bottom edges 201.0
    const val QUAD_WIDTH = 201
    const val QUAD_HEIGHT = 241 // longer of left (201.0) and right (240.8) edges

    /** normalised in the crop screen's frame (the picture turned a quarter clockwise, 300x400),
     *  in the app's order: bottom-left, bottom-right, top-right, top-left */
    val corners = floatArrayOf(40 / 300f, 300 / 400f, 240 / 300f, 320 / 400f, 260 / 300f, 80 / 400f, 60 / 300f, 100 / 400f)

    fun jpeg(): ByteArray {
        // The picture is RGB: a dark background with the polygon filled in the quad's colour. JPEG
        // is lossy, so pixel checks allow a tolerance.
        val image = BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(30, 30, 30); fillRect(0, 0, 400, 300)
            color = Color(240, 180, 100); fillPolygon(xs, ys, 4)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }

    /**
     * The whole picture, in the same order as `corners`: bottom-left (0,1), bottom-right (1,1),
     * top-right (1,0), top-left (0,0).
     */
    val fullFrame = floatArrayOf(0f, 1f, 1f, 1f, 1f, 0f, 0f, 0f)

    fun read(file: File): BufferedImage = ImageIO.read(file)

    /** r, g, b as stored (a grayscale JPEG has one band: getRGB would convert it) */
    fun pixel(image: BufferedImage, x: Int, y: Int): List<Int> =
        image.raster.getPixel(x, y, null as IntArray?).let { if (it.size == 1) listOf(it[0], it[0], it[0]) else it.take(3) }

    /** every pixel 3 px inside the border is the quad's colour (or its gray) */
    fun isCutOutQuad(image: BufferedImage, gray: Boolean): Boolean {
        // Any channel more than 24 away from the expected value fails the check.
        val expected = if (gray) listOf(189, 189, 189) else listOf(240, 180, 100)
        // The 3 px inset skips border pixels, where resampling mixes in the dark background. An
        // image 6 px or less on a side has no pixels checked and passes.
        for (y in 3 until image.height - 3) for (x in 3 until image.width - 3) {
            if (pixel(image, x, y).zip(expected).any { (a, b) -> Math.abs(a - b) > 24 }) return false
        }
        return true
    }
}

/** A fresh DataModel over a fresh database (a new process), with the picture folder ready. */
fun freshModel(): DataModel {
    // The picture folder is usable only with external storage reported as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    DataModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    return DataModel.getInstance(RuntimeEnvironment.getApplication(), PaperScanApplication.applicationScope)
}

/**
 * Polls for up to 20 seconds, failing with "timed out" after that. Each round idles the main
 * looper, so posted callbacks run, then sleeps 5 ms so background work can move on.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

@RunWith(RobolectricTestRunner::class)
class ElaborationManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun cropRotateAndColourRewriteTheFullImageAndThePage() {
        val model = freshModel()
        val dir = Constants.getStoragePicturePath(app).apply { mkdirs() }
        // Only the original is written; the crop produces the full image and the thumbnail.
        File(dir, "page_orig.jpeg").writeBytes(ScanPicture.jpeg())
        var created = false
        // A document with one page named "page" with `fullFrame` corners, so its files are
        // page_orig.jpeg, page_full.jpeg and page_thumb.jpeg.
        model.createNewDocument(Document(0, "doc", 0), Page(0, "page", ScanPicture.fullFrame), object : DataModel.DataOperationCallback {
            override fun onOperationCompleted() { created = true }
        })
        waitFor { created }
        // The base path without a suffix; the manager's operations are given this path.
        val path = File(dir, "page").absolutePath
        val page = model.documents[0].getPage(0)
        // Each operation gets a new `ElaborationManager`, whose callback records success; the test
        // waits for that and requires true.
        fun elaborate(operation: (ElaborationManager) -> Unit) {
            var ok: Boolean? = null
            operation(ElaborationManager({ success, _ -> ok = success }, app, PaperScanApplication.applicationScope, 0, 0))
            waitFor { ok != null }
            assertTrue(ok!!)
        }
        val full = File(dir, "page_full.jpeg")

        elaborate { it.crop(path, ScanPicture.corners) }
        var image = ScanPicture.read(full)
        assertEquals(ScanPicture.QUAD_WIDTH to ScanPicture.QUAD_HEIGHT, image.width to image.height)
        assertTrue(ScanPicture.isCutOutQuad(image, gray = false))
        // Cropping also stores the crop's corners on the page.
        assertArrayEquals(ScanPicture.corners, page.corners, 0f)
        val thumb = ScanPicture.read(File(dir, "page_thumb.jpeg"))
        assertEquals(300, thumb.height) // the longer side

        // Rotating swaps the cut-out's sides, 201x241 to 241x201. After one rotation the page
        // holds 270 degrees.
        elaborate { it.rotate(path) }
        image = ScanPicture.read(full)
        assertEquals(ScanPicture.QUAD_HEIGHT to ScanPicture.QUAD_WIDTH, image.width to image.height)
        assertEquals(270, page.rotationDegrees)

        // The first toggle turns the image gray at the same size; the second brings the original
        // colours back.
        elaborate { it.convertColor(path) }
        image = ScanPicture.read(full)
        assertEquals(ScanPicture.QUAD_HEIGHT to ScanPicture.QUAD_WIDTH, image.width to image.height)
        assertTrue(ScanPicture.isCutOutQuad(image, gray = true))
        assertFalse(page.hasOriginalColors())

        elaborate { it.convertColor(path) }
        assertTrue(ScanPicture.isCutOutQuad(ScanPicture.read(full), gray = false))
        assertTrue(page.hasOriginalColors())
    }

    @Test
    fun cropDeskewCropsAgainAfterItsDeconstruct() {
        // Three file paths in the cache folder, in the order original, full, thumbnail; only the
        // original is written.
        val names = listOf("_orig", "_full", "_thumb").map { File(app.cacheDir, "page$it.jpeg").absolutePath }.toTypedArray()
        File(names[0]).writeBytes(ScanPicture.jpeg())
        val deskew = CropDeskew()
        // Two full rounds on one instance check that it can construct and crop again after
        // `deconstruct`; the full image from the second round is checked.
        repeat(2) {
            assertTrue(deskew.construct(names))
            assertTrue(deskew.execute(ScanPicture.corners, 480, 0))
            assertTrue(deskew.deconstruct())
        }
        assertTrue(ScanPicture.isCutOutQuad(ScanPicture.read(File(names[1])), gray = false))
    }
}
