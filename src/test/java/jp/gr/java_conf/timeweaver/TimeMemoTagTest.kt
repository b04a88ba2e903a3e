/*
 * Robolectric tests for the TimeMemoTag screen. Each test builds the activity from an Intent
 * carrying the tag text and the main tag number, drives its views, and checks the suggestion list,
 * the accent colour, the result Intent or the database rows. Typed text splits at the first space:
 * the part before it matches main tags, and the part after it matches sub tags of that main tag.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.ListView
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TimeMemoTagTest {
    /**
     * A getter, not a stored value: each use opens a new DatabaseHelper on the test application
     * and returns its writable database.
     */
    private val db get() = DatabaseHelper(RuntimeEnvironment.getApplication()).writableDatabase

    @Before
    fun seed() {
        val d = db
        for ((name, color) in listOf("work" to "230,0,18", "walk" to "0,0,255")) {
            d.insert("mTagDB", null, ContentValues().apply { put("mTag", name); put("color", color) })
        }
        // All three records use mTagNum 1, which the expected "work ..." suggestions tie to
        // "work", the first row inserted. "meeting" appears twice so the tests can show that a
        // repeated sub tag still yields only one suggestion.
        for (sub in listOf("meeting", "meeting", "mail")) {
            d.insert("timeMemoDB", null, ContentValues().apply { put("startTime", 0L); put("mTagNum", 1); put("Tag", sub) })
        }
    }

    /**
     * setup() carries the activity through create, start and resume, so the list is already filled
     * when a test reads it.
     */
    private fun open(tag: String = "", mTagNum: Int = -1): TimeMemoTag {
        val intent = Intent(RuntimeEnvironment.getApplication(), TimeMemoTag::class.java)
            .putExtra("Tag", tag).putExtra("mTagNum", mTagNum)
        return Robolectric.buildActivity(TimeMemoTag::class.java, intent).setup().get()
    }

    // Titles of the suggested rows (the footer is not a row).
    private fun TimeMemoTag.suggestions(): List<String> {
        // The adapter also counts footer views, which come after the data rows, so subtracting
        // footerViewsCount leaves only the suggestion indexes.
        val list = findViewById<ListView>(android.R.id.list)
        return (0 until list.adapter.count - list.footerViewsCount).map { (list.adapter.getItem(it) as CustomData).titleText }
    }

    /**
     * A trailing space, as in "work ", switches from main tags to that main tag's sub tags, each
     * shown with the main tag in front. Further letters filter either list by prefix.
     */
    @Test
    fun suggestsMainThenSubTagsAsTyped() {
        val screen = open()
        assertEquals(listOf("work", "walk"), screen.suggestions())
        val edit = screen.findViewById<EditText>(R.id.editText)
        edit.setText("wo")
        assertEquals(listOf("work"), screen.suggestions())
        edit.setText("work ")
        assertEquals(listOf("work meeting", "work mail"), screen.suggestions())
        edit.setText("work ma")
        assertEquals(listOf("work mail"), screen.suggestions())
    }

    /**
     * The sub tag tab appends the space itself. Clicking position 1 picks the second row, "work
     * mail", and copies its whole title into the text.
     */
    @Test
    fun tabsSwitchListsAndPickFillsText() {
        val screen = open("work")
        val edit = screen.findViewById<EditText>(R.id.editText)
        screen.findViewById<android.view.View>(R.id.subTagTab).performClick()
        assertEquals("work ", edit.text.toString())
        assertEquals(listOf("work meeting", "work mail"), screen.suggestions())
        val list = screen.findViewById<ListView>(android.R.id.list)
        list.performItemClick(null, 1, 0)
        assertEquals("work mail", edit.text.toString())
        screen.findViewById<android.view.View>(R.id.mainTagTab).performClick()
        assertEquals(listOf("work", "walk"), screen.suggestions())
    }

    /**
     * Item 3 of the accent dialog is expected to give 252,200,0. Confirming returns both tag
     * parts, the colour as a comma string, and the _id of the newly inserted mTagDB row.
     */
    @Test
    fun newMainTagGetsChosenColourOnConfirm() {
        val screen = open()
        screen.findViewById<EditText>(R.id.editText).setText("play chess")
        screen.findViewById<android.view.View>(R.id.accentLayout).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(3)
        val accent = screen.findViewById<android.view.View>(R.id.accentLayout).background as ColorDrawable
        assertEquals(Color.rgb(252, 200, 0), accent.color)

        screen.findViewById<android.view.View>(R.id.tagSetLayout).performClick()
        val result = shadowOf(screen).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("chess", result.getStringExtra("TAG"))
        assertEquals("play", result.getStringExtra("MTAG"))
        assertEquals("252,200,0", result.getStringExtra("TAGCOLOR"))
        val id = db.rawQuery("select _id, color from mTagDB where mTag='play'", null).use { it.moveToFirst(); assertEquals("252,200,0", it.getString(1)); it.getInt(0) }
        assertEquals(id, result.getIntExtra("MTAGNO", -1))
    }

    @Test
    fun aSubTagWithoutMainTagSuggestsTheUntaggedSubTags() {
        // The record has no mTagNum. A leading space with mTagNum 0 means no main tag, so the
        // suggestion keeps the empty main part before " jog".
        db.insert("timeMemoDB", null, ContentValues().apply { put("startTime", 0L); put("Tag", "jog") })
        assertEquals(listOf(" jog"), open(" jog", 0).suggestions())
    }

    /**
     * An existing main tag shows its stored colour from seed(), and tapping the accent opens no
     * dialog. The null check holds only because nothing earlier in this test opened one.
     */
    @Test
    fun existingTagKeepsItsColourAndBackCancels() {
        val screen = open("work meeting", 1)
        val accent = screen.findViewById<android.view.View>(R.id.accentLayout)
        assertEquals(Color.rgb(230, 0, 18), (accent.background as ColorDrawable).color)
        accent.performClick()
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        screen.findViewById<android.view.View>(R.id.returnLayout).performClick()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
