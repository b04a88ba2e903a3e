package jp.gr.java_conf.timeweaver

import common.ContentLoader
import app.memo.ui.DatabaseHelper
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.GestureDetector
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SpinnerAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {
    protected fun openItem(position: Int) {
        dbHelper = DatabaseHelper(this)
        val db = dbHelper!!.writableDatabase
        val cursor: android.database.Cursor = db.rawQuery(currentQuery, null)
        // The column reads below expect this position to exist in currentQuery's result, so list
        // positions must match the query rows.
        cursor.moveToPosition(position)
        // Cases 0 and 3 open another TimeAnalyze one level deeper, at STRATUM 1 or 2. Cases 2 and
        // 4 open the single record in TimeMemo.
        when (chartType) {
            0 -> {
                barStyle = cursor.getInt(cursor.getColumnIndex("mTagNum"))
                colorHex = cursor.getString(cursor.getColumnIndex("color"))
                val intent = Intent(this, TimeAnalyze::class.java)
                intent.putExtra("MTAGNUM", barStyle)
                intent.putExtra("TAG", cursor.getString(cursor.getColumnIndex("mTag")))
                intent.putExtra("TERMSTART", rangeStart)
                intent.putExtra("TERMEND", rangeEnd)
                intent.putExtra("STRATUM", 1)
                intent.putExtra("TAGCOLOR", colorHex)
                intent.putExtra("SW", tagFilter)
                intent.putExtra("MONTH", calendar.timeInMillis)
                intent.putExtra("TITLE", "")
                intent.putExtra("TITLES", titles)
                intent.putExtra("TITLENO", actionBarPosition)
                // Clearing gridDate also clears this screen's own field, so later launches from
                // here send null too.
                if (actionBarPosition != 2) {
                    // 2以外の時はグリッドの日付にNullを送る
                    gridDate = null
                }
                intent.putExtra("GRIDDATE", gridDate)
                intent.putExtra("ISTABLECLICK", isTableClick)
                // The cursor and the helper are closed before the next screen starts, so no
                // connection stays open while it runs.
                cursor.close()
                dbHelper!!.close()
                savePosition()
                // viewMode doubles as the request code for the result.
                startActivityForResult(intent, viewMode)
            }
            3 -> {
                barStyle = cursor.getInt(cursor.getColumnIndex("mTagNum"))
                val intent = Intent(this, TimeAnalyze::class.java)
                intent.putExtra("MTAGNUM", barStyle)
                intent.putExtra("TAG", cursor.getString(cursor.getColumnIndex("mTag")))
                intent.putExtra("TERMSTART", rangeStart)
                intent.putExtra("TERMEND", rangeEnd)
                intent.putExtra("STRATUM", 2)
                intent.putExtra("TAGS", searchText)
                intent.putExtra("MTAG", currentTag)
                intent.putExtra("TAGCOLOR", colorHex)
                intent.putExtra("SW", tagFilter)
                intent.putExtra("MONTH", calendar.timeInMillis)
                intent.putExtra("TITLE", spinnerAdapter!!.getItem(actionBarPosition).toString())
                intent.putExtra("TITLES", titles)
                intent.putExtra("TITLENO", actionBarPosition)
                if (actionBarPosition != 2) {
                    // 2以外の時はグリッドの日付にNullを送る
                    gridDate = null
                }
                intent.putExtra("GRIDDATE", gridDate)
                intent.putExtra("ISTABLECLICK", isTableClick)
                cursor.close()
                dbHelper!!.close()
                startActivityForResult(intent, viewMode)
                savePosition()
            }
            2, 4 -> {
                barStyle = cursor.getInt(cursor.getColumnIndex("mTagNum"))
                val intent = Intent(this, TimeMemo::class.java)
                intent.putExtra("SLIDE_IN", "UP")
                // Column 0 of currentQuery is passed as the record id.
                intent.putExtra("IDNUM", cursor.getInt(0))
                cursor.close()
                dbHelper!!.close()
                startActivityForResult(intent, viewMode)
                // This matches the SLIDE_IN "UP" extra, and there is no exit animation for this
                // screen.
                overridePendingTransition(R.anim.anim_slide_in_from_bottom, 0)
            }
        }
    }

    /**
     * index is the column slot along the x axis. startTime and stopTime are stacked as heights by
     * drawColumns.
     */
    inner class TimeSlot(val index: Int, val startTime: Long, val stopTime: Long, val color: Int)

    private fun showMonthPicker(timeInMillis: Long) {
        val pickerCalendar = Calendar.getInstance()
        pickerCalendar.timeInMillis = timeInMillis
        val year = pickerCalendar.get(Calendar.YEAR)
        val month = pickerCalendar.get(Calendar.MONTH)
        val day = pickerCalendar.get(Calendar.DAY_OF_MONTH)
        val dialog = DatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_MinWidth, { picker, _, _, _ ->
            pickerCalendar.set(Calendar.YEAR, picker.year)
            pickerCalendar.set(Calendar.MONTH, picker.month)
            // A clone keeps calendar separate from pickerCalendar, which a later pick in the same
            // dialog sets again.
            calendar = pickerCalendar.clone() as GregorianCalendar
            // The term is recomputed from the new month before the title is built and the data
            // reloaded. The title list then goes back to entry 0.
            updateTerm(false)
            defaultTitle = buildTitle()
            titles[0] = defaultTitle
            actionBarPosition = 0
            reloadData()
            updateViews()
        }, year, month, day)
        val window = dialog.window
        /**
         * A transparent window background leaves only the Holo dialog body visible.
         */
        window!!.setBackgroundDrawable(ColorDrawable(0))
        try {
            // 日の入力欄を隠し、年と月だけを選ばせる
            val identifier = Resources.getSystem().getIdentifier("day", "id", "android")
            dialog.datePicker.findViewById<View>(identifier).visibility = View.GONE
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showInputDialog() {
        val builder = AlertDialog.Builder(this)
        val editText = EditText(this)
        builder.setTitle(R.string.tagfilterword)
        builder.setView(editText)
        builder.setPositiveButton(R.string.ok, fun (dialog: DialogInterface, whichButton: Int) {
            val editable = editText.text
        })
        builder.setNegativeButton(getString(R.string.cancel), fun (dialog: DialogInterface, whichButton: Int) {
        })
        builder.show()
    }

    fun refreshContents() {
        updateTerm(false)
        anchorView = null
        contentLoader!!.load(loaderArgument!!)
        // refreshTask is posted, so it runs after this method returns rather than inline.
        handler!!.post(refreshTask)
        updateTitleBar()
        defaultTitle = buildTitle()
    }

    /**
     * This changes the given instance and returns it, so 14:35:12.250 becomes 00:00:00.000 on the
     * same date.
     */
    fun clearTime(calendar: Calendar): Calendar {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * This relaunches the analysis at STRATUM 0 and finishes this screen, so the old screen does
     * not stay behind it. averageMode is saved first.
     */
    fun restartAnalysis() {
        savePreferenceInt("positionX1", "Per", averageMode)
        val intent = Intent(context, TimeAnalyze::class.java)
        intent.putExtra("MTAGNUM", barStyle)
        intent.putExtra("TERMSTART", rangeStart)
        intent.putExtra("TERMEND", rangeEnd)
        intent.putExtra("STRATUM", 0)
        intent.putExtra("TAGCOLOR", colorHex)
        intent.putExtra("SW", tagFilter)
        intent.putExtra("MONTH", calendar.timeInMillis)
        intent.putExtra("TITLE", "")
        intent.putExtra("TITLES", titles)
        intent.putExtra("TITLENO", actionBarPosition)
        if (actionBarPosition != 2) {
            // 2以外の時はグリッドの日付にNullを送る
            gridDate = null
        }
        intent.putExtra("GRIDDATE", gridDate)
        intent.putExtra("ISTABLECLICK", isTableClick)
        savePosition()
        startActivity(intent)
        finish()
    }

    fun updateGroups(groupId: String, groups: String?) {
        val helper = DatabaseHelper(this)
        val groupDb = helper.writableDatabase
        val cv = ContentValues()
        cv.put("groups", groups)
        // groupId goes into the where clause as written, so it must be a plain row id. A null
        // groups stores SQL NULL.
        groupDb.update("groupDB", cv, "_ID=$groupId", null)
        helper.close()
    }

    /**
     * viewMode selects the drill-down level. Position 2 uses the offset day range, and the others
     * use rangeStart to rangeEnd. A dayCount of 0 draws a summary, otherwise a time log.
     */
    fun refreshChart() {
        footerView!!.removeAllViews()
        var label: String?
        when (viewMode) {
            0 -> {
                // Single quotes are doubled so tagFilter stays inside the LIKE literal, turning
                // O'Neil into O''Neil. A % or _ typed by the user still acts as a LIKE wildcard.
                setLabel(" and Tag like '%" + Regex("'").replace(tagFilter!!, "''") + "%'")
                if (actionBarPosition == 2) {
                    // The two range tests select every record that overlaps the day rather than
                    // only those inside it. A record from 23:00 to 01:00 therefore counts for both
                    // days.
                    extraWhere = "and startTime<" + applyTimeOffset(dayEndMillis) + " and " + applyTimeOffset(dayStartMillis) + "<stopTime "
                    if (dayCount == 0) {
                        drawChart(buildSumQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildSelectQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(R.string.labelTimeLog)
                    }
                    addLabel(label)
                } else {
                    if (tagFilter!!.isNotEmpty()) {
                        extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                        if (dayCount == 0) {
                            drawChart(buildSumQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                            label = getString(R.string.label11st)
                        } else {
                            setLabel(getSearchWord() + " " + extraFilter + " ")
                            drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                            label = getString(R.string.labelTimeLog)
                        }
                        addLabel(label)
                    } else {
                        extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                        drawChart(buildSumQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                        label = null
                    }
                }
            }
            1 -> {
                setLabel(" and Tag like '%" + Regex("'").replace(tagFilter!!, "''") + "%' and mTagNum=" + barStyle)
                if (actionBarPosition == 2) {
                    extraWhere = "and startTime<" + applyTimeOffset(dayEndMillis) + " and " + applyTimeOffset(dayStartMillis) + "<stopTime "
                    if (dayCount == 0) {
                        drawChart(buildTagSummaryQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        // Only this branch switches chartType to 3, so a later openItem drills
                        // down through the second-level case.
                        chartType = 3
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildTimeLogQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(2131624066)
                    }
                } else {
                    extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                    if (dayCount == 0) {
                        drawChart(buildTagSummaryQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                        label = getString(2131624066)
                    }
                }
            }
            2 -> {
                // searchText has no surrounding %, so it must match the whole Tag, while tagFilter
                // may match any part of it.
                setLabel(" and Tag like '" + Regex("'").replace(searchText!!, "''") + "' and Tag like '%"
                        + Regex("'").replace(tagFilter!!, "''") + "%' and mTagNum=" + barStyle)
                if (actionBarPosition == 2) {
                    extraWhere = "and startTime<" + applyTimeOffset(dayEndMillis) + " and " + applyTimeOffset(dayStartMillis) + "<stopTime "
                    drawChart(buildTimeLogQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                } else {
                    extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                    drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                }
                label = null
            }
            3 -> {
                extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                label = null
            }
            else -> label = null
        }
        // The overscroll header is set only when a label bitmap could be made.
        if (createLabelBitmap(label) != null && lineBitmap != null) {
            listView!!.setOverscrollHeader(BitmapDrawable(resources, lineBitmap))
        }
        // This is skipped until the chart has a size, because createBitmap rejects zero width or
        // height.
        if (chartWidth > 0 && chartHeight > 0) {
            bottomBitmap = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bottomBitmap!!)
            val paint = Paint()
            paint.style = Paint.Style.FILL
            if (themeMode == 0) {
                paint.color = Color.BLACK
                canvas.drawColor(Color.argb(204, 26, 26, 26))
            } else {
                paint.color = Color.WHITE
                canvas.drawColor(Color.argb(224, 224, 224, 224))
            }
            // A 0 to 360 degree wedge drawn with useCenter fills the whole circle in pieBounds.
            canvas.drawArc(pieBounds!!, 0f, 360f, true, paint)
            Main.setBackgroundDrawable(frameLayout, BitmapDrawable(resources, bottomBitmap))
        }
    }

    fun drawColumns(scaleRate: Float, value: Long, slotWidth: Float, array: ArrayList<Any?>) {
        val paint = Paint()
        paint.isAntiAlias = true
        paint.strokeWidth = scaleRate / 150f
        for (j in array.indices) {
            paint.color = (array[j] as TimeSlot).color
            if (chartType == 2 || chartType == 4) {
                // Chart types 2 and 4 get a faded fill, and the loop below redraws their top
                // edges.
                paint.alpha = 0x4C
            }
            // Each column is centred at index*slotWidth - slotWidth/2 and is two thirds of a slot
            // wide. With slotWidth 30 and index 2 it spans x 35 to 55. Its bottom sits at stopTime
            // and its top at startTime+stopTime. With scaleRate 300, value 600, stopTime 200 and
            // startTime 100, it runs from y 200 up to y 150.
            axisCanvas!!.drawRect((array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 - slotWidth / 3,
                    scaleRate - ((array[j] as TimeSlot).startTime + (array[j] as TimeSlot).stopTime) * scaleRate / value,
                    (array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 + slotWidth / 3,
                    scaleRate - (array[j] as TimeSlot).stopTime * scaleRate / value,
                    paint)
        }
        if (chartType == 2 || chartType == 4) {
            for (j in array.indices) {
                // setColor also replaces the alpha, so these top edges use the slot colour's own
                // alpha instead of the faded fill alpha.
                paint.color = (array[j] as TimeSlot).color
                axisCanvas!!.drawLine((array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 - slotWidth / 3,
                        scaleRate - ((array[j] as TimeSlot).startTime + (array[j] as TimeSlot).stopTime) * scaleRate / value,
                        (array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 + slotWidth / 3,
                        scaleRate - ((array[j] as TimeSlot).startTime + (array[j] as TimeSlot).stopTime) * scaleRate / value,
                        paint)
            }
            paint.alpha = 0x4C
        }
    }

    private var context: Context = this
    private var calendar = GregorianCalendar()
    private var dbHelper: DatabaseHelper? = null
    private var contentLoader: ContentLoader? = null
    private var loaderArgument: String? = null
    private var dayStartMillis = 0L
    private var dayEndMillis = 0L
    private var extraWhere: String? = null
    private var positionX = 0
    private var positionY = 0
    private var searchText: String? = ""
    private var rangeStart: Long = 0
    private var rangeEnd: Long = 0
    private var barStyle = 0
    private var colorHex: String? = null
    private var currentTag: String? = null
    private var viewMode = 0
    private var dayCount = 0
    private var tagFilter: String? = ""
    private var extraFilter = ""
    private var defaultTitle = "Month"
    private var gridDate: String? = null
    private var positionListX = 0
    private var positionListY = 0
    private var entries: ArrayList<Any?> = ArrayList()
    private var maxDuration: Long = 1L
    private var chartWidth = 0
    private var chartHeight = 0
    private var actionBarPosition = 0
    private var backStack: ArrayList<Any?> = ArrayList()
    private var forwardStack: ArrayList<Any?> = ArrayList()
    private lateinit var analytics: FirebaseAnalytics
    private var barColumns: java.util.ArrayList<Any?>? = null
    private var chartType = 0
    private var averageMode = 0
    private var anchorView: View? = null
    private var bottomBitmap: Bitmap? = null
    private var cachedBitmap: Bitmap? = null
    private var cachedBitmap2: Bitmap? = null
    private var lineBitmap: Bitmap? = null
    private var itemBitmap: Bitmap? = null
    private lateinit var titles: Array<String>
    private var leftPanel: LinearLayout? = null
    private var extraLayout: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var frameLayout: FrameLayout? = null
    private var isTableClick = false
    private var listView: OverScrollListView? = null
    private var footerView: LinearLayout? = null
    private var spinnerAdapter: SpinnerAdapter? = null
    private var currentQuery: String? = null
    private var gestureDetector: GestureDetector? = null
    private var axisCanvas: Canvas? = null
    private var pieBounds: RectF? = null
    private var handler: Handler? = null
    private lateinit var refreshTask: Runnable

    companion object {
        /**
         * This is kept in the companion object, so every stacked TimeAnalyze screen reads and
         * writes the same value.
         */
        private var themeMode = 0
    }
}
