/*
 * On click, updates the string sets pendingIds and Main.alertedIds for one slot, then redraws the
 * timeline. Three cases are handled: a slot starting after Main.startTime with both alarm_mode and
 * endAlarm_mode on, a later slot without both, and a slot that has already started.
 */
package jp.gr.java_conf.timeweaver

import android.view.View

class TimeSlotClickListener(
    private val slotStart: Long,
    private val mainActivity: Main,
    private val selected: Boolean,
    private val slotId: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        if (Main.startTime < slotStart
        &&  mainActivity.settingsPrefs!!.getBoolean("alarm_mode", false)
        &&  mainActivity.settingsPrefs!!.getBoolean("endAlarm_mode", false)){
            // In this case a selected slot already in pendingIds moves to alertedIds, and any
            // other selected slot joins pendingIds. An unselected slot is removed from alertedIds.
            if (selected) {
                if (mainActivity.pendingIds.contains(slotId.toString())) {
                    Main.alertedIds.add(slotId.toString())
                    mainActivity.pendingIds.remove(slotId.toString())
                } else {
                    mainActivity.pendingIds.add(slotId.toString())
                }
            } else {
                Main.alertedIds.remove(slotId.toString())
            }
        }else if (Main.startTime < slotStart) {
            if (selected) {
                if (mainActivity.pendingIds.contains(slotId.toString())) {
                    Main.alertedIds.remove(slotId.toString())
                    mainActivity.pendingIds.remove(slotId.toString())
                } else {
                    mainActivity.pendingIds.add(slotId.toString())
                }
            } else {
                Main.alertedIds.add(slotId.toString())
            }
        } else{
            if (mainActivity.pendingIds.contains(slotId.toString())){
                mainActivity.pendingIds.remove(slotId.toString())
            } else{
                mainActivity.pendingIds.add(slotId.toString())
            }
        }

        // The timeline is cleared and then rebuilt from a new query, so the changed sets show at
        // once.
        mainActivity.timelineLayout!!.removeAllViews()
        mainActivity.applyCursorStyle(
            mainActivity.queryCursor(),
            Main.floatValue
        )
    }
}
