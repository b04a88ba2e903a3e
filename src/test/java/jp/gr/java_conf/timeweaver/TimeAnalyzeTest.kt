/*
 * Runs TimeAnalyze end to end under Robolectric with native graphics, against memos seeded
 * relative to midnight on the 1st of the previous month. open() builds the activity, idles the
 * main looper and grants window focus. Tests then act through real views: spinner selections,
 * calendar taps, touch sequences built from MotionEvents, menu clicks and dialog buttons. Asserts
 * read the period spinner, the total label and the list adapter's CustomData rows, plus shared
 * preferences, groupDB and started intents. Expected totals come from the seed: the month's 10h is
 * Work 5h, Study 4h and Sport 1h. The open-ended memo adds nothing to it.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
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
    /**
     * Set in the constructor, so the property is in place before any test builds a spinner.
     */
    init {
        // A spinner reports its selection on layout, as on a device, not inside setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Midnight on the 1st of the previous month. Every seeded time is taken from it, so the data
     * lies in a fully past month whatever day the tests run.
     */
    private val month: Calendar = Calendar.getInstance().apply {
        add(Calendar.MONTH, -1)
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    /**
     * Works on a clone so month stays fixed; minutes and seconds stay zero, so at(3, 9) is
     * 09:00:00 on the 3rd of that month.
     */
    private fun at(day: Int, hour: Int) =
        (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day); set(Calendar.HOUR_OF_DAY, hour) }.timeInMillis

    @Before
    fun memos() {
        val db = DatabaseHelper(app).writableDatabase
        // The mTagNum values 1 to 3 used below refer to these tags in insertion order: Work,
        // Study, Sport.
        for ((tag, color) in listOf("Work" to "255,0,0", "Study" to "0,0,255", "Sport" to "0,255,0"))
            db.insert("mTagDB", null, ContentValues().apply { put("mTag", tag); put("color", color) })
        // stop is nullable because a null stopTime is how a running memo is stored.
        fun memo(start: Long, stop: Long?, mTag: Int, tag: String) = db.insert("timeMemoDB", null, ContentValues().apply {
            put("startTime", start); put("stopTime", stop); put("mTagNum", mTag); put("Tag", tag); put("memo", "about $tag")
        })
        memo(at(3, 9), at(3, 11), 1, "meeting")
        memo(at(3, 13), at(3, 16), 1, "coding")
        memo(at(10, 22), at(11, 2), 2, "reading")
        memo(at(17, 7), at(17, 8), 3, "running")
        // Still running; it appears in no expected total, so open memos are left out of the sums.
        memo(at(20, 10), null, 1, "coding")
        val now = System.currentTimeMillis()
        // Ends a minute before the test runs, so it gives the 20-minute week and day totals in the
        // first test.
        memo(now - 21 * 60000, now - 60000, 3, "running")
        db.close()
    }

    // ---- helpers: open, touch, read what the screen shows

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(intent: Intent = Intent(app, TimeAnalyze::class.java).putExtra("MONTH", at(15, 12))): TimeAnalyze {
        val controller = Robolectric.buildActivity(TimeAnalyze::class.java, intent).setup()
        // Idling before the focus change lets posted layout work finish first.
        idle()
        // As on a device, the window gets its focus after the first layout
        controller.windowFocusChanged(true)
        idle()
        return controller.get()
    }

    private fun TimeAnalyze.total() = findViewById<TextView>(R.id.leftLabel)!!.text.toString()

    private fun TimeAnalyze.period() = findViewById<Spinner>(R.id.SpinnerDate)!!.selectedItem.toString()

    private fun TimeAnalyze.list() = findViewById<ListView>(android.R.id.list)!!

    /**
     * Each CustomData row becomes "title time", for example "Work 5h00m". mapNotNull drops other
     * items, such as the label row at the end of the list.
     */
    private fun TimeAnalyze.rows(): List<String> {
        val adapter = list().adapter ?: return emptyList()
        return (0 until adapter.count).mapNotNull { adapter.getItem(it) as? CustomData }
            .map { "${it.titleText.trim()} ${it.timeText}" }
    }

    private fun TimeAnalyze.select(position: Int) {
        // With real spinner selection the listener only fires on layout, hence the idle after
        // setSelection.
        findViewById<Spinner>(R.id.SpinnerDate)!!.setSelection(position)
        idle()
    }

    /**
     * The first point becomes DOWN, the last UP and any in between MOVE. The clock advances stepMs
     * before each later point, so four points at 10 ms make a 30 ms gesture, which the view reads
     * as a velocity. All events share one down time, as a single gesture needs.
     */
    private fun touch(view: View, vararg points: Pair<Float, Float>, stepMs: Long = 20) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            if (i > 0) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(stepMs))
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
        }
        idle()
    }

    /**
     * The calendar's cell index is found by looking up the day's "yyyy-MM-dd" string in
     * CalendarAdapter.dayItems, and a view for that cell is built and clicked.
     */
    private fun TimeAnalyze.tapDay(day: Int) {
        val grid = findViewById<GridView>(R.id.gridView1)!!
        val date = android.text.format.DateFormat.format("yyyy-MM-dd", at(day, 12)).toString()
        val index = CalendarAdapter.dayItems.indexOf(date)
        grid.performItemClick(grid.adapter.getView(index, null, grid), index, 0)
        idle()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The minute part is padded to two digits: hours(5) is "5h00m" and hours(2, 30) is "2h30m".
     * Day totals then add "00s".
     */
    private fun hours(h: Int, m: Int = 0) = "${h}h%02dm".format(m)

    // ---- periods

    @Test
    fun monthWeekAndDayFromTheSpinner() {
        val analyze = open()
        // The activity opens on the month of the MONTH extra, the 15th of the seeded month.
        assertEquals(android.text.format.DateFormat.format("MMM yyyy", month).toString(), analyze.period())
        assertEquals(hours(10), analyze.total())
        assertEquals(listOf("Work ${hours(5)}", "Study ${hours(4)}", "Sport ${hours(1)}"), analyze.rows())
        // The chart is drawn at the laid-out height
        val chart = analyze.findViewById<ImageView>(R.id.chart)!!
        assertEquals(chart.height, (chart.drawable as BitmapDrawable).bitmap.height)
        // Week and day both see only the memo that ended a minute ago, 20 minutes. The day view
        // also shows seconds.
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
        // DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so (3 + firstWeekday - 2) / 7 is the
        // zero-based row holding the 3rd. With the 1st on a Sunday that is (3+1-2)/7 = 0; with the
        // 1st on a Saturday it is (3+7-2)/7 = 1, since the 3rd is the next Monday.
        val firstWeekday = month.get(Calendar.DAY_OF_WEEK)
        val table = analyze.findViewById<TableLayout>(R.id.TimeAnalyze_Analyze_Calendar)!!
        table.getChildAt((3 + firstWeekday - 2) / 7).performClick()
        idle()
        // Steps back from the 3rd to its Sunday, a day at a time in milliseconds, giving the
        // week's expected "M/d-M/d" label.
        val sunday = at(3, 0) - (Calendar.getInstance().apply { timeInMillis = at(3, 0) }.get(Calendar.DAY_OF_WEEK) - 1) * 86400000L
        assertEquals(android.text.format.DateFormat.format("M/d", sunday).toString() + "-" +
            android.text.format.DateFormat.format("M/d", sunday + 6 * 86400000L), analyze.period())
        // Only the 3rd's memos fall in that week: Work 2h + 3h.
        assertEquals(hours(5), analyze.total())
        assertEquals(listOf("Work ${hours(5)}"), analyze.rows())
    }

    @Test
    fun footerPanelsStepTheMonth() {
        val analyze = open()
        // footerLayout3 steps one month back, which holds no memos.
        analyze.findViewById<View>(R.id.footerLayout3)!!.performClick()
        idle()
        val before = (month.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        assertEquals(android.text.format.DateFormat.format("MMM yyyy", before).toString(), analyze.period())
        assertEquals(hours(0), analyze.total())
        // Two forward steps reach the current month, where only the 20-minute memo has ended.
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
        // By default the 22:00–02:00 Study memo counts its whole 4h on the 11th, the day it ends.
        assertEquals(hours(0) + "00s", analyze.total())
        analyze.tapDay(11)
        assertEquals(hours(4) + "00s", analyze.total())
        // commit() writes synchronously, so the second activity reads priority 2 when it is
        // created.
        app.getSharedPreferences("preferences", 0).edit().putInt("priority", 2).commit()
        val second = open()
        second.tapDay(10)
        assertEquals(hours(4) + "00s", second.total())
        second.tapDay(11)
        assertEquals(hours(0) + "00s", second.total())
    }

    // Rule: a memo over 24h counts only its part inside the period
    @Test
    fun memoOverADayIsClippedToTheMonth() {
        // The trip runs from noon on the last day of the month before to noon on the 2nd, 60h in
        // all. The month keeps 36h of it (10h + 36h = 46h) and the month before keeps 12h.
        DatabaseHelper(app).writableDatabase.insert("timeMemoDB", null, ContentValues().apply {
            put("startTime", at(1, 0) - 12 * 3600000L); put("stopTime", at(2, 12)); put("mTagNum", 2); put("Tag", "trip")
        })
        val analyze = open()
        assertEquals(hours(46), analyze.total())
        analyze.findViewById<View>(R.id.footerLayout3)!!.performClick()
        idle()
        assertEquals(hours(12), analyze.total())
    }

    // ---- gestures on the chart area

    private fun TimeAnalyze.chartArea() = findViewById<HorizontalScrollView>(R.id.horizontalScrollView1)!!

    private fun monthName(monthsAfter: Int) =
        android.text.format.DateFormat.format("MMM yyyy", (month.clone() as Calendar).apply { add(Calendar.MONTH, monthsAfter) }).toString()

    @Test
    fun verticalFlingMovesTheMonth() {
        val analyze = open()
        val area = analyze.chartArea()
        val h = area.height.toFloat()
        // A quick upward swipe across the full height moves forward to the current month, and a
        // downward one moves back again.
        touch(area, 100f to h - 2, 100f to h * 0.7f, 100f to h * 0.4f, 100f to 2f, stepMs = 10)
        assertEquals(monthName(1), analyze.period())
        assertEquals(hours(0, 20), analyze.total())
        touch(area, 100f to 2f, 100f to h * 0.4f, 100f to h * 0.7f, 100f to h - 2, stepMs = 10)
        assertEquals(monthName(0), analyze.period())
        assertEquals(hours(10), analyze.total())
    }

    @Test
    fun longPressPicksAMonth() {
        val analyze = open()
        val area = analyze.chartArea()
        val down = SystemClock.uptimeMillis()
        // Held for a second without moving, the press counts as a long press and opens a
        // DatePickerDialog.
        area.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100f, 50f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        area.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100f, 50f, 0))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val before = (month.clone() as Calendar).apply { add(Calendar.MONTH, -1) }
        // Picks the 1st of the month before the seeded one, where there are no memos.
        picker.updateDate(before.get(Calendar.YEAR), before.get(Calendar.MONTH), 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(monthName(-1), analyze.period())
        assertEquals(hours(0), analyze.total())
        // the calendar grid shows the picked month, and follows the next step as well
        fun gridHolds15th(monthsAfter: Int) = CalendarAdapter.dayItems.contains(android.text.format.DateFormat.format("yyyy-MM-dd",
            (month.clone() as Calendar).apply { add(Calendar.MONTH, monthsAfter); set(Calendar.DAY_OF_MONTH, 15) }).toString())
        assertTrue(gridHolds15th(-1))
        // One forward step from the picked month lands on the seeded month again, so stepping
        // starts from the pick.
        analyze.findViewById<View>(R.id.BottomPanel)!!.performClick()
        idle()
        assertEquals(monthName(0), analyze.period())
        assertTrue(gridHolds15th(0))
    }

    @Test
    fun horizontalDragSnapsToTheNextPage() {
        val analyze = open()
        val area = analyze.chartArea()
        // A 200 px leftward drag, shorter than a page, still snaps to exactly one page (scrollX
        // equals the width), and the period and total stay unchanged.
        touch(area, 250f to 50f, 200f to 50f, 150f to 50f, 100f to 50f, 50f to 50f)
        assertEquals(area.width, area.scrollX)
        assertEquals(hours(10), analyze.total())
    }

    // ---- the list

    // The row under the list names what it shows: summary or time log
    private fun TimeAnalyze.label(): String {
        // The label is the first TextView of the adapter's last item.
        val footer = findViewById<LinearLayout>(R.id.ContentLayout2)!!.let { list() }.let { it.adapter.getView(it.adapter.count - 1, null, it) }
        return ((footer as LinearLayout).getChildAt(0) as TextView).text.toString()
    }

    @Test
    fun pullingTheListDownSwitchesToTheSummary() {
        val analyze = open()
        analyze.tapDay(3)
        assertEquals("Time log", analyze.label())
        // A long pull downward from the top of the list switches the day's time log to the
        // summary, which merges the two Work memos into one row.
        touch(analyze.list(), 50f to 5f, 50f to 60f, 50f to 120f, 50f to 200f, 50f to 300f, 50f to 400f, stepMs = 10)
        assertEquals("Summary", analyze.label())
        assertEquals(listOf("Work ${hours(5)}"), analyze.rows())
    }

    @Test
    fun labelRowSwitchesBetweenSummaryAndTimeLog() {
        val analyze = open()
        analyze.tapDay(3)
        // The label row is built from the adapter and clicked directly. Each click toggles between
        // the summary and the time log.
        val footer = analyze.list().adapter.getView(analyze.list().adapter.count - 1, null, analyze.list())
        footer.performClick()
        idle()
        assertEquals("Summary", analyze.label())
        assertEquals(listOf("Work ${hours(5)}"), analyze.rows())
        footer.performClick()
        idle()
        assertEquals("Time log", analyze.label())
        assertEquals(2, analyze.rows().size)
    }

    private fun TimeAnalyze.tapRow(position: Int): Intent {
        // No row view is passed; the click is handled by position alone. The intent the activity
        // starts is returned so the next level can be opened from it.
        list().performItemClick(null, position, 0)
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun listRowDrillsIntoTheTagThenTheRecord() {
        val tag = open().tapRow(0)
        // STRATUM 1 is the tag level, and the next row tap goes one level deeper, to STRATUM 2.
        assertEquals(1, tag.getIntExtra("STRATUM", -1))
        val work = open(tag)
        assertEquals(listOf("coding ${hours(3)}", "meeting ${hours(2)}"), work.rows())
        // the header button switches the tag's summary and its time log
        val button = work.findViewById<LinearLayout>(R.id.TopLayout)!!.let { it.getChildAt(it.childCount - 1) as LinearLayout }.getChildAt(0)
        button.performClick()
        idle()
        assertEquals(2, work.rows().size)
        button.performClick()
        idle()
        val sub = work.tapRow(0)
        assertEquals(2, sub.getIntExtra("STRATUM", -1))
        val coding = open(sub)
        // Only the finished "coding" memo of the month is listed; the running one is not.
        assertEquals(1, coding.rows().size)
        val record = coding.tapRow(0)
        assertEquals(TimeMemo::class.java.name, record.component!!.className)
        // IDNUM 2 is the second seeded row, coding on the 3rd.
        assertEquals(2, record.getIntExtra("IDNUM", -1))
    }

    @Test
    fun longPressOnARowDrawsItsThumbnailUntilReleased() {
        val analyze = open()
        val row = analyze.list().getChildAt(0)
        val down = SystemClock.uptimeMillis()
        val y = row.top + row.height / 2f
        analyze.list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20f, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // While the press is held, one thumbnail is added to bottomLayout and one to leftLayout.
        assertEquals(1, analyze.findViewById<LinearLayout>(R.id.bottomLayout)!!.childCount)
        assertEquals(1, analyze.findViewById<LinearLayout>(R.id.leftLayout)!!.childCount)
        analyze.list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20f, y, 0))
        // Releasing removes both thumbnails.
        assertEquals(0, analyze.findViewById<LinearLayout>(R.id.bottomLayout)!!.childCount)
        assertEquals(0, analyze.findViewById<LinearLayout>(R.id.leftLayout)!!.childCount)
    }

    // ---- menus

    private fun TimeAnalyze.menu(id: Int) {
        shadowOf(this).clickMenuItem(id)
        idle()
    }

    /**
     * Here the dialog's content view is the EditText itself, so no search is needed.
     */
    private fun typeAndConfirm(text: String) {
        val dialog = latestDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun tagFilterFromTheSearchMenu() {
        val analyze = open()
        // Menu item 1 asks for a tag filter. "ing" matches meeting, coding, reading and running,
        // four finished memos in the month, and shows the 10h average of 2h30m.
        analyze.menu(1)
        typeAndConfirm("ing")
        assertEquals("ing", analyze.findViewById<androidx.appcompat.widget.Toolbar>(R.id.my_toolbar)!!.title)
        assertEquals(4, analyze.rows().size)
        assertEquals(hours(2, 30) + "00s", analyze.total())
        analyze.menu(1)
        typeAndConfirm("read")
        assertEquals(listOf("Study reading ${hours(4)}00s"), analyze.rows())
    }

    @Test
    fun averagePerDayFromTheMenu() {
        val work = open(open().tapRow(0))
        work.findViewById<LinearLayout>(R.id.TopLayout)!!.let { it.getChildAt(it.childCount - 1) as LinearLayout }.getChildAt(0).performClick()
        idle()
        // two memos on one day: 2h30m per memo, 5h per day
        assertEquals(hours(2, 30) + "00s", work.total())
        // Menu item 2 switches to per day: the two memos fall on one day, so the total is 5h. The
        // choice is stored as "Per" = 1 in positionX1.
        work.menu(2)
        assertEquals(hours(5) + "00s", work.total())
        assertEquals("Per day", work.findViewById<TextView>(R.id.actionbar)!!.text.toString())
        assertEquals(1, app.getSharedPreferences("positionX1", 0).getInt("Per", 0))
    }

    /**
     * Maps each group's name to its comma-separated tag ids.
     */
    private fun groups(): Map<String, String?> {
        val c = DatabaseHelper(app).readableDatabase.rawQuery("select name, groups from groupDB", null)
        val all = HashMap<String, String?>()
        while (c.moveToNext()) all[c.getString(0)] = c.getString(1)
        c.close()
        return all
    }

    private fun addGroup(name: String, tags: String) =
        DatabaseHelper(app).writableDatabase.insert("groupDB", null, ContentValues().apply { put("name", name); put("groups", tags) })

    @Test
    fun optionsMenuChangesTheGroup() {
        // The group gets row id 1 in the fresh database and holds only tag 1, Work.
        addGroup("Work only", "1")
        val analyze = open()
        analyze.menu(3)
        // Item 1 of the menu-3 dialog opens the group list and item 0 picks the group. Its id is
        // saved under "Group", and the activity finishes and starts itself again.
        shadowOf(latestDialog()).clickOnItem(1)
        shadowOf(latestDialog()).clickOnItem(0)
        assertEquals(1, app.getSharedPreferences("preferences", 0).getInt("Group", 0))
        assertTrue(analyze.isFinishing)
        val again = open(shadowOf(analyze).nextStartedActivity)
        assertEquals(listOf("Work ${hours(5)}"), again.rows())
    }

    @Test
    fun optionsMenuSetsTheTagsOfTheGroup() {
        addGroup("Work only", "1")
        // Preselecting the group limits the month to Work, 5h.
        app.getSharedPreferences("preferences", 0).edit().putInt("Group", 1).commit()
        val analyze = open()
        assertEquals(hours(5), analyze.total())
        analyze.menu(3)
        shadowOf(latestDialog()).clickOnItem(0)
        // Item 1 (Study) and item 3, the no-tag row, are checked in addition to Work.
        shadowOf(latestDialog()).clickOnItem(1)
        shadowOf(latestDialog()).clickOnItem(3)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // the last row ("-1") takes in the memos without a tag
        assertEquals("1,2,-1", groups()["Work only"])
        DatabaseHelper(app).writableDatabase.insert("timeMemoDB", null, ContentValues().apply {
            put("startTime", at(5, 10)); put("stopTime", at(5, 10) + 1800000); put("mTagNum", 0); put("Tag", "")
        })
        val again = open(shadowOf(analyze).nextStartedActivity)
        // Work 5h + Study 4h + the new untagged 30 minutes = 9h30m; Sport stays out.
        assertEquals(hours(9, 30), again.total())
    }

    @Test
    fun optionsMenuAddsAGroup() {
        val analyze = open()
        analyze.menu(3)
        shadowOf(latestDialog()).clickOnItem(1)
        // The neutral button of the group list adds a group, whose name is typed next.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        typeAndConfirm("Evening")
        assertTrue(groups().containsKey("Evening"))
        // The new group comes first in the group list that is shown again.
        assertEquals("Evening", latestDialog().listView.adapter.getItem(0).toString())
    }

    // ---- leaving

    @Test
    fun backHandsThePeriodToTheParent() {
        // Built directly rather than through open(), because the controller is needed to pause,
        // stop and restart the parent around the child.
        val parent = Robolectric.buildActivity(TimeAnalyze::class.java,
            Intent(app, TimeAnalyze::class.java).putExtra("MONTH", at(15, 12))).setup()
        idle()
        val request = parent.get().tapRow(0)
        parent.pause().stop()
        val child = open(request)
        // The child steps back a month and filters by "ing" before leaving.
        child.findViewById<View>(R.id.footerLayout3)!!.performClick()
        idle()
        child.menu(1)
        typeAndConfirm("ing")
        // Both the down and the up key event are sent, so back is handled as a full key press.
        child.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        child.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(child.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(child).resultCode)
        // The child's result is handed to the parent by hand with the original request, then the
        // parent resumes.
        shadowOf(parent.get()).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        parent.restart().resume()
        idle()
        // the parent takes the child's month and tag filter (a filtered month is a time log)
        assertEquals(monthName(-1), parent.get().period())
        assertEquals(hours(0) + "00s", parent.get().total())
        assertEquals("ing", parent.get().findViewById<androidx.appcompat.widget.Toolbar>(R.id.my_toolbar)!!.title)
    }

    @Test
    fun homeGoesBackToMain() {
        val analyze = open()
        // Home starts Main with FLAG_ACTIVITY_CLEAR_TOP, so the activities stacked above Main are
        // cleared.
        analyze.menu(android.R.id.home)
        val main = shadowOf(analyze).nextStartedActivity
        assertEquals(Main::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
    }
}
