package jp.gr.java_conf.timeweaver

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.memo.ui.CalendarAdapter
import app.memo.ui.DatabaseHelper
import app.memo.ui.RgbColor
import app.memo.ui.RowClickListener
import java.util.ArrayList
import java.util.Calendar
import java.util.Comparator
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {
    private var calendar = GregorianCalendar()
    private var groupKey: String? = ""
    private var dialogTitle = ""
    private var gridView: GridView? = null
    private var context: Context = this
    private var calendarAdapter: CalendarAdapter? = null
    private var entries = ArrayList<String?>()

    private var filterIndex = 0

    private var footerLayout: RelativeLayout? = null
    private var titleView: TextView? = null
    private var listView: OverScrollListView? = null
    private var scrollView: HorizontalScrollView? = null
    private var headerLayout: LinearLayout? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var subtitleView: TextView? = null
    private var calendarTable: TableLayout? = null
    private var caseMode = 2
    private var columnParams: LinearLayout.LayoutParams? = null
    private var detailRow: LinearLayout? = null
    private var anchorView: View? = null
    private var rangeEnd: Long = 0

    private var bottomPanel: RelativeLayout? = null
    private var contentLayout2: LinearLayout? = null
    private var dbHelper: DatabaseHelper? = null
    private var selectedIndex2 = 0
    private var gestureDetector: GestureDetector? = null
    private var chartWidth = 0
    private var chartHeight = 0
    private var viewMode = 0
    private var frameLayout: FrameLayout? = null
    private var isTableClick = false
    private var firstAnimation = true
    private var currentTag: String? = null
    private var searchText = ""
    private var handler: Handler? = null
    private var dateFormat = "yyyy-MM-dd"
    private var pendingCount = 0
    private var colorHex: String? = null
    private var currentDateText: String? = null
    private var rangeStart: Long = 0
    private var hourOffset: Byte = 0
    private val overlayTouchListener: View.OnTouchListener

    companion object {
        private var themeMode = 0
        private var displayMode = 0
    }

    inner class TimeSlot(
        private val index: Int,
        private val startTime: Long,
        private val stopTime: Long,
        private val color: Int
    ) {

        fun getColor(): Int {
            return this.color
        }

        fun getIndex(): Int {
            return this.index
        }

        fun getStartTime(): Long {
            return this.startTime
        }

        fun getStopTime(): Long {
            return this.stopTime
        }
    }

    /**
     * Orders slots by ascending index.
     */
    inner class OrderComparator : Comparator<TimeSlot> {
        fun compareByOrder(first: TimeSlot, second: TimeSlot): Int {
            return first.getIndex() - second.getIndex()
        }

        override fun compare(first: TimeSlot, second: TimeSlot): Int {
            return compareByOrder(first, second)
        }
    }

    fun buildGroupHeader() {
        // Cleared first because the header is rebuilt on every call and subtitleView, detailRow
        // and titleView are added again below.
        headerLayout!!.removeAllViews()
        val linearLayout = LinearLayout.LayoutParams(this.screenWidth / 40, -1)
        val linearLayout2 = LinearLayout.LayoutParams(-2, -2)
        // 16 is Gravity.CENTER_VERTICAL. In the params, -1 and -2 are MATCH_PARENT and
        // WRAP_CONTENT.
        linearLayout2.gravity = 16
        subtitleView!!.setText(" ")
        val textView = TextView(this)
        textView.textSize = 23.0f
        if (themeMode == 0) {
            textView.setTextColor(Color.rgb(153, 153, 153))
        } else {
            textView.setTextColor(Color.rgb(96, 96, 96))
        }
        textView.setPadding(
            screenWidth / 40, screenHeight / 60, 0, screenHeight / 60
        )
        textView.maxLines = 2
        textView.ellipsize = TextUtils.TruncateAt.END
        Log.d("===========>", "=========> " + colorHex)
        val listItemColor = RgbColor(colorHex)
        subtitleView!!.setBackgroundColor(
            Color.argb(
                255, listItemColor.red, listItemColor.green, listItemColor.blue
            )
        )
        // The spans below use currentTag!!.length, so null is replaced by an empty tag.
        if (currentTag == null) {
            currentTag = ""
        }
        if (viewMode == 0 && filterIndex != 0) {
            val linearLayout3 = LinearLayout.LayoutParams(-1, -2)
            val textView2 = TextView(this)
            textView2.text = dialogTitle
            textView2.textSize = 18.0f
            textView2.maxLines = 1
            textView2.ellipsize = TextUtils.TruncateAt.END
            val linearLayout4 = LinearLayout(this)
            linearLayout4.setBackgroundColor(Color.argb(0, 0, 0, 0))
            textView2.layoutParams = LinearLayout.LayoutParams(-2, -2)
            // Orientation 1 is vertical, so the title sits above the row of color bars.
            linearLayout4.orientation = 1
            val linearLayout5 = LinearLayout(this)
            val linearLayout6 = LinearLayout.LayoutParams(-2, -2)
            linearLayout6.gravity = 17
            linearLayout5.addView(textView2)
            linearLayout4.addView(linearLayout5, linearLayout6)
            val linearLayout7 = LinearLayout(this)
            linearLayout7.layoutParams = LinearLayout.LayoutParams(-1, -2)
            val readableDatabase = dbHelper!!.readableDatabase
            // groupKey is spliced into the IN list as written, so it must hold comma-separated
            // ids. Each matching tag row adds one bar, and no rows means no bars.
            val cursor = readableDatabase.rawQuery(
                "select color from mTagDB where _ID in ($groupKey) ",
                null
            )
            val linearLayout8 =
                LinearLayout.LayoutParams(-1, screenHeight / 100)
            // Every bar shares this params object with weight 1, so each gets an equal share of
            // the row.
            linearLayout8.weight = 1.0f
            if (cursor != null) {
                var moveToFirst = cursor.moveToFirst()
                while (moveToFirst) {
                    val view = LinearLayout(this)
                    view.setBackgroundColor(
                        parseColor(
                            cursor.getString(cursor.getColumnIndex("color")), 255
                        )
                    )
                    linearLayout7.addView(view, linearLayout8)
                    moveToFirst = cursor.moveToNext()
                }
                cursor.close()
            }
            readableDatabase.close()
            // Keys containing '-' also get a bar in the default color
            if (Regex(".*-.*").matches(groupKey!!)) {
                val view2 = LinearLayout(this)
                view2.setBackgroundColor(parseColor(null, 255))
                linearLayout7.addView(view2, linearLayout8)
            }
            linearLayout4.addView(linearLayout7)
            contentLayout2!!.addView(linearLayout4, linearLayout3)
            linearLayout4.setOnClickListener { view -> onCloseClick(this, view) }
        } else if (viewMode == 1) {
            val linearLayout9 =
                LinearLayout.LayoutParams(-1, -2)
            headerLayout!!.addView(subtitleView, linearLayout)
            detailRow!!.addView(textView, linearLayout2)
            headerLayout!!.addView(detailRow, linearLayout9)
            linearLayout9.weight = 1.0f
            textView.text = currentTag
            textView.setTypeface(Typeface.DEFAULT_BOLD)
            var i = 0
            // displayMode 0 gives a white title on a tint with alpha 170. Mode 1 gives a title in
            // the tag color on alpha 51. Any other value leaves alpha 0, a transparent header.
            if (displayMode == 0) {
                textView.setTextColor(Color.rgb(255, 255, 255))
                i = 170
            } else if (displayMode == 1) {
                textView.setTextColor(
                    Color.argb(
                        255, listItemColor.red, listItemColor.green, listItemColor.blue
                    )
                )
                i = 51
            }
            headerLayout!!.setBackgroundColor(
                Color.argb(
                    i, listItemColor.red, listItemColor.green, listItemColor.blue
                )
            )
            val imageButton = ImageButton(this)
            imageButton.setImageResource(2131165300)
            imageButton.layoutParams = TableLayout.LayoutParams(-1, -1)
            val linearLayout10 = LinearLayout(this)
            linearLayout10.layoutParams = LinearLayout.LayoutParams(-2, -1)
            // 8388629 is Gravity.END | CENTER_VERTICAL, placing the button at the trailing edge.
            linearLayout10.gravity = 8388629
            linearLayout10.addView(imageButton)
            headerLayout!!.addView(linearLayout10)
            imageButton.setOnClickListener { view -> onSortToggleClick(this, view) }
        } else if (viewMode == 2) {
            headerLayout!!.addView(subtitleView, linearLayout)
            val linearLayout11 =
                LinearLayout.LayoutParams(-2, -2)
            linearLayout11.gravity = 16
            detailRow!!.addView(textView, linearLayout11)
            headerLayout!!.setBackgroundColor(
                Color.argb(
                    85, listItemColor.red, listItemColor.green, listItemColor.blue
                )
            )
            val spannableStringBuilder = SpannableStringBuilder()
            spannableStringBuilder.clear()
            spannableStringBuilder.append(currentTag)
            if (displayMode == 0) {
                spannableStringBuilder.setSpan(
                    BackgroundColorSpan(
                        Color.argb(
                            153, listItemColor.red, listItemColor.green, listItemColor.blue
                        )
                    ), 0, currentTag!!.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                textView.setTextColor(Color.rgb(255, 255, 255))
            } else if (displayMode == 1) {
                spannableStringBuilder.setSpan(
                    ForegroundColorSpan(
                        Color.argb(
                            255, listItemColor.red, listItemColor.green, listItemColor.blue
                        )
                    ), 0, currentTag!!.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // StyleSpan(1) is Typeface.BOLD and covers the whole tag.
            spannableStringBuilder.setSpan(
                StyleSpan(1), 0,
                spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Appended after the spans. SPAN_EXCLUSIVE_EXCLUSIVE does not grow over text added at
            // the end, so the trailing space stays unstyled.
            spannableStringBuilder.append(" ")
            textView.text = spannableStringBuilder
            headerLayout!!.addView(detailRow, columnParams)
            titleView!!.textSize = 23.0f
            titleView!!.setPadding(
                screenWidth / 40, screenHeight / 60, 0, screenHeight / 60
            )
            titleView!!.text = searchText
            titleView!!.maxLines = 2
            textView.ellipsize = TextUtils.TruncateAt.END
            titleView!!.ellipsize = TextUtils.TruncateAt.END
            val makeInChildBottomAnimation = AnimationUtils.makeInChildBottomAnimation(context)
            titleView!!.startAnimation(makeInChildBottomAnimation)
            val linearLayout12 =
                LinearLayout.LayoutParams(-2, -2)
            linearLayout12.gravity = 16
            headerLayout!!.addView(titleView, linearLayout12)
        }
    }

    /**
     * Combines the red, green and blue from RgbColor with the given alpha, from 0 (transparent) to
     * 255 (opaque).
     */
    fun parseColor(colorText: String?, alpha: Int): Int {
        val listItemColor = RgbColor(colorText)
        return Color.argb(alpha, listItemColor.red, listItemColor.green, listItemColor.blue)
    }

    /**
     * Appends to entries the day labels from anchorTime to selectedDate, kept within rangeStart
     * and rangeEnd, and returns a calendar on the first day appended. Entries are never cleared
     * here, so repeated calls accumulate labels.
     */
    fun computeDateRange(anchorTime: Long, selectedDate: Long): Calendar {
        val selectedCalendar = Calendar.getInstance()
        // Range bounds shifted back by the hour at which a day starts
        selectedCalendar.timeInMillis = rangeStart
        // 11 is HOUR_OF_DAY. With hourOffset 4, a rangeStart at 04:00 becomes 00:00 on the same
        // date.
        selectedCalendar.add(11, hourOffset * -1)
        val rangeStartMillis = selectedCalendar.timeInMillis
        selectedCalendar.timeInMillis = rangeEnd
        selectedCalendar.add(11, hourOffset * -1)
        val rangeEndMillis = selectedCalendar.timeInMillis
        selectedCalendar.timeInMillis = selectedDate
        val clampedEnd: Long
        if (rangeEndMillis < selectedDate) {
            selectedCalendar.timeInMillis = rangeEndMillis
            // 5 is DAY_OF_MONTH. A date past the range end is pulled to the day before the shifted
            // end.
            selectedCalendar.add(5, -1)
            clampedEnd = rangeEndMillis
        } else if (selectedDate < rangeStartMillis) {
            selectedCalendar.timeInMillis = rangeStartMillis
            clampedEnd = rangeStartMillis
        } else {
            selectedCalendar.timeInMillis = selectedDate
            G1(selectedCalendar)
            // A negative offset wraps into the same day, so -3 becomes +21 hours; the checks below
            // then move the candidate by one day when it lands on the wrong side.
            var hourShift = hourOffset.toInt()
            if (hourShift < 0) {
                hourShift += 24
                selectedCalendar.add(11, hourShift)
            } else {
                selectedCalendar.add(11, hourShift)
            }
            clampedEnd = selectedDate
        }
        var clampedStart = anchorTime
        val isBeforeRangeStart = anchorTime < rangeStartMillis
        if (isBeforeRangeStart) {
            clampedStart = rangeStartMillis
        }
        // 86,400,000 ms. Shorter spans yield one entry, longer ones a run of days.
        val millisPerDay = (24 * 60 * 60 * 1000).toLong()
        if (selectedDate - anchorTime < millisPerDay) {
            // caseMode 1 compares against clampedEnd and caseMode 2 against clampedStart. Any
            // other mode leaves the day unchanged.
            if (caseMode == 1) {
                if (hourOffset < 0 && selectedCalendar.timeInMillis < clampedEnd) {
                    selectedCalendar.add(5, 1)
                }
                if (hourOffset >= 0 && clampedEnd < selectedCalendar.timeInMillis) {
                    selectedCalendar.add(5, -1)
                }
            } else if (caseMode == 2) {
                if (hourOffset < 0) {
                    if (DateFormat.format(dateFormat, clampedStart).toString()
                            .compareTo(DateFormat.format(dateFormat, selectedCalendar.time).toString()) != 0
                    ) {
                        selectedCalendar.add(5, -1)
                    }
                    if (selectedCalendar.timeInMillis < clampedStart) {
                        selectedCalendar.add(5, 1)
                    }
                }
                if (hourOffset >= 0 && clampedStart < selectedCalendar.timeInMillis) {
                    selectedCalendar.add(5, -1)
                }
            }
            val selectedMillis = selectedCalendar.timeInMillis
            // Unlike the bounds above, this clamp uses the unshifted rangeStart and rangeEnd.
            if (selectedMillis < rangeStart) {
                selectedCalendar.timeInMillis = rangeStart
            }
            if (rangeEnd < selectedCalendar.timeInMillis) {
                selectedCalendar.timeInMillis = rangeEnd
            }
            entries.add(DateFormat.format(dateFormat, selectedCalendar.time).toString())
        } else {
            if (hourOffset >= 0 && selectedDate < selectedCalendar.timeInMillis) {
                selectedCalendar.add(5, -1)
            }
            if (hourOffset < 0 && selectedCalendar.timeInMillis < selectedDate) {
                selectedCalendar.add(5, 1)
            }
            // Captured before selectedCalendar moves to the start, so it marks the last day to
            // list.
            val lastDayText =
                DateFormat.format(dateFormat, selectedCalendar.time).toString()
            selectedCalendar.timeInMillis = clampedStart
            // A clone, so anchorTime can be compared to its day start without moving
            // selectedCalendar.
            val dayCursor = selectedCalendar.clone() as Calendar
            G1(dayCursor)
            var cursorHourShift = hourOffset.toInt()
            if (cursorHourShift < 0) {
                cursorHourShift += 24
                dayCursor.add(11, cursorHourShift)
            } else {
                dayCursor.add(11, cursorHourShift)
            }
            if (hourOffset < 0 && dayCursor.timeInMillis < anchorTime) {
                selectedCalendar.add(5, 1)
            }
            if (hourOffset >= 0 && anchorTime < dayCursor.timeInMillis) {
                selectedCalendar.add(5, -1)
            }
            // Compared as date text, ignoring time of day, so the first listed day never falls
            // outside the shifted range.
            if (DateFormat.format(dateFormat, rangeStartMillis).toString()
                    .compareTo(DateFormat.format(dateFormat, selectedCalendar.time).toString()) > 0
            ) {
                selectedCalendar.timeInMillis = rangeStartMillis
            }
            if (DateFormat.format(dateFormat, rangeEndMillis).toString()
                    .compareTo(DateFormat.format(dateFormat, selectedCalendar.time).toString()) < 0
            ) {
                selectedCalendar.timeInMillis = rangeEndMillis
            }
            val dayIterator = selectedCalendar.clone() as Calendar
            // Dates are compared as strings, which matches calendar order only because
            // "yyyy-MM-dd" is zero-padded and year-first; a format like "dd/MM/yyyy" would stop
            // the loop on the wrong day. The do-while always adds at least one entry, even when
            // the start day is already past lastDayText.
            do {
                entries.add(DateFormat.format(dateFormat, dayIterator.time).toString())
                dayIterator.add(5, 1)
            } while (DateFormat.format(dateFormat, dayIterator.time).toString().compareTo(lastDayText) <= 0)
        }
        return selectedCalendar
    }

    /**
     * Returns the start of the current day, where a day begins hourOffset hours after midnight,
     * and stores its label in currentDateText, which setupViews needs to be non-null.
     */
    fun computeCurrentDay(): Calendar {
        val currentCalendar = Calendar.getInstance()
        // Cloned before G1 runs, so nowCalendar keeps the present time for the checks below.
        val nowCalendar = currentCalendar.clone() as Calendar
        G1(currentCalendar)
        var hourShift = hourOffset.toInt()
        if (hourShift < 0) {
            hourShift += 24
            currentCalendar.add(11, hourShift)
        } else {
            currentCalendar.add(11, hourShift)
        }
        // With a negative offset the start moves to a late hour (21 for -3), so a start already
        // passed means the label belongs to the next day. With a positive offset a start still
        // ahead means the previous day. An offset of 0 changes nothing.
        if (hourOffset < 0 && currentCalendar.compareTo(nowCalendar) < 0) {
            currentCalendar.add(5, 1)
        } else if (hourOffset > 0 && currentCalendar.compareTo(nowCalendar) > 0) {
            currentCalendar.add(5, -1)
        }
        currentDateText = DateFormat.format(
            dateFormat,
            currentCalendar.time
        ).toString()
        return currentCalendar
    }

    fun getGestureDetector(): GestureDetector? {
        return this.gestureDetector
    }

    fun buildCalendarGrid() {
        val gridCalendar: GregorianCalendar = this.calendar.clone() as GregorianCalendar
        G1(gridCalendar)
        // 7 is DAY_OF_WEEK, counted from Sunday as 1. If the 1st is a Wednesday (4), this steps
        // back 3 days, so the first row starts on a Sunday.
        gridCalendar.set(5, 1)
        gridCalendar.add(5, 1 - gridCalendar.get(7))
        this.calendarTable =
            findViewById<View>(R.id.TimeAnalyze_Analyze_Calendar) as TableLayout
        calendarTable!!.removeAllViews()
        var index = 1
        // 4 is WEEK_OF_MONTH, giving one row per week the month spans.
        while (index <= this.calendar.getActualMaximum(4)) {
            val gridCellStart = gridCalendar.timeInMillis
            // 7 × 86,400,000 = 604,800,000 ms, which fits in Int before widening to Long.
            val gridCellEnd = gridCellStart + 7 * 24 * 60 * 60 * 1000
            // The shift is undone before the 7-day step below, so the next row's unshifted start
            // stays on the week boundary.
            gridCalendar.add(11, hourOffset.toInt())
            val shiftedStart = gridCalendar.timeInMillis
            val shiftedEnd = shiftedStart + 7 * 24 * 60 * 60 * 1000
            gridCalendar.add(11, hourOffset * -1)
            val weekRow = TableRow(this)
            val cellText = TextView(this)
            cellText.text = " $index"
            if (themeMode == 0) {
                weekRow.setBackgroundResource(2131165324)
                cellText.setTextColor(Color.argb(204, 26, 26, 26))
            } else {
                weekRow.setBackgroundResource(2131165325)
                cellText.setTextColor(Color.argb(224, 224, 224, 224))
            }
            weekRow.addView(cellText)
            val rowSpacing =
                TableLayout.LayoutParams(-1, -1)
            rowSpacing.setMargins(
                0, 0, 0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2.0f,
                    resources.displayMetrics
                ).toInt()
            )
            calendarTable!!.addView(weekRow, rowSpacing)
            gridCalendar.add(5, 7)
            val millisConverter = TimeUnit.MILLISECONDS
            // Compared in whole seconds. The row matching the current range gets the highlight
            // background, replacing the theme one set above.
            if (millisConverter.toSeconds(rangeStart) == millisConverter.toSeconds(shiftedStart) &&
                millisConverter.toSeconds(rangeEnd) == millisConverter.toSeconds(shiftedEnd)
            ) {
                weekRow.setBackgroundResource(2131165273)
            }
            weekRow.setOnClickListener(
                RowClickListener(
                    this, shiftedStart, shiftedEnd,
                    gridCellStart, gridCellEnd
                )
            )
            weekRow.setOnTouchListener(overlayTouchListener)
            index++
        }
        // Pad the table to six week rows
        while (index <= 6) {
            // Filler rows have no text or listeners. They only keep the table the same height when
            // the month spans fewer weeks.
            val emptyRow = TableRow(this)
            if (themeMode == 0) {
                emptyRow.setBackgroundResource(2131165324)
            } else {
                emptyRow.setBackgroundResource(2131165325)
            }
            val emptyRowSpacing =
                TableLayout.LayoutParams(-1, -1)
            emptyRowSpacing.setMargins(
                0, 0, 0,
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 2.0f,
                    resources.displayMetrics
                ).toInt()
            )
            calendarTable!!.addView(emptyRow, emptyRowSpacing)
            index++
        }
    }

    /**
     * Returns the groups column of the groupDB row whose _ID is filterIndex, or "" when no row
     * matches or the column is null. If several rows match, the last one wins. dialogTitle changes
     * only for a non-null name and otherwise keeps its earlier value.
     */
    fun queryGroupName(): String {
        val readableDatabase = dbHelper!!.readableDatabase
        val cursor = readableDatabase.rawQuery(
            "select name, groups from groupDB where _ID=$filterIndex",
            null
        )
        var groupName = ""
        if (cursor != null) {
            val rowCount = cursor.count
            if (rowCount != 0) {
                var moveToFirst = cursor.moveToFirst()
                while (moveToFirst) {
                    val columnIndex = cursor.getColumnIndex("groups")
                    val groupText = cursor.getString(columnIndex)
                    if (groupText != null) {
                        groupName = cursor.getString(cursor.getColumnIndex("groups"))
                    }
                    val titleIndex = cursor.getColumnIndex("name")
                    val titleText = cursor.getString(titleIndex)
                    if (titleText != null) {
                        val rawTitle = cursor.getString(cursor.getColumnIndex("name"))
                        dialogTitle = rawTitle
                    }
                    Log.d(
                        "=============",
                        "--------->" + groupName + "<"
                    )
                    val condition = cursor.moveToNext()
                    moveToFirst = condition
                }
                cursor.close()
            }
        }
        readableDatabase.close()
        return groupName
    }

    fun getGroupId(): Int {
        return this.filterIndex
    }

    fun setSelectedPosition(position: Int) {
        this.pendingCount = position
    }

    fun getScrollView(): HorizontalScrollView? {
        return this.scrollView
    }

    fun setupViews() {
        // Sets the default locale for the whole process, not just this screen, before the adapter
        // is built.
        Locale.setDefault(Locale.US)
        var backgroundColor = 0
        // Alpha for the adapter color is 0 in viewMode 0, 85 in mode 2 and 170 otherwise. 85
        // matches the mode 2 header tint.
        if (viewMode == 0) {
        } else if (viewMode == 2) {
            backgroundColor = 85
        } else {
            backgroundColor = 170
        }

        val backgroundColor2 = parseColor(colorHex, backgroundColor)
        calendarAdapter =
            CalendarAdapter(this, this.calendar, backgroundColor2, currentDateText!!)
        gridView!!.setAdapter(calendarAdapter)
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        handler = Handler()
        anchorView = calendarAdapter!!.todayView
        footerLayout!!.setOnClickListener { view -> onDayClick(this, view) }
        gridView!!.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClick(parent, view, position, id)
        }
        bottomPanel!!.setOnClickListener { view -> onMonthClick(this, view) }
        gridView!!.setOnItemClickListener { parent, view, position, id ->
            onItemClick(this, parent, view, position, id)
        }
        gridView!!.setOnTouchListener(overlayTouchListener)
    }

    fun getListView(): OverScrollListView? {
        return this.listView
    }

    fun getColumnCount(): Int {
        return this.selectedIndex2
    }

}
