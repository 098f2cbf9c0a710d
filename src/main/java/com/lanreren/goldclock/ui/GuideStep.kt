/*
 * Holds one guide step: an emoji, a Hebrew and English title and body, an optional highlight and
 * two placement flags.
 */
package com.lanreren.goldclock.ui

class GuideStep(
    val emoji: String,
    val titleHe: String,
    val titleEn: String,
    val bodyHe: String,
    val bodyEn: String,
    val highlight: String? = null,
    val atTop: Boolean = false,
    val isLast: Boolean = false,
)
