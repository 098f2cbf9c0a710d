/*
 * Defines the closed set of screens the app can show; most are singletons, while GoalEdit carries
 * the goal being edited and Paywall an optional premium feature.
 */
package com.lanreren.goldclock

import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.premium.PremiumFeature

sealed class Page {
    object Clock : Page()
    object Guide : Page()
    object Jobs : Page()
    object Tasks : Page()
    object History : Page()
    object Settings : Page()
    object GoalsEdit : Page()
    object Showcase : Page()
    object General : Page()
    object Design : Page()
    object Business : Page()
    object Goals : Page()
    data class GoalEdit(val goal: Goal) : Page()
    data class Paywall(val feature: PremiumFeature?) : Page()
}
