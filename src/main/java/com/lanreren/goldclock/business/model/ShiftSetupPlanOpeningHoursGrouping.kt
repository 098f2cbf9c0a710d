/*
 * Keys each OpeningHours by itself, so Grouping operations such as eachCount tally equal values;
 * each such operation reads the iterable again.
 */
package com.lanreren.goldclock.business.model

internal class ShiftSetupPlanOpeningHoursGrouping(private val iterable: Iterable<OpeningHours>) :
    Grouping<OpeningHours, OpeningHours> {
    override fun keyOf(element: OpeningHours): OpeningHours {
        return element
    }

    override fun sourceIterator(): Iterator<OpeningHours> {
        return iterable.iterator()
    }
}
