/*
 * Copies the app's SQLite database file to and from a fixed folder on external storage, asking the
 * user first through dialogs. backupToSdCard and restoreFromSdCard check that storage is mounted,
 * then pass source and target paths to showConfirmDialog, which may hand off to
 * showCheckboxDialog; both end in copyFile when the user agrees. copyFile does the channel copy,
 * reports the result in an alert and counts successful copies under the backupTimes and loadTimes
 * preference keys. Those counters in turn decide which dialog later copies show.
 */
package app.memo.ui

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.Environment
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import jp.gr.java_conf.timeweaver.Preferences
import jp.gr.java_conf.timeweaver.R

class BackupManager(private val mContext: Context) {
    private val timeMemos: DatabaseHelper = DatabaseHelper(mContext)
    private val db: SQLiteDatabase = timeMemos.readableDatabase
    private val prefs: SharedPreferences = mContext.getSharedPreferences("preferences", Context.MODE_PRIVATE)
    /**
     * Folder under the external storage root; the database copy inside it is always named
     * timeWeaver.db.
     */
    private val sdDir: File = File(Environment.getExternalStorageDirectory().path + "/timeWeaver.data")
    /**
     * Set only by restoreFromSdCard and never cleared, so after a restore has started every later
     * copy through this instance also cancels notifications.
     */
    private var cancelNotifications: Boolean = false

    private fun copyFile(imput: String, output: String) {
        var fileInput: FileInputStream? = null
        var fileOutput: FileOutputStream? = null
        try {
            fileInput = FileInputStream(imput)
            val inChannel = fileInput.channel
            fileOutput = FileOutputStream(output)
            val outChannel = fileOutput.channel
            // Copies the whole file in one call, from position 0 up to the source size; the target
            // was truncated when its stream was opened.
            inChannel.transferTo(0, inChannel.size(), outChannel)

            fileInput.close()
            fileOutput.close()

            inChannel.close()
            outChannel.close()

            Preferences.showAlertDialog(mContext, "", mContext.getString(R.string.copy_success))

            // The source decides the counter: copying out of the live database path counts as a
            // backup, any other source as a restore.
            if (imput == db.path) {
                saveCount("backupTimes", prefs.getInt("backupTimes", 0) + 1)
            } else {
                saveCount("loadTimes", prefs.getInt("loadTimes", 0) + 1)
            }

            if (cancelNotifications) {
                val notificationManager = mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
            }

            Preferences.needsSummaryRefresh = true
        } catch (e: FileNotFoundException) {
            Preferences.showAlertDialog(
                mContext,
                mContext.getString(R.string.error),
                mContext.getString(R.string.backup_no_file)
            )
        } catch (e: IOException) {
            Preferences.showAlertDialog(
                mContext,
                mContext.getString(R.string.error),
                mContext.getString(R.string.copy_failure)
            )
        } finally {
            // Closing again after a successful copy does nothing.
            fileInput?.close()
            fileOutput?.close()
        }
    }

    private fun saveCount(key: String, count: Int) {
        val prefEditor = prefs.edit()
        prefEditor.putInt(key, count)
        prefEditor.commit()
    }

    /**
     * Shows the first yes/no prompt; on yes it compares file ages so that copying an older file
     * over a newer one needs a second confirmation.
     */
    private fun showConfirmDialog(
        title: String,
        message: String,
        imput: String,
        output: String,
        icon: Int
    ) {
        val alert = AlertDialog.Builder(mContext)
        alert.setTitle(title)
        alert.setIcon(icon)
        alert.setMessage(message)
        alert.setPositiveButton(
            R.string.confirm_copy_ok
        ) { _, _ ->
            val inputF = File(imput)
            val outputF = File(output)

            // File.lastModified returns 0 for a missing file, so a missing target never leads to
            // the warning. Example: source at 1000 and target at 2000 gives 1000 < 2000, the
            // warning path.
            if (inputF.lastModified() < outputF.lastModified()) {
                // With no backup counted yet, the older source is copied without the extra
                // warning.
                if (prefs.getInt("backupTimes", 0) == 0) {
                    copyFile(imput, output)
                } else {
                    showCheckboxDialog(
                        title,
                        mContext.getString(R.string.backup_overwrite_warning) +
                            System.getProperty("line.separator") +
                            System.getProperty("line.separator") +
                            mContext.getString(R.string.ask_continue),
                        imput,
                        output
                    )
                }
            } else {
                copyFile(imput, output)
            }
        }

        alert.setNegativeButton(
            R.string.confirm_copy_cancel
        ) { dialog, _ -> dialog.cancel() }
        alert.show()
    }

    /**
     * The title parameter is only passed on to repeated calls; the dialog itself shows
     * R.string.confirm.
     */
    private fun showCheckboxDialog(
        title: String,
        message: String,
        imput: String,
        output: String
    ) {
        val alert = AlertDialog.Builder(mContext)
        alert.setTitle(R.string.confirm)
        alert.setIcon(android.R.drawable.ic_dialog_alert)
        alert.setMessage(message)

        val checkBox = CheckBox(mContext)
        checkBox.isChecked = false

        val container = LinearLayout(mContext)
        container.orientation = LinearLayout.HORIZONTAL

        container.addView(checkBox, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        val description = TextView(mContext)
        description.text = mContext.getText(R.string.not_ask).toString() + System.getProperty("line.separator")
        description.typeface = Typeface.DEFAULT_BOLD
        // Bottom padding of about one line, taken from the text size in pixels.
        description.setPadding(0, 0, 0, description.textSize.toInt())

        container.addView(description, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        alert.setView(container)

        // Yes copies only when the box is ticked; otherwise the same dialog opens again, so the
        // user must tick it or cancel.
        alert.setPositiveButton(
            R.string.confirm_copy_ok
        ) { _, _ ->
            if (checkBox.isChecked) {
                copyFile(imput, output)
            } else {
                showCheckboxDialog(title, message, imput, output)
            }
        }
        alert.setNegativeButton(
            R.string.confirm_copy_cancel
        ) { dialog, _ -> dialog.cancel() }
        alert.show()
    }

    /**
     * Restores only when storage is mounted and the backup folder exists; mounted storage without
     * the folder shows no message.
     */
    fun restoreFromSdCard() {
        val status = Environment.getExternalStorageState()

        if (status == Environment.MEDIA_MOUNTED) {
            if (sdDir.exists()) {
                // Set before the dialog so that copyFile, run later from a button, sees it.
                cancelNotifications = true
                showConfirmDialog(
                    mContext.getString(R.string.copy_from_sdcard),
                    mContext.getString(R.string.message_from_sdcard),
                    sdDir.path + "/timeWeaver.db",
                    db.path,
                    android.R.drawable.ic_menu_upload
                )
            }
        } else {
            Preferences.showAlertDialog(
                mContext,
                mContext.getString(R.string.error),
                mContext.getString(R.string.errorSdCard)
            )
        }
        timeMemos.close()
    }

    /**
     * Age of the backup file in milliseconds; 0 when the file does not exist, since
     * File.lastModified returns 0, and also when the call throws.
     */
    val dbLastModified: Long
        get() {
            return try {
                File(sdDir.path + "/timeWeaver.db").lastModified()
            } catch (e: Exception) {
                0
            }
        }

    /**
     * On mounted storage: an existing folder with any counted copy asks through showConfirmDialog,
     * an existing folder with no counted copy goes straight to the checkbox dialog with a
     * first-backup message, and a missing folder is created and copied into without asking.
     */
    fun backupToSdCard() {
        val status = Environment.getExternalStorageState()

        if (status == Environment.MEDIA_MOUNTED) {
            if (sdDir.exists()) {
                if (prefs.getInt("backupTimes", 0) != 0 ||
                    prefs.getInt("loadTimes", 0) != 0
                ) {

                    showConfirmDialog(
                        mContext.getString(R.string.copy_to_sdcard),
                        mContext.getString(R.string.message_to_sdcard),
                        db.path,
                        sdDir.path + "/timeWeaver.db",
                        android.R.drawable.ic_menu_save
                    )
                } else {
                    val message = mContext.getString(R.string.dev_backup_first) +
                        System.getProperty("line.separator") +
                        mContext.getString(R.string.message_to_sdcard) +
                        System.getProperty("line.separator") +
                        System.getProperty("line.separator") +
                        mContext.getString(R.string.ask_continue)

                    showCheckboxDialog(
                        "title",
                        message,
                        db.path,
                        sdDir.path + "/timeWeaver.db"
                    )
                }
            } else {
                // mkdir creates only the last folder and returns false on failure, in which case
                // nothing is copied or shown.
                if (sdDir.mkdir()) {
                    copyFile(db.path, sdDir.path + "/timeWeaver.db")
                }
            }
        } else {
            Preferences.showAlertDialog(
                mContext,
                mContext.getString(R.string.error),
                mContext.getString(R.string.errorSdCard)
            )
        }

        timeMemos.close()
    }

    companion object
}
