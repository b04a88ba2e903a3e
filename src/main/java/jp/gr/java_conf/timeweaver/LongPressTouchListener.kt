/*
 * Works like CanvasTouchListener, but it also feeds Main.setPendingX the negated drag distance so
 * the pending view follows the finger. The value goes no further than -maxOffset. On release it
 * calls stopTimeMemo only when a selection is active, then clears the pending state and restores
 * Main's touchListener.
 */
package jp.gr.java_conf.timeweaver

import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

class LongPressTouchListener(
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
                    if (mainActivity.scrollBaseY == 0) {
                        mainActivity.setScrollPosition(motionEventY.toInt())
                    }
                    // The sign is flipped, so with base 500 a move to y 620 gives
                    // setPendingX(-120).
                    mainActivity.setPendingX((mainActivity.scrollBaseY - motionEventY).toInt().toFloat())

                    lastOffset = (motionEventY - mainActivity.scrollBaseY).toInt()
                    // With maxOffset 300 and a drag of 400, the shift is pinned at -300 and the
                    // offset at 300.
                    if (maxOffset - lastOffset <= 0) {
                        mainActivity.setPendingX(-maxOffset.toFloat())
                        lastOffset = maxOffset
                    }

                    mainActivity.applyPaint(motionEventY.toInt(), paint)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mainActivity.selectedFlag as Boolean) {
                    mainActivity.stopTimeMemo(motionEventY.toInt(), timeId)
                }
                mainActivity.setPending(false)
                mainActivity.rulerScroll!!.setOnTouchListener(mainActivity.touchListener)
            }
        }
        // Returning false lets the view's own onTouchEvent handle each event after this listener.
        return false
    }
}
