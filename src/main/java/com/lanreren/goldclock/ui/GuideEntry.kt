package com.lanreren.goldclock.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One entry in the app-guide content: an icon, a section title (bilingual)
 * and the explanation lines (bilingual).
 */
class GuideEntry(
    val icon: ImageVector,
    val titleHe: String,
    val titleEn: String,
    val linesHe: List<String>,
    val linesEn: List<String>
)
