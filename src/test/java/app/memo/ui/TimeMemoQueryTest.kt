/*
 * Checks TimeMemoQuery.queryDates, which lists the "yyyy-MM-dd" days that records in a range fall
 * on, and checks that the same list is kept in TimeMemoQuery.dates. Records go straight into
 * timeMemoDB with only their times and a sub tag.
 */
package app.memo.ui

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class TimeMemoQueryTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Month 2 is March, since GregorianCalendar counts months from 0.
     */
    private fun at(day: Int, hour: Int) = GregorianCalendar(2026, 2, day, hour, 0).timeInMillis

    private fun memo(start: Long, stop: Long?) {
        val db = DatabaseHelper(context).writableDatabase
        val values = ContentValues()
        values.put("startTime", start)
        values.put("stopTime", stop)
        values.put("Tag", "work")
        db.insert("timeMemoDB", null, values)
        db.close()
    }

    @Test
    fun datesOfMemosInRange_shortOnesByStopDay_longOnesEveryDay_runningOnesLeftOut() {
        // One hour on the 3rd, the 5th 20:00 to the 7th 02:00 (three days), and a running record
        // with a null stop.
        memo(at(3, 10), at(3, 11))
        memo(at(5, 20), at(7, 2))
        memo(at(9, 8), null)
        val dates = TimeMemoQuery.queryDates(context, "", at(1, 0), at(31, 0), "", 0, 1)
        assertEquals(listOf("2026-03-03", "2026-03-05", "2026-03-06", "2026-03-07"), dates)
        assertEquals(dates, TimeMemoQuery.dates)
    }

    @Test
    fun dayChangeHourMovesAnEarlyMorningMemoToThePreviousDay() {
        memo(at(4, 1), at(4, 2))
        // The sixth argument is the day change hour: with 4, a 01:00–02:00 record on the 4th
        // counts for the 3rd; with 0 it stays on the 4th.
        assertEquals(listOf("2026-03-03"), TimeMemoQuery.queryDates(context, "", at(1, 0), at(31, 0), "", 4, 1))
        assertEquals(listOf("2026-03-04"), TimeMemoQuery.queryDates(context, "", at(1, 0), at(31, 0), "", 0, 1))
    }
}
