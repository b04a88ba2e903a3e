/*
 * Charts recorded time entries from the timeMemoDB table, joined to mTagDB for tag names and
 * colours, over a month, a week or one logical day. Each period is shown as a pie or 24-hour dial,
 * stacked daily bars with running-total lines, a 31-row by 24-hour month overview and a list of
 * rows. refreshChart picks a query builder from viewMode, actionBarPosition, tagFilter and
 * dayCount; the builder stores the SQL in currentQuery and sets chartType, and drawChart runs it,
 * draws every bitmap and fills the list adapter. The period lives in shared fields (calendar,
 * rangeStart/rangeEnd, dayStartMillis/dayEndMillis, hourOffset), so navigation handlers update
 * those fields first and then call reloadData or refreshSpinner, whose spinner callback runs
 * setMode. Opening a list row starts another TimeAnalyze at the next viewMode level, and the back
 * key returns the period to the parent through setResult and onActivityResult.
 */
package jp.gr.java_conf.timeweaver

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.memo.ui.CalendarAdapter
import app.memo.ui.CustomData
import app.memo.ui.DatabaseHelper
import app.memo.ui.MemoListAdapter
import app.memo.ui.RgbColor
import app.memo.ui.RowClickListener
import app.memo.ui.TimeMemoQuery
import com.google.firebase.analytics.FirebaseAnalytics
import common.ContentLoader
import database.Record
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Acts as its own GestureDetector listener: touches on the calendar grid, week rows, month panels
 * and the horizontal pager are fed to gestureDetector, so onDown, onScroll, onFling and
 * onLongPress below drive period stepping and the month picker.
 */
@Suppress("DEPRECATION")
class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {

	/**
	 * Handlers here take the activity as an explicit first argument. themeMode and displayMode
	 * live in the companion, so every TimeAnalyze instance shares the values last read in
	 * onCreate.
	 */
	companion object {
		/**
		 * Read from the "style_id" preference in onCreate with a default of 1, so a missing
		 * preference gives the light palette in every drawing routine.
		 */
		private var themeMode = 0
		/**
		 * From "tagStyle_id" (default 0): 0 tints list rows and headers with a solid tag colour
		 * and white text, 1 uses a faint background with full-colour strokes or text.
		 */
		private var displayMode = 0

		/**
		 * Flips averageMode between 0 and 1, then clearCache and refreshChart redraw, so drawChart
		 * and drawSummaryOverlay recompute summaryText as an average or a total. The mode is not
		 * written to preferences here; onDestroy, applyAverageMode and restartAnalysis save it.
		 */
		private fun onToggleClick(analyze: TimeAnalyze, view: View?) {
			analyze.averageMode = if (analyze.averageMode == 0) 1 else 0
			analyze.clearCache()
			analyze.refreshChart()
		}

		/**
		 * itemsNum holds the groupDB ids read by showGroupPicker plus a trailing "0" for "no
		 * group", indexed like the dialog items. A chosen id is saved as the "Group" preference
		 * and restartAnalysis relaunches the screen, because onCreate is where the group's tag
		 * filter is built from that preference.
		 */
		private fun onGroupChosen(
			itemsNum: Array<String>,
			analyze: TimeAnalyze,
			di: DialogInterface?,
			which: Int
		) {
			val num = itemsNum[which]
			// Only the string "-1" takes this branch and opens the name prompt for a new group;
			// every other id goes to the preference.
			if (num.toByte() == (-1).toByte()) {
				analyze.clearGroup()
			} else {
				analyze.savePreferenceInt("preferences", "Group", num.toInt())
				analyze.restartAnalysis()
			}
		}

		/**
		 * Long press on a list row overlays a preview of that single row on the chart area.
		 * Summary charts (chartType 0 and 3) redraw the row's pie slice at its recorded angle and,
		 * outside the day view, its running-total line on leftPanel. Log charts (2 and 4) re-run
		 * currentQuery, move to the row and draw its dial arc with createBarDrawable. Returning
		 * true consumes the long press, and the overlays stay until the next touch-up on the list.
		 */
		private fun drawItemThumbnail(
			analyze: TimeAnalyze,
			parent: AdapterView<*>?,
			itemView: View?,
			position: Int,
			id: Long
		): Boolean {
			val height = analyze.chartHeight
			val width = analyze.chartWidth
			// Side of the square preview: the chart's shorter side less a fiftieth. For example,
			// 1080×900 gives 900 − 18 = 882 px.
			val size: Float = if (width <= height) (width - width / 50).toFloat() else (height - height / 50).toFloat()
			val thumbnailView = ImageView(analyze.context)
			analyze.bottomLayout!!.addView(thumbnailView, LinearLayout.LayoutParams(-1, -1))
			analyze.itemBitmap = Bitmap.createBitmap(analyze.bottomImage!!.width, analyze.bottomImage!!.height, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(analyze.itemBitmap!!)
			// chartType 0 and 3 are the grouped summaries. For these, drawChart recorded per-row
			// angles, durations and day slots in backStack, forwardStack and barColumns, all
			// indexed by list position.
			if (analyze.chartType != 2 && analyze.chartType != 4) {
				// The day view has no line chart, so only the pie preview appears there.
				if (analyze.actionBarPosition != 2) {
					val graphView = ImageView(analyze.context)
					analyze.leftPanel!!.addView(graphView, LinearLayout.LayoutParams(-1, -1))
					analyze.cachedBitmap = Bitmap.createBitmap(analyze.bottomImage!!.width, analyze.bottomImage!!.height, Bitmap.Config.ARGB_8888)
					val graphCanvas = Canvas(analyze.cachedBitmap!!)
					val paint = Paint()
					if (themeMode == 0) {
						paint.color = Color.argb(170, 0, 0, 0)
					} else {
						paint.color = Color.argb(170, 255, 255, 255)
					}
					// Dims the plot area up to the axis (axisWidth × axisBottom from the last
					// drawChart) so the single row's line stands out.
					graphCanvas.drawRect(0f, 0f, analyze.axisWidth, analyze.axisBottom, paint)
					paint.reset()
					paint.color = Color.rgb(123, 123, 123) //#7b7b7b
					paint.style = Paint.Style.FILL
					graphView.setImageBitmap(analyze.cachedBitmap)
					val graphWidth = analyze.bottomImage!!.width
					val axisWidth = analyze.axisWidth
					val axisBottom = analyze.axisBottom
					val maxDuration = analyze.maxDuration
					val dayWidth = analyze.dayWidth
					val column = analyze.barColumns!![position]
					// direction 1 makes drawGraph draw the larger end arrow used for the preview.
					analyze.drawGraph(graphWidth, axisWidth, 0f, axisBottom, maxDuration, dayWidth, column, paint, 1, graphCanvas)
				}
				// drawPieSlice advances the shared startAngle as it draws, so the row's own start
				// angle is restored first. Otherwise the preview slice would start where the last
				// slice of the full pie ended.
				analyze.startAngle = analyze.backStack[position]
				val firstSlot = analyze.barColumns!![position][0]!!
				val slotIndex = firstSlot.color
				// The sweep is the row duration divided by currentTime × 360; currentTime still
				// holds the totalTime read from drawChart's last cursor row.
				val slotTime = analyze.forwardStack[position]
				val currentTime = analyze.currentTime
				val half = 2f
				val left = (width - size) / half
				val top = (height - size) / half
				// drawMode 1 also paints the background colour under and over the slice, so only
				// this row shows in the preview.
				analyze.drawPieSlice(slotIndex, slotTime, currentTime, RectF(left, top, left + size, top + size), canvas, 1)
				thumbnailView.setImageBitmap(analyze.itemBitmap)
			} else {
				// Log rows are not kept in memory, so the query is run again and the cursor is
				// moved to the list position. This relies on currentQuery returning rows in the
				// same order as when the list was filled.
				analyze.dbHelper = DatabaseHelper(analyze.context)
				val cursor: Cursor = analyze.dbHelper!!.writableDatabase.rawQuery(analyze.currentQuery, null)
				cursor.moveToPosition(position)
				var rangeEnd: Long
				var rangeStart: Long
				// The day view compares against the day bounds shifted by hourOffset; month and
				// week views use the term rangeStart..rangeEnd.
				if (analyze.actionBarPosition == 2) {
					rangeStart = analyze.applyTimeOffset(analyze.dayStartMillis)
					rangeEnd = analyze.applyTimeOffset(analyze.dayEndMillis)
				} else {
					rangeStart = analyze.rangeStart
					rangeEnd = analyze.rangeEnd
				}
				var inRange = true
				// Rows whose stopTime minus startTime is a day or more skip every check below,
				// so they always keep inRange true and the caller's range.
				if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) < DateUtils.DAY_IN_MILLIS) {
					// Mirrors drawChart. With caseMode 2, a short entry that began before the
					// range is drawn inactive; with caseMode 1, one that ends after the range is.
					// Inactive bars use a third of the alpha in colorWithAlpha.
					if (analyze.caseMode == 2 && cursor.getLong(cursor.getColumnIndex("startTime")) < rangeStart) {
						inRange = false
					}
					if (analyze.caseMode == 1 && rangeEnd < cursor.getLong(cursor.getColumnIndex("stopTime"))) {
						inRange = false
					}
					// For the top-level day log the range is widened to the entry itself, so
					// createBarDrawable draws it without clipped overflow wedges.
					if (analyze.chartType == 2 && cursor.getLong(cursor.getColumnIndex("startTime")) < rangeStart) {
						rangeStart = cursor.getLong(cursor.getColumnIndex("startTime"))
						rangeEnd = cursor.getLong(cursor.getColumnIndex("stopTime"))
					}
				}
				val color = cursor.getString(cursor.getColumnIndex("color"))
				val rowStart = cursor.getLong(cursor.getColumnIndex("startTime"))
				val rowStop = cursor.getLong(cursor.getColumnIndex("stopTime"))
				val half = 2f
				val left = (width - size) / half
				val top = (height - size) / half
				// drawMode 1 draws into the square preview rectangle on canvas; the returned row
				// bitmap is not used here.
				analyze.createBarDrawable(color, rowStart, rowStop, rangeStart, rangeEnd, inRange, canvas, RectF(left, top, left + size, top + size), 1)
				cursor.close()
				analyze.dbHelper!!.close()
				thumbnailView.setImageBitmap(analyze.itemBitmap)
			}
			// Replaces the list's touch listener so the next touch-up clears both preview
			// containers.
			analyze.listView!!.setOnTouchListener { touched, event -> onOverlayTouch(analyze, touched, event) }
			return true
		}

		private fun onOverlayTouch(analyze: TimeAnalyze, view: View?, event: MotionEvent): Boolean {
			// Action 1 is MotionEvent.ACTION_UP. Returning false lets the list still handle the
			// touch, so scrolling and clicks keep working after the preview is removed.
			if (event.action == 1) {
				analyze.leftPanel!!.removeAllViews()
				analyze.bottomLayout!!.removeAllViews()
			}
			return false
		}

		/**
		 * Neutral "edit groups" button of the group picker: opens the prompt that names a new
		 * group.
		 */
		private fun onDialogDismiss(analyze: TimeAnalyze, di: DialogInterface?, which: Int) {
			analyze.clearGroup()
		}

		/**
		 * Inserts the new groupDB row before reopening the picker, so the list that
		 * showGroupPicker builds already contains it.
		 */
		private fun onTextEntered(analyze: TimeAnalyze, editText: EditText, di: DialogInterface?, which: Int) {
			analyze.addGroup(editText.text.toString())
			analyze.showGroupPicker()
		}

		/**
		 * Cancelling the name prompt returns to the group list instead of closing every dialog.
		 */
		private fun onDialogCancel(analyze: TimeAnalyze, di: DialogInterface, which: Int) {
			di.cancel()
			analyze.showGroupPicker()
		}

		/**
		 * The entered text becomes tagFilter, which refreshChart turns into an SQL "Tag like
		 * '%…%'" clause. The toolbar shows the text, clearCache drops old bitmaps, and
		 * refreshSpinner rebuilds the spinner at actionBarPosition for the redraw.
		 */
		private fun onTitleConfirmed(analyze: TimeAnalyze, editText: EditText, di: DialogInterface?, which: Int) {
			analyze.tagFilter = editText.text.toString()
			analyze.clearCache()
			analyze.toolbar!!.title = analyze.tagFilter
			analyze.refreshSpinner()
		}

		private fun onTitleCancelled(di: DialogInterface, which: Int) {
			di.cancel()
		}

		/**
		 * Tapping the footer label toggles dayCount between 0 (per-tag summary) and 1 (time log).
		 * Controls stay disabled until loadItems re-enables them, and the choice is stored as
		 * "Select" in the "positionX1" preferences.
		 */
		private fun onGroupRowClick(analyze: TimeAnalyze, view: View?) {
			analyze.setControlsEnabled(false)
			analyze.dayCount = if (analyze.dayCount == 0) 1 else 0
			analyze.refreshSpinner()
			analyze.savePreferenceInt("positionX1", "Select", analyze.dayCount)
		}

        // Format a given time length into a formatted string.
        fun formatDuration(
                context: Context,
                time: Long,
                detailLevel: Int
            ): SpannableStringBuilder
        {
            // Worked example: 3,725,000 ms gives h = 1, leaving 125,000 ms, so m = 2, leaving
            // 5,000 ms, so s = 5. The text reads 1, the hours indicator, 02, the minutes
            // indicator, and 05 with the seconds indicator only for detailLevel 2 or 4. Hours are
            // not capped at 24, so 30 hours stay 30.
            val h = time / (60L * 60 * 1000) // hours
            var l = time % (60L * 60 * 1000) // time left in milliseconds
            val m = l / (60 * 1000) // minutes
            l %= 60 * 1000
            val s = l / 1000 // seconds

            // Create number formatters.
            val dfNo0 = DecimalFormat("0")
            // Two-digit padding applies to minutes and seconds only; hours use dfNo0 and grow as
            // needed.
            val dfNo00 = DecimalFormat("00")

            val ssb = SpannableStringBuilder()

            // Create the color span.
            val colorSpan = ForegroundColorSpan(Color.argb(127, 127, 127, 127))

            // Append hours.
            ssb.append(dfNo0.format(h))
            // Each unit indicator is shrunk to half the size of the digits before it.
            var start = ssb.length
            ssb.append(context.getString(R.string.hours_indicator))
            ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Append minutes.
            ssb.append(dfNo00.format(m))
            start = ssb.length
            ssb.append(context.getString(R.string.minutes_indicator))
            ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Finally, append seconds.
            if (detailLevel == 2 || detailLevel == 4) {
                start = ssb.length
                ssb.append(dfNo00.format(s))
                ssb.append(context.getString(R.string.seconds_indicator))

                // Resize and colorize the seconds.
                ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(colorSpan, start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return ssb
        }

        /**
         * 0 is the dark palette (pref "style_id" 0), anything else the light one. CalendarAdapter
         * colours its cells by it.
         */
        fun getColorMode(): Int = themeMode

        // Listeners call these with the screen as first argument, like the handlers above.
        private fun applyMode(analyze: TimeAnalyze, mode: Int) = analyze.setMode(mode)

        /**
         * Used by the list's pull-down handler to disable and re-enable the controls around its
         * reload.
         */
        private fun enableControls(analyze: TimeAnalyze, enabled: Boolean) = analyze.setControlsEnabled(enabled)

        /**
         * Called by the horizontal pager when a drag ends.
         */
        private fun reloadData(analyze: TimeAnalyze) = analyze.reloadData()

        private fun onCloseClick(analyze: TimeAnalyze, view: View) = analyze.onCloseClick(view)

        private fun onSortToggleClick(analyze: TimeAnalyze, view: View) = analyze.onSortToggleClick(view)

        private fun onPreviousMonthClick(analyze: TimeAnalyze, view: View) = analyze.onPreviousMonthClick(view)

        private fun onNextMonthClick(analyze: TimeAnalyze, view: View) = analyze.onNextMonthClick(view)

        private fun onItemClick(analyze: TimeAnalyze, parent: AdapterView<*>, view: View, index: Int, id: Long) =
            analyze.onItemClick(parent, view, index, id)

        /**
         * What refreshTask runs after reloadData posts it.
         */
        private fun loadItems(analyze: TimeAnalyze) = analyze.loadItems()

        /**
         * The calendar, its week rows and the month panels take the touch first: the gestures
         * (vertical fling, long press) go on to the detector, and false leaves the tap to them.
         */
        private fun overlayTouch(analyze: TimeAnalyze, view: View?, event: MotionEvent): Boolean {
            analyze.gestureDetector.onTouchEvent(event)
            return false
        }

        // The tag dialog of a group (chooseTags)
        private fun onMultiChoice(checked: BooleanArray, di: DialogInterface?, which: Int, isChecked: Boolean) {
            // The array is the one handed to setMultiChoiceItems and later read by
            // onPositiveClick; its indices match the ids list.
            checked[which] = isChecked
        }

        /**
         * Stores the checked tag ids ("-1" is the row for memos without a tag) as the group's
         * list, then starts the analysis again with it.
         */
        private fun onPositiveClick(checked: BooleanArray, ids: ArrayList<String>, analyze: TimeAnalyze, groupId: String,
                                    di: DialogInterface?, which: Int) {
            // For example, ids ["3", "5", "-1"] with checked [true, false, true] are stored as
            // "3,-1". onCreate later sees the "-" and builds the exclusion form of extraFilter.
            analyze.updateGroups(groupId, ids.filterIndexed { i, _ -> checked[i] }.joinToString(","))
            analyze.restartAnalysis()
        }

        private fun onNegativeClick(di: DialogInterface, which: Int) {
            di.cancel()
        }
	}

	private var record: Record? = null
	/**
	 * Created in setupViews. reloadData posts refreshTask to it, so loadItems runs on a later pass
	 * of the main loop.
	 */
	private var handler: Handler? = null
	private var bottomPanel: RelativeLayout? = null
	private var bottomLayout: LinearLayout? = null
	private var bottomBar: LinearLayout? = null
	private var footerView: LinearLayout? = null
	private var scrollView: HorizontalScrollView? = null
	private var calendarTable: TableLayout? = null
	private var anchorView: View? = null
	private var gridView: GridView? = null
	private var bitmapA: Bitmap? = null
	private var bitmapB: Bitmap? = null
	private var lineBitmap: Bitmap? = null
	private var bitmapCanvas: Canvas? = null
	private var lineCanvas: Canvas? = null
	/**
	 * The activity itself, used as the Context by the drawing and dialog helpers.
	 */
	private var context: Context = this
	private var chartBounds: RectF? = null
	private var launchIntent: Intent? = null
	private var progressBar: ProgressBar? = null
	private var vibrator: Vibrator? = null
	private var dbHelper: DatabaseHelper? = null
	/**
	 * Last SQL built by one of the build…Query methods. openItem and drawItemThumbnail run it
	 * again and move to a list position, so list rows and cursor rows must keep the same order.
	 */
	private var currentQuery: String? = null
	/**
	 * Subquery text that the builders embed as the totalTime column: a count or sum over the same
	 * filters.
	 */
	private var startLabel: String? = null
	/**
	 * Comma-separated mTagDB ids of the selected group, as queryGroupName returns them;
	 * buildGroupHeader puts the value inside an SQL "in (…)".
	 */
	private var groupKey = ""
	private var endLabel: String? = null
	/**
	 * Selected day as a dateFormat string. It is set to null before being sent to child screens
	 * whenever the day view is not showing.
	 */
	private var gridDate: String? = null
	/**
	 * Logical today in dateFormat, written by computeCurrentDay. setMode(2) compares gridDate with
	 * it to decide whether to jump to today.
	 */
	private var currentDateText: String? = null
	private var intentTags: String? = null
	private var tagFilter = "" // TAG ターゲットフィルター
	private var colorStr1: String? = null
	private var colorStr2: String? = null
	private var colorStr3: String? = null
	private var periodName = "Month"
	private var dialogTitle = ""
	/**
	 * Group clause built once in onCreate from the group's tag list and appended to most queries.
	 */
	private var extraFilter = ""
	private var angleSum = 0f
	/**
	 * Start of the next pie slice in degrees. drawChart resets it to −90 (twelve o'clock) and
	 * drawPieSlice advances it after each slice.
	 */
	private var startAngle = 0f
	/**
	 * dragX and dragY hold the finger offset from the onDown point and are updated by onScroll.
	 * onFling acts only when the vertical offset is the larger one.
	 */
	private var dragX = 0f
	private var dragY = 0f
	private var downRawX = 0f
	private var downRawY = 0f
	/**
	 * monthStart and downTime bound the month overview query in drawChart: the calendar's date at
	 * midnight and one month later.
	 */
	private var monthStart: Long = 0
	private var downTime: Long = 0
	/**
	 * mTagNum of the tag being opened. It is passed on as MTAGNUM and added to searchWord as
	 * "mTagNum=" at levels 1 and 2.
	 */
	private var barStyle = 0
	/**
	 * Id of a log entry to highlight; when it is non-zero, every other row of the day log is drawn
	 * in grey "226,226,226". It is set back to 0 on each day selection.
	 */
	private var selectedIndex = 0
	/**
	 * Target x of the horizontal pager, passed to smoothScrollTo on every touch event and saved as
	 * "saveX1".
	 */
	private var pendingCount = 0
	/**
	 * Index 0–3 of the pager page, saved as "no". onResume and onWindowFocusChanged use it to
	 * scroll back to the page.
	 */
	private var selectedIndex2 = 0
	private var pageIndex = 0
	/**
	 * groupDB id from the "Group" preference; 0 means no group. drawChart declares a local of the
	 * same name holding caseMode.
	 */
	private var filterIndex = 0
	/**
	 * Rule for short entries that cross a range boundary, from the "priority" preference (default
	 * 1 in onCreate). Mode 1 counts such an entry wholly in the range where it ends, mode 2 in the
	 * range where it starts, as buildDurationExpression spells out.
	 */
	private var caseMode = 2
	private var screenWidth = 0
	private var screenHeight = 0
	/**
	 * chartWidth is set in onCreate: the full screen width in portrait, 60% in landscape.
	 * chartHeight stays 0 until onWindowFocusChanged reads the laid-out contentLayout height.
	 */
	private var chartWidth = 0
	private var chartHeight = 0
	private var smallScreen = false
	private var firstLaunch = true
	private var stateFlag: Byte = 0
	private var itemList = ArrayList<Any?>()
	private var bottomBitmap: Bitmap? = null
	private var centerLabel: TextView? = null
	private var actionView: TextView? = null
	private var footerText: TextView? = null
	/**
	 * axisWidth, axisBottom and dayWidth are the plot geometry from the last drawChart, reused by
	 * drawItemThumbnail to draw a single line over it.
	 */
	private var axisWidth = 0f
	/**
	 * Top of the line-chart scale in ms. It starts at 1 so drawGraph has a non-zero divisor before
	 * drawChart sets it.
	 */
	private var maxDuration: Long = 1
	private var dayWidth = 0f
	private var axisBottom = 0f
	private var leftPanel: LinearLayout? = null
	/**
	 * backStack holds each summary slice's start angle and forwardStack its duration, in row
	 * order. drawChart clears both, and drawPieSlice appends when its index argument is 0.
	 */
	private var backStack = ArrayList<Float>()
	private var forwardStack = ArrayList<Long>()
	/**
	 * cachedBitmap and itemBitmap hold the long-press previews; cachedBitmap2 holds the axis chart
	 * drawn by drawChart.
	 */
	private var cachedBitmap: Bitmap? = null
	private var itemBitmap: Bitmap? = null
	private var cachedBitmap2: Bitmap? = null
	/**
	 * A zero-padded, fixed-width pattern, so the many string compareTo calls on formatted dates
	 * order them the same way as the dates themselves.
	 */
	private var dateFormat = "yyyy-MM-dd"
	private var firebaseAnalytics: FirebaseAnalytics? = null

	/**
	 * Posted by reloadData; runs loadItems, which marks the calendar days and redraws the chart.
	 */
	private var refreshTask: Runnable = Runnable { loadItems(this) }

	/**
	 * refreshSpinner sets chartEnabled. The next selection callback then applies actionBarPosition
	 * instead of the reported position and clears the flag; later user picks go straight to
	 * setMode.
	 */
	private val spinnerListener: AdapterView.OnItemSelectedListener =
		object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
				if (!isMeasuring()) {
					applyMode(this@TimeAnalyze, position)
				} else {
					applyMode(this@TimeAnalyze, actionBarPosition)
					setChartEnabled(false)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
	private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
		openItem(position)
	}
	/**
	 * Horizontal pager over four pages, each chartWidth wide. The scroll view follows the finger
	 * while dragging, snaps to a page on release, and then reloads.
	 */
	private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
		// x position where the current drag started
		private var x1 = 0

		override fun onTouch(v: View, event: MotionEvent): Boolean {
			val x = event.x
			// currentHour becomes the x of the current page's left edge (page index × chartWidth).
			setCurrentHour(getWidthMain() * getColumnCount())
			getGestureDetector()!!.onTouchEvent(event)
			when (event.action) {
				MotionEvent.ACTION_MOVE -> {
					// x1 keeps the x of the first move event; 0 means "not set", and it is reset
					// to 0 on release.
					if (x1 == 0) {
						x1 = x.toInt()
					}
					// Target is the page start plus the distance dragged to the left. For example,
					// page 1 at 1000 px dragged 150 px left gives 1150.
					setSelectedPosition(getScrollOffset() + (x1 - x).toInt())
				}
				MotionEvent.ACTION_UP -> {
					// From page 0, more than an eighth of a page moves on. With 1000 px pages,
					// scrollX 130 > 125 snaps to page 1, while 120 snaps back to 0.
					if (getScrollOffset() == 0) {
						if (getWidthMain() / 8 < getScrollView()!!.scrollX) {
							setSelectedPosition(getWidthMain())
							setPageIndex(1)
						} else {
							setSelectedPosition(0)
							setPageIndex(0)
						}
					} else if (getScrollOffset() == getWidthMain()) {
						// From page 1: beyond 1.5 pages goes to page 2, under 0.5 goes back to
						// page 0, anything else stays.
						if (getWidthMain() * 3 / 2 < getScrollView()!!.scrollX) {
							setSelectedPosition(getWidthMain() * 2)
							setPageIndex(2)
						} else if (getScrollView()!!.scrollX < getWidthMain() * 0.5) {
							setSelectedPosition(0)
							setPageIndex(0)
						} else {
							setSelectedPosition(getWidthMain())
							setPageIndex(1)
						}
					} else if (getScrollOffset() == getWidthMain() * 2) {
						// From page 2: under 1.5 pages goes back to 1, beyond 2.5 goes forward to
						// 3, anything else stays.
						if (getScrollView()!!.scrollX < getWidthMain() * 3 / 2) {
							setSelectedPosition(getWidthMain())
							setPageIndex(1)
						} else if (getWidthMain() * 5 / 2 < getScrollView()!!.scrollX) {
							setSelectedPosition(getWidthMain() * 3)
							setPageIndex(3)
						} else {
							setSelectedPosition(getWidthMain() * 2)
							setPageIndex(2)
						}
					} else {
						// From page 3, the last, anything under 23/8 = 2.875 pages returns to page
						// 2 (for example scrollX 2800 with 1000 px pages); otherwise it stays.
						if (getScrollView()!!.scrollX < getWidthMain() * 23 / 8) {
							setSelectedPosition(getWidthMain() * 2)
							setPageIndex(2)
						} else {
							setSelectedPosition(getWidthMain() * 3)
							setPageIndex(3)
						}
					}
					x1 = 0
					// Every release reloads, whether the page changed or not.
					reloadData(this@TimeAnalyze)
				}
			}
			// Scrolling is done here for every event and true is returned, so the scroll view's
			// own scrolling never runs.
			getScrollView()!!.smoothScrollTo(pendingCount, 0)
			return true
		}
	}
	private val overlayTouchListener = View.OnTouchListener { view, event ->
		overlayTouch(this@TimeAnalyze, view, event)
	}

	/**
	 * commit() writes synchronously, so the values are stored before openItem or restartAnalysis
	 * starts the next activity.
	 */
	private fun savePosition() {
		val sharedPreferences = getSharedPreferences("positionX1", 0)
		sharedPreferences.edit().apply {
			putInt("saveX1", pendingCount)
			putInt("no", selectedIndex2)
			commit()
		}
	}

	/**
	 * A new adapter is built each time because the navigation code changes the titles array in
	 * place.
	 */
	private fun refreshSpinner() {
		spinnerAdapter = ArrayAdapter(this, R.layout.my_spinner_textview, titles)
		chartEnabled = true
		modeSpinner.adapter = spinnerAdapter
		modeSpinner.setSelection(actionBarPosition)
	}

	private fun showTitleDialog() {
		val text = EditText(this)
		text.setText(tagFilter)
		val builder = AlertDialog.Builder(this)
		builder.setTitle(R.string.dialog_title)
		builder.setView(text)
		val analyze = this
		builder.setPositiveButton(R.string.ok) { di, which -> onTitleConfirmed(analyze, text, di, which) }
		builder.setNegativeButton(R.string.cancel) { di, which -> onTitleCancelled(di, which) }
		builder.show()
	}

	/**
	 * Adds one tappable label row to the list footer. refreshChart clears the footer first, so one
	 * label is present per draw; a null label adds nothing.
	 */
	private fun addLabel(s: String?) {
		if (s != null) {
			val view = TextView(this)
			view.text = s
			// Row height is a fifth of contentLayout's current height.
			view.layoutParams = LinearLayout.LayoutParams(-1, contentLayout!!.height / 5)
			view.textSize = 20f
			view.setTextColor(Color.GRAY)
			view.gravity = Gravity.CENTER
			footerView!!.addView(view)
			footerView!!.setBackgroundResource(R.color.label_row_bg)
			footerView!!.setOnClickListener { clicked ->
				onGroupRowClick(this@TimeAnalyze, clicked)
			}
		}
	}

	/**
	 * Draws the list's overscroll header: a grey V from the top corners down to the bottom centre,
	 * with the label above it, on a screen-wide strip a quarter of the list height. A null label
	 * gives an empty strip. Any exception, for example a zero list height that createBitmap
	 * rejects, gives null.
	 */
	private fun createLabelBitmap(s: String?): Bitmap? {
		try {
			lineBitmap = Bitmap.createBitmap(screenWidth, listView!!.height / 4, Bitmap.Config.ARGB_8888)
			lineCanvas = Canvas(lineBitmap!!)
			if (s != null) {
				val paint = Paint()
				val path = Path()
				path.moveTo(0f, (lineBitmap!!.height / 10).toFloat())
				path.lineTo((lineBitmap!!.width / 2).toFloat(), lineBitmap!!.height.toFloat())
				path.lineTo(lineBitmap!!.width.toFloat(), (lineBitmap!!.height / 10).toFloat())
				paint.isAntiAlias = true
				paint.style = Paint.Style.FILL
				paint.color = Color.argb(102, 127, 127, 127)
				lineCanvas!!.drawPath(path, paint)
				paint.reset()
				paint.isAntiAlias = true
				paint.textSize = (listView!!.height / 10).toFloat()
				paint.textAlign = Paint.Align.CENTER
				paint.typeface = Typeface.DEFAULT
				paint.color = Color.rgb(127, 127, 127)
				lineCanvas!!.drawText(s, (screenWidth / 2).toFloat(), (listView!!.height / 8).toFloat(), paint)
			}
			return lineBitmap
		} catch (e: Exception) {
			lineBitmap = null
			return lineBitmap
		}
	}

    private var calendarAdapter: CalendarAdapter? = null
    /**
     * True when the week came from the week table, a fling or onRangeClick. setMode(1) then keeps
     * rangeStart..rangeEnd instead of resetting to the current week.
     */
    private var isTableClick = false
    /**
     * Overlap clause "startTime < end and start < stopTime", set by refreshChart before each query
     * is built.
     */
    private var extraWhere: String? = null
    /**
     * Days handed to the calendar adapter as marked days.
     */
    private var dateList: ArrayList<String>? = null
    private var entryList: ArrayList<*>? = null
    private var colorList: ArrayList<String>? = null
    private var topView: LinearLayout? = null
    /**
     * Lets the slide-in animation of contentLayout2 run only once per screen.
     */
    private var firstAnimation = true
    /**
     * Date strings appended by computeDateRange for every summary entry drawChart reads. loadItems
     * copies them into the calendar marks, and drawSummaryOverlay counts the distinct ones for the
     * per-day average; drawChart clears the list at the start.
     */
    private var entries = ArrayList<String>()
    private var defaultTitle = "Month"
    /**
     * Left edge of the page shown, in px; touchListener measures drags from it.
     */
    private var currentHour : Int = 0

    /**
     * Shifts a time by hourOffset hours through Calendar.add; for example, midnight with an offset
     * of 4 becomes 04:00. Negative offsets move it back into the previous day.
     */
    private fun applyTimeOffset(timeMillis: Long): Long {
        val cal = Calendar.getInstance()
        cal.setTimeInMillis(timeMillis)
        cal.add(Calendar.HOUR_OF_DAY, hourOffset.toInt())
        return cal.getTimeInMillis()
    }

    /**
     * Applies spinner position 0 (month), 1 (week) or 2 (day). It sets the range fields, resets
     * the calendar selection and rewrites the titles of the other positions. Called from the
     * spinner callback and from onFling.
     */
    private fun setMode(mode: Int) {
        actionBarPosition = mode
        when (mode) {
            // Month view: the term becomes the calendar's month before the reload, and the day
            // range is reset to logical today.
            0 -> {
                updateMonthRange()
                reloadData()
                clearSelection()
                titles[0] = defaultTitle
                titles[1] = getString(R.string.str215)
                titles[2] = getString(R.string.str209)
                gridDate = currentDateText
                isTableClick = false
                updateDayRange()
            }
            1 -> {
                // When the week did not come from the week table, it resets to the week containing
                // logical today and the calendar jumps to today's month.
                if (!isTableClick) {
                    calendar = Calendar.getInstance() as GregorianCalendar
                    updateMonthRange()
                    calendarAdapter!!.setMonthCalendar(calendar)
                    updateWeekRange()
                }
                reloadData()
                clearSelection()
                titles[0] = formatTitleDate()
                titles[2] = getString(R.string.str209)
                gridDate = currentDateText
                updateDayRange()
            }
            2 -> {
                // The selected day is logical today.
                if (currentDateText == gridDate) {
                    val cal = Calendar.getInstance() as GregorianCalendar
                    // Shifting back by the day-start offset keeps times before the change hour in
                    // the previous day's month. The calendar is replaced only when that month
                    // differs.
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
                reloadData()
                titles[0] = formatTitleDate()
                titles[1] = getString(R.string.str215)
                isTableClick = false
            }
        }
    }

    /**
     * Fills the calendar marks and redraws. In the day view, the marks come from
     * TimeMemoQuery.dates after a queryDates call with the current search, group, offset and
     * caseMode. Otherwise they come from the entries collected by the previous drawChart.
     */
    private fun loadItems() {
        dateList!!.clear()
        if (actionBarPosition == 2) {
            TimeMemoQuery.queryDates(this, searchWord, rangeStart, rangeEnd, extraFilter, hourOffset.toInt(), caseMode)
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
        // At tag level (viewMode 1), contentLayout2 slides in once, on the first load.
        if (viewMode == 1 && firstAnimation) {
            val animation = AnimationUtils.makeInChildBottomAnimation(context)
            animation.duration = 100L
            contentLayout2!!.startAnimation(animation)
            firstAnimation = false
        }
        contentLayout2!!.visibility = View.VISIBLE
    }

    /**
     * Tap on the group header at the top level.
     */
    private fun onCloseClick(view: View) {
        showOptionsDialog()
    }

    /**
     * Same toggle as onGroupRowClick, from the header button at tag level, but without disabling
     * the controls.
     */
    private fun onSortToggleClick(view: View) {
        dayCount = if (dayCount == 0) 1 else 0
        refreshSpinner()
        savePreferenceInt("positionX1", "Select", dayCount)
    }

    /**
     * A week chosen from the week table: start and end, already shifted by hourOffset, become the
     * term. startMillis and endMillis are the unshifted week bounds, used only for the title.
     */
    fun onRangeClick(start: Long, end: Long, startMillis: Long, endMillis: Long, spinnerView: View) {
        progressBar!!.visibility = View.VISIBLE
        rangeStart = start
        rangeEnd = end
        clearSelection()
        // One second is taken off so an end at midnight titles the previous day. For example,
        // Sunday 00:00 to the next Sunday 00:00 reads as the first Sunday to the Saturday.
        val endMillis = endMillis - 1000
        titles[1] = "${DateFormat.format("M/d", startMillis)}-${DateFormat.format("M/d", endMillis)}"
        actionBarPosition = 1
        refreshSpinner()
        // Keeps the setMode(1) run by the spinner callback from resetting the range to the current
        // week.
        isTableClick = true
    }

    /**
     * Tap on footerLayout. previousMonth changes the calendar and title, and refreshSpinner lets
     * the callback apply the month view.
     */
    private fun onPreviousMonthClick(tabView: View) {
        setControlsEnabled(false)
        previousMonth()
        actionBarPosition = 0
        refreshSpinner()

    }

    private fun onNextMonthClick(tabView: View) {
        setControlsEnabled(false)
        nextMonth()
        actionBarPosition = 0
        refreshSpinner()
    }

    /**
     * A calendar cell was tapped: selects that day and switches to the day view.
     */
    private fun onItemClick(parent: AdapterView<*>, view: View, index: Int, id: Long) {
        setControlsEnabled(false)
        colorList = arrayListOf<String>()
        entryList =  arrayListOf<String>()
        // dayItems is read from CalendarAdapter's companion and indexed by grid position; its
        // values are dateFormat strings.
        gridDate = CalendarAdapter.dayItems!![index]
        // The third field of "yyyy-MM-dd" is the day of month; leading zeros are stripped before
        // parsing.
        val day = gridDate!!.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[2]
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
            // Keeps the tapped cell so setMode(2) can reselect it.
            anchorView = view
            (parent.adapter as CalendarAdapter).selectView(view)
            for(i in 0 until TimeMemoQuery.dates.size){
                if(TimeMemoQuery.dates[i] == gridDate){
                    colorList!!.add(TimeMemoQuery.dates[i])
                }
            }
        }
        colorList = null
        // The date title goes into titles[2], and setSelectedDate sets dayStartMillis and
        // dayEndMillis for refreshChart.
        summaryText = formatDateTitle(gridDate!!)
        setSelectedDate(gridDate)
        selectedIndex = 0
        titles[2] = summaryText.toString()
        titles[1] = getString(R.string.str215)
        // actionBarPosition is set before refreshSpinner so the spinner callback applies the day
        // view.
        actionBarPosition = 2
        refreshSpinner()

    }

    /**
     * Time-log query at the top level (chartType 2): one row per finished entry ordered by start
     * time, with the clipped duration as time and a count of entries as totalTime.
     */
    private fun buildSelectQuery(start: Long, end: Long): String {
        // Restricts the count subquery to entries whose stop time falls between the bounds passed
        // through applyTimeOffset.
        val filter = "and stopTime between " + applyTimeOffset(start) + " and " + applyTimeOffset(end) + " "
        val column: String
        val duration: String
        if (viewMode == 1) {
            // At tag level only the tag text is listed; at the top level the tag group name is put
            // in front of it.
            column = "Tag"
        } else {
            column = "COALESCE(mTag, '') || ' ' || Tag"
        }
        duration = buildDurationExpression(start, end)
        startLabel = "select count(stopTime) from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + filter + " " + searchWord + extraFilter
        // System.currentTimeMillis() keeps entries with a future stop time out of both the rows
        // and the totals.
        currentQuery = "select timeMemoDB._ID as id,mTagNum,color," + column + " as mTag,Tag, mTag as mTagSub, startTime, stopTime, " + duration + " as time, ("+startLabel+") as totalTime, memo ,timeMemoDB._ID as ids from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and stopTime<" + System.currentTimeMillis() +  " " + searchWord + " " + extraWhere + extraFilter + "order by startTime asc"
        // Set here so drawChart, which receives this string as its argument, already sees
        // chartType 2.
        chartType = 2
        return currentQuery as String
    }

    /**
     * Summary query (chartType 0): one row per mTagNum. Each row has the sum of clipped durations
     * as time and the grand sum as totalTime. It also carries the ids, durations, start times and
     * stop times of its entries joined with '/' for drawChart to spread over days. Rows come
     * largest first, so row 0 holds the tallest total.
     */
    private fun buildSumQuery(start: Long, end: Long): String {
        val duration = buildDurationExpression(start, end)
        startLabel = "select sum(" + duration + ")  from timeMemoDB where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + searchWord + extraFilter
        currentQuery = "select mTagNum,color,mTag, sum(" + duration + ") as time, ("+startLabel+") as totalTime, group_concat(timeMemoDB._ID,'/') as ids, group_concat(" + duration + ",'/') as durations, group_concat(startTime,'/') as times, group_concat(stopTime,'/') as times2 from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and stopTime<" + System.currentTimeMillis() + " " + extraWhere + searchWord + " " + extraFilter + "group by (mTagNum) order by time desc "
        chartType = 0
        return currentQuery as String
    }

    /**
     * Builds the day title from a dateFormat string. The text uses the string's month and day, but
     * the weekday comes from the calendar's year and month, so the day is expected to lie in the
     * calendar's month.
     */
    private fun formatDateTitle(day: String): SpannableStringBuilder {
        val parts = day.split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val cal = calendar.clone() as GregorianCalendar

        cal.set(Calendar.DAY_OF_MONTH, parts[2].toInt())
        val text = String.format(getString(R.string.calendar_date), parts[1].replace("^0*".toRegex(), ""), parts[2].replace("^0*".toRegex(), ""), getWeekdayName(cal.get(Calendar.DAY_OF_WEEK)))
        val builder = SpannableStringBuilder()
        builder.append(text)
        return builder
    }

    /**
     * SQL CASE giving the milliseconds of an entry counted in [start, end]. Short entries (at most
     * 24 h) crossing a boundary count 0 or in full depending on caseMode. Longer ones are clipped:
     * end − startTime, stopTime − start, or end − start when covering the range. Example with
     * caseMode 1, range 1000..2000 and entry 500..1500: the first branch needs start < startTime
     * and fails, so the else gives the full 1000. With caseMode 2 the first branch matches and
     * gives 0.
     */
    private fun buildDurationExpression(start: Long, end: Long): String {
        return "case " + (if (caseMode == 1)
            " when " + start + "<startTime and " + end + "<stopTime and stopTime-startTime <=24*3600*1000   then 0 "
        else
            " when startTime<" + start + " and stopTime<" + end + " and stopTime-startTime <=24*3600*1000   then 0 ") + " when " + start + "<startTime and " + end + "<stopTime and stopTime-startTime >24*3600*1000 then " + end + "-startTime " + " when startTime<" + start + " and stopTime<" + end + " and stopTime-startTime >24*3600*1000 then stopTime-" + start + " when startTime<" + start + " and " + end + "<stopTime then " + (end - start) + " else stopTime-startTime end "
    }

    /**
     * Month title from the str225 pattern applied to the calendar.
     */
    private fun formatTitleDate(): String {
        return android.text.format.DateFormat.format(getString(R.string.str225), calendar).toString()
    }

    /**
     * Inactive entries keep their colour at a third of the alpha; for example, 179 becomes 59.
     */
    private fun colorWithAlpha(colorText: String?, alpha: Int, isActive: Boolean): Int {
        if (isActive) {
            val rgb = RgbColor(colorText)
            return Color.argb(alpha, rgb.red, rgb.green, rgb.blue)
        }
        val rgb = RgbColor(colorText!!)
        // Inactive colors use a third of the alpha
        return Color.argb(alpha / 3, rgb.red, rgb.green, rgb.blue)
    }

    /**
     * Consumes the long click on a calendar cell, so no item click follows. The long press itself
     * still reaches gestureDetector through overlayTouchListener, which opens the month picker.
     */
    private fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        return true
    }

    /**
     * Draws one slice of the summary pie on canvas and returns a row bitmap with a bar of the same
     * fraction, right-aligned on the bottom fifth. For example, 2 h of an 8 h total gives fraction
     * 0.25 and a 90° slice. It is drawn as 89°, so a 1° gap separates slices.
     */
    private fun drawPieSlice(color: Int, duration: Long, maxValue: Long, rectF: RectF, canvas: Canvas, index: Int): BitmapDrawable {
        val width = contentLayout2!!.width
        var sweepAngle: Float = 0.toFloat()
        var fraction: Float = 0.toFloat()
        // A zero total leaves fraction and sweep at 0, and the slice is drawn at the 1° minimum.
        if (maxValue != 0L) {
            fraction = (duration.toDouble() / maxValue).toFloat()
            sweepAngle = 360 * fraction
        }
        val paint = Paint()
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        val total = chartHeight / 5
        paint.color = color
        // Slices under 1° are widened to 1°, and a full 360° becomes 361 so the drawn sweep (minus
        // 1) is a whole circle. startAngle advances by the widened value.
        val angle = if (sweepAngle < 1) 1F else sweepAngle
        val sweepAngle2 = if (angle == 360F) 361F else angle
        canvas.drawArc(rectF, startAngle, sweepAngle2 - 1, true, paint)
        // Index 0 is the main chart; the preview (index 1) must not append to the stacks again.
        if (index == 0) {
            backStack.add(startAngle)
            forwardStack.add(duration)
        }
        angleSum += 360 * fraction
        startAngle += sweepAngle2

        val safeWidth = if (width == 0) 1 else width
        val safeHeight = if (total == 0) 1 else total
        val bitmap: Bitmap
        // Summary rows get an outlined bar plus a 10 px fading shadow along the bottom, with alpha
        // stepping from 50 down to 5 by 5. Other chart types get the plain bar.
        if (chartType == 0) {
            val bitmapHeight = safeHeight + 10
            bitmap = Bitmap.createBitmap(safeWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val miniCanvas = Canvas(bitmap!!)
            miniCanvas.drawRect(safeWidth.toFloat() - safeWidth * fraction, safeHeight.toFloat()*0.8F, safeWidth.toFloat(), safeHeight.toFloat(), paint)
            paint.style = Paint.Style.STROKE
            paint.color = Color.argb(255, 255, 255, 255)
            miniCanvas.drawRect(safeWidth.toFloat() - safeWidth * fraction, safeHeight.toFloat()*0.8F, safeWidth.toFloat(), safeHeight.toFloat(), paint)
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(155, 51, 51, 51)
            miniCanvas.drawLine(0F, bitmapHeight.toFloat(), safeWidth.toFloat(), bitmapHeight.toFloat(), paint)
            // Fading shadow below the bar
            var alpha = 50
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
     * While disabled, the progress bar shows; loadItems enables the controls again.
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

    private lateinit var listView: OverScrollListView
    private lateinit var canvas: Canvas
    private lateinit var calendarCanvas: Canvas
    /**
     * One list of TimeSlot per summary row, in cursor order, filled by drawChart.
     */
    private lateinit var barColumns: ArrayList<ArrayList<TimeSlot?>>
    /**
     * Square pie area centred in the chart bitmap. drawChart sets it; createBarDrawable and
     * refreshChart's backdrop reuse it.
     */
    private lateinit var pieBounds: RectF
    private lateinit var axisCanvas: Canvas
    /**
     * Hour at which a logical day starts, from "dayChangeTime". It may be negative, for a day
     * starting the previous evening.
     */
    private var hourOffset: Byte = 0
    /**
     * Read-only alias of actionBarPosition used while drawing: 0 month, 1 week, 2 day.
     */
    private val viewState get() = actionBarPosition
    private lateinit var contentLayout: LinearLayout
    private lateinit var contentLayout2: LinearLayout
    private lateinit var frameLayout: FrameLayout
    private lateinit var toolbar: Toolbar
    private lateinit var chartImage: ImageView
    private lateinit var bottomImage: ImageView
    private lateinit var bottomImage2: ImageView

    /**
     * One bar piece. day is the 1-based column (day of month, day of week, or 1 in the day view),
     * duration is its height in ms, offset is the base it sits on, and color is its paint.
     */
    inner class TimeSlot(val day: Int, val duration: Long, val offset: Long, val color: Int)

    // The bar drawing (drawGraph, layoutBars, OrderComparator) names a slot by its place in the
    // chart: the x position, the height of the piece and the base it is stacked on.
    private val TimeSlot.index get() = day
    private val TimeSlot.startTime get() = duration
    private val TimeSlot.stopTime get() = offset

    /**
     * Runs mainSql and draws everything for one period. That is the pie (summaries) or 24-hour
     * dial (logs) on bitmap, and per-day stacked bars and running-total lines with an hour axis on
     * cachedBitmap2 outside the day view. It also draws a 31-day by 24-hour month overview on
     * bitmapB and builds the list rows as CustomData. optPieStart and optPieEnd are the bounds
     * entries are clipped to. chartType must already be set by the builder that produced mainSql.
     */
    private fun drawChart(mainSql: String, optPieStart: Long, optPieEnd: Long) {
        // Here filterIndex is the rule for entries crossing the range: caseMode
        val filterIndex = caseMode
        backStack.clear()
        forwardStack.clear()
        var pieDisplayWidth = 0
        var righthalf = 0
        // −90° puts the first slice at twelve o'clock.
        startAngle = -90f
        pieDisplayWidth = chartHeight
        righthalf = chartWidth
        // Bitmap.createBitmap rejects zero sizes, which occur before layout.
        if (pieDisplayWidth == 0) pieDisplayWidth = 1
        if (righthalf == 0) righthalf = 1
        bitmap = Bitmap.createBitmap(righthalf, pieDisplayWidth, Bitmap.Config.ARGB_8888)
        canvas = Canvas(bitmap!!)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        val path = Path()
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.isAntiAlias = true
        paint.color = Color.argb(77, 127, 127, 127)
        // Two chevrons at the left and right edges, between one and two thirds of the height,
        // hinting at the horizontal pages.
        path.moveTo(5f, pieDisplayWidth.toFloat() / 3)
        path.lineTo(righthalf.toFloat() / 25, pieDisplayWidth.toFloat() / 2)
        path.lineTo(5f, pieDisplayWidth - pieDisplayWidth.toFloat() / 3)
        path.moveTo((righthalf - 5).toFloat(), pieDisplayWidth.toFloat() / 3)
        path.lineTo(righthalf * 24 / 25f, pieDisplayWidth.toFloat() / 2)
        path.lineTo((righthalf - 5).toFloat(), pieDisplayWidth - pieDisplayWidth.toFloat() / 3)
        canvas.drawPath(path, paint)
        // The list is detached while drawing; the new MemoListAdapter is attached at the end of
        // the month-grid block.
        listView.adapter = null
        var path2 = 0f
        // Pie diameter: the shorter side less an eighth. For example, 1080×900 gives 900 − 112 =
        // 788 px.
        if (righthalf <= pieDisplayWidth) {
            path2 = (righthalf - righthalf / 8).toFloat()
        } else {
            path2 = (pieDisplayWidth - pieDisplayWidth / 8).toFloat()
        }
        pieBounds = RectF((righthalf - path2) / 2, (pieDisplayWidth - path2) / 2, (righthalf - path2) / 2 + path2, (pieDisplayWidth - path2) / 2 + path2)
        val paint2 = Paint()
        paint2.style = Paint.Style.FILL
        paint2.isAntiAlias = true
        if (chartType == 2 || chartType == 4) {
            if (themeMode == 0) {
                paint2.color = -0x1000000
            } else {
                paint2.color = -0x1
            }
        }
        // The zero value shown if the query returns no rows.
        summaryText = Companion.formatDuration(context, 0L, chartType)
        val sdb = dbHelper!!.readableDatabase
        val cursor = sdb.rawQuery(mainSql, null)
        if (cursor != null) {
            val customDataList = ArrayList<CustomData>()
            val columnIndexEndTime = cursor.getColumnIndex("time")
            val columnIndexTotalTime = cursor.getColumnIndex("totalTime")
            val tagId = ArrayList<Int>()
            tagId.clear()
            // shift sums clipped log lengths, streak counts counted rows, and tallestStack tracks
            // the largest day total for the bar scale, starting at 1 ms.
            var shift = 0L
            var streak = 0
            var tallestStack = 1L
            bottomImage.setBackgroundColor(Color.argb(0, 0, 0, 0))
            cachedBitmap2 = Bitmap.createBitmap(righthalf, pieDisplayWidth, Bitmap.Config.ARGB_8888)
            axisCanvas = Canvas(cachedBitmap2!!)
            axisCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            // In the day view only the left chevron is drawn, on the axis bitmap.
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
            // computeDateRange appends to entries for each summary entry read below.
            entries.clear()
            barColumns = ArrayList()
            var barSegments = ArrayList<TimeSlot?>()
            var daysInRange = 0
            // Number of day columns: the days of the calendar's month, 7, or 1.
            when (viewState) {
                0 -> daysInRange = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                1 -> daysInRange = 7
                else -> daysInRange = 1
            }
            // previousTagDuration holds each day's running stack height over all rows read so far.
            // minTagDuration is its copy from before the current row, giving each new piece its
            // base. For example, on day 5 with tag A at 2 h, then tag B at 1 h, B's piece has
            // offset 2 h and duration 1 h. Log charts skip stacking and get empty arrays.
            var previousTagDuration: LongArray
            var minTagDuration: LongArray
            if (chartType == 2 || chartType == 4) {
                if (viewState == 0) {
                    val column = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    daysInRange = column
                }
                previousTagDuration = LongArray(0)
                minTagDuration = LongArray(0)
            } else {
                previousTagDuration = LongArray(daysInRange)
                for (k in 0..<daysInRange) {
                    previousTagDuration[k] = 0
                }
                minTagDuration = previousTagDuration.copyOf(daysInRange)
            }
            var moveToFirst = cursor.moveToFirst()
            while (moveToFirst) {
                // The entry ids of the row are kept so the month overview colours only entries
                // belonging to this chart.
                val tagIdStr = cursor.getString(cursor.getColumnIndex("ids"))
                val splitted = """/""".toRegex().split(tagIdStr, 0)
                val tagIdList = splitted.dropLastWhile { it.isEmpty() }.toTypedArray()
                for (j in tagIdList.indices) tagId.add(tagIdList[j].toInt())
                val mTagName: String?
                if (chartType == 2 || chartType == 4) {
                    // Log charts name rows by the mTagSub column, summaries by mTag.
                    mTagName = cursor.getString(cursor.getColumnIndex("mTagSub"))
                } else {
                    mTagName = cursor.getString(cursor.getColumnIndex("mTag"))
                }
                var colorStr = cursor.getString(cursor.getColumnIndex("color"))
                // totalTime is the same subquery on every row, so currentTime ends up as the grand
                // total.
                currentTime = cursor.getLong(columnIndexTotalTime)
                val mTag = if (mTagName != null) cursor.getString(cursor.getColumnIndex("mTag")) else null
                val customData = CustomData()
                val tagColor = RgbColor(colorStr)
                var timeSuffix = ""
                val rowBitmap: Bitmap
                var recorded: Boolean
                if (chartType != 2 && chartType != 4) {
                    // In the week view, each row's colour is varied by the number of rows counted
                    // so far, through RgbColor.adjust.
                    if (viewState == 1) tagColor.adjust(streak)
                    val bar = drawPieSlice(Color.argb(255, tagColor.r, tagColor.g, tagColor.b), cursor.getLong(columnIndexEndTime), cursor.getLong(columnIndexTotalTime), pieBounds, canvas, 0)
                    rowBitmap = bar.bitmap
                    summaryText = Companion.formatDuration(context, cursor.getLong(columnIndexTotalTime), chartType)
                    // The three '/'-joined lists are parallel: element l of each describes the
                    // same entry.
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
                        // Gives the day the entry is counted on, and records its dates in entries.
                        val cal = computeDateRange(starts[l].toLong(), ends[l].toLong())
                        // Long entries are cut at each day boundary. For example, with offset 0,
                        // an entry from 10:00 on day 3 to 06:00 on day 5 gives 14 h to day 3 and
                        // 24 h to day 4 inside the loop. The final 6 h go to day 5 after it.
                        if (durationMs > DateUtils.DAY_IN_MILLIS) {
                            // An entry longer than a day is split over every day it covers
                            val separateCal = Calendar.getInstance()
                            when (viewState) {
                                0 -> day = cal.get(Calendar.DAY_OF_MONTH)
                                1 -> day = cal.get(Calendar.DAY_OF_WEEK)
                                else -> day = 1
                            }
                            separateCal.timeInMillis = starts[l].toLong()
                            truncateCalendar(separateCal)
                            separateCal.add(Calendar.HOUR_OF_DAY, hourOffset.toInt())
                            var segmentStart = starts[l].toLong()
                            // A start before the range is moved to the range start.
                            if (segmentStart < optPieStart) segmentStart = optPieStart
                            do {
                                if (segmentStart < separateCal.timeInMillis) {
                                    // Days beyond the array, such as day 8 in a week, are not
                                    // added to the stack height.
                                    for (s in previousTagDuration.indices) {
                                        if (day == s + 1) {
                                            previousTagDuration[s] += separateCal.timeInMillis - segmentStart
                                            break
                                        }
                                    }
                                    var match = true
                                    // A piece for a day already present is merged into it, keeping
                                    // its colour. Otherwise a new piece is appended if the day is
                                    // inside the period.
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
                            // Short entries add their whole, already clipped, duration to one day.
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
                            for (k in barSegments.indices) {
                                val element = barSegments[k]
                                if (element != null) {
                                    if (day == element.day) {
                                        barSegments[k] = TimeSlot(day, element.duration + durationMs, minTagDuration[day - 1], element.color)
                                        // After merging, the outer loop moves on to the next entry
                                        // without appending.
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
                    // Row 0 is the largest tag total (the query is ordered by time desc), which
                    // sets the line-chart scale.
                    if (cursor.position == 0) maxDuration = cursor.getLong(cursor.getColumnIndex("time"))
                    for (l in previousTagDuration.indices) {
                        if (tallestStack < previousTagDuration[l]) tallestStack = previousTagDuration[l]
                    }
                    paint2.style = Paint.Style.FILL
                    paint2.color = Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                    // The snapshot is taken after the row, so the next row's pieces stack on top
                    // of this one's.
                    minTagDuration = previousTagDuration.copyOf(previousTagDuration.size)
                    // Appended once per row, so barColumns indices match list positions.
                    barColumns.add(barSegments)
                    timeSuffix = ""
                    recorded = true
                } else {
                    // Highlight mode: rows other than the selected id turn grey.
                    if (selectedIndex != 0 && cursor.getInt(cursor.getColumnIndex("id")) != selectedIndex) {
                        colorStr = "226,226,226"
                    }
                    var selStart = cursor.getLong(cursor.getColumnIndex("startTime"))
                    var selEnd = cursor.getLong(cursor.getColumnIndex("stopTime"))
                    var isTruncated: Boolean
                    // An entry starting before the range: long ones are clipped to the start.
                    // Short ones under caseMode 2 become inactive and zero-length, counted in the
                    // previous range; otherwise they count in full.
                    if (selStart < optPieStart) {
                        if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) >= DateUtils.DAY_IN_MILLIS) {
                            selStart = optPieStart
                            isTruncated = true
                            recorded = true
                        } else if (filterIndex == 2) {
                            // Inactive rows are drawn faded and are not counted in streak.
                            customData.isActive = false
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
                    // An entry ending after the range: short ones under caseMode 1 become inactive
                    // and zero-length, and long ones are clipped to the range end.
                    if (optPieEnd < selEnd) {
                        if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) < DateUtils.DAY_IN_MILLIS) {
                            if (filterIndex == 1) {
                                customData.isActive = false
                                selEnd = selStart
                                isTruncated = true
                                recorded = false
                            }
                        } else {
                            selEnd = optPieEnd
                            isTruncated = true
                        }
                    }
                    // Clipped length. For example, a 30 h entry that began 6 h before the range
                    // and ends inside it adds 24 h to shift.
                    val shiftM = selEnd - selStart
                    shift += shiftM
                    // Clipped or inactive rows also show the entry's full length in parentheses on
                    // a second line.
                    if (isTruncated) {
                        timeSuffix = "\n(" + Companion.formatDuration(
                            context,
                            cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")), chartType
                        ) + ")"
                    }
                    if (cursor.getString(cursor.getColumnIndex("mTagSub")) != null && viewMode == 0) {
                        customData.tagLength = cursor.getString(cursor.getColumnIndex("mTagSub")).length
                    }
                    // Draws the entry's arc on the dial (drawMode 0) and returns its 24-hour row
                    // strip.
                    val bar = createBarDrawable(colorStr, cursor.getLong(cursor.getColumnIndex("startTime")), cursor.getLong(cursor.getColumnIndex("stopTime")), optPieStart, optPieEnd, customData.isActive, canvas, pieBounds, 0)
                    rowBitmap = bar.bitmap
                    // For log rows, maxDuration takes totalTime; the axis code below rounds it up
                    // to whole ticks.
                    maxDuration = cursor.getLong(cursor.getColumnIndex("totalTime"))
                    paint2.color = Color.argb(255, tagColor.r, tagColor.g, tagColor.b)
                    val dateRange = computeDateRange(cursor.getLong(cursor.getColumnIndex("startTime")), cursor.getLong(cursor.getColumnIndex("stopTime")))
                    // Log entries of a day or more are split per day like the summaries, but each
                    // piece starts from base 0. The final piece is added even for inactive
                    // entries.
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
                            // Ends when the next boundary passes the clipped end or the day passes
                            // the month length.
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
                // The row bitmap and its formatted time come from the chart branch above.
                customData.setBitmap(rowBitmap)
                customData.setTime(Companion.formatDuration(context, cursor.getLong(columnIndexEndTime), chartType).toString() + timeSuffix)
                // Percent of the total. For example, 90 min of 6 h gives round(100 × 5,400,000 /
                // 21,600,000) = 25, shown as "25%" with value 0.25. A zero total shows 0%.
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
                    // Log rows show "M/d  9:05 ~ 10:30" for a same-day entry and "M/d  22:00~M/d
                    // 1:30" when the entry ends on another day.
                    val startDate = DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("startTime"))).toString()
                    val stopPart = if (startDate == DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("stopTime"))).toString()) {
                        " ~ "
                    } else {
                        "~" + DateFormat.format("M/d", cursor.getLong(cursor.getColumnIndex("stopTime"))) + " "
                    }
                    mergedTag = startDate + "  " + DateFormat.format("k:mm", cursor.getLong(cursor.getColumnIndex("startTime"))) + stopPart + DateFormat.format("k:mm", cursor.getLong(cursor.getColumnIndex("stopTime")))
                    // viewMode 2 shows the memo beside the time text, and viewMode 3 names the row
                    // by its tag. Levels 0 and 1 put the time text in the memo and the tag in the
                    // name.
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
                // Only the top level tints rows. Summaries follow displayMode; log rows, and any
                // chart under a tag filter, are brighter when active than when inactive.
                if (viewMode == 0) {
                    if (chartType == 0) {
                        if (displayMode == 0) {
                            customData.backgroundColor = Color.argb(153, tagColor.r, tagColor.g, tagColor.b)
                        } else if (displayMode == 1) {
                            customData.backgroundColor = Color.argb(51, tagColor.r, tagColor.g, tagColor.b)
                            customData.strokeAlpha = tagColor.withAlpha(255)
                        }
                    } else if (chartType == 2 || tagFilter.length > 0) {
                        if (customData.isActive) {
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
                // Inactive rows are not counted, so the per-entry average divides only by counted
                // entries.
                if (recorded) streak++
                moveToFirst = cursor.moveToNext()
            }
            // For log charts the bar scale uses the longest single day piece.
            if (chartType == 2 || chartType == 4) {
                for (l in barSegments.indices) {
                    if (tallestStack < barSegments[l]!!.duration) tallestStack = barSegments[l]!!.duration
                }
            }
            // Axes, bars and lines are skipped in the day view, where the dial carries the
            // information.
            if (viewState != 2) {
                val gridPaint = Paint()
                gridPaint.color = Color.rgb(123, 123, 123)
                gridPaint.style = Paint.Style.FILL
                gridPaint.strokeWidth = 1f
                gridPaint.isAntiAlias = true
                // Axis labels are 2/33 of the chart height.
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
                val axisLabelMetrics = paint3.fontMetrics
                // Hour step of the vertical axis, chosen from the largest total
                var zoomCoef = 1
                // Despite its name, this holds hours: maxDuration / 3,600,000.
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
                // The scale top is rounded up to the next step. For example, 13.5 h gives zoomCoef
                // 2 and maxTicks = (13 / 2) × 2 + 2 = 14, so maxDuration becomes 14 h.
                val maxTicks = (resultMinutes.toInt() / zoomCoef) * zoomCoef + zoomCoef
                maxDuration = maxTicks * 3600000L
                val oneTickValue = maxTicks.toFloat()
                // Stacked-bar multiplier: the tallest day in hours divided by the steps of the
                // line scale, rounded up. For example, tallestStack 30 h with maxTicks 14 and
                // zoomCoef 2 gives ceil(30 / 7) = 5, scaledTicks = 35 and a bar scale of 35 h.
                val maxTicks2 = ceil((tallestStack.toFloat() / 3600000 / (oneTickValue / zoomCoef)).toDouble()).toInt()
                val scaledTicks = maxTicks2 * maxTicks / zoomCoef
                val longestTimestamp = (3600000 * scaledTicks).toLong()
                axisWidth = righthalf.toFloat()
                // Leaves room on the right for the widest label: the top tick number or "0.5".
                axisWidth -= if (1 < zoomCoef) paint3.measureText(maxTicks.toString()) else paint3.measureText("0.5")
                axisWidth -= 0
                // ascent is negative, so this is the height less one label line.
                axisBottom = paint4.ascent() + pieDisplayWidth.toFloat() - paint4.descent()
                if (themeMode == 0) {
                    paint3.color = Color.rgb(0, 0, 0)
                    paint4.color = Color.rgb(0, 0, 0)
                } else {
                    paint3.color = Color.rgb(255, 255, 255)
                    paint4.color = Color.rgb(255, 255, 255)
                }
                // Column width per day.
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
                if (viewState == 0) {
                    // Alternate the shading of each week, switching on Sundays
                    val mutableCal = calendar.clone() as Calendar
                    mutableCal[Calendar.DAY_OF_MONTH] = 1
                    // Background strip under the axis, behind the day labels.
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
                // With a one-hour scale there are six grid lines, at sixths of the height.
                if (maxTicks <= 1) {
                    for (l in 0..5) {
                        axisCanvas.drawLine(0f, axisBottom - axisBottom / 6f * l, 0 + axisWidth, axisBottom - axisBottom / 6f * l, gridPaint)
                        axisCanvas.drawLine(0 + axisWidth - axisCanvas.width / 50, axisBottom - axisBottom / 6f * l, 0 + axisWidth, axisBottom - axisBottom / 6f * l, axisColor)
                    }
                } else {
                    // Otherwise a line, plus a short tick at the right axis, is drawn every
                    // zoomCoef hours.
                    for (l in 0..<maxTicks) {
                        if (l % zoomCoef == 0) {
                            axisCanvas.drawLine(0f, axisBottom - axisBottom / oneTickValue * l, 0 + axisWidth, axisBottom - axisBottom / oneTickValue * l, gridPaint)
                            axisCanvas.drawLine(0 + axisWidth - axisCanvas.width / 50, axisBottom - axisBottom / oneTickValue * l, 0 + axisWidth, axisBottom - axisBottom / oneTickValue * l, axisColor)
                        }
                    }
                }
                axisCanvas.drawLine(0 + axisWidth, 0f, 0 + axisWidth, axisBottom, axisColor)
                if (chartType != 2 && chartType != 4) {
                    // Bars for every row are drawn first, then the lines from the last row to the
                    // first, so the largest tag's line ends up on top.
                    for (k in barColumns.indices) {
                        layoutBars(axisBottom, longestTimestamp, dayWidth, barColumns[k])
                    }
                    axisCanvas.drawLine(0f, axisBottom, 0 + axisWidth, axisBottom, axisColor)
                    paint2.style = Paint.Style.FILL
                    for (k in barColumns.size - 1 downTo 0) {
                        paint2.color = barColumns[k][0]!!.color
                        drawGraph(righthalf, axisWidth, 0f, axisBottom, maxDuration, dayWidth, barColumns[k], paint2, 0, axisCanvas)
                    }
                } else {
                    // Log charts draw one bar set and one line. Any exception, such as an empty
                    // list at barSegments[0], leaves the chart without them.
                    try {
                        layoutBars(axisBottom, longestTimestamp, dayWidth, barSegments)
                        if (viewState == 0) {
                            daysInRange = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                        }
                        val actual = barSegments.size
                        // Zero-length placeholders are added for each day 0..daysInRange+1 without
                        // an entry, so the running-total line spans the whole width. drawGraph
                        // draws no dot for day 0.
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
                // Blurred copies in the contrasting colour give the left labels a halo; paint4
                // draws the text over them.
                gridPaint.maskFilter = BlurMaskFilter(5f, BlurMaskFilter.Blur.NORMAL)
                paint3.color = Color.rgb(123, 123, 123)
                // Left labels follow the bar scale (i × maxTicks2 / zoomCoef), right labels the
                // line scale (i hours).
                for (i in 1..<maxTicks) {
                    if (i % zoomCoef == 0) {
                        gridPaint.textAlign = Paint.Align.LEFT
                        gridPaint.typeface = Typeface.DEFAULT
                        paint3.typeface = Typeface.DEFAULT
                        var middleTick: String = (i * maxTicks2 / zoomCoef).toString()
                        // The top label gets "h". For example, with maxTicks 14 and zoomCoef 2, i
                        // = 12 satisfies 14 ≤ 14 and i = 10 does not.
                        if (maxTicks <= i + zoomCoef) middleTick += "h"
                        axisCanvas.drawText(middleTick, 0f, axisBottom - axisBottom / oneTickValue * i, gridPaint)
                        axisCanvas.drawText(middleTick, 0f, axisBottom - axisBottom / oneTickValue * i, paint4)
                        gridPaint.textAlign = Paint.Align.RIGHT
                        gridPaint.typeface = Typeface.DEFAULT_BOLD
                        paint3.typeface = Typeface.DEFAULT_BOLD
                        axisCanvas.drawText(i.toString(), righthalf.toFloat(), axisBottom - axisBottom / oneTickValue * i - (axisLabelMetrics.ascent + axisLabelMetrics.descent) / 2, paint3)
                    }
                }
                // Unit mark at the top right.
                axisCanvas.drawText("h", righthalf.toFloat(), -(axisLabelMetrics.ascent + axisLabelMetrics.descent), paint3)
                paint3.typeface = Typeface.DEFAULT
                // Small bar scales get half-hour and one-hour labels on the left.
                if (scaledTicks <= 1) {
                    gridPaint.textAlign = Paint.Align.LEFT
                    gridPaint.typeface = Typeface.DEFAULT
                    axisCanvas.drawText("0.5", 0f, axisBottom - axisBottom / oneTickValue / 2, gridPaint)
                    axisCanvas.drawText("0.5", 0f, axisBottom - axisBottom / oneTickValue / 2, paint4)
                    axisCanvas.drawText("1h", 0f, -(axisLabelMetrics.ascent + axisLabelMetrics.descent), gridPaint)
                    axisCanvas.drawText("1h", 0f, -(axisLabelMetrics.ascent + axisLabelMetrics.descent), paint4)
                }
                paint3.typeface = Typeface.DEFAULT_BOLD
                // A one-hour line scale gets the same labels on the right.
                if (maxTicks <= 1) {
                    axisCanvas.drawText("0.5", righthalf.toFloat(), axisBottom - axisBottom / oneTickValue / 2, paint3)
                    axisCanvas.drawText("1h", righthalf.toFloat(), -(axisLabelMetrics.ascent + axisLabelMetrics.descent), paint3)
                }
                paint3.textAlign = Paint.Align.CENTER
                if (viewState == 0) {
                    paint3.typeface = Typeface.DEFAULT
                    var l = 5
                    // Day numbers every fifth day: 5, 10, 15 and so on.
                    while (l <= calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                        axisCanvas.drawText(l.toString(), dayWidth * l + 0 - dayWidth / 2, pieDisplayWidth.toFloat() - paint3.descent(), paint3)
                        axisCanvas.drawLine(dayWidth * l + 0 - dayWidth / 2, axisBottom - axisCanvas.height / 50, dayWidth * l + 0 - dayWidth / 2, axisBottom, axisColor)
                        l += 5
                    }
                } else if (viewState == 1) {
                    val paint6 = Paint()
                    for (j in 1..<8) {
                        paint6.set(paint3)
                        // Sunday (j = 1 for getWeekdayName) gets its own colour.
                        if (j == 1) {
                            paint6.color = -0x10000
                        }
                        axisCanvas.drawText(getWeekdayName(j).toString(), dayWidth * j + 0 - dayWidth / 2, pieDisplayWidth.toFloat() - paint3.descent(), paint6)
                        axisCanvas.drawLine(dayWidth * j + 0 - dayWidth / 2, axisBottom - axisCanvas.height / 50, dayWidth * j + 0 - dayWidth / 2, axisBottom, axisColor)
                    }
                }
            }
            // Day-log dial: h overlapping wedges from the day-start angle (hourOffset × 15 − 90),
            // each widening by `bright` degrees. For example, h 20 with bright 0.5 gives widths 0
            // to 9.5°.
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
                    canvas.drawArc(pieBounds, (hourOffset * 15.0f - 90.0f), (j * bright), true, shadowPaint)
                    j++
                    h--
                }
            }
            // For log charts the centre figure is the sum of clipped lengths.
            if (chartType == 2 || chartType == 4) currentTime = shift
            if ((tagFilter.length > 0 && chartType == 2) || chartType == 2 || chartType == 4) {
                // averageMode 0 divides by the counted rows; drawSummaryOverlay handles mode 1.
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
            // A centre disc of diameter 0.8 × path2 turns the pie into a ring.
            canvas.drawArc(RectF(righthalf / 2 - path2 / 2.5f, pieDisplayWidth / 2 - path2 / 2.5f, righthalf / 2 + path2 / 2.5f, pieDisplayWidth / 2 + path2 / 2.5f), 0f, 360f, true, centralCirclePaint)
            if (chartType == 2 || chartType == 4) {
                // Hour ticks and labels around the 24-hour dial
                val tickPaint = Paint()
                tickPaint.isAntiAlias = true
                tickPaint.color = Color.GRAY
                var i = 0
                // 25 ticks, one per hour at 15° each, with the 25th repeating the top. Every third
                // is thicker, and each runs from the rim to 95% of the radius.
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
                val labelSize = (pieDisplayWidth - path2) / 2
                circleLabelPaint.textSize = labelSize
                circleLabelPaint.textAlign = Paint.Align.CENTER
                val circleLabelMetrics = circleLabelPaint.fontMetrics

                // Hour labels every three hours. The padding spaces push the centred text away
                // from the rim on the sides.
                canvas.drawText("0", (righthalf / 2).toFloat(), labelSize - 2, circleLabelPaint)
                canvas.drawText("   3", ((righthalf + path2 * cos(Math.toRadians(-45.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(-45.0))) / 2).toFloat(), circleLabelPaint)
                canvas.drawText("   6", (righthalf + path2) / 2, pieDisplayWidth / 2f - (circleLabelMetrics.ascent + circleLabelMetrics.descent) / 2, circleLabelPaint)
                canvas.drawText("   9", ((righthalf + path2 * cos(Math.toRadians(45.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(45.0))) / 2).toFloat() + labelSize, circleLabelPaint)
                canvas.drawText("12", (righthalf / 2).toFloat(), pieDisplayWidth.toFloat(), circleLabelPaint)
                canvas.drawText("15   ", ((righthalf + path2 * cos(Math.toRadians(135.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(135.0))) / 2).toFloat() + labelSize, circleLabelPaint)
                canvas.drawText("18     ", (righthalf - path2) / 2, pieDisplayWidth / 2f - (circleLabelMetrics.ascent + circleLabelMetrics.descent) / 2, circleLabelPaint)
                canvas.drawText("21   ", ((righthalf + path2 * cos(Math.toRadians(225.0))) / 2).toFloat(), ((chartHeight + path2 * sin(Math.toRadians(225.0))) / 2).toFloat(), circleLabelPaint)
            }
            chartImage.setImageBitmap(BitmapDrawable(resources, bitmap).bitmap)
            bottomImage.setImageBitmap(BitmapDrawable(resources, cachedBitmap2).bitmap)
            // Month overview: 24 hour columns by 31 day rows, used as the background of
            // contentLayout.
            bitmapB = Bitmap.createBitmap(chartWidth, pieDisplayWidth, Bitmap.Config.ARGB_8888)
            val bitmapDrawableB = BitmapDrawable(resources, bitmapB)
            calendarCanvas = Canvas(bitmapB!!)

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

            // Grid height above the hour label line; each day row is rectHeight / 31.
            val rectHeight = textPaint3.ascent() + pieDisplayWidth.toFloat()
            zebraPaint.color = Color.argb(0x60, 127, 127, 127)

            zebraPaint.strokeWidth = 0f

            var i = 0

            // Draws hour columns 0–23, shading alternate ones, with a line and label every third
            // hour. On the last column it runs the month block once and breaks out.
            while (true) {
                if (i % 2 == 0) {
                    bgPaint.color = Color.argb(0x00, 0, 0, 0)
                } else {
                    bgPaint.color = Color.argb(0x18, 127, 127, 127)
                }

                calendarCanvas.drawRect((chartWidth * i / 24).toFloat(), 0f, (chartWidth * (i + 1) / 24).toFloat(), rectHeight, bgPaint)

                bgPaint.color = Color.argb(0xff, 0xe1, 0xe1, 0xe1)
                bgPaint.strokeWidth = 1f

                if (i % 3 == 0) {
                    if (i != 0) {
                        calendarCanvas.drawText(i.toString(), chartWidth * i / 24.0f, pieDisplayWidth - textPaint3.descent() / 2, textPaint3)
                    }

                    calendarCanvas.drawLine((chartWidth * i / 24).toFloat(), 0f, (chartWidth * i / 24).toFloat(), rectHeight, zebraPaint)
                }

                if (i + 1 >= 24) {
                    // Month overview: one row per day, one column per hour
                    val calendar2 = calendar.clone() as GregorianCalendar
                    // monthStart is the calendar's date at midnight (the 1st after
                    // updateMonthRange), and downTime is one month later.
                    truncateCalendar(calendar2)
                    calendar2.getActualMinimum(Calendar.DAY_OF_MONTH)
                    monthStart = calendar2.timeInMillis
                    calendar2.add(Calendar.MONTH, 1)
                    downTime = calendar2.timeInMillis
                    // All finished entries overlapping the month, regardless of tag, group or
                    // search filters.
                    val sql = ("select color,startTime,stopTime,mTagNum, Tag, timeMemoDB._ID as id from timeMemoDB left outer join mTagDB on mTagNum=mTagDB._ID where stopTime is not null and startTime<"
                            + downTime + " and " + monthStart + "<stopTime and stopTime<" + System.currentTimeMillis()
                            + " order by startTime asc ")
                    val monthCursor = sdb.rawQuery(sql, null)
                    val startIndex = monthCursor.getColumnIndex("startTime")
                    val stopIndex = monthCursor.getColumnIndex("stopTime")
                    // Day of month where the term starts, or the month end's day when the term
                    // starts later. Used to grey the start pieces of long entries that began
                    // before the term.
                    var start = 1
                    val selectCal = Calendar.getInstance()
                    selectCal.timeInMillis = optPieStart
                    if (calendar2.compareTo(selectCal) > 0) {
                        start = selectCal.get(Calendar.DAY_OF_MONTH)
                    } else {
                        start = calendar2.get(Calendar.DAY_OF_MONTH)
                    }
                    selectCal.timeInMillis = optPieEnd
                    selectCal.add(Calendar.DAY_OF_MONTH, -1)
                    var hasRow = monthCursor.moveToFirst()
                    while (hasRow) {
                        // Row indices are whole days since monthStart; for example, an entry at
                        // 22:00 on the 3rd has startDay 2.
                        val startOffset = monthCursor.getLong(startIndex) - monthStart
                        val startDay = (startOffset / DateUtils.DAY_IN_MILLIS).toInt()
                        val stopDay = ((monthCursor.getLong(stopIndex) - monthStart) / DateUtils.DAY_IN_MILLIS).toInt()
                        val dbColor = monthCursor.getString(monthCursor.getColumnIndex("color"))
                        val entryColor = RgbColor(dbColor)
                        bgPaint.color = Color.argb(102, 127, 127, 127)
                        // Default is grey. Entries in this chart's id list get their tag colour,
                        // or a flat grey when caseMode puts them in a neighbouring term.
                        for (indexElem in tagId) {
                            if (monthCursor.getInt(monthCursor.getColumnIndex("id")) != indexElem) continue
                            if (filterIndex == 1) {
                                if (optPieEnd < monthCursor.getLong(stopIndex) && monthCursor.getLong(startIndex) < optPieEnd && monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) < DateUtils.DAY_IN_MILLIS)
                                    bgPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                                else
                                    bgPaint.color = Color.argb(204, entryColor.r, entryColor.g, entryColor.b)
                            }
                            if (filterIndex == 2) {
                                if (monthCursor.getLong(startIndex) < optPieStart && optPieStart < monthCursor.getLong(stopIndex) && monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) < DateUtils.DAY_IN_MILLIS)
                                    bgPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                                else
                                    bgPaint.color = Color.argb(204, entryColor.r, entryColor.g, entryColor.b)
                            }
                            break
                        }
                        // A same-day entry is one bar from its start to its stop fraction of the
                        // day; for example, 06:00 to 12:00 spans 0.25 to 0.5 of chartWidth.
                        if (monthCursor.getLong(startIndex) < downTime && startDay == stopDay)
                            calendarCanvas.drawRect(
                                ((monthCursor.getLong(startIndex) - monthStart) / 8.64E07f - startDay.toFloat()) * chartWidth, startDay.toFloat() * rectHeight / 31,
                                ((monthCursor.getLong(stopIndex) - monthStart) / 8.64E07f - stopDay.toFloat()) * chartWidth, (startDay + 1) * rectHeight / 31, bgPaint
                            )
                        else if (startDay != stopDay) {
                            // Entries over several days: the first row runs from the start to the
                            // right edge, middle rows are full, and the last row runs from the
                            // left edge to the stop.
                            val startMarkPaint = Paint()
                            startMarkPaint.color = bgPaint.color

                            if (startDay < start && DateUtils.DAY_IN_MILLIS < monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) && monthCursor.getLong(startIndex) < optPieStart) {
                                startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)
                            }

                            calendarCanvas.drawRect(
                                ((monthCursor.getLong(startIndex) - monthStart) / 8.64E07f - startDay.toFloat()) * chartWidth, startDay.toFloat() * rectHeight / 31,
                                chartWidth.toFloat(), (startDay + 1) * rectHeight / 31, startMarkPaint
                            )

                            selectCal.timeInMillis = monthCursor.getLong(startIndex)

                            // An entry that began before the month starts its helper calendar one
                            // day later.
                            if (monthCursor.getLong(startIndex) < monthStart) {
                                selectCal.add(Calendar.DAY_OF_MONTH, 1)
                            }

                            for (indexInner in 1..<stopDay - startDay) {
                                startMarkPaint.color = bgPaint.color

                                selectCal.add(Calendar.DAY_OF_MONTH, 1)
                                // Middle days outside the term are greyed.
                                if (optPieStart >= selectCal.timeInMillis || selectCal.timeInMillis >= optPieEnd)
                                    startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)

                                val dayRow = startDay + indexInner
                                // Rows past the month length are not drawn.
                                if (dayRow + 1 <= calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                    calendarCanvas.drawRect(0f, dayRow * rectHeight / 31, chartWidth.toFloat(), (dayRow + 1) * rectHeight / 31, startMarkPaint)
                                }
                            }

                            startMarkPaint.color = bgPaint.color
                            // The last piece is greyed when the entry ends after the term and is
                            // long or starts at or after the term end.
                            if (optPieEnd < monthCursor.getLong(stopIndex)
                                && (monthCursor.getLong(stopIndex) - monthCursor.getLong(startIndex) >= DateUtils.DAY_IN_MILLIS
                                        || monthCursor.getLong(startIndex) >= optPieEnd)
                            )
                                startMarkPaint.color = Color.argb(0x7f, 0x7f, 0x7f, 0x7f)

                            if (stopDay < calendar2.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                                calendarCanvas.drawRect(
                                    0f, stopDay * rectHeight / 31,
                                    ((monthCursor.getLong(stopIndex) - monthStart) / 8.64E07f - stopDay) * chartWidth,
                                    (stopDay + 1) * rectHeight / 31, startMarkPaint
                                )
                            }
                        }
                        hasRow = monthCursor.moveToNext()
                    }
                    monthCursor.close()
                    // The day view also draws the row lines and day numbers on the axis bitmap.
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
                    // Line for the day-change hour, with negative offsets wrapped: −3 becomes
                    // column 21 of 24.
                    var offset = hourOffset.toInt()
                    if (offset < 0) {
                        offset += 24
                        offset = offset.toByte().toInt()
                    }
                    zebraPaint.color = Color.argb(0x60, 255, 255, 255)
                    calendarCanvas.drawLine((offset * chartWidth / 24).toFloat(), 0f, (offset * chartWidth / 24).toFloat(), rectHeight, zebraPaint)
                    // contentLayout and the month overview drawable are handed to
                    // Main.setBackgroundDrawable.
                    Main.setBackgroundDrawable(contentLayout, bitmapDrawableB)
                    // Row height for MemoListAdapter: 15 sp, plus 10 px at the top level, or
                    // chartHeight / 25 for log charts. isDate is true only for the summaries.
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
                    // The list gets an opaque theme background at the top level and for log
                    // charts, and stays transparent otherwise.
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
                    // The main cursor is closed here; the block runs once, at the 24th column.
                    cursor.close()
                    break
                }
                i++
            }
        }
        // The readable database is closed after each draw.
        sdb.close()
    }

    /**
     * Opens a list row. A top-level summary row opens another TimeAnalyze at level 1 for that
     * mTagNum. A tag summary row (chartType 3) opens one at level 2 for that Tag. A log row opens
     * TimeMemo for the entry. The request code is this level's viewMode, which onActivityResult
     * checks.
     */
    protected fun openItem(position: Int) {
        dbHelper = DatabaseHelper(this)
        val db = dbHelper!!.writableDatabase
        val cursor: android.database.Cursor = db.rawQuery(currentQuery, null)
        cursor.moveToPosition(position)
        when (chartType) {
            0 -> {
                // barStyle is overwritten with the row's mTagNum before it is sent.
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
                if (actionBarPosition != 2) {
                    // 2以外の時はグリッドの日付にNullを送る
                    gridDate = null
                }
                intent.putExtra("GRIDDATE", gridDate)
                intent.putExtra("ISTABLECLICK", isTableClick)
                cursor.close()
                dbHelper!!.close()
                // Saves the page position before leaving.
                savePosition()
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
                // Column 0 of both log queries is timeMemoDB._ID.
                intent.putExtra("IDNUM", cursor.getInt(0))
                cursor.close()
                dbHelper!!.close()
                startActivityForResult(intent, viewMode)
                // Replaces the default transition with a slide in from the bottom.
                overridePendingTransition(R.anim.anim_slide_in_from_bottom, 0)
            }
        }
    }

    /**
     * Month picker: the system "day" field is hidden so only the year and month are chosen, and a
     * pick moves the calendar and reloads the month view. If hiding the field throws, the trace is
     * printed and the dialog is not shown.
     */
    private fun showDateDialog(timeInMillis: Long) {
        val pickerCalendar = Calendar.getInstance()
        pickerCalendar.timeInMillis = timeInMillis
        val year = pickerCalendar.get(Calendar.YEAR)
        val month = pickerCalendar.get(Calendar.MONTH)
        val day = pickerCalendar.get(Calendar.DAY_OF_MONTH)
        // The callback reads the year and month from the picker itself; the day of pickerCalendar
        // stays as passed in.
        val dialog = DatePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_MinWidth, { picker, _, _, _ ->
            pickerCalendar.set(Calendar.YEAR, picker.year)
            pickerCalendar.set(Calendar.MONTH, picker.month)
            calendar = pickerCalendar.clone() as GregorianCalendar
            // updateTerm(false) keeps the term as it is; it is set to the month when setMode(0)
            // runs from the spinner callback.
            updateTerm(false)
            defaultTitle = formatTitleDate()
            titles[0] = defaultTitle
            actionBarPosition = 0
            reloadData()
            refreshSpinner()
        }, year, month, day)
        val window = dialog.window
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

    /**
     * updateTerm runs first so the month range and week table match the calendar. The loader then
     * runs, and refreshTask is posted for loadItems; defaultTitle is refreshed last.
     */
    fun reloadData() {
        updateTerm(false)
        anchorView = null
        // contentLoader was built around refreshChart in onCreate.
        contentLoader!!.load(loaderArgument!!)
        handler!!.post(refreshTask)
        updateTitleBar()
        defaultTitle = formatTitleDate()
    }

    /**
     * Mutates and returns the same calendar, so callers clone first when they need the original.
     */
    fun truncateCalendar(calendar: Calendar): Calendar {
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar
    }

    /**
     * Relaunches a fresh top-level screen with the current period and finishes this one, so
     * onCreate rereads the "Group" preference and rebuilds extraFilter.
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

    /**
     * groupId is placed into the WHERE text, while the new list is bound through ContentValues.
     */
    fun updateGroups(groupId: String, groups: String?) {
        val helper = DatabaseHelper(this)
        val groupDb = helper.writableDatabase
        val cv = ContentValues()
        cv.put("groups", groups)
        groupDb.update("groupDB", cv, "_ID=$groupId", null)
        helper.close()
    }

    /**
     * Picks the query for the current level and period and draws it. It then sets the list's
     * overscroll header, the backdrop behind the chart and the centre summary. searchWord is
     * rebuilt on every call, with single quotes in the filter doubled for the SQL literal, so it's
     * becomes it''s.
     */
    fun refreshChart() {
        footerView!!.removeAllViews()
        var label: String?
        when (viewMode) {
            0 -> {
                searchWord = " and Tag like '%" + Regex("'").replace(tagFilter!!, "''") + "%'"
                // In the day view the day bounds are shifted by hourOffset before use.
                if (actionBarPosition == 2) {
                    extraWhere = "and startTime<" + applyTimeOffset(dayEndMillis) + " and " + applyTimeOffset(dayStartMillis) + "<stopTime "
                    // dayCount 0 draws the per-tag summary, any other value the time log.
                    if (dayCount == 0) {
                        drawChart(buildSumQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildSelectQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(R.string.labelTimeLog)
                    }
                    addLabel(label)
                } else {
                    // At the top level the time log is offered only under a tag filter; without
                    // one, the summary is drawn and no label is added.
                    if (tagFilter!!.isNotEmpty()) {
                        extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                        if (dayCount == 0) {
                            drawChart(buildSumQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                            label = getString(R.string.label11st)
                        } else {
                            // The time-log builder has no group clause of its own, so extraFilter
                            // is appended to searchWord here.
                            searchWord = searchWord + " " + extraFilter + " "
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
                // Level 1 is restricted to the chosen tag group through mTagNum=barStyle.
                searchWord = " and Tag like '%" + Regex("'").replace(tagFilter!!, "''") + "%' and mTagNum=" + barStyle
                if (actionBarPosition == 2) {
                    extraWhere = "and startTime<" + applyTimeOffset(dayEndMillis) + " and " + applyTimeOffset(dayStartMillis) + "<stopTime "
                    if (dayCount == 0) {
                        drawChart(buildTagSummaryQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        chartType = 3
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildTimeLogQuery(applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis)), applyTimeOffset(dayStartMillis), applyTimeOffset(dayEndMillis))
                        label = getString(R.string.label_tag_time_log)
                    }
                } else {
                    extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                    if (dayCount == 0) {
                        drawChart(buildTagSummaryQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                        label = getString(R.string.label11st)
                    } else {
                        drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                        label = getString(R.string.label_tag_time_log)
                    }
                }
            }
            2 -> {
                // Level 2 matches the Tag exactly, plus the filter word and the mTagNum.
                searchWord = (" and Tag like '" + Regex("'").replace(searchText!!, "''") + "' and Tag like '%"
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
            // Level 3 shows only the time log of the term.
            3 -> {
                extraWhere = "and startTime<" + rangeEnd + " and " + rangeStart + "<stopTime "
                drawChart(buildTimeLogQuery(rangeStart, rangeEnd), rangeStart, rangeEnd)
                label = null
            }
            else -> label = null
        }
        // createLabelBitmap also stores lineBitmap; null means drawing the strip failed.
        if (createLabelBitmap(label) != null && lineBitmap != null) {
            listView!!.setOverscrollHeader(BitmapDrawable(resources, lineBitmap))
        }
        // Backdrop for frameLayout: a translucent theme fill with an opaque disc behind the pie.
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
            canvas.drawArc(pieBounds!!, 0f, 360f, true, paint)
            Main.setBackgroundDrawable(frameLayout, BitmapDrawable(resources, bottomBitmap))
        }
        // The summary in the middle of the pie goes over the chart just drawn
        if (bitmap != null) drawSummaryOverlay()
    }

    /**
     * Draws each slot as a rectangle two thirds of a column wide, centred on column (index − 0.5).
     * Its top is at duration + offset and its bottom at offset, on a scale where value ms fills
     * scaleRate. For example, with scaleRate 600 and value 10 h, 2 h on a 3 h base spans y 300 to
     * 420. Log charts get faint fills with a solid top line.
     */
    fun layoutBars(scaleRate: Float, value: Long, slotWidth: Float, array: ArrayList<TimeSlot?>) {
        val paint = Paint()
        paint.isAntiAlias = true
        // Line width scales with the plot height.
        paint.strokeWidth = scaleRate / 150f
        for (j in array.indices) {
            paint.color = (array[j] as TimeSlot).color
            if (chartType == 2 || chartType == 4) {
                paint.alpha = 0x4C
            }
            axisCanvas!!.drawRect((array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 - slotWidth / 3,
                    scaleRate - ((array[j] as TimeSlot).startTime + (array[j] as TimeSlot).stopTime) * scaleRate / value,
                    (array[j] as TimeSlot).index * slotWidth - slotWidth / 2f + 0 + slotWidth / 3,
                    scaleRate - (array[j] as TimeSlot).stopTime * scaleRate / value,
                    paint)
        }
        if (chartType == 2 || chartType == 4) {
            for (j in array.indices) {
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

    private var contentLoader: ContentLoader? = null
    private var loaderArgument: String? = null
    private var positionX = 0
    private var positionY = 0
    /**
     * Tag text from the TAG extra; at level 2 the Tag must match it exactly.
     */
    private var searchText: String? = ""
    /**
     * Colour text of the opened tag from TAGCOLOR; it tints the headers and the calendar adapter.
     */
    private var colorHex: String? = null
    /**
     * Header text: empty at the top level, the TAG extra at level 1, the MTAG extra at level 2.
     */
    private var currentTag: String? = null
    private var positionListX = 0
    private var positionListY = 0
    private lateinit var analytics: FirebaseAnalytics
    private var extraLayout: LinearLayout? = null

    /**
     * Spinner entries: 0 the month title, 1 the week or table label, 2 the day title. Navigation
     * code rewrites them in place.
     */
    private lateinit var titles: Array<String> // ウィンドウのタイトル配列
    /**
     * Set by refreshSpinner and cleared by the next spinner callback.
     */
    private var chartEnabled = false // 表示がされているかどうか
    /**
     * Grand total from totalTime, or the clipped log sum; divided for the averages.
     */
    private var currentTime = 0L // 集計時間
    /**
     * Level from the STRATUM extra: 0 top, 1 tag group, 2 single tag; 3 has only a time log.
     */
    private var viewMode = 0
    // 3 = tag summary query, 4 = time-log query
    private var chartType = 0 // グラフタイプ
    private var bitmap: Bitmap? = null // ビットマップオブジェクト
    private var actionBarPosition = 0 // アクションバー表示位置
    /**
     * Used as a switch: 0 draws the summary query, any other value the time log, where
     * refreshChart offers both.
     */
    private var dayCount = 0 // 経過日数(一日平均用)
    /**
     * For log charts, 0 shows the figure averaged per counted entry, and 1 averaged per distinct
     * day (the total in the day view).
     */
    private var averageMode = 0 // 平均表示かどうか
    private var summaryText: SpannableStringBuilder? = null // 文字列表示
    /**
     * Month shown; the navigation code mutates it in place.
     */
    private var calendar // カレンダーの現在日時を取得する
            = GregorianCalendar()
    private var monthTitle = "Month"

    /**
     * Sorts slots by day so drawGraph connects them left to right.
     */
    inner class OrderComparator : Comparator<TimeSlot> {
        override fun compare(lhs: TimeSlot, rhs: TimeSlot): Int {
            return lhs.index - rhs.index // 番号順
        }
    }

    /**
     * Draws a running-total line over the day slots: each dot sits at the cumulative duration up
     * to that day, on a scale where maxTime fills baseY. An arrow and a faint line at the final
     * total follow on the right edge. For example, 1 h on day 1, then 2 h on day 3, with maxTime
     * 10 h and baseY 500, puts dots at y 450 and 350.
     */
    fun drawGraph(lineWidth: Int, chartWidth: Float, centerX: Float, baseY: Float, maxTime: Long,
                  itemWidth: Float, array: ArrayList<TimeSlot?>, paint: Paint?, direction: Int, cgraf3: Canvas) {
        var currentTotal: Long = 0
        val mainPaint = Paint()
        val fillColor = Paint() // 線用ペイン
        val linePath = Path() // 線用パス
        val drawColor: Int
        var startX = 1f
        // The line colour is taken from the first slot before sorting.
        fillColor.color = array[0]!!.color // 線の色を設定する
        drawColor = if (themeMode == 0) Color.rgb(0, 0, 0) else Color.rgb(255, 255, 255)
        mainPaint.color = drawColor
        mainPaint.alpha = 123
        mainPaint.style = Paint.Style.FILL // 塗りつぶこの設定
        mainPaint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        fillColor.style = Paint.Style.FILL // 塗りつぶの設定
        fillColor.isAntiAlias = true
        // Sorts the caller's list in place.
        Collections.sort(array, OrderComparator()) // 配列を番号順にソートする
        val size = array.size
        run {
            var i = 0
            while (i < size) {
                //線でつなぐ
                startX = itemWidth * array.get(i)!!.index + centerX - itemWidth / 2
                currentTotal += array.get(i)!!.startTime
                // Log charts start the line at the left edge, summaries at the first day's column.
                if (i == 0) {
                    if (chartType != 2 && chartType != 4)
                        linePath.moveTo(startX, baseY - currentTotal * baseY / maxTime)
                    else
                        linePath.moveTo(centerX, baseY - currentTotal * baseY / maxTime)
                } else {
                    // Points past the plot are pinned to its right edge.
                    if (itemWidth * array.get(i)!!.index > centerX + chartWidth) // 右端のグラフを超えちゃうとき
                        linePath.lineTo(centerX + chartWidth, baseY - currentTotal * baseY / maxTime)
                    else
                        linePath.lineTo(startX, baseY - currentTotal * baseY / maxTime)
                }
                //丸を書く
                if (array.get(i)!!.index > 0 && itemWidth * array.get(i)!!.index <= centerX + chartWidth) {
                    // Dot radius is 1/75 of the width, drawn in the theme colour as a base under
                    // the coloured dots.
                    val radius = (lineWidth / 75).toFloat() // 線幅を決める
                    cgraf3.drawArc(RectF(startX - radius, baseY - radius - currentTotal * baseY / maxTime, startX + radius, baseY + radius - currentTotal * baseY / maxTime), 0f, 360f, true, mainPaint)
                }
                i++
            }
        }
        mainPaint.style = Paint.Style.STROKE
        fillColor.style = Paint.Style.STROKE
        // Log lines get thinner strokes; under a tag filter, the top-level time-log line is grey.
        if (chartType == 2 || chartType == 4) {
            mainPaint.strokeWidth = (lineWidth / 100).toFloat()
            fillColor.strokeWidth = (lineWidth / 150).toFloat()
            fillColor.alpha = (255 * 0.8).toInt()
            if (viewMode == 0 && chartType == 4 && tagFilter.length > 0) fillColor.color = Color.rgb(123, 123, 123)
        } else {
            mainPaint.strokeWidth = (lineWidth / 75).toFloat()
            fillColor.strokeWidth = (lineWidth / 100).toFloat()
        }
        // 線でつなぐ
        cgraf3.drawPath(linePath, mainPaint)
        // The same path is drawn twice: a wide theme-coloured under-stroke, then the coloured line
        // over it.
        cgraf3.drawPath(linePath, fillColor)
        fillColor.alpha = 255 // パレットの透明度を設定する
        linePath.reset()
        fillColor.style = Paint.Style.FILL
        fillColor.strokeWidth = 1f // 線の幅を決める
        mainPaint.style = Paint.Style.FILL
        mainPaint.alpha = 255
        currentTotal = 0
        run {
            var i = 0
            while (i < size) {
                startX = itemWidth * array.get(i)!!.index + centerX - itemWidth / 2
                currentTotal += array.get(i)!!.startTime // タイムスロットを加算
                fillColor.color = array.get(i)!!.color
                //丸を書く
                if (array.get(i)!!.index > 0 && startX < centerX + chartWidth) {
                    // 丸カウントを分ける場合
                    if ((chartType == 2 || chartType == 4) && array.get(i)!!.startTime == 0L) {
                        // Zero-length placeholder days get hollow dots, real days filled ones.
                        val radius = (lineWidth / 100).toFloat()
                        val round = RectF(startX - radius, baseY - radius - currentTotal * baseY / maxTime, startX + radius, baseY + radius - currentTotal * baseY / maxTime)
                        cgraf3.drawArc(round, 0f, 360f, true, mainPaint)
                        fillColor.style = Paint.Style.STROKE
                        cgraf3.drawArc(round, 0f, 360f, true, fillColor)
                    } else {
                        fillColor.style = Paint.Style.FILL
                        val radius = (lineWidth / 100).toFloat()
                        cgraf3.drawArc(RectF(startX - radius, baseY - radius - currentTotal * baseY / maxTime, startX + radius, baseY + radius - currentTotal * baseY / maxTime), 0f, 360f, true, fillColor)
                    }
                }
                i++
            }
        }
        fillColor.alpha = 255 // パレットの透明度を設定する
        fillColor.style = Paint.Style.FILL
        // Marker at the right edge at the final total.
        val endX = centerX + chartWidth
        val endY = baseY - currentTotal * baseY / maxTime
        linePath.moveTo(endX, endY) // 最終の時間を示す
        if (direction == 0) {
            // √3/2 of the side makes an equilateral triangle with its tip at the edge, pointing
            // back into the chart; direction 1 doubles its size for the preview.
            val arrowX = 0.8660254f * lineWidth / 50f + endX
            val halfHeight = lineWidth / 100f
            linePath.lineTo(arrowX, endY + halfHeight)
            linePath.lineTo(arrowX, endY - halfHeight)
        } else {
            val arrowX = 0.8660254f * lineWidth / 25f + endX
            val halfHeight = lineWidth / 50f
            linePath.lineTo(arrowX, endY + halfHeight)
            linePath.lineTo(arrowX, endY - halfHeight)
        }
        cgraf3.drawPath(linePath, fillColor)
        fillColor.strokeWidth = 0f
        fillColor.alpha = (255 / 2.toDouble()).toInt()
        // Half-transparent line from the last dot to the edge at the final height.
        cgraf3.drawLine(startX, endY, endX, endY, fillColor)
    }

    /**
     * Paints the centre disc on the pie bitmap and sizes the summary text. The text size starts at
     * chartWidth / 6 + 1 and drops by 1 px until the text fits two thirds of chartWidth. The disc
     * is at least half of chartWidth across and grows to the text width plus a twentieth.
     */
    fun drawOverlay(width: Int, uiLayoutHeight: Int, chartWidth: Float) {
        val paint = Paint()
        paint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        paint.textSize = chartWidth / 6 + 1f // テキストサイズを設定
        paint.textAlign = Paint.Align.CENTER
        val bgPaint = Paint()
        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        do {
            paint.textSize = paint.textSize - 1
        } while (chartWidth * 2 / 3 < paint.measureText(summaryText.toString())) // パディングを付ける(中心円の大きさを決める)
        if (themeMode == 0) {
            bgPaint.color = Color.rgb(26, 26, 26) // 背景色を決める
            paint.color = Color.rgb(188, 188, 188) // 文字色を決める
        } else {
            bgPaint.color = Color.rgb(225, 225, 225) // 背景色を決める
            paint.color = Color.rgb(67, 67, 67) // 文字色を決める
        }
        // 丸の大きさを決める
        var diameter = chartWidth / 2
        if (diameter < paint.measureText(summaryText.toString()) + chartWidth / 20) diameter = paint.measureText(summaryText.toString()) + chartWidth / 20
        val circleScale = RectF((width - diameter) / 2, (uiLayoutHeight - diameter) / 2,
                (width + diameter) / 2, (uiLayoutHeight + diameter) / 2)
        // canvas is the pie canvas left by the last drawChart.
        canvas!!.drawArc(circleScale, 0f, 360f, true, bgPaint)
        // 集計時間を中心にセットする
        paint.textSize = chartWidth / 10// テキストサイズを設定
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT

        // アクションバーに情報を設定する
        if (tagFilter.length > 0 && chartType == 2 || chartType == 2 || chartType == 4) {
            // Log charts show the count label and an average or summary toggle; other charts leave
            // both labels empty.
            if (centerLabel != null) centerLabel!!.text = getString(R.string.count)
            if (averageMode == 0) {
                if (actionView != null) actionView!!.text = getString(R.string.average)
            } else {
                if (actionBarPosition != 2) {
                    if (actionView != null) actionView!!.text = getString(R.string.summary)
                }
            }
            // Tapping the toggle flips averageMode through the companion handler.
            actionView!!.setOnClickListener { v -> onToggleClick(v) }
        } else {
            centerLabel!!.text = ""
            actionView!!.text = ""
        }
        // テキストサイズを自動調整して表示する
        paint.textSize = chartWidth / 6
        // The label copy is fitted to the full chartWidth, and the two side labels are set to half
        // that size.
        do {
            paint.textSize = paint.textSize - 1 // テキストサイズを設定（中央揃えのため自動調整）
        } while (chartWidth < paint.measureText(summaryText.toString())) // 幅をはみ出さないようにするため
        leftLabel!!.setTextSize(0, paint.textSize)
        leftLabel!!.text = summaryText // 文字を描く
        centerLabel!!.setTextSize(0, paint.textSize * 0.5f)
        actionView!!.setTextSize(0, paint.textSize * 0.5f)
    }

    fun setPageIndex(pageIndex: Int) {
        selectedIndex2 = pageIndex
    }

    /**
     * December rolls to the first of January of the next year; other months step MONTH by one.
     */
    protected fun nextMonth() {
        if (calendar[Calendar.MONTH] == calendar.getActualMaximum(Calendar.MONTH)) {
            calendar[calendar[Calendar.YEAR] + 1, calendar.getActualMinimum(Calendar.MONTH)] = 1 // 日にちは1日にする
        } else {
            calendar.set(Calendar.MONTH, calendar[Calendar.MONTH] + 1)
        }
        // titles[0] follows the month, but the spinner shows it only after refreshSpinner.
        monthTitle = formatTitleDate()
        titles[0] = monthTitle
    }

    /**
     * Applies the per-day average if chosen, paints the centre summary onto the pie bitmap and
     * shows it. img_width is the pie diameter: the shorter side less an eighth.
     */
    fun drawSummaryOverlay() {
        val chartHeight: Int
        if (bitmap!!.width <= bitmap!!.height) {
            chartHeight = bitmap!!.width // グラフのサイズを決める (正方形)
        } else {
            chartHeight = bitmap!!.height
        }
        val img_width = (chartHeight - (if (bitmap!!.width > bitmap!!.height) bitmap!!.height else bitmap!!.width) / 8).toFloat()
        // 重複を除く
        if (tagFilter.length > 0 && chartType == 2 || chartType == 2 || chartType == 4) { // 一日平均か切り替え可能
            // averageMode 1 divides by the number of distinct days in entries; for example, 10 h
            // over entries on 4 different days shows 2.5 h. The day view keeps the total.
            if (averageMode == 1) {
                val labelCounts = ArrayList<String?>()
                for (j in 0 until entries.size) {
                    if (labelCounts.contains(entries.toTypedArray()[j])) continue else labelCounts.add(entries.toTypedArray()[j].toString())
                }
                if (actionBarPosition == 2) summaryText = formatDuration(context, currentTime, chartType) else if (labelCounts.size > 0) summaryText = formatDuration(context, currentTime / labelCounts.size, chartType)
            }
        }
        drawOverlay(bitmap!!.width, bitmap!!.height, img_width)
        chartImage!!.setImageBitmap(BitmapDrawable(resources, bitmap).bitmap)
        summaryText!!.clear()
    }

    protected fun previousMonth() {
        if (calendar[Calendar.MONTH] == calendar.getActualMinimum(Calendar.MONTH)) {
            // January rolls back to the first of December of the previous year.
            calendar[calendar[Calendar.YEAR] - 1, calendar.getActualMaximum(Calendar.MONTH)] = 1 // 前年の最終月
        } else {
            calendar.set(Calendar.MONTH, calendar[Calendar.MONTH] - 1)
        }
        monthTitle = formatTitleDate()
        titles[0] = monthTitle
    }

    fun setChartEnabled(flag: Boolean) {
        chartEnabled = flag
    }

    fun setDayCount(dayCount: Int) {
        this.dayCount = dayCount
    }

    /**
     * Writes one int synchronously with commit().
     */
    @Suppress("SameParameterValue")
    fun savePreferenceInt(name: String?, key: String?, value: Int) {
        val sharedPreferences: SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.commit()
    }

    // Date filter bounds for analysis queries
    private var rangeStart = 0L
    /**
     * rangeStart..rangeEnd is the term, already shifted by hourOffset.
     * dayStartMillis..dayEndMillis is the selected day from midnight to midnight, shifted only
     * where used.
     */
    private var rangeEnd = 0L
    private var dayStartMillis = 0L
    private var dayEndMillis = 0L

    /**
     * Draws one log entry: its arc on the 24-hour dial in graf, and a bar on a 24-hour row strip
     * returned as the row bitmap. Positions come from clock time: seconds into the day × w /
     * 86,400 on the strip, and seconds / 240 in degrees on the dial, drawn 90° back so midnight is
     * at the top. For example, 06:30:00 is 23,400 s, or 97.5°. drawMode 1 also paints the
     * background, for the preview.
     */
    fun createBarDrawable(
        colorText: String?,
        startMillis: Long,
        endMillis: Long,
        clampStart: Long,
        clampEnd: Long,
        isActive: Boolean,
        graf: Canvas,
        arcBounds: RectF?,
        drawMode: Int
    ): BitmapDrawable {
        var w = contentLayout2!!.width
        // The strip is a fifth of the chart height, and the bar fills its bottom fifth (0.8 to
        // 1.0).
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
        // The sweep is the entry's length at 360° per 24 h; for example, 3 h gives 45°.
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
        // Zero sizes are raised to 1 px for createBitmap.
        if (w == 0) {
            w = 1
        }
        if (barHeight == 0) {
            barHeight = 1
        }
        val barBitmap = Bitmap.createBitmap(w, barHeight, Bitmap.Config.ARGB_8888)
        val barCanvas = Canvas(barBitmap)
        // Alpha per level: 179, 102, 76, otherwise 0.
        var alpha = when (viewMode) {
            0 -> 70 + 109
            1 -> 70 + 32
            2, 3 -> 70 + 6
            else -> 0
        }
        try {
            // Falls back to light grey when the colour text is rejected.
            barPaint.color = colorWithAlpha(colorText, alpha, isActive)
        } catch (e: IllegalArgumentException) {
            barPaint.color = Color.LTGRAY
        }
        // Local copy wrapped into 0–23 for positions; the this.hourOffset checks below still see
        // the sign and zero.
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

        // Day log at the top level.
        if (chartType == 2) {
            // Entries longer than a day are drawn at half strength.
            if (duration > 24 * 60 * 60 * 1000L) {
                alpha /= 2
            }
            // Same-date start and end: one bar, at least 1 px wide.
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
                    // An entry that started before the day has its first part start at the
                    // day-change hour.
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
                    // Otherwise the first part runs from the left edge.
                    startX = 0F
                }
                barPaint.color = colorWithAlpha(colorText, alpha, isActive)
                barCanvas.drawRect(
                    startX,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
                // Falls back to the term end when no day is selected.
                if (dayEndMillis == 0L) {
                    dayEndMillis = rangeEnd
                }
                var startX2 = (w * startOfDay / 86400).toFloat()
                endX = (w * endOfDay / 86400).toFloat()

                // Draw the bars on the second day as well
                if (duration > 24 * 60 * 60 * 1000L && clampEnd < endMillis) {
                    // An entry running past the day has its second part end at the day-change
                    // hour, or at the right edge when the offset is 0.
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
                    // Otherwise the second part runs to the right edge.
                    endX = w.toFloat()
                }
                barPaint.color = colorWithAlpha(colorText, alpha, isActive)
                barCanvas.drawRect(
                    startX2,
                    barHeight.toFloat() * 0.8f,
                    endX,
                    barHeight.toFloat(),
                    barPaint
                )
                barPaint.color = colorWithAlpha(colorText, alpha, isActive)
            }

            // Calculate overflow from the previous day.
            if (startMillis < clampStart) {
                // Clipped at the start: the arc begins at the day-change angle and covers from the
                // range start to the end.
                sweepAngle = ((endMillis - clampStart) / 86400000f * 360)
                startAngle = (hourOffset * 3600 / 240.0).toFloat()
                fromPreviousDay = true
            }

            // Calculate overflow into the next day.
            if (clampEnd < endMillis) {
                // Clipped at the end: the arc ends at the day-change angle, wrapping through
                // twelve o'clock. For example, a start of 300° with offset 4 (60°) gives 360 − 300
                // + 60 = 120°. A zero result on a long entry becomes a full circle.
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
                // Time-log charts clip the drawn span to the range on both sides and remember
                // which sides were cut.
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
                // The strip part ends at the day-change hour, or at the right edge when the offset
                // is 0.
                val hourSeconds = (if (this.hourOffset.toInt() == 0) 24 else hourOffset.toInt()) * 3600
                endX = w.toFloat() * hourSeconds / 86400
                barEnd = clampEnd
                intoNextDay = true
            }

            // Spans longer than a day wrap around the dial
            if (barEnd - barStart > 24 * 60 * 60 * 1000L && 360f < sweepAngle) {
                // Spans longer than one turn keep the remainder and are flagged for a full ring;
                // for example, 450° becomes 90°.
                sweepAngle %= 360f
                fullCircle = true
            }
            if (DateFormat.format(dateFormat, barStart).toString()
                    .compareTo(DateFormat.format(dateFormat, barEnd).toString()) == 0
                && endX - startX < 1
            ) {
                endX = startX + 1
            }
            // When the span wraps past midnight on the strip (startX > endX, for example 22:00 to
            // 02:00), it is drawn as two bars: 0..endX and startX..w.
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
            // The preview first clears the circle to the background.
            if (drawMode == 1) {
                graf.drawArc(arcBounds!!, startAngle - 90, 360f, true, bgPaint)
            }
            graf.drawArc(arcBounds!!, startAngle - 90, 360f, true, barPaint)
            if (drawMode == 1) graf.drawArc(pieBounds!!, startAngle - 90, 360f, true, bgPaint)
        }
        val barSpan = barEnd - barStart
        // Preview of a short day-log entry: the part past the range end is drawn separately with a
        // blurred shadow, and no fade wedge follows.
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
                barPaint.color = colorWithAlpha(colorText, alpha, isActive)
                graf.drawArc(
                    arcBounds,
                    startAngle - 90 + sweepAngle,
                    (barEnd - clampEnd) / 86400000f * 360,
                    true,
                    barPaint
                )
                barPaint.color = colorWithAlpha(colorText, alpha, isActive)
            }
            intoNextDay = false
        }
        // Clipped slivers keep a visible minimum of 0.1°.
        if (sweepAngle < .1 && clampStart < barStart) {
            sweepAngle = .1f
        }
        if (drawMode == 1 && !fullCircle) {
            // In the preview the wedge is first cleared to the background; afterwards the same
            // wedge over pieBounds is painted in the background colour.
            graf.drawArc(arcBounds!!, startAngle - 90, sweepAngle, true, bgPaint)
        }
        graf.drawArc(arcBounds!!, startAngle - 90, sweepAngle, true, barPaint)
        if (drawMode == 1) graf.drawArc(pieBounds!!, startAngle - 90, sweepAngle, true, bgPaint)

        // Fade from the previous day: wedges from the day-change angle widen by 0.5° per step
        // while the alpha falls by a fifteenth. For example, alpha 179 steps by 11, giving 17
        // wedges up to 8°. Entries over a day also get a fading stub on the strip.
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
                        barPaint.color = colorWithAlpha("0,0,0", fade / 2, isActive)
                    } else {
                        barPaint.color = colorWithAlpha(colorText, fade / 2, isActive)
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
            barPaint.color = colorWithAlpha(colorText, alpha, isActive)
        }
        // Fade into the next day: narrower wedges, −0.25° per step, going back from the day-change
        // angle.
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
                            colorText,
                            fade / 2,
                            isActive
                        )
                    } else {
                        barPaint.color = colorWithAlpha(
                            "255,255,255",
                            fade / 3,
                            isActive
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
        // Preview of a short day-log entry that began before the selected day: the part before the
        // day start gets a shadow.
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
            // 25 hour ticks across the strip, with 0 and 24 at the edges. Every sixth hour is full
            // height, every third slightly shorter and the others short; the day-change hour is
            // white.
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

    /**
     * Parses a dateFormat string as local midnight, setting dayStartMillis to it and dayEndMillis
     * to the next midnight. A string that does not parse prints the trace and leaves time null,
     * which the !! then turns into a NullPointerException.
     */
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

    /**
     * Sets the calendar itself to the 1st at midnight. The term becomes the 1st plus hourOffset up
     * to the next month's 1st plus hourOffset; for example, 04:00 to 04:00 with an offset of 4.
     */
    fun updateMonthRange() {
        truncateCalendar(calendar)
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

    /**
     * Week containing logical today, Sunday first. A Wednesday (DAY_OF_WEEK 4) goes back 3 days,
     * is truncated to midnight and shifted by the signed offset; the end is 7 days later.
     */
    fun updateWeekRange() {
        val current = computeCurrentDay() as GregorianCalendar
        current.add(Calendar.DATE, 1 - current.get(Calendar.DAY_OF_WEEK))
        truncateCalendar(current)
        current.add(Calendar.HOUR_OF_DAY, (hourOffset.toInt()))
        rangeStart = current.timeInMillis
        current.add(Calendar.DATE, 7)
        rangeEnd = current.timeInMillis
    }

    /**
     * Logical today from midnight to the next midnight, unshifted.
     */
    fun updateDayRange() {
        val current = computeCurrentDay() as GregorianCalendar
        truncateCalendar(current)
        dayStartMillis = current.timeInMillis
        current.add(Calendar.DATE, 1)
        dayEndMillis = current.timeInMillis
    }

    /**
     * Tag-level summary (chartType 3): like buildSumQuery but grouped by Tag, so each tag text
     * under the group is one row, largest first.
     */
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

    /**
     * Per-entry log (chartType 4), ordered by start time; at the top level under a filter, the
     * group name is put in front of the tag.
     */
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

    /**
     * Builds the header for the current level. At the top level with a group, it shows the group
     * name over one colour strip per tag in it. At level 1 it shows a coloured bar, the tag name
     * and the summary/log toggle. At level 2 it shows the tag as a badge followed by the searched
     * Tag.
     */
    fun buildGroupHeader() {
        headerLayout!!.removeAllViews()
        // Colour bar 1/40 of the screen wide.
        val linearLayout = LinearLayout.LayoutParams(this.screenWidth / 40, -1)
        val linearLayout2 = LinearLayout.LayoutParams(-2, -2)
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
            linearLayout4.orientation = 1
            val linearLayout5 = LinearLayout(this)
            val linearLayout6 = LinearLayout.LayoutParams(-2, -2)
            linearLayout6.gravity = 17
            linearLayout5.addView(textView2)
            linearLayout4.addView(linearLayout5, linearLayout6)
            val linearLayout7 = LinearLayout(this)
            linearLayout7.layoutParams = LinearLayout.LayoutParams(-1, -2)
            val readableDatabase = dbHelper!!.readableDatabase
            // Tag ids from groupKey; "-1" matches no row.
            val cursor = readableDatabase.rawQuery(
                "select color from mTagDB where _ID in ($groupKey) ",
                null
            )
            val linearLayout8 =
                LinearLayout.LayoutParams(-1, screenHeight / 100)
            // Each strip shares the width equally.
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
                // A key containing '-' (the "-1" entry) adds one strip in the default colour.
                val view2 = LinearLayout(this)
                view2.setBackgroundColor(parseColor(null, 255))
                linearLayout7.addView(view2, linearLayout8)
            }
            linearLayout4.addView(linearLayout7)
            contentLayout2!!.addView(linearLayout4, linearLayout3)
            // Tapping the group area opens the options dialog.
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
            // displayMode 0 gives white bold text on a strong tint, 1 coloured text on a light
            // tint.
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
            imageButton.setImageResource(R.drawable.ic_log_toggle)
            imageButton.layoutParams = TableLayout.LayoutParams(-1, -1)
            val linearLayout10 = LinearLayout(this)
            linearLayout10.layoutParams = LinearLayout.LayoutParams(-2, -1)
            linearLayout10.gravity = 8388629
            linearLayout10.addView(imageButton)
            headerLayout!!.addView(linearLayout10)
            // Toggles between the summary and the time log.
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
            spannableStringBuilder.setSpan(
                StyleSpan(1), 0,
                spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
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
     * Converts colour text to an ARGB int at the given alpha, through RgbColor.
     */
    fun parseColor(colorText: String?, alpha: Int): Int {
        val listItemColor = RgbColor(colorText)
        return Color.argb(alpha, listItemColor.red, listItemColor.green, listItemColor.blue)
    }

    /**
     * Returns the calendar day, at the day-start hour, on which an entry from anchorTime to
     * selectedDate is counted, and appends to entries every dateFormat day it covers within the
     * term. Fields 11 and 5 are Calendar.HOUR_OF_DAY and Calendar.DATE. For example, with offset
     * 0, an entry from 23:00 on day 3 to 01:00 on day 4 is counted on day 4 with caseMode 1 and on
     * day 3 with caseMode 2, matching buildDurationExpression.
     */
    fun computeDateRange(anchorTime: Long, selectedDate: Long): Calendar {
        val selectedCalendar = Calendar.getInstance()
        // Range bounds shifted back by the hour at which a day starts
        selectedCalendar.timeInMillis = rangeStart
        selectedCalendar.add(11, hourOffset * -1)
        val rangeStartMillis = selectedCalendar.timeInMillis
        selectedCalendar.timeInMillis = rangeEnd
        selectedCalendar.add(11, hourOffset * -1)
        val rangeEndMillis = selectedCalendar.timeInMillis
        selectedCalendar.timeInMillis = selectedDate
        val clampedEnd: Long
        // An entry ending after the term is counted on the term's last day.
        if (rangeEndMillis < selectedDate) {
            selectedCalendar.timeInMillis = rangeEndMillis
            selectedCalendar.add(5, -1)
            clampedEnd = rangeEndMillis
        } else if (selectedDate < rangeStartMillis) {
            // An entry ending before the term start is counted on the first day.
            selectedCalendar.timeInMillis = rangeStartMillis
            clampedEnd = rangeStartMillis
        } else {
            // Otherwise the search starts from the stop day at the day-start hour.
            selectedCalendar.timeInMillis = selectedDate
            truncateCalendar(selectedCalendar)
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
        val millisPerDay = (24 * 60 * 60 * 1000).toLong()
        // Short entries produce one date; longer ones produce the whole run of dates below.
        if (selectedDate - anchorTime < millisPerDay) {
            // caseMode 1 follows the stop time, moving a day when the day-start hour falls on the
            // wrong side of it.
            if (caseMode == 1) {
                if (hourOffset < 0 && selectedCalendar.timeInMillis < clampedEnd) {
                    selectedCalendar.add(5, 1)
                }
                if (hourOffset >= 0 && clampedEnd < selectedCalendar.timeInMillis) {
                    selectedCalendar.add(5, -1)
                }
            } else if (caseMode == 2) {
                // caseMode 2 follows the start time instead.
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
            // The result is kept within the term.
            val selectedMillis = selectedCalendar.timeInMillis
            if (selectedMillis < rangeStart) {
                selectedCalendar.timeInMillis = rangeStart
            }
            if (rangeEnd < selectedCalendar.timeInMillis) {
                selectedCalendar.timeInMillis = rangeEnd
            }
            entries.add(DateFormat.format(dateFormat, selectedCalendar.time).toString())
        } else {
            // Long entries find the day of the stop time first, then the day of the start.
            if (hourOffset >= 0 && selectedDate < selectedCalendar.timeInMillis) {
                selectedCalendar.add(5, -1)
            }
            if (hourOffset < 0 && selectedCalendar.timeInMillis < selectedDate) {
                selectedCalendar.add(5, 1)
            }
            val lastDayText =
                DateFormat.format(dateFormat, selectedCalendar.time).toString()
            selectedCalendar.timeInMillis = clampedStart
            val dayCursor = selectedCalendar.clone() as Calendar
            truncateCalendar(dayCursor)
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
            // Both ends are kept within the term by comparing dateFormat strings.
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
            // One string per day, from the start day through lastDayText.
            val dayIterator = selectedCalendar.clone() as Calendar
            do {
                entries.add(DateFormat.format(dateFormat, dayIterator.time).toString())
                dayIterator.add(5, 1)
            } while (DateFormat.format(dateFormat, dayIterator.time).toString().compareTo(lastDayText) <= 0)
        }
        return selectedCalendar
    }

    /**
     * Logical today at the day-start hour, also stored in currentDateText. For example, offset 4
     * at 02:00 gives yesterday, because today's 04:00 is still ahead. Offset −2 at 23:00 gives
     * tomorrow, because 22:00 today has passed.
     */
    fun computeCurrentDay(): Calendar {
        val currentCalendar = Calendar.getInstance()
        // Cloned before truncateCalendar runs, so nowCalendar keeps the present time for the checks below.
        val nowCalendar = currentCalendar.clone() as Calendar
        truncateCalendar(currentCalendar)
        var hourShift = hourOffset.toInt()
        if (hourShift < 0) {
            hourShift += 24
            currentCalendar.add(11, hourShift)
        } else {
            currentCalendar.add(11, hourShift)
        }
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

    /**
     * Rebuilds the week table for the calendar's month: one row per week from the Sunday on or
     * before the 1st, padded to six rows. Each row carries its unshifted and its
     * hourOffset-shifted bounds, and the row equal to the current term is highlighted.
     */
    fun buildCalendarGrid() {
        val gridCalendar: GregorianCalendar = this.calendar.clone() as GregorianCalendar
        truncateCalendar(gridCalendar)
        gridCalendar.set(5, 1)
        // Field 7 is DAY_OF_WEEK, so a month starting on a Wednesday (4) begins the table 3 days
        // earlier.
        gridCalendar.add(5, 1 - gridCalendar.get(7))
        this.calendarTable =
            findViewById<View>(R.id.TimeAnalyze_Analyze_Calendar) as TableLayout
        calendarTable!!.removeAllViews()
        var index = 1
        // Field 4 is WEEK_OF_MONTH, so 4 to 6 rows are real weeks.
        while (index <= this.calendar.getActualMaximum(4)) {
            val gridCellStart = gridCalendar.timeInMillis
            // Seven days in ms fits in an Int (604,800,000).
            val gridCellEnd = gridCellStart + 7 * 24 * 60 * 60 * 1000
            gridCalendar.add(11, hourOffset.toInt())
            val shiftedStart = gridCalendar.timeInMillis
            val shiftedEnd = shiftedStart + 7 * 24 * 60 * 60 * 1000
            // Undoes the offset so the next week starts from midnight again.
            gridCalendar.add(11, hourOffset * -1)
            val weekRow = TableRow(this)
            val cellText = TextView(this)
            cellText.text = " $index"
            if (themeMode == 0) {
                weekRow.setBackgroundResource(R.drawable.week_row_bg)
                cellText.setTextColor(Color.argb(204, 26, 26, 26))
            } else {
                weekRow.setBackgroundResource(R.drawable.week_row_night_bg)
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
            // Compared at whole seconds.
            if (millisConverter.toSeconds(rangeStart) == millisConverter.toSeconds(shiftedStart) &&
                millisConverter.toSeconds(rangeEnd) == millisConverter.toSeconds(shiftedEnd)
            ) {
                weekRow.setBackgroundResource(R.drawable.week_row_selected_bg)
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
            val emptyRow = TableRow(this)
            if (themeMode == 0) {
                emptyRow.setBackgroundResource(R.drawable.week_row_bg)
            } else {
                emptyRow.setBackgroundResource(R.drawable.week_row_night_bg)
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
     * Reads the group with _ID filterIndex and sets dialogTitle to its name. Returns its
     * comma-separated tag ids, or "" when there is no row or the column is null.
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

    val groupId: Int get() {
        return this.filterIndex
    }

    fun setSelectedPosition(position: Int) {
        this.pendingCount = position
    }

    fun getScrollView(): HorizontalScrollView? {
        return this.scrollView
    }

    /**
     * Creates the calendar adapter tinted for the level (alpha 0 at the top, 170 at level 1, 85 at
     * level 2) and wires up the month buttons and calendar cells.
     */
    fun setupViews() {
        // Sets the process-wide default locale to US.
        Locale.setDefault(Locale.US)
        var backgroundColor = 0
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
        handler = Handler()
        anchorView = calendarAdapter!!.todayView
        // footerLayout steps back a month and bottomPanel forward.
        footerLayout!!.setOnClickListener { view -> onPreviousMonthClick(this, view) }
        gridView!!.setOnItemLongClickListener { parent, view, position, id ->
            onItemLongClick(parent, view, position, id)
        }
        bottomPanel!!.setOnClickListener { view -> onNextMonthClick(this, view) }
        gridView!!.setOnItemClickListener { parent, view, position, id ->
            onItemClick(this, parent, view, position, id)
        }
        // Calendar touches also go to gestureDetector, for flings and the long-press month picker.
        gridView!!.setOnTouchListener(overlayTouchListener)
    }

    fun getListView(): OverScrollListView? {
        return this.listView
    }

    fun getColumnCount(): Int {
        return this.selectedIndex2
    }

    private var intent: Intent? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var spinnerAdapter: SpinnerAdapter
    private lateinit var gestureDetector: GestureDetector
    private var tags: String? = null
    private lateinit var modeSpinner: Spinner
    private lateinit var footerLayout: RelativeLayout
    private lateinit var headerLayout: LinearLayout
    private lateinit var leftLabel: TextView
    private var mTagNum: Int = 0
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var sideLayout: LinearLayout
    private lateinit var headerLayout2: LinearLayout
    private lateinit var footerLayout2: LinearLayout
    private lateinit var detailRow: LinearLayout
    private lateinit var columnParams: LinearLayout.LayoutParams
    private lateinit var rowLayout: LinearLayout
    private var caseModeDefault: Int = 2

    /**
     * Restores the period, titles and filters a child screen returned with the back key. The
     * request code must equal this level's viewMode.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == viewMode) {
            Log.d("CHECK", "onActivityResult")
            calendar.timeInMillis = data!!.getLongExtra("MONTH", 0)
            rangeStart = data.getLongExtra("TERMSTART", 0)
            rangeEnd = data.getLongExtra("TERMEND", 0)
            titles = data.getStringArrayExtra("TITLES")!!
            tagFilter = data.getStringExtra("SW") ?: ""
            searchWord = if (data.getStringExtra("SEARCHWORD") != null) "" + data.getStringExtra("SEARCHWORD") else ""
            gridDate = data.getStringExtra("GRIDDATE")
            isTableClick = data.getBooleanExtra("ISTABLECLICK", false)
            // The restored position is applied by the spinner callback after onResume calls
            // refreshSpinner.
            actionBarPosition = data.getIntExtra("ACTIONBARPOSITION", 0)
        }
    }

    /**
     * Reads the theme before super.onCreate, then binds views, reads the intent extras and
     * preferences, builds the group filter and header, and installs the list listeners. Drawing
     * starts later, from onResume and onWindowFocusChanged.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        var sharedPreferences = getSharedPreferences("preferences", AppCompatActivity.MODE_PRIVATE)
        themeMode = sharedPreferences.getInt("style_id", 1)
        displayMode = sharedPreferences.getInt("tagStyle_id", 0)
        // setTheme takes effect because it precedes super.onCreate.
        if (themeMode == 1) {
            setTheme(R.style.HoloTheme_Light)
        }
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.timeanalyze6)
        val display = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val size = Point()
        display.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
        hourOffset = sharedPreferences.getInt("dayChangeTime", 0).toByte()
        caseMode = sharedPreferences.getInt("priority", 1)
        headerLayout = findViewById(R.id.TopLayout)
        contentLayout = findViewById(R.id.ContentLayout)
        progressBar = findViewById(R.id.progressBar1)

        // The chart takes 60% of the width in landscape.
        chartWidth = if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) screenWidth else (screenWidth * 0.6).toInt()
        contentLayout2 = findViewById(R.id.ContentLayout2)

        (contentLayout2 as android.view.View).setVisibility(View.INVISIBLE)

        listView = findViewById(android.R.id.list)
        scrollView = findViewById(R.id.horizontalScrollView1)

        (scrollView as android.view.View).setOnTouchListener(touchListener)
        footerLayout2 = findViewById(R.id.footerLayout2)
        headerLayout2 = findViewById(R.id.headerLayout2)
        chartImage = findViewById(R.id.chart)
        val backgroundLayout = findViewById<LinearLayout>(R.id.analyzeBackground)
        gridView = findViewById(R.id.gridView1)
        footerLayout = findViewById(R.id.footerLayout3)
        footerLayout.setOnTouchListener(overlayTouchListener)
        bottomPanel = findViewById(R.id.BottomPanel)
        bottomPanel!!.setOnTouchListener(overlayTouchListener)
        bottomBar = findViewById(R.id.BottomAd)
        bottomImage = findViewById(R.id.bottom)
        leftLabel = findViewById(R.id.leftLabel)
        centerLabel = findViewById(R.id.centerlabel)
        actionView = findViewById(R.id.actionbar)
        leftPanel = findViewById(R.id.leftLayout)
        bottomLayout = findViewById(R.id.bottomLayout)
        frameLayout = findViewById(R.id.frameLayout)

        if (themeMode == 0) {
            headerLayout.setBackgroundColor(Color.argb(255, 26, 26, 26))
            headerLayout2.setBackgroundColor(Color.argb(204, 26, 26, 26))
        } else {
            headerLayout.setBackgroundColor(Color.argb(255, 224, 224, 224))
            headerLayout2.setBackgroundColor(Color.argb(224, 224, 224, 224))
            backgroundLayout.setBackgroundColor(Color.WHITE)
        }

        intent = getIntent()
        // The back key hands the state to the parent screen in this intent
        resultIntent = Intent()
        // A reload draws the chart (which lists the days of its rows); refreshTask then marks them.
        // The drawing reads the period from the fields, so the loader takes no argument.
        contentLoader = ContentLoader { refreshChart() }
        loaderArgument = ""
        // Level of this screen: 0 top, 1 tag group, 2 single tag, as openItem sets it.
        viewMode = intent!!.getIntExtra("STRATUM", 0)
        barStyle = intent!!.getIntExtra("MTAGNUM", 0)
        endLabel = intent!!.getStringExtra("MTAG")
        tagFilter = intent!!.getStringExtra("SW") ?: ""
        colorHex = intent!!.getStringExtra("TAGCOLOR")
        rangeStart = intent!!.getLongExtra("TERMSTART", 0)
        rangeEnd = intent!!.getLongExtra("TERMEND", 0)
        tags = intent!!.getStringExtra("TAGS")
        gridDate = intent!!.getStringExtra("GRIDDATE")
        searchWord = if (intent!!.getStringExtra("SEARCHWORD") != null) "" + intent!!.getStringExtra("SEARCHWORD") else ""
        isTableClick = intent!!.getBooleanExtra("ISTABLECLICK", false)

        // When no month is passed, the calendar is set to now shifted back by the day-start hour,
        // so the early hours belong to the previous day's month.
        if (intent!!.getLongExtra("MONTH", 0) == 0L) {
            calendar = Calendar.getInstance() as GregorianCalendar
            calendar.add(Calendar.HOUR_OF_DAY, hourOffset * -1)
        } else {
            calendar.timeInMillis = intent!!.getLongExtra("MONTH", 0)
        }
        // Default titles for the month, week table and day.
        titles = Array(3) { "" }
        if (intent!!.getStringArrayExtra("TITLES") != null) {
            titles = intent!!.getStringArrayExtra("TITLES")!!
        } else {
            defaultTitle = formatTitleDate()
            titles[0] = defaultTitle
            titles[1] = getString(R.string.table)
            titles[2] = getString(R.string.circuit)
        }
        toolbar = findViewById(R.id.my_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_analyze_back)
        modeSpinner = findViewById(R.id.SpinnerDate)
        modeSpinner.setOnItemSelectedListener(spinnerListener)
        spinnerAdapter = ArrayAdapter<String>(
            this,
            R.layout.my_spinner_textview,
            titles
        )
        modeSpinner.setAdapter(spinnerAdapter)
        dbHelper = DatabaseHelper(this)
        searchText = if (intent!!.getStringExtra("TAG") != null) intent!!.getStringExtra("TAG") else ""
        gestureDetector = GestureDetector(this, this@TimeAnalyze)
        filterIndex =
            getSharedPreferences("preferences", AppCompatActivity.MODE_PRIVATE).getInt("Group", 0)
        // Group filter example: groups "3,5" give "and mTagNum in (3,5,null)". "3,-1" contains '-'
        // and gives "mTagNum not in (ids other than 3 and -1)", which also keeps mTagNum values
        // that have no mTagDB row.
        if (viewMode == 0 && queryGroupName() != null && queryGroupName()!!.length > 0) {
            groupKey = queryGroupName()!!
            extraFilter = if (queryGroupName()!!.matches(".*-.*".toRegex()))
                "and mTagNum not in (select mTagDB._ID from mTagDB where mTagDB._ID not in (" + queryGroupName() + ")) " else "and mTagNum in (" + queryGroupName() + ",null) "
        } else {
            extraFilter = ""
        }
        sideLayout = findViewById(R.id.sidelayout)
        sideLayout.setLayoutParams(LinearLayout.LayoutParams(chartWidth, ViewGroup.LayoutParams.MATCH_PARENT))
        bottomImage2 = ImageView(context)
        sideLayout.addView(bottomImage2)
        headerLayout2.setLayoutParams(
            LinearLayout.LayoutParams(
                chartWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        chartImage.setLayoutParams(
            LinearLayout.LayoutParams(
                chartWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        bottomImage!!.setLayoutParams(
            LinearLayout.LayoutParams(
                chartWidth,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        footerView = LinearLayout(this)
        listView.addFooterView(footerView, null, false)
        detailRow = LinearLayout(this)
        titleView = TextView(this)
        subtitleView = TextView(this)
        rowLayout = findViewById(R.id.pagesRow)
        columnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        when (viewMode) {
            0 -> {
                currentTag = ""
                buildGroupHeader()
            }
            1 -> {
                currentTag = searchText
                buildGroupHeader()
            }
            2 -> {
                currentTag = endLabel
                buildGroupHeader()
            }
        }
        prefs = getSharedPreferences("positionX1", AppCompatActivity.MODE_PRIVATE)
        actionBarPosition = prefs.getInt("ActionBarPosition", 0)
        averageMode = prefs.getInt("Per", 0)
        // Level 0 starts with dayCount 1, which refreshChart honours only under a tag filter;
        // deeper levels start with the summary.
        dayCount = if (viewMode == 0) 1 else 0
        dateList = ArrayList()
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var threshold = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                        // A quarter of the list height, passed to OverScrollListView.setMax.
                        threshold = getListView()!!.height / 4
                        getListView()!!.setMax(threshold)
                    }
                    // Pulled down past the threshold: toggle the day count and redraw
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> if (getListView()!!.scrollY <= threshold * -0.9) {
                        // For example, a list 800 px tall gives a threshold of 200, so the toggle
                        // fires at scrollY ≤ −180.
                        vibrator!!.vibrate(20L)
                        enableControls(this@TimeAnalyze, false)
                        setDayCount(if (dayCount == 0) 1 else 0)
                        reloadData()
                        refreshChart()
                        savePreferenceInt("positionX1", "Select", dayCount)
                        enableControls(this@TimeAnalyze, true)
                    }
                }
            }

            override fun onScroll(
                view: AbsListView,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int
            ) {
            }
        })
        listView.onItemClickListener = itemClickListener
        // A long press shows the single-row preview.
        listView.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                drawItemThumbnail(
                    this@TimeAnalyze,
                    parent,
                    view,
                    position,
                    id
                )
            }
    }

    /**
     * Item ids: 1 filter search, 2 average toggle, 3 options; onPrepareOptionsMenu rebuilds 2 and
     * 3.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.abcd).setIcon(android.R.drawable.ic_menu_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, 2, 0, averageMode.toString()).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 0, R.string.option).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Saves the toggles. When the activity is torn down for an orientation and screen-size change,
     * it also writes the period into the launch intent's extras. It then releases the bitmaps.
     */
    protected override fun onDestroy() {
        super.onDestroy()
        savePreferenceInt("positionX1", "Select", dayCount)
        savePreferenceInt("positionX1", "Per", averageMode)
        listView.setAdapter(null)
        // Orientation and screen size change: keep the state in the intent
        if (changingConfigurations == ActivityInfo.CONFIG_ORIENTATION or ActivityInfo.CONFIG_SCREEN_SIZE) {
            // Runs only when changingConfigurations equals exactly those two flags.
            intent!!.putExtra("MONTH", calendar.timeInMillis)
            intent!!.putExtra("STRATUM", viewMode)
            intent!!.putExtra("TERMSTART", rangeStart)
            intent!!.putExtra("TERMEND", rangeEnd)
            intent!!.putExtra("TITLES", titles)
            intent!!.putExtra("SW", tagFilter)
            intent!!.putExtra("SEARCHWORD", searchWord)
            if (actionBarPosition != 2) {
                gridDate = null
            }
            intent!!.putExtra("GRIDDATE", gridDate)
            intent!!.putExtra("ISTABLECLICK", isTableClick)
        }
        chartImage.setImageBitmap(null)
        contentLayout.setBackgroundDrawable(null)
        listView.setOverscrollHeader(null)
        if (bitmap != null) {
            bitmap!!.recycle()
            bitmap = null
        }
        if (bitmapB != null) {
            bitmapB!!.recycle()
            bitmapB = null
        }
        if (lineBitmap != null) {
            lineBitmap!!.recycle()
            lineBitmap = null
        }
        if (cachedBitmap2 != null) {
            cachedBitmap2!!.recycle()
            cachedBitmap2 = null
        }
        if (cachedBitmap != null) {
            cachedBitmap!!.recycle()
            cachedBitmap = null
        }
        if (itemBitmap != null) {
            itemBitmap!!.recycle()
            itemBitmap = null
        }
        if (bottomBitmap != null) {
            bottomBitmap!!.recycle()
            bottomBitmap = null
        }
    }

    /**
     * Starts a new drag record for onScroll and onFling.
     */
    override fun onDown(e: MotionEvent): Boolean {
        dragX = 0f
        dragY = 0f
        downRawX = e.rawX
        downRawY = e.rawY
        return false
    }

	private var chartFrame: FrameLayout? = null
	private var center: TextView? = null
	private var resultIntent: Intent? = null
	private var searchWord = ""
	private var selectView: View? = null

	/**
	 * 上下フリックで表示中の月・週・日を前後に移動する
	 */
	override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
		// Acts only when the vertical drag exceeded the horizontal one and the speed is above
		// three scroll-view heights per second. An upward fling from the lower half shows the next
		// period; a downward fling from the upper half shows the previous one.
		if (Math.abs(dragX.toDouble()) < Math.abs(dragY.toDouble())) {
			if (velocityY < -3 * scrollView!!.height) {
				if (downRawY > scrollView!!.height / 2 + toolbar!!.height / 2) {
					vibrator!!.vibrate(20)
					when (actionBarPosition) {
						0 -> {
							setControlsEnabled(false)
							nextMonth()
							refreshSpinner()
						}
						1 -> {
							isTableClick = true
							// Next week: the old end becomes the start, and the month advances too
							// when that day reaches the next month.
							rangeStart = rangeEnd//移動
							val terment = Calendar.getInstance()
							val monthCal = calendar.clone() as GregorianCalendar
							terment.timeInMillis = rangeStart
							val termTime = truncateCalendar(terment).timeInMillis
							monthCal.add(Calendar.MONTH, 1)
							if (monthCal.timeInMillis <= termTime) {
								nextMonth()
							}
							terment.timeInMillis=rangeStart
							terment.add(Calendar.DATE, 7)
							rangeEnd = terment.timeInMillis
							// The title runs from the new start to the day before the new end,
							// with the offset removed.
							terment.add(Calendar.HOUR, hourOffset * -1)
							terment.add(Calendar.DATE, -1)
							titles[1] = "-" + DateFormat.format("M/d", terment.timeInMillis)
							terment.add(Calendar.DATE, -6)
							titles[1] = DateFormat.format("M/d", terment.timeInMillis).toString() + titles[1]
							reloadData()
							refreshSpinner()//表示更新
						}
						2 -> {
							// Next day, based on gridDate's day within the calendar's month.
							val nextDateCal = calendar.clone() as GregorianCalendar
							val tempList = Regex("-").split(gridDate!!, 0).dropLastWhile { it.isEmpty() }

							nextDateCal.set(Calendar.DATE, Integer.parseInt(Regex("^0*").replace(tempList.toTypedArray()[2], "")))
							nextDateCal.add(Calendar.DATE, 1)

							// The month is advanced and reloaded before gridDate is reassigned, so
							// setSelectedDate still receives the old date here.
							if (calendar.get(Calendar.MONTH) != nextDateCal.get(Calendar.MONTH)) {
								nextMonth()
								reloadData()
								calendarAdapter!!.setSelectedDate(gridDate!!)
								updateMonthRange()
							}
							gridDate = DateFormat.format(dateFormat, nextDateCal.timeInMillis).toString()
							colorList = null
							summaryText = formatDateTitle(gridDate!!)
							setSelectedDate(gridDate)
							selectedIndex = 0
							titles[2] = summaryText.toString()
							refreshSpinner()
							setMode(2)
						}
					}
					// The next-period branch returns here; the previous-period branch reaches the
					// same true below.
					return true
				}
			} else if (velocityY > 3 * scrollView!!.height) {
				if (downRawY < scrollView!!.height / 2 + toolbar!!.height / 2) {
					vibrator!!.vibrate(20)
					when (actionBarPosition) {
						0 -> {
							setControlsEnabled(false)
							previousMonth()
							actionBarPosition = 0
							refreshSpinner()
						}
						1 -> {
							isTableClick = true
							// Previous week: the old start becomes the end and the start moves 7
							// days back. The month steps back when the new end is at or before the
							// calendar.
							rangeEnd = rangeStart

							val terment = Calendar.getInstance()
							terment.timeInMillis = rangeEnd
							if (truncateCalendar(terment).timeInMillis <= calendar.timeInMillis) {
								previousMonth()
							}
							terment.timeInMillis=rangeStart
							terment.add(Calendar.DATE, -7)
							rangeStart = terment.timeInMillis
							terment.add(Calendar.HOUR, hourOffset * -1)
							titles[1] = (DateFormat.format("M/d", truncateCalendar(terment).timeInMillis) as String) + "-"
							terment.add(Calendar.DATE, 6)
							titles[1] = titles[1] + (DateFormat.format("M/d", truncateCalendar(terment).timeInMillis) as String)
							reloadData()
							refreshSpinner()//表示更新
						}
						2 -> {
							val prevDateCal = calendar.clone() as GregorianCalendar
							val list = Regex("-").split(gridDate!!, 0).dropLastWhile { it.isEmpty() }
							prevDateCal.set(Calendar.DATE, Integer.parseInt(Regex("^0*").replace(list.toTypedArray()[2], "")))
							prevDateCal.add(Calendar.DATE, -1)

							// The month is stepped back and reloaded before gridDate is
							// reassigned, so setSelectedDate still receives the old date here.
							if (prevDateCal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
								previousMonth()
								reloadData()
								calendarAdapter!!.setSelectedDate(gridDate!!)
								updateMonthRange()
							}

							gridDate = DateFormat.format(dateFormat, prevDateCal.timeInMillis).toString()
							colorList = null
							summaryText = formatDateTitle(gridDate!!)
							setSelectedDate(gridDate)
							selectedIndex = 0
							titles[2] = summaryText.toString()
							refreshSpinner()
							setMode(2)
						}
					}
				}
			}
		}
		return true
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (viewMode == 0) {
				setResult(Activity.RESULT_OK, Intent())
			} else {
				resultIntent!!.putExtra("MONTH", calendar.timeInMillis)
				resultIntent!!.putExtra("TERMSTART", rangeStart)
				resultIntent!!.putExtra("TERMEND", rangeEnd)
				resultIntent!!.putExtra("TITLES", titles)
				resultIntent!!.putExtra("SW", tagFilter)
				resultIntent!!.putExtra("SEARCHWORD", searchWord)
				if (actionBarPosition != 2) {
					gridDate = null
				}
				resultIntent!!.putExtra("GRIDDATE", gridDate)
				resultIntent!!.putExtra("ISTABLECLICK", isTableClick)
				resultIntent!!.putExtra("ACTIONBARPOSITION", actionBarPosition)
				setResult(Activity.RESULT_OK, resultIntent)
			}
		}
		return super.onKeyDown(keyCode, event)
	}

	override fun onLongPress(e: MotionEvent) {
		vibrator!!.vibrate(20)
		showDateDialog(calendar.timeInMillis)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			android.R.id.home -> {
				val intent = Intent(this@TimeAnalyze, Main::class.java)
				intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
				startActivity(intent)
			}
			2 -> {
				averageMode = if (averageMode != 0) 0 else 1
				applyAverageMode()
				refreshChart()
			}
			3 -> showOptionsDialog()
			1 -> showTitleDialog()
		}

		return super.onOptionsItemSelected(item)
	}

	override fun onPause() {
		super.onPause()
		val preferences = getSharedPreferences("positionX1", MODE_PRIVATE)
		val editor = preferences.edit()
		editor.putInt("ActionBarPosition", actionBarPosition)
		editor.commit()
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		menu.removeItem(2)
		menu.removeItem(3)
		if (viewMode == 0) {
			menu.add(0, 3, 0, R.string.option).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}

		if (viewMode != 0 || chartType == 2) {
			menu.add(0, 2, 0, if (averageMode == 0)
				getString(R.string.menu_average_per_day)
			else
				if (averageMode == 1)
					getString(R.string.menu_average_per_month)
				else
					"")
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		return super.onPrepareOptionsMenu(menu)
	}

	override fun onRestart() {
		super.onRestart()
	}

	override fun onResume() {
		super.onResume()

		buildCalendarGrid()
		computeCurrentDay()

		if (gridDate == null) {
			updateDayRange()
			gridDate = currentDateText
		} else {
			setSelectedDate(gridDate!!)
		}
		setupViews()

		if (rangeStart == 0L || rangeEnd == 0L) {
			updateMonthRange()
		}
		refreshSpinner()//表示更新
		pendingCount = prefs!!.getInt("saveX1", 0)
		selectedIndex2 = prefs!!.getInt("no", 0)
		toolbar!!.title = tagFilter
		currentHour = selectedIndex2 * chartWidth
		pendingCount = selectedIndex2 * chartWidth
		setControlsEnabled(false)
	}

	override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
		if (e2.rawY <= scrollView!!.height + toolbar!!.height) {
			dragX = e2.rawX - downRawX
			dragY = e2.rawY - downRawY
		}
		return false
	}

	override fun onStart() {
		super.onStart()
	}

	override fun onStop() {
		super.onStop()
		gridView!!.adapter = null
		listView!!.adapter = null

	}

	override fun onWindowFocusChanged(hasFocus: Boolean) {
		super.onWindowFocusChanged(hasFocus)
		val previousHeight = chartHeight
		chartHeight = contentLayout!!.height//縦サイズ取得

		scrollView!!.scrollTo(selectedIndex2 * chartWidth, 0)

		if (viewMode == 2) {
			if (subtitleView!!.width + detailRow!!.width + titleView!!.width > headerLayout!!.width - 1) {
				columnParams!!.weight = 1f
				titleView!!.maxWidth = headerLayout!!.width * 3 / 4
			}
		}

		val bitmap = Bitmap.createBitmap(chartWidth, chartHeight, Bitmap.Config.ARGB_8888)
		val canvas = Canvas(bitmap)

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

		bottomImage2!!.setImageBitmap(BitmapDrawable(resources, bitmap).bitmap)

		val path = Path()

		var paint = Paint()
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = 5f
		paint.isAntiAlias = true
		paint.color = Color.argb(77, 127, 127, 127)

		path.moveTo((chartWidth - 5).toFloat(), chartHeight / 3f)

		path.lineTo(chartWidth * 24 / 25f, chartHeight / 2f)

		path.lineTo((chartWidth - 5).toFloat(), chartHeight - chartHeight / 3f)

		canvas.drawPath(path, paint)

		paint.reset()
		paint.color = Color.argb(255, 153, 153, 153)
		paint.textSize = (chartHeight * 2 / 33).toFloat()
		paint.isAntiAlias = true

		val paintLines = Paint()
		paintLines.style = Paint.Style.FILL
		paintLines.strokeWidth = 0f
		if (themeMode == 1) {
			paintLines.color = Color.rgb(204, 204, 204)
		} else {
			paintLines.color = Color.rgb(51, 51, 51)
		}

		var i = 0
		while (i < 31) {
			if (i % 5 == 0) {
				canvas.drawText(i.toString(), 0f, (chartHeight + paint.ascent()) * i / 31, paint)
				paintLines.strokeWidth = 2f
				canvas.drawLine(0f, ((chartHeight + paint.ascent()) * i / 31).toFloat(), screenWidth.toFloat(), ((chartHeight + paint.ascent()) * i / 31).toFloat(), paintLines)
				paintLines.strokeWidth = 0f
			} else {
				canvas.drawLine(0f, ((chartHeight + paint.ascent()) * i / 31).toFloat(), screenWidth.toFloat(), ((chartHeight + paint.ascent()) * i / 31).toFloat(), paintLines)
			}
			i++
		}
		// A chart drawn before the layout had no height: draw it again at the laid-out size.
		if (chartHeight != previousHeight) reloadData()
	}

	fun getWeekdayName(number:Int):String{
		return when (number){
			1 -> getString(R.string.sun)
			2 -> getString(R.string.mon)
			3 -> getString(R.string.tues)
			4 -> getString(R.string.wednes)
			5 -> getString(R.string.thurs)
			6 -> getString(R.string.fri)
			7 -> getString(R.string.satur)
			else -> ""
		}
	}

	fun setSelectView(view:View?){
		selectView = view
	}
	fun showOptionsDialog(){
		var items = arrayOf<CharSequence>(
			getString(R.string.tag_list),
			getString(R.string.change_group)
		)

		var dialog = AlertDialog.Builder(this).apply{
			setTitle(dialogTitle)
			setItems(items,object:DialogInterface.OnClickListener{

				override fun onClick(dialog: DialogInterface, which: Int) {
					when (which){
						0 -> {
							if(groupId != 0)chooseTags(groupId.toString(),queryGroupName())
						}
						1 -> showGroupPicker()
					}
				}
			})
		}

		dialog.show()
	}

    fun chooseTags(groupId: String, s: String?) {
        var linkedTags: Array<String> = arrayOf()
        // Split the comma-separated tag ids, dropping trailing empty entries
        if (s != null) {
            val linkedTagsUntrimmed = Regex(",").split(s, 0)
            val linkedTagsTrimmed =
                if (linkedTagsUntrimmed.any { it.isNotEmpty() }) {
                    linkedTagsUntrimmed.take(
                        linkedTagsUntrimmed.indexOfLast { it.isNotEmpty() } + 1
                    )
                } else {
                    listOf()
                }
            linkedTags = linkedTagsTrimmed.toTypedArray()
        }
        var dbHelper = DatabaseHelper(this)
        var db = dbHelper.readableDatabase
        val sql = "select mTagDB._ID as id, mTag, (select groups from groupDB where _ID=?) as groups from mTagDB"
        var c: Cursor? = db.rawQuery(sql, arrayOf(groupId))
        val ids = ArrayList<String>()
        val mTagArray = ArrayList<String>()
        val isCheckedArray = ArrayList<Boolean>()

        if (c != null) {
            var hasNext = c.moveToFirst()

            while (hasNext) {
                ids.add(c.getString(0))
                mTagArray.add(c.getString(c.getColumnIndex("mTag")))
                isCheckedArray.add(
                        linkedTags.any { c.getString(c.getColumnIndex("id")) == it }
                )
                hasNext = c.moveToNext()
            }
            c.close()
        }
        ids.add("-1")
        mTagArray.add(" ")
        if (s != null && Regex(".*-.*").matches(s)) {
            isCheckedArray.add(true)
        } else {
            isCheckedArray.add(false)
        }
        // Create dialog and show it
        val builder = AlertDialog.Builder(this)

        builder.setTitle(dialogTitle)

        val checked = isCheckedArray.toTypedArray().toBooleanArray()
        builder.setMultiChoiceItems(mTagArray.toTypedArray(), checked) {
            dialog, which, isChecked -> onMultiChoice(checked, dialog, which, isChecked)
        }
        builder.setPositiveButton(getString(R.string.ok)) {
            dialog, which -> onPositiveClick(checked, ids, this, groupId, dialog, which)
        }
        builder.setNegativeButton(getString(R.string.cancel)) {
            dialog, which -> onNegativeClick(dialog, which)
        }
        dbHelper.close()
        builder.show()
    }

    fun addGroup(name: String?) {
        val dbHelper = DatabaseHelper(this)
        val db = dbHelper.writableDatabase
        db.insert("groupDB", null, ContentValues().apply {
            put("name", name)
            })
        dbHelper.close()
    }

    fun isMeasuring(): Boolean {
        return chartEnabled
    }

    fun showGroupPicker() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.move_item_dialog_title)

        var db = DatabaseHelper(this)
        val sqliteDatabase = db.readableDatabase
        val sql = "select * from groupDB"
        val cursor = sqliteDatabase.rawQuery(sql, null)
        var itemsNum = ArrayList<String>()
        val itemList = ArrayList<CharSequence>()
        if (cursor != null) {
            var hasNext = cursor.moveToFirst()

            while (hasNext) {
                itemsNum.add(cursor.getString(0))
                itemList.add(cursor.getString(cursor.getColumnIndex("name")))
                hasNext = cursor.moveToNext()
            }
        }
        itemsNum.add("0")
        itemList.add(Html.fromHtml(("<br><strong><font color=\"#7B7B7B\">" +
                getString(R.string.no_group) +
                "</font><strong><br>"
                )
            ))
        val itemsNumArray = itemsNum.toTypedArray()
        builder.setItems(itemList.toTypedArray(), DialogInterface.OnClickListener {
            dialog, which -> onGroupChosen(itemsNumArray, this, dialog, which)
        })
        builder.setNeutralButton(R.string.edit_groups) {
            dialog, which -> onDialogDismiss(this, dialog, which)
        }
        db.close()
        builder.show()
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    // The average/total label toggles the average mode (companion handler)
    private fun onToggleClick(view: View?) = onToggleClick(this, view)

    // The horizontal pages are chartWidth wide. currentHour holds the start of the page shown,
    // pendingCount the position the scroll view is moved to.
    private fun getWidthMain() = chartWidth

    private fun getScrollOffset() = currentHour

    /**
     * Hands the adapter the current calendar (a month pick replaces it) and rebuilds the days of
     * its month, which clears the marks and the selection; the callers select a day again and
     * loadItems marks the days.
     */
    private fun clearSelection() {
        calendarAdapter!!.setMonthCalendar(calendar)
        calendarAdapter!!.rebuildDays(currentDateText!!)
    }

    /**
     * Brings the term to calendar: rangeStart..rangeEnd become its month while the month is shown
     * (or when forced), and the week table is built for that month.
     */
    private fun updateTerm(force: Boolean) {
        if (force || actionBarPosition == 0) updateMonthRange()
        buildCalendarGrid()
    }

    // The toolbar shows the tag filter (in a deeper level the tag)
    private fun updateTitleBar() {
        toolbar.title = tagFilter
    }

    // Keeps the average mode for the next start and renames menu item 2
    private fun applyAverageMode() {
        savePreferenceInt("positionX1", "Per", averageMode)
        invalidateOptionsMenu()
    }

    // Drops the bitmaps of the last drawing, so the next refresh draws them anew
    private fun clearCache() {
        cachedBitmap = null
        cachedBitmap2 = null
    }

    /**
     * Starts a new, empty group: asks for its name. Both buttons go back to the group list
     * (onTextEntered adds the group first).
     */
    private fun clearGroup() {
        val editText = EditText(this)
        val analyze = this
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.edit_groups)
        builder.setView(editText)
        builder.setPositiveButton(R.string.ok) { di, which -> onTextEntered(analyze, editText, di, which) }
        builder.setNegativeButton(R.string.cancel) { di, which -> onDialogCancel(analyze, di, which) }
        builder.show()
    }
}
