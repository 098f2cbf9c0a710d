/*
 * Closed set of navigation targets: six parameterless singleton routes and one route that carries
 * a user ID.
 */
package com.lanreren.goldclock.ui.business

sealed class ManagerMoreRoute {
    object Availability : ManagerMoreRoute()
    object Invite : ManagerMoreRoute()
    object Payroll : ManagerMoreRoute()
    object Settings : ManagerMoreRoute()
    object Templates : ManagerMoreRoute()
    object Location : ManagerMoreRoute()
    /**
     * As a data class, two Member routes with the same userID compare equal.
     */
    data class Member(val userID: String) : ManagerMoreRoute()
}
