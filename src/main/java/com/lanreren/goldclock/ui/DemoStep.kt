package com.lanreren.goldclock.ui

/** Which interactive step of the tutorial demo is active. */
internal enum class DemoStep { STYLE, BRIGHTNESS, PALETTE, TUNE }
