/*
 * Builds the account and settings panel as one composable column. The class captures the clock
 * state, view model, settings and callbacks when it is constructed, and its invoke operator then
 * emits the panel. That operator is an extension on AnimatedVisibilityScope, so it can only be
 * called from inside an animated-visibility content block. Every row reads its labels through
 * state.s, which is given a Hebrew string and an English one. The final row deletes nothing
 * itself; it only raises confirmDeleteAllState, and whoever owns that state shows the
 * confirmation.
 */
package com.lanreren.goldclock.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.ui.business.AccountStatusRow
import com.lanreren.goldclock.ui.business.AppSideSwitcher
import com.lanreren.goldclock.ui.business.DeleteAccountRow
import com.lanreren.goldclock.ui.business.JoinBusinessSettingsRow

/**
 * confirmDeleteAllState is owned by the caller and is only ever written here, never reset, so
 * clearing it after a confirm or cancel is the caller's job.
 */
internal class AccountSettingsContent(
    private val state: ClockState,
    private val confirmDeleteAllState: MutableState<Boolean>,
    private val model: EarningsViewModel,
    private val settings: Settings,
    private val onOpenPaywall: (PremiumFeature) -> Unit,
    private val onOpenGuide: (() -> Unit)?,
) {
        @Composable
        operator fun AnimatedVisibilityScope.invoke() {
            // The background has square top corners and 16 dp rounded bottom corners, and the 12
            // dp spacing applies between every row below.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth()
                    .background(
                        Palette.card,
                        RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 16.dp, bottomEnd = 16.dp),
                    )
                    .padding(16.dp),
            ) {
                // ─── הגדרות חשבון והתקנה ───────────────
                AccountStatusRow(state)

                // ─── מעבר בין האפליקציות (מול הבעל / מול העובד) ───────────
                AppSideSwitcher(state)

                // ─── שיוך המכשיר הזה לעסק ───────────
                JoinBusinessSettingsRow(state)

                // A new SettingsCardContent is built on every recomposition and then invoked with
                // the SettingCard lambda's receiver, passed as this.
                SettingCard { SettingsCardContent(settings, state, model)(this) }

                // This card is invoked differently: a new ReminderCardContent instance is built,
                // and its member Content is called through with().
                SettingCard { with(ReminderCardContent(settings, state, model)) { Content() } }

                SettingCard { LiveActivityContent(state, settings, onOpenPaywall, model) }

                // ─── מדריך האפליקציה ─
                if (onOpenGuide != null) {
                    // The non-null check smart-casts onOpenGuide for this call, which compiles
                    // because it is a private val. When onOpenGuide is null, the guide row is left
                    // out entirely.
                    NavRow(
                        Icons.Filled.MenuBook,
                        state.s("מדריך האפליקציה", "App guide"),
                        state.s("איך הכול עובד, בקצרה", "How it all works, briefly"),
                        onOpenGuide,
                    )
                }

                // ─── מחיקת חשבון ─
                Box(
                    Modifier.fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .height(1.dp)
                        .background(Palette.fill(0.12f))
                )
                // The 1 dp divider above, with 4 dp vertical padding, visually separates this and
                // the reset row from the settings cards.
                DeleteAccountRow(state)

                // ─── איפוס אפליקציה + מחיקת כל הנתונים ──────
                // הלחיצה רק מסמנת שיש לבקש אישור למחיקה.
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .background(Palette.red.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
                        .border(1.dp, Palette.red.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .clickable { confirmDeleteAllState.value = true }
                        .padding(16.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // A null contentDescription means the icon adds nothing for accessibility, so
                    // the title text below carries the row's meaning.
                    Icon(Icons.Filled.Delete, contentDescription = null, tint = Palette.red, modifier = Modifier.size(20.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            state.s("איפוס אפליקציה ומחיקת כל הנתונים", "Reset the app and delete all data"),
                            color = Palette.red, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        )
                        // The subtitle is drawn at half-alpha ivory so it reads as secondary to
                        // the red title.
                        Text(
                            state.s(
                                "האפליקציה חוזרת למצב של התקנה חדשה: היסטוריה, פרופילים, יעדים, הגדרות ויציאה מהחשבון",
                                "The app returns to a fresh install: history, profiles, goals, settings, and you are signed out",
                            ),
                            color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp,
                        )
                    }
                }
            }
        }
}
