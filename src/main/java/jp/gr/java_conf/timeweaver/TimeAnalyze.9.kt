package jp.gr.java_conf.timeweaver

import app.memo.ui.CalendarAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.os.Vibrator
import android.text.SpannableStringBuilder
import android.text.format.DateFormat
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.ArrayList
import java.util.Calendar
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {
	private var columnParams: LinearLayout.LayoutParams? = null
	private var actionBarPosition: Int = 0
	private var backStack = ArrayList<Any>()
	private var entryList = ArrayList<Any>()
	private var bottomImage: ImageView? = null
	private var cachedBitmap: Bitmap? = null
	private var actionView: TextView? = null
	private var calendar = GregorianCalendar()
	private var calendarAdapter: CalendarAdapter? = null
	private var averageMode: Int = 0
	private var chartHeight: Int = 0
	var chartWidth: Int = 0
		private set
	private var colorList: ArrayList<*>? = null
	private var contentLayout: LinearLayout? = null
	private var chartFrame: FrameLayout? = null
	private var chartType: Int = 0
	private var currentDateText: String? = null
	var currentHour: Int = 0
		private set
	var dayCount: Int = 0
		private set
	private var dialogTitle: String = ""
	private var downRawX: Float = 0.toFloat()
	private var dragX: Float = 0.toFloat()
	private var downRawY: Float = 0.toFloat()
	private var dragY: Float = 0.toFloat()
	private var gridView: GridView? = null
	private var selectedIndex: Int = 0
	private var selectedIndex2: Int = 0
	private lateinit var titles: Array<String>
	private var headerRow: LinearLayout? = null
	private var hourOffset: Byte = 0
	private var isTableClick: Boolean = false
	private var leftLabel: TextView? = null
	private var listView: OverScrollListView? = null
	var pendingCount: Int = 0
		private set
	private var prefs: SharedPreferences? = null
	private var rangeStart: Long = 0
	private var rangeEnd: Long = 0
	private var scrollView: HorizontalScrollView? = null
	private var center: TextView? = null
	private var summaryText: SpannableStringBuilder? = null
	private var screenWidth: Int = 0
	private var viewMode: Int = 0
	private var tagFilter: String = ""
	private var toolbar: Toolbar? = null
	private var titleView: TextView? = null
	private lateinit var touchListener: View.OnTouchListener
	var vibrator: Vibrator? = null
		private set
	private var dateFormat: String = "yyyy-MM-dd"
	private var gridDate: String? = null
	private var detailRow: LinearLayout? = null
	private var resultIntent: Intent? = null
	lateinit var searchWord: String
	private var cachedBitmap2: Bitmap? = null
	private var axisCanvas: Canvas? = null
	private var bottomImage2: ImageView? = null
	private var selectView: View? = null
	private var subtitleView: TextView? = null
	private lateinit var overlayTouchListener: View.OnTouchListener
	private lateinit var itemClickListener: AdapterView.OnItemClickListener

	companion object {
		private var themeMode: Int = 0
	}

	/**
	 * 上下フリックで表示中の月・週・日を前後に移動する
	 */
	override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
		// Only vertical-dominant drags count. dragX and dragY come from onScroll, measured from
		// the down position.
		if (Math.abs(dragX.toDouble()) < Math.abs(dragY.toDouble())) {
			// The fling speed threshold scales with the scroll view height. With a height of 800
			// it must be faster than 2400 px/s.
			if (velocityY < -3 * scrollView!!.height) {
				// Advancing needs an upward fling that started below the middle of the scroll view
				// (offset by half the toolbar). Going back needs a downward fling that started
				// above it.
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
							// The next week starts exactly where the current one ended, so
							// consecutive weeks never overlap or leave a gap.
							rangeStart = rangeEnd//移動
							val terment = Calendar.getInstance()
							val monthCal = calendar.clone() as GregorianCalendar
							terment.timeInMillis = rangeStart
							val termTime = normalizeCalendar(terment).timeInMillis
							monthCal.add(Calendar.MONTH, 1)
							// Step the month forward only once the new week starts on or after the
							// first day of the following month.
							if (monthCal.timeInMillis <= termTime) {
								nextMonth()
							}
							terment.timeInMillis=rangeStart
							terment.add(Calendar.DATE, 7)
							rangeEnd = terment.timeInMillis
							// rangeEnd is exclusive. Shifting back by hourOffset hours and then
							// one day lands on the week's last day. A range of 3/4 to 3/11 is
							// labelled "3/4-3/10".
							terment.add(Calendar.HOUR, hourOffset * -1)
							terment.add(Calendar.DATE, -1)
							titles[1] = "-" + DateFormat.format("M/d", terment.timeInMillis)
							terment.add(Calendar.DATE, -6)
							titles[1] = DateFormat.format("M/d", terment.timeInMillis).toString() + titles[1]
							reloadData()
							refreshSpinner()//表示更新
						}
						2 -> {
							val nextDateCal = calendar.clone() as GregorianCalendar
							val tempList = Regex("-").split(gridDate!!, 0).dropLastWhile { it.isEmpty() }

							// This takes the day-of-month from the third dash-separated field of
							// gridDate, so gridDate must follow dateFormat. Year and month come
							// from calendar, not from gridDate.
							nextDateCal.set(Calendar.DATE, Integer.parseInt(Regex("^0*").replace(tempList.toTypedArray()[2], "")))
							nextDateCal.add(Calendar.DATE, 1)

							// The month is advanced and reloaded before gridDate is reassigned, so
							// selectDate still receives the old date here.
							if (calendar.get(Calendar.MONTH) != nextDateCal.get(Calendar.MONTH)) {
								nextMonth()
								reloadData()
								calendarAdapter!!.selectDate(gridDate!!)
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
							rangeEnd = rangeStart

							val terment = Calendar.getInstance()
							terment.timeInMillis = rangeEnd
							// Step back a month when the new week's end, the old start, is at or
							// before the displayed month's start.
							if (normalizeCalendar(terment).timeInMillis <= calendar.timeInMillis) {
								previousMonth()
							}
							terment.timeInMillis=rangeStart
							terment.add(Calendar.DATE, -7)
							rangeStart = terment.timeInMillis
							terment.add(Calendar.HOUR, hourOffset * -1)
							titles[1] = (DateFormat.format("M/d", normalizeCalendar(terment).timeInMillis) as String) + "-"
							// Six days after the start is the week's last day, matching the
							// exclusive rangeEnd.
							terment.add(Calendar.DATE, 6)
							titles[1] = titles[1] + (DateFormat.format("M/d", normalizeCalendar(terment).timeInMillis) as String)
							reloadData()
							refreshSpinner()//表示更新
						}
						2 -> {
							val prevDateCal = calendar.clone() as GregorianCalendar
							val list = Regex("-").split(gridDate!!, 0).dropLastWhile { it.isEmpty() }
							prevDateCal.set(Calendar.DATE, Integer.parseInt(Regex("^0*").replace(list.toTypedArray()[2], "")))
							prevDateCal.add(Calendar.DATE, -1)

							// The month is stepped back and reloaded before gridDate is
							// reassigned, so selectDate still receives the old date here.
							if (prevDateCal.get(Calendar.MONTH) != calendar.get(Calendar.MONTH)) {
								previousMonth()
								reloadData()
								calendarAdapter!!.selectDate(gridDate!!)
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
				// A selected day is only returned from the day view. Otherwise GRIDDATE is sent as
				// null.
				if (actionBarPosition != 2) {
					gridDate = null
				}
				resultIntent!!.putExtra("GRIDDATE", gridDate)
				resultIntent!!.putExtra("ISTABLECLICK", isTableClick)
				resultIntent!!.putExtra("ACTIONBARPOSITION", actionBarPosition)
				setResult(Activity.RESULT_OK, resultIntent)
			}
		}
		// The back key still reaches super, so the activity finishes with the result set above.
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
				// Toggles between 0 and 1. The ids 1, 2 and 3 match those added in
				// onPrepareOptionsMenu.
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
		// commit writes synchronously, so the position is stored before the activity can be
		// killed.
		editor.commit()
	}

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Items are removed first so that repeated preparation does not add duplicates.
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


		// The grid and current day must be computed first, because currentDateText is the fallback
		// selection.
		if (gridDate == null) {
			updateDayRange()
			gridDate = currentDateText
		} else {
			setSelectedDate(gridDate!!)
		}
		setupViews()

		// A zero bound means no range has been set yet, so the month range is used.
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
		// Drags are only recorded while the finger is within the toolbar and scroll view area.
		if (e2.rawY <= scrollView!!.height + toolbar!!.height) {
			dragX = e2.rawX - downRawX
			dragY = e2.rawY - downRawY
		}
		// Returning false leaves the scroll unconsumed, so the views still scroll.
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
		// View sizes are only known after layout, which is why chartHeight is read here rather
		// than in onResume.
		chartHeight = contentLayout!!.height//縦サイズ取得

		scrollView!!.scrollTo(selectedIndex2 * chartWidth, 0)

		if (viewMode == 2) {
			if (subtitleView!!.width + detailRow!!.width + titleView!!.width > headerRow!!.width - 1) {
				columnParams!!.weight = 1f
				titleView!!.maxWidth = headerRow!!.width * 3 / 4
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

		// Draws a chevron at the right edge. With width 1000 and height 900 the points are
		// (995,300), (960,450), (995,600).
		path.moveTo((chartWidth - 5).toFloat(), chartHeight / 3f)

		path.lineTo(chartWidth * 24 / 25f, chartHeight / 2f)

		path.lineTo((chartWidth - 5).toFloat(), chartHeight - chartHeight / 3f)

		canvas.drawPath(path, paint)

		paint.reset()
		paint.color = Color.argb(255, 153, 153, 153)
		// Integer division applies: a height of 660 gives a text size of 40.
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

		// Draws 31 rows. Every fifth row gets a label and a thicker line. ascent is negative, so
		// the rows span the height minus one text line.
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
	}

	/**
	 * The numbers follow Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday. Any other
	 * value gives "".
	 */
	fun dayOfWeekName(number:Int):String{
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
							// The tag list is only offered when a group is set, meaning groupId is
							// nonzero.
							if(groupId != 0)chooseTags(groupId.toString(),queryGroupName())
						}
						1 -> showGroupPicker()
					}
				}
			})
		}

		dialog.show()
	}

	/**
	 * Holds the color and the start and stop times for one drawn interval, along with its index.
	 */
	inner class TimeSlot(private val color: Int, private val startTime: Long, private val stopTime: Long, private val index: Int) {

		fun getIndex(): Int {
			return index
		}

		fun getColor(): Int {
			return color
		}

		fun getStartTime(): Long {
			return startTime
		}

		fun getStopTime(): Long {
			return stopTime
		}
	}
}
