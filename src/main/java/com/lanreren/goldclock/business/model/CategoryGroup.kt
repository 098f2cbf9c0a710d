/*
 * Sorts business categories into four fixed groups, each with a lowercase raw key and a bilingual
 * heading.
 */
package com.lanreren.goldclock.business.model

enum class CategoryGroup(val raw: String) {
    FOOD("food"), RETAIL("retail"), SERVICES("services"), OTHER("other");

    /**
     * Exhaustive over all four constants, so a new group fails to compile until given a title.
     */
    fun title(isEnglish: Boolean): String = when (this) {
        FOOD -> if (isEnglish) "Food & drink" else "אוכל ושתייה"
        RETAIL -> if (isEnglish) "Stores" else "חנויות"
        SERVICES -> if (isEnglish) "Services" else "שירותים"
        OTHER -> if (isEnglish) "Other" else "אחר"
    }
}
