/*
 * Runs the app's settings screen. The activity chooses a dark or light Holo theme from the stored
 * style id, shares itself, a database helper and the "preferences" store through its companion,
 * and then installs a fragment built from R.xml.settings. The fragment fills list preferences with
 * fixed choices and with rows read from groupDB and mTagDB, and opens dialogs that add, rename or
 * delete groups or take a custom archive period. Every change goes through onPreferenceChange,
 * which writes an id and a display label into the "preferences" file, while the preference widget
 * keeps its own value in "TimeMemoPrefs". Preferences.onCreate and SettingsFragment.onCreate must
 * both run before any other fragment code or refreshLastBackupSummary uses the companion fields.
 */
package jp.gr.java_conf.timeweaver

import android.app.AlertDialog
import android.content.Context
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.PreferenceScreen
import android.preference.SwitchPreference
import android.text.Html
import android.text.InputType
import android.util.Log
import android.view.MenuItem
import android.widget.EditText
import app.memo.ui.BackupManager
import app.memo.ui.DatabaseHelper
import java.text.Format
import java.text.SimpleDateFormat

/**
 * Activity that only sets the theme and shared state and then hosts SettingsFragment as its whole
 * content.
 */
class Preferences : PreferenceActivity() {

    companion object Companion  {
        /**
         * Set to this activity in onCreate. The fragment builds every dialog, EditText, helper and
         * intent from it, so it has to be an Activity context: AlertDialog needs a window to
         * attach to.
         */
        lateinit var appContext: Context
        private set

        /**
         * A new helper is created on each activity creation and closed again in
         * SettingsFragment.onDestroy.
         */
        lateinit var dbHelper : DatabaseHelper
        private set

        /**
         * Read from "style_id" in onCreate. Only the value 0 selects the dark theme.
         */
        private var styleId = 1
        /**
         * When true, the next window focus change refreshes the last-backup summary.
         * refreshLastBackupSummary sets it back to false.
         */
        var needsSummaryRefresh = false
        /**
         * The "preferences" file, which holds the ids and labels the fragment writes. It is
         * assigned at the start of onCreate, before the fragment that reads it is created.
         */
        lateinit var preferences : SharedPreferences

        /**
         * Shows a dialog the user cannot dismiss by pressing back. Its single button, labelled
         * with R.string.edit, just cancels it.
         */
        fun showAlertDialog(context: Context?, title: String?, message: String?) {
            val alert = AlertDialog.Builder(context)
            alert.setTitle(title)
            alert.setMessage(message)
            alert.setCancelable(false)
            alert.setPositiveButton(R.string.edit) { dialog, whichButton -> dismissAlertDialog(dialog, whichButton) }
            alert.show()
        }

        private fun dismissAlertDialog(dialog: DialogInterface, whichButton: Int) {
            dialog.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This has to come first, because the theme choice below and every later fragment step
        // read this store.
        preferences = getSharedPreferences("preferences", Context.MODE_PRIVATE)

        styleId = preferences.getInt("style_id", 1)

        // Stored 0 gives Theme_Holo. Any other value, including the default 1, gives
        // Theme_Holo_Light.
        if (styleId == 0) {
            setTheme(android.R.style.Theme_Holo)
        } else {
            setTheme(android.R.style.Theme_Holo_Light)
        }

        // setTheme is called before super.onCreate so the theme applies to the views the activity
        // creates.
        super.onCreate(savedInstanceState)

        appContext = this
        dbHelper = DatabaseHelper(appContext)

        // The fragment is created only after appContext, dbHelper and preferences are set, and its
        // onCreate relies on all three.
        fragmentManager.beginTransaction().replace(android.R.id.content,
            SettingsFragment()).commit()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // This runs on both gaining and losing focus, so a pending refresh is applied at the first
        // focus change after the flag is set.
        if (needsSummaryRefresh) {
            SettingsFragment.refreshLastBackupSummary()
        }

        Log.d("onWindowFocusChanged", "OK")
    }


    /**
     * Builds the settings hierarchy and acts as the single change listener for every list, switch
     * and checkbox it wires up.
     */
    class SettingsFragment : PreferenceFragment(), Preference.OnPreferenceChangeListener {
        companion object FragmentCompanion {
            /**
             * Kept in the companion so that the static refreshLastBackupSummary can reach it.
             * SettingsFragment.onCreate assigns it, and refreshing before that throws at the !!
             * below.
             */
            var sdCardExportPreference: Preference? = null
                private set

            /**
             * Reads the backup time from a new BackupManager and writes it into the export
             * preference's summary.
             */
            fun refreshLastBackupSummary() {
                val backupManager = BackupManager(appContext)

                // A zero or negative time leaves the existing summary untouched, but the flag is
                // still cleared.
                if (0 < backupManager.dbLastModified) {
                    // Month, day and hour are not zero-padded, while minutes and seconds are two
                    // digits. Format.format receives the long value directly.
                    val sdf: Format = SimpleDateFormat("yyyy/M/d H:mm:ss")
                    val sdCardExport = sdCardExportPreference

                    sdCardExport!!.summary = "${appContext.getString(R.string.last_backup_date)} " +
                            ": ${sdf.format(backupManager.dbLastModified)}"
                }
                needsSummaryRefresh = false
            }
        }

        private lateinit var archiveList : ListPreference
        private lateinit var styleList : ListPreference
        private lateinit var groupList : ListPreference
        private lateinit var dayChangeList : ListPreference
        private lateinit var priorityList : ListPreference
        private lateinit var preferenceGroup : PreferenceScreen
        private lateinit var groupAdd : PreferenceScreen
        private lateinit var reductPreference: ListPreference
        private lateinit var deletePreference: ListPreference
        private lateinit var tagStyleList : ListPreference
        private lateinit var sdCardImport : Preference
        /**
         * groupIds and groupText are parallel lists: index i holds the id and the name of the same
         * groupDB row. loadGroups replaces both on every reload.
         */
        private lateinit var groupIds : ArrayList<String>
        /**
         * Either 0 (no group) or the id of an existing groupDB row, as decided by loadGroups.
         */
        private var selectedGroupId = 0
        private lateinit var groupText: ArrayList<String>

        private lateinit var alarmListPreference : MultiSelectListPreference
        private lateinit var alarmSwitch : SwitchPreference
        private lateinit var endAlarmCheck : CheckBoxPreference

        /**
         * Closes the helper shared through the companion, so later use of dbHelper reopens its
         * database.
         */
        override fun onDestroy() {
            dbHelper.close()
            super.onDestroy()
        }

        /* DB削除Dialog */
        private fun showDeleteGroupDialog(updateId: Int, d: CharSequence) {
            // Asks for confirmation before deleting the group whose id and label were picked in
            // the delete list. The label becomes the dialog title.
            val deletedialog = AlertDialog.Builder(appContext)
            deletedialog.setTitle(d)
            // Html.fromHtml turns the <br> into a line break between the delete question and the
            // cannot-be-undone warning.
            deletedialog.setMessage(Html.fromHtml(getString(R.string.delete_group, getString(R.string.group)) + "<br>" + getString(R.string.can_not_cancel)))
            deletedialog.setPositiveButton(R.string.str_ok) { dialog, whichButton->
                // グループ情報を削除
                val deletedb = dbHelper.writableDatabase
                // updateId is the groupDB id parsed from the picked entry value, so exactly that
                // row is removed.
                deletedb.delete("groupDB", "_ID=" + updateId, null)

                deletedb.close()

                // リストを更新
                loadGroups()

                // loadGroups runs before this message, so the lists no longer show the deleted
                // group.
                TimeMemo.showMessage(getString(R.string.group_deleted), appContext)
            }
            deletedialog.setNegativeButton(getString(R.string.cancel), { dialog, whichButton -> cancelDialog(dialog, whichButton) })
            deletedialog.show()
        }

        /* DB削除Dialogキャンセルボタン押下処理 */
        private fun cancelDialog(dialog: DialogInterface, whichButton: Int) {
            dialog.cancel()
        }

        /* DB編集Dialog */
        private fun showRenameGroupDialog(updateId: Int, d: CharSequence) {
            // Lets the user rename the group picked in the rename list. The current label is the
            // title and the starting text.
            val editdialog = AlertDialog.Builder(appContext)
            editdialog.setTitle(d)
            editdialog.setMessage(R.string.edite_group_name)

            val et = EditText(appContext)

            et.setText(d)
            // Puts the cursor after the existing name so the user can type straight on.
            et.setSelection(et.length())

            editdialog.setView(et)
            editdialog.setPositiveButton(R.string.edit) { dialog, whichButton ->
                // グループ情報を編集
                val editDb = dbHelper.writableDatabase

                val cv = ContentValues()

                cv.put("name", et.text.toString())

                // Only the name column of the row with this id changes. loadGroups then rebuilds
                // all three group lists.
                editDb.update("groupDB", cv, "_ID=" + updateId, null)

                editDb.close()

                // リストを更新
                loadGroups()
            }

            editdialog.setNegativeButton(getString(R.string.cancel), { dialog, whichButton -> cancelRenameDialog(dialog, whichButton) })
            editdialog.show()
        }

        /* DB編集Dialogキャンセルボタン押下処理 */
        private fun cancelRenameDialog(dialog: DialogInterface, whichButton: Int) {
            dialog.cancel()
        }

        /* グループ追加Dialog */
        fun showAddGroupDialog() {
            // Inserts a new groupDB row named by the text field and then reloads the group lists.
            val adddialog = AlertDialog.Builder(appContext)
            val et = EditText(appContext)
            adddialog.setTitle(R.string.add_group_title)
            adddialog.setView(et)
            adddialog.setPositiveButton(R.string.add, { dialog, whichButton ->
                // グループ情報を追加
                val addDb: SQLiteDatabase = dbHelper.writableDatabase

                val cv = ContentValues()
                cv.put("name", et.text.toString())

                // The field is not checked, so an empty field still inserts a row with an empty
                // name.
                addDb.insert("groupDB", null, cv)

                // リスト再読み込み
                loadGroups()
            })

            adddialog.setNegativeButton(getString(R.string.cancel), { dialog, whichButton -> cancelAddDialog(dialog, whichButton) })
            adddialog.show()
        }

        /* グループ追加キャンセル */
        private fun cancelAddDialog(dialog: DialogInterface, whichButton: Int) {
            dialog.cancel()
        }

        /**
         * Opens when "-1" (custom period) is picked in the archive list. The numeric field takes a
         * number of days.
         */
        private fun showArchiveDialog() {
            val alert = AlertDialog.Builder(appContext)
            alert.setTitle(R.string.extension_period)
            alert.setMessage(R.string.input_days)

            val et = EditText(appContext)
            et.inputType = InputType.TYPE_CLASS_NUMBER
            alert.setView(et)

            // Only the two buttons can close the dialog.
            alert.setCancelable(false)

            alert.setPositiveButton(R.string.edit) { dialog, whichButton ->
                // OK button
                var etData = 0
                try {
                    // Empty or non-numeric input, or a number too large for Int, fails to parse
                    // and leaves the stored period as it was.
                    etData = et.text.toString().toInt()
                } catch (e: Exception) {
                    return@setPositiveButton
                }
                Log.d("et", etData.toString())

                val context = appContext
                // Custom periods use the same "archive_id" and "archive_name" keys as the fixed
                // choices. For example, typing 30 stores archive_id 30 and the extension_days
                // label formatted with 30.
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("archive_id", etData)
                editor.putString("archive_name", getString(R.string.extension_days, etData))
                editor.commit()

                // The archive list itself keeps "-1" as its value. Only this summary and the
                // "preferences" keys hold the number of days.
                archiveList.summary = getString(R.string.extension_days, etData)
            }

            // Pressing cancel closes the dialog, and the stored period stays as it was.
            alert.setNegativeButton(R.string.cancel, { dialog, i -> ignoreDialog(dialog, i) })

            alert.show()
        }

        private fun ignoreDialog(dialog: DialogInterface, i: Int) {

        }

        /**
         * The delete list offers only real groups, with no "0" entry, so every choice maps to a
         * groupDB row.
         */
        private fun updateDeleteEntries() {
            deletePreference.setEntries(groupText.toTypedArray())
            deletePreference.setEntryValues(groupIds.toTypedArray())
        }

        /**
         * Rebuilds the group id and name lists from groupDB and checks the stored "Group"
         * selection against them. It then refreshes the three preferences that depend on those
         * lists.
         */
        private fun loadGroups() {
            // set group data
            val db = dbHelper.readableDatabase
            val c = db.rawQuery("select * from groupDB", null)

            // New lists are built each time instead of clearing the old ones, so copies taken
            // earlier are not changed.
            groupIds = ArrayList<String>()
            groupText = ArrayList<String>()

            if (c != null) {
                var hasRow = c.moveToFirst()

                // The selection falls back to 0 unless a row matches the stored "Group" id. For
                // example, stored 5 with rows 3 and 4 leaves 0.
                selectedGroupId = 0

                while (hasRow) {
                    groupIds.add(c.getString(0))
                    groupText.add(c.getString(c.getColumnIndex("name")))

                    if (preferences.getInt("Group", 0) === c.getInt(0)) {
                        selectedGroupId = c.getInt(0)
                    }

                    hasRow = c.moveToNext()
                }

                c.close()
            }

            // The checked value is written back, so a deleted group's id does not stay as the
            // stored selection.
            val editor = preferences.edit()
            editor.putInt("Group", selectedGroupId)
            editor.commit()

            // These three calls read groupIds, groupText and selectedGroupId, so they must come
            // after the lists are rebuilt.
            setupGroupPreference()
            setupFilterPreference()
            updateDeleteEntries()
        }

        /**
         * Fills the group choice list with every group plus a trailing "no group" entry whose
         * value is "0".
         */
        private fun setupGroupPreference(){
            var groupIds = ArrayList<String>()
            var groupText = ArrayList<CharSequence>()

            // Copies are used, so adding the "0" entry does not put it into the rename and delete
            // lists.
            groupIds = ArrayList<String>(this.groupIds)
            groupText = ArrayList<CharSequence>(this.groupText)

            groupIds.add("0")
            // The no-group label is styled HTML. It is a Spanned, not a String, which is why
            // updateSummary is never called for value 0.
            groupText.add(Html.fromHtml("<br>" + "<strong><font color=\"#7B7B7B\">"
                    + getString(R.string.no_group)
                    + "</font><strong><br>"))

            groupList.setEntries(groupText.toTypedArray())
            groupList.setEntryValues(groupIds.toTypedArray())
            groupList.onPreferenceChangeListener = this

            // selectedGroupId is 0 or an id that loadGroups found among the rows, and both are
            // among these values.
            val index = groupList.findIndexOfValue(selectedGroupId.toString())

            if (index >= 0) {
                // The no-group choice shows an empty summary instead of its styled label.
                if (selectedGroupId == 0) {
                    groupList.setSummary("")
                } else {
                    groupList.summary = groupText.toTypedArray()[index]
                }
                groupList.setValueIndex(index)
            }
        }

        private fun onSharedPrefChanged(prefs: SharedPreferences, key: String?) {
            when (key) {
                "group" -> {
                }
            }
        }

        /**
         * The rename list uses the same real groups as the delete list, without the "0" entry.
         */
        private fun setupFilterPreference() {
            reductPreference.setEntries(groupText.toTypedArray())
            reductPreference.setEntryValues(groupIds.toTypedArray())
            reductPreference.onPreferenceChangeListener = this
        }

        /**
         * Sets the list's summary to the label that matches value and returns that label. The
         * value must be one of the entry values, and the label must be a String for the cast.
         */
        fun updateSummary(preference: ListPreference, value: String?): String {
            val idx = preference.findIndexOfValue(value)
            val entries = preference.entries
            preference.summary = entries[idx]
            return entries[idx] as String
        }

        /**
         * Fills the alarm tag multi-select from mTagDB and preselects the ids saved under
         * "alarmListIds".
         */
        fun loadAlarmTags() {
            val db = dbHelper.readableDatabase
            // The id is aliased so the row can be read by column index 0 or by the name "id".
            val c = db.rawQuery("select mTagDB._ID as id, mTag from mTagDB", null)

            val tagIds = ArrayList<String>()
            val tagNames = ArrayList<String>()
            val tagChecked = ArrayList<Boolean>()
            // The saved selection comes from Main.getStringSet. These ids are matched against tag
            // ids as strings.
            val alarmIds = Main.getStringSet(appContext, "alarmListIds")

            if (c != null) {
                var hasRow = c.moveToFirst()

                while (hasRow) {
                    tagIds.add(c.getString(0))
                    tagNames.add(c.getString(c.getColumnIndex("mTag")))

                    var checked = false
                    for (i in 0 until alarmIds.toTypedArray().size) {
                        if (alarmIds.contains(c.getString(c.getColumnIndex("id")))) {
                            checked = true
                            break
                        }
                    }
                    tagChecked.add(checked)

                    hasRow = c.moveToNext()
                }

                c.close()
            }

            dbHelper.close()

            // Trailing blank entry with id "-1"
            tagIds.add("-1")
            tagNames.add(" ")

            // The blank "-1" entry counts as selected only when the saved set contains "-1".
            if (alarmIds.contains("-1")) {
                tagChecked.add(true)
            } else {
                tagChecked.add(false)
            }

            alarmListPreference.setEntries(tagNames.toTypedArray())
            alarmListPreference.setEntryValues(tagIds.toTypedArray())
            // The saved set is applied as it is, so any saved id that matches no entry value
            // simply shows nothing checked.
            alarmListPreference.setValues(alarmIds)
        }

        /**
         * Inflates the settings, finds each preference by key, fills the lists and summaries from
         * the "preferences" file, and registers this fragment as the change listener.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            // Specify name of preference file
            preferenceManager.sharedPreferencesName = "TimeMemoPrefs"

            // Inflated after the file name is set, so the XML preferences read and write their
            // values in "TimeMemoPrefs".
            addPreferencesFromResource(R.xml.settings)

            // Register setting tag item
            val tag_settings = findPreference("tag") as Preference
            // Every lookup is cast without a null check, so each key must exist in R.xml.settings.
            archiveList = findPreference("archive") as ListPreference
            val app_version = findPreference("version") as Preference
            styleList = findPreference("style") as ListPreference
            groupList = findPreference("group") as ListPreference
            dayChangeList = findPreference("dayChangeTime") as ListPreference
            priorityList = findPreference("priority") as ListPreference
            preferenceGroup = findPreference("preferenceGroup") as PreferenceScreen
            reductPreference = findPreference("reduct") as ListPreference
            groupAdd = findPreference("add") as PreferenceScreen
            deletePreference = findPreference("delete") as ListPreference
            tagStyleList = findPreference("tagStyle") as ListPreference
            // This fills the companion field that refreshLastBackupSummary needs. The refresh near
            // the end of onCreate depends on it.
            sdCardExportPreference = findPreference("sdCardExport") as Preference
            sdCardImport = findPreference("sdCardImport") as Preference
            alarmSwitch = findPreference("alarm_switch") as SwitchPreference
            alarmListPreference = findPreference("alarm_list") as MultiSelectListPreference

            val toGooglePlay = findPreference("toGooglePlay") as Preference

            // Opens the app's store page. Returning false does not consume the click, so default
            // click handling still runs.
            toGooglePlay.setOnPreferenceClickListener{
                val uri : Uri = Uri.parse("market://details?id=jp.gr.java_conf.timeweaver")
                val googlePlayIntent : Intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(googlePlayIntent)
                false
            }

            endAlarmCheck = findPreference("endalarm_check") as CheckBoxPreference

            // Opens the tag list screen.
            tag_settings.setOnPreferenceClickListener{
                val intentTag = Intent(appContext, TagList::class.java)
                startActivity(intentTag)
                false
            }

            // Opens the add-group dialog instead of a sub-screen's own content.
            groupAdd.setOnPreferenceClickListener{
                showAddGroupDialog()
                false
            }

            // Get version information of the product and display it
            app_version.setSummary(getAppVersionName())

            // Labels and values line up by index. The value is the number of days, except "0"
            // (month) and "-1", which asks for a custom period.
            val entriesG = arrayOf<CharSequence>(getString(R.string.month),
                    getString(R.string.week),
                    getString(R.string.seven_days),
                    getString(R.string.extension_period))

            val entryValuesG = arrayOf<CharSequence>("0",
                    "1",
                    "7",
                    "-1")

            archiveList.entries = entriesG
            archiveList.entryValues = entryValuesG
            // The summary shows the label saved in "preferences", not the list's stored value, so
            // custom periods appear correctly.
            archiveList.summary = preferences.getString("archive_name", getString(R.string.month))
            archiveList.onPreferenceChangeListener = this

            val entriesN = arrayOf<CharSequence>(getString(R.string.black), getString(R.string.light))
            // "0" is the dark theme, matching the check in Preferences.onCreate.
            val entryValuesN = arrayOf<CharSequence>("0", "1")

            styleList.entries = entriesN
            styleList.entryValues = entryValuesN
            styleList.summary = preferences.getString("style_name", getString(R.string.light))
            styleList.onPreferenceChangeListener = this

            // Tag style values are "0" (decrease) and "1" (increase). onPreferenceChange stores
            // them under "tagStyle_id".
            val entriesC = arrayOf<CharSequence>(getString(R.string.decrease), getString(R.string.icrease))
            val entryValuesC = arrayOf<CharSequence>("0", "1")

            tagStyleList.entries = entriesC
            tagStyleList.entryValues = entryValuesC
            tagStyleList.summary = preferences.getString("tagStyle_name", getString(R.string.decrease))
            tagStyleList.onPreferenceChangeListener = this

            // Fills the group, rename and delete lists. The lists must exist before their
            // listeners below matter.
            loadGroups()

            reductPreference.onPreferenceChangeListener = this
            deletePreference.onPreferenceChangeListener = this

            // There are 25 labels running from -12 to +12. Index 12 is a bare "0", and every other
            // label adds the dayChangeTime suffix.
            val entriesC5 = arrayOf<CharSequence>("-12" + getString(R.string.dayChangeTime),
                    "-11" + getString(R.string.dayChangeTime),
                    "-10" + getString(R.string.dayChangeTime),
                    "-9" + getString(R.string.dayChangeTime),
                    "-8" + getString(R.string.dayChangeTime),
                    "-7" + getString(R.string.dayChangeTime),
                    "-6" + getString(R.string.dayChangeTime),
                    "-5" + getString(R.string.dayChangeTime),
                    "-4" + getString(R.string.dayChangeTime),
                    "-3" + getString(R.string.dayChangeTime),
                    "-2" + getString(R.string.dayChangeTime),
                    "-1" + getString(R.string.dayChangeTime),
                    "0",
                    "+1" + getString(R.string.dayChangeTime),
                    "+2" + getString(R.string.dayChangeTime),
                    "+3" + getString(R.string.dayChangeTime),
                    "+4" + getString(R.string.dayChangeTime),
                    "+5" + getString(R.string.dayChangeTime),
                    "+6" + getString(R.string.dayChangeTime),
                    "+7" + getString(R.string.dayChangeTime),
                    "+8" + getString(R.string.dayChangeTime),
                    "+9" + getString(R.string.dayChangeTime),
                    "+10" + getString(R.string.dayChangeTime),
                    "+11" + getString(R.string.dayChangeTime),
                    "+12" + getString(R.string.dayChangeTime))

            // Values match the labels by index but have no "+", so "+3…" maps to "3" and is stored
            // as the int 3.
            val entryValuesC5 = arrayOf<CharSequence>("-12",
                    "-11",
                    "-10",
                    "-9",
                    "-8",
                    "-7",
                    "-6",
                    "-5",
                    "-4",
                    "-3",
                    "-2",
                    "-1",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9",
                    "10",
                    "11",
                    "12")

            dayChangeList.entries = entriesC5
            dayChangeList.entryValues = entryValuesC5
            // The default summary is the changeTime text, the same text used for the 0 choice.
            dayChangeList.summary = preferences.getString("dayChangeTime_name", getString(R.string.changeTime))
            dayChangeList.onPreferenceChangeListener = this

            val entriesC6 = arrayOf<CharSequence>(getString(R.string.small), getString(R.string.large))
            // Priority values are "1" and "2", not indexes, and they are stored under "priority".
            val entryValuesC6 = arrayOf<CharSequence>("1", "2")

            priorityList.entries = entriesC6
            priorityList.entryValues = entryValuesC6
            priorityList.summary = preferences.getString("priority_name", getString(R.string.small))
            priorityList.onPreferenceChangeListener = this

            //「SDカード端末データエクスポート」
            sdCardExportPreference!!.setOnPreferenceClickListener {
                // Each click creates a BackupManager and writes the backup to the SD card.
                val backupManager = BackupManager(appContext)
                backupManager.backupToSdCard()
                false
            }

            // 「SDカードからインポート」
            sdCardImport.setOnPreferenceClickListener {
                // Each click creates a BackupManager and restores data from the SD card.
                val backupManager = BackupManager(appContext)
                backupManager.restoreFromSdCard()
                false
            }

            // Shows the current backup time as soon as the screen opens.
            refreshLastBackupSummary()

            // The switch state comes from "alarm_mode" in the "preferences" file, not from the
            // switch's own stored value.
            alarmSwitch.isChecked = preferences.getBoolean("alarm_mode", false)
            alarmSwitch.onPreferenceChangeListener = this

            // The alarm tag list and end-alarm checkbox are usable only while the alarm switch is
            // on. onPreferenceChange keeps them in step.
            alarmListPreference.setEnabled(alarmSwitch.isChecked)
            alarmListPreference.setOnPreferenceChangeListener(this)

            // Runs after alarmListPreference has been looked up above, since it fills that field.
            loadAlarmTags()

            endAlarmCheck.isChecked = preferences.getBoolean("endAlarm_mode", false)
            endAlarmCheck.setEnabled(alarmSwitch.isChecked)
            endAlarmCheck.setOnPreferenceChangeListener(this)

            (findPreference("privacy") as Preference).setOnPreferenceClickListener {
                //プライバシーポリシーを開く
                val policyIntent : Intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url)))
                // Opens the privacy policy address from resources in whatever app handles
                // ACTION_VIEW.
                startActivity(policyIntent)
                false
            }
        }

        /**
         * Handles changes for every preference registered above. Each block matches one preference
         * and mirrors the choice into the "preferences" file, or opens a group or archive dialog.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            if (preference == archiveList) {
                // The custom-period choice only opens the dialog. Nothing is stored until the user
                // confirms a number.
                if (newValue == "-1") {
                    showArchiveDialog()
                } else {
                    val value = updateSummary(preference as ListPreference, newValue as String)

                    val context = appContext
                    val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    val editor = preferences.edit()
                    // A fixed choice stores the parsed value and its label. For example, "7"
                    // stores archive_id 7 and the seven_days label.
                    editor.putInt("archive_id", newValue.toInt())
                    editor.putString("archive_name", value)
                    editor.commit()
                }
            }

            if (preference == styleList) {
                val value = updateSummary(preference as ListPreference, newValue as String)

                val context = appContext
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("style_id", newValue.toInt())
                editor.putString("style_name", value)
                editor.commit()

                // After the style is saved, Main is brought to the front with CLEAR_TOP, which
                // removes this screen above it. The STYLE_CHANGE extra goes along with it.
                val backMain = Intent(appContext, Main::class.java)
                backMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                backMain.putExtra("STYLE_CHANGE", true)

                startActivity(backMain)
            }

            if (preference == tagStyleList) {
                val value = updateSummary(preference as ListPreference, newValue as String)

                val context = appContext
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("tagStyle_id", newValue.toInt())
                editor.putString("tagStyle_name", value)
                editor.commit()
            }

            if (preference == groupList) {
                var value = newValue as String

                // The no-group value "0" blanks the summary. Other ids show the group's name.
                if (value.toInt() == 0) {
                    groupList.summary = ""
                } else {
                    updateSummary(preference as ListPreference, value)
                }

                val context = appContext
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("Group", value.toInt())
                editor.commit()
            }

            // グループ情報を編集
            if (preference == reductPreference) {
                val listpref = preference as ListPreference

                // The picked value is a groupDB id. Its label is taken from the same index to
                // title the rename dialog.
                val index = listpref.findIndexOfValue(newValue as String)
                val listid = listpref.entryValues[index] as String
                val id = listid.toInt()
                val d = listpref.entries[index]

                showRenameGroupDialog(id, d)
            }

            // グループ情報を削除
            if (preference == deletePreference) {
                val listpref = preference as ListPreference

                // The id and label are taken the same way as for rename, then passed to the delete
                // confirmation.
                val index = listpref.findIndexOfValue(newValue as String)
                val listid = listpref.entryValues[index] as String
                val id = listid.toInt()
                val d = listpref.entries[index]

                showDeleteGroupDialog(id, d)
            }

            if (preference == dayChangeList) {
                var value = newValue as String

                // The 0 entry is labelled by the changeTime text instead of the bare "0" shown in
                // the list.
                if (value.toInt() == 0) {
                    value = getString(R.string.changeTime)
                } else {
                    value = updateSummary(preference as ListPreference, value)
                }

                val context = appContext
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                // The signed offset is stored, for example -3 or 12, together with the label shown
                // in the summary.
                editor.putInt("dayChangeTime", newValue.toInt())
                editor.putString("dayChangeTime_name", value)
                editor.commit()

                // Update view
                dayChangeList.summary = value
            }

            if (preference == priorityList) {
                val value = updateSummary(preference as ListPreference, newValue as String)

                val context = appContext
                val preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putInt("priority", newValue.toInt())
                editor.putString("priority_name", value)
                editor.commit()
            }

            if (preference == alarmSwitch) {
                val editor = preferences.edit()
                editor.putBoolean("alarm_mode", newValue as Boolean)
                editor.commit()

                // Each switch toggle empties the "mesuredIds" set and clears Main.alertedIds
                // below. The dependent controls follow the new switch state.
                Main.saveSelectedTags(appContext, "mesuredIds", HashSet<String>())

                alarmListPreference.setEnabled(newValue)
                endAlarmCheck.setEnabled(newValue)

                Main.alertedIds.clear()
            }

            if (preference == alarmListPreference) {
                // The chosen tag ids replace the saved set under "alarmListIds".
                Main.saveSelectedTags(appContext, "alarmListIds", newValue as MutableSet<String>)
            }

            if (preference == endAlarmCheck) {
                val editor = preferences.edit()
                editor.putBoolean("endAlarm_mode", newValue as Boolean)
                editor.commit()
            }

            // Returning true accepts every change, so each preference also saves the new value
            // into "TimeMemoPrefs".
            return true
        }

        override fun onStart() {
            super.onStart()
        }

        /**
         * The listener is unregistered here and registered again in onResume, so it only receives
         * changes while the screen is in the foreground.
         */
        override fun onPause() {
            super.onPause()

            preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(
                    preferenceChangeListener)
        }

        /**
         * The listener watches the screen's store, which is "TimeMemoPrefs", not the "preferences"
         * file.
         */
        override fun onResume() {
            super.onResume()

            preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(
                    preferenceChangeListener)
        }

        /**
         * The listener is held in a field because SharedPreferences keeps only weak references to
         * its listeners. A listener held nowhere else could be garbage-collected.
         */
        private val preferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
            override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
                onSharedPrefChanged(prefs, key)
            }
        }

        override fun onOptionsItemSelected(item: MenuItem): Boolean {
            val id = item.itemId

            // The home button goes back to the existing Main with CLEAR_TOP instead of just
            // finishing this activity.
            if (id == android.R.id.home) {
                val back = Intent(appContext, Main::class.java)
                back.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(back)
                return true
            }

            return super.onOptionsItemSelected(item)
        }

        /**
         * Returns the installed version name for the version summary.
         */
        fun getAppVersionName(): String {
            val context = appContext
            val packageManager = context.packageManager
            var versionName = ""

            // If the package cannot be found, the stack trace is printed and the blank initial
            // value is returned.
            try {
                versionName = packageManager.getPackageInfo(context.packageName, PackageManager.GET_ACTIVITIES).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            return versionName
        }
    }
}
