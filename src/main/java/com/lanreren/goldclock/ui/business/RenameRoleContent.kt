/*
 * Renders a card for renaming one role, as an object that is invoked like a composable function.
 * The caller owns renameText, which holds the draft name, and renaming, which this card sets to
 * null on both Save and Cancel. On Save, the trimmed draft is compared case-insensitively with the
 * business's other roles. A clash is sent to model.setError; otherwise renameRole is launched in
 * the given scope. An empty or unchanged name only clears renaming.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.appCard
import com.lanreren.goldclock.ui.appChip
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.Palette

import kotlin.text.take
import kotlin.text.trim

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * old is the role's current name: it is the rename target and the only name skipped in the clash
 * check.
 */
internal class RenameRoleContent(
    private val state: ClockState,
    private val old: String,
    private val business: Business,
    private val model: ManagerViewModel,
    private val scope: CoroutineScope,
    private val renameText: MutableState<String>,
    private val renaming: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            Modifier.fillMaxWidth().appCard(20, padding = 0).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                state.s("שינוי שם תפקיד", "Rename role"),
                color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold
            )
            Text(
                state.s(
                    "השם החדש יעודכן אצל כל העובדים ובכל המשמרות.",
                    "The new name updates for every member and shift."
                ),
                color = Palette.ivory.copy(alpha = 0.7f), fontSize = 13.sp
            )
            // Role names are capped at 24 characters
            PlainField(
                renameText.value, { renameText.value = it.take(24) },
                state.s("שם התפקיד", "Role name"), Modifier.fillMaxWidth().appChip(12).padding(12.dp)
            )
            BizPrimaryButton(state.s("שמור", "Save"), enabled = true) {
                val newName = renameText.value.trim()
                // renaming is cleared before any validation, so the editor state resets even when
                // the name is rejected or unchanged.
                renaming.value = null
                // For example, a draft of "  Cook " with old "Cook" trims to "Cook", equals old,
                // and sends nothing.
                if (newName.isNotEmpty() && newName != old) {
                    // Another role (other than the one being renamed) already uses this name
                    val conflicts = business.roles.any {
                        // Matching ignores case, so "cook" clashes with another role "Cook", while
                        // changing only the case of old itself passes because old is skipped.
                        it != old && it.equals(newName, ignoreCase = true)
                    }
                    // The rename runs asynchronously in scope, so this click handler returns
                    // before renameRole completes.
                    if (conflicts) model.setError(
                        BusinessError.InvalidInput(
                            state.s(
                                "כבר קיים תפקיד בשם הזה.",
                                "A role with that name already exists."
                            )
                        )
                    ) else scope.launch { model.renameRole(old, newName) }
                }
            }
            // Cancel leaves renameText untouched, so the draft stays in the caller's state.
            BizSecondaryButton(state.s("ביטול", "Cancel"), enabled = true) { renaming.value = null }
        }
    }
}
