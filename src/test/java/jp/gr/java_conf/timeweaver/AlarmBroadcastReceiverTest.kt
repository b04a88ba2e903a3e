/*
 * Calls AlarmBroadcastReceiver.onReceive directly with hand-built intents and reads the results
 * from Robolectric's shadow NotificationManager and AlarmManager. CASE_ID picks the alarm kind.
 * CASE_ID 1 carries the next starts, names, ids and colours as parallel arrays and chains one
 * alarm at a time. CASE_ID 2 is one record's start or end, in the form TimeMemo.Helper.slotAlarm
 * builds. Main.scheduleAlarms is checked for arming and cancelling the chained alarm.
 */
package jp.gr.java_conf.timeweaver

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmBroadcastReceiverTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * Read once, so the extras and the expected trigger times agree to the millisecond.
     */
    private val now = System.currentTimeMillis()

    private fun receive(intent: Intent) = AlarmBroadcastReceiver().onReceive(context, intent)

    /**
     * Same extras as TimeMemo.Helper.slotAlarm sends, but with no action and no IS_ALARM.
     */
    private fun slot(id: Int, isEnd: Boolean) = Intent(context, AlarmBroadcastReceiver::class.java)
        .putExtra("CASE_ID", 2).putExtra("ID", id).putExtra("START", now).putExtra("NAME", "Work")
        .putExtra("COLOR", "255,0,0").putExtra("IS_END", isEnd)

    @Test
    fun endNotificationPostsAndArmsTheNextAlarm() {
        // Index 0 is a minute past, index 1 an hour ahead, index 2 two hours ahead; the past entry
        // has an empty colour.
        receive(Intent(context, AlarmBroadcastReceiver::class.java)
            .putExtra("CASE_ID", 1).putExtra("START", now).putExtra("NAME", "Work").putExtra("COLOR", "255,0,0").putExtra("ID", 3)
            .putExtra("STARTS", longArrayOf(now - 60000, now + 3600000, now + 7200000))
            .putExtra("NAMES", arrayOf("past", "Next", "Later"))
            .putExtra("IDS", intArrayOf(4, 5, 6))
            .putExtra("COLORS", arrayOf("", "0,0,255", "0,255,0")))

        // The CASE_ID 1 notification goes under id 0, and the Main.CHANNEL_ID channel exists
        // afterwards.
        assertNotNull(notifications.getNotification(0))
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(Main.CHANNEL_ID))
        // The alarm already past is skipped; the next one carries the one after it.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(now + 3600000, alarm.triggerAtTime)
        val next = shadowOf(alarm.operation).savedIntent
        assertEquals(1, next.getIntExtra("CASE_ID", 0))
        assertEquals(5, next.getIntExtra("ID", 0))
        assertEquals("Next", next.getStringExtra("NAME"))
        // The arrays carried on lose both the skipped entry and the one just armed, so only the
        // two-hour entry is left.
        assertArrayEquals(longArrayOf(now + 7200000), next.getLongArrayExtra("STARTS"))
        assertArrayEquals(intArrayOf(6), next.getIntArrayExtra("IDS"))
    }

    @Test
    fun noAlarmAheadCancelsTheArmedOne() {
        // One future start arms one alarm; a second call whose only start is a minute past leaves
        // none armed.
        Main.scheduleAlarms(context, longArrayOf(now + 60000), arrayOf("Work"), intArrayOf(1), arrayOf("1,2,3"))
        assertEquals(1, alarms.scheduledAlarms.size)
        Main.scheduleAlarms(context, longArrayOf(now - 60000), arrayOf("Work"), intArrayOf(1), arrayOf("1,2,3"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun slotNotificationIsOngoingUntilItsEnd() {
        // The start posts an ongoing notification under the record's id 7; the end removes it and
        // posts under id 0.
        receive(slot(7, false))
        assertTrue(notifications.getNotification(7).flags and Notification.FLAG_ONGOING_EVENT != 0)
        receive(slot(7, true))
        assertNull(notifications.getNotification(7))
        assertNotNull(notifications.getNotification(0))
    }

    @Test
    fun withoutCaseIdNothingIsPosted() {
        // An intent with no extras at all, so CASE_ID is missing.
        receive(Intent(context, AlarmBroadcastReceiver::class.java))
        assertEquals(0, notifications.size())
    }
}
