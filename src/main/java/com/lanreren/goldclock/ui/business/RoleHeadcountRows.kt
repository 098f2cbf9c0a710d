/*
 * Shows one headcount editor row per role, reading counts from the shared map (a missing role
 * counts 0) and writing edits back into it.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanreren.goldclock.business.model.Shift

@Composable
internal fun ColumnScope.RoleHeadcountRows(roles: List<String>, shift: Shift?, counts: MutableState<Map<String, Int>>) {
    roles.forEachIndexed { index, role ->
        val count = counts.value[role] ?: 0
        val assigned = shift?.assignedCount(role) ?: 0
        // The lambda is kept per role across recompositions, and assigning a new map instead of
        // mutating the old one makes the state change observable.
        val onChange = remember(role) {
            { value: Int -> counts.value = counts.value + (role to value) }
        }
        ShiftEditorHeadcountRow(role, roles, count, assigned, onChange)
        if (index < roles.size - 1) Hairline(10)
    }
}
