/*
 * Tests that each settings checkbox reaches the code that reads it. Ticking grayscale is followed
 * end to end: a fake back camera, a real scanner activity and a captured `NativeInteractor`
 * produce a stored page, whose full image must come out gray. Delete-after-upload is checked
 * through `ActivitySettings.DELETE_UPLOADED` in the default shared preferences. Starting with the
 * "resetAutomaticDelete" extra must switch that preference and its checkbox off.
 */
package com.welnoren.android.paperscan.activities

import android.Manifest
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper.getMainLooper
import android.util.Size
import android.view.SurfaceView
import android.preference.PreferenceManager
import android.widget.CheckBox
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.backend.ScanPicture
import com.welnoren.android.paperscan.backend.freshModel
import com.welnoren.android.paperscan.backend.waitFor
import com.welnoren.android.paperscan.scancore.NativeInteractor
import com.welnoren.android.paperscan.scancore.ScanCoreActivity
import com.welnoren.android.paperscan.utils.Constants
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivitySettingsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the same default preferences the activity writes to, so the tests read them back
     * after clicking.
     */
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * The default intent carries no extras; a test passes its own intent when it needs one.
     */
    private fun start(intent: Intent = Intent(app, ActivitySettings::class.java)) =
        Robolectric.buildActivity(ActivitySettings::class.java, intent).setup().get()

    @Test
    fun tickingGrayscaleMakesTheScannersNextPictureGray() {
        start().findViewById<CheckBox>(R.id.checkBoxGrayscale).performClick()
        val model = freshModel()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A back-facing camera "0" with 1920x1080 output sizes, including JPEG, gives the
        // scanner's camera setup something to open.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1920, 1080)).addOutputSize(0x21 /* JPEG */, Size(1920, 1080)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // The service locator is wrapped so that the scanner's own `NativeInteractor` is captured
        // and its picture callbacks can be called directly. The finally block puts the original
        // factory back, so later tests get the real one.
        val create = NativeInteractor.serviceLocator
        var connector: NativeInteractor? = null
        NativeInteractor.serviceLocator = { listener, owner, page, document -> create(listener, owner, page, document).also { connector = it } }
        try {
            val scanner = Robolectric.buildActivity(ScanCoreActivity::class.java, Intent(app, ScanCoreActivity::class.java)).setup().get()
            // A 1080x1920 surface-changed event is what sets the scanner's preview going.
            shadowOf(scanner.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1080, 1920)
            // Each round idles the main looper and then the background looper, so work that one
            // posts to the other gets run. Three rounds are done before the picture is sent.
            repeat(3) { shadowOf(getMainLooper()).idle(); shadowOf(scanner.backgroundHandler.looper).idle() }
            connector!!.onBeforeTakingPicture(1f, 1f)
            connector!!.onPictureTaken(ScanPicture.jpeg())
            // The scanner finishes once it has stored the page.
            waitFor { scanner.isFinishing }
        } finally {
            NativeInteractor.serviceLocator = create
        }
        // `freshModel` gave the scanner a new model, so the new document is at index 0 and holds a
        // single page.
        val full = File(Constants.getStoragePicturePath(app), model.documents[0].getPage(0).filename + Constants.FileType.FULL.suffix)
        // A 166x186 window at (67,107) of the saved full picture must hold only the quad's colour,
        // in its gray form.
        assertTrue(ScanPicture.isCutOutQuad(ScanPicture.read(full).getSubimage(67, 107, 166, 186), gray = true))
    }

    @Test
    fun tickingDeleteAfterUploadSetsThePreferenceTheGridReads() {
        start().findViewById<CheckBox>(R.id.checkBoxDeleteUploaded).performClick()
        assertTrue(preferences.getBoolean(ActivitySettings.DELETE_UPLOADED, false))
    }

    @Test
    fun startedAfterAnUndoneAutomaticDeleteItSwitchesDeletingOff() {
        // `commit` writes synchronously, so the activity sees the preference set to true when it
        // starts.
        preferences.edit().putBoolean(ActivitySettings.DELETE_UPLOADED, true).commit()
        val intent = Intent(app, ActivitySettings::class.java)
            .putExtra("resetAutomaticDelete", true)

        val activity = start(intent)

        assertFalse(activity.findViewById<CheckBox>(R.id.checkBoxDeleteUploaded).isChecked)
        // Both the checkbox and the stored preference are reset.
        assertFalse(preferences.getBoolean(ActivitySettings.DELETE_UPLOADED, true))
    }
}
