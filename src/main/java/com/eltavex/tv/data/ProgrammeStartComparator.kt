/*
 * Orders programmes by ascending start time for sorting each channel's guide.
 */
package com.eltavex.tv.data

class ProgrammeStartComparator : Comparator<Programme> {
    override fun compare(o1: Programme, o2: Programme): Int =
        compareValues(o1.start, o2.start)
}
