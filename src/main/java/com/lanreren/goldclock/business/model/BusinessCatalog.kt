/*
 * Holds a fixed role catalogue and matches free-typed names against it. Each category's role list
 * is built from small factory helpers and shared role values. Every lookup, filter and duplicate
 * check compares names only after passing both sides through normalized, so spacing, case,
 * punctuation and gender suffixes never decide a match. category and roles resolve a typed
 * category name. adaptRoles, suggestions and matchingRole then use that result or the general
 * fallback to reconcile a user's chosen role names with the catalogue.
 */
package com.lanreren.goldclock.business.model

/**
 * Built-in catalogue of business categories and their roles, named in Hebrew
 * and English. Gender suffixes are written as `/ית` `/ה`; "core" roles are the
 * ones [adaptRoles] always adds for a category.
 */
object BusinessCatalog {

    /**
     * Wraps the two names in a CatalogText; core defaults to false, so only roles that pass core =
     * true are added back by adaptRoles.
     */
    private fun newRole(he: String, en: String, core: Boolean = false) = CatalogRole(CatalogText(he, en), core)

    // --- Cross-category roles, defined once ---
    private fun courier(core: Boolean = false) = newRole("שליח/ה", "Courier", core)
    /**
     * These cross-category roles are functions rather than vals because a category may mark the
     * same role core or not; each call builds a new CatalogRole carrying that category's flag.
     */
    private fun cashier(core: Boolean = false) = newRole("קופאי/ת", "Cashier", core)
    private fun waiter(core: Boolean = false) = newRole("מלצר/ית", "Waiter", core)
    private fun cook(core: Boolean = false) = newRole("טבח/ית", "Cook", core)
    private fun line(core: Boolean = false) = newRole("עובד/ת פס", "Line worker", core)
    private fun seller(core: Boolean = false) = newRole("מוכר/ת", "Sales", core)

    /**
     * Shared values carry one fixed core flag, so every category that lists lead gets it as a core
     * role.
     */
    private val lead = newRole("אחמ״ש", "Shift Lead", core = true)
    private val prep = newRole("הכנות", "Prep")
    private val dishwasher = newRole("שוטף/ת כלים", "Dishwasher")
    private val phone = newRole("מוקדן/ית", "Phone orders")
    private val fryer = newRole("טיגון", "Fryer")
    private val host = newRole("מארח/ת", "Host")
    private val storekeeper = newRole("מחסנאי/ת", "Storekeeper")
    private val stocker = newRole("סדרן/ית", "Stocker")
    /**
     * Core wherever it is listed (salon, gym); generalRoles builds its own non-core "Reception"
     * instead of reusing this value.
     */
    private val reception = newRole("קבלה", "Reception", core = true)
    private val driver = newRole("נהג/ת", "Driver")

    /**
     * category() searches this list by the Hebrew and English names, not by the leading string
     * key, and returns the first hit, so list order breaks ties.
     */
    val categories: List<BusinessCategory> = listOf(
        // --- 🍕 מזון ---
        BusinessCategory(
            "pizza", CatalogText("פיצרייה", "Pizzeria"), "🍕", CategoryGroup.FOOD,
            listOf(lead, newRole("עובד כללי", "General worker", core = true),
                line(core = true), courier(core = true), cashier(), phone, prep,
                dishwasher, waiter())
        ),
        BusinessCategory(
            "burger", CatalogText("המבורגרייה", "Burger joint"), "🍔", CategoryGroup.FOOD,
            listOf(lead, newRole("גריל", "Grill", core = true), line(core = true),
                cashier(core = true), fryer, prep, waiter(), courier(), dishwasher)
        ),
        BusinessCategory(
            "shawarma", CatalogText("שווארמה ופלאפל", "Shawarma & falafel"), "🥙", CategoryGroup.FOOD,
            listOf(lead, newRole("עובד/ת דלפק", "Counter", core = true), line(core = true),
                fryer, cashier(), prep, courier())
        ),
        BusinessCategory(
            "sushi", CatalogText("סושי", "Sushi"), "🍣", CategoryGroup.FOOD,
            listOf(lead, newRole("סושימן/ית", "Sushi chef", core = true), line(core = true),
                waiter(), cashier(), phone, courier(), dishwasher)
        ),
        BusinessCategory(
            "restaurant", CatalogText("מסעדה", "Restaurant"), "🍽️", CategoryGroup.FOOD,
            listOf(lead, waiter(core = true), cook(core = true), line(core = true), host,
                newRole("ברמן/ית", "Bartender"), newRole("סו-שף", "Sous chef"),
                newRole("ראנר/ית", "Runner"), prep, dishwasher)
        ),
        BusinessCategory(
            "cafe", CatalogText("בית קפה", "Cafe"), "☕", CategoryGroup.FOOD,
            listOf(lead, newRole("בריסטה", "Barista", core = true), waiter(core = true),
                cashier(), cook(), prep, dishwasher)
        ),
        BusinessCategory(
            "bar", CatalogText("בר / פאב", "Bar / pub"), "🍸", CategoryGroup.FOOD,
            listOf(lead, newRole("ברמן/ית", "Bartender", core = true), waiter(core = true), host,
                newRole("סלקטור/ית", "Door"), cook(), dishwasher)
        ),
        BusinessCategory(
            "bakery", CatalogText("מאפייה", "Bakery"), "🥐", CategoryGroup.FOOD,
            listOf(lead, newRole("אופה", "Baker", core = true), seller(core = true),
                newRole("קונדיטור/ית", "Pastry chef"), cashier(),
                newRole("נהג/ת חלוקה", "Delivery driver"))
        ),
        BusinessCategory(
            "icecream", CatalogText("גלידרייה", "Ice cream shop"), "🍦", CategoryGroup.FOOD,
            listOf(lead, seller(core = true), cashier(), prep)
        ),
        BusinessCategory(
            "catering", CatalogText("קייטרינג ואירועים", "Catering & events"), "🎉", CategoryGroup.FOOD,
            listOf(lead, waiter(core = true), cook(core = true), newRole("ברמן/ית", "Bartender"),
                prep, driver, dishwasher)
        ),

        // --- 🛒 קמעונאות ---
        BusinessCategory(
            "supermarket", CatalogText("סופרמרקט", "Supermarket"), "🛒", CategoryGroup.RETAIL,
            listOf(lead, cashier(core = true), newRole("סדרן/ית", "Stocker", core = true),
                storekeeper, newRole("קצב/ית", "Butcher"),
                newRole("עובד/ת מעדנייה", "Deli"), newRole("מלקט/ת משלוחים", "Order picker"),
                courier())
        ),
        BusinessCategory(
            "shop", CatalogText("חנות", "Shop"), "🛍️", CategoryGroup.RETAIL,
            listOf(lead, seller(core = true), cashier(core = true), storekeeper, stocker)
        ),
        BusinessCategory(
            "pharmacy", CatalogText("בית מרקחת", "Pharmacy"), "💊", CategoryGroup.RETAIL,
            listOf(newRole("רוקח/ת", "Pharmacist", core = true), seller(core = true),
                cashier(), storekeeper)
        ),
        BusinessCategory(
            "gas", CatalogText("תחנת דלק", "Gas station"), "⛽", CategoryGroup.RETAIL,
            listOf(lead, newRole("מתדלק/ת", "Pump attendant", core = true), cashier(core = true),
                newRole("עובד/ת חנות", "Store clerk"))
        ),

        // --- שירותים ---
        BusinessCategory(
            "hotel", CatalogText("מלון", "Hotel"), "🏨", CategoryGroup.SERVICES,
            listOf(lead, newRole("פקיד/ת קבלה", "Front desk", core = true),
                newRole("חדרן/ית", "Housekeeping", core = true), newRole("פורטר/ית", "Porter"),
                waiter(), cook(), newRole("אחזקה", "Maintenance"),
                newRole("מאבטח/ת", "Security guard"))
        ),
        BusinessCategory(
            "salon", CatalogText("מספרה וטיפוח", "Salon"), "💇", CategoryGroup.SERVICES,
            listOf(newRole("מעצב/ת שיער", "Hair stylist", core = true), reception,
                newRole("מניקוריסט/ית", "Nail technician"), newRole("קוסמטיקאי/ת", "Beautician"))
        ),
        BusinessCategory(
            "gym", CatalogText("חדר כושר", "Gym"), "🏋️", CategoryGroup.SERVICES,
            listOf(newRole("מאמן/ת", "Trainer", core = true), reception,
                newRole("מדריך/ת חוגים", "Class instructor"), newRole("ניקיון", "Cleaning"))
        ),
        BusinessCategory(
            "callcenter", CatalogText("מוקד שירות", "Call center"), "🎧", CategoryGroup.SERVICES,
            listOf(newRole("ראש צוות", "Team lead", core = true),
                newRole("נציג/ת שירות", "Agent", core = true), newRole("תמיכה טכנית", "Tech support"),
                newRole("מכירות", "Sales"))
        ),
        BusinessCategory(
            "security", CatalogText("אבטחה", "Security"), "🛡️", CategoryGroup.SERVICES,
            listOf(lead, newRole("מאבטח/ת", "Security guard", core = true),
                newRole("סייר/ת", "Patrol"), phone)
        ),
        BusinessCategory(
            "cleaning", CatalogText("ניקיון", "Cleaning"), "🧹", CategoryGroup.SERVICES,
            listOf(newRole("ראש צוות", "Team lead", core = true),
                newRole("עובד/ת ניקיון", "Cleaner", core = true),
                newRole("מפעיל/ת מכונה", "Machine operator"))
        ),
        BusinessCategory(
            "warehouse", CatalogText("מחסן ולוגיסטיקה", "Warehouse"), "📦", CategoryGroup.SERVICES,
            listOf(lead, storekeeper, newRole("מלקט/ת", "Picker", core = true),
                newRole("נהג/ת מלגזה", "Forklift driver"), driver)
        ),
        BusinessCategory(
            "delivery", CatalogText("משלוחים", "Delivery"), "🛵", CategoryGroup.SERVICES,
            listOf(lead, courier(core = true), phone)
        ),
        BusinessCategory(
            "childcare", CatalogText("גן וצהרון", "Childcare"), "🧸", CategoryGroup.SERVICES,
            listOf(newRole("גנן/ת", "Teacher", core = true), newRole("סייע/ת", "Assistant", core = true),
                newRole("מטפל/ת", "Caregiver"))
        )
    )

    /** Fallback roles used when no category matches. */
    val generalRoles: List<CatalogRole> = listOf(
        lead, newRole("עובד/ת", "Staff", core = true), seller(), cashier(), waiter(), cook(),
        courier(), driver, storekeeper, newRole("ניקיון", "Cleaning"),
        newRole("מאבטח/ת", "Security guard"), newRole("נציג/ת שירות", "Agent"),
        newRole("קבלה", "Reception")
    )

    /**
     * Every role of every category plus the general set — used to tell
     * catalogue role names from off-catalogue ones.
     */
    private val allRoles: List<CatalogRole> by lazy {
        // Duplicates across categories are harmless here because the list is only scanned with
        // any.
        categories.flatMap { it.roles } + generalRoles
    }

    /** Lowercases, trims, strips gender suffixes and punctuation, and collapses doubled `יי`/`וו`. */
    fun normalized(name: String): String {
        // Example: "Shift Lead" becomes "shift lead" here and "shiftlead" after punctuation and
        // spaces are removed; "אחמ״ש" loses its ״ and becomes "אחמש".
        var n = name.lowercase().trim()
        // Strip a "(ית)/(ה)/..." suffix, then a "/ית"-style suffix before a space, hyphen or the end.
        n = n.replace(Regex("\\((ית|ת|ה|ים|ות)\\)"), "")
        // The lookahead only removes a slash suffix that ends a word, and it must run before
        // spaces are stripped: "עובד/ת פס" becomes "עובד פס", whereas after space removal
        // "עובד/תפס" would no longer match.
        n = n.replace(Regex("/(ית|ת|ה|ים|ות)(?=[\\s\\-]|$)"), "")
        // Removes quotes, geresh, gershayim, hyphens and all whitespace, so "סו-שף" and "סושף"
        // compare equal.
        n = n.replace(Regex("[״\"׳'\\-\\s]"), "")
        // One left-to-right pass per pair: "סייע/ת" becomes "סייע" and then "סיע", while three
        // yods in a row shrink only to two.
        n = n.replace("יי", "י").replace("וו", "ו")
        return n
    }

    fun category(named: String): BusinessCategory? {
        val key = normalized(named)
        // Blank or punctuation-only input yields no category, so roles() falls back to
        // generalRoles.
        if (key.isEmpty()) return null
        // A name in either language selects the category, for example "pizzeria", "Pizzeria " or
        // "פיצרייה".
        return categories.find { normalized(it.name.he) == key || normalized(it.name.en) == key }
    }

    /**
     * Any unmatched category name, including an empty one, gets the general fallback set rather
     * than an empty list.
     */
    fun roles(forCategoryNamed: String): List<CatalogRole> =
        category(forCategoryNamed)?.roles ?: generalRoles

    fun isCatalogRole(name: String): Boolean {
        // True if the name matches a role in any category or in the general set, in either
        // language.
        val key = normalized(name)
        return allRoles.any { normalized(it.name.he) == key || normalized(it.name.en) == key }
    }

    /**
     * Keeps the [selected] names that match a [typed] role, are not in the
     * catalogue, or belong to the target category's roles; other catalogue
     * names are dropped. The category's core roles are then added in the
     * chosen language when missing.
     */
    fun adaptRoles(
        selected: List<String>,
        to: BusinessCategory?,
        isEnglish: Boolean,
        typed: Set<String> = emptySet(),
    ): List<String> {
        // With no target category, the general set decides which names stay and which core roles
        // are added.
        val focus = to?.roles ?: generalRoles
        // Both language forms are keys, so a kept name may be in Hebrew or English regardless of
        // isEnglish.
        val focusKeys = focus.flatMap { listOf(normalized(it.name.he), normalized(it.name.en)) }.toSet()
        val typedKeys = typed.map { normalized(it) }.toSet()
        // Example, restaurant target with selected ["Courier", "Waiter", "My role"]: Courier is a
        // catalogue role missing from the restaurant list and is dropped unless it is in typed;
        // Waiter is in focus and stays; "My role" is off-catalogue and stays. Order and duplicates
        // in selected are preserved.
        val kept = selected
            .filter { normalized(it) in typedKeys || !isCatalogRole(it) || normalized(it) in focusKeys }
            .toMutableList()
        // Missing core roles are appended after the kept names in focus order. Continuing the
        // example with isEnglish true, Waiter is already present, so "Shift Lead", "Cook" and
        // "Line worker" are added, giving five names.
        for (role in focus) {
            if (!role.core) continue
            // The added name uses the display text for the chosen language, not the normalized
            // key.
            val display = role.name.text(isEnglish)
            // The check compares against the role's name in either language, using
            // normalized forms.
            if (kept.none { normalized(it) == normalized(role.name.he) || normalized(it) == normalized(role.name.en) }) kept.add(display)
        }
        return kept
    }

    /** Suggestions for the role-editor screen: the category roles not yet in [existing]. */
    fun suggestions(forCategoryNamed: String, existing: List<String>, isEnglish: Boolean): List<String> {
        // Keys cover whatever spelling or language the user saved, so an existing "מלצר" also
        // hides the "Waiter" suggestion, since "מלצר/ית" normalizes to "מלצר".
        val existingKeys = existing.map { normalized(it) }.toSet()
        // Uses roles(), so an unknown category name suggests from the general set; the returned
        // names keep catalogue order.
        return roles(forCategoryNamed)
            .filter { normalized(it.name.he) !in existingKeys && normalized(it.name.en) !in existingKeys }
            .map { it.name.text(isEnglish) }
    }

    /**
     * Returns the first name in [pool] whose normalized form matches the typed
     * string, else null (keep the typed name).
     */
    fun matchingRole(typed: String, pool: List<String>): String? {
        // Returns the pool's own spelling of the first match in pool order, so typing "waiter "
        // against a pool containing "Waiter" yields "Waiter".
        val key = normalized(typed)
        return pool.firstOrNull { normalized(it) == key }
    }
}
