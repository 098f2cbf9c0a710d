/*
 * Builds the shared Compose controls from a small set of pieces: Compose foundation and Material 3
 * widgets styled with Palette colours and the appChip / appCard modifiers. Every control here
 * holds no state of its own. It draws the value it is handed and reports taps or edits through a
 * callback, so the caller owns the state and decides what changes. Screen and Ltr only wrap
 * content the caller supplies. The rest are leaf controls meant to be placed inside those wrappers
 * or inside a caller's own layout.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// The small controls the screens share, drawn in the current Palette.

/** Lays [content] out left to right, also inside the Hebrew (right-to-left) screens: numbers, money, charts. */
@Composable
fun Ltr(content: @Composable () -> Unit) =
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)

/** A bare text field with a dim placeholder while it is empty; the caller draws its box. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    textAlign: TextAlign = TextAlign.Start,
    fontSize: TextUnit = 16.sp,
    singleLine: Boolean = true,
) {
    // BasicTextField draws no box, label or hint of its own, so the decorationBox below adds the
    // placeholder, and the modifier passed in supplies the background and padding.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = singleLine,
        textStyle = TextStyle(color = Palette.ivory, fontSize = fontSize, textAlign = textAlign),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(Palette.gold),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is shown only while the text is empty and disappears as soon as
                // one character is typed.
                if (value.isEmpty()) {
                    // The placeholder fills the width so that its textAlign matches the input's
                    // alignment. An End-aligned field therefore shows its "0" hint exactly where
                    // typed digits will appear.
                    Text(placeholder, Modifier.fillMaxWidth(), color = Palette.soft(0.35f), fontSize = fontSize, textAlign = textAlign)
                }
                // The inner field is composed after the placeholder, so the cursor and typed text
                // are drawn on top of it; decorationBox requires it to be called exactly once.
                inner()
            }
        },
    )
}

/** Equal-width options in one capsule; the one at [index] is filled gold. */
@Composable
fun Segmented(options: List<String>, index: Int, onIndex: (Int) -> Unit) {
    // The outer padding insets every segment from the capsule's edge, so the selected segment's
    // fill sits inside the chip rather than covering it.
    Row(Modifier.fillMaxWidth().appChip(12).padding(3.dp)) {
        // The index is not checked against the list: an index outside 0 until options.size simply
        // leaves every segment unfilled.
        options.forEachIndexed { i, label ->
            val on = i == index
            // weight(1f) gives each option an equal share of the row. The background and clickable
            // come before the padding, so both the fill and the tap area cover the whole padded
            // segment.
            Text(
                label,
                Modifier.weight(1f)
                    .background(if (on) Palette.gold else Palette.fill(0f), RoundedCornerShape(10.dp))
                    .clickable { onIndex(i) }
                    .padding(vertical = 9.dp),
                color = if (on) Palette.onAccent else Palette.soft(0.7f),
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
            )
        }
    }
}

/** A confirmation dialog: title, body and one row of [DialogButton]s. */
@Composable
fun AppDialog(title: String, body: String, buttons: List<DialogButton>, onDismiss: () -> Unit) {
    // Dismissing by back or an outside tap calls onDismiss, but a button tap only runs that
    // button's onClick, so each onClick must close the dialog itself if it should.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().background(Palette.cardRaised, RoundedCornerShape(20.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // An empty body is left out entirely, so spacedBy adds no empty gap between the title
            // and the buttons.
            if (body.isNotEmpty()) Text(body, color = Palette.soft(0.7f), fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each button takes weight(1f), so two buttons split the row in half and three in
                // thirds.
                buttons.forEach { b ->
                    Text(
                        b.label,
                        Modifier.weight(1f)
                            .background(
                                when {
                                    // cancel is checked before destructive, so a button flagged as
                                    // both is drawn as a cancel button, with ivory text rather
                                    // than a red fill.
                                    b.cancel -> Palette.fill(0.08f)
                                    b.destructive -> Palette.red
                                    else -> Palette.gold
                                },
                                RoundedCornerShape(12.dp),
                            )
                            .clickable { b.onClick() }
                            .padding(vertical = 11.dp),
                        color = if (b.cancel) Palette.ivory else Palette.onAccent,
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/** An on/off switch in the accent colour. */
@Composable
fun GoldSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The checked state uses onAccent for the thumb over a gold track, the same pairing as a
    // selected Segmented option.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Palette.onAccent, checkedTrackColor = Palette.gold,
            uncheckedThumbColor = Palette.soft(0.6f), uncheckedTrackColor = Palette.fill(0.12f),
            uncheckedBorderColor = Palette.bronze.copy(alpha = 0.3f),
        ),
    )
}

/** Minus and plus buttons that step [value] by one, held within [min]..[max]. */
@Composable
fun Stepper(value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(Modifier.appChip(12), verticalAlignment = Alignment.CenterVertically) {
        // Each pair holds a sign and the value a tap would send. Example: value 1 with range 1..5
        // gives "−" to 0, which is outside the range, and "+" to 2, which is inside it.
        listOf("−" to value - 1, "+" to value + 1).forEach { (sign, next) ->
            val enabled = next in min..max
            // A disabled sign is dimmed and ignores taps, so onChange only ever receives values
            // inside min..max. If value is already outside the range, a step back is blocked too
            // unless it lands inside the range; for example, value 7 with max 5 disables both
            // signs.
            Text(
                sign,
                Modifier.clickable(enabled = enabled) { onChange(next) }.padding(horizontal = 16.dp, vertical = 6.dp),
                color = if (enabled) Palette.gold else Palette.soft(0.25f),
                fontSize = 18.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Pay-rate multipliers as chips ("×1.25"); the chosen one is filled. */
@Composable
fun RatePicker(value: Double, options: List<Double>, onPick: (Double) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip counts as chosen only on exact Double equality, so a computed 1.2499999 matches
        // no 1.25 chip and no chip is filled.
        options.forEach { rate ->
            val on = rate == value
            // Tapping the chip that is already chosen still calls onPick with the same rate.
            Text(
                "×${plainRate(rate)}",
                Modifier.background(if (on) Palette.gold else Palette.fill(0.08f), CircleShape)
                    .clickable { onPick(rate) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (on) Palette.onAccent else Palette.soft(0.7f),
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Whole rates drop the ".0" through an Int conversion (2.0 becomes "2"), while fractional rates
 * keep Double.toString (1.25 stays "1.25").
 */
private fun plainRate(r: Double) = if (r == Math.floor(r)) r.toInt().toString() else r.toString()

/** The tappable head of a collapsible group: icon, title and a chevron that turns when [expanded]. */
@Composable
fun DisclosureHeader(icon: ImageVector, title: String, expanded: Boolean, shape: Shape, onToggle: () -> Unit) {
    // The caller's shape is used only for the background; the background comes before clickable,
    // so the whole rounded card reacts to a tap.
    Row(
        Modifier.fillMaxWidth().background(Palette.card, shape).clickable { onToggle() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icons pass a null content description, so accessibility services read only the title
        // text.
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.gold)
        Text(title, Modifier.weight(1f), color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The down chevron is rotated 180° to point up while expanded; the switch is immediate,
        // with no animation.
        Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp).rotate(if (expanded) 180f else 0f), tint = Palette.soft(0.4f))
    }
}

/** A card row that opens another page. */
@Composable
fun NavRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card is clickable; appCard is applied first, so its padding lies inside the tap
    // area.
    Row(
        Modifier.fillMaxWidth().appCard(16).clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = Palette.gold)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Palette.dim, fontSize = 12.sp)
        }
        // The auto-mirrored arrow flips to point left in right-to-left layouts, so it always
        // points toward the reading end.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp), tint = Palette.soft(0.4f))
    }
}

/** A card grouping settings controls. */
@Composable
fun SettingCard(content: @Composable ColumnScope.() -> Unit) {
    // The content runs in ColumnScope, so children may use weight or align, and 12dp separates
    // each child.
    Column(Modifier.fillMaxWidth().appCard(16), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
}

/** One choice of an onboarding step; the selected one is outlined in gold. */
@Composable
fun ChoiceButton(label: String, icon: ImageVector?, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes first, so its size or weight applies to the outer box. The
    // border is zero-width while the button is unselected, and the outline follows the chip's
    // rounded edge outside the padding.
    Row(
        modifier.appChip(14, highlighted = selected)
            .border(if (selected) 1.5.dp else 0.dp, if (selected) Palette.gold else Palette.fill(0f), RoundedCornerShape(14.dp))
            .clickable { onClick() }
            .padding(vertical = 14.dp, horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without an icon, only the label is centred by the row's CenterHorizontally arrangement.
        if (icon != null) Icon(icon, null, Modifier.size(18.dp), tint = if (selected) Palette.gold else Palette.soft(0.6f))
        Text(label, color = if (selected) Palette.ivory else Palette.soft(0.7f), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** A full page over the app background, with a back arrow and a title. */
@Composable
fun Screen(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // AppBackground is composed first in the Box, so it is drawn beneath the page column.
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // The status bar, navigation bar and IME insets are applied before the side padding, so
        // the content stays clear of the system bars and rises above an open keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(horizontal = 16.dp)) {
            // The Box lets the back arrow pin to the start while the title centres on the full
            // width, so the title stays centred whatever the arrow's size.
            Box(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                // CenterStart together with the auto-mirrored arrow places the arrow on the right,
                // pointing right, in a right-to-left layout.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, null,
                    Modifier.align(Alignment.CenterStart).size(24.dp).clickable { onBack() },
                    tint = Palette.gold,
                )
                Text(title, Modifier.align(Alignment.Center), color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            // The content is not scrolled here; a page longer than the screen must add its own
            // scroll.
            content()
        }
    }
}
