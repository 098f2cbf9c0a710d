package com.lanreren.goldclock.business.model

/**
 * Bilingual catalog text (category/role names) in Hebrew and English; [text] picks the variant
 * for the current language.
 */
data class CatalogText(val he: String, val en: String) {
    /**
     * Hebrew is the default whenever English is not selected.
     */
    fun text(isEnglish: Boolean): String = if (isEnglish) en else he
}
