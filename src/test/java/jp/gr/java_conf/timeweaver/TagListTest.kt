/*
 * Tests the TagList screen against a seeded database. Before each test, the tags "work" and
 * "sport" go into mTagDB and one memo goes into timeMemoDB tagged with number 1. Tests lay the
 * list out so its rows exist as child views. They tap or long-press a row and walk the dialogs
 * that follow by picking items and pressing the positive button. They then read mTagDB and
 * timeMemoDB directly to see what changed.
 */
package jp.gr.java_conf.timeweaver

import android.app.AlertDialog
import android.content.ContentValues
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TagListTest {
    /**
     * A getter, so every use opens a new helper on the same database file.
     */
    private val db get() = DatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase

    @Before
    fun seed() {
        // Fetched once, so all three inserts go through one connection.
        val d = db
        for ((name, color) in listOf("work" to "230,0,18", "sport" to "0,0,255")) {
            d.insert("mTagDB", null, ContentValues().apply { put("mTag", name); put("color", color) })
        }
        // mTagNum 1 links this memo to "work", the first tag, so the delete tests can see it fall
        // back to 0.
        d.insert("timeMemoDB", null, ContentValues().apply { put("startTime", 0L); put("stopTime", 1L); put("mTagNum", 1); put("Tag", "mail") })
    }

    private fun open(): ListView {
        val list = Robolectric.buildActivity(TagList::class.java).setup().get().findViewById<ListView>(android.R.id.list)
        // Without a measure and layout the list has no child views, and getChildAt would hand
        // tapRow a null row.
        list.measure(0, 0)
        list.layout(0, 0, 480, 800)
        return list
    }

    /**
     * Ordered by _id, so index 0 is always "work" and index 1 "sport".
     */
    private fun tags(): List<Pair<String, String>> = db.rawQuery("select mTag, color from mTagDB order by _id", null).use { c ->
        generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList()
    }

    private fun tapRow(list: ListView, position: Int) {
        // The position equals the child index only because the list is laid out unscrolled from
        // the top.
        list.performItemClick(list.getChildAt(position), position, 0)
    }

    private fun latest() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test
    fun listsTagsAsSwatches() {
        val list = open()
        assertEquals(2, list.adapter.count)
        // The row is built straight from the adapter. The name is in dateView, and the colour
        // string "230,0,18" becomes the background of rowBottomLayot as Color.rgb(230, 0, 18).
        val row = list.adapter.getView(0, null, FrameLayout(list.context))
        assertEquals("work", row.findViewById<TextView>(R.id.dateView).text.toString())
        val chip = row.findViewById<android.view.View>(R.id.rowBottomLayot).background as ColorDrawable
        assertEquals(Color.rgb(230, 0, 18), chip.color)
    }

    @Test
    fun colourIsChangedFromPalette() {
        val list = open()
        tapRow(list, 1)
        // Item 0 of the row menu opens the palette and item 3 picks its fourth colour. Only the
        // colour of "sport" changes; its name stays.
        shadowOfDialog().clickOnItem(0)
        shadowOfDialog().clickOnItem(3)
        assertEquals("sport" to TagList.palette[3], tags()[1])
    }

    @Test
    fun renameRefusesTakenName() {
        val list = open()
        tapRow(list, 1)
        // Item 1 of the row menu opens the rename dialog.
        shadowOfDialog().clickOnItem(1)
        latest().findEditText().setText("work")
        positive()
        // A name held by another tag is refused with a toast, and the table is left unchanged.
        assertEquals("That name is already in use.", ShadowToast.getTextOfLatestToast())
        // The dialog comes back with the old name.
        assertEquals("sport", latest().findEditText().text.toString())
        // Spaces are removed before the check, as before the rename.
        latest().findEditText().setText("wo rk")
        positive()
        assertEquals(listOf("work", "sport"), tags().map { it.first })
        // "run ning" loses its space and becomes "running", which is free, so this rename goes
        // through.
        latest().findEditText().setText("run ning")
        positive()
        assertEquals(listOf("work", "running"), tags().map { it.first })
    }

    @Test
    fun deleteResetsMemosToNoTag() {
        val list = open()
        tapRow(list, 0)
        // Item 2 of the row menu asks to delete the tag.
        shadowOfDialog().clickOnItem(2)
        assertTrue(shadowOfDialog().message.toString().contains("Delete this Tag?"))
        positive()
        assertEquals(listOf("sport"), tags().map { it.first })
        // The seeded memo pointed at "work", so its mTagNum is reset to 0.
        assertEquals(0, db.rawQuery("select mTagNum from timeMemoDB", null).use { it.moveToFirst(); it.getInt(0) })
        // A second dialog reports the deletion, and the adapter has already dropped to one row.
        assertEquals("Tag \"work\" deleted.", shadowOfDialog().message.toString())
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun longPressOffersDelete() {
        val list = open()
        // performLongClick returns true only if a listener handled the press. The idle lets the
        // posted dialog appear.
        assertTrue(list.getChildAt(0).performLongClick())
        ShadowLooper.idleMainLooper()
        shadowOfDialog().clickOnItem(0)
        assertEquals("Delete this Tag?", shadowOfDialog().message.toString())
        positive()
        assertEquals(listOf("sport"), tags().map { it.first })
        // as with the row menu's delete, the tag's memos fall back to no main tag
        assertEquals(0, db.rawQuery("select mTagNum from timeMemoDB", null).use { it.moveToFirst(); it.getInt(0) })
    }

    /**
     * The idle runs work posted by the click, such as the toast and any follow-up dialog, before
     * the next assert.
     */
    private fun positive() {
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun shadowOfDialog() = org.robolectric.Shadows.shadowOf(latest())

    /**
     * The dialog does not expose its input field, so a depth-first search of its window finds the
     * first EditText. The !! fails the test if there is none.
     */
    private fun AlertDialog.findEditText(): EditText {
        fun find(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(window!!.decorView)!!
    }
}
