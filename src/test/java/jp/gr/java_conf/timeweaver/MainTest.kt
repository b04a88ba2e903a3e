/*
 * Robolectric tests of Main, the timeline screen: recording by long press and drag on the ruler,
 * the slot and list-row controls, and the intents from notifications and the menu. Each test
 * inserts records into timeMemoDB and starts Main through setup(). It then checks the stored
 * times, the "mesuredIds" and "exceptedIds" sets in the "preferences" SharedPreferences, the
 * shadow AlarmManager or the next started activity. setUp picks a day change hour that puts the
 * current time near the middle of the shown day. at() turns minutes into that day into epoch
 * milliseconds.
 */
package jp.gr.java_conf.timeweaver

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class MainTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    /**
     * dayStart is the epoch time where the shown day begins; downTime is the press time that all
     * events of one gesture share.
     */
    private var dayStart = 0L
    private var downTime = 0L

    @Before
    fun setUp() {
        // The day-change hour puts now near the middle of the day, so memos ahead and behind fit in it.
        val shift = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) - 12
        prefs.edit().putInt("dayChangeTime", shift).commit()
        val day = Calendar.getInstance()
        day.add(Calendar.HOUR_OF_DAY, -shift)
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0)
        dayStart = day.timeInMillis + shift * 3600000L
        // Main keeps these sets in shared state, so they are emptied to keep one test's ids out of
        // the next.
        Main.alertedIds.clear()
        Main.countDownIds?.clear()
    }

    /** Minutes into the day. */
    private fun at(minute: Int) = dayStart + minute * 60000L

    /**
     * A null stop leaves stopTime NULL, a running record; the row id is returned for later
     * lookups.
     */
    private fun memo(from: Int, to: Int?, tag: String = "docs"): Int {
        val values = ContentValues()
        values.put("startTime", at(from))
        if (to != null) values.put("stopTime", at(to))
        values.put("Tag", tag)
        return DatabaseHelper(context).use { it.writableDatabase.insert("timeMemoDB", null, values).toInt() }
    }

    /**
     * The stop comes back as null when the column is NULL.
     */
    private fun stored(id: Int): Pair<Long, Long?> {
        DatabaseHelper(context).use {
            val c = it.readableDatabase.rawQuery("select startTime, stopTime from timeMemoDB where _id=?", arrayOf(id.toString()))
            c.moveToFirst()
            return Pair(c.getLong(0), if (c.isNull(1)) null else c.getLong(1)).also { c.close() }
        }
    }

    private fun start(intent: Intent = Intent(context, Main::class.java)): Main =
        Robolectric.buildActivity(Main::class.java, intent).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun list(main: Main) = main.findViewById<ListView>(R.id.memoList)

    /** A finger on the ruler at screen x and the given screen offset from the ruler's top. */
    private fun touch(main: Main, action: Int, x: Float, y: Float) {
        val location = IntArray(2)
        main.rulerScroll!!.getLocationOnScreen(location)
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis()
        // The event's y is on screen: the ruler's top on screen plus the given offset.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, location[1] + y, 0)
        // Sent through the decor view, so it passes down the view tree to the ruler as a real
        // touch would.
        main.window.decorView.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Long press at the ruler's minute [from], drag [by] px down and release; returns the new memo's id. */
    private fun record(main: Main, x: Float, from: Int, by: Int): Int {
        // Scrolls the ruler so its top shows minute from − 30; then y, 30 minutes down, lands on
        // minute from. For from 800, the top is minute 770.
        main.rulerScroll!!.scrollTo(0, ((from - 30) * Main.floatValue).toInt())
        val y = 30 * Main.floatValue
        touch(main, MotionEvent.ACTION_DOWN, x, y)
        // Waits past the long press timeout, plus 100 ms, so the long press fires before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // The drag is measured from the press, not from the first move.
        val end = y + by
        if (by != 0) touch(main, MotionEvent.ACTION_MOVE, x, y + by / 2)
        if (by != 0) touch(main, MotionEvent.ACTION_MOVE, x, end)
        touch(main, MotionEvent.ACTION_UP, x, end)
        idle()
        DatabaseHelper(context).use {
            // The highest _id is taken as the new record; after a press with no drag nothing new
            // is inserted, and callers ignore the value.
            val c = it.readableDatabase.rawQuery("select max(_id) from timeMemoDB", null)
            c.moveToFirst()
            return c.getInt(0).also { c.close() }
        }
    }

    /** The bell and the timer of a list row: the clickable icons of its button column. */
    private fun icons(row: View): List<View> {
        val found = ArrayList<View>()
        fun walk(v: View) {
            if (v is ImageView && v.hasOnClickListeners()) found.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Clickable ImageViews in tree order; the tests take the first as the bell and the second
        // as the timer.
        walk(row.findViewById<LinearLayout>(R.id.buttonLayout))
        return found
    }

    @Test
    fun opensOnAnEmptyDatabase() {
        val main = start()
        assertEquals(0, main.timelineLayout!!.childCount)
        assertEquals(0, list(main).adapter.count)
        // Starting Main asks for POST_NOTIFICATIONS.
        assertTrue(shadowOf(main).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test
    fun showsTheDaysMemosOnly() {
        // 60–120 and the running record from 700 are in the day. −200 to −100 ends before the day
        // starts and 1500–1560 starts after its 1440 minutes, so both are left out.
        memo(60, 120)
        memo(700, null)
        memo(-200, -100)
        memo(1500, 1560)
        val main = start()
        assertEquals(2, main.timelineLayout!!.childCount)
        assertEquals(2, list(main).adapter.count)
    }

    @Test
    fun longPressAndDragRecordAMemo() {
        val main = start()
        // A drag of 90 minutes in pixels from minute 800 gives 800 to 890. After release,
        // selectedFlag is clear and the ruler has Main's touchListener again.
        val id = record(main, 200f, 800, (90 * Main.floatValue).toInt())
        assertEquals(Pair(at(800), at(890)), stored(id))
        assertEquals(1, main.timelineLayout!!.childCount)
        assertEquals(1, list(main).adapter.count)
        assertFalse(main.selectedFlag)
        assertEquals(main.touchListener, shadowOf(main.rulerScroll!!).onTouchListener)
    }

    @Test
    fun dragOnTheHourScaleRecordsUpwardAsWell() {
        val main = start()
        // On the drawn hour scale (left of the slots) the canvas listener takes the drag.
        val id = record(main, 5f, 800, (-20 * Main.floatValue).toInt())
        // Dragging 20 minutes up from 800 stores 780 to 800, so the start is always the earlier
        // end.
        assertEquals(Pair(at(780), at(800)), stored(id))
        assertEquals(main.touchListener, shadowOf(main.rulerScroll!!).onTouchListener)
    }

    @Test
    fun aPressWithoutDragRecordsNothing() {
        val main = start()
        // A press with no move adds no slot and no row.
        record(main, 200f, 800, 0)
        assertEquals(0, main.timelineLayout!!.childCount)
        assertEquals(0, list(main).adapter.count)
    }

    @Test
    fun slotAndMarkTapsChangeTheSelectionAndTheStoredMarks() {
        val id = memo(60, 120)
        val main = start()
        fun slot() = main.timelineLayout!!.getChildAt(0) as LinearLayout
        // Child 1 toggles the id in pendingIds. Child 0 toggles the mark: the first click stores
        // the id and the second stores −id, the form TimeMemo.Helper.updateAlarm uses.
        slot().getChildAt(1).performClick()
        assertTrue(main.pendingIds.contains(id.toString()))
        slot().getChildAt(0).performClick()
        assertEquals(setOf(id.toString()), prefs.getStringSet("mesuredIds", null))
        slot().getChildAt(0).performClick()
        assertEquals(setOf((-id).toString()), prefs.getStringSet("mesuredIds", null))
        slot().getChildAt(1).performClick()
        assertFalse(main.pendingIds.contains(id.toString()))
    }

    @Test
    fun bellAndTimerChangeTheMemosAlarms() {
        val id = memo(900, 960)
        val main = start()
        // Lets posted work fill the list before its rows are read.
        idle()
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val (bell, timer) = icons(list(main).getChildAt(0))
        bell.performClick()
        assertEquals(setOf(id.toString()), prefs.getStringSet("mesuredIds", null))
        // The marked memo ahead is armed: its start alarm (TimeMemo) and Main's timer alarm.
        val armed = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
        val end = armed.first { it.getIntExtra("CASE_ID", 0) == 1 && it.getIntExtra("ID", 0) == id }
        // The memo has no main tag, so no tag colour: the end-of-measuring notification still posts.
        AlarmBroadcastReceiver().onReceive(context, end)
        assertNotNull(shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(0))
        // The CASE_ID 2 alarm is the start alarm set through TimeMemo.Helper.updateAlarm.
        assertTrue(armed.any { it.getIntExtra("CASE_ID", 0) == 2 && it.getIntExtra("ID", 0) == id })

        timer.performClick()
        // The timer click puts the id in exceptedIds and removes every CASE_ID 1 alarm.
        assertEquals(setOf(id.toString()), prefs.getStringSet("exceptedIds", null))
        assertFalse(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.getIntExtra("CASE_ID", 0) == 1 })
    }

    @Test
    fun tapMarksTheCountDownAndLongPressSavesNewTimes() {
        val id = memo(900, 960)
        val main = start()
        idle()
        val memoView = list(main).getChildAt(0).findViewById<View>(R.id.memoView)
        memoView.performClick()
        // A tap on the row's memo adds its id to Main.countDownIds.
        assertTrue(Main.countDownIds!!.contains(id.toString()))

        // A long press opens two TimePickerDialogs in turn, start then stop. Hour and minute come
        // from at() through Calendar, so they match the shown day's clock.
        list(main).getChildAt(0).findViewById<View>(R.id.memoView).performLongClick()
        val startDialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        val startAt = Calendar.getInstance().apply { timeInMillis = at(910) }
        startDialog.updateTime(startAt.get(Calendar.HOUR_OF_DAY), startAt.get(Calendar.MINUTE))
        startDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val stopDialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        val stopAt = Calendar.getInstance().apply { timeInMillis = at(1000) }
        stopDialog.updateTime(stopAt.get(Calendar.HOUR_OF_DAY), stopAt.get(Calendar.MINUTE))
        stopDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(Pair(at(910), at(1000)), stored(id))
    }

    @Test
    fun menuOpensTimeAnalyzeAndPreferences() {
        val main = start()
        // Menu item 1 opens TimeAnalyze and item 2 opens Preferences.
        shadowOf(main).clickMenuItem(1)
        assertEquals(TimeAnalyze::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main).clickMenuItem(2)
        assertEquals(Preferences::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun notificationOpensItsRecordAndStyleChangeSetsTheTheme() {
        prefs.edit().putInt("style_id", 0).commit()
        // IDNUM makes Main open TimeMemo for that record; STYLE_CHANGE with style_id 0 leaves
        // Main.themeMode at 0.
        val main = start(Intent(context, Main::class.java).putExtra("IDNUM", 5).putExtra("STYLE_CHANGE", true))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(TimeMemo::class.java.name, opened.component!!.className)
        assertEquals(5, opened.getIntExtra("IDNUM", 0))
        assertEquals(0, Main.themeMode)
    }

    @Test
    fun aRowTapOpensItsRecord() {
        val id = memo(60, 120)
        val main = start()
        idle()
        // A click on row 0 opens TimeMemo with that row's record id.
        list(main).performItemClick(list(main).getChildAt(0), 0, 0)
        assertEquals(id, shadowOf(main).nextStartedActivity.getIntExtra("IDNUM", 0))
    }

    @Test
    fun aScrolledRowActsOnItsOwnMemo() {
        // Twelve five-minute records, ten minutes apart, from minute 900: enough rows to scroll.
        val ids = (0 until 12).map { memo(900 + it * 10, 905 + it * 10) }
        val main = start()
        idle()
        // Scrolls in 20 px steps and idles after each, so recycled rows are bound again before the
        // next step.
        repeat(20) { list(main).scrollListBy(20); idle() }
        val first = list(main).firstVisiblePosition
        val row = list(main).getChildAt(0)
        icons(row)[0].performClick()
        // The bell of the top visible row marks the record at that list position, so a reused row
        // acts on the record it now shows.
        assertEquals(setOf(ids[first].toString()), prefs.getStringSet("mesuredIds", null))
    }
}
