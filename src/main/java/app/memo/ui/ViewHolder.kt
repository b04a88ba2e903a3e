package app.memo.ui

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/** The views of one MemoListAdapter row, kept in the row's tag. */
class ViewHolder {
    var dateView: TextView? = null
    var memoView: TextView? = null
    var tagView: TextView? = null
    var timeView: TextView? = null
    var notifyIcon: ImageView? = null
    var timerIcon: ImageView? = null
    var rowLayout: RelativeLayout? = null
    var bottomLayout: RelativeLayout? = null
    var buttonLayout: LinearLayout? = null
    var overlayLayout: FrameLayout? = null
    var columnLayout: LinearLayout? = null
    var labelView: TextView? = null
    var rowTextLayout: LinearLayout? = null
    var detailView: TextView? = null
}
