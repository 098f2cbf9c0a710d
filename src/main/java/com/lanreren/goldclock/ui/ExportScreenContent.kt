/*
 * Builds the export screen: a date range card, an optional job picker, a monospace preview and a
 * button that turns shifts into a shared PDF. Every piece of screen state is a MutableState handed
 * in by the caller, so this code only reads and writes those holders; the filtered `selected` list
 * and the `preview` text arrive ready-made. Dates are chosen through pickDate, which wraps the
 * platform DatePickerDialog. The button either opens the paywall or sets `generating` and launches
 * exportPdf on the given scope, and exportPdf clears the flag in a finally block, so only one
 * export runs at a time.
 */
package com.lanreren.goldclock.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.pay.ShiftRecord
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.app.DatePickerDialog
import android.content.Intent
import androidx.core.content.FileProvider
import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.report.PdfReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless over its inputs: changing fromDate, toDate or selectedJob here changes `selected` and
 * `preview` only if the caller recomputes them from those same states.
 */
@Composable
internal fun ExportScreenContent(
    clock: ClockState,
    pdfAllowed: Boolean,
    onOpenPaywall: () -> Unit,
    scope: CoroutineScope,
    selected: List<ShiftRecord>,
    context: Context,
    names: List<String>,
    dateFmt: DateTimeFormatter,
    fromDate: MutableState<LocalDate>,
    toDate: MutableState<LocalDate>,
    jobMenu: MutableState<Boolean>,
    selectedJob: MutableState<String?>,
    preview: String,
    generating: MutableState<Boolean>) {
        Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
            Text(
                text = clock.s("ייצוא משמרות", "Export Shifts"),
                color = Palette.ivory,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp),
            )

            // Range + job picker card
            Column(
                Modifier.fillMaxWidth()
                    .appCard(18)
                    .border(1.dp, Palette.bronze.copy(alpha = 0.3f), RoundedCornerShape(18.dp))
                    .padding(0.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // After a new start date is stored, the end date is pushed up to it when it
                    // would fall earlier, keeping from no later than to; e.g. range 5th–10th,
                    // picking the 12th as start makes the range 12th–12th.
                    DateChip(dateFmt.format(fromDate.value)) {
                        pickDate(context, fromDate.value) { d -> fromDate.value = d
                            if (toDate.value.isBefore(d)) toDate.value = d }
                    }
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = clock.s("מתאריך", "From"),
                        color = Palette.ivory.copy(alpha = 0.7f), fontSize = 15.sp,
                    )
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    DateChip(dateFmt.format(toDate.value)) {
                        // An end date earlier than the start is ignored rather than clamped, so
                        // picking the 3rd while from is the 12th leaves toDate unchanged; an equal
                        // date is accepted because the test is !isBefore.
                        pickDate(context, toDate.value) { d ->
                            if (!d.isBefore(fromDate.value)) toDate.value = d
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = clock.s("עד תאריך", "To"),
                        color = Palette.ivory.copy(alpha = 0.7f), fontSize = 15.sp,
                    )
                }
                // Job picker - only when there are job names
                if (names.isNotEmpty()) {
                // Shown only when names is non-empty; with no names there is no way to change
                // selectedJob here, so it keeps whatever value it already held.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The Box is the parent that the DropdownMenu is positioned against, so the
                    // menu opens at the chip.
                    Box {
                        Row(
                            Modifier
                                .background(Palette.ink.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                                .clickable { jobMenu.value = true }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A null selectedJob means every job; the chip is dimmed in that case
                            // and turns gold once a specific job is chosen.
                            Icon(Icons.Filled.Work, null, Modifier.size(13.dp),
                                tint = if (selectedJob.value == null) Palette.ivory.copy(alpha = 0.7f)
                                       else Palette.gold)
                            Text(selectedJob.value ?: clock.s("כל העבודות", "All Jobs"),
                                color = if (selectedJob.value == null) Palette.ivory.copy(alpha = 0.7f)
                                        else Palette.gold,
                                fontSize = 15.sp)
                        }
                        // Visibility is driven solely by jobMenu; every item's onClick sets the
                        // job and closes the menu in the same step.
                        DropdownMenu(
                            expanded = jobMenu.value,
                            onDismissRequest = { jobMenu.value = false },
                            containerColor = Palette.cardRaised,
                        ) {
                            // "All jobs" option
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        clock.s("כל העבודות", "All Jobs"),
                                        color = if (selectedJob.value == null) Palette.gold
                                                else Palette.ivory,
                                        fontWeight = if (selectedJob.value == null) FontWeight.SemiBold
                                                     else FontWeight.Normal, fontSize = 15.sp,
                                    )
                                },
                                onClick = { selectedJob.value = null; jobMenu.value = false },
                                leadingIcon = {
                                    Icon(Icons.Filled.Work, null, Modifier.size(12.dp),
                                         tint = if (selectedJob.value == null) Palette.gold
                                                else Palette.ivory.copy(alpha = 0.5f))
                                },
                            )
                            // Selection is matched by string equality with selectedJob, so if
                            // names held the same string twice, both entries would be highlighted
                            // together.
                            names.forEach { name ->
                                DropdownMenuItem(
                                    text = {
                                        Text(name,
                                            color = if (selectedJob.value == name) Palette.gold
                                                    else Palette.ivory,
                                            fontWeight = if (selectedJob.value == name) FontWeight.SemiBold
                                                         else FontWeight.Normal, fontSize = 15.sp)
                                    },
                                    onClick = { selectedJob.value = name; jobMenu.value = false },
                                    leadingIcon = {
                                        Icon(Icons.Filled.Work, null, Modifier.size(12.dp),
                                             tint = if (selectedJob.value == name) Palette.gold
                                                    else Palette.ivory.copy(alpha = 0.5f))
                                    },
                                )
                            }
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = clock.s("עבודה", "Job"), color = Palette.ivory.copy(alpha = 0.7f),
                        fontSize = 15.sp,
                    )
                }  // end job picker row
                }  // end if (names.isNotEmpty())
            }

            // Preview (scrollable)
            Box(
                Modifier.fillMaxWidth()
                    .weight(1f)
                    .appChip(14)
            ) {
                Ltr {
                    // The preview scrolls inside a Box weighted to fill the leftover height, so a
                    // long preview scrolls in place instead of pushing the export button off
                    // screen.
                    Text(
                        text = preview,
                        color = Palette.ivory.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(10.dp),
                    )
                }
            }

            // Export button
            Row(
                Modifier.fillMaxWidth()
                    .background(
                        if (generating.value) Palette.gold.copy(alpha = 0.6f) else Palette.gold,
                        RoundedCornerShape(18.dp),
                    )
                    .clickable(enabled = !generating.value) {
                        // With PDF export not allowed, the tap only calls onOpenPaywall and leaves
                        // generating untouched.
                        if (!pdfAllowed) {
                            // PDF export not allowed — open the paywall
                            onOpenPaywall()
                        } else {
                            // The flag is set before launching so the button is disabled on the
                            // next recomposition and a quick second tap cannot start another
                            // export; exportPdf resets it.
                            generating.value = true
                            scope.launch {
                                exportPdf(selected, context, clock, selectedJob, fromDate, toDate, generating)
                            }
                        }
                    }
                    .padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While generating, the spinner takes the icon's place and the background is drawn
                // at 60% alpha.
                if (generating.value) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = Palette.ink, strokeWidth = 2.dp)
                } else {
                    // The lock icon shows when export is not allowed, the document icon when it
                    // is.
                    Icon(
                        if (pdfAllowed) Icons.Filled.Description else Icons.Filled.Lock,
                        null, Modifier.size(18.dp), tint = Palette.ink,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // The label follows the same generating flag as the spinner, with one text choice
                // for each language argument.
                Text(
                    text = clock.s(
                        when {
                            generating.value -> "מייצר PDF..."
                            else             -> "שתף כ-PDF"
                        },
                        when {
                            generating.value -> "Generating PDF..."
                            else             -> "Share as PDF"
                        },
                    ),
                    color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
}

/** A date as a tappable chip. */
@Composable
private fun DateChip(text: String, onClick: () -> Unit) {
    // Monospace text keeps formatted dates the same width, so the chips line up across the From
    // and To rows.
    Ltr {
        Text(
            text,
            Modifier.background(Palette.ink.copy(alpha = 0.5f), RoundedCornerShape(10.dp))
                .clickable { onClick() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Palette.gold, fontSize = 15.sp, fontFamily = FontFamily.Monospace,
        )
    }
}

/** The system date picker, opened on [initial]. */
private fun pickDate(ctx: Context, initial: LocalDate, onPicked: (LocalDate) -> Unit) {
    // DatePickerDialog counts months from zero while LocalDate counts from one, hence −1 going in
    // and +1 coming back; e.g. March has monthValue 3, opens the picker at month 2, and a callback
    // with m = 2 yields month 3 again.
    DatePickerDialog(ctx, { _, y, m, d -> onPicked(LocalDate.of(y, m + 1, d)) },
        initial.year, initial.monthValue - 1, initial.dayOfMonth).show()
}

/**
 * Writes the selected shifts as a PDF report (each with its pay breakdown) and hands it to the
 * share sheet; [generating] is cleared when it is done or has failed.
 */
private suspend fun exportPdf(
    selected: List<ShiftRecord>,
    ctx: Context,
    clock: ClockState,
    job: MutableState<String?>,
    from: MutableState<LocalDate>,
    to: MutableState<LocalDate>,
    generating: MutableState<Boolean>,
) {
    // The finally block clears generating on success, on any exception and on coroutine
    // cancellation; an exception still propagates to the launching scope after the flag is reset.
    try {
        // Pay calculation and file writing run on the IO dispatcher, then control returns to the
        // caller's context for the FileProvider and intent steps.
        val file = withContext(Dispatchers.IO) {
            // One breakdown per shift, in the same order as selected, so PdfReport can pair them
            // by index.
            val breakdowns = selected.map { PersonalPay.breakdown(it.duration, it.effectiveHourlyWage, clock.overtime) }
            // The report gets the user name, the chosen job (null for all jobs), both range ends
            // and the negation of clock.isEnglish as its last argument.
            PdfReport.write(ctx, selected, breakdowns, clock.settings.userName, job.value, from.value, to.value, !clock.isEnglish)
        }
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths; otherwise getUriForFile throws
        // IllegalArgumentException, which the finally still survives.
        val uri = FileProvider.getUriForFile(ctx, "com.lanreren.goldclock.files", file)
        // The PDF goes out as a content URI in EXTRA_STREAM, and FLAG_GRANT_READ_URI_PERMISSION
        // lets the receiving app read it without file-system access.
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is titled with the file name; FLAG_ACTIVITY_NEW_TASK lets startActivity work
        // even when ctx is not an Activity context.
        ctx.startActivity(Intent.createChooser(send, file.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } finally {
        // Runs on the caller's context after withContext returns, so the Compose state is written
        // back from there.
        generating.value = false
    }
}
