package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.lanreren.goldclock.premium.PremiumFeature

// Small gold circle with a lock, marking a premium-only option.
@Composable
fun PremiumBadge(modifier: Modifier = Modifier) {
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

@Composable
private fun PaywallShowcase(en: Boolean, feature: PremiumFeature?) {
    // The feature the user tapped, shown first, and the rest follow, so
    // the pager still carries them onward.
    val pages = remember(feature) {
        val all = PayPage.entries
        // The when is used as a value, so it must cover every PremiumFeature; a new feature will
        // not compile until it gets a page here. GLASS has no matching feature and is reached only
        // by swiping.
        val first = when (feature) {
            null -> null
            PremiumFeature.MONTHLY_REPORT -> PayPage.REPORT
            PremiumFeature.LOCK_SCREEN -> PayPage.LOCK
            PremiumFeature.WALLPAPER -> PayPage.WALLPAPER
            PremiumFeature.DESIGN -> PayPage.DESIGN
        }
        // Moving the first page to the front keeps the list the same length as PayPage.entries.
        // For LOCK_SCREEN the list is LOCK, then every other page in enum order.
        if (first == null) all else listOf(first) + all.filter { it != first }
    }
    // The page count is read from pages, which is rebuilt only when the feature changes.
    val pager = rememberPagerState(pageCount = { pages.size })
    // The pager is laid out left to right under any language, so the
    // first feature stays first on a right-to-left device.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
        HorizontalPager(
            state = pager,
            modifier = Modifier
                .fillMaxWidth()
                .height(292.dp + 58.dp),
        ) { p ->
            PaywallShowcasePage(pages, en)
        }
        // Page dots below the pager; the current page gets a wider gold dot.
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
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
 * Any language other than English gets the Hebrew title.
 */
private fun pageTitle(p: PayPage, en: Boolean) = when (p) {
    PayPage.GLASS -> if (en) "Glass, over your own picture" else "זכוכית, מעל תמונה שלך"
    PayPage.DESIGN -> if (en) "Pop, and the Matrix" else "פופ, ומטריקס"
    PayPage.WALLPAPER -> if (en) "Nine photographs, or one of yours" else "תשע תמונות, או אחת משלך"
    PayPage.REPORT -> if (en) "A PDF ready for your boss" else "דוח PDF מוכן לבוס"
    PayPage.LOCK -> if (en) "Your pay on the lock screen" else "הכסף על מסך הנעילה"
}
