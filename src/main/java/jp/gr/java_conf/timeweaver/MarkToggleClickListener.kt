/*
 * On click, flips the marked state of one id in Main.pendingAlarmIds, saves the set under
 * "mesuredIds" and redraws the timeline from a fresh cursor.
 */
package jp.gr.java_conf.timeweaver

import android.view.View

class MarkToggleClickListener(
    private val marked: Boolean,
    private val mainActivity: Main,
    private val id: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        if (marked) {
            // The set encodes state by sign: marking id 7 adds "7" and removes "-7", and unmarking
            // does the reverse.
            mainActivity.pendingAlarmIds!!.add(id.toString())
            mainActivity.pendingAlarmIds!!.remove((id * -1).toString())
        } else {
            mainActivity.pendingAlarmIds!!.remove(id.toString())
            mainActivity.pendingAlarmIds!!.add((id * -1).toString())
        }

        Main.saveSelectedTags(
            mainActivity.applicationContext,
            "mesuredIds",
            mainActivity.pendingAlarmIds
        )
        // The timeline is cleared first, so applyCursorStyle rebuilds every row from the requery.
        mainActivity.timelineLayout!!.removeAllViews()

        mainActivity.applyCursorStyle(
            mainActivity.queryCursor(),
            Main.floatValue
        )
    }
}
