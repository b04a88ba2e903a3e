/*
 * Supplies a month grid of day cells to an adapter-backed view. rebuildDays fills dayItems with
 * one "yyyy-MM-dd" string per cell. The grid starts on the Sunday of the week that holds day 1 and
 * runs for whole weeks. getView draws each cell from its string: cells outside the month are
 * greyed, dates in markedDays get an icon and brighter text, and the todayString cell is
 * underlined. The selection lives in selectedView, selectedDate and keepSelection, and getView
 * applies it as cells are drawn. rebuildDays clears the marks and the selection, so anything set
 * before a rebuild is lost.
 */
package app.memo.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.gr.java_conf.timeweaver.R
import jp.gr.java_conf.timeweaver.TimeAnalyze
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class CalendarAdapter(
    private val context: Context,
    monthCalendar: GregorianCalendar,
    private val highlightColor: Int,
    private var todayString: String) : BaseAdapter() {
    /**
     * firstWeekday is read from this calendar's current day, so the grid lines up only when the
     * calendar sits on day 1. init sets day 1 on the constructor's calendar, but setMonthCalendar
     * stores its argument unchanged.
     */
    private var monthCalendar: Calendar = monthCalendar
    /**
     * DAY_OF_WEEK of day 1, from 1 (Sunday) to 7 (Saturday). It is one more than the number of
     * leading cells from the previous month.
     */
    private var firstWeekday = 0
    private var weekCount = 0
    private var previousMonthDays = 0
    private var startDay = 0
    private var cellCount = 0
    private lateinit var itemValue: String
    private lateinit var currentMonth: GregorianCalendar
    /**
     * The last view getView drew for todayString. It stays null until that cell has been drawn.
     */
    var todayView: View? = null
    private lateinit var cellCalendar: GregorianCalendar
    /**
     * When true, getView also highlights the today cell as selected.
     */
    private var keepSelection = false
    private var selectedView: View? = null
    private var selectedDate = ""
    private var markedDays = ArrayList<String>()
    private lateinit var dateFormat: DateFormat

    companion object {
        /**
         * Every instance shares this list. Each construction replaces it and each rebuildDays
         * clears and refills it, so two live adapters overwrite each other's cells.
         */
        var dayItems = ArrayList<String>()
    }

    init {
        dayItems = ArrayList()
        val locale = Locale.US
        // setDefault changes the locale for the whole process, not only this adapter.
        Locale.setDefault(locale)
        monthCalendar[Calendar.DAY_OF_MONTH] = 1
        dateFormat = SimpleDateFormat("yyyy-MM-dd", locale)
        rebuildDays(todayString)
    }

    // moves currentMonth to the previous month and returns its number of days
    private fun previousMonthMaxDay(): Int {
        // For January the previous month is December of the prior year, so year, month and day are
        // set directly instead of decrementing MONTH.
        if (monthCalendar[Calendar.MONTH] == monthCalendar.getActualMinimum(Calendar.MONTH)) {
            currentMonth[Calendar.YEAR] = monthCalendar[Calendar.YEAR] - 1
            currentMonth[Calendar.MONTH] = monthCalendar.getActualMaximum(Calendar.MONTH)
            currentMonth[Calendar.DAY_OF_MONTH] = 1
        } else {
            currentMonth[Calendar.MONTH] = monthCalendar[Calendar.MONTH] - 1
        }
        return currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH)
    }

    fun getItemValue(): String {
        return itemValue
    }

    fun setItemValue(item: String) {
        itemValue = item
    }

    fun rebuildDays(today: String) {
        markedDays.clear()
        dayItems.clear()
        val locale = Locale.US
        Locale.setDefault(locale)
        // currentMonth is a copy, so moving it back a month leaves monthCalendar untouched.
        currentMonth = (monthCalendar.clone()) as GregorianCalendar
        firstWeekday = monthCalendar[Calendar.DAY_OF_WEEK]
        weekCount = monthCalendar.getActualMaximum(Calendar.WEEK_OF_MONTH)
        cellCount = weekCount * 7
        previousMonthDays = previousMonthMaxDay()
        // If day 1 is a Wednesday (firstWeekday 4) and the previous month has 30 days, startDay is
        // 27, and cells 0 to 2 show the 28th to the 30th. If day 1 is a Sunday, startDay equals
        // previousMonthDays, and the lenient calendar rolls day previousMonthDays + 1 over to day
        // 1 of this month.
        startDay = previousMonthDays - (firstWeekday - 1)
        cellCalendar = currentMonth.clone() as GregorianCalendar
        cellCalendar[Calendar.DAY_OF_MONTH] = startDay + 1
        for (n in 0 until cellCount) {
            val itemValue = dateFormat.format(cellCalendar.time)
            setItemValue(itemValue)
            cellCalendar.add(Calendar.DATE, 1)
            dayItems.add(getItemValue())
        }
        // The selection and keepSelection must be set again after each rebuild for getView to
        // apply them.
        selectedDate = ""
        keepSelection = false
        todayString = today
    }

    fun setMonthCalendar(calendarMonth: GregorianCalendar) {
        monthCalendar = calendarMonth
    }

    /**
     * One-character entries are left-padded with "0". The caller's list is edited in place and
     * kept, so later changes to it show up here. getView matches entries against whole
     * "yyyy-MM-dd" cell strings.
     */
    fun setMarkedDays(items: ArrayList<String>) {
        val len = items.size
        for (i in 0 until len) {
            if (items[i].length == 1)
                items[i] = "0" + items[i]
        }
        markedDays = items
    }

    /**
     * Restores the previous cell's background for the current color mode, then gives view the
     * today background with bold white text. view must be non-null: reselectToday passes
     * todayView, which is null until the today cell is drawn.
     */
    fun selectView(view: View?): View {
        if (selectedView != null) {
            if (TimeAnalyze.getColorMode() == 0)
                selectedView!!.setBackgroundResource(R.drawable.cell_bg)
            else
                selectedView!!.setBackgroundResource(R.drawable.cell_night_bg)
        }
        selectedView = view
        view!!.setBackgroundResource(R.drawable.cell_today_bg)
        val txt = view.findViewById<TextView>(R.id.txtDay)
        txt.setTextColor(Color.argb(255, 255, 255, 255))
        txt.typeface = Typeface.DEFAULT_BOLD

        return view
    }

    override fun getCount(): Int {
        return dayItems.size
    }

    override fun getItem(position: Int): Any? {
        return dayItems[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view keeps whatever selectView or an earlier position gave it, so the
        // typeface, colors, icon and background are all set again below.
        val v = convertView ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.calendar_cell, null)

        val textDay = v.findViewById<TextView>(R.id.txtDay)
        textDay.typeface = Typeface.DEFAULT

        // "yyyy-MM-dd" split into its parts, trailing empty parts dropped
        val date = Regex("-").split(dayItems[position],0).take(Regex("-").split(dayItems[position],0).indexOfLast{it != ""}+1).toTypedArray()
        val dayString = Regex("^0*").replace(date[2],"")
        // GregorianCalendar months are 0-based, hence the - 1. This calendar is used only for its
        // weekday.
        val calendarDay = GregorianCalendar(date[0].toInt(),date[1].toInt() - 1,dayString.toInt())

        val eventIcon = v.findViewById<ImageView>(R.id.ImageItem)
        eventIcon.setBackgroundColor(highlightColor)
        eventIcon.visibility = View.INVISIBLE

        var day = dayItems[position]
        if(day.length == 1)
            day = "0" + day

        // Marked days get the icon and opaque text, and other days get text at alpha 51 of 255. In
        // both cases a Sunday (DAY_OF_WEEK 1) is drawn in red at the same alpha.
        if(day.isNotEmpty() && markedDays.contains(day)){
            eventIcon.visibility = View.VISIBLE
            if (TimeAnalyze.getColorMode() == 0)
                textDay.setTextColor(Color.argb(255,204,204,204))
            else
                textDay.setTextColor(Color.argb(255,51,51,51))
            if(calendarDay[Calendar.DAY_OF_WEEK] == 1){
                textDay.setTextColor(Color.argb(255,255,51,51))
            }
        }else{
            eventIcon.visibility = View.INVISIBLE
            if (TimeAnalyze.getColorMode() == 0)
                textDay.setTextColor(Color.argb(51,225,225,225))
            else
                textDay.setTextColor(Color.argb(51,51,51,51))
            if(calendarDay[Calendar.DAY_OF_WEEK] == 1){
                textDay.setTextColor(Color.argb(51,255,51,51))
            }
        }
        // This greys the leading cells from the previous month. In the Wednesday example,
        // positions 0 to 2 are greyed, while position 3 shows 1 and fails the > 1 test. The next
        // branch greys trailing cells past position 28 whose day number is below 7.
        if (dayString.toInt() > 1 && position < firstWeekday) {
            if (TimeAnalyze.getColorMode() == 0)
                v.setBackgroundResource(R.drawable.inactive_cell_bg)
            else
                v.setBackgroundResource(R.drawable.inactive_cell_night_bg)
            textDay.isClickable = false
            textDay.isFocusable = false
        } else if (dayString.toInt() < 7 && position > 28) {
            if (TimeAnalyze.getColorMode() == 0)
                v.setBackgroundResource(R.drawable.inactive_cell_bg)
            else
                v.setBackgroundResource(R.drawable.inactive_cell_night_bg)
            textDay.isClickable = false
            textDay.isFocusable = false
        } else {
            if (TimeAnalyze.getColorMode() == 0)
               v.setBackgroundResource(R.drawable.cell_bg)
            else
                v.setBackgroundResource(R.drawable.cell_night_bg)
        }

        // Highlighting the selectedDate cell each time it is drawn keeps the highlight through
        // view recycling.
        if (dayItems[position] == selectedDate){
            selectView(v)
            selectedView = v
        }

        textDay.text = dayString
        if (dayItems[position] == todayString) {
            val spanText = Spannable.Factory.getInstance().newSpannable(dayString)
            val underlineSpan: UnderlineSpan = UnderlineSpan()
            spanText.setSpan(underlineSpan,0,dayString.length,spanText.getSpanFlags(underlineSpan))
            textDay.setText(spanText, TextView.BufferType.SPANNABLE)
            if (keepSelection)
                selectView(v)
            todayView = v
        }

        return v
    }

    fun setSelectedDate(date:String) {
        selectedDate = date
    }

    fun reselectToday() {
        selectView(todayView)
    }

    fun setKeepSelection(keep:Boolean) {
        keepSelection = keep
    }

}
