/*
 * When the Compose effect that returned it is disposed, tells the owner the sheet is closed by
 * passing false to the callback.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.runtime.DisposableEffectResult

class SheetOpenDisposable(
    private val onSheetOpen: (Boolean) -> Unit,
) : DisposableEffectResult {
  override fun dispose() {
    onSheetOpen(false)
  }
}
