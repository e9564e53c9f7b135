/*
 * Holds one programme listing and checks its times against a given now.
 */
package com.eltavex.tv.data

data class Programme(
    val channelId: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val desc: String?,
) {
    fun isLive(now: Long) = now in start until stop
    fun isPast(now: Long) = now >= stop
    fun progress(now: Long): Float {
        // A zero or negative length gives 0 instead of dividing by zero.
        if (stop <= start) return 0f
        return ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
    }
}
