/*
 * Shows a full-width, centered number field for an invite code. It reads its text from hs and
 * writes every edit back through hub.set. The border is gold only while canLookup holds, which
 * signals when a lookup is possible.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.appChip

/**
 * Implements the composable function type, so an instance can be passed wherever composable
 * content is expected.
 */
internal class CodeFieldContent(
    private val hub: BusinessHubViewModel,
    private val hs: State<HubState>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        PlainField(
            value = hs.value.codeText,
            onValueChange = { v ->
                val digits = Invite.normalizeCode(v).filter(Char::isDigit).take(Invite.codeLength)
                hub.set { it.copy(codeText = digits) }
            },
            placeholder = "000000",
            modifier = Modifier.fillMaxWidth().appChip(BizUI.corner).border(
                1.dp, if (hs.value.canLookup) Palette.gold.copy(alpha = 0.6f) else Color.Transparent,
                RoundedCornerShape(BizUI.corner.dp),
            ).padding(vertical = 16.dp),
            keyboardType = KeyboardType.Number,
            textAlign = TextAlign.Center,
            fontSize = 34.sp,
        )
    }
}
