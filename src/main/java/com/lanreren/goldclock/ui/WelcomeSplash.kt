/*
 * Centers a greeting above the user's name on the app background, choosing the greeting from the
 * language and gender strings, with one gold rule above and one below.
 */
package com.lanreren.goldclock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Welcome splash: a greeting in the chosen language (gendered in Hebrew) above the user's name,
 * framed by two short gold rules.
 */
@Composable
fun WelcomeSplashView(name: String, language: String, gender: String) {
    // Only the exact string "female" selects the feminine form; any other value, including an
    // empty one, gets the masculine greeting.
    val f = gender == "female"
    val greeting = when {
        // English is checked first, so gender is ignored there; any language other than "en" gets
        // a Hebrew greeting.
        language == "en" -> "Welcome"
        f -> "ברוכה הבאה"
        else -> "ברוך הבא"
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Drawn first so that it sits beneath the column.
        AppBackground()
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Padding is outside the 1 dp bar, so the gap to the greeting is 10 + 6 = 16 dp.
            Box(Modifier.padding(bottom = 10.dp).size(32.dp, 1.dp).background(Palette.gold))
            Text(
                greeting,
                color = Palette.soft(0.4f),
                fontSize = 12.sp, letterSpacing = 5.sp,
            )
            Text(
                name,
                color = Palette.goldSoft,
                fontSize = 38.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Serif,
            )
            // Mirrors the top rule, sitting 16 dp below the name.
            Box(Modifier.padding(top = 10.dp).size(32.dp, 1.dp).background(Palette.gold))
        }
    }
}
