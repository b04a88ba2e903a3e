/*
 * Starts the launcher activity as the system would and saves a picture of its first screen to
 * target/main.png. The database holds a few records around the current time: one finished, one
 * still running and one ahead, all under one main tag "Work". The launcher class is read from the
 * package manager and must be Main or a subclass of it. The only assertion is that the timeline
 * holds at least two slots.
 */
package jp.gr.java_conf.timeweaver

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.Calendar

/** The start: Main from the manifest's launcher intent, drawn to target/main.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainStartTest {
    @Test
    fun startsFromTheLauncherIntent() {
        val context = RuntimeEnvironment.getApplication()
        // Memos of the last hours (one still running) and one ahead.
        val db = DatabaseHelper(context).writableDatabase
        // insert returns the new row id, which the records below use as their mTagNum.
        val tag = db.insert("mTagDB", null, ContentValues().apply { put("mTag", "Work"); put("color", "0,120,215") })
        val now = System.currentTimeMillis()
        db.insert("timeMemoDB", null, ContentValues().apply {
            // From two and a half hours ago to one hour ago; the next record has no stopTime, so
            // it is still running.
            put("startTime", now - 150 * 60000L); put("stopTime", now - 60 * 60000L)
            put("mTagNum", tag); put("Tag", "docs"); put("memo", "first draft")
        })
        db.insert("timeMemoDB", null, ContentValues().apply { put("startTime", now - 40 * 60000L); put("Tag", "reading") })
        db.insert("timeMemoDB", null, ContentValues().apply {
            put("startTime", now + 20 * 60000L); put("stopTime", now + 50 * 60000L); put("mTagNum", tag)
        })

        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // asSubclass throws ClassCastException if the launcher class is not Main or a subclass.
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Main::class.java), launch)
            .setup().get()
        val ruler = main.rulerScroll!!
        // Scrolled to show the last three hours.
        val midnight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) }.timeInMillis
        // The offset is minutes since midnight times Main.floatValue, less 180 px.
        ruler.scrollTo(0, ((now - midnight) / 60000f * Main.floatValue).toInt() - 180)

        val root = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/main.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // At least two, not exactly three: which records fall in the shown day depends on the
        // clock.
        assertTrue(main.timelineLayout!!.childCount >= 2)
    }
}
