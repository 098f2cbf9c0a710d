/*
 * Holds the fixed, bilingual text of the app's guides: two short tours of GuideStep items, one for
 * a worker and one for a manager, each with a closing line, and two longer books of GuideEntry
 * pages, each with a Material icon, a title and lines of text. Nothing here picks a role or a
 * language, so a caller reads the He or En field it needs. Every list is read-only and is built
 * once, when the object is first used. In every entry shown, linesHe and linesEn hold two lines
 * each, but no code enforces that they match.
 */
package com.lanreren.goldclock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BackHand
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Work

/**
 * Steps and pages of the in-app guides, per role, in Hebrew and English.
 */
object Guides {

    /**
     * Worker tour, shown in list order. Only the final step sets isLast, so a step added after it
     * must take the flag over, or the tour has no marked end (or two). The first step has no
     * highlight. The highlight values are plain
     * strings, and nothing in this file checks that they name a real target, so renaming one here
     * needs a matching change wherever that key is looked up.
     */
    val welcome = listOf(
        GuideStep(
            emoji = "💸", titleHe = "שעון הכסף", titleEn = "Money Clock",
            bodyHe = "רואים כמה כסף נכנס — בזמן אמת, בזמן שאתם עובדים.",
            bodyEn = "Watch the money come in — live, while you work."
        ),
        GuideStep(
            emoji = "▶️", titleHe = "לוחצים פעם אחת", titleEn = "One tap to start",
            bodyHe = "הכפתור הזה מתחיל את המשמרת, והמונה מתחיל לרוץ. פעם נוספת — וסיימתם.",
            bodyEn = "This starts the shift and the counter runs. Tap again when you're done.",
            highlight = "startButton"
        ),
        GuideStep(
            emoji = "📚", titleHe = "הכול נשמר", titleEn = "Everything is saved",
            bodyHe = "כל משמרת נכנסת להיסטוריה עם השעות והסכום — ואפשר לייצא דוח מסודר.",
            bodyEn = "Every shift goes into your history with the hours and the amount — and exports as a tidy report.",
            highlight = "historyButton"
        ),
        GuideStep(
            emoji = "💼", titleHe = "יותר מעבודה אחת?", titleEn = "More than one job?",
            bodyHe = "אפשר פרופיל לכל מקום עבודה, עם שכר ומטבע משלו.",
            bodyEn = "Keep a profile per workplace, each with its own wage and currency.",
            highlight = "profilesButton",
            isLast = true
        ),
    )

    /** Closing line of the worker tour. */
    const val welcomeClosingHe = "המדריך המלא תמיד בהגדרות ✨"
    /**
     * English twin of welcomeClosingHe. A caller chooses between the two by language, so a change
     * to one needs the same change in the other. As a const val, this is a compile-time String
     * that Kotlin copies into each place that reads it. The text sends the reader to Settings, as
     * the Bolt and Brush pages of book also do, so if the Settings screen is renamed, all three
     * need updating.
     */
    const val welcomeClosingEn = "The full guide is always in Settings ✨"

    /** Closing line of the manager tour. */
    const val managerClosingHe = "המדריך למנהל נמצא במסך 'עוד' ✨"
    /**
     * English twin of managerClosingHe. It names the 'More' screen as plain quoted text, and
     * nothing links it to that screen's real label. If the screen is renamed, this line and its
     * Hebrew twin still show the old name until both are edited by hand.
     */
    const val managerClosingEn = "The manager's guide lives under 'More' ✨"

    /**
     * Manager tour, shown in list order like welcome. As there, isLast sits only on the final step
     * and must move if a step is appended. No step here sets highlight, so these steps
     * point at no control on screen.
     */
    val manager = listOf(
        GuideStep(
            emoji = "🎉", titleHe = "העסק שלך פתוח", titleEn = "Your business is open",
            bodyHe = "מכאן רואים מי עובד היום, מה עוד חסר, ומי מחכה לתשובה ממך.",
            bodyEn = "From here you see who is working today, what is still missing, and who is waiting on you."
        ),
        GuideStep(
            emoji = "🔑", titleHe = "מזמינים את הצוות", titleEn = "Invite the team",
            bodyHe = "יש לך קוד הצטרפות. כל מי שנכנס איתו מחכה לאישור שלך — אף אחד לא נכנס לבד.",
            bodyEn = "You have a join code. Anyone who uses it waits for your approval — nobody just walks in."
        ),
        GuideStep(
            emoji = "🗓️", titleHe = "בונים את השבוע", titleEn = "Build the week",
            bodyHe = "מוסיפים משמרת, ואומרים כמה אנשים צריך ובאיזה תפקיד. אפשר גם להעתיק שבוע קודם.",
            bodyEn = "Add a shift and say how many people you need, and in which role. You can copy last week, too."
        ),
        GuideStep(
            emoji = "📣", titleHe = "הדבר הכי חשוב: פרסום", titleEn = "The one thing to remember: publish",
            bodyHe = "עד שלא מפרסמים את השבוע — אף עובד לא רואה אותו. ברגע שמפרסמים, כולם מקבלים התראה.",
            bodyEn = "Until you publish the week, nobody on the team can see it. The moment you do, everyone is notified."
        ),
        GuideStep(
            emoji = "✅", titleHe = "והשאר מגיע אליך", titleEn = "The rest comes to you",
            bodyHe = "הרשמות, בקשות והחלפות מחכות לאישור, והשעות והשכר מסתכמים לבד.",
            bodyEn = "Sign-ups, requests and swaps wait for your approval, and the hours and pay add up by themselves.",
            isLast = true
        ),
    )

    /** The complete manager guide. */
    val managerBook = listOf(
        GuideEntry(
            icon = Icons.Filled.PersonAdd,
            titleHe = "הצוות", titleEn = "The team",
            linesHe = listOf(
                "קוד ההצטרפות מתחדש מתי שתרצה, והישן מפסיק לעבוד.",
                "לכל אדם אפשר לקבוע תפקיד ושכר לשעה — השכר נראה רק לך."
            ),
            linesEn = listOf(
                "Regenerate the join code whenever you like; the old one stops working.",
                "Each person can have a role and an hourly wage — the wage is visible only to you."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.CalendarMonth,
            titleHe = "הסידור", titleEn = "The schedule",
            linesHe = listOf(
                "משמרת נשארת טיוטה עד הפרסום, וטיוטה רואה רק מנהל.",
                "אפשר לשמור משמרות קבועות כתבנית ולפרוס אותן על שבוע שלם."
            ),
            linesEn = listOf(
                "A shift stays a draft until you publish, and only a manager sees drafts.",
                "Save the shifts that repeat as a template and lay them over a whole week."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.BackHand,
            titleHe = "מי נרשם למשמרת", titleEn = "Who takes a shift",
            linesHe = listOf(
                "אפשר לתת לצוות להירשם לבד, או לשבץ בעצמך.",
                "האפליקציה חוסמת חפיפות, יותר מדי שעות ומנוחה קצרה מדי — לפי מה שהגדרת."
            ),
            linesEn = listOf(
                "Let the team sign up themselves, or assign people yourself.",
                "The app blocks overlaps, too many hours and too little rest — by the rules you set."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.SwapHoriz,
            titleHe = "בקשות והחלפות", titleEn = "Requests and swaps",
            linesHe = listOf(
                "עובד שלא יכול מציע החלפה, ואתה מאשר או דוחה.",
                "משמרת שמוחזרת נפתחת שוב לכולם — והם מקבלים על זה התראה."
            ),
            linesEn = listOf(
                "Someone who can't make it offers a swap, and you approve or decline.",
                "A shift given back opens to everyone again — and they're notified."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Payments,
            titleHe = "שעות ושכר", titleEn = "Hours and pay",
            linesHe = listOf(
                "העובדים מדווחים כניסה ויציאה, ואתה רואה את הסיכום לפי חודש.",
                "שעה שנערכה מסומנת ככזו, ואי אפשר למחוק דיווח — רק לתקן."
            ),
            linesEn = listOf(
                "The team clocks in and out, and you get the monthly summary.",
                "An edited hour is marked as edited, and a record can't be deleted — only corrected."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Shield,
            titleHe = "שום דבר לא הולך לאיבוד", titleEn = "Nothing gets lost",
            linesHe = listOf(
                "כל טלפון מחזיק עותק, והשרת שומר גיבוי — גם בלי אינטרנט הכול נשמר ונשלח אחר כך.",
                "משמרת שנמחקה ניתנת לשחזור."
            ),
            linesEn = listOf(
                "Every phone keeps a copy and the server keeps a backup — offline, it's saved and sent later.",
                "A deleted shift can be restored."
            )
        ),
    )

    /** Every page of the complete guide. */
    val book = listOf(
        GuideEntry(
            icon = Icons.Filled.PlayCircle,
            titleHe = "המשמרת", titleEn = "The shift",
            linesHe = listOf(
                "כפתור אחד מתחיל ומסיים. באמצע אפשר להשהות ולחזור.",
                "לחיצה ארוכה על הסכום פותחת פירוט: כמה נכנס לשנייה, לדקה ולשעה."
            ),
            linesEn = listOf(
                "One button starts and finishes it. In between you can pause and come back.",
                "Hold the amount for a breakdown: what you earn per second, per minute and per hour."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.History,
            titleHe = "ההיסטוריה", titleEn = "History",
            linesHe = listOf(
                "כל המשמרות שנשמרו, לפי יום. אפשר לתקן שעות, למחוק, ולייצא PDF.",
                "החלקה ימינה מהמסך פותחת אותה בלי ללחוץ."
            ),
            linesEn = listOf(
                "Every saved shift, by day. Fix the hours, delete, or export a PDF.",
                "Swiping right from the screen opens it without tapping."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Work,
            titleHe = "פרופילי עבודה", titleEn = "Work profiles",
            linesHe = listOf(
                "מקום עבודה = פרופיל: שם, שכר לשעה ומטבע.",
                "מחליפים פרופיל לפני שמתחילים משמרת, והכול נספר לחשבון הנכון."
            ),
            linesEn = listOf(
                "A workplace is a profile: a name, an hourly wage and a currency.",
                "Switch profile before starting a shift and everything lands in the right place."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Flag,
            titleHe = "יעדים", titleEn = "Goals",
            linesHe = listOf(
                "מגדירים סכום שרוצים להגיע אליו, ורואים כמה נשאר.",
                "כשמגיעים — האפליקציה אומרת את זה."
            ),
            linesEn = listOf(
                "Set an amount you're aiming for and see how far there is to go.",
                "When you get there, the app says so."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Bolt,
            titleHe = "גם כשהאפליקציה סגורה", titleEn = "Even when the app is closed",
            linesHe = listOf(
                "ההתראה במסך הנעילה מראה את המשמרת הפעילה (מופעל בהגדרות).",
                "הווידג'ט במסך הבית מראה את הסכום החודשי."
            ),
            linesEn = listOf(
                "The lock-screen notification shows the running shift (turn it on in Settings).",
                "The home-screen widget shows this month's total."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Brush,
            titleHe = "המראה", titleEn = "The look",
            linesHe = listOf(
                "שלושה סגנונות ו-17 ערכות צבע, בהגדרות → עיצוב האפליקציה.",
                "אפשר גם תמונת רקע משלכם."
            ),
            linesEn = listOf(
                "Three styles and 17 colour sets, in Settings → App design.",
                "You can put your own picture behind it, too."
            )
        ),
        GuideEntry(
            icon = Icons.Filled.Group,
            titleHe = "עובדים במקום עם צוות?", titleEn = "Working somewhere with a team?",
            linesHe = listOf(
                "מנהל יכול לפתוח עסק, ולתת לצוות קוד הצטרפות.",
                "עובד שמצטרף רואה את הסידור, נרשם למשמרות, והשעות נספרות לו כאן."
            ),
            linesEn = listOf(
                "A manager can open a business and hand the team a join code.",
                "Whoever joins sees the schedule, signs up for shifts, and their hours are counted here."
            )
        ),
    )

}
