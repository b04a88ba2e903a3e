/*
 * A drag listener for a pending time memo. While Main.selectedFlag is true, each move fixes a
 * scroll base on the first move, measures the offset from it capped at maxOffset, and repaints
 * through applyPaint. On release it clears the base, ends the memo with stopTimeMemo at the
 * release y, and returns rulerScroll to Main's normal touchListener.
 */
package jp.gr.java_conf.timeweaver

import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class CanvasTouchListener(
    private val maxOffset: Int,
    private val mainActivity: Main,
    private val paint: Paint,
    private val timeId: Int) : View.OnTouchListener {
    private var lastOffset = maxOffset

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val motionEventY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                if (mainActivity.selectedFlag as Boolean) {
                    // A scrollBaseY of 0 counts as unset, so only the first move passes its raw y
                    // to setScrollPosition.
                    if (mainActivity.scrollBaseY == 0) {
                        mainActivity.setScrollPosition(motionEventY.toInt())
                    }

                    lastOffset = (motionEventY - mainActivity.scrollBaseY).toInt()
                    // Only the upper bound is capped. With maxOffset 300, base 500 and y 850, the
                    // offset of 350 becomes 300, while upward drags give negative values with no
                    // limit.
                    if (maxOffset - lastOffset <= 0) {
                        lastOffset = maxOffset
                    }

                    mainActivity.applyPaint(motionEventY.toInt(), paint)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mainActivity.selectedFlag as Boolean) {
                    mainActivity.setScrollPosition(0)
                }
                // Unlike LongPressTouchListener, this calls stopTimeMemo on release even when
                // nothing is selected.
                mainActivity.stopTimeMemo(motionEventY.toInt(), timeId)
                mainActivity.setPending(false)
                mainActivity.rulerScroll!!.setOnTouchListener(mainActivity.touchListener)
            }
        }
        // Returning true consumes every event, so the view's own scrolling does not run while this
        // listener is attached.
        return true
    }
}
