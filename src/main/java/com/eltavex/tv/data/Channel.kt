/*
 * Describes one channel: stream, logo, category and archive depth; catch-up exists only above zero
 * days.
 */
package com.eltavex.tv.data

data class Channel(
    val id: String,
    val rawName: String,
    val name: String,
    val number: Int,
    val logo: String?,
    val streamUrl: String,
    val category: Category,
    val catchupDays: Int,    // 0 = архив недоступен
    val catchupType: String?
) {
    val hasCatchup: Boolean get() = catchupDays > 0
}
