/*
 * Holds one catalog category and its roles, and lists the role names in the requested language,
 * either for every role or only for core roles.
 */
package com.lanreren.goldclock.business.model

/** A catalog category with its suggested roles. */
data class BusinessCategory(
    val id: String,
    val name: CatalogText,
    val icon: String,
    val group: CategoryGroup,
    val roles: List<CatalogRole>,
) {
    fun roleNames(isEnglish: Boolean): List<String> = roles.map { it.name.text(isEnglish) }

    /**
     * Keeps the roles' list order and returns an empty list when no role is marked core.
     */
    fun coreRoleNames(isEnglish: Boolean): List<String> =
        roles.filter { it.core }.map { it.name.text(isEnglish) }
}
