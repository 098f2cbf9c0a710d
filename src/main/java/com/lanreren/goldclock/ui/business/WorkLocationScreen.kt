/*
 * Lets a manager set where the business is, how far from it a clock-in may happen and how the
 * check behaves, all on a form held in Compose state. WorkLocationScreen copies the business's
 * saved values into remembered states, and the helpers below write into those states. Those
 * helpers are useCurrentLocation, search and reloadWorkLocation. Device lookups and address
 * searches run in the screen's coroutine scope, with blocking geocoding moved to the IO
 * dispatcher. The form counts as changed as long as any field differs from the business's current
 * values.
 */
package com.lanreren.goldclock.ui.business

import android.content.Context
import android.location.Address
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.GeofenceMode
import com.lanreren.goldclock.business.service.GeofenceService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.Palette

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The work location: where the business is, the allowed radius and the check at clock-in. */
@Composable
fun WorkLocationScreen(model: ManagerViewModel, state: ClockState, onBack: () -> Unit) {
    // Collected so that the error alert at the bottom redraws when the view model reports or
    // clears an error.
    val ms = model.state.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val en = state.isEnglish
    val b = model.business
    // Null stands for "no location", so a business without one compares equal to an empty form and
    // doesn't count as a change.
    val saved = if (b.hasWorkLocation) b.latitude to b.longitude else null
    // remember keeps the first value, so later recompositions don't overwrite the user's edits
    // even though saved is recomputed each time.
    val coordinate = remember { mutableStateOf(saved) }
    val locationName = remember { mutableStateOf(b.locationName) }
    val radius = remember { mutableStateOf(b.geofenceRadius) }
    val mode = remember { mutableStateOf(b.geofenceMode) }
    val exitAlerts = remember { mutableStateOf(b.geofenceExitAlerts) }
    val locating = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf<List<Address>>(emptyList()) }
    val confirmClear = remember { mutableStateOf(false) }
    // One granted permission out of those asked for is enough to try the device's position; if
    // every one is refused, nothing happens.
    val askLocation = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) useCurrentLocation(scope, locating, model, state, coordinate, locationName, context, en)
    }
    val pair = coordinate.value
    // Pair equality compares both numbers, so picking the same point again is not a change; the
    // other fields are compared one by one against the business.
    val hasChanges = pair != saved || locationName.value != b.locationName || radius.value != b.geofenceRadius ||
        mode.value != b.geofenceMode || exitAlerts.value != b.geofenceExitAlerts
    // Every piece of form state goes to WorkLocationScreenContent, which draws the body inside
    // BizScreen's frame.
    BizScreen(state.s("מיקום העבודה", "Work location"), onBack = onBack) {
        with(WorkLocationScreenContent(state, scope, model, context, en, askLocation, pair, hasChanges, b, locationName, locating,
            coordinate, query, searching, results, radius, mode, exitAlerts, ms, confirmClear)) { Content() }
    }
    // The confirmation is drawn only while confirmClear is set; dismissing it clears the flag.
    if (confirmClear.value) BizConfirm(
        title = state.s("להסיר את המיקום?", "Remove the location?"),
        message = state.s("בדיקת המיקום בכניסה למשמרת תכובה.", "The location check at clock-in is switched off."),
        confirmLabel = state.s("הסר", "Remove"),
        onConfirm = { scope.launch { resetWorkLocation(model, coordinate, locationName, radius, mode, exitAlerts) } },
        onDismiss = { confirmClear.value = false },
    )
    BizErrorAlert(ms.value.error) { model.clearError() }
}

/** The place as it stands on the form: its name and coordinates, or that none is set. */
@Composable
internal fun locationCardContent(pair: Pair<Double, Double>?, state: ClockState, locationName: MutableState<String>, model: ManagerViewModel) {
    // A typed name wins. Without one, the card reads "no location" when there are no coordinates,
    // and shows the business's own name when there are.
    Text(
        locationName.value.ifBlank { if (pair == null) state.s("עוד לא נקבע מיקום", "No location set yet") else model.business.name },
        color = Palette.ivory, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
    // Locale.US keeps a dot as the decimal separator on every device; five decimals turns 32.0853
    // into "32.08530".
    if (pair != null) LTRText(String.format(Locale.US, "%.5f, %.5f", pair.first, pair.second), 12, color = Palette.soft(0.55f))
}

/** The allowed radius, 50 m to 1 km in steps of 50 m. */
@Composable
internal fun WorkLocationRadiusControls(radius: MutableState<Double>) = Slider(
    value = radius.value.toFloat(),
    onValueChange = { radius.value = (Math.round(it / 50f) * 50).toDouble() },
    valueRange = 50f..1000f,
    steps = 18,
    colors = SliderDefaults.colors(thumbColor = Palette.gold, activeTrackColor = Palette.gold),
    modifier = Modifier.fillMaxWidth(),
)

/** Takes the device's position as the work location, naming it by its address when no name is typed. */
internal fun useCurrentLocation(
    scope: CoroutineScope, locating: MutableState<Boolean>, model: ManagerViewModel, state: ClockState,
    coordinate: MutableState<Pair<Double, Double>?>, locationName: MutableState<String>, context: Context, en: Boolean,
) {
    // Set before the coroutine starts, so the busy indicator shows at once.
    locating.value = true
    scope.launch {
        val location = GeofenceService.currentLocation()
        // Cleared before the result is checked, so the indicator goes off on failure too.
        locating.value = false
        if (location == null) {
            model.setError(BusinessError.InvalidInput(state.s("לא הצלחנו לאתר את המיקום.", "Couldn't find your location.")))
            return@launch
        }
        coordinate.value = location.latitude to location.longitude
        // The address is looked up only when the name is blank, so a name the user typed is never
        // replaced; a null address leaves the field empty.
        if (locationName.value.isBlank()) {
            withContext(Dispatchers.IO) { addressFromLocation(context, en, location) }?.let { locationName.value = it }
        }
    }
}

/** Looks the typed place up and lists what was found. */
internal fun search(
    scope: CoroutineScope, query: MutableState<String>, searching: MutableState<Boolean>, model: ManagerViewModel,
    state: ClockState, context: Context, en: Boolean, results: MutableState<List<Address>>,
) {
    // searching stays true until the IO lookup returns, whatever the outcome.
    searching.value = true
    scope.launch {
        // The query is trimmed before it is sent.
        val found = withContext(Dispatchers.IO) { findLocationAddresses(context, en, query.value.trim()) }
        searching.value = false
        // A null result means search couldn't run and is shown as an error; an empty list only
        // shows a short message.
        if (found == null) model.setError(BusinessError.InvalidInput(state.s("החיפוש לא זמין כרגע.", "Search isn't available right now.")))
        else if (found.isEmpty()) model.show(state.s("לא נמצאו תוצאות", "Nothing found"))
        // Results are replaced every time, so a failed or empty search clears the previous list.
        results.value = found.orEmpty()
    }
}

/** Sets the form back to the location the business has now. */
internal fun reloadWorkLocation(
    vm: ManagerViewModel, coordinate: MutableState<Pair<Double, Double>?>, locationName: MutableState<String>,
    radius: MutableState<Double>, mode: MutableState<GeofenceMode>, exitAlerts: MutableState<Boolean>,
) {
    val b = vm.business
    // Uses the same hasWorkLocation rule as the screen's start, so after a reload the form matches
    // the business and shows no changes.
    coordinate.value = if (b.hasWorkLocation) b.latitude to b.longitude else null
    locationName.value = b.locationName
    radius.value = b.geofenceRadius
    mode.value = b.geofenceMode
    exitAlerts.value = b.geofenceExitAlerts
}
