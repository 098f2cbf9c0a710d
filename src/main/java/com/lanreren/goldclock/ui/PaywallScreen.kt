/*
 * Builds the premium subscription screen and its supporting pieces with Jetpack Compose.
 * PaywallScreen reads purchase state from the PremiumStore object while composing. It asks the
 * store for the product once when no price is known, then shows a purchase block, a retry message,
 * a spinner or an active-subscription card. When premium turns on while the screen was opened for
 * a feature, it closes itself after a short delay. Above the purchase block, PaywallShowcase shows
 * a swipeable pager of static PayScreen previews, reordered so the requested feature comes first.
 * The file also holds the settings card that opens the paywall, shared gold button styles, a
 * premium badge, and helpers that launch view intents for legal, subscription and code pages while
 * ignoring launch failures.
 */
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.Color
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.IosShare

/**
 * Shows the paywall. feature is the premium feature the screen was opened for, or null. onClose is
 * reached three ways: the close icon, the system back action, and the auto-close effect once
 * premium becomes active.
 */
@Composable
fun PaywallScreen(state: ClockState, feature: PremiumFeature?, onClose: () -> Unit) {
    // Every text choice below branches on this flag: English copy when true, Hebrew copy
    // otherwise.
    val en = state.isEnglish
    val context = LocalContext.current
    val store = PremiumStore

    // Routes the system back action to the same onClose as the close icon, so the caller decides
    // what leaving the paywall means.
    BackHandler(onBack = onClose)

    // The Unit key makes this run once each time the screen enters composition. A price that is
    // already known is not reloaded. The retry link further down calls loadProduct again on
    // demand.
    LaunchedEffect(Unit) { if (store.price == null) store.loadProduct() }

    // Keyed on the boolean, so the effect restarts whenever isPremium() flips. After a purchase
    // made for a feature, it waits 900 ms so the active card is briefly visible, then closes. With
    // a null feature the screen stays open on the active card. If the screen leaves composition
    // during the delay, the coroutine is cancelled and onClose is not called a second time.
    LaunchedEffect(store.isPremium()) {
        if (store.isPremium() && feature != null) {
            delay(900)
            onClose()
        }
    }

    // Box stacks its children in order, so AppBackground is drawn first and sits behind the whole
    // column.
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // The inset padding keeps the close control and the content clear of the status and
        // navigation bars.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
        ) {
            // Close control.
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The size is applied before clickable, so the tap target is the full 40dp square.
                // The padding after it shrinks only the drawn glyph, to 18dp (40 − 2 × 11).
                Icon(
                    Icons.Filled.Close,
                    contentDescription = if (en) "Close" else "סגירה",
                    tint = Palette.soft(0.6f),
                    modifier = Modifier.align(Alignment.CenterStart).size(40.dp)
                        .clickable(onClick = onClose).padding(11.dp),
                )
            }

            // Only this inner column scrolls; the close row above it stays fixed. The extra bottom
            // padding adds to the vertical padding of 0, giving 16dp below the last row.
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

                // The feature passes through so the showcase can put the matching preview first.
                PaywallShowcase(en, feature)

                // Purchase block / active state
                if (store.isPremium()) {
                    Column(
                        Modifier.fillMaxWidth().appCard(padding = 18),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Verified, contentDescription = null, tint = Palette.ok, modifier = Modifier.size(20.dp))
                            Text(if (en) "Premium is active" else "הפרימיום פעיל", fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Palette.ok)
                        }
                        // Opens the store's management page through the helper at the end of the
                        // file. A failed launch is swallowed there, so the tap simply does
                        // nothing.
                        Text(
                            if (en) "Manage subscription" else "ניהול המנוי",
                            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                            modifier = Modifier.clickable { openSubscriptionManagement(context, store) },
                        )
                    }
                } else {
                    Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(9.dp)) {
                        // The price is read once into a local, so the null check and the displayed
                        // text use the same value. Priority runs as follows: a known price shows
                        // the offer; otherwise productUnavailable shows the retry; otherwise the
                        // spinner shows.
                        val price = store.price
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
                            // Retry calls loadProduct again. Which of the three states appears
                            // next depends on what the store then reports for price and
                            // productUnavailable.
                            Text(
                                text = if (en) "Try again" else "לנסות שוב",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable { store.loadProduct() },
                            )
                        } else {
                            // Reached while the price is still null and productUnavailable is
                            // false, that is, while a load is presumably pending.
                            CircularProgressIndicator(Modifier.padding(vertical = 20.dp).size(24.dp), color = Palette.gold, strokeWidth = 2.dp)
                        }
                        // The renewal terms appear in all three non-premium states, below the
                        // offer, the retry or the spinner.
                        Text(
                            text = if (en) "Renews automatically every month until cancelled. Cancel any time in Google Play, at least 24 hours before the renewal date. Payment is charged to your Google account."
                                   else "מתחדש אוטומטית כל חודש עד שמבטלים. אפשר לבטל בכל רגע ב-Google Play, לפחות 24 שעות לפני מועד החידוש. התשלום נגבה דרך חשבון Google.",
                            fontSize = 12.sp, color = Palette.soft(0.5f), textAlign = TextAlign.Center,
                        )
                        // Any notice text from the store is shown last, in the warning colour.
                        // Nothing is drawn while it is null.
                        store.notice?.let { Text(it, fontSize = 13.sp, color = Palette.warn, textAlign = TextAlign.Center) }
                    }
                }

                // Restore + codes
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Restore and code redemption are offered only while not premium.
                    if (!store.isPremium()) {
                        Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                            // The link is disabled while store.isWorking is true, so a second
                            // restore cannot be started from here while one is running.
                            Text(
                                if (en) "Restore purchases" else "שחזור רכישות",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable(enabled = !store.isWorking) { store.restore(en) },
                            )
                            // Opens the store's redemption page through redeemCode; launch
                            // failures are ignored.
                            Text(
                                if (en) "I have a code" else "יש לי קוד",
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Palette.gold,
                                modifier = Modifier.clickable { redeemCode(context, store) },
                            )
                        }
                    }
                }

                // SpaceBetween pushes the two links to opposite edges. In English, each address
                // gains a language path segment before the page name.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    LegalLinkText(if (en) "Terms of Use" else "תנאי שימוש", "https://legal-pages.example${if (en) "/en" else ""}/terms")
                    LegalLinkText(if (en) "Privacy Policy" else "מדיניות פרטיות", "https://legal-pages.example${if (en) "/en" else ""}/privacy")
                }
            }
        }
    }
}

/**
 * Draws a static imitation of the app's top bar: three icon circles at the start and a settings
 * circle at the end. The Spacer with weight 1f takes all leftover width between them. A null color
 * gives icons in white at 85% alpha; the DESIGN preview passes its green instead.
 */
@Composable
private fun MockTopBar(color: Color? = null) {
    Ltr {
        val ink = color ?: Color.White.copy(alpha = 0.85f)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Icons.Filled.History,
                Icons.Filled.List,
                Icons.Filled.Schedule,
            ).forEach { resolvedIcon ->
                Box(
                    Modifier
                        .size(20.dp)
                        .background(Color.White.copy(alpha = 0.14f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(resolvedIcon, null, Modifier.size(10.dp), tint = ink)
                }
            }
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(20.dp)
                    .background(Color.White.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Settings, null, Modifier.size(10.dp), tint = ink)
            }
        }
    }
}

/**
 * Draws a mock progress bar: a 5dp track in 25% white with a solid white fill covering the fill
 * fraction of its width. For example, 0.62 covers 62% of the track. fillMaxWidth expects a
 * fraction between 0 and 1.
 */
@Composable
private fun WhiteBar(fill: Float) {
    Ltr {
        Box(Modifier.fillMaxWidth().height(5.dp).background(Color.White.copy(0.25f), CircleShape)) {
            Box(Modifier.fillMaxWidth(fill).fillMaxHeight().background(Color.White, CircleShape))
        }
    }
}

/**
 * Backdrop photo with the given id, decoded at half resolution. Falls back to a dark
 * gradient when no backdrop with that id has a photo.
 */
@Composable
private fun Photo(id: String) {
    val ctx = LocalContext.current
    // firstOrNull takes the first backdrop whose id matches. An unknown id gives a null bg, and so
    // a null src.
    val bg = AppBackdrops.all.firstOrNull { it.id == id }
    val src = bg?.photo
    // remember(id) decodes once per id and reuses the bitmap across recompositions. The decode
    // runs during composition. decodeResource can also return null, which likewise ends in the
    // gradient branch below.
    val bmp = remember(id) {
        src?.let { BitmapFactory.decodeResource(ctx.resources, it, BitmapFactory.Options().apply { inSampleSize = 2 }) }
    }
    if (bmp != null) {
        Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    } else {
        Box(
            Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF243B55), Color(0xFF141E30)))),
        )
    }
}

/** Clickable link text; opens [url] in a browser and ignores failures. */
@Composable
internal fun LegalLinkText(text: String, url: String) {
    // The failure case covers a device with no app that handles the view intent: runCatching
    // swallows the exception and the tap does nothing.
    val context: Context = LocalContext.current
    Text(
        text,
        modifier = Modifier.clickable {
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
    // The status text is chosen in priority order: subscribed gives "Active"; otherwise a known
    // price gives "<price> a month"; otherwise "Not active". In Hebrew, the price is wrapped in
    // U+2066 LEFT-TO-RIGHT ISOLATE and U+2069 POP DIRECTIONAL ISOLATE. This keeps the currency
    // sign and digits in their own order inside right-to-left text.
    val english = state.isEnglish
    val store = PremiumStore
    val status = when {
        store.isSubscribed -> if (english) "Active" else "פעיל"
        store.price != null -> {
            val price = store.price
            if (english) "$price a month" else "${"\u2066"}$price${"\u2069"} לחודש"
        }
        else -> if (english) "Not active" else "לא פעיל"
    }
    // appCard comes before clickable, so the whole styled card, not just its content, responds to
    // taps and calls onOpen.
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
        // The status colour follows isPremium(): the ok colour when premium, gold otherwise.
        Text(
            status,
            color = if (store.isPremium()) Palette.ok else Palette.gold,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
        // An AutoMirrored icon flips horizontally in right-to-left layouts, so the arrow always
        // points toward the end edge.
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
    // The caller's modifier comes first, then fillMaxWidth, so the button spans the available
    // width. Clipping before background and clickable makes both the fill and the press ripple
    // follow the 14dp corners. The 48dp minimum height meets the common touch-target size. When
    // disabled, the gold drops to 40% alpha and clicks are blocked.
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
    // Unlike the gold button, this does not fill the width; its width comes from the text plus
    // 16dp on each side unless the caller's modifier sets one. The border is drawn after the clip,
    // with the same 14dp shape.
    Box(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, Palette.gold.copy(alpha = 0.45f), RoundedCornerShape(14.dp))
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
    // There is no clip, background or horizontal padding, so the tappable area is the text width
    // by at least 48dp, and the press ripple is rectangular.
    Box(
        modifier.heightIn(min = 48.dp).clickable(enabled = enabled, onClick = onClick).padding(vertical = 13.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = Palette.soft(0.6f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// Small gold circle with a lock, marking a premium-only option.
@Composable
fun PremiumBadge(modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the fixed 18dp size, so callers can add alignment or
    // padding. The 10dp lock leaves 4dp of gold on each side.
    Box(
        modifier = modifier
            .size(18.dp)
            .background(Palette.gold, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Filled.Lock,
            contentDescription = "Premium",
            modifier = Modifier.size(10.dp),
            tint = Palette.onAccent,
        )
    }
}

/**
 * Shows the swipeable previews with page dots under them. feature decides which preview comes
 * first.
 */
@Composable
private fun PaywallShowcase(en: Boolean, feature: PremiumFeature?) {
    // The feature the user tapped, shown first, and the rest follow, so
    // the pager still carries them onward.
    val pages = remember(feature) {
        val all = PayPage.entries
        // The when has no else branch, so adding a PremiumFeature value fails to compile until it
        // is mapped here. GLASS has no feature of its own: it comes first only when feature is
        // null, and otherwise is reached by swiping.
        val first = when (feature) {
            null -> null
            PremiumFeature.PDF_EXPORT -> PayPage.REPORT
            PremiumFeature.LIVE_ACTIVITY -> PayPage.LOCK
            PremiumFeature.BACKGROUNDS -> PayPage.WALLPAPER
            PremiumFeature.DESIGN -> PayPage.DESIGN
        }
        // Moving the first page to the front keeps the list the same length as PayPage.entries.
        // For LIVE_ACTIVITY the list is LOCK, then every other page in enum order.
        if (first == null) all else listOf(first) + all.filter { it != first }
    }
    // The lambda reads pages.size, which always equals PayPage.entries.size, since reordering
    // never drops or adds a page.
    val pager = rememberPagerState(pageCount = { pages.size })
    // The pager is laid out left to right under any language, so the
    // first feature stays first on a right-to-left device.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A fixed height of 292 + 58 = 350dp is needed because the outer column scrolls
        // vertically. The previews fill their size and use weighted spacers, which need a bounded
        // height to lay out.
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxWidth()
                .height(292.dp + 58.dp),
        ) { p ->
            PayScreen(pages[p], en)
        }
        // Page dots below the pager; the current page gets a wider gold dot.
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            // Draws one dot per page. The current page gets an 18×6dp gold dot and the others get
            // 6×6dp dots. CircleShape on the 18×6 box rounds it into a pill.
            pages.forEachIndexed { i, _ ->
                Box(
                    modifier = Modifier
                        .size(width = if (i == pager.currentPage) 18.dp else 6.dp, height = 6.dp)
                        .background(
                            if (i == pager.currentPage) Palette.gold else Palette.fill(0.22f),
                            CircleShape,
                        ),
                )
            }
        }
    }
    }
}

/**
 * Gives one title per preview page in each language. The when covers every PayPage value without
 * an else, so a new page must get a title here.
 */
private fun pageTitle(p: PayPage, en: Boolean) = when (p) {
    PayPage.GLASS -> if (en) "Glass, over your own picture" else "זכוכית, מעל תמונה שלך"
    PayPage.DESIGN -> if (en) "Pop, and the Matrix" else "פופ, ומטריקס"
    PayPage.WALLPAPER -> if (en) "Nine photographs, or one of yours" else "תשע תמונות, או אחת משלך"
    PayPage.REPORT -> if (en) "A PDF ready for your boss" else "דוח PDF מוכן לבוס"
    PayPage.LOCK -> if (en) "Your pay on the lock screen" else "הכסף על מסך הנעילה"
}

/** One full-bleed paywall preview page for [page]; [en] picks English copy over Hebrew.
 *  Copy is brief so it fits the small preview. */
@Composable
internal fun PayScreen(page: PayPage, en: Boolean) {
    // Each branch draws a static mock screen that fills the pager page. It layers a background
    // (photo, gradient or rain), an optional darkening gradient, then a padded column of mock
    // content. All amounts, times and names are fixed strings and are not read from ClockState.
    when (page) {
        PayPage.GLASS -> {
            // Liquid glass over a desert-night photo.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The gradient runs from 45% black at the top to 5% at the middle, and the lower
                // half stays at 5%. This darkens the area behind the top bar and status card most.
                Photo("p.desertnight")
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(0.45f), 0.5f to Color.Black.copy(0.05f))))
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    MockTopBar()
                    // Translucent glass status card
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), RoundedCornerShape(18.dp))
                                    .border(1.dp, Color.White.copy(0.22f), RoundedCornerShape(18.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                            Box(Modifier.size(6.dp).background(Color.Green, CircleShape))
                            Text(if (en) "Working" else "עובד/ת", color = Color.White.copy(0.9f), fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.weight(1f))
                            Ltr { Text("20:14", color = Color.White.copy(0.7f), fontSize = 9.sp) }
                        }
                        Ltr {
                            Text("₪1,151.58", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        }
                        // 0.62 fills 62% of the bar, matching the other previews' use of WhiteBar
                        // as a shift-progress mock.
                        WhiteBar(0.62f)
                    }
                    // Small glass summary boxes
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        GlassTile(if (en) "Today" else "היום", "₪412", Modifier.weight(1f))
                        GlassTile(if (en) "This week" else "השבוע", "₪1,840", Modifier.weight(1f))
                    }
                    // The weighted spacer takes the leftover height, pushing the finish-shift pill
                    // to the bottom of the page.
                    Spacer(Modifier.weight(1f))
                    Box(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), CircleShape)
                                    .border(1.dp, Color.White.copy(0.25f), CircleShape)
                                    .padding(vertical = 11.dp),
                            contentAlignment = Alignment.Center,
                    ) {
                        Text(if (en) "Finish shift" else "סיום משמרת", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        PayPage.DESIGN -> {
            // Matrix rain behind bold green cards.
            Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
                // The rain is drawn first in the Box, so the cards below sit on top of it.
                MatrixRain(0.75f)
                // These four colours are the same literals that PopTile hard-codes for its
                // background, border, value and amount. A change here must be repeated there to
                // keep the tiles matching.
                val g = Color(0xFF00FF40); val soft = Color(0xFFD8FFE2); val dim = Color(0xFF6FBF83); val tileBg = Color(0xFF021002)
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    MockTopBar(g)
                    // Bold green month hero card
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(tileBg.copy(0.82f), RoundedCornerShape(22.dp))
                                    .border(1.dp, g.copy(0.55f), RoundedCornerShape(22.dp))
                                    .padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(if (en) "This month" else "החודש", color = dim, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Ltr { Text("₪6,240", color = soft, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
                    }
                    // Two pop stat tiles
                    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        // The first argument fills PopTile's label slot with an emoji, and the
                        // second fills its value slot with the caption.
                        PopTile("☀️", if (en) "Today" else "היום", "₪412", Modifier.weight(1f))
                        PopTile("📅", if (en) "Week" else "שבוע", "₪1,840", Modifier.weight(1f))
                    }
                    Spacer(Modifier.weight(1f))
                    Box(
                            Modifier.fillMaxWidth()
                                    .background(g, RoundedCornerShape(20.dp))
                                    .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center,
                    ) {
                        Text(if (en) "Start shift" else "התחלת משמרת", color = Color(0xFF001A06), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
        PayPage.WALLPAPER -> {
            // Photo wallpaper: a status card over a photo, with more photos to pick from.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Photo("p.sand")
                // This is a lighter overlay than the glass page: 28% black at the top, fading to
                // clear at the middle.
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(0.28f), 0.5f to Color.Transparent)))
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // "Any photo" callout pill
                    Text(
                            if (en) "📷 Your own photo" else "📷 תמונה משלך",
                            color = Color.White, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.background(Color.Black.copy(0.35f), CircleShape)
                                    .border(1f.dp, Color.White.copy(0.3f), CircleShape)
                                    .padding(horizontal = 9.dp, vertical = 5.dp),
                    )
                    // Small status card over the photo
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color.Black.copy(0.32f), RoundedCornerShape(18.dp))
                                    .border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(18.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(if (en) "Good evening, Dana" else "ערב טוב, דנה", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Ltr { Text("₪412", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold) }
                        WhiteBar(0.45f)
                    }
                    // Wallpaper thumbnails strip
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                        // Three thumbnails with weight 1f each split the row width, less two 9dp
                        // gaps, into equal thirds. The clip keeps each cropped photo inside the
                        // 11dp rounded corners. An id without a photo falls back to Photo's
                        // gradient.
                        listOf("p.clouds", "p.wave", "p.cityabove").forEach { r ->
                            Box(
                                    Modifier.weight(1f).height(44.dp)
                                            .clip(RoundedCornerShape(11.dp))
                                            .border(1f.dp, Color.White.copy(0.35f), RoundedCornerShape(11.dp)),
                                    contentAlignment = Alignment.TopStart,
                            ) { Photo(r) }
                        }
                    }
                }
            }
        }
        PayPage.REPORT -> {
            // Shift report card: header, shift rows, total, then a share button.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1A1D24), Color(0xFF0B0D11)))), contentAlignment = Alignment.TopStart) {
                Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Together with the weight-2 spacer at the bottom, this splits the free height
                    // 1:2. For example, 90dp of free space puts 30dp above the report card and
                    // 60dp below the share button.
                    Spacer(Modifier.weight(1f))
                    Column(
                            Modifier.fillMaxWidth()
                                    .background(Color(0xFFFAF8F3), RoundedCornerShape(12.dp))
                                    .padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Header
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(if (en) "Shift report" else "דוח משמרות", color = Color.Black.copy(0.75f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text(if (en) "1–30 September · Dana Cohen" else "1–30 בספטמבר · דנה כהן", color = Color.Black.copy(0.45f), fontSize = 7.5.sp)
                            }
                            Spacer(Modifier.weight(1f))
                            Icon(
                                    imageVector = Icons.Filled.Description,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = Color.Black.copy(0.35f),
                            )
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(0.12f)))
                        // The five amounts sum to 334.00 + 320.00 + 300.00 + 240.00 + 428.50 =
                        // 1,622.50, the total shown in the footer row. Keep the two in step when
                        // editing the sample.
                        val rows = if (en) listOf(
                                Triple("Mon 1 Sep", "08:00–16:20", "₪334.00"),
                                Triple("Tue 2 Sep", "09:00–17:00", "₪320.00"),
                                Triple("Thu 4 Sep", "16:00–23:30", "₪300.00"),
                                Triple("Sun 7 Sep", "08:00–14:00", "₪240.00"),
                                Triple("Mon 8 Sep", "08:00–18:10", "₪428.50"),
                        ) else listOf(
                                Triple("ב׳ 1 בספט׳", "08:00–16:20", "₪334.00"),
                                Triple("ג׳ 2 בספט׳", "09:00–17:00", "₪320.00"),
                                Triple("ה׳ 4 בספט׳", "16:00–23:30", "₪300.00"),
                                Triple("א׳ 7 בספט׳", "08:00–14:00", "₪240.00"),
                                Triple("ב׳ 8 בספט׳", "08:00–18:10", "₪428.50"),
                        )
                        // Each Triple is destructured into day, hours and money. Two equal
                        // weighted spacers split the leftover width evenly, placing the hours
                        // midway between the day and the amount.
                        for ((day, hours, money) in rows) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                                Text(day, color = Color.Black.copy(0.6f), fontSize = 8.sp, fontWeight = FontWeight.Medium)
                                Spacer(Modifier.weight(1f))
                                Ltr { Text(hours, color = Color.Black.copy(0.45f), fontSize = 8.sp) }
                                Spacer(Modifier.weight(1f))
                                Ltr { Text(money, color = Color.Black.copy(0.7f), fontSize = 8.5.sp, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Black.copy(0.12f)))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                            // The Hebrew label escapes its inner quote mark so the abbreviation
                            // keeps its quote inside the string literal.
                            Text(if (en) "Total" else "סה\"כ", color = Color.Black.copy(0.7f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            Ltr { Text("₪1,622.50", color = Color.Black.copy(0.85f), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                        }
                    }
                    // Share button
                    Row(
                            Modifier.fillMaxWidth().background(Palette.gold, CircleShape).padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                                imageVector = Icons.Filled.IosShare,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = Palette.onAccent,
                        )
                        Spacer(Modifier.width(7.dp))
                        Text(if (en) "Send to your boss" else "שליחה לבוס", color = Palette.onAccent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.weight(2f))
                }
            }
        }
        PayPage.LOCK -> {
            // Lock screen: the working clock and earnings over a cityscape.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The three-stop overlay (55%, then 25%, then 70% black) darkens the top and
                // bottom more than the middle, behind the date and time and behind the pill.
                Photo("p.cityabove")
                Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Black.copy(0.55f), Color.Black.copy(0.25f), Color.Black.copy(0.7f)))))
                Column(Modifier.fillMaxSize().padding(horizontal = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                            if (en) "Wednesday, 16 September" else "יום רביעי, 16 בספטמבר",
                            color = Color.White.copy(0.75f), fontSize = 10.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier.padding(top = 30.dp),
                    )
                    Ltr { Text("20:14", color = Color.White, fontSize = 58.sp, fontWeight = FontWeight.Bold) }
                    // The weighted spacer pushes the live-activity pill to the bottom. The fixed
                    // 16dp spacer after it keeps the pill off the page edge.
                    Spacer(Modifier.weight(1f))
                    // Working live-activity pill with the clock glyph
                    Row(
                            Modifier.fillMaxWidth()
                                    .background(Color.White.copy(0.18f), RoundedCornerShape(16.dp))
                                    .border(1.dp, Color.White.copy(0.18f), RoundedCornerShape(16.dp))
                                    .padding(11.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(Modifier.size(26.dp).background(Palette.gold, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                            Icon(
                                    imageVector = Icons.Filled.Schedule,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = Palette.onAccent,
                            )
                        }
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(if (en) "Money Clock" else "שעון הכסף", color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
                            Text(if (en) "4h 36m · counting" else "4:36 · סופר", color = Color.White.copy(0.7f), fontSize = 9.sp, maxLines = 1)
                        }
                        Ltr { Text("₪1,151.58", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                    }
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

// Small composable tiles that draw a bordered, rounded panel with label and price text.

@Composable
private fun GlassTile(label: String, money: String, modifier: Modifier) {
    // Draws a translucent white panel with a small label and a larger amount. The caller's
    // modifier comes first, so the weight passed in from the Row lets two tiles share the width
    // equally.
    Column(
        modifier =
            modifier
                .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(14.dp))
                .border(1.dp, Color.White.copy(alpha = 0.20f), RoundedCornerShape(14.dp))
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(label, color = Color.White.copy(alpha = 0.80f), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
        Ltr {
            Text(money, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Draws the green panel used on the DESIGN preview. label is drawn without a colour, so it uses
 * the default text colour. value is drawn in the dim green and money in the pale green; all three
 * panel colours repeat the DESIGN branch's literals.
 */
@Composable
private fun PopTile(label: String, value: String, money: String, modifier: Modifier) {
    Column(
        modifier =
            modifier
                .background(Color(0xFF021002).copy(alpha = 0.80f), RoundedCornerShape(18.dp))
                .border(1.dp, Color(0xFF00FF40).copy(alpha = 0.35f), RoundedCornerShape(18.dp))
                .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(label, fontSize = 10.sp)
            Text(value, color = Color(0xFF6FBF83), fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Ltr {
            Text(money, color = Color(0xFFD8FFE2), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Opens the store's subscription page, where the subscription is managed or cancelled. */
private fun openSubscriptionManagement(ctx: Context, store: PremiumStore) =
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.manageUrl()))) }

/** Opens the store's page for redeeming a promo code. */
private fun redeemCode(ctx: Context, store: PremiumStore) =
    runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(store.redeemUrl()))) }
