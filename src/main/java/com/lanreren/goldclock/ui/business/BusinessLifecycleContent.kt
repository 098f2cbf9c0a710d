/*
 * Renders the close, reopen and delete section of a business's settings. It shows either a close
 * block or a reopen block, chosen by whether the business is active, and then always shows a
 * delete block after a separator. Close and delete do no work here: their buttons only set the
 * confirmClose or showDelete flag to true. Reopen is the one action that calls the view model,
 * launching vm.reactivate() in the given coroutine scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one business snapshot plus state handles. The business is a plain value, so the
 * active-or-closed choice follows the business passed at construction, while ms is observed on
 * every composition.
 */
internal class BusinessLifecycleContent(
    private val business: Business,
    private val state: ClockState,
    private val confirmClose: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val vm: ManagerViewModel,
    private val ms: State<ManagerState>,
    private val showDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // For example, when isActive is false, the close block and its button are left out
                // entirely and the reopen block is shown in their place.
                if (business.isActive) {
                    // Close the business
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(state.s("\u05e1\u05d2\u05d9\u05e8\u05ea \u05d4\u05e2\u05e1\u05e7", "Close the business"),
                            color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(state.s("\u05de\u05e7\u05e4\u05d9\u05d0 \u05d0\u05ea \u05d4\u05e2\u05e1\u05e7: \u05d0\u05d9\u05df \u05d4\u05e8\u05e9\u05de\u05d5\u05ea, \u05d0\u05d9\u05df \u05d4\u05e6\u05d8\u05e8\u05e4\u05d5\u05d9\u05d5\u05ea. \u05d4\u05e0\u05ea\u05d5\u05e0\u05d9\u05dd \u05e0\u05e9\u05de\u05e8\u05d9\u05dd.",
                                "Freezes the business: no claims, no joins. Data is kept."),
                            color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
                        // The click sets confirmClose to true and does nothing else, so closing
                        // the business relies on whatever acts on that flag.
                        BizSecondaryButton(state.s("\u05e1\u05d2\u05d5\u05e8 \u05e2\u05e1\u05e7", "Close business"),
                            Icons.Default.Lock, true, tint = Palette.red) { confirmClose.value = true }
                    }
                } else {
                    // Reopen
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(state.s("\u05e4\u05ea\u05d9\u05d7\u05ea \u05d4\u05e2\u05e1\u05e7 \u05de\u05d7\u05d3\u05e9", "Reopen the business"),
                            color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Text(state.s("\u05d4\u05e2\u05d5\u05d1\u05d3\u05d9\u05dd \u05d9\u05d5\u05db\u05dc\u05d5 \u05e9\u05d5\u05d1 \u05dc\u05d4\u05d9\u05e8\u05e9\u05dd \u05dc\u05de\u05e9\u05de\u05e8\u05d5\u05ea \u05d5\u05dc\u05d4\u05e6\u05d8\u05e8\u05e3 \u05e2\u05dd \u05e7\u05d5\u05d3.",
                                "Staff can claim shifts and join with a code again."),
                            color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
                        // Reading ms.value.isBusy during composition makes the button recompose
                        // when the manager state changes. The suspend call reactivate() is
                        // launched in scope because a click handler cannot suspend.
                        BizPrimaryButton(state.s("\u05e4\u05ea\u05d7 \u05de\u05d7\u05d3\u05e9", "Reopen"), Icons.Default.LockOpen,
                            busy = ms.value.isBusy, fullWidth = true,
                            onClick = { scope.launch { vm.reactivate() } })
                    }
                }

                // Hairline separates the lifecycle action above from the delete block below.
                Hairline()

                // Delete (always available)
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(state.s("\u05de\u05d7\u05d9\u05e7\u05ea \u05d4\u05e2\u05e1\u05e7", "Delete the business"),
                        color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                    Text(state.s(
                        "\u05de\u05d5\u05d7\u05e7 \u05dc\u05e6\u05de\u05d9\u05ea\u05d5\u05ea \u05d0\u05ea \u05d4\u05e2\u05e1\u05e7, \u05d4\u05dc\u05d5\u05d7\u05d5\u05ea, \u05d4\u05de\u05e9\u05de\u05e8\u05d5\u05ea \u05d5\u05d4\u05d7\u05d1\u05e8\u05d9\u05dd. \u05d0\u05d9 \u05d0\u05e4\u05e9\u05e8 \u05dc\u05e9\u05d7\u05d6\u05e8.",
                        "Permanently deletes the business, schedules, shifts and members. This cannot be undone."),
                        color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp)
                    // Outside the isActive branch, so delete is offered for both active and closed
                    // businesses. As with close, the click only raises the showDelete flag.
                    BizDestructiveButton(state.s("\u05de\u05d7\u05e7 \u05e2\u05e1\u05e7 \u05dc\u05e6\u05de\u05d9\u05ea\u05d5\u05ea", "Delete business permanently")) {
                        showDelete.value = true
                    }
                }
            }
        }

}
