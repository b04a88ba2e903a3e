/*
 * Runs the backup and restore preferences of the Preferences screen under Robolectric. Each test
 * taps a preference, then reads and answers the AlertDialog it shows. The backup is a copy of the
 * database at timeWeaver.data/timeWeaver.db on external storage. The outcome shows in the
 * remaining mTagDB names, the "backupTimes" and "loadTimes" counters and the dialog texts. Every
 * test starts with mounted storage and one tag, "work".
 */
package jp.gr.java_conf.timeweaver

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.widget.CheckBox
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    /**
     * Getters, so each read follows the application and storage directory that Robolectric sets up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val backup get() = File(Environment.getExternalStorageDirectory(), "timeWeaver.data/timeWeaver.db")
    private lateinit var activity: Preferences

    @Before
    fun mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        addTag("work")
    }

    /**
     * One mTagDB row with a fixed colour; use closes the helper afterwards.
     */
    private fun addTag(name: String) = DatabaseHelper(app).use {
        it.writableDatabase.insert("mTagDB", null, ContentValues().apply { put("mTag", name); put("color", "1,2,3") })
    }

    /**
     * Tag names in insertion order, so a restore shows in which names remain.
     */
    private fun tags() = DatabaseHelper(app).use { h ->
        h.readableDatabase.rawQuery("select mTag from mTagDB order by _id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
    }

    /**
     * Builds a new Preferences activity for each tap and clicks the preference with the given key
     * in the SettingsFragment held in android.R.id.content; activity is kept for the focus check.
     */
    private fun tap(key: String) {
        activity = Robolectric.buildActivity(Preferences::class.java).setup().get()
        val fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as Preferences.SettingsFragment
        fragment.findPreference(key).performClick(fragment.preferenceScreen)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun message() = shadowOf(dialog()).message.toString()

    /**
     * Idling the main looper runs the work the click posted, such as the next dialog, before the
     * test reads it.
     */
    private fun positive() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun firstBackupCopiesAndShowsLastBackupDate() {
        tap("sdCardExport")
        assertEquals("Copied.", message())
        assertTrue(backup.exists())
        assertEquals(1, app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("backupTimes", 0))
        // Regaining focus refreshes the export preference's summary with the last backup date.
        activity.onWindowFocusChanged(true)
        val summary = Preferences.SettingsFragment.sdCardExportPreference!!.summary.toString()
        assertTrue(summary, summary.startsWith("Last backup : "))
    }

    @Test
    fun restoreOverNewerDataAsksTwiceThenCopiesBack() {
        tap("sdCardExport")
        // Moving the backup back a minute and then adding "sport" makes the live data newer than
        // the copy.
        backup.setLastModified(System.currentTimeMillis() - 60_000)
        addTag("sport")
        tap("sdCardImport")
        assertEquals("The data is replaced by the copy on external storage.", message())
        positive()
        // The live data is newer than the backup: the box must be ticked before the copy runs.
        assertTrue(message().startsWith("The copy being overwritten is newer"))
        positive()
        // A second OK with the box unticked only repeats the warning; both tags are still there.
        assertTrue(message().startsWith("The copy being overwritten is newer"))
        assertEquals(listOf("work", "sport"), tags())
        // Searches the dialog's view tree depth first for its first CheckBox, the one that
        // confirms overwriting newer data.
        val box = dialog().window!!.decorView.let { d ->
            fun find(v: android.view.View): CheckBox? = when (v) {
                is CheckBox -> v
                is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
                else -> null
            }
            find(d)!!
        }
        box.isChecked = true
        positive()
        assertEquals("Copied.", message())
        // The copy back leaves only "work", and loadTimes counts one restore.
        assertEquals(listOf("work"), tags())
        assertEquals(1, app.getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("loadTimes", 0))
    }

    @Test
    fun restoreWithoutBackupFileSaysSo() {
        // Only the backup folder exists, not the file in it.
        backup.parentFile!!.mkdirs()
        tap("sdCardImport")
        positive()
        assertEquals("No backup file found.", message())
    }

    @Test
    fun unmountedStorageIsAnError() {
        // With unmounted storage, export shows an error instead of copying.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        tap("sdCardExport")
        assertEquals("External storage is not available.", message())
    }
}
