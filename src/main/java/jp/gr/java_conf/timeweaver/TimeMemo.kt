package jp.gr.java_conf.timeweaver

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.Button
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import app.memo.ui.DatabaseHelper
import app.memo.ui.RgbColor
import java.util.Calendar

/**
 * Edits one time record (IDNUM): its stop date, its tag (TimeMemoTag), its memo (MemoPad) and
 * its alarm and timer flags. Each edit is saved as it is made; save stores the flags and closes.
 * No RESULT_OK goes back, since TimeAnalyze reads one as its own state.
 */
class TimeMemo : AppCompatActivity() {
    var startTime: Long = 0
    // 0 while the record is still running (stopTime null in timeMemoDB).
    var stopTime: Long = 0
    var memoId: Int = 0
    // Main tag name, sub tag and the main tag's "R,G,B" colour.
    var tagGroup: String? = null
    var tagName: String? = null
    var tagColor: String? = null
    var stopDateView: TextView? = null
    var dateFormat: String = "yyyy/MM/dd HH:mm"

    private var mTagNum = 0
    private var memo: String? = null
    private var startView: TextView? = null
    private var tagView: TextView? = null
    private var memoView: TextView? = null
    private var alarmCheck: CheckBox? = null
    private var timerCheck: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A style_id other than 0 gives the light theme, as on the other screens
        if (getSharedPreferences("preferences", MODE_PRIVATE).getInt("style_id", 1) != 0) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.timememo)
        memoId = intent.getIntExtra("IDNUM", 0)
        startView = findViewById(R.id.timememoStart)
        stopDateView = findViewById(R.id.timememoStop)
        tagView = findViewById(R.id.timememoTag)
        memoView = findViewById(R.id.timememoMemo)
        alarmCheck = findViewById(R.id.timememoAlarm)
        timerCheck = findViewById(R.id.timememoTimer)
        if (!loadMemo()) {
            finish()
            return
        }
        alarmCheck!!.isChecked = Main.getStringSet(this, "mesuredIds").contains(memoId.toString())
        timerCheck!!.isChecked = !Main.getStringSet(this, "exceptedIds").contains(memoId.toString())

        stopDateView!!.setOnClickListener { showStopDateDialog() }
        tagView!!.setOnClickListener {
            val tagIntent = Intent(this, TimeMemoTag::class.java)
            // TimeMemoTag edits "main<sep>sub"; a leading separator means a sub tag without main tag.
            val fullTag = if (tagName.isNullOrEmpty()) tagGroup ?: ""
                else (tagGroup ?: "") + getString(R.string.split_mark) + tagName
            tagIntent.putExtra("Tag", fullTag)
            tagIntent.putExtra("mTag", tagGroup)
            tagIntent.putExtra("mTagNum", mTagNum)
            startActivityForResult(tagIntent, REQUEST_TAG)
        }
        memoView!!.setOnClickListener {
            startActivityForResult(Intent(this, MemoPad::class.java).putExtra("MEMO", memo), REQUEST_MEMO)
        }
        findViewById<Button>(R.id.timememoSave).setOnClickListener {
            saveRecord()
            finish()
        }
    }

    /** Reads the record into the fields and shows it; false when there is no such record. */
    private fun loadMemo(): Boolean {
        val dbHelper = DatabaseHelper(this)
        val c = timeMemoHelper.queryMemo(dbHelper, memoId)
        val found = c != null && c.moveToFirst()
        if (found) {
            startTime = c!!.getLong(c.getColumnIndex("startTime"))
            stopTime = c.getLong(c.getColumnIndex("stopTime"))
            mTagNum = c.getInt(c.getColumnIndex("mTagNum"))
            tagGroup = c.getString(c.getColumnIndex("mTag"))
            tagName = c.getString(c.getColumnIndex("Tag"))
            tagColor = c.getString(c.getColumnIndex("color"))
            memo = c.getString(c.getColumnIndex("memo"))
        }
        c?.close()
        dbHelper.close()
        if (found) showMemo()
        return found
    }

    private fun showMemo() {
        startView!!.text = getString(R.string.timememo_start, DateFormat.format(dateFormat, startTime))
        stopDateView!!.text = stopText()
        val tagText = SpannableStringBuilder()
        if (!tagGroup.isNullOrEmpty()) {
            tagText.append(timeMemoHelper.buildTagSpan(tagGroup!!, timeMemoHelper.parseColor(tagColor, 204), true))
            tagText.append(" ")
        }
        tagText.append(tagName ?: "")
        tagView!!.text = tagText
        memoView!!.text = memo
    }

    /** The stop as the stop field shows it: a running record (stop 0) reads as running. */
    fun stopText(): String = if (stopTime > 0) DateFormat.format(dateFormat, stopTime).toString()
        else getString(R.string.timememo_running)

    private fun showStopDateDialog() {
        val calendar = Calendar.getInstance()
        if (stopTime > 0) calendar.timeInMillis = stopTime
        val picker = DatePicker(this)
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        AlertDialog.Builder(this)
            .setView(picker)
            .setPositiveButton(android.R.string.ok, DateSetListener(calendar, picker, this))
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun saveRecord() {
        timeMemoHelper.updateMemo(this, memoId, startTime, stopTime, tagGroup, tagName, tagColor,
            isAlarmEnabledFor(this), isTimerEnabled(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // TimeMemoTag's back and MemoPad's close give RESULT_CANCELED: the record stays as it was.
        if (resultCode != RESULT_OK || data == null) return
        if (requestCode == REQUEST_TAG) {
            tagGroup = data.getStringExtra("MTAG")
            tagName = data.getStringExtra("TAG")
            tagColor = data.getStringExtra("TAGCOLOR")
            saveRecord()
            // Reloads, so mTagNum and the colour are the ones mTagDB holds.
            loadMemo()
        } else if (requestCode == REQUEST_MEMO) {
            memo = data.getStringExtra("memo")
            val values = ContentValues()
            values.put("memo", memo)
            val dbHelper = DatabaseHelper(this)
            dbHelper.writableDatabase.update("timeMemoDB", values, "_id=?", arrayOf(memoId.toString()))
            dbHelper.close()
            showMemo()
        }
    }

    /** The record queries and its CASE_ID 2 alarms, usable without a TimeMemo screen. */
    class Helper {
        /** One row: startTime, stopTime, mTagNum, Tag, memo, and the main tag's mTag and color. */
        fun queryMemo(db: DatabaseHelper, id: Int): Cursor? {
            return db.readableDatabase.rawQuery(
                "select timeMemoDB._id, startTime, stopTime, mTagNum, Tag, memo, mTag, color from timeMemoDB " +
                        "left outer join mTagDB on mTagNum=mTagDB._id where timeMemoDB._id=?",
                arrayOf(id.toString()))
        }

        /**
         * Stores the notify flag ("7" in "mesuredIds" when record 7 notifies, "-7" when not) and the
         * timer flag ("exceptedIds" holds the ids whose timer is off), then arms the record's
         * notification at start and its end at stop, or cancels both.
         */
        fun updateAlarm(context: Context, id: Int, startTime: Long, stopTime: Long, mTag: String?, tag: String?, color: String?, isNotifying: Boolean, isTimerOn: Boolean) {
            val marks = Main.getStringSet(context, "mesuredIds")
            marks.remove((if (isNotifying) -id else id).toString())
            marks.add((if (isNotifying) id else -id).toString())
            Main.saveSelectedTags(context, "mesuredIds", marks)
            val excepted = Main.getStringSet(context, "exceptedIds")
            if (isTimerOn) excepted.remove(id.toString()) else excepted.add(id.toString())
            Main.saveSelectedTags(context, "exceptedIds", excepted)
            Main.reloadExcepted = true
            val prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val name = if (mTag.isNullOrEmpty()) tag else mTag
            val startAlarm = slotAlarm(context, ACTION_SLOT_START, id, startTime, name, color, false,
                prefs.getBoolean("alarm_mode", false))
            val endAlarm = slotAlarm(context, ACTION_SLOT_END, id, startTime, name, color, true,
                prefs.getBoolean("alarm_mode", false) && prefs.getBoolean("endAlarm_mode", false))
            // A record that has already ended gets no alarms; a running one (stop 0) gets no end.
            if (isNotifying && (stopTime == 0L || System.currentTimeMillis() < stopTime)) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, startAlarm)
                if (stopTime > 0) alarmManager.set(AlarmManager.RTC_WAKEUP, stopTime, endAlarm)
                else alarmManager.cancel(endAlarm)
            } else {
                alarmManager.cancel(startAlarm)
                alarmManager.cancel(endAlarm)
                cancelNotification(context, id)
            }
        }

        private fun slotAlarm(context: Context, action: String, id: Int, start: Long, name: String?, color: String?, isEnd: Boolean, isAlarm: Boolean): PendingIntent {
            // The action tells the start and end alarms of one record apart; extras do not.
            val intent = Intent(context, AlarmBroadcastReceiver::class.java).setAction(action)
            intent.putExtra("CASE_ID", 2)
            intent.putExtra("ID", id)
            intent.putExtra("START", start)
            intent.putExtra("NAME", name)
            intent.putExtra("COLOR", color)
            intent.putExtra("IS_END", isEnd)
            intent.putExtra("IS_ALARM", isAlarm)
            return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        /**
         * Saves the record's times and tags, then its flags and alarms. tagGroup is the main tag
         * name, looked up in mTagDB (TimeMemoTag adds new ones there); empty means none. The alarms
         * take the colour mTagDB holds, so tagColor is not needed.
         */
        fun updateMemo(context: Context, id: Int, startTime: Long, stopTime: Long, tagGroup: String?, tagName: String?, tagColor: String?, alarmEnabled: Boolean, timerEnabled: Boolean) {
            val dbHelper = DatabaseHelper(context)
            val db = dbHelper.writableDatabase
            var tagNum = 0
            var color: String? = null
            if (!tagGroup.isNullOrEmpty()) {
                val c = db.rawQuery("select _id, color from mTagDB where mTag=?", arrayOf(tagGroup))
                if (c.moveToFirst()) {
                    tagNum = c.getInt(0)
                    color = c.getString(1)
                }
                c.close()
            }
            val values = ContentValues()
            values.put("startTime", startTime)
            if (stopTime > 0) values.put("stopTime", stopTime) else values.putNull("stopTime")
            values.put("mTagNum", tagNum)
            values.put("Tag", tagName ?: "")
            db.update("timeMemoDB", values, "_id=?", arrayOf(id.toString()))
            dbHelper.close()
            updateAlarm(context, id, startTime, stopTime, tagGroup, tagName, color, alarmEnabled, timerEnabled)
        }

        /** The tag name in bold white on its colour, the fill look of TimeMemoTag's tags. */
        fun buildTagSpan(name: String, color: Int, bold: Boolean): CharSequence {
            val span = SpannableStringBuilder(name)
            if (bold) span.setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(BackgroundColorSpan(color), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.setSpan(ForegroundColorSpan(Color.WHITE), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return span
        }

        /** "R,G,B" with the given alpha; null text gives RgbColor's default grey. */
        fun parseColor(colorText: String?, alpha: Int): Int = RgbColor(colorText).withAlpha(alpha)

        /** Removes the record's ongoing notification, posted under its id. */
        fun cancelNotification(context: Context, id: Int) {
            NotificationManagerCompat.from(context).cancel(id)
        }
    }

    companion object {
        private const val REQUEST_TAG = 1
        private const val REQUEST_MEMO = 2
        private const val ACTION_SLOT_START = "jp.gr.java_conf.timeweaver.SLOT_START"
        private const val ACTION_SLOT_END = "jp.gr.java_conf.timeweaver.SLOT_END"

        val timeMemoHelper = Helper()

        /** which: 1 sets the start time, 2 the stop time. */
        fun saveTimeFor(memo: TimeMemo, time: Long, which: Int) {
            when (which) {
                1 -> memo.startTime = time
                2 -> memo.stopTime = time
            }
        }

        /** A stop date not after the start is refused: the user is told, nothing is saved. */
        fun showStopTimeFor(memo: TimeMemo, time: Long) {
            showMessage(memo.getString(R.string.timememo_stop_refused,
                DateFormat.format(memo.dateFormat, time), DateFormat.format(memo.dateFormat, memo.startTime)), memo)
        }

        fun isAlarmEnabledFor(memo: TimeMemo): Boolean = memo.alarmCheck!!.isChecked

        fun isTimerEnabled(memo: TimeMemo): Boolean = memo.timerCheck!!.isChecked

        fun showMessage(message: String, context: Context) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
