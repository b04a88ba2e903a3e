package jp.gr.java_conf.timeweaver

import app.memo.ui.DatabaseHelper

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import java.text.DecimalFormat

@Suppress("DEPRECATION")
class TimeAnalyze : AppCompatActivity(), GestureDetector.OnGestureListener {

    private var chartEnabled: Boolean = false
    private var dayStartMillis: Long = 0
    private var selectedIndex2: Int = 0
    private var currentHour: Int = 0
    private var actionBarPosition: Int = 0
    private var dayCount: Int = 0
    private var filterIndex: Int = 0
    private var screenHeight: Int = 0
    private var isTableClick: Boolean = false
    private lateinit var bottomImage2: ImageView
    private var summaryText: SpannableStringBuilder? = null
    private var axisWidth: Float = 0f
    private var dialogTitle: String = ""
    private val entries = ArrayList<TimeSlot>()
    private var maxDuration: Long = 1

    fun chooseTags(groupId: String, s: String?) {
        var linkedTags: Array<String> = arrayOf()
        // Split the comma-separated tag ids, dropping trailing empty entries
        if (s != null) {
            // Kotlin's split with limit 0 keeps trailing empty strings, so they are cut off by
            // hand below: "3,5,," gives ["3","5","",""] and is trimmed to ["3","5"]. A null string
            // leaves no tag checked.
            val linkedTagsUntrimmed = Regex(",").split(s, 0)
            // If every piece is empty, as for ",,", no tags are linked.
            val linkedTagsTrimmed =
                if (linkedTagsUntrimmed.any { it.isNotEmpty() }) {
                    linkedTagsUntrimmed.take(
                        linkedTagsUntrimmed.indexOfLast { it.isNotEmpty() } + 1
                    )
                } else {
                    listOf()
                }
            linkedTags = linkedTagsTrimmed.toTypedArray()
        }
        var dbHelper = DatabaseHelper(this)
        var db = dbHelper.readableDatabase
        val sql = "select mTagDB._ID as id, mTag, (select groups from groupDB where _ID=?) as groups from mTagDB"
        // The group id is bound as a parameter. The subquery repeats the same groups value on
        // every tag row.
        var c: Cursor? = db.rawQuery(sql, arrayOf(groupId))
        val ids = ArrayList<String>()
        val mTagArray = ArrayList<String>()
        val isCheckedArray = ArrayList<Boolean>()

        if (c != null) {
            var hasNext = c.moveToFirst()

            while (hasNext) {
                // ids, mTagArray and isCheckedArray grow together, so one dialog index addresses
                // all three.
                ids.add(c.getString(0))
                mTagArray.add(c.getString(c.getColumnIndex("mTag")))
                isCheckedArray.add(
                        linkedTags.any { c.getString(c.getColumnIndex("id")) == it }
                )
                hasNext = c.moveToNext()
            }
            c.close()
        }
        // A blank extra row with id "-1" always comes last, after the real tags.
        ids.add("-1")
        mTagArray.add(" ")
        // The extra row starts checked when the linked string contains a hyphen anywhere, for
        // example "2,-1".
        if (s != null && Regex(".*-.*").matches(s)) {
            isCheckedArray.add(true)
        } else {
            isCheckedArray.add(false)
        }
        // Create dialog and show it
        val builder = AlertDialog.Builder(this)

        builder.setTitle(dialogTitle)

        // The same array is passed to both the toggle handler and the OK handler.
        val checked = isCheckedArray.toTypedArray().toBooleanArray()
        builder.setMultiChoiceItems(mTagArray.toTypedArray(), checked) {
            dialog, which, isChecked -> onMultiChoice(checked, dialog, which, isChecked)
        }
        builder.setPositiveButton(getString(R.string.ok)) {
            dialog, which -> onPositiveClick(checked, ids, this, groupId, dialog, which)
        }
        builder.setNegativeButton(getString(R.string.cancel)) {
            dialog, which -> onNegativeClick(dialog, which)
        }
        // The cursor rows were already copied into the lists, so the database can close before the
        // dialog shows.
        dbHelper.close()
        builder.show()
    }

    fun addGroup(name: String?) {
        val dbHelper = DatabaseHelper(this)
        val db = dbHelper.writableDatabase
        db.insert("groupDB", null, ContentValues().apply {
            put("name", name)
            })
        dbHelper.close()
    }

    fun isMeasuring(): Boolean {
        return chartEnabled
    }

    fun showGroupPicker() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.move_item_dialog_title)

        var db = DatabaseHelper(this)
        val sqliteDatabase = db.readableDatabase
        val sql = "select * from groupDB"
        val cursor = sqliteDatabase.rawQuery(sql, null)
        var itemsNum = ArrayList<String>()
        val itemList = ArrayList<CharSequence>()
        if (cursor != null) {
            var hasNext = cursor.moveToFirst()

            while (hasNext) {
                itemsNum.add(cursor.getString(0))
                itemList.add(cursor.getString(cursor.getColumnIndex("name")))
                hasNext = cursor.moveToNext()
            }
        }
        // The "no group" entry is appended last with id "0", keeping itemsNumArray aligned with
        // the list for the tapped index.
        itemsNum.add("0")
        itemList.add(Html.fromHtml(("<br><strong><font color=\"#7B7B7B\">" +
                getString(R.string.no_group) +
                "</font><strong><br>"
                )
            ))
        val itemsNumArray = itemsNum.toTypedArray()
        builder.setItems(itemList.toTypedArray(), DialogInterface.OnClickListener {
            dialog, which -> onGroupChosen(itemsNumArray, this, dialog, which)
        })
        builder.setNeutralButton(R.string.edit_groups) {
            dialog, which -> onDialogDismiss(this, dialog, which)
        }
        db.close()
        builder.show()
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }


    /**
     * A time period from startTime to stopTime, together with its index and color.
     */
    inner class TimeSlot(val index: Int,
                         val startTime: Long,
                         val stopTime: Long,
                         val color: Int) {
    }


    /**
     * A comparator which compares two TimeSlot instances based on their indices.
     * Use this Comparator when sorting instances of TimeSlot.
     */
    inner class OrderComparator : Comparator<TimeSlot> {
        override fun compare(lhs: TimeSlot, rhs: TimeSlot) : Int {
            // Sorting with this comparator puts slots in ascending index order.
            return lhs.index - rhs.index
        }
    }


    companion object {
        // Format a given time length into a formatted string.
        fun formatDuration(
                context: Context,
                time: Long,
                detailLevel: Int
            ): SpannableStringBuilder
        {
            // For example, 3,725,000 ms gives h=1, m=2 and s=5. Leftover milliseconds are
            // truncated, not rounded.
            val h = time / (60L * 60 * 1000) // hours
            var l = time % (60L * 60 * 1000) // time left in milliseconds
            val m = l / (60 * 1000) // minutes
            l %= 60 * 1000
            val s = l / 1000 // seconds

            // Create number formatters.
            val dfNo0 = DecimalFormat("0")
            // Minutes and seconds are padded to two digits ("02"), while hours are not.
            val dfNo00 = DecimalFormat("00")

            val ssb = SpannableStringBuilder()

            // Create the color span.
            val colorSpan = ForegroundColorSpan(Color.argb(127, 127, 127, 127))

            // Append hours.
            ssb.append(dfNo0.format(h))
            var start = ssb.length
            ssb.append(context.getString(R.string.hours_indicator))
            // Only the unit indicator is shrunk. The number before it keeps full size.
            ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Append minutes.
            ssb.append(dfNo00.format(m))
            start = ssb.length
            ssb.append(context.getString(R.string.minutes_indicator))
            ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            // Finally, append seconds.
            if (detailLevel == 2 || detailLevel == 4) {
                // The span start is taken before the digits, so the whole seconds part is halved
                // and greyed.
                start = ssb.length
                ssb.append(dfNo00.format(s))
                ssb.append(context.getString(R.string.seconds_indicator))

                // Resize and colorize the seconds.
                ssb.setSpan(RelativeSizeSpan(.5f), start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                ssb.setSpan(colorSpan, start, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            return ssb
        }

        // Return the current instance count.
        fun currentTotal() : Int {
            return getInstanceCount()
        }
    }
}
