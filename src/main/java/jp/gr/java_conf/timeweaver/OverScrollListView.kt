package jp.gr.java_conf.timeweaver

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/** A ListView that can be pulled past its top or bottom by up to setMax pixels. */
class OverScrollListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.listViewStyle
) : ListView(context, attrs, defStyleAttr) {
    private var maxOverScroll = 0

    fun setMax(max: Int) {
        maxOverScroll = max
    }

    override fun overScrollBy(
        deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int,
        maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean
    ): Boolean = super.overScrollBy(
        deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
        maxOverScrollX, maxOverScroll, isTouchEvent
    )
}
