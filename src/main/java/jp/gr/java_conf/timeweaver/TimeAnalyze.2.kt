package jp.gr.java_conf.timeweaver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import app.memo.ui.CalendarAdapter
import app.memo.ui.RgbColor
import app.memo.ui.TimeMemoQuery
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

class TimeAnalyze: AppCompatActivity() , GestureDetector.OnGestureListener {
    private var calendar = GregorianCalendar()
    private var calendarAdapter: CalendarAdapter? = null
    private var rangeStart: Long = 0
    private var rangeEnd: Long = 0
    private var monthStart: Long = 0
    private var hourOffset: Byte = 0	// 一日のスタートを変更
    private var dayStartMillis: Long = 0
    private var dayEndMillis: Long = 0
    private var gridDate: String? = null
    private lateinit var titles: Array<String>
    private var viewMode = 0
    private var caseMode = 2
    private var actionBarPosition: Int = 0
    private var currentDateText: String? = null
    private var extraFilter : String = ""
    private var isTableClick = false
    private var extraWhere: String? = null
    private var dateList: ArrayList<String>? = null
    private var dayCount: Int = 0
    private var listView: OverScrollListView? = null
    private var anchorView: View? = null
    private var selectedIndex = 0
    private var selectedIndex2 = 0
    private var entryList: ArrayList<*>? = null
    private var colorList: ArrayList<String>? = null
    private var footerLayout: RelativeLayout? = null
    private var bottomPanel: RelativeLayout? = null
    private var bottomImage: ImageView? = null
    private var progressBar : ProgressBar? = null
    private val itemClickListener: AdapterView.OnItemClickListener
    private var screenHeight: Int = 0
    private var topView: LinearLayout? = null
    private var contentLayout2: LinearLayout? = null
    private var context: Context = this
    private var chartHeight: Int = 0
    private var cachedBitmap: Bitmap? = null
    private var cachedBitmap2: Bitmap? = null
    private var chartType: Int = 0
    private var summaryText: SpannableStringBuilder? = null
    private var startAngle: Float = 0.toFloat()
    private var backStack = ArrayList<Float>()
    private var forwardStack = ArrayList<Long>()
    private var angleSum: Float = 0.toFloat()
    private var firstAnimation = true
    private var currentQuery: String? = null
    private var downTime: Long = 0
    private var entries = ArrayList<String>()
    private var startLabel: String? = null
    private var maxDuration: Int = 0
    private var defaultTitle = "Month"
    private var gridView : GridView? = null
    private var currentHour : Int = 0
    private val touchListener: View.OnTouchListener
    private val overlayTouchListener: View.OnTouchListener

    /**
     * Shifts a timestamp by hourOffset hours to move the day boundary. With offset 4, midnight
     * maps to 04:00.
     */
    private fun applyTimeOffset(timeMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(timeMillis)
        cal.add(Calendar.HOUR_OF_DAY, hourOffset.toInt())
        return cal.getTimeInMillis()
    }

    private fun setMode(mode: Int) {
        actionBarPosition = mode
        when (mode) {
            0 -> {
                updateMonthRange()
                refreshTitles()
                clearSelection()
                titles[0] = defaultTitle
                titles[1] = getString(R.string.str215)
                titles[2] = getString(R.string.str209)
                gridDate = currentDateText
                isTableClick = false
                updateDayRange()
            }
            1 -> {
                // isTableClick is set by onRangeClick. It keeps the chosen range instead of
                // resetting to the current week.
                if (!isTableClick) {
                    calendar = Calendar.getInstance() as GregorianCalendar
                    updateMonthRange()
                    calendarAdapter!!.setMonthCalendar(calendar)
                    updateWeekRange()
                }
                refreshTitles()
                clearSelection()
                titles[0] = formatTitleDate()
                titles[2] = getString(R.string.str209)
                gridDate = currentDateText
                updateDayRange()
            }
            2 -> {
                if (currentDateText == gridDate) {
                    val cal = Calendar.getInstance() as GregorianCalendar
                    // Moves "now" back by hourOffset so the shifted day start decides the month.
                    // With offset 4, 02:00 on the 1st becomes 22:00 on the previous month's last
                    // day, so that month stays shown.
                    cal.add(Calendar.HOUR, hourOffset.toInt() * -1)
                    if (cal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
                        calendar = cal.clone() as GregorianCalendar
                    }
                    updateMonthRange()
                    calendarAdapter!!.setMonthCalendar(calendar)
                    clearSelection()
                    if (anchorView != null) {
                        calendarAdapter!!.reselectToday()
                    }
                    calendarAdapter!!.setKeepSelection(true)
                } else {
                    clearSelection()
                    if (anchorView != null) {
                        calendarAdapter!!.selectView(anchorView!!)
                    } else {
                        calendarAdapter!!.setSelectedDate(gridDate!!)
                    }
                }
                refreshTitles()
                titles[0] = formatTitleDate()
                titles[1] = getString(R.string.str215)
                isTableClick = false
            }
        }
    }

    inner class TimeSlot(val color: Int, val startTime: Long, val stopTime: Long, val index: Int) {
    }

    inner class OrderComparator: Comparator<TimeSlot> {
        override fun compare(lhs: TimeSlot, rhs: TimeSlot): Int {
            // Orders slots by their color value.
            return lhs.color- rhs.color
        }
    }

    private fun loadItems() {
        dateList!!.clear()
        // In mode 2 the marked days come from a fresh date query, and otherwise from entries.
        if (actionBarPosition == 2) {
            TimeMemoQuery.queryDates(this, getSearchWord(), rangeStart, rangeEnd, extraFilter, hourOffset.toInt(), caseMode)
            for (i in 0 until TimeMemoQuery.dates.size) {
                dateList!!.add(TimeMemoQuery.dates[i].toString())
            }
        } else {
            for (i in 0 until entries.size) {
                dateList!!.add(entries[i].toString())
            }
        }
        calendarAdapter!!.setMarkedDays(dateList!!)
        calendarAdapter!!.notifyDataSetChanged()
        refreshChart()
        setControlsEnabled(true)
        // The slide-in runs only on the first load in viewMode 1.
        if (viewMode == 1 && firstAnimation) {
            val animation = AnimationUtils.makeInChildBottomAnimation(context)
            animation.duration = 100L
            contentLayout2!!.startAnimation(animation)
            firstAnimation = false
        }
        contentLayout2!!.visibility = View.VISIBLE
    }

    private fun onCloseClick(view: View) {
        showOptionsDialog()
    }

    private fun onSortToggleClick(view: View) {
        // Toggles between 0 and 1 and stores the value under "positionX1".
        dayCount = if (dayCount == 0) 1 else 0
        refreshSpinner()
        savePreferenceInt("positionX1", "Select", dayCount)
    }

    private fun onRangeClick(start: Long, end: Long, startMillis: Long, endMillis: Long, spinnerView: View) {
        progressBar!!.visibility = View.VISIBLE
        rangeStart = start
        rangeEnd = end
        clearSelection()
        // The range end is exclusive, so 1 second is taken off for display. An end at midnight of
        // the 8th shows as the 7th.
        val endMillis = endMillis - 1000
        titles[1] = "${DateFormat.format("M/d", startMillis)}-${DateFormat.format("M/d", endMillis)}"
        actionBarPosition = 1
        refreshSpinner()
        isTableClick = true
    }

    private fun onDayClick(tabView: View) {
        setControlsEnabled(false)
        previousMonth()
        actionBarPosition = 0
        refreshSpinner()

    }

    private fun onMonthClick1(tabView: View) {
        setControlsEnabled(false)
        nextMonth()
        actionBarPosition = 0
        refreshSpinner()
    }

    private fun onItemClick(parent: AdapterView<*>, view: View, index: Int, id: Long) {
        setControlsEnabled(false)
        colorList = arrayListOf<String>()
        entryList =  arrayListOf<String>()
        gridDate = CalendarAdapter.dayItems!![index]
        // Takes the third '-'-separated part as the day, and the regex strips leading zeros: "05"
        // becomes 5.
        val day = gridDate!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
        // A high day number in the first 8 cells, or a low one after cell 28, belongs to the
        // neighbouring month.
        val tmpDay = day.replace("^0*".toRegex(), "").toInt()
        // Cells at the start or end of the grid may belong to the neighbouring month
        if(tmpDay>10&&index<8){
            previousMonth()
            clearSelection()
            calendarAdapter!!.setSelectedDate(gridDate!!)
            updateMonthRange()
        }else if(tmpDay<7&&index>28){
            nextMonth()
            clearSelection()
            calendarAdapter!!.setSelectedDate(gridDate!!)
            updateMonthRange()
        }else{
            if(actionBarPosition != 2){
                updateMonthRange()
            }
            anchorView = view
            (parent.adapter as CalendarAdapter).selectView(view)
            for(i in 0 until TimeMemoQuery.dates.size){
                if(TimeMemoQuery.dates[i] == gridDate){
                    colorList!!.add(TimeMemoQuery.dates[i])
                }
            }
        }
        colorList = null
        summaryText = formatDateTitle(gridDate!!)
        setSelectedDate(gridDate)
        selectedIndex = 0
        titles[2] = summaryText.toString()
        titles[1] = getString(R.string.str215)
        actionBarPosition = 2
        refreshSpinner()

    }

    private fun buildSelectQuery(start: Long, end: Long): String {
        val filter = "and stopTime between " + applyTimeOffset(start) + " and " + applyTimeOffset(end) + " "
        val column: String
        val duration: String
        if (viewMode == 1) {
            column = "Tag"
        } else {
            // COALESCE keeps a null mTag from turning the whole SQL || concatenation into null.
            column = "COALESCE(mTag, '') || ' ' || Tag"
        }
        duration = buildDurationExpression(start, end)
        // Counts finished entries in the offset-shifted range. The count is embedded as the
        // totalTime column below.
        startLabel = "select count(stopTime) from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + filter + " " + getSearchWord() + extraFilter
        // Only entries with a stopTime before the current moment are listed, so running entries
        // are excluded.
        currentQuery = "select timeMemoDB._ID as id,mTagNum,color," + column + " as mTag,Tag, mTag as mTagSub, startTime, stopTime, " + duration + " as time, ("+startLabel+") as totalTime, memo ,timeMemoDB._ID as ids from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and stopTime<" + System.currentTimeMillis() +  " " + getSearchWord() + " " + extraWhere + extraFilter + "order by startTime asc"
        chartType = 2
        return currentQuery as String
    }

    private fun buildSumQuery(start: Long, end: Long): String {
        val duration = buildDurationExpression(start, end)
        startLabel = "select sum(" + duration + ")  from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + getSearchWord() + extraFilter
        // One row per mTagNum, largest total first. The group_concat columns list each entry's id,
        // duration, startTime and stopTime in matching '/'-separated order. totalTime is the sum
        // over all tags.
        currentQuery = "select mTagNum,color,mTag, sum(" + duration + ") as time, ("+startLabel+") as totalTime, group_concat(timeMemoDB._ID,'/') as ids, group_concat(" + duration + ",'/') as durations, group_concat(startTime,'/') as times, group_concat(stopTime,'/') as times2 from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + getSearchWord() + " " + extraFilter + "group by (mTagNum) order by time desc "
        chartType = 0
        return currentQuery as String
    }

    private fun formatDateTitle(day: String): SpannableStringBuilder {
        val parts = day.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Year and month come from calendar, not from the string, so the weekday is right only
        // when calendar is already on the date's month.
        val cal = calendar.clone() as GregorianCalendar

        cal.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
        val text = String.format(getString(R.string.calendar_date), parts[1].replace("^0*".toRegex(), ""), parts[2].replace("^0*".toRegex(), ""), getWeekdayName(cal.get(Calendar.DAY_OF_WEEK)))
        val builder = SpannableStringBuilder()
        builder.append(text)
        return builder
    }

    /**
     * Builds an SQL CASE giving each entry's duration inside [start, end]. An entry of 24 hours or
     * less that crosses one edge counts wholly on one side. With caseMode 1 it counts in the range
     * where it ends; otherwise it counts in the range where it starts. Longer entries are clipped
     * to the range. Example for range 00:00-24:00 with caseMode 2: 22:00 the day before to 02:00
     * gives 0, and 22:00 to 02:00 the next day gives 4h.
     */
    private fun buildDurationExpression(start: Long, end: Long): String {
        return "case " + (if (caseMode == 1)
            " when " + start + "<startTime and " + end + "<stopTime and stopTime-startTime <=24*3600*1000   then 0 "
        else
            " when startTime<" + start + " and stopTime<" + end + " and stopTime-startTime <=24*3600*1000   then 0 ") + " when " + start + "<startTime and " + end + "<stopTime and stopTime-startTime >24*3600*1000 then " + end + "-startTime " + " when startTime<" + start + " and stopTime<" + end + " and stopTime-startTime >24*3600*1000 then stopTime-" + start + " when startTime<" + start + " and " + end + "<stopTime then " + (end - start) + " else stopTime-startTime end "
    }

    private fun formatTitleDate(): String {
        return android.text.format.DateFormat.format(getString(R.string.str225), calendar).toString()
    }

    /**
     * Alpha is 0-255. An inactive 255 becomes 85.
     */
    private fun makeColor(colorText: String?, alpha: Int, isActive: Boolean): Int {
        if (isActive) {
            val rgb = RgbColor(colorText)
            return Color.argb(alpha, rgb.red, rgb.green, rgb.blue)
        }
        val rgb = RgbColor(colorText!!)
        // Inactive colors use a third of the alpha
        return Color.argb(alpha / 3, rgb.red, rgb.green, rgb.blue)
    }

    private fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return true
    }

    private fun drawPieSlice(color: Int, duration: Long, maxValue: Long, rectF: RectF, canvas: Canvas, index: Int): BitmapDrawable {
        val width = contentLayout2!!.width
        var sweepAngle: Float = 0.toFloat()
        var fraction: Float = 0.toFloat()
        if (maxValue != 0L) {
            // Example: duration 3h of maxValue 12h gives fraction 0.25 and a sweep of 90 degrees.
            // A maxValue of 0 leaves both at 0.
            fraction = (duration.toDouble() / maxValue).toFloat()
            sweepAngle = 360 * fraction
        }
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        // Each bar bitmap is a fifth of the chart height.
        val total = chartHeight / 5
        paint.color = color
        // Slices under 1 degree are drawn at 1 degree so they stay visible.
        val angle = if (sweepAngle < 1) 1F else sweepAngle
        // A full circle becomes 361 so that after the 1-degree gap below it still draws 360
        // degrees.
        val sweepAngle2 = if (angle == 360F) 361F else angle
        // Subtracting 1 degree leaves a thin gap between neighbouring slices.
        canvas.drawArc(rectF, startAngle, sweepAngle2 - 1, true, paint)
        if (index == 0) {
            backStack.add(startAngle)
            forwardStack.add(duration)
        }
        // angleSum adds the unclamped angle while startAngle advances by the clamped one, so many
        // tiny slices push startAngle past angleSum.
        angleSum += 360 * fraction
        startAngle += sweepAngle2

        // Before layout the width can be 0, and Bitmap.createBitmap rejects zero sizes, so both
        // dimensions are kept at least 1.
        val safeWidth = if (width == 0) 1 else width
        val safeHeight = if (total == 0) 1 else total
        val bitmap: Bitmap
        if (chartType == 0) {
            // 10 extra pixels hold the fading shadow rows.
            val bitmapHeight = safeHeight + 10
            bitmap = Bitmap.createBitmap(safeWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val miniCanvas = Canvas(bitmap!!)
            // The bar is anchored to the right edge and fills the bottom fifth of the bitmap. With
            // width 500 and fraction 0.25 it spans x 375 to 500.
            miniCanvas.drawRect(safeWidth.toFloat() - safeWidth * fraction, safeHeight.toFloat()*0.8F, safeWidth.toFloat(), safeHeight.toFloat(), paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.argb(255, 255, 255, 255)
            miniCanvas.drawRect(safeWidth.toFloat() - safeWidth * fraction, safeHeight.toFloat()*0.8F, safeWidth.toFloat(), safeHeight.toFloat(), paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(155, 51, 51, 51)
            miniCanvas.drawLine(0F, bitmapHeight.toFloat(), safeWidth.toFloat(), bitmapHeight.toFloat(), paint)
            // Fading shadow below the bar
            var alpha = 50
            // Row i=0 is the bottom edge at alpha 50. Each row above drops by 5, down to 5 at i=9.
            for (i in 0 until 10) {
                paint.color = Color.argb(alpha, 96, 96, 96)
                miniCanvas.drawRect(0f, (bitmapHeight - i - 1).toFloat(), safeWidth.toFloat(), (bitmapHeight - i).toFloat(), paint)
                alpha -= 5
                if (alpha <= 0) {
                    break
                }
            }
        } else {
            bitmap = Bitmap.createBitmap(safeWidth, safeHeight, Bitmap.Config.ARGB_8888)
            val miniCanvas = Canvas(bitmap!!)
            miniCanvas.drawRect(safeWidth.toFloat() - safeWidth * fraction, safeHeight.toFloat()*0.8F, safeWidth.toFloat(), safeHeight.toFloat(), paint)
        }
        return BitmapDrawable(resources, bitmap)
    }

    /**
     * Callers pass false before a month change, and loadItems passes true once data is shown. The
     * progress bar is visible only while controls are disabled.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        if (enabled) {
            progressBar!!.visibility = View.INVISIBLE
        } else {
            progressBar!!.visibility = View.VISIBLE
        }
        footerLayout!!.isEnabled = enabled
        bottomPanel!!.isEnabled = enabled
        gridView!!.isEnabled = enabled
        listView!!.isEnabled = enabled
    }

    companion object {

        private var themeMode = 0

    }
}
