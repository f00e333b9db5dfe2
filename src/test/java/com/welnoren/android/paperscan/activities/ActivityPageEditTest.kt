/*
 * Opens ActivityPageEdit for page b (index 1 of document 0) with the extras that the pages list
 * sends. It then checks the rotation, colour and delete actions and the crop screen that the page
 * starts. After each action the test waits for the spinner to hide. It then reads the page back
 * through a freshly loaded model and decodes the page's image file with ScanPicture. PagesTestData
 * supplies the scan data, file lists, looper polling and touch helper.
 */
package com.welnoren.android.paperscan.activities

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.activities.PagesTestData.Touch
import com.welnoren.android.paperscan.activities.PagesTestData.app
import com.welnoren.android.paperscan.activities.PagesTestData.files
import com.welnoren.android.paperscan.activities.PagesTestData.freshModel
import com.welnoren.android.paperscan.activities.PagesTestData.scan
import com.welnoren.android.paperscan.activities.PagesTestData.waitFor
import com.welnoren.android.paperscan.backend.ScanPicture
import com.welnoren.android.paperscan.cropper.CropImageView
import com.welnoren.android.paperscan.cropper.CropOverlayView
import com.welnoren.android.paperscan.cropper.Vertex
import com.welnoren.android.paperscan.utils.getScalingOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** One page (page 1 of document 0: a, b) opened as the pages list opens it, and its crop screen. */
@RunWith(RobolectricTestRunner::class)
class ActivityPageEditTest {

    private lateinit var model: DataModel

    @Before
    fun setUp() {
        model = freshModel()
        scan(model, "a", "b")
    }

    /**
     * Read through PagesTestData.stored(), not the setUp model, so it reflects what was written.
     */
    private fun storedPage() = PagesTestData.stored().documents[0].getPage(1)
    /**
     * Decodes the second of page b's image files.
     */
    private fun full() = ScanPicture.read(files("b")[1])

    private fun openPage(): ActivityPageEdit {
        val p = "com.welnoren.android.paperscan."
        // The prefixed extras carry the thumbnail's start bounds and the screen size, the same
        // keys ActivityPagesListTest reads from the pages list's intent.
        val intent = Intent(app, ActivityPageEdit::class.java)
            .putExtra("imageUri", "b").putExtra("documentPosition", 0).putExtra("pagePosition", 1)
            .putExtra("rotationDegrees", 0).putExtra("documentName", "doc-a").putExtra("openCropActivity", false)
            .putExtra(p + "startTop", 100).putExtra(p + "startLeft", 16).putExtra(p + "width", 288)
            .putExtra(p + "height", 216).putExtra(p + "orientation", app.resources.configuration.orientation)
            .putExtra(p + "screenWidth", 320).putExtra(p + "screenHeight", 414)
        val activity = Robolectric.buildActivity(ActivityPageEdit::class.java, intent).setup().get()
        // The toolbar turning visible is used as the sign that the page has finished opening.
        waitFor { activity.findViewById<View>(R.id.toolbarLayout).visibility == View.VISIBLE }
        return activity
    }

    private fun ActivityPageEdit.clickAndWait(id: Int) {
        findViewById<View>(id).performClick()
        // Each action shows the spinner while it works; GONE means it has finished.
        waitFor { findViewById<View>(R.id.spinnerLayout).visibility == View.GONE }
    }

    @Test
    fun showsThePageAndRotatesIt() {
        val activity = openPage()
        val shown = activity.findViewById<ImageView>(R.id.zoomable_image_edit).drawable as BitmapDrawable
        // The stored page is 400 x 300, and it is shown at full size.
        assertEquals(400 to 300, shown.bitmap.width to shown.bitmap.height)

        activity.clickAndWait(R.id.buttonRotation)
        // After one rotation the full image's width and height are the QUAD constants swapped, and
        // the stored rotation is 270.
        assertEquals(ScanPicture.QUAD_HEIGHT to ScanPicture.QUAD_WIDTH, full().width to full().height)
        assertEquals(270, storedPage().rotationDegrees)
        // the result is set by the page-changed event, which follows the saved callback
        waitFor { shadowOf(activity).resultCode == R.id.action_crop }
    }

    @Test
    fun thePreviewOfThe400x300PageIsSampledToTheSizeAsked() {
        // 400x400 (the screen's) keeps it whole; 100x100 takes every 4th pixel (100x75)
        val sizes = listOf(400, 100).map { getScalingOptions(Size(it, it), files("b")[1].path).inSampleSize }
        assertEquals(listOf(1, 4), sizes)
    }

    @Test
    fun colourTogglesGrayscaleAndBack() {
        val activity = openPage()
        // Each press flips the colour flag and rewrites the full image, grey first, then in colour
        // again.
        activity.clickAndWait(R.id.buttonColor)
        assertFalse(storedPage().hasOriginalColors())
        assertTrue(ScanPicture.isCutOutQuad(full(), gray = true))

        activity.clickAndWait(R.id.buttonColor)
        assertTrue(storedPage().hasOriginalColors())
        assertTrue(ScanPicture.isCutOutQuad(full(), gray = false))
    }

    @Test
    fun deleteMenuReturnsCancelPage() {
        val activity = openPage()
        // The delete item only finishes with action_cancel_page; the pages list acts on that code.
        shadowOf(activity).clickMenuItem(R.id.action_delete)
        waitFor { activity.isFinishing }
        assertEquals(R.id.action_cancel_page, shadowOf(activity).resultCode)
    }

    @Test
    fun cropButtonOpensTheCropScreenWhereAMovedCornerCropsThePage() {
        val page = openPage()
        page.findViewById<View>(R.id.buttonCrop).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(ActivityImageCrop::class.java.name, intent.component!!.className)
        assertEquals("b", intent.getStringExtra("imageUri"))
        assertEquals(1, intent.getIntExtra("pagePosition", -1))
        // The crop screen receives the same page identity: file b, page 1, document 0.
        assertEquals(0, intent.getIntExtra("documentPosition", -1))

        val crop = Robolectric.buildActivity(ActivityImageCrop::class.java, intent).setup().get()
        val overlay = crop.findViewById<CropOverlayView>(R.id.cropOverlayView)
        val cropView = crop.findViewById<CropImageView>(R.id.cropImage_layout)
        // Waits until the bitmap is loaded and the crop view has been laid out narrower than the
        // overlay.
        waitFor { (cropView.imageBitmap as BitmapDrawable).bitmap != null && cropView.width < overlay.width }
        assertEquals(cropView.width to cropView.height, cropView.imageView.width to cropView.imageView.height)
        val before = overlay.coordinates
        // The drag starts at the point Vertex.TOP_LEFT reports and moves 20 right and 10 down, so
        // values 6 and 7 of the coordinates, the moved corner's x and y, must both grow.
        val (x, y) = Vertex.TOP_LEFT.x to Vertex.TOP_LEFT.y
        Touch(overlay).drag(x, y, x + 20, y + 10)
        val corners = overlay.coordinates
        assertTrue(corners[6] > before[6] && corners[7] > before[7])

        crop.findViewById<View>(R.id.textview_save).performClick()
        waitFor { crop.isFinishing }
        // Saving stores the overlay's coordinates as the page corners, within 1e-4, and rewrites
        // the image file, so it no longer matches ScanPicture.jpeg().
        assertArrayEquals(corners, storedPage().corners, 1e-4f)
        assertFalse(ScanPicture.jpeg().contentEquals(files("b")[1].readBytes()))
    }
}
