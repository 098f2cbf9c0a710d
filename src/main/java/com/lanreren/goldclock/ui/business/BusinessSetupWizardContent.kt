package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.EventRepeat
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.ViewTimeline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.BusinessCalendar
import com.lanreren.goldclock.business.model.OpeningHours
import com.lanreren.goldclock.business.model.ShiftDaypart
import com.lanreren.goldclock.business.model.ShiftSetupPlan
import com.lanreren.goldclock.business.service.BusinessSetupService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.AppBackground
import com.lanreren.goldclock.ui.Palette

import java.time.Instant

import kotlinx.coroutines.CoroutineScope

/**
 * The setup screen's content. In edit mode it is one page with the opening hours,
 * the weekly shifts, their staffing, holidays and whether the weeks build
 * themselves; otherwise it walks through the wizard one step at a time.
 */
private class BusinessSetupWizardContent(
    private val mode: SetupMode,
    private val onboarding: Boolean,
    private val stepIndex: Int,
    private val steps: List<Step>,
    private val step: MutableState<Step>,
    private val canContinue: Boolean,
    private val common: MutableState<OpeningHours>,
    private val customDays: MutableState<Set<Int>>,
    private val plan: MutableState<ShiftSetupPlan>,
    private val error: MutableState<BusinessError?>,
    private val previous: MutableState<List<ShiftSetupPlan>>,
    private val expandedDay: MutableState<Int?>,
    private val expandedSN: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>,
    private val state: ClockState,
    private val cal: BusinessCalendar,
    private val en: Boolean,
    private val thisWeekStart: Instant,
    private val nextWeekStart: Instant,
    private val names: List<String>,
    private val roles: List<String>,
    private val snPeople: Int,
    private val scope: CoroutineScope,
    private val vm: ManagerViewModel,
    private val onFinish: (BusinessSetupService.Outcome, Instant) -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * Edit mode shows every section on one scrolling page and saves straight from it. Any other
     * mode shows only the current step and moves through it with the footer buttons. Both paths
     * end in the same save call with the same arguments, so a change to what gets saved must be
     * made in both places.
     */
    @Composable
    fun Compose() {
        Box(Modifier.fillMaxSize().background(Palette.ink)) {
            AppBackground()
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
                if (mode == SetupMode.EDIT) {
                    // Edit the standing shifts: one scrollable page.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Cancel is disabled while a save runs, so the page cannot be left with a
                        // save still going.
                        Text(
                            state.s("ביטול", "Cancel"),
                            color = Palette.gold,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable(enabled = !isSaving.value, onClick = onCancel),
                        )
                        Text(
                            state.s("המשמרות הקבועות", "Standing shifts"),
                            color = Palette.ivory,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f),
                        )
                        // This spacer roughly balances the Cancel text on the other side so the
                        // title stays centered.
                        Spacer(Modifier.width(50.dp))
                    }
                    // Only this middle column scrolls and takes the leftover height through
                    // weight. The header row and the Save button stay fixed on screen.
                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(top = 4.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(26.dp),
                    ) {
                        Text(
                            state.s(
                                "כך נבנה כל שבוע: שעות הפעילות, כמה משמרות ביום וכמה עובדים בכל אחת. שינוי כאן חל על השבועות הבאים.",
                                "How every week is built: opening hours, shifts a day and people per shift. Changes here apply to the coming weeks.",
                            ),
                            color = Palette.ivory.copy(alpha = 0.6f),
                            fontSize = 14.sp,
                        )

                        // Opening hours.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BizSectionHeader(state.s("שעות פעילות", "OPENING HOURS"))
                            // The hours section is the same composable that the wizard's Hours
                            // step uses, so changes to it show up in both places.
                            hoursContent(state, common, customDays, plan, expandedDay, cal, en, thisWeekStart, expandedSN)
                        }

                        // The shifts and where each one starts.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BizSectionHeader(
                                state.s("משמרות ביום", "SHIFTS A DAY"),
                                state.s("גרור את הידית כדי להזיז את שעת ההחלפה", "Drag the handle to move the change-over time"),
                            )
                            // The mode is passed through so the shifts editor can act differently
                            // in edit mode than in the wizard.
                            shiftsContent(state, names, en, plan, roles, cal, thisWeekStart, mode)
                        }

                        // How many people on each shift.
                        for (k in 0 until plan.value.shiftCount) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                BizSectionHeader(
                                    state.s("עובדים במשמרת ${names[k]}", "PEOPLE ON THE ${names[k].uppercase()} SHIFT"),
                                )
                                staffingContent(plan, en, roles, state, names, k)
                            }
                        }

                        // Saturday night gets its own staffing when it's active.
                        if (plan.value.activeSaturdayNight != null) {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                BizSectionHeader(state.s("עובדים במוצאי שבת", "PEOPLE ON SATURDAY NIGHT"))
                                saturdayNightStaffing(plan, en, roles, state, snPeople, names)
                            }
                        }

                        // Holidays.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val hr = plan.value.holidayRules
                            BizSectionHeader(
                                state.s("חגים", "HOLIDAYS"),
                                state.s("לפי הלוח העברי, מתעדכן לבד כל שנה", "From the Hebrew calendar, updated by itself every year"),
                            )
                            BizToggleRow(
                                state.s("סגור ביום טוב", "Closed on Yom Tov"),
                                state.s(
                                    "ראש השנה, יום כיפור, סוכות, שמיני עצרת, פסח ושבועות, כמו שבת. מוצאי חג לפי משמרת מוצאי שבת.",
                                    "Rosh Hashanah, Yom Kippur, Sukkot, Shemini Atzeret, Passover and Shavuot, like Shabbat. The evening after follows the Saturday-night shift.",
                                ),
                                hr.yomTovClosed,
                            ) { value -> edit(plan) { holidays = holidayRules.copy(yomTovClosed = value) } }
                            // The eve-of-holiday toggle is only shown while Yom Tov closing is on.
                            // When it is hidden, erevChagClosed keeps its stored value, and
                            // nothing here resets it.
                            if (hr.yomTovClosed) {
                                BizToggleRow(
                                    state.s("ערב חג סגור", "Closed on the eve of a holiday"),
                                    state.s("כבוי: ערב חג עובד לפי השעות של יום שישי", "Off: the eve works Friday's hours"),
                                    hr.erevChagClosed,
                                ) { value -> edit(plan) { holidays = holidayRules.copy(erevChagClosed = value) } }
                            }
                            BizToggleRow(
                                state.s("סגור בחול המועד", "Closed during Chol HaMoed"),
                                state.s("סוכות ופסח. כבוי: ימים רגילים", "Sukkot and Passover. Off: ordinary days"),
                                hr.cholHamoedClosed,
                            ) { value -> edit(plan) { holidays = holidayRules.copy(cholHamoedClosed = value) } }
                            Text(
                                state.s(
                                    "כל תאריך אפשר לשנות בנפרד מהלוח: לוחצים על היום ובוחרים אם עובדים, אילו משמרות ובאיזו שעה. יום השואה, יום הזיכרון, יום העצמאות ושאר ימי השנה מסומנים בלוח ולא משנים כלום בלי החלטה שלך.",
                                    "Any date can be changed on its own from the planner: tap the day and choose whether you work, which shifts and at what time. Holocaust Remembrance Day, Memorial Day, Independence Day and the rest of the year are marked on the board and change nothing unless you decide.",
                                ),
                                color = Palette.soft(0.45f),
                                fontSize = 12.sp,
                            )
                        }

                        // Weeks appear on their own from the standing shifts.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            BizSectionHeader(state.s("שבועות אוטומטיים", "AUTOMATIC WEEKS"))
                            BizToggleRow(
                                state.s("צור כל שבוע אוטומטית", "Create every week automatically"),
                                state.s("השבוע הבא נוצר לבד לפי המשמרות האלה, כטיוטה", "Next week is made from these shifts by itself, as a draft"),
                                plan.value.isAutoFill,
                            ) { value -> edit(plan) { autoFill = value } }
                            // The explanation text depends on the toggle's current state, so it
                            // changes as soon as autofill is switched.
                            Text(
                                if (plan.value.isAutoFill) state.s(
                                    "השינוי חל מהיום על השבועות שעוד לא פורסמו. שבוע שפורסם, או משמרת שיש בה עובדים או שערכת, נשארים כמו שהם, ולא נוספת משמרת כפולה לידם. אותם עורכים בלוח.",
                                    "Changes apply from today to weeks that aren't published yet. Published weeks, and shifts that are staffed or that you edited, stay as they are, with no second shift added next to them. Edit those in the planner.",
                                ) else state.s(
                                    "שבועות חדשים לא ייווצרו לבד (שבועות שכבר נוצרו כן יתעדכנו). אפשר למלא שבוע בלחיצה מהלוח: ״מלא לפי המשמרות הקבועות״.",
                                    "New weeks won't be created by themselves (weeks already created still follow the change). Fill a week in one tap from the planner: \"Fill from the standing shifts\".",
                                ),
                                color = Palette.soft(0.45f),
                                fontSize = 12.sp,
                            )
                        }
                    }

                    Box(Modifier.padding(horizontal = 20.dp, vertical = 10.dp)) {
                        BizPrimaryButton(
                            state.s("שמור שינויים", "Save changes"),
                            Icons.Default.Check,
                            isSaving.value,
                            !isSaving.value && plan.value.isStaffed && plan.value.openDayCount > 0,
                        ) {
                            save(
                                scope,
                                isSaving,
                                vm,
                                en,
                                onFinish,
                                thisWeekStart,
                                nextWeekStart,
                                cal,
                                previous,
                                plan,
                                error,
                            )
                        }
                    }

                } else {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // During onboarding there is no Cancel. The spacer takes its place so the
                        // step dots and the counter stay in the same position.
                        if (!onboarding) {
                            Text(
                                state.s("ביטול", "Cancel"),
                                color = Palette.ivory.copy(alpha = 0.7f),
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.clickable(enabled = !isSaving.value, onClick = onCancel),
                            )
                        } else {
                            Spacer(Modifier.width(44.dp))
                        }
                        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
                            // Step dots: the current step is drawn as a wide pill, and it and
                            // every step before it are drawn in gold. Later steps are dimmed.
                            for (i in steps.indices) Box(
                                Modifier.width(if (i == stepIndex) 18.dp else 7.dp).height(7.dp)
                                    .background(if (i <= stepIndex) Palette.gold else Palette.fill(0.15f), CircleShape)
                            )
                        }
                        // The counter is shown 1-based, for example stepIndex 2 of 5 steps
                        // displays as "3/5". It uses LTRText so the numbers read the same way in
                        // the Hebrew layout.
                        LTRText("${stepIndex + 1}/${steps.size}", 12, color = Palette.soft(0.4f))
                    }

                    Column(
                        Modifier.weight(1f).verticalScroll(rememberScrollState())
                            .padding(horizontal = 20.dp).padding(top = 8.dp, bottom = 30.dp),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                    ) {
                        when (val currentStep = step.value) {
                            Step.Hours -> {
                                header(
                                    Icons.Default.Schedule,
                                    state.s("מה שעות הפעילות?", "When are you open?"),
                                    state.s(
                                        "לפי השעות נבנה לך את המשמרות. אפשר לשנות הכול אחר כך.",
                                        "We'll build your shifts from these hours. You can change everything later.",
                                    ),
                                )
                                // Same hours UI as the standing-shifts page.
                                hoursContent(state, common, customDays, plan, expandedDay, cal, en, thisWeekStart, expandedSN)
                            }

                            Step.Shifts -> {
                                header(
                                    Icons.Default.ViewTimeline,
                                    state.s("כמה משמרות יש ביום?", "How many shifts a day?"),
                                    state.s(
                                        "גרור את הידית על הפס כדי לקבוע איפה משמרת נגמרת והבאה מתחילה.",
                                        "Drag the handle along the bar to set where one shift ends and the next begins.",
                                    ),
                                )
                                shiftsContent(state, names, en, plan, roles, cal, thisWeekStart, mode)
                            }

                            is Step.Staffing -> {
                                // The reference segment's start is given in minutes and can pass
                                // midnight. Taking it modulo 1440 folds it back into a single day
                                // before the daypart is picked, so a start of 1500 reads as 60,
                                // which is 01:00. The daypart only chooses the header icon.
                                val staffPart = ShiftDaypart.of(plan.value.referenceSegment(currentStep.k).first % 1440)
                                header(
                                    staffPart.icon(),
                                    state.s(
                                        "כמה עובדים צריך במשמרת ${names[currentStep.k]}?",
                                        "How many people on the ${names[currentStep.k].lowercase()} shift?",
                                    ),
                                    state.s("לפי תפקיד. תפקיד עם 0 לא נדרש במשמרת הזו.", "Per role. A role at 0 isn't needed on this shift."),
                                )
                                // Same staffing UI as the standing-shifts page.
                                staffingContent(plan, en, roles, state, names, currentStep.k)
                            }

                            Step.SaturdayNightStep -> {
                                header(
                                    Icons.Default.NightsStay,
                                    state.s("כמה עובדים צריך במוצאי שבת?", "How many people on Saturday night?"),
                                    state.s(
                                        "לפי תפקיד. אפשר יותר או פחות ממשמרת רגילה.",
                                        "Per role. More or fewer than a regular shift.",
                                    ),
                                )
                                saturdayNightStaffing(plan, en, roles, state, snPeople, names)
                            }

                            Step.Summary -> {
                                header(
                                    Icons.Default.Verified,
                                    state.s("ככה ייראה יום רגיל", "Your usual day"),
                                    state.s(
                                        "אלה המשמרות הקבועות של העסק. מעכשיו כל שבוע נוצר מהן לבד.",
                                        "These are your standing shifts. From now on every week is made from them by itself.",
                                    ),
                                )
                                // Read-only here.
                                ShiftSplitTimeline(
                                    plan.value.reference,
                                    plan.value.splits,
                                    names,
                                    en,
                                    false,
                                ) { _, _ -> }
                                for (k in 0 until plan.value.shiftCount) {
                                    val segment = plan.value.referenceSegment(k)
                                    BizCard {
                                        BizuShiftCard(k, names[k], segment, roles, plan)
                                    }
                                }
                                // The Saturday-night card only appears when an active Saturday
                                // night exists. Its index comes from the plan, not from
                                // shiftCount.
                                plan.value.activeSaturdayNight?.let { sn ->
                                    val snIndex = plan.value.saturdayNightIndex(sn)
                                    BizCard {
                                        BizuSaturdayNightInfo(snIndex, en, sn, roles, plan)
                                    }
                                }

                                // Every week from here on is made from these shifts by itself.
                                Row(
                                    Modifier.fillMaxWidth()
                                        .background(Palette.gold.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                                        .padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    Icon(Icons.Default.EventRepeat, null, Modifier.size(18.dp), tint = Palette.gold)
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                                        Text(
                                            state.s("כל שבוע נוצר אוטומטית", "Every week is created automatically"),
                                            color = Palette.ivory,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.SemiBold,
                                        )
                                        // Only the number of weeks returned matters here. A count
                                        // of 1 switches the text to "next week" alone, and any
                                        // other count says the rest of this week plus next week.
                                        // This is computed on every recomposition, so weeksToFill
                                        // runs each time the summary redraws.
                                        val numberOfWeeks = weeksToFill(thisWeekStart, nextWeekStart, cal, previous, plan, vm).size
                                        Text(
                                            state.s(
                                                "נוצר עכשיו ${if (numberOfWeeks == 1) "השבוע הבא" else "שאר השבוע הזה והשבוע הבא"}, ומכאן והלאה כל שבוע נוסף לבד, כטיוטה. אתה רק משבץ ומפרסם לעובדים. אפשר לשנות הכול ב״עוד״ ← ״המשמרות הקבועות״.",
                                                "${if (numberOfWeeks == 1) "Next week is" else "The rest of this week and next week are"} created now, and from then on every week is added by itself, as a draft. You just assign and publish. Change it any time in More → Standing shifts.",
                                            ),
                                            color = Palette.ivory.copy(alpha = 0.6f),
                                            fontSize = 12.sp,
                                        )
                                    }
                                }
                            }
                        }
                    }

                    // Footer
                    Row(
                        Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (stepIndex > 0) {
                            BizSecondaryButton(state.s("חזרה", "Back"), enabled = true, modifier = Modifier.width(110.dp)) {
                                // Back is always drawn enabled, so the guard is made here instead.
                                // While a save is running, a tap does nothing, which stops the
                                // step from changing under an unfinished save.
                                if (!isSaving.value) step.value = steps[stepIndex - 1]
                            }
                        }
                        // The last step is found by comparing against Summary, not by checking
                        // stepIndex against steps.size. This means the button label and its action
                        // follow whatever step is actually showing.
                        val isLast = step.value == Step.Summary
                        BizPrimaryButton(
                            if (isLast) state.s("צור משמרות", "Create shifts") else state.s("המשך", "Next"),
                            if (isLast) Icons.Default.AutoAwesome else null,
                            isSaving.value,
                            canContinue,
                            modifier = Modifier.weight(1f),
                        ) {
                            if (step.value == Step.Summary) {
                                // On the summary the primary button saves instead of moving
                                // forward. The canContinue value passed in decides whether it is
                                // enabled.
                                save(
                                    scope,
                                    isSaving,
                                    vm,
                                    en,
                                    onFinish,
                                    thisWeekStart,
                                    nextWeekStart,
                                    cal,
                                    previous,
                                    plan,
                                    error,
                                )
                            } else {
                                // minOf clamps the index to the last step, so Next can never index
                                // past the end of the list. In practice Next only runs this branch
                                // before Summary, because pressing it on Summary saves instead.
                                step.value = steps[minOf(steps.size - 1, stepIndex + 1)]
                            }
                        }
                    }
                }
            }
        }
    }
}
