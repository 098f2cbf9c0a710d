package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Draws a non-interactive top bar: no icon has a click handler, so it only shows what the real bar
 * looks like.
 */
@Composable
private fun MockTopBar(color: Color? = null) {
    Ltr {
        // A null color falls back to white at 85% alpha.
        val ink = color ?: Color.White.copy(alpha = 0.85f)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            listOf(
                Icons.Filled.History,
                Icons.Filled.List,
                Icons.Filled.Schedule,
            ).forEach { resolvedIcon ->
                Box(
                    Modifier
                        .size(20.dp)
                        .background(Color.White.copy(alpha = 0.14f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // A null content description marks the icon as decorative, so accessibility
                    // services skip it.
                    Icon(resolvedIcon, null, Modifier.size(10.dp), tint = ink)
                }
            }
            // Takes all leftover width of the full-width row, which pushes the settings icon to
            // the far end.
            Spacer(Modifier.weight(1f))
            Box(
                Modifier
                    .size(20.dp)
                    .background(Color.White.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Settings, null, Modifier.size(10.dp), tint = ink)
            }
        }
    }
}
