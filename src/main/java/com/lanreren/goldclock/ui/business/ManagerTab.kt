package com.lanreren.goldclock.ui.business

/**
 * Pestañas del panel del encargado.
 */
enum class ManagerTab { OVERVIEW, PLANNER, TEAM, REQUESTS, MORE }
