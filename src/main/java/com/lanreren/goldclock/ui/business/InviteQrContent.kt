/*
 * Shows an invite's QR bitmap above a centered hint that scanning opens the join screen. While the
 * bitmap is null, a progress spinner is shown in its place. qr is a fixed constructor value, so
 * this instance never switches from spinner to image on its own. That switch happens only when a
 * new instance is composed with a non-null bitmap.
 */
package com.lanreren.goldclock.ui.business

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

// ── QR content ────────────────────────────────────────────────────────────────

internal class InviteQrContent(
    val qr: Bitmap?,
    val state: ClockState
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null qr is shown only as loading; this code has no separate failure display.
            if (qr != null) {
                // The image has a fixed size of 220 dp and sits on a white rounded tile with 12 dp
                // of padding. This keeps a light margin around the code whatever the surrounding
                // colors are. FilterQuality.None scales the bitmap without smoothing, so module
                // edges stay crisp for scanners.
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.size(220.dp)
                        .background(Color.White, RoundedCornerShape(14.dp))
                        .padding(12.dp),
                    filterQuality = FilterQuality.None
                )
            } else {
                CircularProgressIndicator(color = Palette.gold)
            }
            // The hint is shown under both the spinner and the image, so its text is visible
            // before the QR has loaded.
            Text(
                state.s("סריקה פותחת ישירות את מסך ההצטרפות באפליקציה.", "Scanning opens the join screen in the app directly."),
                color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}
