package app.memo.ui

import android.view.View
import jp.gr.java_conf.timeweaver.TimeAnalyze

/**
 * A week row of TimeAnalyze's calendar: a click selects the row's range. start and end are the
 * range shifted by the day-change hour; startMillis and endMillis are the row's calendar dates.
 */
class RowClickListener(
    private val analyze: TimeAnalyze,
    private val start: Long,
    private val end: Long,
    private val startMillis: Long,
    private val endMillis: Long
) : View.OnClickListener {
    override fun onClick(v: View) {
        analyze.onRangeClick(start, end, startMillis, endMillis, v)
    }
}
