/*
 * Draws the work-location editor for one business: a location card, a current-location button, an
 * address search with its result list, a place-name field, radius, check-mode and exit-alert
 * controls shown only when a coordinate pair is present, a privacy note, and save and remove
 * buttons. Every editable value is a `MutableState` passed in by the caller. Content reads those
 * states to draw and writes them from click handlers, so edits reach the caller's state directly.
 * Locating, searching and saving are handed to `useCurrentLocation`, `search` and
 * `updateWorkLocation`, and the last one runs inside the given coroutine scope. Removing a
 * location only raises `confirmClear` and leaves the confirmation to whoever observes that flag.
 */
package com.lanreren.goldclock.ui.business

import android.Manifest
import android.content.Context
import android.location.Address
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.model.Business
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.service.GeofenceService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.appCard
import com.lanreren.goldclock.ui.appChip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The content column of the work-location screen.
 *
 * Holds a reference to the screen's local state so the search/save handlers can read and write
 * the same `mutableState` values the UI reads.
 */
internal class WorkLocationScreenContent(
    private val state: ClockState,
    private val scope: CoroutineScope,
    private val model: ManagerViewModel,
    private val context: Context,
    private val en: Boolean,
    private val askLocation: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pair: Pair<Double, Double>?,
    private val hasChanges: Boolean,
    private val business: Business,
    private val locationName: MutableState<String>,
    private val locating: MutableState<Boolean>,
    private val coordinate: MutableState<Pair<Double, Double>?>,
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val results: MutableState<List<Address>>,
    private val radius: MutableState<Double>,
    private val mode: MutableState<GeofenceMode>,
    private val exitAlerts: MutableState<Boolean>,
    private val ms: State<ManagerState>,
    private val confirmClear: MutableState<Boolean>,
) {
    /**
     * Declared as an extension on `ColumnScope`, so it can only be called from inside a `Column`
     * (or another `ColumnScope` receiver). The `.weight(1f)` in the search row needs a `Row`
     * receiver, which the inner `Row` supplies.
     */
    @Composable
    fun ColumnScope.Content() {
        // The 18dp spacing separates the sections. Each conditional section below adds or removes
        // its own gap along with its content.
        Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
            // ── Location card ──
            BizCard {
                // Receives the constructor's `pair` rather than `coordinate.value`, so the card
                // shows the pair this instance was built with.
                locationCardContent(pair, state, locationName, model)
            }

            // ── Use my current location ──
            BizSecondaryButton(
                text = state.s(
                    if (locating.value) "מאתר…" else "השתמש במיקום הנוכחי שלי",
                    if (locating.value) "Locating…" else "Use my current location",
                ),
                icon = Icons.Default.MyLocation,
                fullWidth = true,
                onClick = {
                    if (GeofenceService.canUseLocation) {
                        // The permission is checked on every click, not once, so a grant given
                        // through the launcher takes effect on the next tap. The handler does not
                        // guard against taps while `locating` is true; only the label changes.
                        useCurrentLocation(
                            scope, locating, model, state, coordinate,
                            locationName, context, en,
                        )
                    } else {
                        // Not granted yet — ask for location permission.
                        askLocation.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                },
            )

            // ── Address search ──
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Lays the query field and the search control side by side. The field takes all
                // width the 28dp icon does not use.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each keystroke writes `query` and starts no search. A search runs only when
                    // the icon is tapped.
                    PlainField(
                        value = query.value,
                        onValueChange = { query.value = it },
                        placeholder = state.s(
                            "חפש כתובת או שם מקום…", "Search an address or place…",
                        ),
                        modifier = Modifier
                            .weight(1f)
                            .appChip(14)
                            .padding(12.dp),
                    )
                    // While a search is running the spinner replaces the search icon. Because the
                    // icon and its click handler are gone, a second search cannot start from here
                    // until `searching` turns false.
                    if (searching.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            color = Palette.gold,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        // The icon has no content description. Blank input disables the click, so
                        // a query of only spaces never reaches `search`.
                        Icon(
                            Icons.Default.Search,
                            null,
                            modifier = Modifier
                                .size(28.dp)
                                .clickable(enabled = query.value.isNotBlank()) {
                                    // `search` gets the `query`, `searching` and `results` states
                                    // themselves, so it can set the spinner and fill the list
                                    // below.
                                    search(
                                        scope, query, searching, model, state,
                                        context, en, results,
                                    )
                                },
                            tint = Palette.gold,
                        )
                    }
                }
                // One tappable row is drawn per `Address` in `results`. An empty list draws
                // nothing, which is how the list disappears after a pick.
                results.value.forEach { address ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .appCard(12, padding = 0)
                            .clickable {
                                // Sets the coordinate first, so it changes even when the name
                                // fallback below keeps the old name.
                                coordinate.value = address.latitude to address.longitude
                                // Prefer a place name over a street address when one is given.
                                val place = address.featureName
                                // A feature name counts only if it holds at least one letter. For
                                // example, a featureName of "12" (a bare house number) is rejected
                                // and the first address line is used, while "Central Station" is
                                // kept as the name.
                                if (place != null && place.any { it.isLetter() }) {
                                    locationName.value = place
                                } else {
                                    locationName.value = address.getAddressLine(0)
                                        ?: locationName.value
                                }
                                // Clearing both the results and the query closes the list and
                                // empties the field after a choice.
                                results.value = emptyList()
                                query.value = ""
                            }
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each row shows a gold pin, the feature name, and the first address line
                        // dimmed to half opacity and cut to one line. Missing parts show as empty
                        // text.
                        Icon(Icons.Default.Place, null, modifier = Modifier.size(18.dp), tint = Palette.gold)
                        Column {
                            Text(address.featureName ?: "", color = Palette.ivory, fontSize = 14.sp)
                            Text(
                                address.getAddressLine(0) ?: "",
                                color = Palette.ivory.copy(alpha = 0.5f),
                                fontSize = 12.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // ── Place name ──
            // What the employee sees instead of coordinates or an address.
            BizTextField(
                state.s(
                    "שם המקום (מוצג לעובדים)", "Place name (shown to staff)",
                ),
                model.business.name,
                locationName.value,
                { locationName.value = it },
                maxLength = 80,
            )

            // ── Radius + enforcement ──
            if (pair != null) {
                // This block appears only when a pair was supplied to this instance. Without one,
                // radius, mode and exit alerts cannot be edited here.
                BizCard {
                    // The radius state is shared with the save call, so a change made in this
                    // column is what `updateWorkLocation` receives.
                    WorkLocationColumnContent(state, en, radius)
                }

                // Groups the clock-in check controls with 10dp gaps, apart from the radius card.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    BizSectionHeader(
                        state.s("בדיקה בכניסה למשמרת", "CHECK AT CLOCK-IN"),
                    )
                    // Offers exactly three modes, OFF, WARN and REQUIRED. Picking one only writes
                    // `mode` and saves nothing until Save is tapped.
                    BizSegmented(
                        options = listOf(
                            GeofenceMode.OFF to state.s("כבוי", "Off"),
                            GeofenceMode.WARN to state.s("אזהרה", "Warn"),
                            GeofenceMode.REQUIRED to state.s("חובה", "Required"),
                        ),
                        selected = mode.value,
                        onSelect = { selected -> mode.value = selected },
                    )
                    // `when` is used as an expression here, so it must cover every `GeofenceMode`
                    // value. Adding a mode without a text branch will not compile.
                    Text(
                        text = when (mode.value) {
                            GeofenceMode.OFF -> state.s(
                                "העובדים מתחילים משמרת בלי בדיקת מיקום.",
                                "Staff start shifts without a location check.",
                            )
                            GeofenceMode.WARN -> state.s(
                                "אם העובד מחוץ לרדיוס הוא רואה אזהרה אבל יכול להתחיל בכל זאת.",
                                "Outside the radius the employee sees a warning but may start anyway.",
                            )
                            GeofenceMode.REQUIRED -> state.s(
                                "מחוץ לרדיוס אי אפשר להתחיל משמרת. אם אין הרשאת מיקום, השעון לא יתחיל.",
                                "Outside the radius the shift can't start. Without location " +
                                    "permission the clock won't start.",
                            )
                        },
                        color = Palette.ivory.copy(alpha = 0.55f),
                        fontSize = 12.sp,
                    )

                    // The toggle only writes `exitAlerts`. As with mode and radius, the value is
                    // persisted only through the Save button.
                    BizToggleRow(
                        title = state.s(
                            "הצע התראת \"עדיין בעבודה?\"",
                            "Offer a \"still at work?\" alert",
                        ),
                        subtitle = state.s(
                            "עובדים יכולים להפעיל תזכורת כשהם יוצאים מהאזור בזמן משמרת. " +
                                "תמיד אופציונלי מצד העובד.",
                            "Staff can turn on a reminder for when they leave the area during a " +
                                "shift. Always optional for the employee.",
                        ),
                        checked = exitAlerts.value,
                        onCheckedChange = { on -> exitAlerts.value = on },
                    )
                }
            }

            // ── Privacy note ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.gold.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The row is top-aligned so the 16dp shield stays level with the first line when
                // the note wraps.
                Icon(
                    Icons.Default.Shield, null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.gold,
                )
                Text(
                    text = state.s(
                        "המיקום של העובד נבדק על המכשיר שלו בלבד ולא נשלח אליך.",
                        "The employee's location is checked on their device only " +
                            "and is never sent to you.",
                    ),
                    color = Palette.ivory.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                )
            }

            // ── Save ──
            BizPrimaryButton(
                text = state.s("שמור", "Save"),
                icon = Icons.Default.Check,
                busy = ms.value.isBusy,
                enabled = hasChanges && (pair != null || !business.hasWorkLocation),
                onClick = {
                    val coordsForSave = pair ?: (0.0 to 0.0)
                    scope.launch {
                        // Save is enabled only when there are changes and either a pair exists or
                        // the business has no work location yet. For example, with a stored
                        // location and `pair` null the button stays disabled. When `pair` is null,
                        // `coordsForSave` falls back to 0.0 to 0.0, and `pair` itself is passed
                        // too, so both the fallback and the nullable value reach
                        // `updateWorkLocation`.
                        updateWorkLocation(
                            model,
                            coordsForSave,
                            pair,
                            locationName,
                            radius,
                            mode,
                            exitAlerts,
                            coordinate,
                        )
                    }
                },
            )

            // ── Clear a geofence ──
            if (business.hasWorkLocation) {
                // Shown only when a location is already stored. Tapping it just sets
                // `confirmClear`, and the removal itself happens wherever that flag is handled.
                BizDestructiveButton(
                    text = state.s("הסר מיקום ובטל בדיקה", "Remove location & disable check"),
                    icon = Icons.Default.LocationOff,
                    onClick = { confirmClear.value = true },
                )
            }
        }
    }
}
