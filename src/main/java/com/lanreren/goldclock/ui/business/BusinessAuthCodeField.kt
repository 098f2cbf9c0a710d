package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.appChip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Entry field for the e-mail code; keeps only digits and submits once eight are entered. */
@Composable
internal fun BusinessAuthCodeField(scope: CoroutineScope, code: MutableState<String>) = PlainField(
    value = readCode(code),
    onValueChange = { value ->
        val clean = value.filter { it.isDigit() }.take(8)
        val changed = clean != readCode(code)
        writeCode(code, clean)
        if (changed && clean.length == 8) scope.launch { verifyDigits(clean) }
    },
    placeholder = "0".repeat(8),
    modifier =
        Modifier.fillMaxWidth().appChip(14).padding(14.dp),
    keyboardType = KeyboardType.NumberPassword,
    textAlign = TextAlign.Center,
)
