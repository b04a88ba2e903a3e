package jp.gr.java_conf.timeweaver

import android.content.Context
import android.database.Cursor
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.memo.ui.DatabaseHelper

// COMPILE SKELETON: the members its callers use; the screen and behaviour are being written.
class TimeMemo : AppCompatActivity() {
    var startTime: Long = 0
    var stopTime: Long = 0
    val memoContext: Context get() = this
    var memoId: Int = 0
    var tagGroup: String? = null
    var tagName: String? = null
    var tagColor: String? = null
    var stopDateView: TextView? = null
    var dateFormat: String = "yyyy/MM/dd"

    class Helper {
        fun queryMemo(db: DatabaseHelper, id: Int): Cursor? { TODO() }
        fun updateAlarm(context: Context, id: Int, startTime: Long, stopTime: Long, mTag: String?, tag: String?, color: String?, isNotifying: Boolean, isTimerOn: Boolean) { TODO() }
        fun updateMemo(context: Context, id: Int, startTime: Long, stopTime: Long, tagGroup: String?, tagName: String?, tagColor: String?, alarmEnabled: Boolean, timerEnabled: Boolean) { TODO() }
        fun buildTagSpan(name: String, color: Int, bold: Boolean): CharSequence { TODO() }
        fun parseColor(colorText: String?, alpha: Int): Int { TODO() }
        fun cancelNotification(context: Context, id: Int) { TODO() }
    }

    companion object {
        val helper = Helper()
        val timeMemoHelper = helper
        fun saveTimeFor(memo: TimeMemo, time: Long, which: Int) { TODO() }
        fun showStopTimeFor(memo: TimeMemo, time: Long) { TODO() }
        fun isAlarmEnabledFor(memo: TimeMemo): Boolean { TODO() }
        fun isTimerEnabled(memo: TimeMemo): Boolean { TODO() }
        fun showMessage(message: String, context: Context) { TODO() }
    }
}
