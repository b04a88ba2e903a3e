/*
 * Turns the finished records in timeMemoDB that overlap timeMin to timeMax into "yyyy-MM-dd" day
 * strings, one for each day a record counts on. A day begins startTimeOfDay hours after midnight,
 * or before midnight when the value is negative. A record under one day yields a single date,
 * taken from its stop time in mode 1 and from its start time in mode 2. A longer record yields
 * every date from its start to its stop, clamped to the queried range. All results collect in the
 * shared dates list, which each call clears and returns.
 */
package app.memo.ui

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Calendar

object TimeMemoQuery {
    /**
     * Every call clears and returns this same list object, so an earlier result changes on the
     * next query. The same date appears more than once when several records fall on it.
     */
    var dates = ArrayList<String>()
        private set

    fun queryDates(context: Context?, option: String, timeMin: Long, timeMax: Long, groups:String, startTimeOfDay: Int, mode: Int):ArrayList<String> {
        dates.clear()
        val dbHelper: SQLiteOpenHelper = DatabaseHelper(context)
        val db: SQLiteDatabase = dbHelper.readableDatabase

        // option and groups are pasted into the SQL text as given. option sits between filters, so
        // it must begin with its own "and". The overlap test keeps records with startTime <
        // timeMax and stopTime > timeMin.
        var sql = "select * from timeMemoDB where stopTime is not null ${option} and startTime<${timeMax} and ${timeMin}<stopTime "
        // Records shorter than 86400000 ms (one day) are dropped if they straddle timeMax in mode
        // 1, or timeMin in any other mode.
        sql += if(mode == 1)
            "and not (startTime<${timeMax} and ${timeMax}<stopTime and stopTime-startTime<86400000) "
        else
            "and not (startTime<${timeMin} and ${timeMin}<stopTime and stopTime-startTime<86400000) "
        sql += groups

        var cursor: Cursor? = null
        // A failing query is ignored: cursor stays null and the method returns the cleared, empty
        // list.
        try {
            cursor = db.rawQuery(sql, null)
        }catch (e:Exception){}

        if(cursor != null) {
            cursor.moveToFirst()
            val dataNum = cursor.count
            val dateStrings = arrayOfNulls<String>(dataNum)

            val calendar = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd")

            // fromTime and toTime are the range ends moved back by startTimeOfDay hours. toTime
            // goes back one more day, to the last day inside the range.
            calendar.timeInMillis = timeMin
            calendar.add(Calendar.HOUR_OF_DAY, startTimeOfDay * -1)
            val fromTime = calendar.timeInMillis
            calendar.timeInMillis = timeMax
            calendar.add(Calendar.HOUR_OF_DAY, startTimeOfDay * -1)
            calendar.add(Calendar.DATE, -1)
            val toTime = calendar.timeInMillis

            for (i in 0 until dataNum) {
                dateStrings[i] = cursor.getString(cursor.getColumnIndex("Tag"))

                calendar.timeInMillis = cursor.getLong(cursor.getColumnIndex("stopTime"))

                var startTime:Long
                var stopTime:Long

                // A stopTime past timeMax becomes timeMax, with calendar set a day earlier, and
                // one before fromTime becomes fromTime. Otherwise calendar goes to the day
                // boundary on the stop's day: midnight plus startTimeOfDay hours, or plus
                // startTimeOfDay + 24 when negative, so -2 gives 22:00.
                if (timeMax < cursor.getLong(cursor.getColumnIndex("stopTime"))){
                    calendar.timeInMillis = timeMax
                    calendar.add(Calendar.DATE, -1)
                    stopTime = timeMax
                }else if (cursor.getLong(cursor.getColumnIndex("stopTime")) < fromTime){
                    calendar.timeInMillis = fromTime
                    stopTime = fromTime
                }else {
                    stopTime = cursor.getLong(cursor.getColumnIndex("stopTime"))
                    calendar.timeInMillis = stopTime
                    calendar[Calendar.HOUR_OF_DAY] = 0
                    calendar[Calendar.MINUTE] = 0
                    calendar[Calendar.SECOND] = 0
                    calendar[Calendar.MILLISECOND] = 0

                    if (startTimeOfDay < 0)
                        calendar.add(Calendar.HOUR_OF_DAY, startTimeOfDay + 24)
                    else calendar.add(Calendar.HOUR_OF_DAY, startTimeOfDay)
                }

                // startTime is clamped to timeMin, while the checks below still read the raw
                // column values.
                startTime = if (cursor.getLong(cursor.getColumnIndex("startTime")) < timeMin)
                    timeMin
                else
                    cursor.getLong(cursor.getColumnIndex("startTime"))

                when {
                    // records shorter than one day yield a single date
                    cursor.getLong(cursor.getColumnIndex("stopTime")) - cursor.getLong(cursor.getColumnIndex("startTime")) < 86400000 -> {
                        // Mode 1 dates a record by its stop time. With offset 4, a stop at 02:00
                        // on the 10th comes before that day's 04:00 boundary, so it counts as the
                        // 9th. With offset -2, a stop at 23:00 on the 10th comes after the 22:00
                        // boundary and counts as the 11th.
                        when (mode) {
                            1 -> {
                                if (startTimeOfDay < 0 && calendar.timeInMillis < stopTime)
                                    calendar.add(Calendar.DATE, 1)
                                if (startTimeOfDay >= 0 && stopTime < calendar.timeInMillis)
                                    calendar.add(Calendar.DATE, -1)
                            }
                            2 -> {
                                // Mode 2 dates a record by its start time. With a negative offset,
                                // calendar steps back a day when the start's date differs from the
                                // boundary's date, then forward again if the boundary is still
                                // before the start. With a zero or positive offset, a start before
                                // the boundary steps back a day.
                                if (startTimeOfDay < 0) {
                                    val minDateString = dateFormat.format(startTime)
                                    val calendarDateString = dateFormat.format(calendar.time)

                                    if (minDateString.compareTo(calendarDateString) != 0)
                                        calendar.add(Calendar.DATE, -1)

                                    if (calendar.timeInMillis < startTime)
                                        calendar.add(Calendar.DATE, 1)
                                }

                                if (startTimeOfDay >= 0 && startTime < calendar.timeInMillis)
                                    calendar.add(Calendar.DATE, -1)
                            }
                        }

                        dates.add(dateFormat.format(calendar.time))
                    }
                    else -> {
                        // The end date is set from the raw stopTime, using the same
                        // before-or-after-boundary rule as mode 1.
                        if (startTimeOfDay >= 0 && cursor.getLong(cursor.getColumnIndex("stopTime")) < calendar.timeInMillis)
                            calendar.add(Calendar.DATE, -1)
                        if (startTimeOfDay < 0 && calendar.timeInMillis < cursor.getLong(cursor.getColumnIndex("stopTime")))
                            calendar.add(Calendar.DATE, 1)

                        val toDateString = dateFormat.format(calendar.time)

                        calendar.timeInMillis = startTime

                        // calendarTime holds the boundary of the clamped start's day. The raw
                        // startTime is compared with it to step calendar a day back or forward.
                        val calendarTime = calendar.clone() as Calendar
                        calendarTime[Calendar.HOUR_OF_DAY] = 0
                        calendarTime[Calendar.MINUTE] = 0
                        calendarTime[Calendar.SECOND] = 0
                        calendarTime[Calendar.MILLISECOND] = 0

                        if (startTimeOfDay < 0)
                            calendarTime.add(Calendar.HOUR_OF_DAY, startTimeOfDay + 24)
                        else calendarTime.add(Calendar.HOUR_OF_DAY, startTimeOfDay)

                        if (startTimeOfDay < 0 && calendarTime.timeInMillis < cursor.getLong(cursor.getColumnIndex("startTime")))
                            calendar.add(Calendar.DATE, 1)
                        if (startTimeOfDay >= 0 && cursor.getLong(cursor.getColumnIndex("startTime")) < calendarTime.timeInMillis)
                            calendar.add(Calendar.DATE, -1)

                        val fromDateString = dateFormat.format(fromTime)
                        val fromCalendarString = dateFormat.format(calendar.time)

                        // The start date is clamped to the days of fromTime and toTime. Strings in
                        // "yyyy-MM-dd" form sort in date order, so compareTo acts as a date
                        // comparison.
                        if (fromDateString.compareTo(fromCalendarString) > 0) {
                            calendar.timeInMillis = fromTime
                        }

                        val toDateString2 = dateFormat.format(toTime)
                        val toCalendarString = dateFormat.format(calendar.time)

                        if (toDateString2.compareTo(toCalendarString) < 0) {
                            calendar.timeInMillis = toTime
                        }

                        var calendarDateString: String
                        // Adds every date from the start date through toDateString, and adds at
                        // least one even when the start is already past the end. For example, with
                        // offset 0, a record from 15:00 on the 10th to 09:00 on the 12th yields
                        // the 10th, 11th and 12th.
                        do {
                            dates.add(dateFormat.format(calendar.time))

                            calendar.add(Calendar.DATE, 1)

                            calendarDateString = dateFormat.format(calendar.time)
                        } while (calendarDateString.compareTo(toDateString) <= 0)
                    }
                }

                cursor.moveToNext()
            }
            cursor.close()
        }
        // The helper is closed on every path, including after a failed query.
        dbHelper.close()
        return dates
    }
}
