/*
 * Lays out the report form for one chat message as a Compose column: a preview card, reason chips,
 * an optional details field, a block toggle, a notice about who receives the report, and a send
 * button. Every form value lives in a MutableState that the caller passes in, so this class only
 * reads and writes those holders and recomposes when they change. On send it sets isSending, then
 * launches sendChatReport in the supplied scope and hands it the same state holders rather than
 * their current values.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.ChatLimits
import com.lanreren.goldclock.business.model.ChatMessage
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of [ChatReportSheet]: a preview of the reported message, the reason chips,
 *  optional details, the block toggle and the send button. */
internal class ChatReportSheetContent(
    private val name: String,
    private val context: ChatContext,
    private val scope: CoroutineScope,
    private val message: ChatMessage,
    private val onDone: (Boolean) -> Unit,
    private val reasons: List<Pair<String, String>>,
    private val reason: MutableState<Int?>,
    private val details: MutableState<String>,
    private val alsoBlock: MutableState<Boolean>,
    private val isSending: MutableState<Boolean>,
    private val error: MutableState<BusinessError?>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be invoked from inside a
     * column. FlowRow needs the experimental layout opt-in.
     */
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        // This inner Column sets its own 16 dp spacing, so the gaps between sections do not depend
        // on how the caller's column is arranged.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            BizCard {
                reportPreview(name, message)
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(s("מה הבעיה?", "What's wrong?"), color = Palette.ivory.copy(alpha = 0.8f), fontSize = 14.sp)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The reason state is passed as a holder, not a value, so a pick made in the
                    // chips changes it and recomposes this form, including the send button's
                    // enabled check.
                    ReasonChips(reasons, reason)
                }
            }

            // Each edit is written straight back into the shared details state, capped at
            // ChatLimits.reasonMaxLength.
            BizTextField(
                label = s("פרטים (לא חובה)", "Details (optional)"),
                placeholder = s("מה קרה?", "What happened?"),
                value = details.value,
                onValueChange = { details.value = it },
                maxLength = ChatLimits.reasonMaxLength,
            )

            // Flipping this only updates alsoBlock. The value is then passed to sendChatReport
            // with the rest of the form.
            BizToggleRow(
                title = s("לחסום גם את $name", "Also block $name"),
                subtitle = s(
                    "ההודעות שלו/ה יוסתרו ממך, והוא/היא לא יוכל/תוכל לכתוב לך בפרטי.",
                    "Their messages are hidden from you and they can't write to you privately.",
                ),
                checked = alsoBlock.value,
                onCheckedChange = { alsoBlock.value = it },
            )

            // The wording depends on context.isOwner. An owner is told the report goes only to the
            // service, which may delete the message and remove the writer. Anyone else is told it
            // also goes to the business owner.
            Text(
                if (context.isOwner) {
                    s(
                        "הדיווח נשלח לשעון הכסף עם עותק של ההודעה. אנחנו בודקים כל דיווח תוך 24 שעות, ויכולים למחוק את ההודעה ולהוציא את הכותב/ת מהעסק. הדיווח נשמר 180 יום, ו-$name לא מקבל/ת הודעה על כך.",
                        "The report goes to Money Clock with a copy of the message. We review every report within 24 hours and can delete the message and remove the writer from the business. It is kept for 180 days, and $name isn't told.",
                    )
                } else {
                    s(
                        "הדיווח נשלח לבעל/ת העסק ולשעון הכסף עם עותק של ההודעה. אנחנו בודקים כל דיווח תוך 24 שעות. הדיווח נשמר 180 יום, ו-$name לא מקבל/ת הודעה על כך.",
                        "The report goes to the business owner and to Money Clock with a copy of the message. We review every report within 24 hours. It is kept for 180 days, and $name isn't told.",
                    )
                },
                color = Palette.soft(0.55f),
                fontSize = 12.sp,
            )

            // For example, with no reason picked and blank cleaned details, the button is
            // disabled. Picking the reason at index 0 enables it, because the check is for null,
            // not zero.
            BizPrimaryButton(
                text = s("שלח דיווח", "Send report"),
                icon = Icons.Default.Flag,
                busy = isSending.value,
                // Sendable once a reason is picked or some details are written.
                enabled = reason.value != null || ChatLimits.clean(details.value).isNotEmpty(),
                onClick = {
                    isSending.value = true
                    scope.launch {
                        // This runs in the caller's scope, so it outlives this click handler and
                        // is cancelled only with that scope.
                        sendChatReport(
                            message,
                            name,
                            context,
                            onDone,
                            reason,
                            reasons,
                            details,
                            alsoBlock,
                            isSending,
                            error,
                        )
                    }
                },
            )
        }
    }
}
