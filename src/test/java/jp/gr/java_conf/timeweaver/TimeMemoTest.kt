/*
 * Robolectric tests for the TimeMemo screen, which loads one timeMemoDB record by the IDNUM extra
 * and edits its stop date, tag, memo and alarm flag. setUp inserts a "Work" main tag and a
 * one-hour record. Each test opens the activity on a record id, acts on its views, and reads the
 * outcome back through TimeMemo.timeMemoHelper.queryMemo, the views, shared preferences, scheduled
 * alarms or posted notifications. The tag and memo editors are separate activities started for a
 * result; their replies are either built by hand or taken from a real TimeMemoTag or MemoPad run,
 * then fed back with receiveResult.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.TextView
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TimeMemoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private var workTag = 0
    private var memoId = 0
    private val start = at(2024, Calendar.MAY, 1, 9)
    private val stop = at(2024, Calendar.MAY, 1, 10)

    /**
     * clear() zeroes every field first, so minutes, seconds and milliseconds are 0. Months are
     * Calendar's zero-based constants, and the default time zone applies.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int): Long =
        Calendar.getInstance().apply { clear(); set(y, m, d, h, 0) }.timeInMillis

    @Before
    fun setUp() {
        val db = DatabaseHelper(context).writableDatabase
        workTag = db.insert("mTagDB", null, ContentValues().apply { put("mTag", "Work"); put("color", "255,0,0") }).toInt()
        memoId = insertMemo(start, stop)
    }

    /**
     * A null stopTime is stored as SQL NULL, which the screen treats as a still running record.
     * Every record gets the same main tag, sub tag and memo text.
     */
    private fun insertMemo(startTime: Long, stopTime: Long?): Int {
        val values = ContentValues()
        values.put("startTime", startTime)
        values.put("stopTime", stopTime)
        values.put("mTagNum", workTag)
        values.put("Tag", "docs")
        values.put("memo", "first note")
        return DatabaseHelper(context).writableDatabase.insert("timeMemoDB", null, values).toInt()
    }

    private fun open(id: Int = memoId): TimeMemo {
        val intent = Intent(context, TimeMemo::class.java).putExtra("IDNUM", id).putExtra("SLIDE_IN", "UP")
        return Robolectric.buildActivity(TimeMemo::class.java, intent).setup().get()
    }

    /** The record's columns as the app's own query returns them. */
    private fun row(id: Int = memoId): Map<String, String?> {
        val dbHelper = DatabaseHelper(context)
        val c = TimeMemo.timeMemoHelper.queryMemo(dbHelper, id)!!
        // Exactly one row must match the id. The map holds every column the query returns,
        // including mTag and color, which later tests read alongside the timeMemoDB columns.
        assertEquals(1, c.count)
        c.moveToFirst()
        val map = c.columnNames.associateWith { c.getString(c.getColumnIndex(it)) }
        c.close()
        dbHelper.close()
        return map
    }

    private fun text(memo: TimeMemo, id: Int) = memo.findViewById<TextView>(id).text.toString()

    private fun pickStopDate(memo: TimeMemo, y: Int, m: Int, d: Int) {
        // Tapping the stop view opens a dialog whose view is a DatePicker, and only the date is
        // changed. Idling the main looper runs work still queued on the main thread before the
        // test reads the database or views.
        memo.findViewById<TextView>(R.id.timememoStop).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as DatePicker).updateDate(y, m, d)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The start is shown as "yyyy/MM/dd HH:mm" followed by " ~", and the tag as main tag and sub
     * tag joined by a space.
     */
    @Test
    fun showsTheRecord() {
        val memo = open()
        assertEquals("2024/05/01 09:00 ~", text(memo, R.id.timememoStart))
        assertEquals("2024/05/01 10:00", text(memo, R.id.timememoStop))
        assertEquals("Work docs", text(memo, R.id.timememoTag))
        assertEquals("first note", text(memo, R.id.timememoMemo))
    }

    @Test
    fun stopDateAfterStartIsSavedAndShown() {
        val memo = open()
        // Only the day changes: the saved stopTime keeps the old stop hour, 10:00, on the picked
        // day, stored as epoch milliseconds read back as text.
        pickStopDate(memo, 2024, Calendar.MAY, 3)
        assertEquals(at(2024, Calendar.MAY, 3, 10).toString(), row()["stopTime"])
        assertEquals("2024/05/03 10:00", text(memo, R.id.timememoStop))
    }

    @Test
    fun stopDateBeforeStartIsRefused() {
        // a running record stays running
        val id = insertMemo(start, null)
        val memo = open(id)
        // A day before the start is refused: stopTime stays NULL, the running label stays, and a
        // toast explains why.
        pickStopDate(memo, 2024, Calendar.APRIL, 30)
        assertNull(row(id)["stopTime"])
        assertEquals(memo.getString(R.string.timememo_running), text(memo, R.id.timememoStop))
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not after the start"))
    }

    /** Opens TimeMemoTag from the tag view and hands its result back. */
    private fun pickTag(memo: TimeMemo, mTag: String, mTagNo: Int, tag: String, color: String) {
        memo.findViewById<TextView>(R.id.timememoTag).performClick()
        val started = shadowOf(memo).nextStartedActivityForResult
        // The reply below carries the same extras TimeMemoTag returns, so no real tag screen runs.
        assertEquals(TimeMemoTag::class.java.name, started.intent.component!!.className)
        val result = Intent().putExtra("TAG", tag).putExtra("MTAGNO", mTagNo).putExtra("MTAG", mTag).putExtra("TAGCOLOR", color)
        shadowOf(memo).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    /**
     * The picker receives the full shown text as Tag, the main tag name as mTag and its row id as
     * mTagNum. Returning an existing main tag saves its id with the new sub tag.
     */
    @Test
    fun tagPickerGetsTheTagAndAnExistingMainTagIsSaved() {
        val memo = open()
        memo.findViewById<TextView>(R.id.timememoTag).performClick()
        val started = shadowOf(memo).peekNextStartedActivityForResult().intent
        assertEquals("Work docs", started.getStringExtra("Tag"))
        assertEquals("Work", started.getStringExtra("mTag"))
        assertEquals(workTag, started.getIntExtra("mTagNum", -1))
        pickTag(memo, "Work", workTag, "mail", "255,0,0")
        assertEquals(workTag.toString(), row()["mTagNum"])
        assertEquals("mail", row()["Tag"])
        assertEquals("Work mail", text(memo, R.id.timememoTag))
    }

    /**
     * The real TimeMemoTag runs on the started Intent. "Study" has no space, so it becomes a new
     * main tag with an empty sub tag, and palette entry 2 is stored as its colour.
     */
    @Test
    fun newMainTagWithAColourPickedInTimeMemoTag() {
        val memo = open()
        memo.findViewById<TextView>(R.id.timememoTag).performClick()
        val started = shadowOf(memo).nextStartedActivityForResult.intent
        val tagScreen = Robolectric.buildActivity(TimeMemoTag::class.java, started).setup().get()
        tagScreen.findViewById<EditText>(R.id.editText).setText("Study")
        tagScreen.findViewById<View>(R.id.accentLayout).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        tagScreen.findViewById<View>(R.id.tagSetLayout).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(tagScreen).resultCode)
        shadowOf(memo).receiveResult(started, Activity.RESULT_OK, shadowOf(tagScreen).resultIntent)
        val saved = row()
        assertEquals("Study", saved["mTag"])
        assertEquals(TagList.palette[2], saved["color"])
        assertEquals("", saved["Tag"])
    }

    /**
     * MTAGNO 0 with an empty MTAG stores mTagNum 0, and the tag view then shows the sub tag alone,
     * with no leading space.
     */
    @Test
    fun subTagWithoutMainTag() {
        val memo = open()
        pickTag(memo, "", 0, "mail", "51,51,51")
        assertEquals("0", row()["mTagNum"])
        assertEquals("mail", row()["Tag"])
        assertEquals("mail", text(memo, R.id.timememoTag))
    }

    /** Runs MemoPad from the memo view, lets it act, and hands its result back. */
    private fun runMemoPad(memo: TimeMemo, act: (MemoPad) -> Unit) {
        memo.findViewById<TextView>(R.id.timememoMemo).performClick()
        val started = shadowOf(memo).nextStartedActivityForResult.intent
        // The pad opens with the current memo in MEMO. The typed "second note" is then saved or
        // dropped depending on how act ends the pad.
        assertEquals("first note", started.getStringExtra("MEMO"))
        val pad = Robolectric.buildActivity(MemoPad::class.java, started).setup().get()
        pad.findViewById<EditText>(R.id.memoEditText).setText("second note")
        act(pad)
        assertTrue(pad.isFinishing)
        shadowOf(memo).receiveResult(started, shadowOf(pad).resultCode, shadowOf(pad).resultIntent)
    }

    @Test
    fun memoWrittenInMemoPadIsSaved() {
        val memo = open()
        runMemoPad(memo) { it.findViewById<Button>(R.id.button2).performClick() }
        assertEquals("second note", row()["memo"])
        assertEquals("second note", text(memo, R.id.timememoMemo))
    }

    @Test
    fun memoPadCloseLeavesTheMemo() {
        val memo = open()
        // Closing through menu item 1 returns without changing the record's memo.
        runMemoPad(memo) { shadowOf(it).clickMenuItem(1) }
        assertEquals("first note", row()["memo"])
        assertEquals("first note", text(memo, R.id.timememoMemo))
    }

    /**
     * Times are relative to now so both alarms lie in the future: the start in one hour (3_600_000
     * ms), the stop in two. With the alarm flag on and the timer flag off, saving finishes with
     * RESULT_CANCELED, records the id in both preference sets, and schedules one alarm at each
     * time.
     */
    @Test
    fun alarmFlagArmsAndCancelsTheNotifications() {
        val now = System.currentTimeMillis()
        val id = insertMemo(now + 3_600_000, now + 7_200_000)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        var memo = open(id)
        memo.findViewById<CheckBox>(R.id.timememoAlarm).isChecked = true
        memo.findViewById<CheckBox>(R.id.timememoTimer).isChecked = false
        memo.findViewById<Button>(R.id.timememoSave).performClick()
        assertTrue(memo.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(memo).resultCode)
        val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
        assertTrue(prefs.getStringSet("mesuredIds", null)!!.contains("$id"))
        assertTrue(prefs.getStringSet("exceptedIds", null)!!.contains("$id"))

        // Sorting by trigger time puts the start alarm first. Each PendingIntent's saved Intent is
        // then passed straight to the receiver.
        val armed = alarms.scheduledAlarms.sortedBy { it.triggerAtMs }
        assertEquals(listOf(now + 3_600_000, now + 7_200_000), armed.map { it.triggerAtMs })
        val startIntent = shadowOf(armed[0].operation).savedIntent
        val endIntent = shadowOf(armed[1].operation).savedIntent
        assertEquals(2, startIntent.getIntExtra("CASE_ID", 0))
        assertEquals("Work", startIntent.getStringExtra("NAME"))
        assertTrue(endIntent.getBooleanExtra("IS_END", false))

        // The receiver posts the ongoing notification under the record's id, then ends it.
        AlarmBroadcastReceiver().onReceive(context, startIntent)
        // The title may begin with "• ", so that prefix is removed before comparing.
        assertEquals("Work", notifications.getNotification(id).extras.getCharSequence("android.title").toString().removePrefix("• "))
        AlarmBroadcastReceiver().onReceive(context, endIntent)
        assertNull(notifications.getNotification(id))

        // Reopening shows the flag still checked. Clearing it and saving cancels both alarms and
        // stores the id with a minus sign in "mesuredIds".
        memo = open(id)
        assertTrue(memo.findViewById<CheckBox>(R.id.timememoAlarm).isChecked)
        memo.findViewById<CheckBox>(R.id.timememoAlarm).isChecked = false
        memo.findViewById<Button>(R.id.timememoSave).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(prefs.getStringSet("mesuredIds", null)!!.contains("-$id"))
    }

    @Test
    fun endedRecordArmsNothing() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The setUp record's start and stop lie in the past, so even with both flags true no alarm
        // is scheduled.
        TimeMemo.timeMemoHelper.updateAlarm(context, memoId, start, stop, "Work", "docs", "255,0,0", true, true)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
