package com.lanreren.goldclock.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.premium.PremiumStore

/**
 * In-app paywall. Offers the yearly subscription (and redeem-code / monthly
 * alternatives) and links to the Privacy Policy.
 */
@Composable
private fun PaywallScreen(state: ClockState, onBack: () -> Unit) {
    val context = LocalContext.current
    val yearly = PremiumStore.yearlyPlan
    val monthly = PremiumStore.monthlyPlan
    val english = state.isEnglish()

    // Safe-drawing insets are applied before the 18dp padding, so the margin is added inside
    // system bars and cutouts rather than overlapping them.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // ── Header (back + badge + title) ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            GoldCircleButton(Icons.AutoMirrored.Filled.ArrowForward, onBack, size = 38.dp, iconSize = 14.dp)
            Spacer(Modifier.weight(1f))
        }
        Box(
            Modifier
                .clip(RoundedCornerShape(50))
                .background(Palette.gold.copy(alpha = 0.12f))
                .border(1.dp, Palette.goldStroke, RoundedCornerShape(50))
                .padding(horizontal = 9.dp, vertical = 4.dp),
        ) { GoldTag(if (english) "PREMIUM" else "פרימיום") }
        Text(
            if (english) "Money Clock Premium" else "שעון הכסף פרימיום",
            color = Palette.ivory, fontSize = 28.sp, fontWeight = FontWeight.Bold,
        )

        // ── Plan list with premium benefits ──
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            // The benefit rows are listed only once the yearly plan has loaded.
            if (yearly != null) {
                PackageRow(
                    if (english) "Monthly cost report" else "דוח עלות חודשי",
                    if (english) "PDF, sent to your email every month" else "PDF, נשלח למייל פעם בחודש",
                )
                PackageRow(
                    if (english) "Goal progress screen" else "מסך מעקב יעדים",
                    if (english) "ring + projections + milestones" else "טבעת + תחזיות + אבני דרך",
                )
                PackageRow(
                    if (english) "Extra backgrounds" else "רקעים נוספים",
                    if (english) "every theme, on the ring and lock screen" else "כל ערכת עיצוב, על הטבעת ועל מסך הנעילה",
                )
            }
            val monthlyPrice = monthly?.price
            if (monthlyPrice != null) {
                PackageRow(
                    if (english) "Monthly" else "חודשי",
                    if (english) "$monthlyPrice a month" else "${"\u2066"}$monthlyPrice${"\u2069"} לחודש",
                )
            }
            PackageRow(
                if (english) "Half-year" else "חצי שנתי",
                when {
                    english && yearly?.price != null -> "Half off the monthly rate (${"\u2066"}${yearly.price}${"\u2069"})"
                    english -> "Half off the monthly rate"
                    yearly?.price != null -> "${"\u2066"}${yearly.price}${"\u2069"} לשישה חודשים"
                    else -> "באמצע בין חודשי לשנתי"
                },
                accent = true,
                subtitleGold = true,
            )
            // The savings row needs the yearly plan and hasBoth, so it never shows when only one
            // plan exists.
            if (yearly != null && PremiumStore.hasBoth) {
                PackageRow(
                    Strings.savePercent(state, yearly.savingsPercent),
                    if (english) "Once a year with the best per-month price"
                    else "פעם בשנה, והמחיר הכי טוב לחודש",
                    accent = true,
                    subtitleGold = true,
                )
            }
        }

        Text(
            if (english) "A flat ${PremiumStore.FLAT_PRICE} a month, no matter how much you earn"
            else "מחיר קבוע של ${PremiumStore.FLAT_PRICE}${"\u200F"} לחודש, לא משנה כמה אתה מרוויח",
            color = Palette.soft(0.75f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier
                .fillMaxWidth()
                .appCard()
                .padding(vertical = 12.dp, horizontal = 16.dp),
        )

        Spacer(Modifier.weight(1f))

        Text(
            if (english) "Limited number of subscribers"
            else "מספר חסר של מנויים",
            color = Palette.soft(0.45f),
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth(),
        )

        // ── Primary call-to-action (the preferred offer) ──
        GoldPrimaryButton(
            yearly?.let { Strings.payFirstPeriod(state, it.price) } ?: Strings.unlockMoneyClock(state),
            onClick = { yearly?.let { PremiumStore.launchPurchase(state.activity, it) } },
            enabled = !PremiumStore.isLoading && yearly != null,
        )

        // ── Secondary options: monthly / redeem code ──
        if (monthly != null) {
            // This row is rendered only when the monthly plan is loaded. Like the other store
            // actions, it is disabled while the store is loading.
            OutlinedAppButton(
                if (english) "Pay ${monthly.price} a month instead" else "שלם במקום ${monthly.price}${"\u200F"} לחודש",
                onClick = { PremiumStore.launchPurchase(state.activity, monthly) },
                enabled = !PremiumStore.isLoading, modifier = Modifier.fillMaxWidth(),
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            GhostAppButton(
                Strings.redeemCode(state, false),
                onClick = {
                    runCatching {
                        // runCatching swallows the exception startActivity throws when no
                        // installed app handles the URL, so the tap does nothing instead of
                        // crashing the screen.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PremiumStore.redeemUrl())))
                    }
                },
                Modifier.weight(1f), enabled = !PremiumStore.isLoading
            )
            // The cancel link appears only when canCancelElsewhere is true. Both links take weight
            // 1f, so a lone redeem link fills the row.
            if (PremiumStore.canCancelElsewhere) {
                GhostAppButton(
                    Strings.cancelSubscription(state),
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PremiumStore.manageUrl())))
                        }
                    },
                    Modifier.weight(1f), enabled = !PremiumStore.isLoading
                )
            }
        }
        Text(
            Strings.autoRenews(state, PremiumStore.isYearlyOnly),
            color = Palette.soft(0.4f), fontSize = 13.sp, modifier = Modifier.fillMaxWidth(),
        )

        // ── Restore purchases ──
        GhostAppButton(
            Strings.restorePurchases(state, false),
            onClick = { PremiumStore.restorePurchases() }, enabled = !PremiumStore.isLoading,
            modifier = Modifier.fillMaxWidth(),
        )

        // The spinner takes precedence over the error. The error text appears only when nothing is
        // loading or processing and the message is non-empty.
        if (PremiumStore.isLoading || PremiumStore.isProcessing) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = Palette.gold)
            }
        } else if (!PremiumStore.errorMessage.isNullOrEmpty()) {
            // errorMessage is read a second time here, so ?.let repeats the null check on this
            // read instead of relying on the check above.
            PremiumStore.errorMessage?.let { Text(it, color = Palette.warn, fontSize = 13.sp) }
        }

        // ── Footer (links + disclosure) ──
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterHorizontally),
        ) {
            LegalLinkText(Strings.privacyPolicy(state), PRIVACY_POLICY_URL)
            LegalLinkText(Strings.termsOfUse(state),    TERMS_OF_USE_URL)
            LegalLinkText(Strings.support(state),       SUPPORT_URL)
        }
        Text(
            Strings.downgradeWarning(state, PremiumStore.isYearlyOnly, PremiumStore.FLAT_PRICE),
            color = Palette.soft(0.55f), fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
        )
    }
}

/** Clickable link text; opens [url] in a browser and ignores failures. */
@Composable
private fun LegalLinkText(text: String, url: String) {
    val context: Context = LocalContext.current
    Text(
        text,
        modifier = Modifier.clickable {
            // A failed launch, such as when no browser is installed, is ignored rather than
            // surfaced to the user.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        },
        color = Palette.goldSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

/** Settings entry that shows the premium status and opens the paywall. */
@Composable
fun PremiumSettingsCard(state: ClockState, onOpen: () -> Unit) {
    val english = state.isEnglish()
    val store = PremiumStore
    val status = when {
        store.isSubscribed -> if (english) "Active" else "פעיל"
        // store.price is copied into a local so the string below uses a single read. Status
        // priority is: subscribed, then a known price, then not active.
        store.price != null -> {
            val price = store.price
            if (english) "$price a month" else "${"\u2066"}$price${"\u2069"} לחודש"
        }
        else -> if (english) "Not active" else "לא פעיל"
    }
    Row(
        Modifier
            .fillMaxWidth()
            .appCard()
            .clickable { onOpen() },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .background(Palette.gold, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null, so screen readers skip the icon and read the texts
            // beside it.
            Icon(Icons.Filled.AutoAwesome, null, Modifier.size(18.dp), tint = Palette.onAccent)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                if (english) "Money Clock Premium" else "שעון הכסף פרימיום",
                color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(
                if (english) "PDF report \u00b7 backgrounds \u00b7 lock-screen clock"
                else "דוח PDF \u00b7 תמונות רקע \u00b7 הכסף על מסך הנעילה",
                color = Palette.soft(0.55f), fontSize = 12.sp, maxLines = 2,
            )
        }
        Text(
            status,
            color = if (store.isPremium) Palette.ok else Palette.gold,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(14.dp), tint = Palette.soft(0.4f))
    }
}

/* ─── Small app-styled controls ───────────────────────────────────────── */

@Composable
fun GoldPrimaryButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Modifier order matters here. clip comes before background and clickable, so the fill and the
    // ripple follow the rounded corners. padding comes after clickable, so the whole 48dp-minimum
    // area responds to taps. When disabled, the fill drops to 40% alpha.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Palette.gold else Palette.gold.copy(alpha = 0.4f))
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp, horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Palette.onAccent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun OutlinedAppButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The border takes its own RoundedCornerShape(14.dp) to match the clip; changing one radius
    // without the other misaligns the outline.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Palette.goldStroke, RoundedCornerShape(14.dp))
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 13.dp, horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Palette.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun GhostAppButton(title: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // There is no horizontal padding, so the text width alone sets the button width unless the
    // caller passes weight or fillMaxWidth.
    Box(
        modifier.heightIn(min = 48.dp).clickable(enabled = enabled, onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Palette.soft(0.6f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
