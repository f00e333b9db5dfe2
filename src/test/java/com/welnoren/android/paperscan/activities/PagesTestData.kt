package com.welnoren.android.paperscan.activities

import android.content.Intent
import android.os.Environment
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.SQLiteRepository
import com.welnoren.android.paperscan.application.PaperScanApplication
import com.welnoren.android.paperscan.backend.ScanPicture
import com.welnoren.android.paperscan.model.Document
import com.welnoren.android.paperscan.model.Page
import com.welnoren.android.paperscan.utils.Constants
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.time.Duration

/** A fresh DataModel over SQLite holding documents scanned from ScanPicture, and touch helpers. */
object PagesTestData {
    val app get() = RuntimeEnvironment.getApplication()

    fun freshModel(): DataModel {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        DataModel::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        return DataModel.getInstance(app, PaperScanApplication.applicationScope)
    }

    /** What SQLite holds, read by a model of its own (the screens' model stays as it is). */
    fun stored() = DataModel(SQLiteRepository.createRepository(app), PaperScanApplication.applicationScope)
        .apply { loadDocumentsBlocking() }

    fun files(name: String) = Constants.FileType.values().take(3)
        .map { File(Constants.getStoragePicturePath(app), name + it.suffix) }

    /** A new document (at index 0) with one page per name; each page's files hold the picture. */
    fun scan(model: DataModel, vararg names: String) {
        names.forEachIndexed { i, name ->
            files(name).forEach { it.parentFile!!.mkdirs(); it.writeBytes(ScanPicture.jpeg()) }
            var done = false
            val callback = object : DataModel.DataOperationCallback { override fun onOperationCompleted() { done = true } }
            val page = Page(0, name, ScanPicture.corners.clone())
            if (i == 0) model.createNewDocument(Document(0, "doc-$name", 0), page, callback)
            else model.createNewPage(0, page, callback)
            waitFor { done }
        }
    }

    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    fun listIntent(documentPosition: Int) =
        Intent(app, ActivityPagesList::class.java).putExtra("documentPosition", documentPosition)

    /** Sends a gesture to [view]: points are in the view's coordinates, raw ones on the screen. */
    class Touch(private val view: View) {
        private val downTime = SystemClock.uptimeMillis()
        private val origin = IntArray(2).also { view.getLocationOnScreen(it) }

        fun send(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x + origin[0], y + origin[1], 0)
            event.offsetLocation(-origin[0].toFloat(), -origin[1].toFloat())
            view.dispatchTouchEvent(event)
            event.recycle()
        }

        /** Moves from one point to another in steps 20 ms apart, then lifts the finger. */
        fun drag(x0: Float, y0: Float, x1: Float, y1: Float, down: Boolean = true) {
            if (down) send(MotionEvent.ACTION_DOWN, x0, y0)
            for (i in 1..10) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
                send(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10)
            }
            send(MotionEvent.ACTION_UP, x1, y1)
        }
    }
}
