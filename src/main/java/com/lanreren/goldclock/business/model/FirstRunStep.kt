package com.lanreren.goldclock.business.model

/**
 * Which branch of the first-run onboarding we're in.
 *
 *   - CHOOSE   — neither role selected yet; show the picker.
 *   - EMPLOYEE — employee flow.
 *   - OWNER    — owner flow.
 */
enum class FirstRunStep {
    CHOOSE,
    EMPLOYEE,
    OWNER;

    companion object {
        /**
         * Decide where onboarding should start from incoming signals:
         *  - If the user was invited, jump straight to EMPLOYEE.
         *  - Otherwise honour whatever role the user picked
         *    (null = haven't picked yet → show picker).
         */
        fun start(invited: Boolean, chosenRole: AppRole?): FirstRunStep = when {
            // Invitation wins over any picked role, so an invited user who earlier chose OWNER
            // still lands in the employee flow.
            invited -> EMPLOYEE
            chosenRole == AppRole.EMPLOYEE -> EMPLOYEE
            // Any role not matched above, including null, falls through to the picker.
            chosenRole == AppRole.OWNER -> OWNER
            else -> CHOOSE
        }
    }
}
