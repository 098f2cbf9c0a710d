/*
 * Enumerates the two presentation modes, HUB and OWNER_APP, as fixed constants.
 */
package com.lanreren.goldclock.ui.business

enum class ManagerPresentation {
    HUB,
    OWNER_APP,
}
