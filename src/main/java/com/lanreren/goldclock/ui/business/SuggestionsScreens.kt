/*
 * Shows the suggestion feature in two ways, a settings-style row and a full-screen prompt, and
 * both lead to the same form. Each of them holds a local flag that composes SuggestionSheet while
 * it is true, and the sheet's close callback clears that flag. The sheet reads the weekly
 * allowance, the sending flag and the error from SuggestionService's state flows, and asks the
 * service to send the trimmed text. The prompt records that the user was asked as soon as it
 * appears. Leaving the form from the prompt also dismisses the prompt.
 */
package com.lanreren.goldclock.ui.business

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.supabase.SuggestionService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.AppBackground
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import kotlinx.coroutines.launch

/**
 * Suggestions: a row that opens the form, the form itself, and a
 * full-screen prompt that leads to the same form.
 */

// ─── The row ────────────────────────────────────────────────────────────────

@Composable
fun SuggestionRow(state: ClockState) {
    // The form is composed only while this flag is true, so its typed text and sent state are
    // dropped each time it closes and opens again.
    var open by remember { mutableStateOf(false) }
    val en = state.isEnglish
    // The card is drawn before clickable and the inner padding comes after it, so the whole card,
    // padding included, is the touch target.
    Row(
        Modifier.fillMaxWidth().appCard(16, padding = 0).clickable { open = true }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Filled.Lightbulb, null, Modifier.size(22.dp), tint = Palette.gold)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(if (en) "Ideas for the app" else "הצעות לשיפור",
                color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(if (en) "Something to add, change or fix? Write it here — it reaches us."
                 else "משהו להוסיף, לשנות או לתקן? כתבו כאן — זה מגיע אלינו.",
                color = Palette.soft(0.55f), fontSize = 12.sp)
        }
        // The auto-mirrored arrow flips to point left under a right-to-left layout.
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp),
            tint = Palette.soft(0.4f))
    }
    // Closing the sheet only resets the flag, and the row stays in place behind it.
    if (open) SuggestionSheet(state) { open = false }
}

// ─── The form ───────────────────────────────────────────────────────────────

@Composable
fun SuggestionSheet(state: ClockState, onClose: () -> Unit) {
    val en = state.isEnglish
    // left is nullable. Null hides the allowance line and does not block sending.
    val left by SuggestionService.left.collectAsState()
    val isSending by SuggestionService.isSending.collectAsState()
    val err by SuggestionService.error.collectAsState()

    // text holds the raw input. Its trimmed form, clean, is what is counted, checked and sent, so
    // leading or trailing spaces never count toward the limits.
    var text by remember { mutableStateOf("") }
    // sent becomes true only after a successful send, and it swaps the form for the confirmation.
    var sent by remember { mutableStateOf(false) }
    val clean = text.trim()
    // Sends run in this scope, which is cancelled when the sheet leaves composition, so closing
    // during a send cancels the coroutine and sent is never set.
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Runs each time the sheet enters composition, so the allowance is fetched again on every
    // opening.
    LaunchedEffect(Unit) { SuggestionService.refreshLeft() }

    BizSheet(
        if (en) "Ideas for the app" else "הצעות לשיפור",
        onClose
    ) {
        // Done calls onClose directly, so when the sheet was opened from the prompt it dismisses
        // the prompt too.
        if (sent) {
            Column(Modifier.fillMaxWidth().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Icon(Icons.Filled.CheckCircle, null, Modifier.size(48.dp), tint = Palette.ok)
                Text(if (en) "It arrived." else "זה הגיע.",
                    color = Palette.ivory, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(if (en)
                    "Noam reads these himself. If your idea is built, it will be in one of the next versions — and there is no need to send it twice."
                    else "נועם קורא את אלה בעצמו. אם הרעיון ייבנה, הוא יופיע באחת הגרסאות הבאות — ואין צורך לשלוח אותו שוב.",
                    color = Palette.soft(0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)
                Text(if (en) "Done" else "סיום",
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp)).background(Palette.gold)
                        .clickable(onClick = onClose).padding(vertical = 14.dp),
                    color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {

                Text(if (en)
                    "What would you add, change or take away? Anything at all — a screen that is awkward, a number that should be somewhere else, a feature you keep looking for."
                    else "מה הייתם מוסיפים, משנים או מורידים? כל דבר — מסך שמסורבל, מספר שהיה צריך להיות במקום אחר, תכונה שאתם כל הזמן מחפשים.",
                    color = Palette.soft(0.6f), fontSize = 14.sp)

                Box(Modifier.fillMaxWidth().appCard(16, padding = 0).heightIn(min = 190.dp).padding(16.dp)) {
                    // The field sets no length cap of its own. Typing past 1000 characters only
                    // pushes the counter over the limit and disables sending.
                    PlainField(text, { text = it },
                        if (en) "For example: let me copy last week's schedule onto this one."
                        else "לדוגמה: תנו לי להעתיק את הסידור של שבוע שעבר לשבוע הזה.",
                        Modifier.fillMaxWidth().heightIn(min = 160.dp),
                        fontSize = 15.sp, singleLine = false)
                }

                Row(Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start) {
                    left?.let {
                        // Only a count of exactly one uses the singular wording. Zero and every
                        // other count use the plural, so left = 3 gives "3 suggestions left this
                        // week".
                        Text(if (it == 1) (if (en) "One suggestion left this week"
                                           else "נשארה הצעה אחת השבוע")
                             else if (en) "$it suggestions left this week"
                             else "נשארו $it הצעות השבוע",
                            color = Palette.soft(0.45f), fontSize = 12.sp)
                    }
                    Spacer(Modifier.weight(1f))
                    // Counts trimmed characters, so input of two spaces, "hi", then two spaces
                    // shows 2/1000.
                    LTRText("${clean.length}/1000", 12, color = Palette.soft(0.45f))
                }

                // A missing allowance counts as one left.
                val canSend = clean.length in 5..1000 && (left ?: 1) > 0
                // For example, a 4-character note is rejected, and so is any note once left is 0.
                // Between 5 and 1000 trimmed characters, with left null or positive, the note is
                // allowed.
                BizPrimaryButton(
                    if (en) "Send" else "שליחה",
                    Icons.Filled.Send,
                    isSending,
                    canSend
                ) {
                    scope.launch {
                        // A false result leaves the form and its text untouched, so the user can
                        // send again.
                        if (SuggestionService.send(clean)) sent = true
                    }
                }

                Text(if (en)
                    "We read every one. Nothing else is sent with it — no name, no hours, no pay; only which part of the app it came from and which version you are on."
                    else "אנחנו קוראים כל אחת. לא נשלח איתה שום דבר נוסף — לא שם, לא שעות ולא שכר; רק מאיזה חלק באפליקציה זה נכתב ובאיזו גרסה.",
                    color = Palette.soft(0.4f), fontSize = 11.sp)
            }
        }
    }

    // Sits outside BizSheet, so the alert can appear in both the form and the confirmation states.
    // Dismissing it clears the shared error value in SuggestionService.
    BizErrorAlert(err, { SuggestionService.error.value = null })
}

// ─── The prompt ─────────────────────────────────────────────────────────────

/**
 * A full-screen prompt that leads to the suggestion form; "not now" and
 * back both dismiss it.
 */
@Composable
fun SuggestionPrompt(state: ClockState, onDismiss: () -> Unit) {
    val en = state.isEnglish
    // While true, the form is composed over the prompt.
    var writing by remember { mutableStateOf(false) }

    // Opening the prompt counts as having been asked.
    androidx.compose.runtime.LaunchedEffect(Unit) { SuggestionService.markAsked() }
    // Back dismisses the prompt while it is shown.
    BackHandler(onBack = onDismiss)

    // The prompt sets its own layout direction from the language, left-to-right for English and
    // right-to-left otherwise, so alignment and mirrored icons follow the text.
    val dir = if (en)
        androidx.compose.ui.unit.LayoutDirection.Ltr
    else androidx.compose.ui.unit.LayoutDirection.Rtl
    androidx.compose.runtime.CompositionLocalProvider(
        androidx.compose.ui.platform.LocalLayoutDirection provides dir
    ) {
        // Children draw in order, so the background sits at the bottom and the sheet, composed
        // last, covers the prompt.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AppBackground()
            Column(
                Modifier.fillMaxSize().padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically)
            ) {
                Box(
                    Modifier.size(78.dp)
                        .background(Palette.gold.copy(alpha = 0.16f), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.Lightbulb, null, Modifier.size(34.dp), tint = Palette.gold)
                }

                Text(if (en) "Any ideas for the app?" else "יש לך רעיונות לשיפור?",
                    color = Palette.ivory, fontSize = 24.sp, fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)

                Text(if (en)
                    "You have been using it for a while now. If there is something you would add, change or fix — this is the place, and it comes straight to us."
                    else "אתם כבר משתמשים בה זמן מה. אם יש משהו שהייתם מוסיפים, משנים או מתקנים — זה המקום, וזה מגיע ישר אלינו.",
                    color = Palette.soft(0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)

                // Only opens the form. The prompt stays underneath until the form closes.
                Text(if (en) "I have an idea" else "יש לי רעיון",
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp)).background(Palette.gold)
                        .clickable { writing = true }.padding(vertical = 15.dp),
                    color = Palette.onAccent, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center)

                // Dismisses without sending. markAsked has already run by now, so skipping still
                // counts as having been asked.
                Text(if (en) "Not now" else "לא עכשיו",
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp),
                    color = Palette.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }

            if (writing) {
                // Closing the form from here, with or without sending, also dismisses the prompt,
                // so the user never lands back on it.
                SuggestionSheet(state) {
                    writing = false
                    onDismiss()
                }
            }
        }
    }
}
