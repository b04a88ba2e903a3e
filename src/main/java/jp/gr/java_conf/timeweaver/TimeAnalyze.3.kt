package jp.gr.java_conf.timeweaver

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import app.memo.ui.MemoListAdapter
import app.memo.ui.RgbColor
import java.util.Calendar
import java.util.GregorianCalendar
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

// This file holds one section of the TimeAnalyze class: its state fields, the time slot holder,
// and the routine that draws the chart bitmaps. Members declared in other sections and used here:
//   colorWithAlpha(String, Int, Boolean): Int
//   truncateCalendar(Calendar): Calendar
//   layoutBars(Float, Long, Float, ArrayList)
//   drawGraph(Int, Float, Float, Float, Long, Float, ArrayList, Paint, Int, Canvas)
//   drawPieSlice(Int, Long, Long, RectF, Canvas, Int): BitmapDrawable
//   createBarDrawable(String, Long, Long, Long, Long, Boolean, Canvas, RectF, Int): BitmapDrawable
//   computeDateRange(Long, Long): Calendar
//   getWeekdayName(Int): String
//   companion formatDuration
class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {
    private lateinit var listView: OverScrollListView
    private lateinit var bitmap: Bitmap
    private lateinit var bitmapB: Bitmap
    private lateinit var canvas: Canvas
    private lateinit var calendarCanvas: Canvas
    private lateinit var barColumns: ArrayList<ArrayList<TimeSlot?>>
    private lateinit var pieBounds: RectF
    private lateinit var cachedBitmap2: Bitmap
    private lateinit var axisCanvas: Canvas
    private lateinit var summaryText: SpannableStringBuilder
    private var selectedIndex = 0
    private var selectedIndex2 = 0
    private var backStack = ArrayList<Any?>()
    private var forwardStack = ArrayList<Any?>()
    private var maxDuration = 1L
    private var startAngle = 0f
    private var axisWidth = 0f
    private var axisBottom = 0f
    private var dayWidth = 0f
    private var downTime: Long = 0
    private var monthStart = 0L
    private var currentTime = 0L
    private var calendar = GregorianCalendar()
    private var filterIndex = 2
    private var chartWidth = 0
    private var chartHeight = 0
    private var screenHeight = 0
    /**
     * Hours by which each day boundary is shifted. It also turns the dial by 15° per hour.
     */
    private var hourOffset: Byte = 0
    private var chartType = 0
    private var viewState = 0
    private var viewMode = 0
    private var averageMode = 0
    private var actionBarPosition = 0
    private var context: Context = this
    private var dbHelper: DatabaseHelper? = null
    private var analytics: FirebaseAnalytics? = null
    private lateinit var contentLayout: LinearLayout
    private lateinit var contentLayout2: LinearLayout
    private lateinit var frameLayout: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var chartImage: ImageView
    private lateinit var bottomImage: ImageView
    private lateinit var bottomImage2: ImageView
    private var entries = ArrayList<Any>()
    private var dayCount = 0
    private var tagFilter = ""

    /**
     * One bar piece: 1-based day, length in ms, stacking base in ms from earlier rows, ARGB
     * colour.
     */
    inner class TimeSlot(val day: Int, val duration: Long, val offset: Long, val color: Int)

    /**
     * Draws the dial into bitmap, the bar chart into cachedBitmap2 and the hour-by-day month grid
     * into bitmapB, and rebuilds the list. optPieStart and optPieEnd bound the range in ms.
     */
    private fun drawChart(mainSql: String, optPieStart: Long, optPieEnd: Long) {
        backStack.clear()
        forwardStack.clear()
        var pieDisplayWidth = 0
        var righthalf = 0
        startAngle = -90f
        pieDisplayWidth = chartHeight
        righthalf = chartWidth
        /**
         * createBitmap rejects a zero width or height, so each is raised to at least 1.
         */
        if (pieDisplayWidth == 0) pieDisplayWidth = 1
        if (righthalf == 0) righthalf = 1
        bitmap = Bitmap.createBitmap(righthalf, pieDisplayWidth, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val path = Path()
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.isAntiAlias = true
        paint.color = Color.argb(77, 127, 127, 127)
        /**
         * Grey chevrons at 30% alpha: the left one reaches width/25 at mid height, the right one
         * mirrors it from the right edge.
         */
        path.moveTo(5f, pieDisplayWidth.toFloat() / 3)
        path.lineTo(righthalf.toFloat() / 25, pieDisplayWidth.toFloat() / 2)
        path.lineTo(5f, pieDisplayWidth - pieDisplayWidth.toFloat() / 3)
        path.moveTo((righthalf - 5).toFloat(), pieDisplayWidth.toFloat() / 3)
        path.lineTo(righthalf * 24 / 25f, pieDisplayWidth.toFloat() / 2)
        path.lineTo((righthalf - 5).toFloat(), pieDisplayWidth - pieDisplayWidth.toFloat() / 3)
        canvas.drawPath(path, paint)
        listView.adapter = null
        var path2 = 0f
        /**
         * The dial is 7/8 of the shorter side, centred. For example, 800x600 gives a side of 525,
         * with its left edge at 137.5 and top at 37.5.
         */
        if (righthalf <= pieDisplayWidth) {
            path2 = (righthalf - righthalf / 8).toFloat()
        } else {
            path2 = (pieDisplayWidth - pieDisplayWidth / 8).toFloat()
        }
        pieBounds = RectF((righthalf - path2) / 2, (pieDisplayWidth - path2) / 2, (righthalf - path2) / 2 + path2, (pieDisplayWidth - path2) / 2 + path2)
        val paint2 = Paint()
        paint2.style = Paint.Style.FILL
        paint2.isAntiAlias = true
        /**
         * Opaque black for themeMode 0 and opaque white otherwise.
         */
        if (chartType == 2 || chartType == 4) {
            if (themeMode == 0) {
                paint2.color = -0x1000000
            } else {
                paint2.color = -0x1
            }
        }
        /**
         * Starts at zero so an empty result still shows a duration.
         */
        summaryText = Companion.formatDuration(context, 0L, chartType)
        val sdb = dbHelper!!.readableDatabase
        val cursor = sdb.rawQuery(mainSql, null)
        if (cursor != null) {
            val customDataList = ArrayList<CustomData>()
            val columnIndexEndTime = cursor.getColumnIndex("time")
            val columnIndexTotalTime = cursor.getColumnIndex("totalTime")
            val tagId = ArrayList<Int>()
            tagId.clear()
            // shift sums the clipped lengths in chartType 2 and 4. streak counts recorded rows and
            // is later the divisor of the average.
            var shift = 0L
            var streak = 0
            // Starts at 1 ms rather than 0, so maxTicks2 below is at least 1 and the left scale
            // never collapses to zero.
            var longStreak2 = 1L
            bottomImage.setBackgroundColor(Color.argb(0, 0, 0, 0))
            cachedBitmap2 = Bitmap.createBitmap(righthalf, pieDisplayWidth, Bitmap.Config.ARGB_8888)
            axisCanvas = Canvas(cachedBitmap2)
            axisCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            if (viewState == 2) {
                val path = Path()
                val paint = Paint()
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 5f
                paint.isAntiAlias = true
                paint.color = Color.argb(77, 127, 127, 127)
                path.moveTo(5f, pieDisplayWidth.toFloat() / 3)
                path.lineTo(righthalf.toFloat() / 25, pieDisplayWidth.toFloat() / 2)
                path.lineTo(5f, pieDisplayWidth - pieDisplayWidth.toFloat() / 3)
                axisCanvas.drawPath(path, paint)
            }
            entries.clear()
            barColumns = ArrayList()
            var barSegments = ArrayList<TimeSlot?>()
            var daysInRange = 0
            // Slots use 1-based days: day of month, DAY_OF_WEEK, or 1 for a single day.
            when (viewState) {
                0 -> daysInRange = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                1 -> daysInRange = 7
                else -> daysInRange = 1
            }
            var previousTagDuration: LongArray
            var minTagDuration: LongArray
            // The per-day arrays are used only by the per-tag branch. In chartType 2 and 4 they
            // stay empty and the slot offsets are 0.
            if (chartType == 2 || chartType == 4) {
                if (viewState == 0) {
                    val column = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    daysInRange = column
                }
                previousTagDuration = LongArray(0)
                minTagDuration = LongArray(0)
            } else {
                // Running per-day totals over all rows so far, indexed day-1.
                previousTagDuration = LongArray(daysInRange)
                for (k in 0..<daysInRange) {
                    previousTagDuration[k] = 0
                }
                minTagDuration = previousTagDuration.copyOf(daysInRange)
            }
            var moveToFirst = cursor.moveToFirst()
            while (moveToFirst) {
                // Collects the ids of every row. They later decide which month entries are
                // coloured. A trailing "/" leaves no empty piece, and each piece must parse as an
                // Int.
                val tagIdStr = cursor.getString(cursor.getColumnIndex("ids"))
                val splitted = """/""".toRegex().split(tagIdStr, 0)
                val tagIdList = splitted.dropLastWhile { it.isEmpty() }.toTypedArray()
                for (j in tagIdList.indices) tagId.add(tagIdList[j].toInt())
                val mTagName: String?
                if (chartType == 2 || chartType == 4) {
                    mTagName = cursor.getString(cursor.getColumnIndex("mTagSub"))
                } else {
                    mTagName = cursor.getString(cursor.getColumnIndex("mTag"))
                }
                var colorStr = cursor.getString(cursor.getColumnIndex("color"))
                currentTime = cursor.getLong(columnIndexTotalTime)
                val mTag = if (mTagName != null) cursor.getString(cursor.getColumnIndex("mTag")) else null
                val customData = CustomData()
                val tagColor = RgbColor(colorStr)
                var timeSuffix = ""
                val rowBitmap: Bitmap
                var recorded: Boolean
                if (chartType != 2 && chartType != 4) {
                    if (viewState == 1) tagColor.adjust(streak)
                    val bar = drawPieSlice(Color.argb(255, tagColor.r, tagColor.g, tagColor.b), cursor.getLong(columnIndexEndTime), cursor.getLong(columnIndexTotalTime), pieBounds, canvas, 0)
                    rowBitmap = bar.bitmap
                    summaryText = Companion.formatDuration(context, cursor.getLong(columnIndexTotalTime), chartType)
                    // The three "/"-separated lists are read in parallel by index. Each index l
                    // must exist in all of them, and every piece must parse as a Long.
                    val times = """/""".toRegex().split(cursor.getString(cursor.getColumnIndex("durations")), 0).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val starts = """/""".toRegex().split(cursor.getString(cursor.getColumnIndex("times")), 0).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    val ends = """/""".toRegex().split(cursor.getString(cursor.getColumnIndex("times2")), 0).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    barSegments = ArrayList()
                    var day = 0
                    segments@ for (l in times.indices) {
                        val durationMs = times[l].toLong()
                        val cal = computeDateRange(starts[l].toLong(), ends[l].toLong())
                        // Only entries strictly longer than 24h are split across days. An entry of
                        // exactly one day goes to the single-day branch.
                        if (durationMs > 86400000L) {
                            // An entry longer than a day is split over every day it covers
                            val separateCal = Calendar.getInstance()
                            when (viewState) {
                                0 -> day = cal.get(Calendar.DAY_OF_MONTH)
                                1 -> day = cal.get(Calendar.DAY_OF_WEEK)
                                else -> day = 1
                            }
                            // The first boundary comes from the entry's own start, passed through
                            // truncateCalendar and shifted by hourOffset hours, so a "day" here
                            // begins hourOffset hours after what truncateCalendar returns.
                            separateCal.timeInMillis = starts[l].toLong()
                            truncateCalendar(separateCal)
                            separateCal.add(Calendar.HOUR_OF_DAY, hourOffset.toInt())
                            var segmentStart = starts[l].toLong()
                            // Time before the range start is not counted toward any day.
                            if (segmentStart < optPieStart) segmentStart = optPieStart
                            // Walks day boundaries one day at a time. Each boundary past
                            // segmentStart credits the time up to it to the current day, then
                            // moves to the next day. With midnight boundaries, an entry from day 3
                            // 22:00 to day 5 02:00 gives 2h to day 3 and 24h to day 4, and the 2h
                            // left over goes to day 5 below.
                            do {
                                if (segmentStart < separateCal.timeInMillis) {
                                    // Only credits days 1..size. A day outside the array is
                                    // silently skipped rather than indexed.
                                    for (s in previousTagDuration.indices) {
                                        if (day == s + 1) {
                                            previousTagDuration[s] += separateCal.timeInMillis - segmentStart
                                            break
                                        }
                                    }
                                    var match = true
                                    // Same day already has a slot from this row, so the slot is
                                    // extended. It keeps its first colour and refreshes its
                                    // offset.
                                    for (k in barSegments.indices) {
                                        val element = barSegments[k]
                                        if (element != null) {
                                            if (day == element.day) {
                                                barSegments[k] = TimeSlot(
                                                    day, element.duration + separateCal.timeInMillis - segmentStart,
                                                    minTagDuration[day - 1], element.color
                                                )
                                                match = false
                                                break
                                            }
                                        }
                                    }
                                    // New slots are only added for days inside the view. Days past
                                    // the month or week are dropped.
                                    if (day <= daysInRange && match) {
                                        barSegments.add(
                                            TimeSlot(
                                                day, separateCal.timeInMillis - segmentStart, minTagDuration[day - 1],
                                                Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                                            )
                                        )
                                    }
                                    segmentStart = separateCal.timeInMillis
                                    day++
                                }
                                separateCal.add(Calendar.DATE, 1)
                            } while (ends[l].toLong() - separateCal.timeInMillis > 0L && calendar.getActualMaximum(Calendar.DAY_OF_MONTH) >= day)
                            for (s in previousTagDuration.indices) {
                                if (day == s + 1) {
                                    previousTagDuration[s] += ends[l].toLong() - segmentStart
                                    break
                                }
                            }
                            var match = true
                            for (k in barSegments.indices) {
                                val element = barSegments[k]
                                if (element != null) {
                                    if (day == element.day) {
                                        barSegments[k] = TimeSlot(
                                            day, element.duration + ends[l].toLong() - segmentStart,
                                            minTagDuration[day - 1], element.color
                                        )
                                        match = false
                                        break
                                    }
                                }
                            }
                            if (day <= daysInRange && match) {
                                barSegments.add(
                                    TimeSlot(
                                        day, ends[l].toLong() - segmentStart, minTagDuration[day - 1],
                                        Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                                    )
                                )
                            }
                        } else {
                            when (viewState) {
                                0 -> day = cal.get(Calendar.DAY_OF_MONTH)
                                1 -> day = cal.get(Calendar.DAY_OF_WEEK)
                                else -> day = 1
                            }
                            for (s in previousTagDuration.indices) {
                                if (day == s + 1) {
                                    previousTagDuration[s] += times[l].toLong()
                                    break
                                }
                            }
                            // A matching day extends that slot, and continue@segments skips the
                            // add below, so each row has at most one slot per day.
                            for (k in barSegments.indices) {
                                val element = barSegments[k]
                                if (element != null) {
                                    if (day == element.day) {
                                        barSegments[k] = TimeSlot(day, element.duration + durationMs, minTagDuration[day - 1], element.color)
                                        continue@segments
                                    }
                                }
                            }
                            barSegments.add(
                                TimeSlot(
                                    day, durationMs, minTagDuration[day - 1],
                                    Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                                )
                            )
                        }
                    }
                    // Only the first row's "time" sets maxDuration here. It becomes the basis for
                    // the vertical axis scale.
                    if (cursor.position == 0) maxDuration = cursor.getLong(cursor.getColumnIndex("time"))
                    for (l in previousTagDuration.indices) {
                        if (longStreak2 < previousTagDuration[l]) longStreak2 = previousTagDuration[l]
                    }
                    paint2.style = Paint.Style.FILL
                    paint2.color = Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                    // Snapshot of the running per-day totals after this row. The next row's slots
                    // take their offset from it, so each tag's bars stack on top of the rows
                    // before it.
                    minTagDuration = previousTagDuration.copyOf(previousTagDuration.size)
                    barColumns.add(barSegments)
                    timeSuffix = ""
                    recorded = true
                } else {
                    // When a row is selected (selectedIndex not 0), every other row is drawn in
                    // light grey.
                    if (selectedIndex != 0 && cursor.getInt(cursor.getColumnIndex("id")) != selectedIndex) {
                        colorStr = "226,226,226"
                    }
                    var selStart = cursor.getLong(cursor.getColumnIndex("startTime"))
                    var selEnd = cursor.getLong(cursor.getColumnIndex("stopTime"))
                    var isTruncated: Boolean
                    // Rules for entries that start before the range. Entries of a day or more are
                    // clipped at optPieStart. With filterIndex 2, shorter ones collapse to zero
                    // length and are not recorded. Otherwise they count whole.
                    if (selStart < optPieStart) {
                        if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) >= DateUtils.DAY_IN_MILLIS) {
                            selStart = optPieStart
                            isTruncated = true
                            recorded = true
                        } else if (filterIndex == 2) {
                            customData.isFaded = false
                            selStart = selEnd
                            isTruncated = true
                            recorded = false
                        } else {
                            isTruncated = false
                            recorded = true
                        }
                    } else {
                        isTruncated = false
                        recorded = true
                    }
                    // Entries ending after the range are clipped at optPieEnd when they last a day
                    // or more. With filterIndex 1, shorter ones collapse to zero length and are
                    // not recorded.
                    if (optPieEnd < selEnd) {
                        if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) < DateUtils.DAY_IN_MILLIS) {
                            if (filterIndex == 1) {
                                customData.isFaded = false
                                selEnd = selStart
                                isTruncated = true
                                recorded = false
                            }
                        } else {
                            selEnd = optPieEnd
                            isTruncated = true
                        }
                    }
                    val shiftM = selEnd - selStart
                    shift += shiftM
                    // A clipped row shows its full unclipped duration in parentheses after the
                    // clipped time.
                    if (isTruncated) {
                        timeSuffix = "\n(" + Companion.formatDuration(
                            context,
                            cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")), chartType
                        ) + ")"
                    }
                    if (cursor.getString(cursor.getColumnIndex("mTagSub")) != null && viewMode == 0) {
                        customData.tagLength = cursor.getString(cursor.getColumnIndex("mTagSub")).length
                    }
                    val bar = createBarDrawable(colorStr, cursor.getLong(cursor.getColumnIndex("startTime")), cursor.getLong(cursor.getColumnIndex("stopTime")), optPieStart, optPieEnd, customData.isFaded, canvas, pieBounds, 0)
                    rowBitmap = bar.bitmap
                    // In this branch every row overwrites maxDuration, so the last row's
                    // "totalTime" sets the axis scale.
                    maxDuration = cursor.getLong(cursor.getColumnIndex("totalTime"))
                    paint2.color = Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                    val dateRange = computeDateRange(cursor.getLong(cursor.getColumnIndex("startTime")), cursor.getLong(cursor.getColumnIndex("stopTime")))
                    // Entries of a day or more are split at each boundary into separate slots.
                    // Unlike the other branch, one barSegments list collects every row, and slots
                    // are not merged by day.
                    if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) >= DateUtils.DAY_IN_MILLIS) {
                        val separateCal = Calendar.getInstance()
                        var day = when (viewState) {
                            0 -> dateRange.get(Calendar.DAY_OF_MONTH)
                            1 -> dateRange.get(Calendar.DAY_OF_WEEK)
                            else -> 1
                        }
                        separateCal.timeInMillis = selStart
                        truncateCalendar(separateCal)
                        separateCal.add(Calendar.HOUR_OF_DAY, hourOffset.toInt())
                        while (true) {
                            if (selStart < separateCal.timeInMillis) {
                                if (recorded) {
                                    barSegments.add(TimeSlot(day, separateCal.timeInMillis - selStart, 0L, Color.argb(255, tagColor.r, tagColor.g, tagColor.b)))
                                }
                                selStart = separateCal.timeInMillis
                                day++
                            }
                            separateCal.add(Calendar.DATE, 1)
                            // Ends when the next boundary reaches selEnd, or when the day counter
                            // passes the month's length. The remainder up to selEnd becomes the
                            // last slot.
                            if (selEnd - separateCal.timeInMillis <= 0L || calendar.getActualMaximum(Calendar.DAY_OF_MONTH) < day) {
                                barSegments.add(TimeSlot(day, selEnd - selStart, 0L, Color.argb(255, tagColor.r, tagColor.g, tagColor.b)))
                                break
                            }
                        }
                    } else {
                        val day = when (viewState) {
                            0 -> dateRange.get(Calendar.DAY_OF_MONTH)
                            1 -> dateRange.get(Calendar.DAY_OF_WEEK)
                            else -> 1
                        }
                        if (recorded) {
                            barSegments.add(TimeSlot(day, shiftM, 0L, Color.argb(255, tagColor.r, tagColor.g, tagColor.b)))
                        }
                    }
                }
                customData.setBitmap(rowBitmap)
                customData.setTime(Companion.formatDuration(context, cursor.getLong(columnIndexEndTime), chartType).toString() + timeSuffix)
                // Share of this row in its "totalTime". For example, 2h of 8h shows 25% and 0.25,
                // and a zero total shows 0.
                if (chartType == 0 || chartType == 3) {
                    var value = 0
                    var value2 = 0f
                    if (currentTime == 0L) {
                        value2 = 0f
                        value = 0
                    } else {
                        value = Math.round((100 * cursor.getLong(columnIndexEndTime)).toDouble() / currentTime).toInt()
                        value2 = (cursor.getLong(columnIndexEndTime).toDouble() / currentTime).toFloat()
                    }
                    customData.setPercentText(value.toString() + "%")
                    customData.setPercentValue(value2)
                }
                var mergedTag: String?
                if (chartType == 2 || chartType == 4 || viewMode == 2) {
                    // Date range label, for example "3/4  9:05 ~ 17:30" on one day, or "3/4
                    // 9:05~3/5 1:00" across days.
                    val setT = DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("startTime"))).toString()
                    val setT2 = if (setT == DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("stopTime"))).toString()) {
                        " ~ "
                    } else {
                        "~" + DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("stopTime"))) + " "
                    }
                    mergedTag = setT + "  " + DateFormat.format("k:mm", cursor.getLong(cursor.getColumnIndex("startTime"))) + setT2 + DateFormat.format("k:mm", cursor.getLong(cursor.getColumnIndex("stopTime")))
                    if (viewMode != 0 && viewMode != 1) {
                        if (viewMode == 2) {
                            customData.setMemo(cursor.getString(cursor.getColumnIndex("memo")))
                        } else {
                            mergedTag = mTag
                        }
                    } else {
                        val tagLabel = if (cursor.getString(cursor.getColumnIndex("mTag")) != null) cursor.getString(cursor.getColumnIndex("mTag")) + " " else " "
                        customData.setMemo(mergedTag)
                        mergedTag = tagLabel
                    }
                } else {
                    mergedTag = mTag
                }
                customData.setName(mergedTag)
                if (viewMode == 0) {
                    if (chartType == 0) {
                        if (displayMode == 0) {
                            customData.backgroundColor = Color.argb(153, tagColor.r, tagColor.g, tagColor.b)
                        } else if (displayMode == 1) {
                            customData.backgroundColor = Color.argb(51, tagColor.r, tagColor.g, tagColor.b)
                            customData.strokeAlpha = tagColor.withAlpha(255)
                        }
                    } else if (chartType == 2 || tagFilter.length > 0) {
                        if (customData.isFaded) {
                            if (displayMode == 0) {
                                customData.textAlpha = tagColor.withAlpha(128)
                            } else if (displayMode == 1) {
                                customData.strokeAlpha = tagColor.withAlpha(255)
                            }
                            customData.backgroundColor = Color.argb(51, tagColor.r, tagColor.g, tagColor.b)
                        } else {
                            if (displayMode == 0) {
                                customData.textAlpha = tagColor.withAlpha(51)
                            } else if (displayMode == 1) {
                                customData.strokeAlpha = tagColor.withAlpha(102)
                            }
                            customData.backgroundColor = Color.argb(26, tagColor.r, tagColor.g, tagColor.b)
                        }
                    }
                    if (mTagName != null) customData.tagLength = mTagName.length
                    else customData.tagLength = 0
                }
                customDataList.add(customData)
                // Only recorded rows count toward the average divisor.
                if (recorded) streak++
                moveToFirst = cursor.moveToNext()
            }
            // In this mode slots are not stacked, so the tallest bar is the longest single slot.
            if (chartType == 2 || chartType == 4) {
                for (l in barSegments.indices) {
                    if (longStreak2 < barSegments[l]!!.duration) longStreak2 = barSegments[l]!!.duration
                }
            }
            if (viewState != 2) {
                val gridPaint = Paint()
                gridPaint.color = Color.rgb(123, 123, 123)
                gridPaint.style = Paint.Style.FILL
                gridPaint.strokeWidth = 1f
                gridPaint.isAntiAlias = true
                gridPaint.textSize = (pieDisplayWidth * 2 / 33).toFloat()
                gridPaint.textAlign = Paint.Align.CENTER

                val paint3 = Paint()
                paint3.textSize = (pieDisplayWidth * 2 / 33).toFloat()
                paint3.textAlign = Paint.Align.RIGHT
                paint3.isAntiAlias = true
                val paint4 = Paint()
                paint4.textSize = (pieDisplayWidth * 2 / 33).toFloat()
                paint4.isAntiAlias = true
                paint4.textAlign = Paint.Align.CENTER
                val test = paint3.fontMetrics
                // Hour step of the vertical axis, chosen from the largest total
                var zoomCoef = 1
                val resultMinutes = maxDuration.toFloat() / 3600000
                if (!(resultMinutes <= 5)) {
                    if (resultMinutes > 5 && resultMinutes <= 20) {
                        zoomCoef = 2
                    } else if (resultMinutes > 20 && resultMinutes <= 50) {
                        zoomCoef = 5
                    } else if (resultMinutes > 50 && resultMinutes <= 100) {
                        zoomCoef = 10
                    } else if (resultMinutes > 100 && resultMinutes <= 200) {
                        zoomCoef = 20
                    } else if (resultMinutes > 200 && resultMinutes <= 500) {
                        zoomCoef = 50
                    } else if (resultMinutes > 500 && resultMinutes <= 1000) {
                        zoomCoef = 100
                    } else if (resultMinutes > 1000) {
                        zoomCoef = 500
                    }
                }
                // Rounds the hour count up to the next multiple of the step, so the top line is
                // always above the data. For example, 37h gives step 5 and 7*5+5 = 40, and exactly
                // 20h gives step 2 and 22.
                val maxTicks = (resultMinutes.toInt() / zoomCoef) * zoomCoef + zoomCoef
                maxDuration = maxTicks * 3600000L
                val oneTickValue = maxTicks.toFloat()
                // Number of hours each of the maxTicks/zoomCoef labelled steps stands for on the
                // left scale. For example, a tallest stack of 9h with maxTicks 40 and step 5 gives
                // ceil(9/8) = 2, so scaledTicks is 16 and the bars are scaled to 16h.
                val maxTicks2 = ceil((longStreak2.toFloat() / 3600000 / (oneTickValue / zoomCoef)).toDouble()).toInt()
                val scaledTicks = maxTicks2 * maxTicks / zoomCoef
                val longestTimestamp = (3600000 * scaledTicks).toLong()
                axisWidth = righthalf.toFloat()
                // Leaves room at the right for the widest right-hand label, which is maxTicks or
                // "0.5".
                axisWidth -= if (1 < zoomCoef) paint3.measureText(maxTicks.toString()) else paint3.measureText("0.5")
                axisWidth -= 0
                // Leaves one line of text height under the bars for the day labels (ascent is
                // negative).
                axisBottom = paint4.ascent() + pieDisplayWidth.toFloat() - paint4.descent()
                if (themeMode == 0) {
                    paint3.color = Color.rgb(0, 0, 0)
                    paint4.color = Color.rgb(0, 0, 0)
                } else {
                    paint3.color = Color.rgb(255, 255, 255)
                    paint4.color = Color.rgb(255, 255, 255)
                }
                dayWidth = when (viewState) {
                    0 -> axisWidth / calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    1 -> axisWidth / 7
                    else -> axisWidth
                }
                val paint5 = Paint()
                var bgColorAlpha = 0
                var decoColorAlpha = 0
                if (themeMode == 0) {
                    bgColorAlpha = Color.argb(225, 0x1a, 0x1a, 0x1a)
                    decoColorAlpha = Color.argb(64, 0, 0, 0)
                } else {
                    bgColorAlpha = Color.argb(225, 0xe1, 0xe1, 0xe1)
                    decoColorAlpha = Color.argb(64, 255, 255, 255)
                }
                bottomImage.setBackgroundColor(bgColorAlpha)
                paint5.color = bgColorAlpha
                // Week shading starts transparent on the 1st and toggles on each Sunday, so whole
                // weeks alternate.
                if (viewState == 0) {
                    // Alternate the shading of each week, switching on Sundays
                    val mutableCal = calendar.clone() as Calendar
                    mutableCal[Calendar.DAY_OF_MONTH] = 1
                    axisCanvas.drawRect(0f, axisBottom, righthalf.toFloat(), pieDisplayWidth.toFloat(), paint5)
                    paint5.color = Color.argb(0, 0, 0, 0)
                    for (l in 1..calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        if (mutableCal[Calendar.DAY_OF_WEEK] == Calendar.SUNDAY) {
                            if (paint5.color == decoColorAlpha) paint5.color = Color.argb(0, 0, 0, 0)
                            else paint5.color = decoColorAlpha
                        }
                        axisCanvas.drawRect(0 + (l - 1) * dayWidth, 0f, 0 + dayWidth * l, axisBottom, paint5)
                        mutableCal.add(Calendar.DAY_OF_MONTH, 1)
                    }
                }
                if (themeMode == 0) {
                    gridPaint.color = Color.rgb(0, 0, 0)
                } else {
                    gridPaint.color = Color.rgb(255, 255, 255)
                }
                val axisColor = Paint()
                axisColor.set(gridPaint)
                axisColor.strokeWidth = 3f
                // maxTicks is 1 only when the data is under an hour at step 1. The axis is then
                // split into sixths.
                if (maxTicks <= 1) {
                    for (l in 0..5) {
                        axisCanvas.drawLine(0f, axisBottom - axisBottom / 6f * l, 0 + axisWidth, axisBottom - axisBottom / 6f * l, gridPaint)
                        axisCanvas.drawLine(0 + axisWidth - axisCanvas.width / 50, axisBottom - axisBottom / 6f * l, 0 + axisWidth, axisBottom - axisBottom / 6f * l, axisColor)
                    }
                } else {
                    for (l in 0..<maxTicks) {
                        if (l % zoomCoef == 0) {
                            axisCanvas.drawLine(0f, axisBottom - axisBottom / oneTickValue * l, 0 + axisWidth, axisBottom - axisBottom / oneTickValue * l, gridPaint)
                            axisCanvas.drawLine(0 + axisWidth - axisCanvas.width / 50, axisBottom - axisBottom / oneTickValue * l, 0 + axisWidth, axisBottom - axisBottom / oneTickValue * l, axisColor)
                        }
                    }
                }
                axisCanvas.drawLine(0 + axisWidth, 0f, 0 + axisWidth, axisBottom, axisColor)
                if (chartType != 2 && chartType != 4) {
                    for (k in barColumns.indices) {
                        layoutBars(axisBottom, longestTimestamp, dayWidth, barColumns[k])
                    }
                    axisCanvas.drawLine(0f, axisBottom, 0 + axisWidth, axisBottom, axisColor)
                    paint2.style = Paint.Style.FILL
                    for (k in barColumns.size - 1 downTo 0) {
                        // Each column takes the colour of its first slot. Columns are drawn from
                        // last row to first, so the first row's bars are painted last.
                        paint2.color = barColumns[k][0]!!.color
                        drawGraph(righthalf, axisWidth, 0f, axisBottom, maxDuration, dayWidth, barColumns[k], paint2, 0, axisCanvas)
                    }
                } else {
                    try {
                        layoutBars(axisBottom, longestTimestamp, dayWidth, barSegments)
                        if (viewState == 0) {
                            daysInRange = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        }
                        val actual = barSegments.size
                        if (cursor.count > 0) {
                            // Add empty slots for days without any entry
                            for (l in 0..daysInRange + 1) {
                                var found = false
                                for (k in 0..<actual) {
                                    if (barSegments[k]!!.day == l) {
                                        found = true
                                        break
                                    }
                                }
                                if (!found) {
                                    if (viewMode == 0) {
                                        barSegments.add(TimeSlot(l, 0L, 0L, Color.rgb(123, 123, 123)))
                                    } else {
                                        barSegments.add(TimeSlot(l, 0L, 0L, paint2.color))
                                    }
                                }
                            }
                        }
                        axisCanvas.drawLine(0f, axisBottom, 0 + axisWidth, axisBottom, axisColor)
                        paint2.color = barSegments[0]!!.color
                        drawGraph(righthalf, axisWidth, 0f, axisBottom, maxDuration, dayWidth, barSegments, paint2, 0, axisCanvas)
                    } catch (_: Exception) {
                    }
                }
                paint4.textAlign = Paint.Align.LEFT
                if (themeMode == 0) {
                    gridPaint.color = Color.rgb(255, 255, 255)
                } else {
                    gridPaint.color = Color.rgb(0, 0, 0)
                }
                // A blurred copy in the opposite theme colour is drawn first, and the sharp paint4
                // text goes on top of it, giving the left labels a halo against the bars.
                gridPaint.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL)
                paint3.color = Color.rgb(123, 123, 123)
                for (i in 1..<maxTicks) {
                    if (i % zoomCoef == 0) {
                        gridPaint.textAlign = Paint.Align.LEFT
                        gridPaint.typeface = Typeface.DEFAULT
                        paint3.typeface = Typeface.DEFAULT
                        // Left labels use the bar scale (i/zoomCoef steps of maxTicks2 hours
                        // each), while the bold right labels at the same height show i itself.
                        var middleTick: String = (i * maxTicks2 / zoomCoef).toString()
                        // Only the topmost labelled line gets the "h" unit, because no further
                        // step fits below maxTicks.
                        if (maxTicks <= i + zoomCoef) middleTick += "h"
                        axisCanvas.drawText(middleTick, 0f, axisBottom - axisBottom / oneTickValue * i, gridPaint)
                        axisCanvas.drawText(middleTick, 0f, axisBottom - axisBottom / oneTickValue * i, paint4)
                        gridPaint.textAlign = Paint.Align.RIGHT
                        gridPaint.typeface = Typeface.DEFAULT_BOLD
                        paint3.typeface = Typeface.DEFAULT_BOLD
                        axisCanvas.drawText(i.toString(), righthalf.toFloat(), axisBottom - axisBottom / oneTickValue * i - (test.ascent + test.descent) / 2, paint3)
                    }
                }
                // Baseline at -(ascent+descent) puts the glyphs just inside the top edge.
                axisCanvas.drawText("h", righthalf.toFloat(), -(test.ascent + test.descent), paint3)
                paint3.typeface = Typeface.DEFAULT
                if (scaledTicks <= 1) {
                    gridPaint.textAlign = Paint.Align.LEFT
                    gridPaint.typeface = Typeface.DEFAULT
                    axisCanvas.drawText("0.5", 0f, axisBottom - axisBottom / oneTickValue / 2, gridPaint)
                    axisCanvas.drawText("0.5", 0f, axisBottom - axisBottom / oneTickValue / 2, paint4)
                    axisCanvas.drawText("1h", 0f, -(test.ascent + test.descent), gridPaint)
                    axisCanvas.drawText("1h", 0f, -(test.ascent + test.descent), paint4)
                }
                paint3.typeface = Typeface.DEFAULT_BOLD
                if (maxTicks <= 1) {
                    axisCanvas.drawText("0.5", righthalf.toFloat(), axisBottom - axisBottom / oneTickValue / 2, paint3)
                    axisCanvas.drawText("1h", righthalf.toFloat(), -(test.ascent + test.descent), paint3)
                }
                paint3.textAlign = Paint.Align.CENTER
                // Labels and ticks every fifth day, centred in that day's column.
                if (viewState == 0) {
                    paint3.typeface = Typeface.DEFAULT
                    var l = 5
                    while (l <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        axisCanvas.drawText(l.toString(), dayWidth * l + 0 - dayWidth / 2, pieDisplayWidth.toFloat() - paint3.descent(), paint3)
                        axisCanvas.drawLine(dayWidth * l + 0 - dayWidth / 2, axisBottom - axisCanvas.height / 50, dayWidth * l + 0 - dayWidth / 2, axisBottom, axisColor)
                        l += 5
                    }
                } else if (viewState == 1) {
                    val paint6 = Paint()
                    // j runs 1..7 like the DAY_OF_WEEK values used for the slots. The first label
                    // is drawn in opaque red.
                    for (j in 1..<8) {
                        paint6.set(paint3)
                        if (j == 1) {
                            paint6.color = -0x10000
                        }
                        axisCanvas.drawText(getWeekdayName(j).toString(), dayWidth * j + 0 - dayWidth / 2, pieDisplayWidth.toFloat() - paint3.descent(), paint6)
                        axisCanvas.drawLine(dayWidth * j + 0 - dayWidth / 2, axisBottom - axisCanvas.height / 50, dayWidth * j + 0 - dayWidth / 2, axisBottom, axisColor)
                    }
                }
            }
            if (chartType == 2 && viewState == 2) {
                var h = 0
                var bright = 0f
                if (themeMode == 0 && filterIndex == 1) {
                    h = 35
                    bright = 0.25f
                } else {
                    h = 20
                    bright = 0.5f
                }
                var j = 0
                val shadowPaint = Paint()
                shadowPaint.isAntiAlias = true
                while (h > 0) {
                    if (themeMode == 0) shadowPaint.color = colorWithAlpha("0,0,0", 0, true)
                    else shadowPaint.color = colorWithAlpha("102,102,102", h, true)
                    // Overlapping arcs of growing sweep build a fade from the day-start angle (15°
                    // per hour from the top). 20 arcs at 0.5° reach 9.5°, and 35 arcs at 0.25°
                    // reach 8.5°.
                    canvas.drawArc(pieBounds, (hourOffset * 15.0f - 90.0f), (j * bright), true, shadowPaint)
                    j++
                    h--
                }
            }
            // In chartType 2 and 4 the total is the sum of the clipped lengths, not the database
            // total.
            if (chartType == 2 || chartType == 4) currentTime = shift
            if ((tagFilter.length > 0 && chartType == 2) || chartType == 2 || chartType == 4) {
                // Average per recorded row when averageMode is 0. For example, 6h over 3 recorded
                // rows shows 2h. The streak check avoids dividing by zero when nothing was
                // recorded.
                summaryText = if (averageMode == 0 && streak != 0) {
                    Companion.formatDuration(context, currentTime / streak, chartType)
                } else {
                    Companion.formatDuration(context, currentTime, chartType)
                }
            }
            val centralCirclePaint = Paint()
            centralCirclePaint.style = Paint.Style.FILL
            centralCirclePaint.isAntiAlias = true
            if (themeMode == 0) centralCirclePaint.color = Color.rgb(0x1a, 0x1a, 0x1a)
            else centralCirclePaint.color = Color.rgb(0xe1, 0xe1, 0xe1)
            // The inner disc has a radius of 0.4 of the dial size against the dial's 0.5, turning
            // the pie into a ring 10% of the dial size thick.
            canvas.drawArc(RectF(righthalf / 2 - path2 / 2.5f, pieDisplayWidth / 2 - path2 / 2.5f, righthalf / 2 + path2 / 2.5f, pieDisplayWidth / 2 + path2 / 2.5f), 0f, 360f, true, centralCirclePaint)
            if (chartType == 2 || chartType == 4) {
                // Hour ticks and labels around the 24-hour dial
                val tickPaint = Paint()
                tickPaint.isAntiAlias = true
                tickPaint.color = Color.GRAY
                var i = 0
                // 25 ticks 15° apart, starting at the top for hour 0, so i = 24 redraws the first
                // one. Every third hour is 2px wide, and width 0 is a hairline.
                while (i < 25) {
                    val rad = Math.toRadians((i * 15 - 90).toDouble())
                    if (i % 3 == 0) {
                        tickPaint.strokeWidth = 2f
                    } else {
                        tickPaint.strokeWidth = 0f
                    }
                    canvas.drawLine(
                        ((righthalf + path2 * cos(rad)) / 2).toFloat(), ((chartHeight + path2 * sin(rad)) / 2).toFloat(),
                        ((righthalf + path2 * 0.95 * cos(rad)) / 2).toFloat(), ((chartHeight + path2 * 0.95 * sin(rad)) / 2).toFloat(), tickPaint
                    )
                    i++
                }
                val circleLabelPaint = Paint()
                circleLabelPaint.reset()
                circleLabelPaint.color = Color.GRAY
                circleLabelPaint.isAntiAlias = true
                // Label size equals the margin between the dial and the bitmap edge. For example,
                // height 600 and dial 525 give 37.5px.
                val labelSize = (pieDisplayWidth - path2) / 2
                circleLabelPaint.textSize = labelSize
                circleLabelPaint.textAlign = Paint.Align.CENTER
                val threeMetrics = circleLabelPaint.fontMetrics

                // Labels sit at every third hour. The padding spaces push the centred text
                // outward, away from the dial.
                canvas.drawText("0", (righthalf / 2).toFloat(), labelSize - 2, circleLabelPaint)
                canvas.drawText("   3", ((righthalf + path2 * cos(Math.toRadians(-45.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(-45.0))) / 2).toFloat(), circleLabelPaint)
                canvas.drawText("   6", (righthalf + path2) / 2, pieDisplayWidth / 2f - (threeMetrics.ascent + threeMetrics.descent) / 2, circleLabelPaint)
                canvas.drawText("   9", ((righthalf + path2 * cos(Math.toRadians(45.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(45.0))) / 2).toFloat() + labelSize, circleLabelPaint)
                canvas.drawText("12", (righthalf / 2).toFloat(), pieDisplayWidth.toFloat(), circleLabelPaint)
                canvas.drawText("15   ", ((righthalf + path2 * cos(Math.toRadians(135.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(135.0))) / 2).toFloat() + labelSize, circleLabelPaint)
                canvas.drawText("18     ", (righthalf - path2) / 2, pieDisplayWidth / 2f - (threeMetrics.ascent + threeMetrics.descent) / 2, circleLabelPaint)
                canvas.drawText("21   ", ((righthalf + path2 * cos(Math.toRadians(225.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(225.0))) / 2).toFloat(), circleLabelPaint)
            }
            chartImage.setImageBitmap(BitmapDrawable(resources, bitmap).bitmap)
            bottomImage.setImageBitmap(BitmapDrawable(resources, cachedBitmap2).bitmap)
            bitmapB = Bitmap.createBitmap(chartWidth, pieDisplayWidth, Bitmap.Config.ARGB_8888)
            val bitmapDrawableB = BitmapDrawable(resources, bitmapB)
            calendarCanvas = Canvas(bitmapB)

            val bgPaint = Paint()
            val zebraPaint = Paint()
            val textPaint3 = Paint()
            textPaint3.color = Color.argb(255, 0x99, 0x99, 0x99)

            textPaint3.textSize = (pieDisplayWidth * 2 / 33).toFloat()
            textPaint3.isAntiAlias = true
            textPaint3.textAlign = Paint.Align.CENTER

            if (themeMode == 0) {
                calendarCanvas.drawColor(Color.argb(255, 0, 0, 0))
            } else {
                calendarCanvas.drawColor(Color.WHITE)
            }

            // Grid height leaves one line of text at the bottom for the hour labels.
            val rectHeight = textPaint3.ascent() + pieDisplayWidth.toFloat()
            zebraPaint.color = Color.argb(0x60, 127, 127, 127)

            zebraPaint.strokeWidth = 0f

            var i = 0

            // Runs exactly 24 times, once per hour column. On the last column (i = 23) it also
            // builds the month overview and the list adapter, then breaks, so that block runs once
            // and the cursor is closed only there.
            while (true) {
                if (i % 2 == 0) {
                    bgPaint.color = Color.argb(0x00, 0, 0, 0)
                } else {
                    bgPaint.color = Color.argb(0x18, 127, 127, 127)
                }

                calendarCanvas.drawRect((chartWidth * i / 24).toFloat(), 0f, (chartWidth * (i + 1) / 24).toFloat(), rectHeight, bgPaint)

                bgPaint.color = Color.argb(0xff, 0xe1, 0xe1, 0xe1)
                bgPaint.strokeWidth = 1f

                // Hour labels every three hours, without 0, which would clip at the left edge.
                if (i % 3 == 0) {
                    if (i != 0) {
                        calendarCanvas.drawText(i.toString(), chartWidth * i / 24.0f, pieDisplayWidth - textPaint3.descent() / 2, textPaint3)
                    }

                    calendarCanvas.drawLine((chartWidth * i / 24).toFloat(), 0f, (chartWidth * i / 24).toFloat(), rectHeight, zebraPaint)
                }

                if (i + 1 >= 24) {
                    // Month overview: one row per day, one column per hour
                    val calendar2 = calendar.clone() as GregorianCalendar
                    truncateCalendar(calendar2)
                    calendar2.getActualMinimum(Calendar.DAY_OF_MONTH)
                    monthStart = calendar2.timeInMillis
                    calendar2.add(Calendar.MONTH, 1)
                    downTime = calendar2.timeInMillis
                    // Finished entries that overlap [monthStart, downTime) and stopped before now,
                    // oldest first. Only Long values are concatenated into the SQL.
                    val sql = ("select color,startTime,stopTime,mTagNum, Tag, timeMemoDB._ID as id from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and startTime<"
                            + downTime + " and " + monthStart + "<stopTime and stopTime<" + System.currentTimeMillis()
                            + " order by startTime asc ")
                    val monthCursor = sdb.rawQuery(sql, null)
                    val startIndex = monthCursor.getColumnIndex("startTime")
                    val stopIndex = monthCursor.getColumnIndex("stopTime")
                    var start = 1
                    val selectCal = Calendar.getInstance()
                    selectCal.timeInMillis = optPieStart
                    // start is the day of month of optPieStart while that lies before calendar2,
                    // one month after monthStart.
                    if (calendar2.compareTo(selectCal) > 0) {
                        start = selectCal.get(Calendar.DAY_OF_MONTH)
                    } else {
                        start = calendar2.get(Calendar.DAY_OF_MONTH)
                    }
                    selectCal.timeInMillis = optPieEnd
                    selectCal.add(Calendar.DAY_OF_MONTH, -1)
                    var hasRow = monthCursor.moveToFirst()
                    while (hasRow) {
                        // Row index in whole days from monthStart. Long division truncates toward
                        // zero, so a start less than a day before monthStart still maps to row 0.
                        val setSttCal = monthCursor.getLong(startIndex) - monthStart
                        val setStToCal = (setSttCal / DateUtils.DAY_IN_MILLIS).toInt()
                        val setSpToCal = ((monthCursor.getLong(stopIndex) - monthStart) / DateUtils.DAY_IN_MILLIS).toInt()
                        val dbColor = monthCursor.getString(monthCursor.getColumnIndex("color"))
                        val setTagColor = RgbColor(dbColor)
                        bgPaint.color = Color.argb(102, 127, 127, 127)
                        // Only month entries whose id appeared in the main query's "ids" get their
                        // tag colour. They are dimmed when the active filter cut them, and all
                        // others stay translucent grey.
                        for (indexElem in tagId) {
                            if (monthCursor.getInt(monthCursor.getColumnIndex("id")) != indexElem) continue
                            if (filterIndex == 1) {
                                if (optPieEnd < monthCursor.getLong(stopIndex) && monthCursor.getLong(startIndex) < optPieEnd && monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) < DateUtils.DAY_IN_MILLIS)
                                    bgPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                                else
                                    bgPaint.color = Color.argb(204, setTagColor.r, setTagColor.g, setTagColor.b)
                            }
                            if (filterIndex == 2) {
                                if (monthCursor.getLong(startIndex) < optPieStart && optPieStart < monthCursor.getLong(stopIndex) && monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) < DateUtils.DAY_IN_MILLIS)
                                    bgPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                                else
                                    bgPaint.color = Color.argb(204, setTagColor.r, setTagColor.g, setTagColor.b)
                            }
                            break
                        }
                        // A same-day entry is one bar in its row. x is the fraction of the day
                        // times the width, so 09:00 spans from 0.375 of the width.
                        if (monthCursor.getLong(startIndex) < downTime && setStToCal == setSpToCal)
                            calendarCanvas.drawRect(
                                ((monthCursor.getLong(startIndex) - monthStart) / 8.64E07f - setStToCal.toFloat()) * chartWidth, setStToCal.toFloat() * rectHeight / 31,
                                ((monthCursor.getLong(stopIndex) - monthStart) / 8.64E07f - setSpToCal.toFloat()) * chartWidth, (setStToCal + 1) * rectHeight / 31, bgPaint
                            )
                        else if (setStToCal != setSpToCal) {
                            val startMarkPaint = Paint()
                            startMarkPaint.color = bgPaint.color

                            if (setStToCal < start && DateUtils.DAY_IN_MILLIS < monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) && monthCursor.getLong(startIndex) < optPieStart) {
                                startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                            }

                            calendarCanvas.drawRect(
                                ((monthCursor.getLong(startIndex) - monthStart) / 8.64E07f - setStToCal.toFloat()) * chartWidth, setStToCal.toFloat() * rectHeight / 31,
                                chartWidth.toFloat(), (setStToCal + 1) * rectHeight / 31, startMarkPaint
                            )

                            selectCal.timeInMillis = monthCursor.getLong(startIndex)

                            // When the entry starts before monthStart, the day stepping below
                            // starts one day later.
                            if (monthCursor.getLong(startIndex) < monthStart) {
                                selectCal.add(Calendar.DAY_OF_MONTH, 1)
                            }

                            for (indexInner in 1..<setSpToCal - setStToCal) {
                                startMarkPaint.color = bgPaint.color

                                selectCal.add(Calendar.DAY_OF_MONTH, 1)
                                // Middle rows falling outside [optPieStart, optPieEnd) are dimmed.
                                if (optPieStart >= selectCal.timeInMillis || selectCal.timeInMillis >= optPieEnd)
                                    startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)

                                val dayRow = setStToCal + indexInner
                                // Rows past the month's last day are not drawn, although the row
                                // height always divides by 31.
                                if (dayRow + 1 <= calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                    calendarCanvas.drawRect(0f, dayRow * rectHeight / 31, chartWidth.toFloat(), (dayRow + 1) * rectHeight / 31, startMarkPaint)
                                }
                            }

                            startMarkPaint.color = bgPaint.color
                            if (optPieEnd < monthCursor.getLong(stopIndex)
                                && (monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) >= DateUtils.DAY_IN_MILLIS
                                        || monthCursor.getLong(startIndex) >= optPieEnd)
                            )
                                startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)

                            if (setSpToCal < calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                calendarCanvas.drawRect(
                                    0f, setSpToCal * rectHeight / 31,
                                    ((monthCursor.getLong(stopIndex) - monthStart) / 8.64E07f - setSpToCal) * chartWidth,
                                    (setSpToCal + 1) * rectHeight / 31, startMarkPaint
                                )
                            }
                        }
                        hasRow = monthCursor.moveToNext()
                    }
                    monthCursor.close()
                    if (viewState == 2) {
                        textPaint3.reset()
                        textPaint3.color = Color.argb(0xff, 0x99, 0x99, 0x99)
                        textPaint3.textSize = (pieDisplayWidth * 2 / 33).toFloat()
                        textPaint3.typeface = Typeface.DEFAULT_BOLD
                        textPaint3.isAntiAlias = true
                        var calInt = 0
                        while (true) {
                            zebraPaint.color = Color.argb(0xff, 0x7f, 0x7f, 0x7f)
                            zebraPaint.strokeWidth = 0f
                            axisCanvas.drawLine(0f, calInt * rectHeight / 31, chartWidth.toFloat(), calInt * rectHeight / 31, zebraPaint)
                            if (calInt % 5 == 0) {
                                zebraPaint.strokeWidth = 1f
                                axisCanvas.drawLine(0f, calInt * rectHeight / 31, chartWidth.toFloat(), calInt * rectHeight / 31, zebraPaint)
                                textPaint3.textAlign = Paint.Align.RIGHT
                                axisCanvas.drawText(calInt.toString(), righthalf.toFloat(), calInt * rectHeight / 31, textPaint3)
                                textPaint3.textAlign = Paint.Align.LEFT
                            }
                            calInt++
                            if (calInt >= 31) break
                        }
                    }
                    // Negative offsets wrap into 0..23, so -3 marks hour 21, at 21/24 of the
                    // width.
                    var offset = hourOffset.toInt()
                    if (offset < 0) {
                        offset += 24
                        offset = offset.toByte().toInt()
                    }
                    zebraPaint.color = Color.argb(0x60, 255, 255, 255)
                    calendarCanvas.drawLine((offset * chartWidth / 24).toFloat(), 0f, (offset * chartWidth / 24).toFloat(), rectHeight, zebraPaint)
                    Main.applyBackground(contentLayout, bitmapDrawableB)
                    // List row size is 15sp in pixels, plus 10 in viewMode 0, or chartHeight/25
                    // for chartType 2 and 4.
                    var richMode = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15.0f, resources.displayMetrics).toInt()
                    var value = 0
                    if (viewMode == 0) {
                        richMode += 10
                        value = 1
                    } else {
                        value = 0
                    }
                    val isDate: Boolean
                    if (chartType != 2 && chartType != 4) {
                        isDate = true
                    } else {
                        richMode = chartHeight / 25
                        isDate = false
                        value = 1
                    }
                    if (value != 0) {
                        if (themeMode == 0) {
                            listView.setBackgroundColor(Color.argb(255, 0, 0, 0))
                        } else {
                            listView.setBackgroundColor(Color.argb(255, 255, 255, 255))
                        }
                    } else {
                        listView.setBackgroundColor(Color.argb(0, 0, 0, 0))
                    }
                    val adm = MemoListAdapter(this, 0, customDataList, contentLayout2.width, richMode, isDate, viewMode)
                    listView.adapter = adm
                    cursor.close()
                    break
                }
                i++
            }
        }
        sdb.close()
    }

    companion object {
        /**
         * Shared by every instance. themeMode 0 selects the dark palette.
         */
        private var themeMode = 0
        private var displayMode = 0
    }

}
