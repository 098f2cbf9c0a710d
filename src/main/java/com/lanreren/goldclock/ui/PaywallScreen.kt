package com.lanreren.goldclock.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import kotlinx.coroutines.delay

@Composable
fun PaywallScreen(state: ClockState, feature: PremiumFeature?, onClose: () -> Unit) {
    // Picks English or Hebrew for every string on this screen.
    val en = state.isEnglish()
    val context = LocalContext.current
    val store = PremiumStore

    // System back closes the paywall through the same path as the close icon.
    BackHandler(onBack = onClose)

    // Fetches the product only while no price is known, so going back to this screen does not
    // reload it.
    LaunchedEffect(Unit) { if (store.price == null) store.loadProduct() }

    // Keyed on isPremium so it runs again when the status flips. With a feature given, the 900 ms
    // pause keeps the "Premium is active" card visible before closing. If the user is already
    // premium on entry, the screen still closes after the same pause. A key change during the
    // delay cancels the pending close.
    LaunchedEffect(store.isPremium) {
        if (store.isPremium && feature != null) {
            delay(900)
            onClose()
        }
    }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            // Close control.
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The clickable area is 40 dp. With the 11 dp padding applied after clickable, the
                // glyph draws at 40 − 2×11 = 18 dp while the whole 40 dp stays tappable.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = if (en) "Close" else "סגירה",
                    tint = Palette.soft(0.6f),
                    modifier = Modifier.align(Alignment.CenterStart).size(40.dp)
                        .clickable(onClick = onClose).padding(11.dp),
                )
            }

            // The close control sits outside this scrolling column, so it stays in place while the
            // content scrolls.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 0.dp).padding(bottom = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Header
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Box(
                        Modifier.size(46.dp).background(Palette.gold, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Filled.AutoAwesome, contentDescription = null, tint = Palette.onAccent, modifier = Modifier.size(22.dp))
                    }
                    Text(
                        text = if (en) "Money Clock Premium" else "שעון הכסף פרימיום",
                        fontSize = 22.sp, fontWeight = FontWeight.Bold, color = Palette.ivory,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = if (en) "The app, in full colour — and your pay wherever you look. The clock itself stays free."
                               else "האפליקציה בצבעים מלאים — והשכר שלך בכל מקום שתסתכל. השעון עצמו נשאר חינמי.",
                        fontSize = 13.sp, color = Palette.soft(0.6f), textAlign = TextAlign.Center,
                    )
                }

                PaywallShowcase(en, feature)

                // Purchase block / active state
                if (store.isPremium) {
                    // Shown instead of the price and subscribe block once the subscription is
                    // active.
                    Column(
                        Modifier.fillMaxWidth().appCard(padding = 18),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Verified, contentDescription = null, tint = Palette.ok, modifier = Modifier.size(20.dp))
                            Text(if (en) "Premium is active" else "הפרימיום פעיל", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.ok)
                        }
                        Text(
                            if (en) "Manage subscription" else "ניהול המנוי",
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                            modifier = Modifier.clickable { openSubscriptionManagement(this, context, store) },
                        )
                    }
                } else {
                    Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        // A local copy lets the null check smart-cast, since a property of another
                        // object cannot be smart-cast.
                        val price = store.price
                        // There are three states. A known price shows the offer, an unavailable
                        // product shows a retry, and anything else is still loading and shows a
                        // spinner.
                        if (price != null) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                                Ltr { Text(price, fontSize = 30.sp, fontWeight = FontWeight.Bold, color = Palette.ivory) }
                                Text(if (en) "a month" else "לחודש", fontSize = 17.sp, fontWeight = FontWeight.Medium,
                                     color = Palette.soft(0.6f), modifier = Modifier.padding(bottom = 4.dp))
                            }
                            Box(
                                Modifier.fillMaxWidth().background(Palette.gold, RoundedCornerShape(18.dp))
                                    .clickable { (context as? Activity)?.let { store.buy(it, en) } }.padding(vertical = 13.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(if (en) "Subscribe" else "להצטרף למנוי", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.onAccent)
                            }
                        } else if (store.productUnavailable) {
                            // No product to offer: show a retry instead of a spinner.
                            Text(
                                if (en) "The subscription can't be reached right now. Check the connection and try again."
                                else "אי אפשר להגיע למנוי כרגע. כדאי לבדוק את החיבור ולנסות שוב.",
                                fontSize = 15.sp, color = Palette.soft(0.6f),
                                textAlign = TextAlign.Center,
                            )
                            Text(
                                text = if (en) "Try again" else "לנסות שוב",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable { store.loadProduct() },
                            )
                        } else {
                            CircularProgressIndicator(Modifier.padding(vertical = 20.dp).size(24.dp), color = Palette.gold, strokeWidth = 2.dp)
                        }
                        // The renewal terms stay visible in every non-premium state, including
                        // loading and error.
                        Text(
                            text = if (en) "Renews automatically every month until cancelled. Cancel any time in Google Play, at least 24 hours before the renewal date. Payment is charged to your Google account."
                                   else "מתחדש אוטומטית כל חודש עד שמבטלים. אפשר לבטל בכל רגע ב-Google Play, לפחות 24 שעות לפני מועד החידוש. התשלום נגבה דרך חשבון Google.",
                            fontSize = 12.sp, color = Palette.soft(0.5f), textAlign = TextAlign.Center,
                        )
                        // Store messages appear only here, so a notice is hidden once premium is
                        // active.
                        store.notice?.let { Text(it, fontSize = 13.sp, color = Palette.warn, textAlign = TextAlign.Center) }
                    }
                }

                // Restore + codes
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Restore and code entry are offered only to non-premium users.
                    if (!store.isPremium) {
                        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                            Text(
                                if (en) "Restore purchases" else "שחזור רכישות",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable(enabled = !store.isWorking) { store.restore(en) },
                            )
                            Text(
                                if (en) "I have a code" else "יש לי קוד",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable { redeemCode(this, context, store) },
                            )
                        }
                    }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // English pages live under an "/en" path segment. The Hebrew ones use the bare
                    // path.
                    LegalLinkText(if (en) "Terms of Use" else "תנאי שימוש", "https://legal-pages.example${if (en) "/en" else ""}/terms")
                    LegalLinkText(if (en) "Privacy Policy" else "מדיניות פרטיות", "https://legal-pages.example${if (en) "/en" else ""}/privacy")
                }
            }
        }
    }
}
