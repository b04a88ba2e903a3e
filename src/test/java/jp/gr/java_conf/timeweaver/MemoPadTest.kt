/*
 * Tests that MemoPad returns the edited memo only when saved. Each test opens it with a memo in
 * the "MEMO" extra and edits the text field. Saving through the button gives RESULT_OK with the
 * new text under "memo". Closing through menu item 1 gives RESULT_CANCELED and no result intent.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MemoPadTest {
    /**
     * setup() runs the activity through create, start and resume, so its views and menu exist
     * before a test touches them.
     */
    private fun open(memo: String) = Robolectric.buildActivity(
        MemoPad::class.java,
        Intent(org.robolectric.RuntimeEnvironment.getApplication(), MemoPad::class.java).putExtra("MEMO", memo)
    ).setup().get()

    @Test
    fun saveReturnsEditedMemo() {
        val pad = open("first")
        val edit = pad.findViewById<EditText>(R.id.memoEditText)
        // The memo passed in on open is already in the field, so the save below must return the
        // edit, not the original.
        assertEquals("first", edit.text.toString())
        edit.setText("first, then more")
        // button2 saves. It must finish the activity and hand back the field's current text.
        pad.findViewById<Button>(R.id.button2).performClick()
        assertTrue(pad.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(pad).resultCode)
        assertEquals("first, then more", shadowOf(pad).resultIntent.getStringExtra("memo"))
    }

    @Test
    fun closeDiscardsMemo() {
        val pad = open("keep")
        pad.findViewById<EditText>(R.id.memoEditText).setText("changed")
        // Menu item id 1 closes without saving, so the edit made just above must not reach any
        // result.
        shadowOf(pad).clickMenuItem(1)
        assertTrue(pad.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).resultCode)
        assertNull(shadowOf(pad).resultIntent)
    }
}
