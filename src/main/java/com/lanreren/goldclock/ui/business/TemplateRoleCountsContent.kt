/*
 * Edits per-role headcounts held in a shared MutableState map. Each role gets a headcount row
 * whose callback writes the new count back, and RoleCounts is the entry point that wraps this
 * private class.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class TemplateRoleCountsContent(
    private val roles: List<String>,
    private val countsState: MutableState<Map<String, Int>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        roles.forEachIndexed { index, role ->
            val count = countsState.value[role] ?: 0
            ShiftEditorHeadcountRow(role, roles, count) { newCount ->
                countsState.value = countsState.value + (role to newCount)
            }
            if (index < roles.size - 1) Hairline()
        }
    }
}

@Composable
internal fun ColumnScope.RoleCounts(roles: List<String>, countsState: MutableState<Map<String, Int>>) =
    with(TemplateRoleCountsContent(roles, countsState)) { invoke() }
