package com.lanreren.goldclock.ui.business

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Restore the window's soft keyboard mode */
internal fun DisposableEffectScope.chatSoftInputRestore(before: Int?, window: Window): DisposableEffectResult =
    onDispose { before?.let(window::setSoftInputMode) }
