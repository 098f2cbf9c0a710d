/*
 * Shows a one-time dialog that offers the live design demo and reports the user's choice through a
 * single Boolean callback. The public composable builds an endlessly swinging offset animation and
 * passes its State, the caller's optional texts and the language flag into a private content
 * class. That class lays out the hint icon, title, message and two actions in one column. Each
 * text uses the caller's string when given, otherwise a built-in English or Hebrew default chosen
 * by the flag.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.window.Dialog
import kotlin.math.roundToInt

/**
 * The one-time offer of the live design demo, as a dialog over the screen. [onChoose] gets true for
 * the demo and false for "not now"; texts left null fall back to the built-in ones.
 */
@Composable
fun DesignDemoOffer(
    isEnglish: Boolean,
    headline: String? = null,
    body: String? = null,
    yes: String? = null,
    no: String? = null,
    onChoose: (Boolean) -> Unit,
) {
    // Swings between -12 and 12 over 900 ms and then reverses, so one full back-and-forth takes
    // 1800 ms. Only the State object is passed on, and its value is read later inside the offset
    // lambda.
    val x = rememberInfiniteTransition(label = "hint")
        .animateFloat(-12f, 12f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "x")
    // Dismissing the dialog by back press or tapping outside reports false, the same result as the
    // "No thanks" action.
    Dialog(onDismissRequest = { onChoose(false) }) {
        // The content object keeps no state of its own: everything it shows comes from these
        // arguments, so it can be rebuilt on every recomposition.
        DesignDemoOfferContent(headline, body, yes, no, isEnglish, onChoose, x).Content()
    }
}

/** Offer content with an animated gesture hint above the title. */
private class DesignDemoOfferContent(
    private val title: String?,
    private val message: String?,
    private val yes: String?,
    private val no: String?,
    private val en: Boolean,
    private val choose: (Boolean) -> Unit,
    private val x: State<Float>,
) {
    @Composable
    fun Content() {
        // Background comes before padding, so the card colour and rounded corners reach the edges
        // while the content sits inset.
        Column(
            Modifier
                .fillMaxWidth()
                .background(Palette.card, RoundedCornerShape(26.dp))
                .padding(horizontal = 26.dp)
                .padding(top = 30.dp, bottom = 14.dp),
            Arrangement.Top,
            Alignment.CenterHorizontally
        ) {
            // hand icon shifted horizontally by the animated x offset
            Box(
                Modifier
                    .size(54.dp)
                    .background(Palette.gold, RoundedCornerShape(18.dp)),
                Alignment.Center
            ) {
                // Null content description marks the icon as decorative. The lambda form of offset
                // reads x.value at placement, and the rounded value is in pixels, not dp; for
                // example 7.6 becomes an 8 px shift right.
                Icon(
                    Icons.Filled.TouchApp,
                    null,
                    Modifier
                        .size(26.dp)
                        .offset { IntOffset(x.value.roundToInt(), 0) },
                    tint = Palette.onAccent
                )
            }
            // A non-null caller title wins; otherwise the language flag picks the English or
            // Hebrew default.
            Text(
                title ?: if (en) "See it on a real screen?" else "לראות את זה על מסך אמיתי?",
                Modifier.padding(top = 16.dp),
                color = Palette.ivory,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // The bottom padding of 24 dp is the only gap between the message and the primary
            // action.
            Text(
                message
                    ?: if (en) "Swipe through the styles, the glass and the colours — on the app's own screens."
                    else "החלקה בין הסגנונות, הזכוכית והצבעים — על המסכים של האפליקציה עצמה.",
                Modifier.padding(top = 8.dp, bottom = 24.dp),
                color = Palette.dim,
                fontSize = 13.5.sp,
                textAlign = TextAlign.Center
            )
            // The primary action reports true.
            GoldPill(yes ?: if (en) "Try the live demo" else "הדגמה בזמן אמת") { choose(true) }
            // Clickable comes before padding, so the 13 dp vertical padding is part of the touch
            // area.
            Text(
                no ?: if (en) "No thanks" else "לא תודה",
                Modifier
                    .clickable { choose(false) }
                    .padding(vertical = 13.dp),
                color = Palette.dim,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
