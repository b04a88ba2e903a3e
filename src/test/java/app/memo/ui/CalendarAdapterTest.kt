/*
 * Checks how CalendarAdapter draws its day cells under Robolectric. The adapter gets a month, a
 * colour and a selected "yyyy-MM-dd" day, then marked days and the keep-selection flag. Each cell
 * is then fetched through getView by its position in CalendarAdapter.dayItems. The checks cover
 * days from the previous month, a marked day, today and how a selection moves the highlight.
 */
package app.memo.ui

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.gr.java_conf.timeweaver.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class CalendarAdapterTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads the drawable resource id the background was created from, through Robolectric's
     * shadow, so cells are compared by resource and not by pixels.
     */
    private fun View.backgroundId() = shadowOf(background).createdFromResId

    @Test
    fun cellsShowMonthMarksAndToday() {
        // January 2026 starts on a Thursday: the grid opens with December 28-31.
        val adapter = CalendarAdapter(context, GregorianCalendar(2026, 0, 20), Color.RED, "2026-01-20")
        adapter.setMarkedDays(arrayListOf("2026-01-15"))
        adapter.setKeepSelection(true)
        val parent = FrameLayout(context)
        // Finds a day by its text in CalendarAdapter.dayItems, so it relies on the list the
        // adapter above filled; a day outside the grid gives index -1.
        fun cell(day: String) = adapter.getView(CalendarAdapter.dayItems.indexOf(day), null, parent)

        val december = cell("2025-12-28")
        assertEquals(R.drawable.inactive_cell_bg, december.backgroundId())
        assertFalse(december.findViewById<View>(R.id.txtDay).isClickable)

        val marked = cell("2026-01-15")
        // Day 15 is in setMarkedDays, so its ImageItem marker shows; day 16 is not, so its marker
        // stays invisible.
        assertEquals(R.drawable.cell_bg, marked.backgroundId())
        assertEquals(View.VISIBLE, marked.findViewById<View>(R.id.ImageItem).visibility)
        assertEquals(View.INVISIBLE, cell("2026-01-16").findViewById<View>(R.id.ImageItem).visibility)

        val today = cell("2026-01-20")
        // The day passed to the constructor, 2026-01-20, is today here: it gets cell_today_bg and
        // white text.
        assertEquals(R.drawable.cell_today_bg, today.backgroundId())
        assertEquals(Color.WHITE, today.findViewById<TextView>(R.id.txtDay).currentTextColor)
        // Selecting another day gives today its plain cell back.
        adapter.selectView(marked)
        assertEquals(R.drawable.cell_today_bg, marked.backgroundId())
        assertEquals(R.drawable.cell_bg, today.backgroundId())
    }
}
