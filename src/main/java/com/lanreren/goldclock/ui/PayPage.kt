package com.lanreren.goldclock.ui

/** Which page of the design screen is showing. */
internal enum class PayPage { GLASS, DESIGN, WALLPAPER, REPORT, LOCK }
