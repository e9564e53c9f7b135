/*
 * Orders channels by their number, smallest first.
 */
package com.eltavex.tv.data

class ChannelNumberComparator : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int =
        compareValues(o1.number, o2.number)
}
