/*
 * Holds the app's clock state in one MutableStateFlow of ClockState. Each user action copies that
 * state, saves the changed slice through Store on viewModelScope, and then updates the outside
 * channels: the shift notification through ShiftService, the home-screen widget through
 * WidgetData, reminders through Notifier, and the business layer through BusinessClockHooks. Init
 * loads a Store snapshot, adjusts settings, then starts the one-second ticker and the business
 * sync. A shift goes through start, pause and resume, and finish; a monthly profile finishing well
 * short of its daily target is parked as a pending finish until the user confirms or cancels. Any
 * pay change during an active shift goes through changingPay, which banks the earnings so far at
 * the old rate first.
 */
package com.lanreren.goldclock.clock

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.Shift
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessClockHooks
import com.lanreren.goldclock.business.service.BusinessJobLinker
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.MyPayStore
import com.lanreren.goldclock.data.Goal
import com.lanreren.goldclock.data.PendingFinish
import com.lanreren.goldclock.data.Settings
import com.lanreren.goldclock.data.Store
import com.lanreren.goldclock.data.StoredProfile
import com.lanreren.goldclock.data.StoredSession
import com.lanreren.goldclock.data.StoredShift
import com.lanreren.goldclock.data.TaskBox
import com.lanreren.goldclock.data.TaskItem
import com.lanreren.goldclock.pay.PersonalPay
import com.lanreren.goldclock.pay.ShiftRecord
import com.lanreren.goldclock.pay.formatMoney
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.widget.WidgetData
import java.time.Instant
import java.time.ZonedDateTime
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Owns the clock state: the tick loop, Live Activity updates and persistence.
 * The clock math itself lives in [ClockState].
 */
class EarningsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * All persistence goes through this one Store. Each persist helper below reads its slice
     * synchronously and saves it in a launched coroutine, so a later mutation cannot change what
     * gets written.
     */
    private val store = Store(app)
    /**
     * Resolved on each access; passed to the Android-facing helpers (Notifier, Sounds,
     * ShiftService, WidgetData).
     */
    private val ctx get() = getApplication<Application>()

    /**
     * Internal rather than private, so other code in the module can write the state directly; the
     * UI reads the read-only state flow below.
     */
    internal val _state = MutableStateFlow(ClockState())
    val state: StateFlow<ClockState> = _state

    /**
     * The loop started by startTicker, kept so a restart cancels the old loop instead of leaving
     * two loops ticking.
     */
    private var ticker: Job? = null
    /**
     * Wall-clock ms of the last ShiftService.show call; liveUpdate skips non-forced updates within
     * 3 s of it.
     */
    private var lastLiveUpdateMs = 0L
    /**
     * The wage in force when Elon mode switched on, written back to settings when it switches off.
     * updateSettings overwrites it while the mode is on, so a wage entered during the mode
     * survives leaving it.
     */
    private var savedWageBeforeElon = 0.0
    /**
     * Ids of goals already met. checkGoalMilestones announces a goal only when it adds the id
     * here, and recomputeAchievedGoals rebuilds the set from allTimeEarnings so goals that saved
     * history already meets are not announced again.
     */
    private var achievedGoalIds = mutableSetOf<String>()
    /** Set while [changingPay] runs, so a nested pay change doesn't bank the shift again. */
    private var isChangingPay = false

    /**
     * Every step after the snapshot depends on the loaded state, so they run in order inside one
     * coroutine. Until it assigns loaded = true, the flow holds the default ClockState.
     */
    init {
        viewModelScope.launch {
            val snap = store.snapshot()

            var settings = snap.settings
            // With no stored language choice, the device locale decides: "he" or its legacy Java
            // code "iw" gives Hebrew, anything else English.
            if (!snap.languageWasChosen) {
                val langCode = java.util.Locale.getDefault().language
                val isHebrew = langCode == "he" || langCode == "iw"
                settings = settings.copy(language = if (isHebrew) "he" else "en")
            }
            // now is filled in here so live numbers are correct before the ticker's first tick,
            // which comes one second later.
            _state.value = ClockState(
                settings = settings,
                profiles = snap.profiles,
                activeProfileId = snap.activeProfileId,
                shifts = snap.shifts.map { it.toRecord() },
                session = snap.session,
                goals = snap.goals,
                boxes = snap.boxes,
                now = Instant.now(),
                loaded = true,
            ).let { loaded ->
                // A monthly profile without usable monthly hours: keep the wage in sync
                // with the profile's effective hourly wage.
                val active = loaded.activeProfile
                // Example: a monthly profile whose monthlyHours is 0 or NaN, with settings.wage 40
                // and effectiveHourlyWage 55, loads with wage 55. With monthlyHours 160 the stored
                // wage is kept.
                if (active != null && active.monthly &&
                    !(active.monthlyHours.isFinite() && active.monthlyHours > 0) &&
                    loaded.settings.wage != active.effectiveHourlyWage
                ) loaded.copy(settings = loaded.settings.copy(wage = active.effectiveHourlyWage))
                else loaded
            }
            // LocalUser is updated to the loaded values before persistSettings runs below, so that
            // call compares against these values rather than against whatever the mirror held
            // before.
            LocalUser.update(_state.value.settings.userName, _state.value.settings.isEnglish)
            // Persist the auto-detected language, or settings adjusted while loading.
            if (!snap.languageWasChosen || _state.value.settings != snap.settings) persistSettings()
            // announce = false: a stored Elon name re-enters the mode silently, with no toast and
            // no tutorial flag.
            applyElonMode(_state.value.settings.userName, announce = false)
            // Must run before the ticker starts, or the first tick would announce every goal the
            // saved history already meets.
            recomputeAchievedGoals()
            // Only re-shows a pending early-finish question. A running session keeps its segment
            // start in the stored session.
            restoreActiveShiftIfNeeded()
            startTicker()
            // Forced so the notification is shown or stopped at once, bypassing the 3 s throttle.
            liveUpdate(force = true)
            writeWidgetData()
            // Start the business sync and re-link jobs whenever memberships change.
            BusinessSyncCoordinator.start()
            // The callback is a single slot on the shared coordinator; onCleared replaces it with
            // a no-op so the coordinator stops calling into this instance.
            BusinessSyncCoordinator.onMembershipsChanged = { memberships ->
                BusinessJobLinker.reconcile(memberships, this@EarningsViewModel)
            }
            // Reconciles once with the current memberships; the callback above covers changes
            // after this point.
            BusinessJobLinker.reconcile(BusinessSyncCoordinator.memberships.value, this@EarningsViewModel)
            // Reprices business-linked jobs from MyPayStore once linking is done.
            applyManagerWages()
            // These child coroutines run for the ViewModel's life and end when viewModelScope is
            // cancelled.
            launch { collectUserChanges() }
            launch { pollWidgets() }
            launch { collectMyPayChanges() }
        }
    }

    private suspend fun collectUserChanges() {
    }

    /** The widget's month total grows with a running shift: rewrite it once a minute meanwhile. */
    private suspend fun pollWidgets() {
        // Runs until the scope is cancelled. Idle and paused phases skip the write because the
        // total is not moving.
        while (true) {
            delay(60.seconds)
            if (_state.value.phase == Phase.RUNNING) writeWidgetData()
        }
    }

    override fun onCleared() {
        // Drops the coordinator's reference to this instance before the ViewModel goes away.
        BusinessSyncCoordinator.onMembershipsChanged = { }
        super.onCleared()
    }

    // ----- Core mutation + persistence helpers -----

    private fun update(block: (ClockState) -> ClockState) {
        _state.value = block(_state.value)
    }

    /**
     * Saves settings and passes name and language on to LocalUser and the business layer. Every
     * settings change should end here (saveSettings does), because this is also what triggers the
     * user-name push and languageDidChange.
     */
    private fun persistSettings() {
        val s = _state.value.settings
        // Take the snapshot before the mirror changes, so a rename can be detected.
        val before = Pair(LocalUser.displayName, LocalUser.isEnglish)
        LocalUser.update(s.userName, s.isEnglish)
        viewModelScope.launch { store.saveSettings(s) }
        // Only a real change to a non-empty display name is passed on.
        if (before.first != LocalUser.displayName && LocalUser.displayName.isNotEmpty()) {
            viewModelScope.launch { persistUserName() }
        }
        // Example: switching language from he to en flips isEnglish, so the business sync is told;
        // a name edit alone does not call it.
        if (before.second != LocalUser.isEnglish) BusinessSyncCoordinator.languageDidChange()
    }

    private fun persistProfiles() {
        val ps = _state.value.profiles
        viewModelScope.launch { store.saveProfiles(ps) }
    }

    private fun persistActiveProfile() {
        val id = _state.value.activeProfileId
        viewModelScope.launch { store.setActiveProfile(id) }
    }

    private fun persistShifts() {
        // Records are mapped to their stored form here, on the calling thread, so the saved list
        // matches the state at this moment.
        val shifts = _state.value.shifts.map { StoredShift.from(it) }
        viewModelScope.launch { store.saveShifts(shifts) }
    }

    private fun persistActiveShift() {
        val session = _state.value.session
        viewModelScope.launch { store.saveSession(session) }
    }

    private fun persistGoals() {
        val goals = _state.value.goals
        viewModelScope.launch { store.saveGoals(goals) }
    }

    private fun persistBoxes() {
        val boxes = _state.value.boxes
        viewModelScope.launch { store.saveBoxes(boxes) }
    }

    /**
     * Read-modify-write of the whole state, then persist. State is reassigned synchronously, so
     * nested calls (e.g. applyElonMode inside updateUserName) each see the previous call's result.
     */
    private fun saveSettings(transform: (Settings) -> Settings) {
        val current = _state.value
        _state.value = current.copy(settings = transform(current.settings))
        persistSettings()
    }

    // ----- Ticker (drives all live numbers) -----

    private fun startTicker() {
        // Cancels first so that no caller can leave two loops running side by side.
        ticker?.cancel()
        ticker = viewModelScope.launch {
            while (true) {
                // A fixed 1 s delay after each tick, so a slow tick pushes the next one later
                // rather than being caught up.
                delay(1000)
                refreshTick()
            }
        }
    }

    /**
     * Advances now, which drives every derived number in ClockState, then checks goals and pushes
     * a throttled notification update. Pay and mode changes also call it so the new rate shows
     * without waiting for the next tick.
     */
    private fun refreshTick() {
        val s = _state.value
        _state.value = s.copy(now = Instant.now())
        checkGoalMilestones()
        liveUpdate()
    }

    // ----- Settings / onboarding -----

    fun completeOnboarding(
        name: String, wage: Double, currencyCode: String,
        goal: Double, language: String, gender: String = "male",
    ) {
        // Each setter saves on its own. The first profile is created only when none exists, using
        // the onboarding wage.
        setLanguage(language)
        setGender(gender)
        updateUserName(name)
        updateSettings(wage = wage, currencyCode = currencyCode, goal = goal)
        // If profiles already exist they are kept; updateSettings above has already written the
        // wage onto the active one.
        if (_state.value.profiles.isEmpty()) {
            val first = StoredProfile(name = _state.value.s("עבודה", "Work"), hourlyWage = wage)
            _state.value = _state.value.copy(profiles = listOf(first), activeProfileId = first.id)
            persistProfiles(); persistActiveProfile()
        }
        // Saved last: onboarding ends, and a language set by setLanguage above is then marked as
        // chosen and will not be auto-detected again.
        saveSettings { it.copy(onboarded = true) }
    }

    /** Onboarding for an owner: no job or wage to collect, just the name, gender and owner role. */
    fun completeOwnerOnboarding(name: String, gender: String) {
        // The owner role is recorded both in AppRoleStore and in settings.role.
        setGender(gender); updateUserName(name)
        AppRoleStore.shared.setRole(AppRole.OWNER)
        saveSettings { it.copy(onboarded = true, role = "owner") }
    }

    fun updateSettings(wage: Double, currencyCode: String, goal: Double, liveActivityEnabled: Boolean? = null) {
        // Wrapped in changingPay so an active shift banks its earnings at the old rate before the
        // wage moves.
        changingPay {
            val s = _state.value
            // The new wage is written onto the active profile as hourlyWage, whether or not that
            // profile is monthly.
            val updatedProfiles = s.profiles.map {
                if (it.id == s.activeProfileId) it.copy(hourlyWage = wage) else it
            }
            _state.value = s.copy(
                settings = s.settings.copy(
                    wage = if (s.elonMode) s.settings.wage else wage,
                    currencyCode = currencyCode,
                    goal = goal,
                ),
                profiles = updatedProfiles,
            )
            if (_state.value.elonMode) savedWageBeforeElon = wage
            persistSettings(); persistProfiles()
        }
        // Kept outside changingPay because toggling the notification does not change pay.
        liveActivityEnabled?.let { setLiveActivityEnabled(it) }
        // An active or paused shift is re-ticked and its notification forced, so the new rate
        // shows at once.
        if (_state.value.phase != Phase.IDLE) { refreshTick(); liveUpdate(force = true) }
        // Counts every save with a wage above 100, whether or not the toast is shown.
        checkMillionaireToast(wage)
        writeWidgetData()
    }

    /**
     * Show a playful toast for wages above 100/hr, the first time and then every third time.
     */
    private fun checkMillionaireToast(wage: Double) {
        if (wage <= 100) return
        val count = _state.value.settings.millionaireAlertCount
        // Example: counts 0, 3 and 6 show the toast; 1, 2, 4 and 5 do not. The counter increases
        // after every call with a wage above 100.
        val shouldShow = count == 0 || count % 3 == 0

        if (shouldShow) {
            // Whole wages print without decimals (150.0 gives "150"); other values are rounded to
            // an integer with Locale.US, e.g. 150.6 gives "151".
            val amt = if (wage % 1.0 == 0.0) wage.toLong().toString() else "%.0f".format(Locale.US, wage)
            val sym = _state.value.symbol
            val msg = _state.value.s(
                "$amt $sym לשעה? מה אתה מיליונר? 💰",
                "$amt $sym/hr? What are you, a millionaire? 💰",
            )
            showToast(msg)
        }

        saveSettings { it.copy(millionaireAlertCount = count + 1) }
    }

    fun setLanguage(lang: String) { saveSettings { it.copy(language = lang) } }
    fun setGender(g: String) { saveSettings { it.copy(gender = g) } }
    fun setNotes(text: String) { saveSettings { it.copy(notes = text) } }
    fun markTutorialSeen() { saveSettings { it.copy(tutorialSeen = true) } }

    /** Records which welcome version the user has been introduced to. */
    fun markWelcomeSeen(version: String) { saveSettings { it.copy(welcomeSeenVersion = version) } }
    /** Records that a design was picked at start. */
    fun markDesignPickedAtStart() { saveSettings { it.copy(designPickedAtStart = true) } }
    /** The design demo has been offered. */
    fun markDesignDemoOffered() { saveSettings { it.copy(designDemoOffered = true) } }
    /** The tax alert has been shown. */
    fun markTaxAlertShown() { saveSettings { it.copy(taxAlertShown = true) } }
    /** The Tasks hint has been seen. */
    fun markTasksHintSeen() { saveSettings { it.copy(tasksHintSeen = true) } }
    /** Pair the tour's popup with the real control it is explaining. */
    fun setTutorialHighlight(id: String?) { _state.value = _state.value.copy(tutorialHighlightID = id) }
    fun setRole(role: String) { saveSettings { it.copy(role = role) } }
    fun setTheme(key: String) { saveSettings { it.copy(themeKey = key) } }
    fun setStyle(key: String) { saveSettings { it.copy(styleKey = key) } }
    /**
     * Turning glass on restores the previous level if it is above 0, otherwise uses 0.75. Off
     * stores 0.0, so the level itself doubles as the on/off flag.
     */
    fun setGlass(on: Boolean) {
        val current = _state.value.settings.glassLevel
        setGlassLevel(if (on) { if (current > 0) current else 0.75 } else 0.0)
    }
    fun setGlassLevel(level: Double) {
        // Clamped to 0..1; e.g. 1.4 is stored as 1.0 and -0.2 as 0.0.
        saveSettings { it.copy(glassLevel = level.coerceIn(0.0, 1.0)) }
    }
    fun setWallpaperDim(dim: Double) { saveSettings { it.copy(wallpaperDim = dim) } }
    /**
     * designRevision only ever increments. The bump gives observers a changed state, and the
     * notification and widget are rewritten so they pick up the current palette.
     */
    fun designDidChange() {
        val s = _state.value
        _state.value = s.copy(designRevision = s.designRevision + 1)
        liveUpdate(force = true); writeWidgetData()
    }

    fun updateUserName(name: String) {
        // Trimmed before both the save and the Elon check, so " Elon Musk " still matches.
        val trimmed = name.trim()
        saveSettings { it.copy(userName = trimmed) }
        applyElonMode(trimmed, announce = true)
    }

    private fun applyElonMode(name: String, announce: Boolean) {
        val was = _state.value.elonMode
        // The English name is matched ignoring case; the Hebrew name must match exactly.
        val isElon = name.lowercase() == "elon musk" || name == "אילון מאסק"
        // If the mode does not change, nothing happens, so saving the same name twice neither
        // rewrites the wage nor announces again.
        if (isElon == was) return
        if (isElon) {
            // Remembers the wage so leaving the mode can put it back; settings.wage itself is not
            // changed here.
            savedWageBeforeElon = _state.value.settings.wage
            _state.value = _state.value.copy(elonMode = true)
            if (announce) {
                showToast(
                    "ברוך הבא, הבוס הגדול! \uD83D\uDE80 עכשיו אתה מרוויח ${_state.value.symbol}999,999 לשעה"
                )
                // Announcing the mode also marks the tutorial as seen.
                saveSettings { it.copy(tutorialSeen = true) }
            }
        } else {
            _state.value = _state.value.copy(elonMode = false)
            saveSettings { it.copy(wage = savedWageBeforeElon) }
        }
        // Same refresh as in updateSettings, so an active shift shows the changed rate at once.
        if (_state.value.phase != Phase.IDLE) { refreshTick(); liveUpdate(force = true) }
    }

    private fun showToast(text: String) {
        // The message is cleared after 2.5 s only if no other toast replaced it. Because the check
        // compares text, two identical toasts in a row share the earlier timer.
        _state.value = _state.value.copy(millionaireToastMessage = text)
        viewModelScope.launch {
            delay(2500)
            if (_state.value.millionaireToastMessage == text) {
                _state.value = _state.value.copy(millionaireToastMessage = null)
            }
        }
    }

    /**
     * Uses the same text-guarded clearing as showToast, with a duration set by the caller; e.g.
     * 2.6 s gives a delay of 2600 ms.
     */
    fun flash(text: String, seconds: Double = 2.6) {
        _state.value = _state.value.copy(flashLabel = text)
        viewModelScope.launch {
            delay((seconds * 1000).toLong())
            if (_state.value.flashLabel == text) {
                _state.value = _state.value.copy(flashLabel = null)
            }
        }
    }

    fun saveAdvancedSettings(
        overtimeEnabled: Boolean, overtime1Hours: Double, overtime1Rate: Double,
        overtime2Hours: Double, overtime2Rate: Double,
        forgetfulnessEnabled: Boolean, forgetfulnessHours: Double,
    ) {
        saveSettings {
            it.copy(
                overtimeEnabled = overtimeEnabled, overtime1Hours = overtime1Hours, overtime1Rate = overtime1Rate,
                overtime2Hours = overtime2Hours, overtime2Rate = overtime2Rate,
                forgetfulnessEnabled = forgetfulnessEnabled, forgetfulnessHours = forgetfulnessHours,
            )
        }
        // Turning the reminder off also cancels one already scheduled. Turning it on does not
        // schedule one for the active shift; only startShift schedules.
        if (!forgetfulnessEnabled) { Notifier.cancelForgetfulness(ctx) }
        // Overtime tiers change the running figure, so the notification is refreshed.
        if (_state.value.phase != Phase.IDLE) liveUpdate(force = true)
    }

    fun setLiveActivityEnabled(enabled: Boolean) {
        saveSettings { it.copy(liveActivityEnabled = enabled) }
        // Off stops the foreground notification at once; on shows it only when a shift is active.
        if (!enabled) ShiftService.stop(ctx)
        else if (_state.value.phase != Phase.IDLE) liveUpdate(force = true)
    }

    // ----- Profiles -----

    fun selectProfile(profile: StoredProfile) {
        // Captured before the switch so rebindSessionIfNeeded can tell whether the business
        // changed.
        val oldBusinessID = _state.value.activeProfile?.businessID
        // Selecting a profile changes pay, so bank the running shift at its current rate first.
        changingPay {
            _state.value = _state.value.copy(activeProfileId = profile.id)
            persistActiveProfile()
            // updateSettings runs its own changingPay, but the isChangingPay flag makes that inner
            // call run its body directly, so the shift is banked once.
            updateSettings(profile.effectiveHourlyWage, _state.value.settings.currencyCode, _state.value.settings.goal)
        }
        // Runs after banking; the session moves to a new id if the new profile belongs to a
        // different business.
        rebindSessionIfNeeded(oldBusinessID)
    }

    fun clearActiveProfile() {
        // Wrapped in changingPay because losing the active profile can change the pay rule.
        changingPay { _state.value = _state.value.copy(activeProfileId = null); persistActiveProfile() }
    }

    fun saveProfiles(ps: List<StoredProfile>) {
        // Renames are worked out against the old list before it is replaced.
        val renames = jobRenames(_state.value.profiles, ps)
        if (renames.isNotEmpty()) {
            val now = Instant.now()
            var edited = false
            // Only shifts whose profileName is an old, uniquely held name are rewritten, each with
            // a newer lastModified.
            val migrated = _state.value.shifts.map { record ->
                val current = record.profileName ?: return@map record
                val renamed = renames[current] ?: return@map record
                edited = true
                record.copy(profileName = renamed, lastModified = stampAfter(record.lastModified, now))
            }
            // Shifts are saved only if some record was renamed.
            if (edited) { _state.value = _state.value.copy(shifts = migrated); persistShifts() }
        }
        changingPay {
            _state.value = _state.value.copy(profiles = ps)
            persistProfiles()
            // If the active profile was deleted, clear it.
            val activeId = _state.value.activeProfileId
            // The nested changingPay inside clearActiveProfile runs its body directly because the
            // flag is already set.
            if (activeId != null && ps.none { it.id == activeId }) {
                clearActiveProfile()
            }
        }
    }

    /**
     * Old name to replacement for every profile whose rename ends a name it uniquely held.
     * Profiles are keyed by id while history carries the name, so a rename would otherwise
     * strand earlier shifts under a name no profile has any more. A name shared by two
     * profiles cannot say which one a shift belongs to and is left alone.
     */
    private fun jobRenames(before: List<StoredProfile>, after: List<StoredProfile>): Map<String, String> = buildMap {
        // Example: profiles A "Cafe" and B "Bar", with A renamed to "Cafe Central", give {"Cafe" →
        // "Cafe Central"}. If B were also named "Cafe", no entry would be made. New profiles and
        // previously unnamed ones are skipped.
        for (next in after) {
            val previous = before.firstOrNull { it.id == next.id } ?: continue
            if (previous.name == next.name || previous.name.isEmpty()) continue
            if (before.count { it.name == previous.name } == 1) put(previous.name, next.name)
        }
    }

    /**
     * Keeps lastModified strictly increasing even when the stored stamp is ahead of the local
     * clock. Example: previous 10:00:05.000 and now 10:00:03 give 10:00:05.001; a null or earlier
     * previous gives now.
     */
    private fun stampAfter(previous: Instant?, now: Instant): Instant =
        if (previous == null || previous.isBefore(now)) now else previous.plusMillis(1)
    
    /**
     * If the clock is idle, or this is a nested call, the change simply runs. Otherwise the
     * earnings so far are frozen into the session under the old rule, the change runs, and if the
     * pay rule comes out equal the old bank is put back, so an edit that changes nothing leaves
     * the ledger as it was.
     */
    private fun changingPay(change: () -> Unit) {
        val before = _state.value
        if (before.phase == Phase.IDLE || isChangingPay) { change(); return }
        isChangingPay = true
        try {
            val oldRule = before.payRule; val oldBank = before.payBank
            // Bank what the running shift has earned so far at the current rate.
            val frozen = PersonalPay.bank(oldBank, oldRule, before.copy(now = Instant.now()).elapsed)
            _state.value = _state.value.let {
                it.copy(session = it.session?.copy(bankEarnings = frozen.earnings, bankAtSecond = frozen.atSecond))
            }
            change()
            // Compared with ==, so a rule rebuilt to an equal value counts as unchanged.
            if (_state.value.payRule == oldRule) {
                // The pay didn't change: put the original ledger back.
                _state.value = _state.value.let {
                    it.copy(session = it.session?.copy(bankEarnings = oldBank?.earnings, bankAtSecond = oldBank?.atSecond))
                }
            }
            // Saved in both cases, because the bank may have been written and then restored.
            persistActiveShift()
        } finally { isChangingPay = false }
    }

    /** The rate stored with a record: for a banked hourly shift, the base rate implied by
     *  its earnings and elapsed time; otherwise the current wage. */
    private fun savedWage(elapsed: Double, earnings: Double): Double =
        if (_state.value.payBank != null && _state.value.payRule is PersonalPay.Rule.Hourly)
            /**
             * A mid-shift rate change leaves no single current wage that matches the record, so
             * the rate is backed out of earnings and elapsed seconds, taking overtime into
             * account.
             */
            PersonalPay.baseRate(earnings, elapsed, _state.value.overtime)
        else _state.value.wage

    // ----- Shift lifecycle -----

    /**
     * Tap Start. A business that doesn't allow shifts off its schedule raises the
     * unplanned prompt first, unless [offSchedule] confirms it; otherwise the location
     * check runs and the shift starts.
     *
     * @param plannedShiftID id of the bound planned shift, or null for an unplanned clock-in.
     */
    fun requestStartShift(plannedShiftID: String? = null, offSchedule: Boolean = false) {
        // Ignored while a shift is active or a location check is under way, so a double tap cannot
        // start two checks.
        if (_state.value.phase != Phase.IDLE || _state.value.isCheckingLocation) return
        // The linked profile of a planned shift decides the business; otherwise the active profile
        // does.
        val businessID = linkedProfile(plannedShiftID)?.businessID ?: _state.value.activeProfile?.businessID
        if (!offSchedule) {
            // A non-null result means the business refuses off-schedule clock-ins. The prompt
            // stores its name, and the flow continues through confirmUnplannedStart.
            val business = BusinessClockHooks.unscheduledBusiness(plannedShiftID, businessID)
            if (business != null) {
                _state.value = _state.value.copy(unplannedPrompt = business.name)
                return
            }
        }
        // Set synchronously before the launch, so the guard above blocks a second tap during the
        // check.
        _state.value = _state.value.copy(isCheckingLocation = true)
        // The location check (RequestStartShift.kt) clears the flag and starts the shift, or shows
        // its prompt instead.
        viewModelScope.launch { requestStartShift(plannedShiftID, businessID) }
    }

    /** Employee cancels the geofence warning — clock-in is aborted. */
    fun dismissGeofencePrompt() {
        _state.value = _state.value.copy(geofencePrompt = null)
    }

    fun dismissUnplannedPrompt() {
        _state.value = _state.value.copy(unplannedPrompt = null)
    }

    /** Start anyway after the unplanned-shift prompt. */
    fun confirmUnplannedStart() {
        _state.value = _state.value.copy(unplannedPrompt = null)
        // Starts again as an unplanned clock-in, with the schedule check skipped.
        requestStartShift(null, offSchedule = true)
    }

    /**
     * The pay profile linked to the business of a planned shift, or null when the shift
     * has no business or no profile is linked to it.
     */
    private fun linkedProfile(plannedShiftID: String?): StoredProfile? {
        if (plannedShiftID == null) return null
        // When several profiles link to one business, the first one in the list is used.
        val business = BusinessClockHooks.linkedBusiness(plannedShiftID, null) ?: return null
        return _state.value.profiles.firstOrNull { it.businessID == business.id }
    }

    fun startShift(plannedShiftID: String? = null) {
        if (_state.value.phase != Phase.IDLE) return
        // A planned shift is charged to the profile linked to its business.
        linkedProfile(plannedShiftID)?.let { if (it.id != _state.value.activeProfileId) selectProfile(it) }
        val startMs = System.currentTimeMillis()
        // Starts running, with segmentStartMs set; pause clears it, and resume refuses while it is
        // set.
        val session = StoredSession(
            startMs = startMs,
            segmentStartMs = startMs,
            plannedShiftId = plannedShiftID,
        )
        _state.value = _state.value.copy(session = session, now = Instant.now(), geofencePrompt = null)
        persistActiveShift()
        BusinessClockHooks.shiftDidStart(plannedShiftID, _state.value.activeProfile?.businessID, UUID.fromString(session.sessionId), Instant.ofEpochMilli(startMs))
        liveUpdate(force = true)
        // Brief profile banner.
        val activeProfile = _state.value.activeProfile
        // Shown only when a profile is active, and cleared after 2.2 s unless replaced.
        if (activeProfile?.name != null) {
            val text = "\uD83D\uDCCD ${activeProfile.name}"
            _state.value = _state.value.copy(shiftStartBanner = text)
            viewModelScope.launch {
                delay(2200)
                if (_state.value.shiftStartBanner == text) {
                    _state.value = _state.value.copy(shiftStartBanner = null)
                }
            }
        }
        // The reminder is scheduled once per start, after the configured number of hours.
        if (_state.value.settings.forgetfulnessEnabled) {
            scheduleForgetfulnessNotification()
        }
    }

    fun pause() {
        val session = _state.value.session ?: return
        val segStart = session.segmentStartMs ?: return
        // Clamped at 0 so a clock moved backwards cannot subtract time. Example: a segment started
        // 90 s ago with 600 s accumulated gives 690 s.
        val extra = maxOf(0.0, (System.currentTimeMillis() - segStart) / 1000.0)
        val accumulated = session.accumulated + extra
        _state.value = _state.value.copy(
            session = session.copy(accumulated = accumulated, segmentStartMs = null),
            now = Instant.now(),
        )
        persistActiveShift()
        // sessionUUID gives null for a sessionId that is not a UUID, and the hook receives that
        // null.
        BusinessClockHooks.shiftDidPause(sessionUUID(session), accumulated)
        liveUpdate(force = true)
    }

    private fun sessionUUID(s: StoredSession): UUID? = try { UUID.fromString(s.sessionId) } catch (_: Exception) { null }

    fun resume() {
        val session = _state.value.session ?: return
        // Already running means no-op, so a repeated resume cannot restart the segment and lose
        // time.
        if (session.segmentStartMs != null) return
        val startMs = System.currentTimeMillis()
        _state.value = _state.value.copy(
            session = session.copy(segmentStartMs = startMs, pending = null),
            now = Instant.now(),
            pendingEarlyRelease = null,
        )
        persistActiveShift()
        BusinessClockHooks.shiftDidResume(sessionUUID(session), session.accumulated, Instant.ofEpochMilli(startMs))
        liveUpdate(force = true)
    }

    /**
     * Starts the session over at now, paused, with no bank and no pending finish, and cancels the
     * reminder. The session id is kept, so the hooks see a reset of the same work.
     */
    fun resetCurrentShift() {
        val session = _state.value.session ?: return
        Notifier.cancelForgetfulness(ctx)
        val now = System.currentTimeMillis()
        _state.value = _state.value.copy(
            session = session.copy(
                startMs = now, accumulated = 0.0, segmentStartMs = null,
                bankEarnings = null, bankAtSecond = null, pending = null,
            ),
            now = Instant.now(),
            pendingEarlyRelease = null,
        )
        persistActiveShift()
        BusinessClockHooks.shiftDidReset(sessionUUID(session), Instant.ofEpochMilli(now))
        liveUpdate(force = true)
    }

    fun finishShift() {
        // A fresh now, so elapsed time and earnings are exact at the tap.
        val s = _state.value.copy(now = Instant.now())
        val session = s.session ?: return

        // This shift already has a pending early finish: show its question again
        // instead of re-stamping it.
        val previous = session.pending
        // A pending finish belongs to this session only if its startMs is within 1 s of the
        // session's. Otherwise it falls through to a new finish.
        if (previous != null && abs(previous.startMs - session.startMs) < 1.seconds.inWholeMilliseconds) {
            _state.value = _state.value.copy(pendingEarlyRelease = EarlyReleaseContext(
                previous.baseEarnings, previous.fullDayAmount, previous.shortfallFormatted,
            ))
            return
        }

        Sounds.playMoney(ctx)
        // Remembered so cancelPendingFinish can tell whether to resume the clock.
        val wasRunning = s.phase == Phase.RUNNING
        val finishedAt = System.currentTimeMillis()
        val elapsed = s.elapsed
        val earnings = s.computeEarnings(elapsed)

        // Early-release check (monthly profiles 1+ hour from target).
        val profile = s.activeProfile
        // Example: if PersonalPay.dailyHours gives 9, the target is 32,400 s. Finishing at 7 h
        // (25,200 s) is below 28,800 s, so the question is asked with shortfall "2:00"; finishing
        // at 8.5 h saves straight away. Shifts of 60 s or less skip the check.
        if (profile != null && profile.monthly && elapsed > 60) {
            val target = PersonalPay.dailyHours(profile.dailyHours) * 3600.0
            if (elapsed < target - 3600.0) {
                val remaining = target - elapsed
                val pendingFinish = PendingFinish(
                    startMs = session.startMs,
                    elapsed = elapsed,
                    baseEarnings = earnings,
                    finishedAtMs = finishedAt,
                    wasRunning = wasRunning,
                    fullDayAmount = s.dailyRateFromActiveProfile,
                    shortfallFormatted = "%d:%02d".format(Locale.US, (remaining / 3600).toInt(), ((remaining % 3600) / 60).toInt()),
                )
                // The session is frozen at elapsed, paused, while the question is open, so no time
                // accrues.
                _state.value = _state.value.copy(
                    session = session.copy(accumulated = elapsed, segmentStartMs = null, pending = pendingFinish),
                    now = Instant.now(),
                )
                persistActiveShift()
                liveUpdate(force = true)
                // The question appears 500 ms later, and only if the pending finish has not been
                // resolved in the meantime.
                viewModelScope.launch {
                    delay(500)
                    if (_state.value.session?.pending != null) {
                        _state.value = _state.value.copy(
                            pendingEarlyRelease = EarlyReleaseContext(pendingFinish.baseEarnings, pendingFinish.fullDayAmount, pendingFinish.shortfallFormatted)
                        )
                    }
                }
                return
            }
        }

        // Ordinary finish: earnings at the current rate, no top-up.
        completeFinishShift(Instant.ofEpochMilli(session.startMs), elapsed, earnings, false, 0.0, Instant.ofEpochMilli(finishedAt))
    }

    fun confirmEarlyRelease(byEmployer: Boolean) {
        val session = _state.value.session ?: return
        val pending = session.pending ?: return
        // Example: fullDayAmount 400 and baseEarnings 310 give topUp 90, and the record shows 400.
        // If the base already exceeds the day rate, the top-up is 0, never negative. When not
        // released by the employer, the record keeps 310.
        val topUp = if (byEmployer) maxOf(0.0, pending.fullDayAmount - pending.baseEarnings) else 0.0
        _state.value = _state.value.copy(pendingEarlyRelease = null)
        // Uses the times stamped when Finish was tapped, so time spent on the question is not
        // counted.
        completeFinishShift(Instant.ofEpochMilli(pending.startMs), pending.elapsed,
            pending.baseEarnings + topUp, byEmployer, topUp, Instant.ofEpochMilli(pending.finishedAtMs))
    }

    fun cancelPendingFinish() {
        val session = _state.value.session ?: return
        val pending = session.pending ?: return
        // Restores the clock as it was at the tap. A running shift resumes from finishedAtMs, so
        // the time the question was open counts as worked; a paused shift stays paused.
        _state.value = _state.value.copy(
            session = session.copy(
                accumulated = pending.elapsed,
                segmentStartMs = if (pending.wasRunning) pending.finishedAtMs else null,
                pending = null,
            ),
            now = Instant.now(),
            pendingEarlyRelease = null,
        )
        persistActiveShift()
        liveUpdate(force = true)
    }

    private fun completeFinishShift(start: Instant, elapsed: Double, earnings: Double, isEarlyRelease: Boolean, topUp: Double, end: Instant) {
        val s = _state.value
        val session = s.session
        // Shifts of one second or less are not saved, but the session still ends.
        val canSave = elapsed > 1
        if (canSave) {
            val record = ShiftRecord(
                id = session?.sessionId ?: UUID.randomUUID().toString(),
                startDate = start, endDate = end, duration = elapsed, earnings = earnings,
                currencyCode = s.settings.currencyCode,
                profileName = s.activeProfile?.name,
                isEarlyRelease = isEarlyRelease, earlyReleaseTopUp = topUp,
                hourlyWage = savedWage(elapsed, earnings),
                plannedShiftID = session?.plannedShiftId,
                lastModified = Instant.now(),
            )
            val s2 = _state.value
            // New records go first, so the list stays newest first.
            _state.value = s2.copy(shifts = listOf(record) + s2.shifts)
            persistShifts()
            recomputeAchievedGoals()
            finishEnd(session, end, record)
        } else {
            finishEnd(session, end, null)
        }
    }

    private fun finishEnd(session: StoredSession?, end: Instant, record: ShiftRecord?) {
        // Clearing the session makes the phase idle. The service and reminder are then stopped and
        // the widget rewritten.
        _state.value = _state.value.copy(session = null, now = Instant.now(), pendingEarlyRelease = null)
        persistActiveShift()
        Notifier.cancelForgetfulness(ctx)
        ShiftService.stop(ctx)
        writeWidgetData()
        // The business hooks hear of the end only when a record was saved.
        record?.let { BusinessClockHooks.shiftDidEnd(session?.let { sessionUUID(it) }, it) }
        // Called after the session is cleared, with the clock idle.
        BusinessJobLinker.chooseDeferredJob(this)
    }

    fun finishShiftFromReminder() {
        // A reminder tap after the shift has ended does nothing.
        if (_state.value.phase == Phase.IDLE) return
        finishShift()
    }

    // ----- Vacation -----

    fun addVacationDay() {
        // Works only for monthly profiles with a positive day rate. The day is recorded as a shift
        // from 08:00 today in PersonalPay.zone, lasting the profile's daily hours and paying
        // exactly the day rate.
        val s = _state.value.copy(now = Instant.now())
        val profile = s.activeProfile ?: return
        if (!profile.monthly) return
        val dailyRate = s.dailyRateFromActiveProfile
        if (dailyRate <= 0) return
        val start = ZonedDateTime.now(PersonalPay.zone)
            .withHour(8).withMinute(0).withSecond(0).withNano(0).toInstant()
        val dailyHours = PersonalPay.dailyHours(profile.dailyHours)
        val elapsedSecs = dailyHours * 3600.0
        val end = start.plusMillis((elapsedSecs * 1000).toLong())
        val record = ShiftRecord(
            id = UUID.randomUUID().toString(),
            startDate = start, endDate = end, duration = elapsedSecs,
            earnings = dailyRate,
            currencyCode = s.settings.currencyCode,
            profileName = profile.name,
            isVacationDay = true,
            hourlyWage = dailyRate / dailyHours,
            lastModified = Instant.now(),
        )
        val s2 = _state.value
        _state.value = s2.copy(shifts = listOf(record) + s2.shifts)
        persistShifts()
        recomputeAchievedGoals()
        Sounds.playMoney(ctx)
        writeWidgetData()
    }

    // ----- Interrupted shift recovery -----

    private fun restoreActiveShiftIfNeeded() {
        // StoredSession is loaded in the snapshot; just check if we have pending recovery.
        val session = _state.value.session ?: return
        // Only a paused session whose pending finish belongs to it (start within 1 s) gets its
        // question back, 1 s after launch.
        val pending = session.pending ?: return
        if (session.segmentStartMs != null) return
        if (abs(pending.startMs - session.startMs) >= 1.seconds.inWholeMilliseconds) return
        viewModelScope.launch {
            delay(1000)
            if (_state.value.session?.pending != null) {
                _state.value = _state.value.copy(
                    pendingEarlyRelease = EarlyReleaseContext(pending.baseEarnings, pending.fullDayAmount, pending.shortfallFormatted)
                )
            }
        }
    }

    // ----- Notifications -----

    private fun scheduleForgetfulnessNotification() {
        // The texts are built now, in the language that is current at shift start.
        val s = _state.value
        Notifier.scheduleForgetfulness(
            ctx, s.settings.forgetfulnessHours,
            s.s("שכחת לסיים משמרת?", "Forgot to end your shift?"),
            s.s("המשמרת שלך עדיין רצה! פתח כדי לסיים ולשמור.", "Your shift is still running! Open to finish and save."),
        )
    }

    // ----- Live activity -----

    private fun liveUpdate(force: Boolean = false) {
        // The service is stopped only on forced calls, so idle ticks each second do not call stop
        // repeatedly.
        val s = _state.value
        if (s.phase == Phase.IDLE || !s.settings.liveActivityEnabled || !PremiumStore.allows(PremiumFeature.LIVE_ACTIVITY)) {
            if (force) ShiftService.stop(ctx)
            return
        }
        val now = System.currentTimeMillis()
        // Non-forced updates (from the ticker) are throttled to one per 3 s. Forced ones always go
        // through and restart the window.
        if (!force && now - lastLiveUpdateMs < 3.seconds.inWholeMilliseconds) return
        lastLiveUpdateMs = now
        ShiftService.show(ctx, s)
    }

    /** Keep the home-screen widget's data fresh: write the month total, currency symbol
     *  and palette key, then ask the widgets to refresh. */
    fun writeWidgetData() {
        // Palette.palette is read at call time, so the widget gets whatever palette is current.
        val s = _state.value
        WidgetData.write(
            ctx,
            monthTotal = s.monthTotal,
            symbol = s.symbol,
            themeKey = Palette.palette.key,
        )
        viewModelScope.launch { WidgetData.refresh(ctx) }
    }

    /**
     * Run the background refreshes and bring manager wages, the clock, the live
     * notification and the widget up to date.
     */
    fun refreshFromBackground() {
        // The three refreshes run side by side and are not awaited; the wage, tick, notification
        // and widget steps below use the data as it is now.
        viewModelScope.launch { refreshBootstrap() }
        viewModelScope.launch { refreshAttendanceFlush() }
        viewModelScope.launch { refreshOfflineFlush() }
        applyManagerWages()
        refreshTick()
        liveUpdate(force = true)
        writeWidgetData()
    }

    // ----- Goals -----

    fun saveGoals(updated: List<Goal>) {
        // Recomputing marks a newly added goal as achieved if it is already below the total, so
        // adding it does not trigger a notification.
        _state.value = _state.value.copy(goals = updated)
        persistGoals()
        recomputeAchievedGoals()
    }

    private fun recomputeAchievedGoals() {
        val total = _state.value.allTimeEarnings
        // Replaces the set wholesale, so goals that fall back under the total (e.g. after shifts
        // are deleted) can fire again.
        achievedGoalIds = _state.value.goals.filter { total >= it.targetAmount }.map { it.id }.toMutableSet()
    }

    /**
     * Stops at the first newly reached goal on each tick, so several goals crossed together are
     * announced one per second.
     */
    private fun checkGoalMilestones() {
        val s = _state.value
        for (g in s.goals) {
            if (g.id in achievedGoalIds) continue
            if (s.cumulativeTotal < g.targetAmount) continue
            achievedGoalIds.add(g.id)
            val title = if (s.isEnglish) "🎉 Goal Reached!" else "🎉 הגעת ליעד!"
            val body = if (s.isEnglish) "${g.emoji} ${g.name} – You've reached your goal!"
                       else "${g.emoji} ${g.name} – השגת את המטרה שלך!"
            Notifier.goalReached(ctx, g.id, title, body)
            // The flash is skipped while another label is showing, but the notification is still
            // sent.
            if (s.flashLabel == null) {
                flash(s.s("🥂 הרווחת מספיק בשביל ${g.emoji} ${g.name}",
                      "🥂 You've earned enough for ${g.emoji} ${g.name}"))
            }
            break
        }
    }

    // ----- Shift edit / delete -----

    /** A shift locked by a business is read-only, so deleting one is refused as well. */
    fun deleteShift(record: ShiftRecord) {
        // Records locked by a business stay. The lock is checked on the record passed in, which is
        // matched by id below.
        if (BusinessClockHooks.lockingBusiness(record) != null) return
        _state.value = _state.value.copy(shifts = _state.value.shifts.filter { it.id != record.id })
        persistShifts(); writeWidgetData()
        BusinessClockHooks.historyDidDelete(record)
    }

    fun updateShift(record: ShiftRecord) {
        if (BusinessClockHooks.lockingBusiness(record) != null) return
        val now = Instant.now()
        _state.value = _state.value.copy(shifts = _state.value.shifts.map {
            // The incoming record replaces the stored one by id. Its stamp is based on the stored
            // copy's lastModified, so the stamp only moves forward.
            if (it.id == record.id) record.copy(lastModified = stampAfter(it.lastModified, now)) else it
        })
        persistShifts(); recomputeAchievedGoals(); writeWidgetData()
        BusinessClockHooks.historyDidChange(record)
    }

    /**
     * Reprice jobs linked to a business from the hourly rate in [MyPayStore].
     *
     * It touches only [StoredProfile.hourlyWage], and leaves monthly (salaried) profiles alone.
     */
    fun applyManagerWages() {
        val s = _state.value
        var changed = false
        val profiles = s.profiles.map { profile ->
            val businessID = profile.businessID ?: return@map profile
            val rate = MyPayStore.hourly(businessID) ?: return@map profile
            // A salaried profile bills by the month, so an hourly reading has no
            // place to land in it.
            if (profile.monthly || profile.hourlyWage == rate) return@map profile
            changed = true
            profile.copy(hourlyWage = rate)
        }
        if (!changed) return
        // Wrapped in changingPay so an active shift on a repriced job is banked at the old rate
        // first.
        changingPay {
            _state.value = _state.value.copy(profiles = profiles)
            persistProfiles()
            val prof = profiles.firstOrNull { it.id == s.activeProfileId }
            // s is the state before the change; the active profile's new rate is copied into
            // settings.wage only if it differs.
            if (prof != null && prof.hourlyWage != s.settings.wage) {
                saveSettings { it.copy(wage = prof.hourlyWage) }
            }
        }
    }

    /**
     * When an unplanned running session changes business mid-shift, move it to a new
     * session id and tell the business hooks where it went.
     */
    private fun rebindSessionIfNeeded(oldBusinessID: String?) {
        val s = _state.value
        val session = s.session ?: return
        // Planned sessions keep their id, and so does an idle clock.
        if (s.phase == Phase.IDLE || session.plannedShiftId != null) return
        // If the business is the same before and after (including both null), there is nothing to
        // move.
        if (oldBusinessID == s.activeProfile?.businessID) return
        val oldWork = sessionUUID(session) ?: return
        val newWork = UUID.randomUUID()
        // Work after the switch is reported under the new id. workedSeconds carries the
        // accumulated time, and runningSince is set only while running.
        _state.value = _state.value.copy(session = session.copy(sessionId = newWork.toString()))
        persistActiveShift()
        BusinessClockHooks.sessionDidMove(
            old = oldWork,
            uuid = newWork,
            start = Instant.ofEpochMilli(session.startMs),
            profileBusinessID = s.activeProfile?.businessID,
            workedSeconds = session.accumulated,
            runningSince = if (s.phase == Phase.RUNNING) session.segmentStartMs?.let { Instant.ofEpochMilli(it) } else null,
        )
    }

    // ----- Box Containers -----

    fun addBox(title: String) {
        val colors = TaskBox.palette
        // Colours cycle through TaskBox.palette by box count; e.g. with 6 colours, the 7th box
        // reuses the first.
        val nextColor = colors[_state.value.boxes.size % colors.size]
        _state.value = _state.value.copy(boxes = _state.value.boxes + TaskBox(title = title, colorHex = nextColor))
        persistBoxes()
    }

    fun deleteBox(box: TaskBox) {
        _state.value = _state.value.copy(boxes = _state.value.boxes.filter { it.id != box.id })
        persistBoxes()
    }

    fun renameBox(box: TaskBox, newTitle: String) {
        val title = newTitle.trim()
        // Blank titles are refused, and the old title is kept.
        if (title.isEmpty()) return
        _state.value = _state.value.copy(boxes = _state.value.boxes.map {
            if (it.id == box.id) it.copy(title = title) else it
        })
        persistBoxes()
    }

    fun moveBox(sourceID: String, targetID: String) {
        if (sourceID == targetID) return
        val list = _state.value.boxes.toMutableList()
        val srcIdx = list.indexOfFirst { it.id == sourceID }
        val tgtIdx = list.indexOfFirst { it.id == targetID }
        if (srcIdx < 0 || tgtIdx < 0) return
        // Removing before inserting means the item lands after the target when moving down and
        // before it when moving up: moving B onto D in [A,B,C,D] gives [A,C,D,B], and moving D
        // onto B gives [A,D,B,C].
        val box = list.removeAt(srcIdx)
        list.add(tgtIdx, box)
        _state.value = _state.value.copy(boxes = list)
        persistBoxes()
    }

    fun addItem(boxID: String, title: String) {
        val text = title.trim()
        if (text.isEmpty()) return
        _state.value = _state.value.copy(boxes = _state.value.boxes.map { box ->
            if (box.id == boxID) box.copy(items = listOf(TaskItem(title = text)) + box.items) else box
        })
        persistBoxes()
    }

    fun toggleItem(item: TaskItem, boxID: String) {
        _state.value = _state.value.copy(boxes = _state.value.boxes.map { box ->
            if (box.id == boxID) box.copy(items = box.items.map {
                // doneAtMs is stamped when the item is checked and cleared when it is unchecked.
                if (it.id == item.id) it.copy(isDone = !it.isDone, doneAtMs = if (!it.isDone) System.currentTimeMillis() else null) else it
            }) else box
        })
        persistBoxes()
    }

    fun deleteItem(item: TaskItem, boxID: String) {
        _state.value = _state.value.copy(boxes = _state.value.boxes.map { box ->
            if (box.id == boxID) box.copy(items = box.items.filter { it.id != item.id }) else box
        })
        persistBoxes()
    }

    fun moveItem(sourceID: String, targetID: String, boxID: String) {
        if (sourceID == targetID) return
        // Unknown box or item ids are ignored. Moves follow the same remove-then-insert rule as
        // moveBox.
        val box = _state.value.boxes.find { it.id == boxID } ?: return
        val list = box.items.toMutableList()
        val srcIdx = list.indexOfFirst { it.id == sourceID }
        val tgtIdx = list.indexOfFirst { it.id == targetID }
        if (srcIdx < 0 || tgtIdx < 0) return
        val item = list.removeAt(srcIdx)
        list.add(tgtIdx, item)
        _state.value = _state.value.copy(boxes = _state.value.boxes.map {
            if (it.id == boxID) it.copy(items = list) else it
        })
        persistBoxes()
    }

    /**
     * Apply a settings-screen edit by diffing it against the current settings and
     * routing each changed field through its dedicated, side-effect-bearing method.
     */
    fun applySettingsScreen(new: Settings) {
        val old = _state.value.settings
        // Only the fields compared here are applied; anything else in new, such as theme or notes,
        // is not taken over.
        if (new.language != old.language) setLanguage(new.language)
        if (new.wage != old.wage || new.currencyCode != old.currencyCode || new.goal != old.goal) {
            // Runs if any of the three fields changed, and rewrites all three.
            updateSettings(new.wage, new.currencyCode, new.goal)
        }
        if (new.overtimeEnabled != old.overtimeEnabled ||
            new.overtime1Hours != old.overtime1Hours || new.overtime1Rate != old.overtime1Rate ||
            new.overtime2Hours != old.overtime2Hours || new.overtime2Rate != old.overtime2Rate ||
            new.forgetfulnessEnabled != old.forgetfulnessEnabled || new.forgetfulnessHours != old.forgetfulnessHours) {
            saveAdvancedSettings(
                new.overtimeEnabled, new.overtime1Hours, new.overtime1Rate,
                new.overtime2Hours, new.overtime2Rate,
                new.forgetfulnessEnabled, new.forgetfulnessHours,
            )
        }
        if (new.liveActivityEnabled != old.liveActivityEnabled) setLiveActivityEnabled(new.liveActivityEnabled)
        // Routed through updateUserName so the Elon check and the name push follow.
        if (new.userName != old.userName) updateUserName(new.userName)
        if (new.gender != old.gender) setGender(new.gender)
    }

    // ----- Formatting helpers exposed to UI -----

    fun money(value: Double, decimals: Int): String =
        formatMoney(value, _state.value.symbol, decimals)

    /** What the running session has earned, when it is clocked on [shift] and paid in [currencyCode]. */
    fun moneyNow(shift: Shift, currencyCode: String): Double? {
        val s = _state.value
        // Null unless this shift is the one clocked on and the currency matches.
        if (s.session?.plannedShiftId != shift.id || s.settings.currencyCode != currencyCode) return null
        return s.sessionEarnings
    }

    /** [shift]'s paid hours priced by the job linked to its business, in [currencyCode]. */
    fun projectedPay(shift: Shift, currencyCode: String): Double? {
        val s = _state.value
        if (s.settings.currencyCode != currencyCode) return null
        // Uses the first profile linked to the shift's business.
        val profile = s.profiles.firstOrNull { it.businessID == shift.businessID } ?: return null
        // A monthly job uses the day rate from its salary at the shift's start time; an hourly job
        // uses its wage with the current overtime tiers.
        val rule = if (profile.monthly) PersonalPay.Rule.Monthly(PersonalPay.dailyRate(profile.monthlySalary, shift.startTime), profile.dailyHours)
            else PersonalPay.Rule.Hourly(profile.hourlyWage, s.overtime)
        // A zero or negative result gives null.
        return rule.earnings(shift.plannedDuration).takeIf { it > 0 }
    }

    /**
     * Stops the service and reminder, wipes storage and the widget, resets the business identity
     * and role, then replaces the state with a blank loaded state seeded with default goals and
     * boxes. The wipe runs in a coroutine, while the state is reset at once.
     */
    fun nukeAllData() {
        ShiftService.stop(ctx)
        Notifier.cancelForgetfulness(ctx)
        viewModelScope.launch { store.wipe() }
        WidgetData.clear(ctx)
        viewModelScope.launch { WidgetData.refresh(ctx) }
        // Reset the business identity and role as well, not just the money.
        BusinessSyncCoordinator.resetLocal()
        AppRoleStore.shared.reset()
        // Cleared so the seeded goals can be announced again.
        achievedGoalIds = mutableSetOf()
        savedWageBeforeElon = 0.0
        // Resets to Hebrew rather than to the device language.
        val blankSettings = Settings(language = "he")
        _state.value = ClockState(
            settings = blankSettings,
            goals    = Store.seedGoals,
            boxes    = Store.seedBoxes,
            now      = Instant.now(),
            loaded   = true,
        )
    }
}
