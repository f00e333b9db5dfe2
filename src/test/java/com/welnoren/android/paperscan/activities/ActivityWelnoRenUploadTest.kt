/*
 * Tests the basket list and the upload screens against a `DocumentServer` stub that writes
 * received files into a temp folder, plus a bare socket that never answers. Before each test, the
 * `DataModel` singleton is rebuilt and two documents are created, each with a PDF path in the
 * shared `PaperScanApplication.filePdfPath`. After each test, the server is stopped and that list
 * is cleared. The upload screen takes "Account" and "BasketId" extras. It ends with result code
 * `action_document_upload` on success and RESULT_CANCELED on cancel.
 */
package com.welnoren.android.paperscan.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.http.Basket
import com.welnoren.android.paperscan.http.WelnoRenConnectionTest.Companion.account
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.DocumentServer

/** Picking a basket and uploading the PDFs, started behind the signing-key check with the extras the screens pass. */
@RunWith(RobolectricTestRunner::class)
class ActivityWelnoRenUploadTest {
    /**
     * A getter, so every use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The folder and the server are made per test instance: uploads land in the folder, and the
     * server is stopped in `stop()`.
     */
    private val folder = Files.createTempDirectory("uploads").toFile()
    private val server = DocumentServer(0, folder.toPath(), File("stubs/server/users.txt").toPath()).start()
    private lateinit var model: DataModel

    @Before
    fun documentsWithTheirPdfs() {
        // Clears the private static instance, so `getInstance` builds a new model instead of
        // returning one left over from an earlier test.
        DataModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        model = DataModel.getInstance(app, PaperScanApplication.applicationScope)
        val pdfs = Files.createTempDirectory("pdf").toFile()
        for (name in listOf("Invoice 1", "Letter")) {
            var created = false
            // Each document gets one page with eight zero corners; the callback flag blocks the
            // loop until the document is stored, keeping documents and PDF paths in the same
            // order.
            model.createNewDocument(Document(0, name, 0), Page(0, name, FloatArray(8)),
                object : DataModel.DataOperationCallback { override fun onOperationCompleted() { created = true } })
            PagesTestData.waitFor { created }
            // Each PDF holds "%PDF-1.4 " plus its name, so the upload test can check the bytes
            // that reached the server.
            PaperScanApplication.filePdfPath.add(File(pdfs, "$name.pdf").apply { writeText("%PDF-1.4 $name") }.path)
        }
    }

    @After
    fun stop() {
        server.stop()
        // The list is shared through the application class, so clearing it keeps the next test
        // from seeing these paths.
        PaperScanApplication.filePdfPath.clear()
    }

    @Test
    fun pickingABasketStartsTheUploadWithItsId() {
        val intent = Intent(app, ActivityWelnoRenBasket::class.java).putExtra("Account", account(server.port()))
            .putExtra("Basket", arrayListOf(Basket("b2", "invoices", "Blue", false), Basket("b1", "Inbox", "Yellow", true)))
        val activity = Robolectric.buildActivity(ActivityWelnoRenBasket::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.baskets_recycler_view)
        assertEquals(listOf("Inbox", "invoices"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.basket_name).text.toString() })
        list.getChildAt(1).performClick()
        val upload = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityWelnoRenUpload::class.java.name, upload.component!!.className)
        assertEquals("b2", upload.getStringExtra("BasketId"))
    }

    @Test
    fun uploadsThePdfsAndMarksTheirDocuments() {
        val activity = launchUpload()
        // Waits for both the finish and the marking, since either may come last.
        PagesTestData.waitFor { activity.isFinishing && model.documents.all { it.isUploaded } }
        assertEquals(R.id.action_document_upload, shadowOf(activity).resultCode)
        // One file per PDF, named after the local file.
        assertEquals(setOf("Invoice 1.pdf", "Letter.pdf"), folder.list()!!.toSet())
        assertEquals("%PDF-1.4 Letter", File(folder, "Letter.pdf").readText())
    }

    @Test
    fun cancelStopsTheUpload() {
        // created first, so that the upload starts (onResume) just before the click
        val controller = Robolectric.buildActivity(ActivityWelnoRenUpload::class.java, uploadIntent()).create().start()
        val activity = controller.resume().get()
        // The progress dialog lives in a DialogFragment tagged "UploadDialog"; its neutral button
        // cancels.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("UploadDialog") as DialogFragment).dialog as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // the step in flight ends as cancelled: nothing is uploaded nor marked
        PagesTestData.waitFor { ShadowToast.getTextOfLatestToast() == "Cancelled" }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals(0, folder.list()!!.size)
        assertEquals(listOf(false, false), model.documents.map { it.isUploaded })
    }

    @Test
    fun resumingAgainKeepsTheOneUpload() {
        // a server that takes the request and never answers: the upload stays in its first step
        val activity = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            val intent = uploadIntent().putExtra("Account", account(silent.localPort))
            val controller = Robolectric.buildActivity(ActivityWelnoRenUpload::class.java, intent).setup()
            controller.pause().stop().restart().resume()
            shadowOf(Looper.getMainLooper()).idle()
            // After resuming again there must still be exactly one upload dialog, so a resume does
            // not start a second upload.
            assertEquals(1, controller.get().supportFragmentManager.fragments.count { it.tag == "UploadDialog" })
            controller.get()
        }
        // the closed server ends the upload here, not in the next test
        PagesTestData.waitFor { activity.isFinishing }
    }

    @Test
    fun aBasketRequestTheServerRefusesShowsWhy() {
        val activity = Robolectric.buildActivity(ActivityWelnoRenQuickUpload::class.java).setup().get()
        // The same account with a wrong password, for which the server refuses the basket request.
        activity.loadBaskets(account(server.port(), password = "wrong"))
        PagesTestData.waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.incorrect_username_password_organization),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    /**
     * Idling after `setup()` runs the work that resuming posts, so the upload is under way on
     * return.
     */
    private fun launchUpload(): ActivityWelnoRenUpload {
        val activity = Robolectric.buildActivity(ActivityWelnoRenUpload::class.java, uploadIntent()).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * The account points at the stub's port, and the basket is b1. A test that puts its own
     * "Account" replaces this one.
     */
    private fun uploadIntent() = Intent(app, ActivityWelnoRenUpload::class.java)
        .putExtra("Account", account(server.port())).putExtra("BasketId", "b1")

}
