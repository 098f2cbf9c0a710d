/*
 * Renders a home-screen widget that shows a monthly earnings figure. provideGlance subscribes to a
 * revision value in the Glance state, then loads a MonthlyEntry through WidgetData.read and passes
 * it to Content. Content picks a no-data, compact or wide layout from the widget's measured width.
 * Both data layouts format the amount with formatted, shrink its font with fit and show the month
 * through the locale-aware date helpers. A theme-coloured gradient bitmap fills the background,
 * and a tap anywhere opens MainActivity.
 */
package com.lanreren.goldclock.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.lanreren.goldclock.MainActivity
import com.lanreren.goldclock.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Glance (Compose) home-screen widget showing the monthly earnings. */
class MonthlyWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the widget's real current size, so the 200dp layout switch
     * and the widths passed to fit follow actual resizing.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            // Read the state so recomposition triggers on change.
            currentState<Preferences>()[WidgetData.revisionKey]
            // The entry shown comes from WidgetData.read, not from the Glance state; the revision
            // key above is read only for its side effect, and its value is discarded.
            Content(WidgetData.read(context))
        }
    }

    @Composable
    private fun Content(entry: MonthlyEntry) {
        val theme = WidgetTheme.from(entry.themeKey)
        val size = LocalSize.current
        // The threshold is inclusive: a 200dp-wide widget gets Medium, while a 180dp-wide one gets
        // Small.
        val wide = size.width >= 200.dp

        // The gradient bitmap is rebuilt on every composition from the current theme, and the
        // click action covers the whole widget, including the no-data state.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .background(ImageProvider(gradient(theme)))
                .appWidgetBackground()
                .cornerRadius(20.dp)
                .clickable(actionStartActivity<MainActivity>())
        ) {
            // hasData is checked before width, so an entry without data shows the sync prompt at
            // every size.
            if (!entry.hasData) {
                NoData(theme)
            } else if (wide) {
                Medium(entry, theme, size.width)
            } else {
                Small(entry, theme, size.width)
            }
        }
    }

    @Composable
    internal fun NoData(theme: WidgetTheme) {
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The alert icon and the message below share the theme's secondary colour, so they
            // read as one muted block on any theme.
            Image(
                provider = ImageProvider(R.drawable.ic_widget_clock_alert),
                contentDescription = null,
                modifier = GlanceModifier.size(26.dp),
                colorFilter = ColorFilter.tint(ColorProvider(theme.secondary))
            )
            Spacer(GlanceModifier.height(8.dp))
            // The embedded newline splits the message over exactly two lines, which matches
            // maxLines = 2, so neither line is cut.
            Text(
                text = "פתח את האפליקציה\nלסנכרון",
                style = TextStyle(
                    color = ColorProvider(theme.secondary),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                ),
                maxLines = 2
            )
        }
    }

    /** Compact layout for narrow widgets. */
    @Composable
    private fun Small(entry: MonthlyEntry, theme: WidgetTheme, widthDp: Dp) {
        // The formatted string is computed once and used both as the displayed text and as the
        // input to fit, so the size estimate always matches what is drawn.
        val value = formatted(entry)
        Column(
            modifier = GlanceModifier.fillMaxSize().padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    provider = ImageProvider(R.drawable.ic_widget_clock),
                    contentDescription = null,
                    modifier = GlanceModifier.size(11.dp),
                    colorFilter = ColorFilter.tint(ColorProvider(theme.secondary))
                )
                Spacer(GlanceModifier.width(5.dp))
                Text(
                    text = monthYearLabel(entry.date),
                    style = TextStyle(color = ColorProvider(theme.secondary), fontSize = 10.sp, fontWeight = FontWeight.Medium),
                    maxLines = 1
                )
            }
            // This weighted spacer takes all spare height, pushing the amount and its caption to
            // the bottom edge and leaving the month label at the top.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                text = value,
                style = TextStyle(
                    color = ColorProvider(theme.accent),
                    fontSize = fit(value, base = 26f, widthDp = widthDp - 28.dp).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                ),
                maxLines = 1
            )
            Spacer(GlanceModifier.height(4.dp))
            Text(
                text = "הכנסות החודש",
                style = TextStyle(
                    color = ColorProvider(theme.secondary.copy(alpha = theme.secondary.alpha * 0.8f)),
                    fontSize = 10.sp, fontWeight = FontWeight.Medium
                ),
                maxLines = 1
            )
        }
    }

    /** Wide layout: stats column, separator, date badge column. */
    @Composable
    private fun Medium(entry: MonthlyEntry, theme: WidgetTheme, widthDp: Dp) {
        val value = formatted(entry)
        // Horizontal budget: the stats column takes whatever remains after the 1dp separator and
        // the fixed 80dp date badge.
        Row(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {

            // Stats
            Column(
                modifier = GlanceModifier.defaultWeight().fillMaxHeight().padding(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        provider = ImageProvider(R.drawable.ic_widget_clock),
                        contentDescription = null,
                        modifier = GlanceModifier.size(12.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(theme.secondary))
                    )
                    Spacer(GlanceModifier.width(6.dp))
                    Text(
                        text = "שעון הכסף",
                        style = TextStyle(color = ColorProvider(theme.secondary), fontSize = 12.sp, fontWeight = FontWeight.Medium),
                        maxLines = 1
                    )
                }
                Spacer(GlanceModifier.defaultWeight())
                Text(
                    text = value,
                    style = TextStyle(
                        color = ColorProvider(theme.accent),
                        fontSize = fit(value, base = 32f, widthDp = widthDp - 80.dp - 32.dp).sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    ),
                    maxLines = 1
                )
                Spacer(GlanceModifier.height(5.dp))
                Text(
                    text = "הכנסות החודש",
                    style = TextStyle(
                        color = ColorProvider(theme.secondary.copy(alpha = theme.secondary.alpha * 0.8f)),
                        fontSize = 11.sp, fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }

            // Separator
            Box(
                modifier = GlanceModifier.width(1.dp).fillMaxHeight().padding(vertical = 20.dp)
            ) {
                Box(
                    modifier = GlanceModifier.fillMaxSize()
                        .background(ColorProvider(theme.secondary.copy(alpha = 0.3f * theme.secondary.alpha)))
                ) {}
            }

            // Date badge
            Column(
                modifier = GlanceModifier.width(80.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The circle and the calendar glyph sit stacked in the same 46dp box, the 21dp
                // glyph centred on the circle; both use the accent tint.
                Box(modifier = GlanceModifier.size(46.dp), contentAlignment = Alignment.Center) {
                    Image(
                        provider = ImageProvider(R.drawable.widget_circle),
                        contentDescription = null,
                        modifier = GlanceModifier.size(46.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(theme.accent))
                    )
                    Image(
                        provider = ImageProvider(R.drawable.ic_widget_calendar),
                        contentDescription = null,
                        modifier = GlanceModifier.size(21.dp),
                        colorFilter = ColorFilter.tint(ColorProvider(theme.accent))
                    )
                }
                Spacer(GlanceModifier.height(6.dp))
                Text(
                    text = monthAbbrev(entry.date),
                    style = TextStyle(color = ColorProvider(theme.accent), fontSize = 14.sp, fontWeight = FontWeight.Bold),
                    maxLines = 1
                )
                // The year is printed as a plain integer, not through a formatter, so it never
                // gets locale digit grouping.
                Text(
                    text = entry.date.year.toString(),
                    style = TextStyle(
                        color = ColorProvider(theme.secondary.copy(alpha = 0.8f * theme.secondary.alpha)),
                        fontSize = 10.sp, fontWeight = FontWeight.Medium
                    ),
                    maxLines = 1
                )
            }
        }
    }

    /**
     * The pattern "#,##0.##" groups thousands and keeps up to two decimals, dropping trailing
     * zeros. Locale.US forces a comma for grouping and a dot for the decimal point: 12345.5
     * becomes "12,345.5" and 1000.0 becomes "1,000". The symbol is prefixed with no space.
     */
    private fun formatted(entry: MonthlyEntry): String {
        val df = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))
        return "${entry.symbol}${df.format(entry.monthlyEarnings)}"
    }

    /** Scale the base font down so [text] fits within [widthDp]. */
    private fun fit(text: String, base: Float, widthDp: Dp): Float {
        // Each character is assumed to be about 0.72 of the font size wide, and sp is compared
        // directly against dp. For example, "₪12,345.5" (9 chars) at base 26 estimates 168.48;
        // against 152dp the size scales to about 23.46, and it is never allowed below 10.4 (40% of
        // base).
        val est = text.length * 0.72f * base
        return if (est <= widthDp.value) base else (base * widthDp.value / est).coerceAtLeast(0.4f * base)
    }

    @Suppress("DefaultLocale")
    internal fun monthYearLabel(date: LocalDate): String {
        // The month name and its language follow the device's default locale at render time,
        // giving the full month name followed by a four-digit year.
        val formatter = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())
        return date.format(formatter)
    }

    @Suppress("DefaultLocale")
    internal fun monthAbbrev(date: LocalDate): String {
        // The abbreviated month name is uppercased with the same default locale, so
        // locale-specific case rules apply.
        return date.format(DateTimeFormatter.ofPattern("MMM", Locale.getDefault()))
            .uppercase(Locale.getDefault())
    }

    /** A diagonal linear gradient drawn as a bitmap and used as the widget backdrop. */
    private fun gradient(theme: WidgetTheme): Bitmap {
        // A small fixed 128px square is enough because the background stretches it over the
        // widget; ARGB_8888 keeps any alpha in the theme colours.
        val size = 128
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply {
            // The gradient runs corner to corner, from vault at the top-left to vaultLight at the
            // bottom-right.
            shader = LinearGradient(
                0f, 0f, size.toFloat(), size.toFloat(),
                theme.vault.toArgb(), theme.vaultLight.toArgb(), Shader.TileMode.CLAMP
            )
        }
        // Filling the whole bitmap with the shader paint leaves no transparent pixels, so the
        // rounded-corner background is fully covered.
        Canvas(bmp).drawRect(0f, 0f, size.toFloat(), size.toFloat(), paint)
        return bmp
    }
}
