package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import app.memo.ui.CalendarAdapter
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

/**
 * TimeAnalyze run as a user runs it, on memos of the previous month (fully past): Work 2h + 3h on
 * the 3rd, Study 22:00 on the 10th to 02:00 on the 11th, Sport 1h on the 17th, Work still running
 * since the 20th, and Sport 20 minutes ending a minute ago.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimeAnalyzeTest {
    init {
        // A spinner reports its selection on layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    private val app = RuntimeEnvironment.getApplication()
    private val month: Calendar = Calendar.getInstance().apply {
        add(Calendar.MONTH, -1)
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    private fun at(day: Int, hour: Int) =
        (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis

    @Before
    fun memos() {
        val db = DatabaseHelper(app).writableDatabase
        for ((tag, color) in listOf("Work" to "255,0,0", "Study" to "0,0,255", "Sport" to "0,255,0"))
            db.insert("mTagDB", null, ContentValues().apply { put("mTag", tag); put("color", color) })
        fun memo(start: Long, stop: Long?, mTag: Int, tag: String) = db.insert("timeMemoDB", null, ContentValues().apply {
            put("startTime", start); put("stopTime", stop); put("mTagNum", mTag); put("Tag", tag); put("memo", "about $tag")
        })
        memo(at(3, 9), at(3, 11), 1, "meeting")
        memo(at(3, 13), at(3, 16), 1, "coding")
        memo(at(10, 22), at(11, 2), 2, "reading")
        memo(at(17, 7), at(17, 8), 3, "running")
        memo(at(20, 10), null, 1, "coding")
        val now = System.currentTimeMillis()
        memo(now - 21 * 60000, now - 60000, 3, "running")
        db.close()
    }

    // ---- helpers: open, touch, read what the screen shows

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent = Intent(app, TimeAnalyze::class.java).putExtra("MONTH", at(15, 12))): TimeAnalyze {
        val analyze = Robolectric.buildActivity(TimeAnalyze::class.java, intent).setup().get()
        idle()
        return analyze
    }

    private fun TimeAnalyze.total() = findViewById<TextView>(R.id.leftLabel)!!.text.toString()

    private fun TimeAnalyze.period() = findViewById<Spinner>(R.id.SpinnerDate)!!.selectedItem.toString()

    private fun TimeAnalyze.list() = findViewById<ListView>(android.R.id.list)!!

    private fun TimeAnalyze.rows(): List<String> {
        val adapter = list().adapter ?: return emptyList()
        return (0 until adapter.count).mapNotNull { adapter.getItem(it) as? CustomData }
            .map { "${it.titleText.trim()} ${it.timeText}" }
    }

    private fun TimeAnalyze.select(position: Int) {
        findViewById<Spinner>(R.id.SpinnerDate)!!.setSelection(position)
        idle()
    }

    private fun touch(view: View, vararg points: Pair<Float, Float>, stepMs: Long = 20) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        idle()
    }

    private fun TimeAnalyze.tapDay(day: Int) {
        val grid = findViewById<GridView>(R.id.gridView1)!!
        val date = android.text.format.DateFormat.format("yyyy-MM-dd", at(day, 12)).toString()
        val index = CalendarAdapter.dayItems.indexOf(date)
        grid.performItemClick(grid.adapter.getView(index, null, grid), index, 0)
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun hours(h: Int, m: Int = 0) = "${h}h%02dm".format(m)

    // ---- periods

    @Test
    fun monthWeekAndDayFromTheSpinner() {
        val analyze = open()
        assertEquals(android.text.format.DateFormat.format("MMM yyyy", month).toString(), analyze.period())
        assertEquals(hours(10), analyze.total())
        assertEquals(listOf("Work ${hours(5)}", "Study ${hours(4)}", "Sport ${hours(1)}"), analyze.rows())
        analyze.select(1)
        assertEquals("Week", analyze.period())
        assertEquals(hours(0, 20), analyze.total())
        analyze.select(2)
        assertEquals(hours(0, 20) + "00s", analyze.total())
        assertEquals(1, analyze.rows().size)
    }

    @Test
    fun calendarDayTapShowsThatDay() {
        val analyze = open()
        analyze.tapDay(3)
        assertEquals(android.text.format.DateFormat.format("M/d", at(3, 0)).toString() + " (" +
            android.text.format.DateFormat.format("EEE", at(3, 0)) + ")", analyze.period())
        // a day lists the memos; the total in the middle is their average
        assertEquals(2, analyze.rows().size)
        assertEquals(hours(2, 30) + "00s", analyze.total())
        assertEquals("Average", analyze.findViewById<TextView>(R.id.actionbar)!!.text.toString())
    }

    @Test
    fun weekRowTapShowsThatWeek() {
        val analyze = open()
        val firstWeekday = month.get(Calendar.DAY_OF_WEEK)
        val table = analyze.findViewById<TableLayout>(R.id.TimeAnalyze_Analyze_Calendar)!!
        table.getChildAt((3 + firstWeekday - 2) / 7).performClick()
        idle()
        val sunday = at(3, 0) - (Calendar.getInstance().apply { timeInMillis = at(3, 0) }.get(Calendar.DAY_OF_WEEK) - 1) * 86400000L
        assertEquals(android.text.format.DateFormat.format("M/d", sunday).toString() + "-" +
            android.text.format.DateFormat.format("M/d", sunday + 6 * 86400000L), analyze.period())
        assertEquals(hours(5), analyze.total())
        assertEquals(listOf("Work ${hours(5)}"), analyze.rows())
    }

    @Test
    fun footerPanelsStepTheMonth() {
        val analyze = open()
        analyze.findViewById<View>(R.id.footerLayout3)!!.performClick()
        idle()
        val before = (month.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        assertEquals(android.text.format.DateFormat.format("MMM yyyy", before).toString(), analyze.period())
        assertEquals(hours(0), analyze.total())
        analyze.findViewById<View>(R.id.BottomPanel)!!.performClick()
        idle()
        analyze.findViewById<View>(R.id.BottomPanel)!!.performClick()
        idle()
        assertEquals(hours(0, 20), analyze.total())
    }

    // Rule: a memo under 24h crossing midnight counts whole on the day it ends (priority 1, the
    // default) or on the day it starts (priority 2).
    @Test
    fun memoCrossingMidnightCountsOnOneDay() {
        val analyze = open()
        analyze.tapDay(10)
        assertEquals(hours(0) + "00s", analyze.total())
        analyze.tapDay(11)
        assertEquals(hours(4) + "00s", analyze.total())
        app.getSharedPreferences("preferences", 0).edit().putInt("priority", 2).commit()
        val second = open()
        second.tapDay(10)
        assertEquals(hours(4) + "00s", second.total())
        second.tapDay(11)
        assertEquals(hours(0) + "00s", second.total())
    }
}
