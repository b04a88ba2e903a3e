package jp.gr.java_conf.timeweaver

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Vibrator
import android.text.SpannableStringBuilder
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.memo.ui.DatabaseHelper
import database.Record
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {

	/**
	 * As an inner class, each slot holds a reference to its TimeAnalyze instance.
	 */
	inner class TimeSlot(val color: Int, val startTime: Long, val stopTime: Long, val index: Int)

	/**
	 * These fields are shared by all instances and outlive a single activity while the process
	 * lives.
	 */
	companion object {
		private var themeMode = 0
		private var displayMode = 0

		private fun onToggleClick(analyze: TimeAnalyze, view: View?) {
			analyze.averageMode = if (analyze.averageMode == 0) 1 else 0
			// The cache is cleared before refreshing so the chart is recomputed for the new
			// averaging mode instead of reused.
			analyze.clearCache()
			analyze.refreshChart()
		}

		private fun onGroupChosen(
			itemsNum: Array<String>,
			analyze: TimeAnalyze,
			di: DialogInterface?,
			which: Int
		) {
			val num = itemsNum[which]
			// toByte runs before the branch, so every entry in itemsNum must parse as a byte. The
			// entry "-1" clears the group, and any other value is stored as the chosen group
			// number.
			if (num.toByte() == (-1).toByte()) {
				analyze.clearGroup()
			} else {
				analyze.savePreferenceInt("preferences", "Group", num.toInt())
				analyze.refreshGroups()
			}
		}

		private fun drawItemThumbnail(
			analyze: TimeAnalyze,
			parent: AdapterView<*>?,
			itemView: View?,
			position: Int,
			id: Long
		): Boolean {
			val height = analyze.chartHeight
			val width = analyze.chartWidth
			// Uses the smaller side minus 2% so the square thumbnail fits. For example, with width
			// 1000 and height 1200, size is 980 and left is (1000 - 980) / 2 = 10.
			val size: Float = if (width <= height) (width - width / 50).toFloat() else (height - height / 50).toFloat()
			val thumbnailView = ImageView(analyze.context)
			analyze.detailLayout!!.addView(thumbnailView, LinearLayout.LayoutParams(-1, -1))
			analyze.itemBitmap = Bitmap.createBitmap(analyze.bottomImage!!.width, analyze.bottomImage!!.height, Bitmap.Config.ARGB_8888)
			val canvas = Canvas(analyze.itemBitmap!!)
			if (analyze.chartType != 2 && analyze.chartType != 4) {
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
					analyze.drawGraph(graphWidth, axisWidth, 0f, axisBottom, maxDuration, dayWidth, column, paint, 1, graphCanvas)
				}
				analyze.startAngle = analyze.backStack[position]
				val firstSlot = analyze.barColumns!![position][0]!!
				val slotIndex = firstSlot.index
				val slotTime = analyze.forwardStack[position]
				val currentTime = analyze.currentTime
				val half = 2f
				val left = (width - size) / half
				val top = (height - size) / half
				analyze.drawPieSlice(slotIndex, slotTime, currentTime, RectF(left, top, left + size, top + size), canvas, 1)
				thumbnailView.setImageBitmap(analyze.itemBitmap)
			} else {
				analyze.dbHelper = DatabaseHelper(analyze.context)
				// The query is re-run and the cursor moved to the tapped position, so row order
				// must match the list's item order. A fresh helper is opened here and closed below
				// on each long press.
				val cursor: Cursor = analyze.dbHelper!!.writableDatabase.rawQuery(analyze.currentQuery, null)
				cursor.moveToPosition(position)
				var rangeEnd: Long
				var rangeStart: Long
				if (analyze.actionBarPosition == 2) {
					rangeStart = analyze.applyTimeOffset(analyze.dayStartMillis)
					rangeEnd = analyze.applyTimeOffset(analyze.dayEndMillis)
				} else {
					rangeStart = analyze.rangeStart
					rangeEnd = analyze.rangeEnd
				}
				var inRange = true
				// Rows whose stopTime minus startTime is 86400000 or more skip every check below,
				// so they always keep inRange true and the caller's range.
				if (cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) < 86400000) {
					// caseMode 2 drops rows that start before the range. caseMode 1 drops rows
					// that stop after it.
					if (analyze.caseMode == 2 && cursor.getLong(cursor.getColumnIndex("startTime")) < rangeStart) {
						inRange = false
					}
					if (analyze.caseMode == 1 && rangeEnd < cursor.getLong(cursor.getColumnIndex("stopTime"))) {
						inRange = false
					}
					// For chartType 2 only, a row that begins before the range replaces the range
					// with its own span, so the bar is drawn against itself rather than clipped.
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
				analyze.createBarDrawable(color, rowStart, rowStop, rangeStart, rangeEnd, inRange, canvas, RectF(left, top, left + size, top + size), 1)
				cursor.close()
				analyze.dbHelper!!.close()
				thumbnailView.setImageBitmap(analyze.itemBitmap)
			}
			// Each long press installs this listener. Releasing the finger clears both overlays
			// again.
			analyze.listView!!.setOnTouchListener { touched, event -> onOverlayTouch(analyze, touched, event) }
			// Returning true consumes the long click, so no item click follows it.
			return true
		}

		private fun onOverlayTouch(analyze: TimeAnalyze, view: View?, event: MotionEvent): Boolean {
			// Action 1 is ACTION_UP, so the overlays stay visible while the finger is down.
			if (event.action == 1) {
				analyze.leftPanel!!.removeAllViews()
				analyze.detailLayout!!.removeAllViews()
			}
			// Returning false lets the list still receive the event after the overlays are
			// cleared.
			return false
		}

		private fun onDialogDismiss(analyze: TimeAnalyze, di: DialogInterface?, which: Int) {
			analyze.clearGroup()
		}

		private fun onTextEntered(analyze: TimeAnalyze, editText: EditText, di: DialogInterface?, which: Int) {
			analyze.addGroup(editText.text.toString())
			analyze.showGroupPicker()
		}

		private fun onDialogCancel(analyze: TimeAnalyze, di: DialogInterface, which: Int) {
			di.cancel()
			analyze.showGroupPicker()
		}

		private fun onTitleConfirmed(analyze: TimeAnalyze, editText: EditText, di: DialogInterface?, which: Int) {
			analyze.tagFilter = editText.text.toString()
			// Clearing the cache first makes the new tag filter take effect on the next draw.
			analyze.clearCache()
			analyze.toolbar!!.title = analyze.tagFilter
			analyze.refreshSpinner()
		}

		private fun onTitleCancelled(di: DialogInterface, which: Int) {
			di.cancel()
		}

		private fun onGroupRowClick(analyze: TimeAnalyze, view: View?) {
			analyze.setControlsEnabled(false)
			// Flips dayCount between 0 and 1. Any other value becomes 0.
			analyze.dayCount = if (analyze.dayCount == 0) 1 else 0
			analyze.refreshSpinner()
			analyze.savePreferenceInt("positionX1", "Select", analyze.dayCount)
		}
	}

	private var calendar = GregorianCalendar()
	private var record: Record? = null
	private var handler: Handler? = null
	private var entryList: ArrayList<Any?>? = null
	private var dateList: ArrayList<Any?>? = null
	private var colorList: ArrayList<Any?>? = null
	private var bottomPanel: RelativeLayout? = null
	private var headerLayout: RelativeLayout? = null
	private var footerLayout: RelativeLayout? = null
	private var contentLayout: LinearLayout? = null
	private var contentLayout2: LinearLayout? = null
	private var bottomLayout: LinearLayout? = null
	private var sideLayout: LinearLayout? = null
	private var bottomBar: LinearLayout? = null
	private var footerView: LinearLayout? = null
	private var footerLayout2: LinearLayout? = null
	private var headerLayout2: LinearLayout? = null
	private var rowLayout: LinearLayout? = null
	private var columnParams: LinearLayout.LayoutParams? = null
	private var scrollView: HorizontalScrollView? = null
	private var listView: OverScrollListView? = null
	private var calendarTable: TableLayout? = null
	private var anchorView: View? = null
	private var titleView: TextView? = null
	private var subtitleView: TextView? = null
	private var chartImage: ImageView? = null
	private var gridView: GridView? = null
	private var bitmapA: Bitmap? = null
	private var bitmapB: Bitmap? = null
	private var lineBitmap: Bitmap? = null
	private var bitmapCanvas: Canvas? = null
	private var axisCanvas: Canvas? = null
	private var lineCanvas: Canvas? = null
	private var context: Context = this
	private var gestureDetector: GestureDetector? = null
	private var chartBounds: RectF? = null
	private var launchIntent: Intent? = null
	private var prefs: SharedPreferences? = null
	private var progressBar: ProgressBar? = null
	private var spinnerAdapter: SpinnerAdapter? = null
	private var vibrator: Vibrator? = null
	private var dbHelper: DatabaseHelper? = null
	private var currentQuery: String? = null
	private var startLabel: String? = null
	private var groupKey = ""
	private var endLabel: String? = null
	private var gridDate: String? = null
	private var currentDateText: String? = null
	private var intentTags: String? = null
	lateinit var currentTag: String
	private var tagFilter = ""
	private var colorStr1: String? = null
	private var colorStr2: String? = null
	private var colorStr3: String? = null
	private var periodName = "Month"
	private var dialogTitle = ""
	private var extraFilter = ""
	private var searchText = ""
	private lateinit var titles: Array<String>
	private var angleSum = 0f
	private var startAngle = 0f
	private var dragX = 0f
	private var dragY = 0f
	private var downRawX = 0f
	private var downRawY = 0f
	private var rangeStart: Long = 0
	private var rangeEnd: Long = 0
	private var monthStart: Long = 0
	private var downTime: Long = 0
	private var dayStartMillis: Long = 0
	private var dayEndMillis: Long = 0
	private var currentTime: Long = 0
	private var viewMode = 0
	private var chartType = 0
	private var barStyle = 0
	private var selectedIndex = 0
	private var pendingCount = 0
	private var selectedIndex2 = 0
	private var pageIndex = 0
	private var actionBarPosition = 0
	private var dayCount = 0
	private var averageMode = 0
	private var filterIndex = 0
	private var caseMode = 2
	private var screenWidth = 0
	private var screenHeight = 0
	private var chartWidth = 0
	private var chartHeight = 0
	private var smallScreen = false
	private var firstLaunch = true
	private var stateFlag: Byte = 0
	private var itemList = ArrayList<Any?>()
	private var bottomBitmap: Bitmap? = null
	private var calendarCanvas: Canvas? = null
	private var bottomImage: ImageView? = null
	private var bottomImage2: ImageView? = null
	private var centerLabel: TextView? = null
	private var actionView: TextView? = null
	private var footerText: TextView? = null
	private var summaryText: SpannableStringBuilder? = null
	private var axisWidth = 0f
	private var barColumns: ArrayList<ArrayList<TimeSlot?>>? = null
	private var maxDuration: Long = 1
	private var dayWidth = 0f
	private var axisBottom = 0f
	private var leftPanel: LinearLayout? = null
	private var detailLayout: LinearLayout? = null
	private var backStack = ArrayList<Float>()
	private var forwardStack = ArrayList<Long>()
	private var frameLayout: FrameLayout? = null
	private var cachedBitmap: Bitmap? = null
	private var itemBitmap: Bitmap? = null
	private var cachedBitmap2: Bitmap? = null
	private var dateFormat = "yyyy-MM-dd"
	private var firebaseAnalytics: FirebaseAnalytics? = null
	private var toolbar: Toolbar? = null
	private var spinner: Spinner? = null
	private var chartEnabled = false

	private var refreshTask: Runnable = Runnable { loadItems(this) }

	private val spinnerListener: AdapterView.OnItemSelectedListener =
		object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
				if (!isMeasuring()) {
					applyMode(this@TimeAnalyze, position)
				} else {
					applyMode(this@TimeAnalyze, getBarCount())
					setChartEnabled(false)
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}
	private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
		onItemClick(this@TimeAnalyze, parent, view, position, id)
	}
	private val touchListener: View.OnTouchListener = object : View.OnTouchListener {
		// x position where the current drag started
		private var x1 = 0

		override fun onTouch(v: View, event: MotionEvent): Boolean {
			val x = event.x
			setCurrentHour(getWidthMain() * getColumnCount())
			getGestureDetector()!!.onTouchEvent(event)
			when (event.action) {
				MotionEvent.ACTION_MOVE -> {
					// 0 marks that no drag is in progress. The first MOVE records where the drag
					// began, and UP resets it.
					if (x1 == 0) {
						x1 = x.toInt()
					}
					setSelectedPosition(getScrollOffset() + (x1 - x).toInt())
				}
				// Snaps to one of four pages of width getWidthMain(), using thresholds that depend
				// on the current page. With width 800, page 0 moves to page 1 once scrollX passes
				// 100. Page 1 goes to page 2 past 1200 and back to page 0 below 400. Page 2 goes
				// to page 1 below 1200 and to page 3 past 2000. Page 3 returns to page 2 below
				// 2300.
				MotionEvent.ACTION_UP -> {
					if (getScrollOffset() == 0) {
						if (getWidthMain() / 8 < getScrollView()!!.scrollX) {
							setSelectedPosition(getWidthMain())
							setPageIndex(1)
						} else {
							setSelectedPosition(0)
							setPageIndex(0)
						}
					} else if (getScrollOffset() == getWidthMain()) {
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
						if (getScrollView()!!.scrollX < getWidthMain() * 23 / 8) {
							setSelectedPosition(getWidthMain() * 2)
							setPageIndex(2)
						} else {
							setSelectedPosition(getWidthMain() * 3)
							setPageIndex(3)
						}
					}
					x1 = 0
					reloadData(this@TimeAnalyze)
				}
			}
			// Runs for every event, not only UP, so the scroll view keeps following the stored
			// position during the drag.
			getScrollView()!!.smoothScrollTo(getSavedX(), 0)
			return true
		}
	}
	private val overlayTouchListener = View.OnTouchListener { view, event ->
		overlayTouch(this@TimeAnalyze, view, event)
	}

	private fun savePosition() {
		// Uses the same "positionX1" file that onGroupRowClick writes "Select" to. commit() writes
		// both keys together and synchronously.
		val sharedPreferences = getSharedPreferences("positionX1", 0)
		sharedPreferences.edit().apply {
			putInt("saveX1", pendingCount)
			putInt("no", selectedIndex2)
			commit()
		}
	}

	private fun refreshSpinner() {
		spinnerAdapter = ArrayAdapter(this, 2131427380, titles)
		// Set before the adapter is attached and the stored selection is restored.
		chartEnabled = true
		spinner!!.adapter = spinnerAdapter
		spinner!!.setSelection(actionBarPosition)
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

	private fun addLabel(s: String?) {
		// A null label adds no view and no click handler.
		if (s != null) {
			val view = TextView(this)
			view.text = s
			// Each label is a fifth of contentLayout's current height. That height is 0 before
			// layout, so the label would be invisible then.
			view.layoutParams = LinearLayout.LayoutParams(-1, contentLayout!!.height / 5)
			view.textSize = 20f
			view.setTextColor(Color.GRAY)
			view.gravity = Gravity.CENTER
			footerView!!.addView(view)
			footerView!!.setBackgroundResource(2131034178)
			footerView!!.setOnClickListener { clicked ->
				onGroupRowClick(this@TimeAnalyze, clicked)
			}
		}
	}

	private fun createLabelBitmap(s: String?): Bitmap? {
		try {
			// The bitmap is a quarter of the list height. With a list height of 400, it is 100
			// pixels tall, the text is 40 pixels and the baseline is at 50. A zero width or height
			// makes createBitmap throw, which returns null below.
			lineBitmap = Bitmap.createBitmap(screenWidth, listView!!.height / 4, Bitmap.Config.ARGB_8888)
			lineCanvas = Canvas(lineBitmap!!)
			// A null label still yields a blank bitmap of full size.
			if (s != null) {
				val paint = Paint()
				val path = Path()
				// Triangle pointing down: from a tenth of the height on the left edge, to the
				// bottom centre, and back to the right edge.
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
}
