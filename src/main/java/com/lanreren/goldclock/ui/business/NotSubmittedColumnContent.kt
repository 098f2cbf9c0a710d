/*
 * Lists every member who has not submitted. Each member gets a row with an avatar, their name, an
 * optional line of roles and a "Not submitted" chip, and hairlines separate the rows. The class
 * holds the list and the state. Its invoke is a ColumnScope extension, so it must be called from
 * inside a Column, for example through with(content) { invoke() }.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessMember
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

internal class NotSubmittedColumnContent(
    private val notSubmitted: List<BusinessMember>,
    private val state: ClockState,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The index is used only to decide where separators go, and an empty list draws nothing.
        notSubmitted.forEachIndexed { index, member ->
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MemberAvatar(member.displayName, 30, Palette.bronze)
                // weight(1f) gives the name column all the remaining width, which keeps the chip
                // at the end of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // An empty display name is replaced by a placeholder label instead of showing
                    // a blank line.
                    Text(
                        member.displayName.ifEmpty { state.s("ללא שם", "No name") },
                        color = Palette.ivory,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                    )
                    // The role line appears only when the member has roles, joined with a middle
                    // dot, so ["Bar", "Floor"] shows as "Bar · Floor".
                    if (member.assignedRoles.isNotEmpty()) {
                        Text(
                            member.assignedRoles.joinToString(" · "),
                            color = Palette.soft(0.45f),
                            fontSize = 11.sp,
                            maxLines = 1,
                        )
                    }
                }
                BizChip(
                    state.s("לא הגיש/ה", "Not submitted"),
                    Palette.bronze,
                    icon = Icons.Default.ErrorOutline,
                )
            }
            // Every row except the last is followed by a Hairline, so three members produce two
            // separators.
            if (index < notSubmitted.size - 1) {
                Hairline()
            }
        }
    }
}
