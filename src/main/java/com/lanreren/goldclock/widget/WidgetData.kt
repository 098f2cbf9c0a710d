package com.lanreren.goldclock.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import java.time.LocalDate
import java.util.Locale

/** The numbers + active theme the widget shows, shared via SharedPreferences. */
object WidgetData {
    /** The month this total belongs to — guards against showing last month's stale number. */
    fun monthKey(date: LocalDate = LocalDate.now()) =
        String.format(Locale.US, "%04d-%02d", date.year, date.monthValue)

    /** Persist the month's earnings, currency symbol and theme. */
    fun write(ctx: Context, monthTotal: Double, symbol: String, themeKey: String) {
        ctx.getSharedPreferences("widget", Context.MODE_PRIVATE).edit()
            .putString("monthlyEarnings", monthTotal.toString())
            .putString("monthlyEarningsMonth", monthKey())
            .putString("currencySymbol", symbol)
            .putString("appTheme", themeKey)
            .apply()
    }

    /** Drop all stored widget data back to the no-data state. */
    fun clear(ctx: Context) {
        // After clearing, read reports hasData false with the default symbol and theme until write
        // runs again.
        ctx.getSharedPreferences("widget", Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Read widget data as of [date], pinned to that date's month (so a month rollover
     *  shows 0 instead of last month's total). */
    fun read(ctx: Context, date: LocalDate = LocalDate.now()): MonthlyEntry {
        val p = ctx.getSharedPreferences("widget", Context.MODE_PRIVATE)
        val sym = p.getString("currencySymbol", null)
        // A null month passes as fresh, so a total with no month stamp is still shown.
        val savedMonth = p.getString("monthlyEarningsMonth", null)
        // If the stored total belongs to another month, show 0.
        val fresh = savedMonth == null || savedMonth == monthKey(date)
        // A missing or unparsable total reads as 0.0 rather than failing the render.
        val monthly = if (fresh) (p.getString("monthlyEarnings", null)?.toDoubleOrNull() ?: 0.0) else 0.0
        return MonthlyEntry(
            date = date,
            monthlyEarnings = monthly,
            symbol = sym ?: "₪",
            themeKey = p.getString("appTheme", null) ?: "mono",
            hasData = sym != null
        )
    }

    /**
     * The value is only a change marker; it makes each push differ from the last Glance state.
     */
    val revisionKey: Preferences.Key<Long> = longPreferencesKey("revision")

    /**
     * Re-render every monthly widget instance with fresh data.
     *
     * Bumps a timestamp into each instance's Glance state so the state differs between pushes, then
     * calls [MonthlyWidget.update]. The widget also reads its values from SharedPreferences
     * (written by [write]).
     */
    suspend fun refresh(ctx: Context) {
        try {
            val manager = GlanceAppWidgetManager(ctx)
            // If Glance knows no ids, fall back to AppWidgetManager's own registry of placed widget ids.
            val ids = manager.getGlanceIds(MonthlyWidget::class.java).ifEmpty {
                AppWidgetManager.getInstance(ctx)
                    .getAppWidgetIds(ComponentName(ctx, MonthlyWidgetReceiver::class.java))
                    .map { manager.getGlanceIdBy(it) }
            }
            // One token per refresh, so every instance gets the same value in a single pass.
            val token = System.currentTimeMillis()
            ids.forEach { id ->
                updateAppWidgetState(ctx, id) { prefs -> prefs[revisionKey] = token }
                MonthlyWidget().update(ctx, id)
            }
            Log.d("GoldClockWidget", "refreshed ${ids.size}")
        } catch (e: Exception) {
            Log.w("GoldClockWidget", "refresh failed", e)
        }
    }
}
