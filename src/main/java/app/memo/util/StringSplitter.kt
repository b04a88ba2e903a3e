package app.memo.util

/** CalendarAdapter splits and trims date text with split(s, 0) and replace(s, ""): Regex's API. */
typealias StringSplitter = Regex
