/*
 * Turns alarm broadcasts into status-bar notifications, choosing the kind by the integer extra
 * CASE_ID. Case 1 posts a one-off notification under id 0 showing the start time, the coloured tag
 * and an end message. It then hands the STARTS, NAMES, IDS and COLORS arrays to
 * Main.scheduleAlarms. Case 2 builds either an end-of-slot notice under id 0 or an ongoing
 * notification keyed by the slot's ID, and adds sound, vibration and lights only when IS_ALARM is
 * set. In both cases, tapping opens Main with the slot ID in IDNUM.
 */
package jp.gr.java_conf.timeweaver

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import androidx.core.app.NotificationCompat
import java.text.SimpleDateFormat

class AlarmBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing CASE_ID reads as 0, which matches no branch, so the broadcast posts nothing.
        val caseNum = intent.getIntExtra("CASE_ID", 0)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notificationText = SpannableStringBuilder()
        // The "H:mm" pattern has no leading zero on the hour, so a start at 9:05 shows as "9:05"
        // and one at 21:30 as "21:30". format() accepts the Long extras as epoch milliseconds.
        val sdf = SimpleDateFormat("H:mm")

        when (caseNum) {
            1 -> {
                Log.d("", "1111111111111111111111111111")
                // This produces a prefix such as "[9:05~  ] ", with the end time left blank.
                notificationText.append(
                    "[" + sdf.format(intent.getLongExtra("START", 0)) + "~  ] "
                )

                val tagName = intent.getStringExtra("NAME")
                val tagSpan = tagName?.let {
                    // The tag label is built from NAME and coloured from the COLOR extra through
                    // parseColor. The same call appears in case 2 and in the ongoing
                    // notification's accent colour.
                    TimeMemo.timeMemoHelper.buildTagSpan(
                        it,
                        TimeMemo.timeMemoHelper.parseColor(intent.getStringExtra("COLOR"), 204),
                        true
                    )
                }
                notificationText.append(
                    tagSpan
                )
                notificationText.append(" \n")

                notificationText.append(
                    context.getString(R.string.notification_timemeasurementmode_end)
                )

                val notifyIntent = Intent(context, Main::class.java)
                // IDNUM carries the slot ID into Main when the user taps the notification.
                notifyIntent.putExtra("IDNUM", intent.getIntExtra("ID", 0))

                // Request code 0 is shared with the end-of-slot notice in case 2. With
                // FLAG_UPDATE_CURRENT, whichever of these is built last overwrites the extras of
                // the earlier one.
                val pIntent = PendingIntent.getActivity(
                    context, 0, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notification =
                    NotificationCompat.Builder(
                        context, Main.CHANNEL_ID)
                        .setContentTitle(context.getString(R.string.notification_title))
                        .setContentText(notificationText)
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.ic_stat_tw_large)
                        .setAutoCancel(true)
                        .build()

                // These flags are ORed in after build(), so any defaults and flags the builder
                // already set are kept.
                notification.defaults = notification.defaults or
                        Notification.DEFAULT_ALL
                notification.flags = notification.flags or
                        Notification.FLAG_SHOW_LIGHTS
                // Id 0 is also used by the case-2 end notice, so each of these replaces whichever
                // was shown before.
                notificationManager.notify(0, notification)

                // The notification is already posted at this point. A missing array makes the !!
                // throw only after the user has seen it.
                val startTimeLongs = intent.getLongArrayExtra("STARTS")!!
                val endNames = intent.getStringArrayExtra("NAMES")!!
                val endIds = intent.getIntArrayExtra("IDS")!!
                val endColors = intent.getStringArrayExtra("COLORS")!!
                Main.scheduleAlarms(
                    context, startTimeLongs, endNames, endIds, endColors)

            }
            2 -> {
                Log.d("", "222222222222222222222222222")

                // A bullet goes before the tag, which becomes the title of the ongoing
                // notification or the first line of the end notice.
                notificationText.append("• ")
                val tagName = intent.getStringExtra("NAME")
                val tagSpan = tagName?.let {
                    TimeMemo.timeMemoHelper.buildTagSpan(
                        it,
                        TimeMemo.timeMemoHelper.parseColor(intent.getStringExtra("COLOR"), 204),
                        true
                    )
                }
                notificationText.append(
                    tagSpan
                )

                val notifyIntent = Intent(context, Main::class.java)
                notifyIntent.putExtra("IDNUM", intent.getIntExtra("ID", 0))
                // CLASSNUM 1 is set only in case 2, which lets Main tell this tap apart from a
                // case-1 tap.
                notifyIntent.putExtra("CLASSNUM", 1)

                val notification: Notification
                val notifyId: Int

                // IS_END picks the end-of-slot notice. Without it, an ongoing notification for the
                // slot is built.
                val isEnd = intent.getBooleanExtra("IS_END", false)
                if (isEnd) {
                    //タイムスロットの終時刻の時に表示するPNの設定

                    TimeMemo.timeMemoHelper.cancelNotification(context, intent.getIntExtra("ID", 0))

                    // This uses request code 0, as in case 1, so the two share one PendingIntent
                    // slot.
                    val pIntent = PendingIntent.getActivity(
                        context, 0, notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    notificationText.append("  \n")
                    notificationText.append(
                        context.getString(R.string.notification_timemeasurementmode_pending_end)
                    )

                    notification =
                        NotificationCompat.Builder(
                            context, Main.CHANNEL_ID)
                            .setContentTitle(context.getString(R.string.notification_title))
                            .setContentText(notificationText)
                            .setContentIntent(pIntent)
                            .setSmallIcon(R.drawable.ic_stat_tw_large)
                            .setAutoCancel(true)
                            .build()

                    notifyId = 0
                } else {
                    //常時表示のPNの設定

                    val pIntent = PendingIntent.getActivity(
                        context, intent.getIntExtra("ID", 0), notifyIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // The body is the capping label followed by "[  ~H:mm]", using the current
                    // time, for example "[  ~14:20]".
                    val currentTime = SpannableStringBuilder()
                    currentTime.append(
                        context.getString(R.string.notification_capping_timemeasurementmode)
                    )
                    // timeStart marks where the bracket begins, so the grey span covers only the
                    // time part and not the label.
                    val timeStart = currentTime.length
                    currentTime.append("[  ~" + sdf.format(System.currentTimeMillis()) + "]")
                    // Alpha 127 on a mid grey gives a dimmed colour. SPAN_EXCLUSIVE_EXCLUSIVE
                    // keeps text appended later from picking up the colour.
                    currentTime.setSpan(ForegroundColorSpan(Color.argb(127, 127, 127, 127)),
                        timeStart, currentTime.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    // setOngoing(true) with auto-cancel off keeps this notification until it is
                    // cancelled or reposted under the same id. setWhen shows the slot's START
                    // time, and the app title moves into the content info.
                    notification =
                        NotificationCompat.Builder(
                            context, Main.CHANNEL_ID)
                            .setContentTitle(notificationText)
                            .setContentText(currentTime)
                            .setContentIntent(pIntent)
                            .setSmallIcon(R.drawable.ic_stat_tw_large_half)
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setColor(
                                TimeMemo.timeMemoHelper.parseColor(
                                    intent.getStringExtra("COLOR"),
                                    204)
                            )
                            .setWhen(intent.getLongExtra("START", 0))
                            .setContentInfo(context.getString(R.string.notification_title))
                            .build()

                    // Keying on the slot ID gives each slot its own ongoing notification, and a
                    // repost for the same slot updates it in place. A missing ID falls to 0, the
                    // id used for the end notices.
                    notifyId = intent.getIntExtra("ID", 0)
                }

                // This applies to both branches, so an end notice or an ongoing notification is
                // silent unless IS_ALARM is true.
                if (intent.getBooleanExtra("IS_ALARM", false)) {
                    notification.defaults = notification.defaults or
                            Notification.DEFAULT_ALL
                    notification.flags = notification.flags or
                            Notification.FLAG_SHOW_LIGHTS
                }

                notificationManager.notify(notifyId, notification)


            }

        }

    }
}
