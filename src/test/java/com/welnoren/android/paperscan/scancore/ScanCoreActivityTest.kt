/*
 * Drives ScanCoreActivity under Robolectric with a faked back camera (1920x1080 output, including
 * JPEG) and the camera permission granted. setUp wraps NativeInteractor.serviceLocator so that
 * each NativeInteractor the activity creates is kept in connector. Tests then call its camera
 * callbacks directly to play the camera. open builds the activity with optional document and page
 * extras, then brings up surface and camera. capture hands in a JPEG, waits for the activity to
 * finish and tears it down. Results are read from the DataModel, the picture files, the started
 * crop intent, result codes, toasts and logs.
 */
package com.welnoren.android.paperscan.scancore

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.preference.PreferenceManager
import android.os.Looper.getMainLooper
import android.util.Size
import android.view.SurfaceView
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.activities.PagesTestData.scan
import com.welnoren.android.paperscan.backend.ScanPicture
import com.welnoren.android.paperscan.backend.freshModel
import com.welnoren.android.paperscan.backend.waitFor
import com.welnoren.android.paperscan.utils.CommonUtil
import com.welnoren.android.paperscan.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanCoreActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var model: DataModel
    private lateinit var connector: NativeInteractor
    /**
     * The original locator is kept both to delegate to and to put back in restore; without that,
     * later tests would keep this test's wrapper and its connector.
     */
    private val create = NativeInteractor.serviceLocator
    /**
     * A getter, so the storage path is looked up again on each use.
     */
    private val pictures get() = Constants.getStoragePicturePath(app)

    @Before
    fun setUp() {
        model = freshModel()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1920, 1080)).addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, Size(1920, 1080)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // Delegates with the same four arguments and records what was made, so connector always
        // holds the instance from the most recently opened scanner.
        NativeInteractor.serviceLocator = { listener, owner, page, document ->
            create(listener, owner, page, document).also { connector = it }
        }
    }

    @After
    fun restore() {
        NativeInteractor.serviceLocator = create
    }

    /** Opens the scanner as its callers do and lets the surface come up (camera preview, GL texture). */
    private fun open(document: Int? = null, page: Int? = null): ActivityController<ScanCoreActivity> {
        val intent = Intent(app, ScanCoreActivity::class.java)
        // Each extra is put only when given. The tests show the three cases: none adds a new
        // document, document alone adds a page to that document, and document with page scans that
        // page again.
        document?.let { intent.putExtra("document", it) }
        page?.let { intent.putExtra("page", it) }
        val controller = Robolectric.buildActivity(ScanCoreActivity::class.java, intent).setup()
        val activity = controller.get()
        // Reports a 1080x1920 RGBA surface change on the fake holder, so the activity's surface
        // callbacks run as they would once a real surface is laid out.
        shadowOf(activity.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920)
        repeat(3) { // texture, then the camera opens and its session is configured on the camera thread
            shadowOf(getMainLooper()).idle()
            // Camera work is posted to the activity's background handler, so its looper is idled
            // with the main one in each round.
            shadowOf(activity.backgroundHandler.looper).idle()
        }
        return controller
    }

    /** The camera delivers [jpeg] as Camera2Manager does; waits until the scanner closes. */
    private fun capture(controller: ActivityController<ScanCoreActivity>, jpeg: ByteArray = ScanPicture.jpeg()): ScanCoreActivity {
        // The picture is taken in the same order the camera manager uses: onBeforeTakingPicture,
        // then onPictureTaken with the bytes.
        connector.onBeforeTakingPicture(1f, 1f)
        connector.onPictureTaken(jpeg)
        waitFor { controller.get().isFinishing }
        // The activity is taken through pause, stop and destroy so that its teardown has run
        // before the test makes its assertions. The same activity instance is returned.
        return controller.pause().stop().destroy().get()
    }

    /**
     * The file order fixes the indexes used below: 0 is the original, 1 the full picture and 2 the
     * thumbnail.
     */
    private fun files(name: String) = listOf("_orig", "_full", "_thumb").map { File(pictures, "$name$it.jpeg") }

    @Test
    fun opensWithPreviewFlashAndCaptureButtonAndManualCaptureGoesToCrop() {
        scan(model, "stored") // a document stored already: the new one comes before it, at index 0
        val controller = open()
        val activity = controller.get()
        val capture = activity.findViewById<View>(R.id.imageView_takePicture)
        // The capture button stays disabled until the first camera frame arrives.
        assertFalse(capture.isEnabled)
        connector.onFrameAvailable(null) // first camera frame
        shadowOf(getMainLooper()).idle()
        assertTrue(capture.isEnabled)

        // Flash support is declared only now, after setup; the toolbar's light item is then read
        // and toggled.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(R.drawable.ic_action_flash_off, shadowOf(menu.findItem(R.id.action_light).icon).createdFromResId)
        // Toggling the light stores flash_on as true in the default preferences and swaps the icon
        // to flash_on.
        menu.performIdentifierAction(R.id.action_light, 0)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("flash_on", false))
        assertEquals(R.drawable.ic_action_flash_on, shadowOf(menu.findItem(R.id.action_light).icon).createdFromResId)

        capture.performClick()
        capture(controller)
        val crop = shadowOf(activity).nextStartedActivity
        assertEquals("com.welnoren.android.paperscan.activities.ActivityImageCrop", crop.component!!.className)
        // The new document is inserted before the stored one, so both document and page positions
        // are 0.
        assertEquals(0, crop.getIntExtra("documentPosition", -1))
        assertEquals(0, crop.getIntExtra("pagePosition", -1))
        assertEquals(model.documents[0].getPage(0).filename, crop.getStringExtra("imageUri"))
    }

    @Test
    fun picturesBecomeNewDocumentNewPageAndRescannedGrayPage() {
        val activity = capture(open())
        // A finished capture reports R.id.action_automatic_capture as its result code, not
        // RESULT_OK.
        assertEquals(R.id.action_automatic_capture, shadowOf(activity).resultCode)
        assertEquals(1, model.documents.size)
        val first = model.documents[0].getPage(0).filename
        files(first).forEach { assertTrue(it.path, it.exists()) }
        val thumb = ScanPicture.read(files(first)[2])
        // The thumbnail is scaled so its longer side is 300 dp, converted to pixels for the test
        // device.
        assertEquals(CommonUtil.dpToPx(app, 300), maxOf(thumb.width, thumb.height))
        assertTrue(ScanPicture.isCutOutQuad(ScanPicture.read(files(first)[1]).getSubimage(67, 107, 166, 186), gray = false))

        capture(open(document = 0))
        assertEquals(1, model.documents.size)
        assertEquals(2, model.documents[0].size())
        val second = model.documents[0].getPage(1).filename
        assertTrue(files(second)[1].exists())

        // commit() writes the preference at once, so the next open already reads grayscale as
        // true.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("grayscale", true).commit()
        val before = files(second)[1].lastModified()
        capture(open(document = 0, page = 1))
        assertEquals(2, model.documents[0].size())
        val page = model.documents[0].getPage(1)
        assertEquals(second, page.filename)
        // The rescan overwrites the same file. Timestamps can be coarse, so an unchanged
        // lastModified is allowed.
        assertTrue(files(second)[1].lastModified() >= before)
        assertTrue(ScanPicture.isCutOutQuad(ScanPicture.read(files(second)[1]).getSubimage(67, 107, 166, 186), gray = true))
        // A page saved in gray no longer reports its original colors.
        assertFalse(page.hasOriginalColors())
    }

    @Test
    fun takingAPictureLocksFocusOnceNotOnEveryPreviewFrame() {
        open()
        connector.takePicture(false)
        // Reads a private field by reflection; if cameraHelper, cameraManager or mPreviewRequest
        // is renamed, this test fails with NoSuchFieldException.
        fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val preview = connector.field("cameraHelper")!!.field("cameraManager")!!.field("mPreviewRequest") as CaptureRequest
        // The repeating preview request must not carry AF_TRIGGER_START, or focus would be started
        // again on every preview frame.
        assertNotEquals(CaptureRequest.CONTROL_AF_TRIGGER_START, preview.get(CaptureRequest.CONTROL_AF_TRIGGER))
    }

    @Test
    fun corruptPictureEndsInTheErrorPathWithTheReason() {
        // Three bytes that are not a JPEG: saving fails, the activity is cancelled, a toast is
        // shown, no document is added and the decoder's message is logged.
        val activity = capture(open(), byteArrayOf(1, 2, 3))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(app.getString(R.string.toast_error_saving_image), ShadowToast.getTextOfLatestToast())
        assertEquals(0, model.documents.size)
        assertTrue(ShadowLog.getLogsForTag("ScanPostProcessor").any { it.msg.contains("libjpeg: Not a JPEG file") })
    }
}
