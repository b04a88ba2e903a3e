package app.memo.ui

import android.graphics.Color

/**
 * A tag colour stored as "R,G,B" text. The text is parsed when a component is read, so bad text
 * throws IllegalArgumentException there, where the callers catch it. Null text (a memo whose tag
 * was deleted) gives the default grey.
 */
class RgbColor(private val text: String?) {
    private var shift = 0

    val red: Int get() = component(0)
    val green: Int get() = component(1)
    val blue: Int get() = component(2)
    val r: Int get() = red
    val g: Int get() = green
    val b: Int get() = blue

    /** Lightens the colour by step, so that neighbouring rows of one tag tell apart. */
    fun adjust(step: Int) {
        shift = step * 12
    }

    fun withAlpha(alpha: Int): Int = Color.argb(alpha, red, green, blue)

    private fun component(index: Int): Int {
        if (text == null) return DEFAULT_COMPONENT
        val parts = text.split(",")
        require(parts.size == 3) { "Not an R,G,B colour: $text" }
        val value = parts[index].trim().toInt()
        require(value in 0..255) { "Colour component out of range: $text" }
        return minOf(255, value + shift)
    }

    companion object {
        private const val DEFAULT_COMPONENT = 128
    }
}
