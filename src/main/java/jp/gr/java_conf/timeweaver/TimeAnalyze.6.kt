package jp.gr.java_conf.timeweaver

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.text.format.DateFormat
import android.view.GestureDetector
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener
{
    private var currentQuery: String? = null

    private var extraWhere: String? = null
    private var frameLayout: FrameLayout? = null

    private var actionBarPosition = 0

    private var caseMode = 2

    // Date filter bounds for analysis queries
    private var rangeStart = 0L
    private var rangeEnd = 0L
    private var dayStartMillis = 0L
    private var dayEndMillis = 0L

    private var viewMode = 0

    // 3 = tag summary query, 4 = time-log query
    private var chartType = 0

    private var barStyle = 0

    private var averageMode = 0

    private var dayCount = 0

    private var currentHour = 0

    private var bottomImage2: ImageView? = null

    private var contentLayout2: LinearLayout? = null

    private var cachedBitmap2: Bitmap? = null

    private var tagFilter: String? = ""

    private var pieBounds: RectF? = null

    private var chartHeight = 0

    inner class TimeSlot(
        val color: Int,
        val startTime: Long,
        val stopTime: Long,
        val index: Int
    )

    private var hourOffset: Byte = 0

    private var startLabel: String? = null

    fun createBarDrawable(
        label: String?,
        startMillis: Long,
        endMillis: Long,
        clampStart: Long,
        clampEnd: Long,
        dimmed: Boolean,
        graf: Canvas,
        arcBounds: RectF?,
        drawMode: Int
    ): BitmapDrawable {
        var w = contentLayout2!!.width
        var barHeight = chartHeight / 5
        val startHour = DateFormat.format("k", startMillis).toString().toInt()
        val endHour = DateFormat.format("k", endMillis).toString().toInt()
        val startMinute = DateFormat.format("m", startMillis).toString().toInt()
        val endMinute = DateFormat.format("m", endMillis).toString().toInt()
        val startSecond = DateFormat.format("s", startMillis).toString().toInt()
        val endSecond = DateFormat.format("s", endMillis).toString().toInt()
        val startOfDay = startHour * 3600 + startMinute * 60 + startSecond
        var startX = (w * startOfDay / 86400).toFloat()
        val endOfDay = endHour * 3600 + endMinute * 60 + endSecond
        var endX = (w * endOfDay / 86400).toFloat()
        var startAngle = (startOfDay / 240.0).toFloat()
        val duration = endMillis - startMillis
        var sweepAngle = duration / 86400000f * 360
        val barPaint = Paint()
        barPaint.style = Paint.Style.FILL
        barPaint.strokeWidth = 0f
        barPaint.isAntiAlias = true
        val bgPaint = Paint()
        if (themeMode == 0) {
            bgPaint.color = Color.BLACK
        } else {
            bgPaint.color = Color.WHITE
        }
        if (w == 0) {
            w = 1
        }
        if (barHeight == 0) {
            barHeight = 1
        }
        val barBitmap = Bitmap.createBitmap(w, barHeight, Bitmap.Config.ARGB_8888)
        val barCanvas = Canvas(barBitmap)
        var alpha = when (viewMode) {
            0 -> 70 + 109
            1 -> (70 + 32).toInt()
            2, 3 -> (70 + 6).toInt()
            else -> 0
        }
        try {
            barPaint.color = colorWithAlpha(label, alpha, dimmed)
        } catch (e: IllegalArgumentException) {
            barPaint.color = Color.LTGRAY
        }
        var hourOffset = hourOffset
        if (hourOffset < 0) hourOffset = (hourOffset.toInt() + 24).toByte()

        val crossesDay = 24 * 60 * 60 * 1000L < duration

        // Part of the entry that lies before the range start / after the range end
        var fromPreviousDay = false
        var intoNextDay = false
        // Entry covers the whole dial
        var fullCircle = false
        var barStart = startMillis
        var barEnd = endMillis

        if (chartType == 2) {
            if (duration > 24 * 60 * 60 * 1000L) {
                alpha /= 2
            }
            if (DateFormat.format(dateFormat, startMillis).toString()
                    .compareTo(DateFormat.format(dateFormat, endMillis).toString()) == 0
            ) {
                if (endX - startX < 1) {
                    endX = startX + 1
                }
                barCanvas.drawRect(startX, barHeight * 0.8f, endX, barHeight.toFloat(), barPaint)
            } else {
                // Bar part on the first day
                if (duration > 24 * 60 * 60 * 1000L && startMillis < clampStart) {
                    startX = (hourOffset * 3600 * w / 86400).toFloat()
                    if (DateFormat.format(dateFormat, clampStart).toString()
                            .compareTo(DateFormat.format(dateFormat, endMillis).toString()) != 0
                    ) {
                        endX = if (this.hourOffset.toInt() == 0) startX else w.toFloat()
                    }
                    fromPreviousDay = true
                } else if (duration > 24 * 60 * 60 * 1000L && clampStart < startMillis) {
                    if (DateFormat.format(dateFormat, clampEnd).toString()
                            .compareTo(DateFormat.format(dateFormat, startMillis).toString()) == 0
                    ) {
                        startX = 0F
                        endX = 0F
                    } else {
                        endX = if (this.hourOffset.toInt() == 0) startX else w.toFloat()
                    }
                } else {
                    startX = 0F
                }
                barPaint.color = colorWithAlpha(label, alpha, dimmed)
                barCanvas.drawRect(
                    startX,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
                if (dayEndMillis == 0L) {
                    dayEndMillis = rangeEnd
                }
                var startX2 = (w * startOfDay / 86400).toFloat()
                endX = (w * endOfDay / 86400).toFloat()

                // Draw the bars on the second day as well
                if (duration > 24 * 60 * 60 * 1000L && clampEnd < endMillis) {
                    val hourSeconds = (if (this.hourOffset.toInt() == 0) 24 else hourOffset.toInt()) * 3600
                    endX = (hourSeconds * w / 86400).toFloat()
                    if (DateFormat.format(dateFormat, clampEnd).toString()
                            .compareTo(DateFormat.format(dateFormat, startMillis).toString()) != 0
                    ) {
                        startX2 = if (this.hourOffset.toInt() == 0) startX else 0f
                    }
                } else if (duration > 24 * 60 * 60 * 1000L && endMillis < clampEnd) {
                    if (DateFormat.format(dateFormat, clampEnd).toString()
                            .compareTo(DateFormat.format(dateFormat, startMillis).toString()) != 0
                    ) {
                        if (DateFormat.format(dateFormat, clampStart).toString()
                                .compareTo(DateFormat.format(dateFormat, endMillis).toString()) == 0
                        ) {
                            endX = 0f
                        }
                        startX2 = 0f
                    }
                } else {
                    endX = w.toFloat()
                }
                barPaint.color = colorWithAlpha(label, alpha, dimmed)
                barCanvas.drawRect(
                    startX2,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
                barPaint.color = colorWithAlpha(label, alpha, dimmed)
            }

            // Calculate overflow from the previous day.
            if (startMillis < clampStart) {
                sweepAngle = ((endMillis - clampStart) / 86400000f * 360)
                startAngle = (hourOffset * 3600 / 240.0).toFloat()
                fromPreviousDay = true
            }

            // Calculate overflow into the next day.
            if (clampEnd < endMillis) {
                val endAngle = hourOffset * 3600 / 240f
                sweepAngle = endAngle - startAngle
                if (endAngle < startAngle) {
                    sweepAngle = 360 - startAngle + endAngle
                }
                if (sweepAngle == 0f && duration > 24 * 60 * 60 * 1000L) {
                    sweepAngle = 360f
                }
                intoNextDay = true
            }
        } else if (chartType == 4) {
            // Calculate overflow from the previous day.
            if (duration > 24 * 60 * 60 * 1000L && startMillis < clampStart) {
                val hourSeconds = hourOffset * 3600
                startX = w.toFloat() * hourSeconds / 86400
                startAngle = (hourSeconds / 240.0).toFloat()
                sweepAngle = ((endMillis - clampStart) / 86400000f * 360)
                barStart = clampStart
                fromPreviousDay = true
            }

            // Calculate overflow into the next day.
            if (clampEnd < barEnd && barEnd - barStart > 24 * 60 * 60 * 1000L) {
                // Calculate the arc angle for the part that lies inside the range.
                sweepAngle = ((clampEnd - barStart) / 86400000f * 360)
                val hourSeconds = (if (this.hourOffset.toInt() == 0) 24 else hourOffset.toInt()) * 3600
                endX = w.toFloat() * hourSeconds / 86400
                barEnd = clampEnd
                intoNextDay = true
            }

            // Spans longer than a day wrap around the dial
            if (barEnd - barStart > 24 * 60 * 60 * 1000L && 360f < sweepAngle) {
                sweepAngle %= 360f
                fullCircle = true
            }
            if (DateFormat.format(dateFormat, barStart).toString()
                    .compareTo(DateFormat.format(dateFormat, barEnd).toString()) == 0
                && endX - startX < 1
            ) {
                endX = startX + 1
            }
            if (startX < endX) {
                barCanvas.drawRect(
                    startX,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
            } else {
                barCanvas.drawRect(
                    0f,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
                barCanvas.drawRect(
                    startX,
                    barHeight.toFloat() * 0.8f,
                    w.toFloat(),
                    barHeight.toFloat(),
                    barPaint
                )
            }
        }

        if (fullCircle) { // Draw the full circle if the time is 24 hours or more
            barCanvas.drawRect(
                0f,
                barHeight.toFloat() * 0.8f,
                w.toFloat(),
                barHeight.toFloat(),
                barPaint
            )
            if (drawMode == 1) {
                graf.drawArc(arcBounds!!, startAngle - 90, 360f, true, bgPaint)
            }
            graf.drawArc(arcBounds!!, startAngle - 90, 360f, true, barPaint)
            if (drawMode == 1) graf.drawArc(pieBounds!!, startAngle - 90, 360f, true, bgPaint)
        }
        val barSpan = barEnd - barStart
        if (barSpan < 24 * 60 * 60 * 1000L && chartType == 2 && drawMode == 1) {
            val shadowPaint = Paint()
            shadowPaint.setColor(Color.argb(127, 0, 0, 0))
            val mBlur = BlurMaskFilter(
                (w / 50).toFloat(),
                BlurMaskFilter.Blur.NORMAL
            )
            shadowPaint.setMaskFilter(mBlur)
            if (clampEnd < barEnd) {
                graf.drawArc(
                    arcBounds!!,
                    startAngle - 90 + sweepAngle,
                    (barEnd - clampEnd) / 86400000f * 360,
                    true,
                    shadowPaint
                )
                graf.drawArc(
                    arcBounds,
                    startAngle - 90 + sweepAngle,
                    (barEnd - clampEnd) / 86400000f * 360,
                    true,
                    bgPaint
                )
                barPaint.color = colorWithAlpha(label, alpha, dimmed)
                graf.drawArc(
                    arcBounds,
                    startAngle - 90 + sweepAngle,
                    (barEnd - clampEnd) / 86400000f * 360,
                    true,
                    barPaint
                )
                barPaint.color = colorWithAlpha(label, alpha, dimmed)
            }
            intoNextDay = false
        }
        if (sweepAngle < .1 && clampStart < barStart) {
            sweepAngle = .1f
        }
        if (drawMode == 1 && !fullCircle) {
            graf.drawArc(arcBounds!!, startAngle - 90, sweepAngle, true, bgPaint)
        }
        graf.drawArc(arcBounds!!, startAngle - 90, sweepAngle, true, barPaint)
        if (drawMode == 1) graf.drawArc(pieBounds!!, startAngle - 90, sweepAngle, true, bgPaint)

        if (fromPreviousDay) {
            // Draw overflow from the previous day as a fading wedge
            if (drawMode == 1) graf.drawArc(
                arcBounds,
                hourOffset * 15f - 90,
                0 * .5f,
                true,
                bgPaint
            )
            run {
                var i: Float
                var i2 = 0
                var fade = alpha
                do {
                    if (themeMode == 0) {
                        barPaint.color = colorWithAlpha("0,0,0", fade / 2, dimmed)
                    } else {
                        barPaint.color = colorWithAlpha(label, fade / 2, dimmed)
                    }
                    i = hourOffset * 15f - 90
                    graf.drawArc(arcBounds, i, i2 * .5f, true, barPaint)
                    if (crossesDay) {
                        barCanvas.drawRect(
                            startX,
                            barHeight.toFloat() * 0.8f,
                            startX + w / 30 * i2 / 15,
                            barHeight.toFloat(),
                            barPaint
                        )
                    }
                    i2++
                    fade -= alpha / 15
                } while (0 < fade)
                if (drawMode == 1) {
                    graf.drawArc(pieBounds!!, i, i2 * .5f, true, bgPaint)
                }
            }
            barPaint.color = colorWithAlpha(label, alpha, dimmed)
        }
        if (intoNextDay) {
            // Draw overflow into the next day as a fading wedge
            if (drawMode == 1) graf.drawArc(
                arcBounds,
                hourOffset * 15f - 90,
                0 * -.25f,
                true,
                bgPaint
            )
            run {
                var i: Float
                var i2 = 0
                var fade = alpha
                do {
                    if (themeMode == 0) {
                        barPaint.color = colorWithAlpha(
                            label,
                            fade / 2,
                            dimmed
                        )
                    } else {
                        barPaint.color = colorWithAlpha(
                            "255,255,255",
                            fade / 3,
                            dimmed
                        )
                    }
                    if (crossesDay) {
                        barCanvas.drawRect(
                            endX - w / 30 * i2 / 15,
                            barHeight * 0.8f,
                            endX,
                            barHeight.toFloat(),
                            barPaint
                        )
                    }
                    i = hourOffset * 15f - 90
                    graf.drawArc(arcBounds, i, i2 * -.25f, true, barPaint)
                    i2++
                    fade -= alpha / 15
                } while (0 < fade)
                if (drawMode == 1) {
                    graf.drawArc(pieBounds!!, i, -.25f * i2, true, bgPaint)
                }
            }
        }
        if (barSpan < 24 * 60 * 60 * 1000L && chartType == 2 && drawMode == 1) {
            // Shadow on the inner pie for the part before the selected day
            val shadowPaint = Paint()
            shadowPaint.setColor(Color.argb(127, 0, 0, 0))
            val mBlur = BlurMaskFilter(
                (w / 50).toFloat(),
                BlurMaskFilter.Blur.NORMAL
            )
            shadowPaint.setMaskFilter(mBlur)
            if (barStart < applyTimeOffset(dayStartMillis)) {
                graf.drawArc(
                    pieBounds!!,
                    startAngle - 90,
                    (applyTimeOffset(dayStartMillis) - barStart) / 86400000f * 360,
                    true,
                    shadowPaint
                )
                graf.drawArc(pieBounds!!, 0f, 360f, true, bgPaint)
            }
        }

        //時刻の縦線
        for (i in 0..24) {
            barPaint.setColor(Color.GRAY)
            if (i == hourOffset.toInt()) {
                barPaint.setColor(Color.rgb(255, 255, 255))
                barPaint.setStrokeWidth(2f)
            }
            if (i % 3 == 0) {
                barPaint.setStrokeWidth(2f)
                if (i % 6 == 0) {
                    barCanvas.drawLine(
                        (w / 24.0 * i).toFloat(),
                        barHeight * 0.8f,
                        (w / 24.0 * i).toFloat(),
                        barHeight.toFloat(),
                        barPaint
                    )
                } else {
                    barCanvas.drawLine(
                        (w / 24.0 * i).toFloat(),
                        barHeight * 0.85f,
                        (w / 24.0 * i).toFloat(),
                        barHeight.toFloat(),
                        barPaint
                    )
                }
            } else {
                barPaint.setStrokeWidth(1f)
                barCanvas.drawLine(
                    (w / 24.0 * i).toFloat(),
                    barHeight * 0.85f,
                    (w / 24.0 * i).toFloat(),
                    barHeight * 0.95f,
                    barPaint
                )
            }
        }

        return BitmapDrawable(resources, barBitmap)
    }

    fun setCurrentHour(hour: Int) {
        currentHour = hour
    }

    private var selectedDay = 0

    fun setSelectedDate(selected: String?) {
        // Receive pick up date (String型で）
        val simpleDateFormat = SimpleDateFormat()
        simpleDateFormat.applyPattern(dateFormat)
        val calendar = Calendar.getInstance()
        val time: Date? = try {
            calendar.time = simpleDateFormat.parse(selected)
            dayStartMillis = calendar.timeInMillis
            calendar.add(Calendar.DATE, 1)
            calendar.time
        } catch (e: ParseException) {
            e.printStackTrace()
            null
        }
        dayEndMillis = time!!.time
    }

    val barCount: Int
        get() = actionBarPosition

    private var dateFormat = "yyyy-MM-dd"

    private var calendar = GregorianCalendar()

    fun updateMonthRange() {
        alignToDayStart(calendar)
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.getActualMinimum(Calendar.DATE)
        val startCal = calendar.clone() as Calendar
        startCal.add(Calendar.HOUR_OF_DAY, (hourOffset.toInt()))
        rangeStart = startCal.timeInMillis
        val endCal = calendar.clone() as Calendar
        endCal.add(Calendar.MONTH, 1)
        endCal.add(Calendar.HOUR_OF_DAY, (hourOffset.toInt()))
        rangeEnd = endCal.timeInMillis
    }

    fun updateWeekRange() {
        val current = computeCurrentDay() as GregorianCalendar
        current.add(Calendar.DATE, 1 - current.get(Calendar.DAY_OF_WEEK))
        alignToDayStart(current)
        current.add(Calendar.HOUR_OF_DAY, (hourOffset.toInt()))
        rangeStart = current.timeInMillis
        current.add(Calendar.DATE, 7)
        rangeEnd = current.timeInMillis
    }

    fun updateDayRange() {
        val current = computeCurrentDay() as GregorianCalendar
        alignToDayStart(current)
        dayStartMillis = current.timeInMillis
        current.add(Calendar.DATE, 1)
        dayEndMillis = current.timeInMillis
    }

    fun buildTagSummaryQuery(startMs: Long, endMs: Long): String {
        val durationExpr = buildDurationExpression(startMs, endMs)
        startLabel = ("select sum(" + durationExpr + ") "
                + "from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + searchWord + " ")
        val query = ("select mTagNum,color" + ",Tag as mTag, "
                + "sum(" + durationExpr + ") as time, "
                + "(" + startLabel + ") as totalTime,"
                + "group_concat(timeMemoDB._ID,'/') as ids, "
                + "group_concat(" + durationExpr + ",'/') as durations, "
                + "group_concat(startTime,'/') as times, "
                + "group_concat(stopTime,'/') as times2 "
                + " from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID "
                + "where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + searchWord + " " + extraWhere
                + " group by Tag order by time desc ")
        currentQuery = query
        chartType = 3
        return query
    }

    fun buildTimeLogQuery(startMs: Long, endMs: Long): String {
        val durationExpr = buildDurationExpression(startMs, endMs)
        val tagColumn = if (viewMode == 0) {
            if (tagFilter!!.isNotEmpty()) "COALESCE(mTag, ' ') || ' ' || Tag" else "Tag"
        } else {
            "Tag"
        }
        startLabel = ("select sum(" + durationExpr + ") "
                + "from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + searchWord)
        val query = ("select timeMemoDB._ID as id,mTagNum,color,"
                + " " + tagColumn + " as mTag, mTag as mTagSub, startTime, stopTime, " + durationExpr + " as time, "
                + "(" + startLabel + ") as totalTime, memo,"
                + " timeMemoDB._ID as ids"
                + " from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + searchWord + " " + extraWhere + "order by " + "startTime asc ")
        currentQuery = query
        chartType = 4
        return query
    }

    companion object {
        private var themeMode = 0
    }
}
