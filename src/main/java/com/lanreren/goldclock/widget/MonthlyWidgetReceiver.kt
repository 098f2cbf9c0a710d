/*
 * Hooks Android's app-widget broadcasts to a MonthlyWidget, which renders the monthly widget.
 */
package com.lanreren.goldclock.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class MonthlyWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = MonthlyWidget()
}
