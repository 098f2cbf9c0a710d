package com.lanreren.goldclock.premium

/**
 * The features behind the premium subscription, as the user thinks of them.
 */
enum class PremiumFeature {
    /** Exporting shifts as a PDF. */
    PDF_EXPORT,

    /** Background pictures. */
    BACKGROUNDS,

    /** The live pay counter on the lock screen (a live activity). */
    LIVE_ACTIVITY,

    /** The full design — every glass depth, the Pop style and the Matrix palette. */
    DESIGN;

    /** A short headline for the paywall. */
    fun title(en: Boolean): String = when (this) {
        // Each feature pairs an English and a Hebrew string; with en false the Hebrew text is
        // returned, so a new language needs a new branch in both title and detail.
        PDF_EXPORT    -> if (en) "Shift report as a PDF" else "דוח משמרות ב-PDF"
        BACKGROUNDS   -> if (en) "Background pictures" else "תמונות רקע"
        LIVE_ACTIVITY -> if (en) "Your pay on the lock screen" else "הכסף על מסך הנעילה"
        DESIGN        -> if (en) "The full design" else "העיצוב המלא"
    }

    /** One sentence on what it is. */
    fun detail(en: Boolean): String = when (this) {
        // The when is exhaustive over the enum, so adding a feature fails to compile until it gets
        // both a title and a detail here.
        PDF_EXPORT    -> if (en) "Every shift in the range you pick, with hours and pay — ready to send to your boss."
                         else "כל המשמרות בטווח שבחרת, עם שעות וסכומים — מוכן לשליחה לבוס."
        BACKGROUNDS   -> if (en) "Nine photographs, colour fields, or a picture of your own."
                         else "תשע תמונות, שדות צבע, או תמונה משלך מהגלריה."
        LIVE_ACTIVITY -> if (en) "The lock screen counts while you work, without opening the app."
                         else "מסך הנעילה סופר בזמן העבודה, בלי לפתוח את האפליקציה."
        // This sentence promises the effect on every screen, so it has to stay in step with
        // wherever DESIGN is gated.
        DESIGN        -> if (en) "Glass at any depth you like, the Pop style, and the Matrix palette — on every screen in the app."
                         else "זכוכית בכל עומק שתרצה, הסגנון פופ וערכת המטריקס — על כל מסך באפליקציה."
    }
}
