package database

/** A stored record; TimeAnalyze only keeps a field of this type. */
class Record
