/*
 * Starts ActivityDocumentsAnimations from the launcher intent, or from a scan-request intent, over
 * documents written to SQLite beforehand. The tests then drive the grid with long-presses, taps
 * and toolbar clicks. launch() stores the documents through DataModel, then clears the model
 * singleton and FileProvider's path cache, so the activity loads everything from storage as after
 * a restart. Checks read the grid's view holders, the model, rows queried straight from the
 * documents table, and the intents and results that Robolectric's shadows record. Many checks poll
 * with PagesTestData.waitFor because writes and events finish after the UI action returns.
 */
package com.welnoren.android.paperscan.activities

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ListView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.activities.ActivityDocuments.ThumbnailViewHolder
import com.welnoren.android.paperscan.activities.logic.SelectableImageView
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.scancore.ScanCoreActivity
import com.welnoren.android.paperscan.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The documents grid, started as the launcher over documents stored in SQLite. */
@RunWith(RobolectricTestRunner::class)
class ActivityDocumentsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<ActivityDocumentsAnimations>
    private val activity get() = controller.get()
    private val grid get() = activity.findViewById<GridView>(R.id.gridview_documents)
    /**
     * getInstance is called on every read, so after newProcess() this returns the newly built
     * instance that the activity also uses.
     */
    private val model get() = DataModel.getInstance(app, PaperScanApplication.applicationScope)

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Camera is granted by default; the fresh-install test denies it before launching.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        newProcess()
    }

    /** A new process: the model singleton and FileProvider's cache of storage paths start empty. */
    private fun newProcess() {
        // Same reflection reset as in DataModelTest: the next getInstance builds a model that
        // loads from the database.
        DataModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Stores a document of 100 x 140 pixel pages as the scanner does; the newest comes first. */
    private fun store(name: String, pages: Int) {
        // Counts completion callbacks; after page i the count must reach i + 1, so pages are added
        // one by one and in order.
        var done = 0
        val callback = object : DataModel.DataOperationCallback { override fun onOperationCompleted() { done++ } }
        repeat(pages) { i ->
            val file = "$name$i"
            val full = File(Constants.getStoragePicturePath(app), file + Constants.FileType.FULL.suffix)
            full.parentFile!!.mkdirs()
            // A blank 100 x 140 JPEG written as the FULL file of the page, so the screens and PDF
            // export have a real image to decode.
            ImageIO.write(BufferedImage(100, 140, BufferedImage.TYPE_INT_RGB), "jpg", full)
            // The first page creates the document, which lands at index 0, so the following pages
            // go into document 0.
            if (i == 0) model.createNewDocument(Document(0, name, 0), Page(0, file, FloatArray(8)), callback)
            else model.createNewPage(0, Page(i, file, FloatArray(8)), callback)
            PagesTestData.waitFor { done == i + 1 }
        }
    }

    private fun launch(vararg documents: Pair<String, Int>, intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)) {
        documents.forEach { (name, pages) -> store(name, pages) }
        // The storing instance is dropped, so the activity starts on a model that has just loaded
        // from the database.
        newProcess()
        // setup() takes the activity through create, start, resume and to visible before the
        // looper is idled.
        controller = Robolectric.buildActivity(ActivityDocumentsAnimations::class.java, intent).setup()
        shadowOf(getMainLooper()).idle()
    }

    /**
     * The cast relies on the adapter keeping a ThumbnailViewHolder in each cell's tag.
     */
    private fun cell(position: Int) = grid.getChildAt(position).tag as ThumbnailViewHolder

    private fun select(vararg positions: Int) {
        // A long-press on the first position starts selection; each later position is then added
        // by a plain tap.
        grid.onItemLongClickListener.onItemLongClick(grid, grid.getChildAt(positions[0]), positions[0], 0)
        positions.drop(1).forEach { grid.performItemClick(grid.getChildAt(it), it, 0) }
        shadowOf(getMainLooper()).idle()
    }

    private fun action(id: Int) {
        activity.findViewById<View>(id).performClick()
        // Advances the main looper clock by two seconds, so delayed work posted by the click also
        // runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    private fun names() = model.documents.map { it.name }

    /**
     * Reads names ordered by doc_position from the file itself, so it shows only writes that have
     * completed.
     */
    private fun storedNames(): List<String> =
        SQLiteDatabase.openDatabase(app.getDatabasePath("paperscan").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select document_name from documents order by doc_position", null).use { c ->
                generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
            }
        }

    @Test
    fun showsTheStoredDocumentsWithNamesAndPageCounts() {
        // Invoice is stored first, so Letter, the newer one, fills cell 0.
        launch("Invoice" to 3, "Letter" to 1)

        assertEquals(2, grid.childCount)
        assertEquals("Letter", cell(0).textView_documentName.text.toString())
        // A one-page document hides its page count, while the three-page one shows "3" and the
        // paper clip.
        assertEquals(View.INVISIBLE, cell(0).textView_pages.visibility)
        assertEquals("Invoice", cell(1).textView_documentName.text.toString())
        assertEquals("3", cell(1).textView_pages.text.toString())
        assertEquals(View.VISIBLE, cell(1).imageView_paperClip.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relativeLayout_empty).visibility)
    }

    @Test
    fun longPressThenTapSelectsTwoWithTheirNumbersAndCount() {
        launch("A" to 1, "B" to 1, "C" to 1)

        // Cell 2 is long-pressed first and gets number 0; the tapped cell 0 gets 1, and cell 1
        // stays unselected (-1).
        select(2, 0)

        assertEquals(1, (cell(0).imageView_picture as SelectableImageView).selectionIndex)
        assertEquals(-1, (cell(1).imageView_picture as SelectableImageView).selectionIndex)
        assertEquals(0, (cell(2).imageView_picture as SelectableImageView).selectionIndex)
        assertEquals("2 selected", activity.findViewById<Button>(R.id.selection_menu).text.toString())
    }

    @Test
    fun deleteUndoAndDeleteForGood() {
        launch("A" to 1, "B" to 2, "C" to 1)

        // The grid reads C, B, A, so this selects C and A.
        select(0, 2)
        action(R.id.action_delete)
        assertEquals(listOf("B"), names())
        assertEquals(1, grid.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.undo_layout).visibility)

        // Undo puts both back in their old places and hides the undo bar.
        action(R.id.undo_row_undobutton)
        assertEquals(listOf("C", "B", "A"), names())
        assertEquals(3, grid.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.undo_layout).visibility)

        select(0, 2)
        action(R.id.action_delete)
        // Pausing is what makes the deletion final here; the database is then polled until only B
        // remains.
        controller.pause()
        PagesTestData.waitFor { storedNames() == listOf("B") }
    }

    @Test
    fun clipTwoDocumentsIntoOneAndUnclipItAgain() {
        launch("A" to 1, "B" to 1, "C" to 1)

        // Clips C and B; the merged two-page document keeps C's name and stays first.
        select(0, 1)
        action(R.id.action_clip)
        PagesTestData.waitFor { model.size == 2 }
        assertEquals(listOf(2, 1), model.documents.map { it.size() })
        PagesTestData.waitFor { storedNames() == listOf("C", "A") }
        // the grid follows the clipped event, which comes after the write
        PagesTestData.waitFor { cell(0).textView_pages.text.toString() == "2" }

        // Clipping a lone multi-page document splits it back into three one-page documents.
        select(0)
        action(R.id.action_clip)
        PagesTestData.waitFor { model.size == 3 }
        assertEquals(listOf(1, 1, 1), model.documents.map { it.size() })
        PagesTestData.waitFor { storedNames().size == 3 }
    }

    @Test
    fun cameraIsAskedForOnAFreshInstallThenTheButtonScansAndATapOpensTheDocument() {
        // Denied before launch, so the activity asks for the camera as it starts; granted again
        // before the camera button is pressed.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch("A" to 1, "B" to 1)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        activity.findViewById<View>(R.id.cameraButton).performClick()
        assertEquals(ScanCoreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Tapping cell 1 opens the pages list with that grid position as documentPosition.
        grid.performItemClick(grid.getChildAt(1), 1, 0)
        val pages = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityPagesList::class.java.name, pages.component!!.className)
        assertEquals(1, pages.getIntExtra("documentPosition", -1))
    }

    /**
     * Opens every path in PaperScanApplication.filePdfPath with PDFBox and returns its page count.
     */
    private fun pdfPageCounts() = PaperScanApplication.filePdfPath.map { PDDocument.load(File(it)).use { d -> d.numberOfPages } }

    @Test
    fun shareTwoDocumentsAsPdfToTheChosenAppAlsoAfterARotation() {
        // Registers one activity that accepts ACTION_SEND_MULTIPLE of application/pdf, so the
        // share dialog lists exactly this target at row 0.
        val mail = ComponentName("org.example.mail", "org.example.mail.Send")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SEND_MULTIPLE, "application/pdf"))
        }
        launch("A" to 2, "B" to 1)

        // The grid reads B, A, so the PDFs come in selection order: 1 page, then 2.
        select(0, 1)
        action(R.id.action_share)
        PagesTestData.waitFor { activity.supportFragmentManager.findFragmentByTag("share") != null }
        assertEquals(listOf(1, 2), pdfPageCounts())
        // The dialog is found again by its "share" tag after the activity is recreated.
        controller.recreate() // the system recreates the showing dialog
        shadowOf(getMainLooper()).idle()

        val list = (activity.supportFragmentManager.findFragmentByTag("share") as DialogFragment)
            .dialog!!.findViewById<ListView>(R.id.list)
        list.performItemClick(list.getChildAt(0), 0, 0)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.action)
        assertEquals("org.example.mail", sent.`package`)
        val pdfs = sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URIs end in the PDF file names, in the same order.
        assertEquals(PaperScanApplication.filePdfPath.map { File(it).name }, pdfs.map { it.lastPathSegment })
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun upload(): Intent {
        select(0, 1)
        action(R.id.action_upload)
        // The start is polled for, as it does not happen within the click.
        PagesTestData.waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val quickUpload = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityWelnoRenQuickUpload::class.java.name, quickUpload.component!!.className)
        return quickUpload
    }

    @Test
    fun uploadStartsQuickUploadWithThePdfsAndMarksTheDocumentsUploaded() {
        launch("A" to 1, "B" to 2, "C" to 1)

        val quickUpload = upload()
        assertEquals(listOf(1, 2), pdfPageCounts())

        // This result code reports a finished upload; cells 0 and 1 (C and B) lose their new icon
        // and A keeps it.
        shadowOf(activity).receiveResult(quickUpload, R.id.action_document_upload, null)
        shadowOf(getMainLooper()).idle()
        assertEquals(View.INVISIBLE, cell(0).icon_documentNew.visibility)
        assertEquals(View.VISIBLE, cell(2).icon_documentNew.visibility)
        // stored: the write is queued, a model loaded before it ends would never see it
        PagesTestData.waitFor { PagesTestData.stored().documents.map { it.isUploaded } == listOf(true, true, false) }
    }

    @Test
    fun deleteAfterUploadCanBeUndoneAndThenOpensTheSettings() {
        // With DELETE_UPLOADED on, uploaded documents are removed as soon as the result arrives,
        // leaving only A.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ActivitySettings.DELETE_UPLOADED, true).commit()
        launch("A" to 1, "B" to 1, "C" to 1)

        shadowOf(activity).receiveResult(upload(), R.id.action_document_upload, null)
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("A"), names())

        // Undo restores C and B and also opens the settings, asking to reset the automatic delete.
        action(R.id.undo_row_undobutton)
        assertEquals(listOf("C", "B", "A"), names())
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(ActivitySettings::class.java.name, settings.component!!.className)
        assertTrue(settings.getBooleanExtra("resetAutomaticDelete", false))
    }

    @Test
    fun scanRequestOfAnotherAppGetsThePdfOfTheScan() {
        // A scan request starts ScanCoreActivity at once instead of only showing the grid.
        launch("A" to 1, intent = Intent(ScanCoreActivity.INTENT_ACTION_SCAN))
        assertEquals(ScanCoreActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Storing a document named "Scan" stands for the finished scan; the activity then finishes
        // with RESULT_OK and a one-page Scan.pdf.
        store("Scan", 1)
        PagesTestData.waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val pdf = shadowOf(activity).resultIntent.data!!
        assertEquals("Scan.pdf", pdf.lastPathSegment)
        assertEquals(1, PDDocument.load(app.contentResolver.openInputStream(pdf)).use { it.numberOfPages })
    }
}
