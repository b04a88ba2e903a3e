/*
 * Handles a click on the date dialog: the picker's year, month and day overwrite those fields in
 * the shared calendar while its time of day stays. The resulting stop time is saved and written
 * through timeMemoHelper only if it falls after the memo's start time.
 */
package jp.gr.java_conf.timeweaver

import android.content.DialogInterface
import android.text.format.DateFormat
import android.widget.DatePicker
import java.util.Calendar

class DateSetListener(
    private val calendar: Calendar,
    private val picker: DatePicker,
    private val memo: TimeMemo): DialogInterface.OnClickListener{

    override fun onClick(dialog: DialogInterface, which: Int) {

        //選択された値をカレンダーに適用
        calendar.set(Calendar.YEAR, picker.year)
        calendar.set(Calendar.MONTH, picker.month)
        calendar.set(Calendar.DATE, picker.dayOfMonth)
        //日付変更後の時間が開始時間より後であれば保存する
        if (memo.startTime < calendar.time.time) {
            TimeMemo.saveTimeFor(memo, calendar.time.time, 2)
            TimeMemo.timeMemoHelper.updateMemo(
                memo,
                memo.memoId,
                memo.startTime,
                memo.stopTime,
                memo.tagGroup,
                memo.tagName,
                memo.tagColor,
                TimeMemo.isAlarmEnabledFor(memo),
                TimeMemo.isTimerEnabled(memo)
            )
        } else {
            // A date equal to or before the start is not saved; the value only goes to
            // showStopTimeFor.
            TimeMemo.showStopTimeFor(memo, calendar.time.time)
        }

        //表示を更新
        val date = memo.stopDateView
        // The stop date label is refreshed in both branches.
        date!!.text = memo.stopText()

    }
}
