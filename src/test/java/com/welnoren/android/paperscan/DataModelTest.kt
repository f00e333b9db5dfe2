/*
 * Checks DataModel through the calls the screens make, then reloads it by clearing its private
 * singleton field, so that each check reads what was really written to the "paperscan" database.
 * The helpers write small text files for every image of a page. They add documents and pages one
 * at a time and block until the model's event or completion callback arrives, pumping the
 * Robolectric main looper while they wait. Assertions compare the in-memory lists with a newly
 * loaded model and with raw SQL counts, and check which image files are gone after a clear. A new
 * document lands at index 0, so later scans are listed first.
 */
package com.welnoren.android.paperscan

import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.os.Looper.getMainLooper
import com.welnoren.android.paperscan.DataModel.MODEL_EVENT_NAME
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.DocumentData
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.model.PageData
import com.welnoren.android.paperscan.utils.Constants
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** DataModel over the real SQLite database "paperscan", called the way the screens call it. */
@RunWith(RobolectricTestRunner::class)
class DataModelTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Replaced by fresh() in setUp and in unclipADocumentAndOnePage, so scan() and the event
     * helpers always act on the most recently built instance.
     */
    private lateinit var model: DataModel

    @Before
    fun setUp() {
        // Set before fresh() so the model is built while external storage reports as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        model = fresh()
    }

    /** A new process: the singleton is built again and loads the database. */
    private fun fresh(): DataModel {
        // Nulls the private static "instance" by reflection, so getInstance must construct a new
        // DataModel that loads everything from the database the previous instance wrote, much as a
        // process restart would.
        DataModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return DataModel.getInstance(app, PaperScanApplication.applicationScope)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 10 000 ms; the assertTrue below fails the test with "timed out" once this
        // deadline is passed.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Events and callbacks are delivered on the main looper, so without idling it the
            // condition would never turn true; the short sleep lets background work move on
            // between rounds.
            shadowOf(getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs [action] and waits for the model to send [event]. */
    private fun awaitEvent(event: MODEL_EVENT_NAME, action: () -> Unit) {
        // Any delivery of the chosen event type counts, whichever document or page it is about.
        var seen = false
        val observer = object : DataModel.DataObserver {
            override fun onDataEvent(event: DataModel.ModelEvent) { seen = true }
        }
        // Registered before action() runs, so an event sent during or right after the call cannot
        // be missed; it is unregistered afterwards so it does not outlive this call.
        model.registerForEvents(observer, listOf(event))
        action()
        waitFor { seen }
        model.unregisterForEvents(observer, listOf(event))
    }

    private fun awaitCallback(action: (DataModel.DataOperationCallback) -> Unit) {
        var done = false
        // The callback only flips done; waitFor then polls it while the main looper is pumped.
        action(object : DataModel.DataOperationCallback { override fun onOperationCompleted() { done = true } })
        waitFor { done }
    }

    /**
     * Each page gets one file per each of the first three FileType values, named file name +
     * suffix, e.g. "b2" plus each suffix.
     */
    private fun imageFiles(name: String) = Constants.FileType.values().take(3)
        .map { File(Constants.getStoragePicturePath(app), name + it.suffix) }

    /**
     * Eight values counting up from v, e.g. corners(10f) = 10, 11, …, 17, so every page's corners
     * can be told apart.
     */
    private fun corners(v: Float) = FloatArray(8) { v + it }

    /** Scans a new document with the given pages, as ScanPostProcessor does; it lands at index 0. */
    private fun scan(vararg files: String) {
        files.forEachIndexed { i, file ->
            imageFiles(file).forEach { it.parentFile!!.mkdirs(); it.writeText(file) }
            // Page i gets corners(i), so page 1 holds 1..8.
            val page = Page(0, file, corners(i.toFloat()))
            // The first file creates the document and waits for DOCUMENT_CREATED, since that
            // document's completion callback is ignored; every later file is added to document 0,
            // the one just created, and waits on its callback.
            if (i == 0) awaitEvent(MODEL_EVENT_NAME.DOCUMENT_CREATED) {
                model.createNewDocument(Document(0, "doc-$file", 0), page, object : DataModel.DataOperationCallback {
                    override fun onOperationCompleted() {}
                })
            } else awaitCallback { model.createNewPage(0, page, it) }
        }
    }

    /**
     * Opens the database file read-only on its own connection, so it counts only rows the model
     * has already written, not its in-memory state.
     */
    private fun count(sql: String, vararg args: String): Int =
        SQLiteDatabase.openDatabase(app.getDatabasePath("paperscan").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }
        }

    /**
     * One list of page file names per document, in model order.
     */
    private fun pageFiles(m: DataModel) = m.documents.map { d -> d.pages.map { it.filename } }

    @Test
    fun createAddUpdateRenameAndReadBackAfterLoad() {
        scan("a")
        scan("b", "b2")
        // b's document was created last, so it sits at index 0 ahead of a.
        assertEquals(listOf(listOf("b", "b2"), listOf("a")), pageFiles(model))

        // Rewrites page 1 of document 0 (b2): corners 10..17, rotation 90, the colour flag and
        // file name b3 are all read back after the reload below.
        awaitCallback { model.updatePage(0, 1, PageData(corners(10f), 90, false, "b3"), it) }
        // Document 1 is still doc-a here; only its name is checked afterwards.
        awaitCallback { model.updateDocument(1, DocumentData("Invoice", false), it) }

        val loaded = fresh()
        assertEquals(listOf(listOf("b", "b3"), listOf("a")), pageFiles(loaded))
        // Stored positions follow list order, 0 for b's document and 1 for a's.
        assertEquals(listOf(0, 1), loaded.documents.map { it.position })
        assertEquals("Invoice", loaded[1].name)
        loaded[0].getPage(1).let {
            assertArrayEquals(corners(10f), it.corners, 0f)
            assertEquals(90, it.rotationDegrees)
            assertFalse(it.hasOriginalColors())
        }
    }

    @Test
    fun dismissRestoreAndClearDocumentsWithTheirFiles() {
        scan("a"); scan("b", "b2"); scan("c")
        // List is c, b, a; dismissing indices 0 and 1 leaves only a, and restoring puts both back
        // where they were.
        model.dismissDocuments(listOf(0, 1), app)
        assertEquals(listOf(listOf("a")), pageFiles(model))
        model.restoreDismissed()
        assertEquals(listOf(listOf("c"), listOf("b", "b2"), listOf("a")), pageFiles(model))

        // dismissing c clears the pending b for good; undo brings back c only
        model.dismissDocuments(listOf(1), app)
        // After 128 the list is c, a, so index 0 is c here.
        model.dismissDocuments(listOf(0), app)
        model.restoreDismissed()
        // After this callback the model, a reloaded model and the tables must all agree that only
        // c and a remain.
        awaitCallback { model.clearDismissed(it, app) }
        assertEquals(listOf(listOf("c"), listOf("a")), pageFiles(model))
        assertEquals(listOf(listOf("c"), listOf("a")), pageFiles(fresh()))
        assertEquals(2, count("select count(*) from documents"))
        // The LIKE pattern 'b%' matches both b and b2.
        assertEquals(0, count("select count(*) from pages where file_name like 'b%'"))
        // Polled, not asserted at once, so file deletion may finish after the callback.
        waitFor { (imageFiles("b") + imageFiles("b2")).none { it.exists() } }
        assertTrue(imageFiles("a").all { it.exists() })

        // a, dismissed while c is still pending, goes back where it stands now
        model.dismissDocuments(listOf(0), app)
        // 140 removed c, so index 0 is now a; this second dismissal makes c's removal final, and
        // the restore returns only a.
        model.dismissDocuments(listOf(0), app)
        model.restoreDismissed()
        awaitCallback { model.clearDismissed(it, app) }
        assertEquals(listOf(listOf("a")), pageFiles(model))
        assertEquals(listOf(listOf("a")), pageFiles(fresh()))
    }

    @Test
    fun dismissRestoreAndClearPagesWithTheirFiles() {
        scan("a", "b", "c")
        // Removing page 1 (b) sends PAGE_REMOVED; restoring it sends PAGE_CREATED, and the reload
        // shows the order a, b, c was saved.
        awaitEvent(MODEL_EVENT_NAME.PAGE_REMOVED) { model.dismissPage(0, 1, app) }
        awaitEvent(MODEL_EVENT_NAME.PAGE_CREATED) { model.restoreDismissedPages(0) }
        assertEquals(listOf(listOf("a", "b", "c")), pageFiles(fresh()))

        awaitEvent(MODEL_EVENT_NAME.PAGE_REMOVED) { model.dismissPage(0, 0, app) }
        awaitCallback { model.clearDismissedPages(it, app) }
        assertEquals(listOf(listOf("b", "c")), pageFiles(fresh()))
        // Only a's three files are deleted by the clear; they are polled for like b's above.
        waitFor { imageFiles("a").none { it.exists() } }

        // b, dismissed before c, is deleted for good; undo brings back c only
        awaitEvent(MODEL_EVENT_NAME.PAGE_REMOVED) { model.dismissPage(0, 0, app) }
        // 161 removed b, so page index 0 is now c.
        awaitEvent(MODEL_EVENT_NAME.PAGE_REMOVED) { model.dismissPage(0, 0, app) }
        awaitEvent(MODEL_EVENT_NAME.PAGE_CREATED) { model.restoreDismissedPages(0) }
        assertEquals(listOf(listOf("c")), pageFiles(model))
        assertEquals(listOf(listOf("c")), pageFiles(fresh()))
    }

    @Test
    fun clipThreeDocumentsIntoOne() {
        // Resulting order is d, c, (b, b2), a.
        scan("a"); scan("b", "b2"); scan("c"); scan("d")
        // Selects c, b's document and a, in that order.
        listOf(1, 2, 3).forEach { model.selectUnselectDocument(it) }
        awaitEvent(MODEL_EVENT_NAME.DOCUMENTS_CLIPPED) { model.clipDocuments(1) }

        // The merged document takes the pages in selection order, c, b, b2, a, and stands right
        // after d.
        val expected = listOf(listOf("d"), listOf("c", "b", "b2", "a"))
        assertEquals(expected, pageFiles(model))
        assertEquals(expected, pageFiles(fresh()))
        // Three document rows became one, leaving two.
        assertEquals(2, count("select count(*) from documents"))
    }

    @Test
    fun unclipADocumentAndOnePage() {
        scan("x"); scan("a", "b", "c")
        // Document 0 holds a, b, c; each page becomes its own document, in page order, ahead of x.
        awaitEvent(MODEL_EVENT_NAME.DOCUMENTS_CLIPPED) { model.unclipDocument(0, app) }
        var expected = listOf(listOf("a"), listOf("b"), listOf("c"), listOf("x"))
        assertEquals(expected, pageFiles(model))
        assertEquals(expected, pageFiles(fresh()))

        // Continues on a reloaded instance, so the next scan starts from the stored state.
        model = fresh()
        scan("d", "e", "f")
        // Page 1 (e) leaves d, e, f and becomes a new document right after its source.
        awaitEvent(MODEL_EVENT_NAME.PAGE_UNCLIPPED) { model.unclipPageFromDocument(0, 1, app) }
        expected = listOf(listOf("d", "f"), listOf("e")) + expected
        assertEquals(expected, pageFiles(model))
        assertEquals(expected, pageFiles(fresh()))
    }

    @Test
    fun movingAPageBackSavesThePositions() {
        scan("a", "b", "c")
        // Page 2 (c) is moved to position 0; the change is reported as DOCUMENT_CHANGED.
        awaitEvent(MODEL_EVENT_NAME.DOCUMENT_CHANGED) { model.movePage(0, 2, 0) }
        assertEquals(listOf(listOf("c", "a", "b")), pageFiles(model))
        assertEquals(listOf(listOf("c", "a", "b")), pageFiles(fresh()))
    }

    @Test
    fun unselectingTheMiddleOneRenumbersOnlyTheLaterOnes() {
        scan("a"); scan("b"); scan("c"); scan("d")
        // Documents are d, c, b, a; each selection returns its number in selection order, so
        // indices 2, 0, 3, 1 get 0, 1, 2, 3.
        assertEquals(listOf(0, 1, 2, 3), listOf(2, 0, 3, 1).map { model.selectUnselectDocument(it) })
        // Selecting index 3 (a) again unselects it and returns -1.
        assertEquals(-1, model.selectUnselectDocument(3))
        // The remaining selection keeps its order: b, then d, then c.
        assertEquals(listOf("b", "d", "c"), model.selectedElements.map { it.firstPage.filename })
        // Only c, which followed a, is renumbered, from 3 to 2; b and d keep 0 and 1.
        assertEquals(listOf(0, 1, 2), model.selectedElements.map { it.index })
    }

    @Test
    fun uploadedDocumentIsMarkedByName() {
        scan("a"); scan("b")
        // Marks by the document's name; doc-a is at index 1, so only the second document turns
        // uploaded, in memory and after a reload.
        runBlocking { model.updateDocumentStatus("doc-a") }
        assertEquals(listOf(false, true), model.documents.map { it.isUploaded })
        assertEquals(listOf(false, true), fresh().documents.map { it.isUploaded })
    }
}
