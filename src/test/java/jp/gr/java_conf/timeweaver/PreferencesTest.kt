/*
 * Tests the settings screen as a user meets it, through the Preferences activity and its
 * SettingsFragment. Tests tap preferences, pick list entries and type into dialogs. They then
 * check what reached the "preferences" shared-preferences file, the groupDB and mTagDB tables, the
 * preference summaries and any activity started. Dialogs are found through Robolectric's
 * latest-AlertDialog shadow. The main looper is idled after each confirm, so work the screen posts
 * has run before the asserts. Every test calls open() first, because the helpers read the activity
 * and fragment fields it sets.
 */
package jp.gr.java_conf.timeweaver

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.preference.Preference
import android.widget.EditText
import app.memo.ui.DatabaseHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * These are getters, so each use fetches again; db opens a new DatabaseHelper on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    private val db get() = DatabaseHelper(app).writableDatabase
    private lateinit var activity: Preferences
    private lateinit var fragment: Preferences.SettingsFragment

    private fun open() {
        // The fragment is looked up in android.R.id.content, so the screen must add it there
        // during setup.
        activity = Robolectric.buildActivity(Preferences::class.java).setup().get()
        fragment = activity.fragmentManager.findFragmentById(android.R.id.content) as Preferences.SettingsFragment
    }

    private fun pref(key: String): Preference = fragment.findPreference(key)

    /**
     * Runs the preference's own click handling as a tap would, which is what opens its dialog or
     * starts its intent.
     */
    private fun tap(key: String) = pref(key).performClick(fragment.preferenceScreen)

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    // Taps the list preference and picks the entry at index.
    private fun choose(key: String, index: Int) {
        tap(key)
        shadowOf(dialog()).clickOnItem(index)
        // The list posts its own dismiss to the dialog window, which Robolectric does not run.
        dialog().dismiss()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The dialog does not expose its input field, so a depth-first search of its window finds the
     * first EditText. The text is typed there, the positive button is pressed and the looper is
     * idled.
     */
    private fun typeAndConfirm(text: String) {
        val d = dialog()
        fun find(v: android.view.View): EditText? = when (v) {
            is EditText -> v
            is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        find(d.window!!.decorView)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun listsSaveValueAndSummary() {
        open()
        choose("archive", 1)
        // The -5 default keeps a missing key apart from any stored id, 0 included.
        assertEquals(1, prefs.getInt("archive_id", -5))
        assertEquals("Week", pref("archive").summary)
        // Entry 3 asks for a custom count instead: typing 10 stores id 10 and the name "10 days",
        // which also becomes the summary.
        choose("archive", 3)
        typeAndConfirm("10")
        assertEquals(10, prefs.getInt("archive_id", -5))
        assertEquals("10 days", prefs.getString("archive_name", null))
        assertEquals("10 days", pref("archive").summary)

        choose("tagStyle", 1)
        assertEquals(1, prefs.getInt("tagStyle_id", -5))
        assertEquals("Outline", pref("tagStyle").summary)
        // Here the stored value is an hour offset, not the index: entry 9 saves -3 and shows "-3
        // h", and entry 12 is named "Midnight".
        choose("dayChangeTime", 9)
        assertEquals(-3, prefs.getInt("dayChangeTime", 0))
        assertEquals("-3 h", pref("dayChangeTime").summary)
        choose("dayChangeTime", 12)
        assertEquals("Midnight", prefs.getString("dayChangeTime_name", null))
        // priority also stores a value rather than the index: entry 1 saves 2, named "Large".
        choose("priority", 1)
        assertEquals(2, prefs.getInt("priority", 0))
        assertEquals("Large", prefs.getString("priority_name", null))

        // Picking a style also restarts Main, flagged with STYLE_CHANGE so it can tell a restart
        // from a normal launch.
        choose("style", 0)
        assertEquals(0, prefs.getInt("style_id", -5))
        assertEquals("Black", pref("style").summary)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(Main::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra("STYLE_CHANGE", false))
    }

    @Test
    fun alarmSwitchTagsAndEndAlarm() {
        // A tag is inserted before open(), so the alarm list has one item to offer.
        db.insert("mTagDB", null, ContentValues().apply { put("mTag", "work"); put("color", "1,2,3") })
        open()
        assertFalse(pref("alarm_list").isEnabled)
        // Seeds alertedIds so the test can check that turning the switch on clears it.
        Main.alertedIds.add("4")
        tap("alarm_switch")
        assertTrue(prefs.getBoolean("alarm_mode", false))
        assertTrue(pref("alarm_list").isEnabled && pref("endalarm_check").isEnabled)
        assertTrue(Main.alertedIds.isEmpty())

        tap("alarm_list")
        // The tag's row id is stored as a string in the "alarmListIds" set, not its name.
        shadowOf(dialog()).clickOnItem(0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(setOf("1"), Main.getStringSet(app, "alarmListIds"))

        tap("endalarm_check")
        assertTrue(prefs.getBoolean("endAlarm_mode", false))
    }

    @Test
    fun groupsAreAddedRenamedChosenAndDeleted() {
        open()
        tap("add")
        typeAndConfirm("Study")
        // The new group's id is read back by name, because the list below stores ids, not
        // positions.
        val id = db.rawQuery("select _id from groupDB where name='Study'", null).use { it.moveToFirst(); it.getInt(0) }

        // Picking a group stores its row id under "Group" and shows its name as the summary.
        choose("group", 0)
        assertEquals(id, prefs.getInt("Group", 0))
        assertEquals("Study", pref("group").summary)

        // "reduct" opens a rename dialog for the chosen group, and the rename replaces the row
        // rather than adding one.
        choose("reduct", 0)
        typeAndConfirm("Learn")
        assertEquals(listOf("Learn"), db.rawQuery("select name from groupDB", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() })

        // Deleting asks for confirmation first; the row only goes after the positive button.
        choose("delete", 0)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(0, db.rawQuery("select * from groupDB", null).use { it.count })
    }

    @Test
    fun opensTagListStoreAndPrivacyAndShowsVersion() {
        open()
        // The version summary is the installed package's versionName.
        assertEquals(app.packageManager.getPackageInfo(app.packageName, 0).versionName, pref("version").summary)
        tap("tag")
        assertEquals(TagList::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        tap("toGooglePlay")
        // The store entry opens a market: URI for this package id, not a web address.
        assertEquals("market://details?id=jp.gr.java_conf.timeweaver", shadowOf(activity).nextStartedActivity.dataString)
        tap("privacy")
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals(app.getString(R.string.privacy_policy_url), privacy.dataString)
    }
}
