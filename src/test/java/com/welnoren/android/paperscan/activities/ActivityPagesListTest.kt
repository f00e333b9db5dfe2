/*
 * Shows ActivityPagesList for document 1 (pages a, b, c) on a tall screen. The tests drive it with
 * taps, swipes, a long-press drag and title editing through PagesTestData.Touch. Results are
 * checked in the adapter, in the in-memory model and, through a freshly loaded model or a raw SQL
 * count, in the database, as well as in the page files on disk. setUp waits until all three rows
 * have real height, because the gestures aim at row centres.
 */
package com.welnoren.android.paperscan.activities

import android.database.sqlite.SQLiteDatabase
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import com.welnoren.android.paperscan.DataModel
import com.welnoren.android.paperscan.R
import com.welnoren.android.paperscan.activities.PagesTestData.Touch
import com.welnoren.android.paperscan.activities.PagesTestData.app
import com.welnoren.android.paperscan.activities.PagesTestData.files
import com.welnoren.android.paperscan.activities.PagesTestData.freshModel
import com.welnoren.android.paperscan.activities.PagesTestData.listIntent
import com.welnoren.android.paperscan.activities.PagesTestData.scan
import com.welnoren.android.paperscan.activities.PagesTestData.waitFor
import com.welnoren.android.paperscan.dragdrop.DragSortListView
import com.welnoren.android.paperscan.model.Page
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp") // room for the three pages
class ActivityPagesListTest {

    private lateinit var model: DataModel
    private lateinit var controller: ActivityController<ActivityPagesList>
    private val activity get() = controller.get()
    private val list get() = activity.findViewById<DragSortListView>(R.id.dragListView)

    /** Document 1 holds pages a, b, c (document 0 is another one); the list shows document 1. */
    @Before
    fun setUp() {
        model = freshModel()
        scan(model, "a", "b", "c")
        scan(model, "x")
        controller = Robolectric.buildActivity(ActivityPagesList::class.java, listIntent(1)).setup()
        // Rows at 20 px or less are taken as not yet laid out, so the wait goes on until every row
        // is taller than that.
        waitFor { list.childCount == 3 && (0..2).all { list.getChildAt(it).height > 20 } }
    }

    private fun listed() = (0 until list.adapter.count).map { (list.adapter.getItem(it) as Page).filename }
    private fun stored() = PagesTestData.stored().documents.map { d -> d.pages.map { it.filename } }
    /**
     * Vertical middle of visible child i, in the list's own coordinates.
     */
    private fun rowCenter(i: Int) = list.getChildAt(i).let { (it.top + it.bottom) / 2f }
    /**
     * A right swipe runs from 2 % to 98 % of the list width along the row's centre; a left swipe
     * runs the other way.
     */
    private fun swipe(row: Int, toRight: Boolean) =
        Touch(list).drag(list.width * if (toRight) 0.02f else 0.98f, rowCenter(row), list.width * if (toRight) 0.98f else 0.02f, rowCenter(row))
    private fun count(sql: String): Int =
        SQLiteDatabase.openDatabase(app.getDatabasePath("paperscan").path, null, SQLiteDatabase.OPEN_READONLY)
            .use { db -> db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) } }

    @Test
    fun listsThePagesInOrderAndTapOpensThePageWithItsExtras() {
        assertEquals(listOf("a", "b", "c"), listed())

        // A down and up at x = 40 with no move in between is a tap on row 1, page b.
        Touch(list).apply { send(MotionEvent.ACTION_DOWN, 40f, rowCenter(1)); send(MotionEvent.ACTION_UP, 40f, rowCenter(1)) }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ActivityPageEdit::class.java.name, intent.component!!.className)
        assertEquals("b", intent.getStringExtra("imageUri"))
        assertEquals(1, intent.getIntExtra("documentPosition", -1))
        assertEquals(1, intent.getIntExtra("pagePosition", -1))
        assertEquals(0, intent.getIntExtra("rotationDegrees", -1))
        assertEquals("doc-a", intent.getStringExtra("documentName"))
        assertFalse(intent.getBooleanExtra("openCropActivity", true))
        val image = list.getChildAt(1).findViewById<View>(R.id.page_imageview)
        val location = IntArray(2).also { image.getLocationOnScreen(it) }
        val extras = intent.extras!!
        val p = "com.welnoren.android.paperscan."
        // The start bounds are the tapped thumbnail's screen position and size; the list's size is
        // sent as the screen size.
        assertEquals(location[1], extras.getInt(p + "startTop"))
        assertEquals(location[0], extras.getInt(p + "startLeft"))
        assertEquals(image.width, extras.getInt(p + "width"))
        assertEquals(image.height, extras.getInt(p + "height"))
        assertEquals(activity.resources.configuration.orientation, extras.getInt(p + "orientation"))
        assertEquals(list.width, extras.getInt(p + "screenWidth"))
        assertEquals(list.height, extras.getInt(p + "screenHeight"))

        // the page edit screen asks to delete the page
        shadowOf(activity).receiveResult(intent, R.id.action_cancel_page, null)
        // The page edit screen's action_cancel_page result removes b from the model with undo
        // offered.
        waitFor { model.documents[1].size() == 2 }
        assertEquals(listOf("a", "c"), model.documents[1].pages.map { it.filename })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.undo_layout).visibility)
    }

    @Test
    fun rightSwipeDeletesWithUndoAndWithoutUndoForGood() {
        swipe(1, toRight = true)
        val undo = activity.findViewById<View>(R.id.undo_layout)
        waitFor { undo.visibility == View.VISIBLE }
        assertEquals(listOf("a", "c"), model.documents[1].pages.map { it.filename })

        activity.findViewById<View>(R.id.undo_row_undobutton).performClick()
        // Also waits for the restored row to expand again, since the next swipe aims at its
        // centre.
        waitFor { listed() == listOf("a", "b", "c") && list.getChildAt(1).height > 20 }
        assertEquals(listOf(listOf("x"), listOf("a", "b", "c")), stored())

        swipe(1, toRight = true)
        waitFor { undo.visibility == View.VISIBLE }
        // Pausing makes the dismissal final; b's files go away, a's stay, and no row of b remains.
        controller.pause()
        waitFor { !files("b")[0].exists() }
        assertEquals(listOf(listOf("x"), listOf("a", "c")), stored())
        assertEquals(0, count("select count(*) from pages where file_name = 'b'"))
        assertTrue(files("b").none { it.exists() } && files("a").all { it.exists() })
    }

    @Test
    fun leftSwipeUnclipsThePageIntoANewDocument() {
        // A left swipe on b moves it into a new document after document 1, while the list goes on
        // showing a and c.
        swipe(1, toRight = false)
        waitFor { model.documents.size == 3 }
        waitFor { stored() == listOf(listOf("x"), listOf("a", "c"), listOf("b")) }
        waitFor { listed() == listOf("a", "c") }
    }

    @Test
    fun belowADismissedFirstPageASwipeTurnedLeftSnapsBack() {
        swipe(0, toRight = true)
        waitFor { activity.findViewById<View>(R.id.undo_layout).visibility == View.VISIBLE }
        val (x, y) = list.width * 0.7f to rowCenter(1)
        // Starts moving right, then turns to the left edge without a new down event; afterwards
        // the stored document still holds b and c, so nothing is unclipped.
        Touch(list).apply { send(MotionEvent.ACTION_DOWN, x, y); send(MotionEvent.ACTION_MOVE, x + 40, y); drag(x + 40, y, 2f, y, down = false) }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf(listOf("x"), listOf("b", "c")), stored())
    }

    @Test
    fun longPressDragsTheThirdPageToTheTop() {
        val touch = Touch(list)
        touch.send(MotionEvent.ACTION_DOWN, list.width / 2f, rowCenter(2))
        // Holding for 700 ms turns the press into a drag, which then ends at y = 2, above the
        // first row.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700))
        touch.drag(list.width / 2f, rowCenter(2), list.width / 2f, 2f, down = false)
        waitFor { stored() == listOf(listOf("x"), listOf("c", "a", "b")) }
        assertEquals(listOf("c", "a", "b"), listed())
    }

    @Test
    fun aNewTitleIsSavedAsTheDocumentName() {
        val title = activity.findViewById<com.welnoren.android.paperscan.activities.logic.EditableTitle>(R.id.editableTitle)
        assertEquals("doc-a", title.text.toString())
        title.setText("Invoice")
        // The IME done action commits the title, and the new name is written to document 1.
        title.onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor { PagesTestData.stored().documents[1].name == "Invoice" }
    }
}
