package com.lanreren.goldclock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Preview of the goals card. It draws a titled column with two rows,
// each showing a label, a progress rail and a percentage.
@Composable private fun PreviewGoalsCard(english: Boolean) {
    Column(modifier = Modifier.fillMaxWidth().appCard(padding = 12.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(if (english) "GOALS" else "יעדים", color = Palette.dim, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        // `to` is left-associative, so each entry is ((emoji, title), progress); the destructuring
        // below relies on that nesting.
        val goals = listOf(
            "✈️" to (if (english) "Trip abroad" else "טיסה לחו״ל") to 0.62,
            "📱" to (if (english) "New iPhone" else "אייפון חדש") to 0.37
        )
        goals.forEach { (label, progress) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(label.first, fontSize = 12.sp)
                // The fixed width and single line keep every rail starting at the same x.
                Text(label.second, color = Palette.ivory.copy(alpha = 0.85f), fontSize = 11.5.sp, modifier = Modifier.width(78.dp), maxLines = 1)
                ProgressRail(progress, Modifier.weight(1f))
                // toInt truncates toward zero, so 0.62 shows 62% and a product landing just under
                // a whole number drops one point.
                Ltr { Text("${(progress * 100).toInt()}%", color = Palette.dim, fontSize = 10.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(28.dp)) }
            }
        }
    }
}
