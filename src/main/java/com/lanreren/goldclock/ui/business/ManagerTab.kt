package com.lanreren.goldclock.ui.business

/**
 * Tabs of the manager's panel.
 */
enum class ManagerTab { OVERVIEW, PLANNER, TEAM, REQUESTS, MORE }
