/*
 * Renders the body of the Reports screen as a composable on a ColumnScope, choosing a loading,
 * empty or list state from the loaded flag and report list the caller supplies. Retry, error
 * clearing and deletion go back up through callbacks, and the function keeps no state of its own.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatReport
import com.lanreren.goldclock.ui.Palette

/** Body of the "Reports" screen: an optional error banner, an info card, then a loading spinner,
 *  an empty state, or one card per reported message. */
@Composable
internal fun ColumnScope.ChatReportsContent(
    en: Boolean,
    reports: List<ChatReport>,
    loaded: Boolean,
    loadError: BusinessError?,
    onRetry: () -> Unit,
    onClearError: () -> Unit,
    onDelete: (ChatReport) -> Unit,
) {
    // The nested Column spaces the banner, info card and state content 12 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The banner appears only when loadError is non-null, and it sits above every state,
        // including the spinner.
        loadError?.let { BizErrorBanner(it, onRetry, onClearError) }
        BizCard(padding = 12) { BizInfoRow(s("דיווחי הודעות עם משתמשים יגיעו לכאן", "Reported user messages arrive here")) }
        when {
            // Loading is checked first, so an empty list that is still loading shows the spinner
            // rather than the empty state.
            !loaded -> Box(Modifier.fillMaxWidth().padding(top = 30.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.gold)
            }
            // This branch is reached only once loaded is true and the list is empty; otherwise
            // each report gets its own card, whose delete action calls onDelete with that report.
            reports.isEmpty() -> BizEmptyState(
                Icons.Filled.VerifiedUser,
                s("אין דיווחים", "No reports"),
                s("כשמישהו ידווח על הודעה, היא תופיע כאן ותקבל/י התראה.", "When someone reports a message it shows up here, and you get a notification."),
            )
            else -> reports.forEach { rep -> ReportCard(rep, en) { onDelete(rep) } }
        }
    }
}
