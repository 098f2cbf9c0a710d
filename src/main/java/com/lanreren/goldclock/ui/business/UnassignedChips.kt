/*
 * Draws one faded ivory chip for each coverage member who has no shift. Each chip is labelled with
 * the name the view model looks up from that member's userRecordID.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

import com.lanreren.goldclock.ui.Palette

internal class UnassignedChips(
    private val coverage: Coverage,
    private val vm: ManagerViewModel,
) {
  @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
  @Composable
  operator fun invoke(scope: FlowRowScope) {
    for (member in coverage.membersWithoutShift) {
      BizChip(text = vm.name(member.userRecordID), tint = Palette.ivory.copy(alpha = 0.8f))
    }
  }
}
