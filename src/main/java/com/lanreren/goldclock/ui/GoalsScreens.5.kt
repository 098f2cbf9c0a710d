package com.lanreren.goldclock.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun Sheet(title: String, action: Pair<String, () -> Unit>?, actionColor: Color = Palette.gold, trailing: @Composable () -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        // Keeps header and content clear of the status bar, navigation bar and keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // A Box, not a Row, keeps the title centred on the full width whatever the action and
            // trailing widths; the three may overlap.
            Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // A null action leaves the start slot empty.
                if (action != null) Text(action.first, Modifier.align(Alignment.CenterStart).clickable { action.second() }, color = actionColor, fontSize = 16.sp)
                Text(title, Modifier.align(Alignment.Center), color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
            }
            // Content stacks below the header.
            content()
        }
    }
}
