package com.dalrono.signal.map

/** The heading to draw and where it came from; [deg] null means no heading (north up). */
data class HeadingPick(val deg: Float?, val source: HeadingSource)

/**
 * Picks the Ahead view's heading: the GPS course while moving on a live, fresh fix, else the
 * compass arrow, else the last GPS course for a short while, else none.
 */
class HeadingSelector(private val holdMs: Long = 10_000L, private val clock: () -> Long = System::currentTimeMillis) {
    private var lastCourse: Float? = null
    private var lastCourseAt = 0L

    fun select(fix: Fix?, live: Boolean, ageMs: Long?, compassDeg: Float?): HeadingPick {
        val course = fix?.takeIf { live && (ageMs ?: Long.MAX_VALUE) <= AheadPolicy.COURSE_MAX_AGE_MS }?.let { courseOf(it) }
        if (course != null) {
            lastCourse = course; lastCourseAt = clock()
            return HeadingPick(course, HeadingSource.GPS_COURSE)
        }
        if (compassDeg != null) return HeadingPick(compassDeg, HeadingSource.COMPASS)
        val held = lastCourse
        if (held != null && clock() - lastCourseAt <= holdMs) return HeadingPick(held, HeadingSource.HELD)
        return HeadingPick(null, HeadingSource.NONE)
    }
}
