package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.ui.Palette

/** "HH:MM" of a minute of the day; each valid time typed is handed to [onChange] as minutes. */
@Composable
fun MinuteField(minutes: Int, onChange: (Int) -> Unit, size: Int = 15) {
    val text = remember(minutes) { mutableStateOf("%02d:%02d".format(minutes / 60 % 24, minutes % 60)) }
    BasicTextField(
        text.value,
        { v ->
            text.value = v.take(5)
            val parts = v.split(":").mapNotNull { it.trim().toIntOrNull() }
            if (parts.size == 2 && parts[0] in 0..23 && parts[1] in 0..59) onChange(parts[0] * 60 + parts[1])
        },
        Modifier.width((size * 4).dp),
        textStyle = TextStyle(color = Palette.gold, fontSize = size.sp, fontWeight = FontWeight.SemiBold),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
