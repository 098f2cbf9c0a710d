package com.lanreren.goldclock.ui.business

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 恢复窗口软键盘模式 */
internal fun DisposableEffectScope.chatSoftInputRestore(before: Int?, window: Window): DisposableEffectResult =
    onDispose { before?.let(window::setSoftInputMode) }
