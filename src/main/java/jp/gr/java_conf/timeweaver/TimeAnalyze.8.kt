package jp.gr.java_conf.timeweaver

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.os.Vibrator
import android.util.Log
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.memo.ui.DatabaseHelper
import java.util.Calendar
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {

    /**
     * An inner class, so each slot holds a reference to this activity.
     */
    inner class TimeSlot(
        val color: Int,
        val startTime: Long,
        val stopTime: Long,
        val index: Int
    )

    /**
     * These live in the companion object, so every instance of this activity shares the values
     * last read in onCreate.
     */
    companion object {
        private var themeMode: Int = 0
        private var displayMode: Int = 0
    }

    private var intent: Intent? = null
    private lateinit var prefs: SharedPreferences
    private lateinit var spinnerListener: AdapterView.OnItemSelectedListener
    private lateinit var dateList: ArrayList<TimeSlot>
    private var dayWidth = 0f
    private var dayCount = 0
    private var hourOffset: Byte = 0
    private var calendar: GregorianCalendar = GregorianCalendar()
    private var axisCanvas: Canvas? = null
    private var cachedBitmap: Bitmap? = null
    private var bitmapB: Bitmap? = null
    private var bitmap: Bitmap? = null
    private var lineBitmap: Bitmap? = null
    private var cachedBitmap2: Bitmap? = null
    private lateinit var spinnerAdapter: SpinnerAdapter
    private var dbHelper: DatabaseHelper? = null
    private var searchText: String? = ""
    private var gridDate: String? = null
    private lateinit var gestureDetector: GestureDetector
    private var dragY = 0f
    private var dragX = 0f
    private lateinit var contentLayout: LinearLayout
    private var tags: String? = null
    private var frameLayout: FrameLayout? = null
    private var currentTag: String? = null
    private lateinit var contentLayout2: LinearLayout
    private var context: Context = this
    private lateinit var itemClickListener: AdapterView.OnItemClickListener
    private lateinit var listView: OverScrollListView
    private var leftPanel: LinearLayout? = null
    private var bottomLayout: LinearLayout? = null
    private var rangeStart: Long = 0
    private var rangeEnd: Long = 0
    private var bottomBar: LinearLayout? = null
    private var isTableClick: Boolean = false
    private var gridView: GridView? = null
    private lateinit var toolbar: Toolbar
    private var defaultTitle = "Month"
    private var endLabel: String? = null
    private lateinit var titles: Array<String>
    private var bottomImage: ImageView? = null
    private var bottomImage2: ImageView? = null
    private lateinit var modeSpinner: Spinner
    private lateinit var footerLayout: RelativeLayout
    private lateinit var headerLayout: RelativeLayout
    private lateinit var chartImage: ImageView
    private lateinit var leftLabel: TextView
    private var tagFilter: String? = ""
    private var viewMode: Int = 0
    private var mTagNum: Int = 0
    private var centerLabel: TextView? = null
    private lateinit var titleView: TextView
    private lateinit var subtitleView: TextView
    private var actionView: TextView? = null
    private var actionBarPosition: Int = 0
    private var downTime: Long = 0
    private lateinit var sideLayout: LinearLayout
    private lateinit var headerLayout2: LinearLayout
    private lateinit var footerLayout2: LinearLayout
    private var extraFilter = ""
    private var groupKey = ""
    private var filterIndex: Int = 0
    private var bottomPanel: RelativeLayout? = null
    private var scrollView: HorizontalScrollView? = null
    private var averageMode: Int = 0
    private lateinit var analytics: FirebaseAnalytics
    private var bottomBitmap: Bitmap? = null
    private var colorHex: String? = null
    private var downRawX = 0f
    private var downRawY = 0f
    private var vibrator: Vibrator? = null
    private var chartHeight = 0
    private lateinit var detailRow: LinearLayout
    private lateinit var columnParams: LinearLayout.LayoutParams
    private lateinit var rowLayout: LinearLayout
    private var chartWidth = 0
    private var itemBitmap: Bitmap? = null
    private var footerView: LinearLayout? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var caseModeDefault: Int = 2
    private var progressBar: ProgressBar? = null
    private lateinit var overlayTouchListener: View.OnTouchListener
    private lateinit var touchListener: View.OnTouchListener


    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result is only applied when it answers the request that was started with this
        // activity's view mode. Any other request code is ignored.
        if (resultCode == RESULT_OK && requestCode == viewMode) {
            Log.d("CHECK", "onActivityResult")
            // A RESULT_OK reply must carry data, because the non-null assertion throws if it does
            // not.
            calendar.timeInMillis = data!!.getLongExtra("MONTH", 0)
            rangeStart = data.getLongExtra("TERMSTART", 0)
            rangeEnd = data.getLongExtra("TERMEND", 0)
            titles = data.getStringArrayExtra("TITLES")!!
            searchText = data.getStringExtra("SW")
            // A missing SEARCHWORD clears the label instead of keeping the previous one.
            setLabel(if (data.getStringExtra("SEARCHWORD") != null) "" + data.getStringExtra("SEARCHWORD") else "")
            gridDate = data.getStringExtra("GRIDDATE")
            isTableClick = data.getBooleanExtra("ISTABLECLICK", false)
            actionBarPosition = data.getIntExtra("ACTIONBARPOSITION", 0)
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        var sharedPreferences = getSharedPreferences("preferences", AppCompatActivity.MODE_PRIVATE)
        themeMode = sharedPreferences.getInt("style_id", 1)
        displayMode = sharedPreferences.getInt("tagStyle_id", 0)
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // keep the default theme. Only the value 1 switches to the light theme.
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
        // Stored as a Byte, so preference values outside -128..127 wrap around. Hour offsets fit
        // well inside that range.
        hourOffset = sharedPreferences.getInt("dayChangeTime", 0).toByte()
        caseModeDefault = sharedPreferences.getInt("priority", 1)
        headerLayout = findViewById(R.id.TopLayout)
        contentLayout = findViewById(R.id.ContentLayout)
        progressBar = findViewById(R.id.progressBar1)

        // In landscape the chart gets 60% of the screen width. For example, 1920 px wide gives a
        // 1152 px chart. In portrait it gets the full width.
        chartWidth = if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) screenWidth else (screenWidth * 0.6).toInt()
        contentLayout2 = findViewById(R.id.ContentLayout2)

        (contentLayout2 as android.view.View).setVisibility(View.INVISIBLE)

        listView = findViewById(android.R.id.list)
        scrollView = findViewById(R.id.horizontalScrollView1)

        (scrollView as android.view.View).setOnTouchListener(touchListener)
        footerLayout2 = findViewById(R.id.footerLayout2)
        headerLayout2 = findViewById(R.id.headerLayout2)
        chartImage = findViewById(R.id.chart)
        val backgroundLayout = findViewById<View>(2131231025) as LinearLayout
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
        viewMode = intent!!.getIntExtra("STRATUM", 0)
        mTagNum = intent!!.getIntExtra("MTAGNUM", 0)
        endLabel = intent!!.getStringExtra("MTAG")
        tagFilter = intent!!.getStringExtra("TAG")
        colorHex = intent!!.getStringExtra("TAGCOLOR")
        rangeStart = intent!!.getLongExtra("TERMSTART", 0)
        rangeEnd = intent!!.getLongExtra("TERMEND", 0)
        tags = intent!!.getStringExtra("TAGS")
        gridDate = intent!!.getStringExtra("GRIDDATE")
        setLabel(if (intent!!.getStringExtra("SEARCHWORD") != null) "" + intent!!.getStringExtra("SEARCHWORD") else "")
        isTableClick = intent!!.getBooleanExtra("ISTABLECLICK", false)

        // A MONTH of 0 means no month was passed. The calendar then starts from now, shifted back
        // by the day-change hour. For example, with dayChangeTime 4, 02:30 becomes 22:30 of the
        // previous day, so early-morning records count toward the day before.
        if (intent!!.getLongExtra("MONTH", 0) == 0L) {
            calendar = Calendar.getInstance() as GregorianCalendar
            calendar.add(Calendar.HOUR_OF_DAY, hourOffset * -1)
        } else {
            calendar.timeInMillis = intent!!.getLongExtra("MONTH", 0)
        }
        // Without TITLES from the caller, the spinner gets three entries in a fixed order: the
        // formatted date, table, circuit. Spinner positions map to this order.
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
        toolbar.setNavigationIcon(2131165207)
        modeSpinner = findViewById(R.id.SpinnerDate)
        modeSpinner.setOnItemSelectedListener(spinnerListener)
        spinnerAdapter = ArrayAdapter<String>(
            this,
            R.layout.my_spinner_textview,
            titles
        )
        modeSpinner.setAdapter(spinnerAdapter)
        dbHelper = DatabaseHelper(this)
        // A missing SW becomes an empty string, so later code never sees null from this step.
        searchText = if (intent!!.getStringExtra("SW") != null) intent!!.getStringExtra("SW") else ""
        gestureDetector = GestureDetector(this, this@TimeAnalyze)
        filterIndex =
            getSharedPreferences("preferences", AppCompatActivity.MODE_PRIVATE).getInt("Group", 0)
        // The group filter is an SQL fragment appended to later queries, and only in view mode 0.
        // A group string containing "-" uses the exclusion form. Any other string is used directly
        // as an IN list. An empty or null group leaves the filter empty.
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
        // The footer is added as non-selectable, so clicks on it never reach the item listeners.
        listView.addFooterView(footerView, null, false)
        detailRow = LinearLayout(this)
        titleView = TextView(this)
        subtitleView = TextView(this)
        rowLayout = findViewById(2131231024)
        columnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A viewMode other than 0, 1 or 2 leaves currentTag null and builds no group header.
        when (viewMode) {
            0 -> {
                currentTag = ""
                buildGroupHeader()
            }
            1 -> {
                currentTag = tagFilter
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
        // Mode 0 starts with a day count of 1, and every other mode starts with 0. The pull-down
        // gesture toggles between the two.
        dayCount = if (viewMode == 0) 1 else 0
        dateList = ArrayList()
        vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {
            private var threshold = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                when (scrollState) {
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                        // The pull threshold is a quarter of the list height, and the overscroll
                        // is capped at that height. For example, an 800 px list gives 200, so a
                        // fling counts only once scrollY is at or below -180.
                        threshold = getListView()!!.height / 4
                        getListView()!!.setMax(threshold)
                    }
                    // Pulled down past the threshold: toggle the day count and redraw
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING -> if (getListView()!!.scrollY <= threshold * -0.9) {
                        getVibrator()!!.vibrate(20L)
                        // Controls stay disabled while the data is reloaded and the chart redrawn,
                        // so another input cannot start a second reload halfway through. The new
                        // mode is saved only after the redraw.
                        enableControls(this@TimeAnalyze, false)
                        setDayCount(if (getViewType() == 0) 1 else 0)
                        reloadData()
                        refreshChart()
                        savePreferenceInt("positionX1", "Select", getViewType())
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

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, R.string.abcd).setIcon(android.R.drawable.ic_menu_search)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // The item title is the numeric averageMode itself, as read from preferences.
        menu.add(0, 2, 0, averageMode.toString()).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 0, 2131624051).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // These run on every destroy, including configuration changes, so the day count and
        // average mode survive the next launch.
        savePreferenceInt("positionX1", "Select", dayCount)
        savePreferenceInt("positionX1", "Per", averageMode)
        listView.setAdapter(null)
        // Orientation and screen size change: keep the state in the intent
        if (changingConfigurations == 1152) {
            intent!!.putExtra("MONTH", calendar.timeInMillis)
            intent!!.putExtra("STRATUM", viewMode)
            intent!!.putExtra("TERMSTART", rangeStart)
            intent!!.putExtra("TERMEND", rangeEnd)
            intent!!.putExtra("TITLES", titles)
            intent!!.putExtra("SW", searchText)
            intent!!.putExtra("SEARCHWORD", getSearchWord())
            // The grid date is kept only when the action bar position is 2. In every other case it
            // is cleared before being stored.
            if (actionBarPosition != 2) {
                gridDate = null
            }
            intent!!.putExtra("GRIDDATE", gridDate)
            intent!!.putExtra("ISTABLECLICK", isTableClick)
        }
        // The views drop their bitmaps before the recycle calls below, so nothing tries to draw a
        // recycled bitmap.
        chartImage.setImageBitmap(null)
        contentLayout.setBackgroundDrawable(null)
        listView.setOverscrollHeader(null)
        // Each field is nulled after recycle, so a second pass skips bitmaps that are already
        // recycled.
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
     * A new touch resets the drag totals and records the raw start point. Returning false leaves
     * the down event for other handlers.
     */
    override fun onDown(e: MotionEvent): Boolean {
        dragX = 0f
        dragY = 0f
        downRawX = e.rawX
        downRawY = e.rawY
        return false
    }


}
