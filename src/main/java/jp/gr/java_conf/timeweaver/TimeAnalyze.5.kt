package jp.gr.java_conf.timeweaver

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.text.SpannableStringBuilder
import android.view.GestureDetector
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.util.Calendar
import java.util.Collections
import java.util.GregorianCalendar

class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {
    private lateinit var titles: Array<String> // ウィンドウのタイトル配列
    private var toolbar: Toolbar? = null // ツールバー
    private var modeSpinner: Spinner? = null
    private var chartEnabled = false // 表示がされているかどうか
    private var currentTime = 0L // 集計時間
    private var filterTag: String? = "" // TAG ターゲットフィルター
    private var viewMode = 0
    private var chartType = 0 // グラフタイプ
    private var chartImage: ImageView? = null
    private var selectedIndex2 = 0
    private var bitmap: Bitmap? = null // ビットマップオブジェクト
    private var actionBarPosition = 0 // アクションバー表示位置
    private var dayCount = 0 // 経過日数(一日平均用)
    private var averageMode = 0 // 平均表示かどうか
    private var canvas // キャンバス
            : Canvas? = null
    private var leftLabel: TextView? = null
    private var centerLabel: TextView? = null
    private var actionView: TextView? = null
    private var summaryText: SpannableStringBuilder? = null // 文字列表示
    lateinit var label: String
    private var calendar // カレンダーの現在日時を取得する
            = GregorianCalendar()
    private var context: Context = this
    private var monthTitle = "Month"
    private var entries = ArrayList<String>()
    private val itemSelectedListener: AdapterView.OnItemSelectedListener
    private val itemClickListener: AdapterView.OnItemClickListener
    private val chartTouchListener: View.OnTouchListener
    private val buttonTouchListener: View.OnTouchListener

    inner class TimeSlot(val index: Int, val startTime: Long, val stopTime: Long, val color: Int)
    inner class OrderComparator : Comparator<TimeSlot> {
        override fun compare(lhs: TimeSlot, rhs: TimeSlot): Int {
            return lhs.index - rhs.index // 番号順
        }
    }

    fun drawGraph(lineWidth: Int, chartWidth: Float, centerX: Float, baseY: Float, maxTime: Long,
                  itemWidth: Float, array: ArrayList<TimeSlot?>, paint: Paint?, direction: Int, cgraf3: Canvas) {
        var currentTotal: Long = 0
        val mainPaint = Paint()
        val fillColor = Paint() // 線用ペイン
        val linePath = Path() // 線用パス
        val drawColor: Int
        var startX = 1f
        // The first element is read before sorting, so an empty list throws here, and the initial
        // line colour comes from whichever slot was passed first.
        fillColor.color = array[0]!!.color // 線の色を設定する
        drawColor = if (themeMode == 0) Color.rgb(0, 0, 0) else Color.rgb(255, 255, 255)
        mainPaint.color = drawColor
        mainPaint.alpha = 123
        mainPaint.style = Paint.Style.FILL // 塗りつぶこの設定
        mainPaint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        fillColor.style = Paint.Style.FILL // 塗りつぶの設定
        fillColor.isAntiAlias = true
        Collections.sort(array, OrderComparator()) // 配列を番号順にソートする
        val size = array.size
        run {
            var i = 0
            while (i < size) {
                //線でつなぐ
                startX = itemWidth * array.get(i)!!.index + centerX - itemWidth / 2
                // startTime is added as a per-slot amount, so each point sits at the cumulative
                // total of all slots up to it.
                currentTotal += array.get(i)!!.startTime
                if (i == 0) {
                    if (chartType != 2 && chartType != 4)
                        // Y is the running total scaled to the chart height: baseY 400, maxTime
                        // 100, total 25 gives 400 - 25*400/100 = 300. For chart types 2 and 4 the
                        // path starts at centerX, not at the first slot's centre.
                        linePath.moveTo(startX, baseY - currentTotal * baseY / maxTime)
                    else
                        linePath.moveTo(centerX, baseY - currentTotal * baseY / maxTime)
                } else {
                    // Past the right edge the point is clamped to centerX + chartWidth, so the
                    // line never runs beyond the chart.
                    if (itemWidth * array.get(i)!!.index > centerX + chartWidth) // 右端のグラフを超えちゃうとき
                        linePath.lineTo(centerX + chartWidth, baseY - currentTotal * baseY / maxTime)
                    else
                        linePath.lineTo(startX, baseY - currentTotal * baseY / maxTime)
                }
                //丸を書く
                if (array.get(i)!!.index > 0 && itemWidth * array.get(i)!!.index <= centerX + chartWidth) {
                    // Integer division: any lineWidth below 75 gives radius 0 and no visible dot.
                    val radius = (lineWidth / 75).toFloat() // 線幅を決める
                    cgraf3.drawArc(RectF(startX - radius, baseY - radius - currentTotal * baseY / maxTime, startX + radius, baseY + radius - currentTotal * baseY / maxTime), 0f, 360f, true, mainPaint)
                }
                i++
            }
        }
        mainPaint.style = Paint.Style.STROKE
        fillColor.style = Paint.Style.STROKE
        if (chartType == 2 || chartType == 4) {
            mainPaint.strokeWidth = (lineWidth / 100).toFloat()
            fillColor.strokeWidth = (lineWidth / 150).toFloat()
            fillColor.alpha = (255 * 0.8).toInt()
            // With a tag filter on chart type 4 in view mode 0, the line is drawn grey instead of
            // the slot colour.
            if (viewMode == 0 && chartType == 4 && filterTag!!.length > 0) fillColor.color = Color.rgb(123, 123, 123)
        } else {
            mainPaint.strokeWidth = (lineWidth / 75).toFloat()
            fillColor.strokeWidth = (lineWidth / 100).toFloat()
        }
        // 線でつなぐ
        cgraf3.drawPath(linePath, mainPaint)
        cgraf3.drawPath(linePath, fillColor)
        fillColor.alpha = 255 // パレットの透明度を設定する
        linePath.reset()
        fillColor.style = Paint.Style.FILL
        fillColor.strokeWidth = 1f // 線の幅を決める
        mainPaint.style = Paint.Style.FILL
        mainPaint.alpha = 255
        // Reset so the coloured dots land on the same cumulative heights as the path drawn above.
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
        val endX = centerX + chartWidth
        val endY = baseY - currentTotal * baseY / maxTime
        linePath.moveTo(endX, endY) // 最終の時間を示す
        if (direction == 0) {
            // Arrow head is an equilateral triangle pointing back at the last point: 0.8660254 is
            // sqrt(3)/2, so with lineWidth 500 the sides are 10 and the base sits 8.66 to the
            // right of endX. Direction 1 doubles it.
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
        // Strokewidth 0 draws a one-pixel line at half opacity from the last slot to the arrow.
        cgraf3.drawLine(startX, endY, endX, endY, fillColor)
    }

    fun drawOverlay(width: Int, uiLayoutHeight: Int, chartWidth: Float) {
        val paint = Paint()
        paint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        paint.textSize = chartWidth / 6 + 1f // テキストサイズを設定
        paint.textAlign = Paint.Align.CENTER
        val bgPaint = Paint()
        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = true // アンチエイリアスを有効にするかどうか
        // A do-while always shrinks the text at least once, then keeps shrinking until the summary
        // fits in two thirds of the chart width.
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
        // The circle is at least half the chart width and grows to the text width plus a margin:
        // chartWidth 400, text 220 gives 240.
        if (diameter < paint.measureText(summaryText.toString()) + chartWidth / 20) diameter = paint.measureText(summaryText.toString()) + chartWidth / 20
        val circleScale = RectF((width - diameter) / 2, (uiLayoutHeight - diameter) / 2,
                (width + diameter) / 2, (uiLayoutHeight + diameter) / 2)
        canvas!!.drawArc(circleScale, 0f, 360f, true, bgPaint)
        // 集計時間を中心にセットする
        paint.textSize = chartWidth / 10// テキストサイズを設定
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = Typeface.DEFAULT

        // アクションバーに情報を設定する
        if (filterTag!!.length > 0 && chartType == 2 || chartType == 2 || chartType == 4) {
            if (centerLabel != null) centerLabel!!.text = getString(R.string.count)
            if (averageMode == 0) {
                if (actionView != null) actionView!!.text = getString(R.string.average)
            } else {
                if (actionBarPosition != 2) {
                    if (actionView != null) actionView!!.text = getString(R.string.summary)
                }
            }
            actionView!!.setOnClickListener { v -> onToggleClick(v) }
        } else {
            centerLabel!!.text = ""
            actionView!!.text = ""
        }
        // テキストサイズを自動調整して表示する
        paint.textSize = chartWidth / 6
        do {
            paint.textSize = paint.textSize - 1 // テキストサイズを設定（中央揃えのため自動調整）
        } while (chartWidth < paint.measureText(summaryText.toString())) // 幅をはみ出さないようにするため
        // Unit 0 is pixels, so the label matches the measured paint size.
        leftLabel!!.setTextSize(0, paint.textSize)
        leftLabel!!.text = summaryText // 文字を描く
        centerLabel!!.setTextSize(0, paint.textSize * 0.5f)
        actionView!!.setTextSize(0, paint.textSize * 0.5f)
    }

    fun setPageIndex(pageIndex: Int) {
        selectedIndex2 = pageIndex
    }

    protected fun next() {
        if (calendar[Calendar.MONTH] == calendar.getActualMaximum(Calendar.MONTH)) {
            // From the last month, roll to the first month of the next year, also setting the day
            // to 1.
            calendar[calendar[Calendar.YEAR] + 1, calendar.getActualMinimum(Calendar.MONTH)] = 1 // 日にちは1日にする
        } else {
            calendar.set(Calendar.MONTH, calendar[Calendar.MONTH] + 1)
        }
        monthTitle = formatTitleDate()
        titles[0] = monthTitle
    }

    fun refreshChart() {
        val chartHeight: Int
        if (bitmap!!.width <= bitmap!!.height) {
            chartHeight = bitmap!!.width // グラフのサイズを決める (正方形)
        } else {
            chartHeight = bitmap!!.height
        }
        // 7/8 of the bitmap's shorter side: 800x1200 gives 800 - 100 = 700.
        val img_width = (chartHeight - (if (bitmap!!.width > bitmap!!.height) bitmap!!.height else bitmap!!.width) / 8).toFloat()
        // 重複を除く
        if (filterTag!!.length > 0 && chartType == 2 || chartType == 2 || chartType == 4) { // 一日平均か切り替え可能
            if (averageMode == 1) {
                val labelCounts = ArrayList<String?>()
                for (j in 0 until entries.size) {
                    // Counts distinct entries so the average divides by days present, not by
                    // records.
                    if (labelCounts.contains(entries.toTypedArray()[j])) continue else labelCounts.add(entries.toTypedArray()[j].toString())
                }
                // Position 2 shows the plain total; the average uses integer division and is
                // skipped when there are no entries.
                if (actionBarPosition == 2) summaryText = formatDuration(context, currentTime, chartType) else if (labelCounts.size > 0) summaryText = formatDuration(context, currentTime / labelCounts.size, chartType)
            }
        }
        drawOverlay(bitmap!!.width, bitmap!!.height, img_width)
        chartImage!!.setImageBitmap(BitmapDrawable(resources, bitmap).bitmap)
        // Cleared after display, so summaryText must be refilled before the next refresh.
        summaryText!!.clear()
    }

    protected fun previous() {
        if (calendar[Calendar.MONTH] == calendar.getActualMinimum(Calendar.MONTH)) {
            // From the first month, roll to the last month of the previous year, day 1.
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

    @Suppress("SameParameterValue")
    fun savePreferenceInt(name: String?, key: String?, value: Int) {
        val sharedPreferences: SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        // commit writes synchronously on the calling thread and its result is ignored.
        editor.commit()
    }

    companion object {
        /**
         * Shared by every instance; 0 selects one colour set, any other value the other.
         */
        private var themeMode = 0
        private var displayMode = 0
    }
}
