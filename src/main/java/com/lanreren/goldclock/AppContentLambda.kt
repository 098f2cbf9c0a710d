/*
 * Builds the app's root screen in one Box: a background, the content for the current state, an
 * ideas prompt, and a splash layer on top. The content is chosen in order: nothing until the state
 * is loaded, then onboarding, then the owner root, then the page router for the regular app.
 * AppContent turns App's plain values and setters into State holders, mostly through Relay, and at
 * once invokes a fresh AppContentLambda. Every navigation callback, the back handler and each flag
 * change writes through those holders to App's setters. The screen changes only when App
 * recomposes with the new values.
 */
package com.lanreren.goldclock

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.ui.AppBackground
import com.lanreren.goldclock.ui.AppDesignScreen
import com.lanreren.goldclock.ui.ClockNav
import com.lanreren.goldclock.ui.ClockScreen
import com.lanreren.goldclock.ui.DesignShowcaseScreen
import com.lanreren.goldclock.ui.DesignDemoOffer
import com.lanreren.goldclock.ui.GoalDetailScreen
import com.lanreren.goldclock.ui.GoalEditAllScreen
import com.lanreren.goldclock.ui.GoalEditSingleScreen
import com.lanreren.goldclock.ui.GeneralSettingsScreen
import com.lanreren.goldclock.ui.GuideBookScreen
import com.lanreren.goldclock.ui.Guides
import com.lanreren.goldclock.ui.HistoryScreen
import com.lanreren.goldclock.ui.JobsScreen
import com.lanreren.goldclock.ui.OnboardingScreen
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.PaywallScreen
import com.lanreren.goldclock.ui.SettingsScreen
import com.lanreren.goldclock.ui.TasksScreen
import com.lanreren.goldclock.ui.business.BusinessHubScreen
import com.lanreren.goldclock.ui.business.OwnerAppRoot
import com.lanreren.goldclock.ui.business.SuggestionPrompt
import androidx.compose.runtime.rememberUpdatedState

// Root content of the app: the screen for the current page, with the splash on top.
internal class AppContentLambda(
    private val model: EarningsViewModel,
    private val isOwnerApp: Boolean,
    private val state: State<ClockState>,
    private val showSplash: MutableState<Boolean>,
    private val page: MutableState<Page>,
    private val showcaseFromStart: MutableState<Boolean>,
    private val showTutorial: MutableState<Boolean>,
    private val askDesignAtStart: MutableState<Boolean>,
    private val designSkippedNote: MutableState<Boolean>,
    private val settingUpBusiness: State<Boolean>,
    private val askForIdeas: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Children of the Box are drawn in call order, so the later ones sit above the earlier ones.
     * The page, then the design offer and the skipped note, then the ideas prompt and finally the
     * splash each cover what came before.
     */
    @Composable
    override fun invoke() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            AppBackground()
            // All three conditions must hold for the splash to show. On a first launch
            // settings.onboarded is false, so the splash stays off even when showSplash is true,
            // and onboarding appears at once.
            val splash = showSplash.value &&
                state.value.settings.onboarded &&
                state.value.settings.userName.isNotEmpty()

            // Nothing under the splash is composed while it shows.
            if (!splash) {
                when {
                    // Until the state reports loaded, only the background is drawn. The onboarded
                    // check below is reached only after loading.
                    !state.value.loaded -> Unit
                    !state.value.settings.onboarded ->
                        OnboardingScreen(model, state.value)
                    isOwnerApp -> {
                        // The owner app has its own root. No back handler is installed here and
                        // the page value is not read.
                        OwnerAppRoot(model, state.value)
                    }
                    else -> {
                        // The handler is enabled only off the clock, so back on the clock falls
                        // through to the default handling. Examples: GoalEdit goes to Goals and
                        // Paywall goes to Settings. This holds even when the paywall was opened
                        // from History or Design. Any page not listed, such as History or Tasks,
                        // goes to Clock.
                        BackHandler(enabled = page.value != Page.Clock) {
                            val current = page.value
                            // Back from a goal editor returns to the goals.
                            page.value =
                                when (current) {
                                    is Page.GoalEdit, Page.GoalsEdit ->
                                        Page.Goals
                                    Page.General, Page.Guide, Page.Design, is Page.Paywall ->
                                        Page.Settings
                                    // Showcase opened from the start offer goes back to the clock.
                                    Page.Showcase ->
                                        if (showcaseFromStart.value) Page.Clock else Page.Design
                                    else -> Page.Clock
                                }
                            // The flag is cleared only after the mapping above has read it.
                            // Clearing it first would send a showcase opened from the start offer
                            // back to Design instead of the clock.
                            showcaseFromStart.value = false
                        }
                        // Pages without data are matched by equality and those carrying data with
                        // `is`. Each screen's callbacks write page.value, which reaches App
                        // through setPage.
                        when (page.value) {
                            // Each ClockNav entry points the page at one screen. The tutorial flag
                            // comes from App, and onTutorialDone writes false back through
                            // setIntroShown.
                            Page.Clock -> ClockScreen(
                                model = model,
                                state = state.value,
                                nav = ClockNav(
                                    history = { page.value = Page.History },
                                    settings = { page.value = Page.Settings },
                                    tasks = { page.value = Page.Tasks },
                                    profiles = { page.value = Page.Jobs },
                                    goals = { page.value = Page.Goals },
                                    business = { page.value = Page.Business },
                                ),
                                showTutorial = showTutorial.value,
                                onTutorialDone = { showTutorial.value = false },
                            )
                            // The paywall feature comes from the settings screen itself, through
                            // the callback argument.
                            Page.Settings -> SettingsScreen(
                                model = model,
                                state = state.value,
                                onBack = { page.value = Page.Clock },
                                onGeneral = { page.value = Page.General },
                                onDesign = { page.value = Page.Design },
                                onGuide = { page.value = Page.Guide },
                                onPaywall = { page.value = Page.Paywall(it) },
                            )
                            is Page.Paywall -> PaywallScreen(
                                state = state.value,
                                feature = (page.value as Page.Paywall).feature,
                                onClose = { page.value = Page.Settings },
                            )
                            // Opening the showcase from here leaves showcaseFromStart as it is,
                            // normally false. Finish and back from the showcase then return to
                            // Design.
                            Page.Design -> AppDesignScreen(
                                vm = model,
                                state = state.value,
                                onBack = { page.value = Page.Settings },
                                onOpenDemo = { page.value = Page.Showcase },
                                onOpenPaywall = { page.value = Page.Paywall(it) },
                            )
                            // onFinish uses the same choice as the back handler, Clock if opened
                            // from the start offer and Design otherwise. It then clears the flag,
                            // so both ways out behave the same.
                            Page.Showcase -> DesignShowcaseScreen(
                                vm = model,
                                state = state.value,
                                onFinish = {
                                    page.value =
                                        if (showcaseFromStart.value) Page.Clock
                                        else Page.Design
                                    showcaseFromStart.value = false
                                },
                                onOpenPaywall = { page.value = Page.Paywall(PremiumFeature.DESIGN) },
                            )
                            // Replay sets both the page and the tutorial flag. The clock then
                            // composes with showTutorial true and runs the tutorial again.
                            Page.Guide -> GuideBookScreen(
                                state = state.value,
                                entries = Guides.book,
                                onClose = { page.value = Page.Settings },
                                onReplay = {
                                    page.value = Page.Clock
                                    showTutorial.value = true
                                },
                            )
                            // Both this screen's back callback and the back handler return to
                            // Settings.
                            Page.General -> GeneralSettingsScreen(
                                model = model,
                                state = state.value,
                                onBack = { page.value = Page.Settings },
                            )
                            // PDF export leads to the paywall for PDF_EXPORT. Closing that
                            // paywall, or going back, lands on Settings rather than History.
                            Page.History -> HistoryScreen(
                                model = model,
                                state = state.value,
                                onBack = { page.value = Page.Clock },
                                onPdf = { page.value = Page.Paywall(PremiumFeature.PDF_EXPORT) },
                            )
                            // Tasks, Business and Jobs all close straight to the clock, and back
                            // does the same.
                            Page.Tasks -> TasksScreen(
                                vm = model,
                                state = state.value,
                                onClose = { page.value = Page.Clock },
                            )
                            // The business hub takes the model, the state and a back callback to
                            // the clock.
                            Page.Business ->
                                BusinessHubScreen(model, state.value, onBack = { page.value = Page.Clock })
                            // Jobs is reached from the clock's profiles entry in ClockNav.
                            Page.Jobs -> JobsScreen(
                                vm = model,
                                state = state.value,
                                onClose = { page.value = Page.Clock },
                            )
                            // Add opens the editor for the whole list, and edit opens the
                            // single-goal editor with the goal it is handed.
                            Page.Goals -> GoalDetailScreen(
                                state = state.value,
                                onClose = { page.value = Page.Clock },
                                onAdd = { page.value = Page.GoalsEdit },
                                onEdit = { page.value = Page.GoalEdit(it) },
                            )
                            // The editor starts from the goals in the state at this composition.
                            // On save, the returned list replaces all goals through saveGoals.
                            Page.GoalsEdit -> GoalEditAllScreen(
                                initialGoals = state.value.goals,
                                symbol = state.value.symbol,
                                isEnglish = state.value.isEnglish,
                                onSave = { list ->
                                    model.saveGoals(list)
                                    page.value = Page.Goals
                                },
                                onCancel = { page.value = Page.Goals },
                            )
                            is Page.GoalEdit -> {
                                // The goal is taken from the page at composition. onDelete below
                                // uses this captured goal, not the edited copy.
                                val goal = (page.value as Page.GoalEdit).goal
                                // Save, delete and cancel all return to the goals page. Save and
                                // delete first rebuild the list from the current state.
                                GoalEditSingleScreen(
                                    goal = goal,
                                    symbol = state.value.symbol,
                                    isEnglish = state.value.isEnglish,
                                    onSave = { updated ->
                                        val all = state.value.goals
                                        val next = all.map {
                                            // Replaces by id, keeping order. With ids [1, 2, 3]
                                            // and updated.id = 2, the result is [1, updated, 3].
                                            // If no id matches, the list is unchanged and
                                            // saveGoals still receives it.
                                            if (it.id == updated.id) updated else it
                                        }
                                        model.saveGoals(next)
                                        page.value = Page.Goals
                                    },
                                    onDelete = {
                                        val all = state.value.goals
                                        val next = all.filterNot {
                                            // Removes every goal whose id matches the captured
                                            // goal. If two goals share that id, both go.
                                            it.id == goal.id
                                        }
                                        model.saveGoals(next)
                                        page.value = Page.Goals
                                    },
                                    onCancel = { page.value = Page.Goals },
                                )
                            }
                        }
                        // Offer to pick a design right away, or skip it.
                        if (askDesignAtStart.value) {
                            // The offer is drawn after the page, so it covers it. onChoose clears
                            // the ask before anything else, and either answer is recorded in the
                            // model.
                            DesignDemoOffer(
                                isEnglish = state.value.isEnglish,
                                headline = state.value.s(
                                    "לבחור עיצוב לאפליקציה?", "Choose how the app looks?",
                                ),
                                body = state.value.s(
                                    "סגנון, צבעים וזכוכית — על המסכים של האפליקציה עצמה. לוקח חצי דקה.",
                                    "A style, the colours and glass — on the app's own screens. Half a minute.",
                                ),
                                yes = state.value.s("כן, בוא נבחר", "Yes, let's pick"),
                                no = state.value.s("לא עכשיו", "Not now"),
                                onChoose = { pick ->
                                    askDesignAtStart.value = false
                                    // Either answer ends the ask.
                                    model.markDesignPickedAtStart()
                                    if (pick) {
                                        // The pick happens in Showcase; back from there returns to the clock.
                                        showcaseFromStart.value = true
                                        // showcaseFromStart is set before the page changes, so the
                                        // showcase's finish and back both return to the clock.
                                        page.value = Page.Showcase
                                    } else {
                                        // Choosing not now leaves the page as it is and only turns
                                        // on the note below.
                                        designSkippedNote.value = true
                                    }
                                },
                            )
                        }
                        // After "Not now": a short note that the design can be changed in Settings.
                        if (designSkippedNote.value) {
                            // The effect starts when the note enters composition and clears it
                            // after 5000 ms. If the note leaves composition earlier, the effect is
                            // cancelled. Showing the note again later starts a new five-second
                            // timer.
                            LaunchedEffect(Unit) {
                                kotlinx.coroutines.delay(5000)
                                // This write goes through setDesignSkippedNote. The note
                                // disappears once App recomposes with false.
                                designSkippedNote.value = false
                            }
                            // The padding before the background is an outer margin, and the
                            // padding after it is the space inside the gold pill.
                            // statusBarsPadding keeps the pill below the status bar.
                            Text(
                                state.value.s(
                                    "🎨 תמיד אפשר לשנות עיצוב בהגדרות",
                                    "🎨 You can change the design in Settings any time",
                                ),
                                color = Palette.onAccent, fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding()
                                    .padding(start = 20.dp, top = 60.dp, end = 20.dp)
                                    .background(Palette.gold, CircleShape)
                                    .padding(horizontal = 18.dp, vertical = 12.dp),
                            )
                        }
                    }
                }
            }

            // Asks for ideas once the clock shows with nothing else on top of it.
            val ideasReady = state.value.settings.onboarded && !splash &&
                !askDesignAtStart.value &&
                page.value == Page.Clock && !settingUpBusiness.value
            // Once a launch, when the first screen shows: the launch is counted and, if the clock is
            // quiet then and a prompt is due, the ask is set a moment later. It never clears
            // askForIdeas; only the prompt's onDismiss does, so the prompt stays up after the clock
            // stops being the page.
            val firstScreen = state.value.loaded && !splash
            // The effect is keyed on firstScreen. It restarts each time that value changes, and
            // does nothing while it is false. ideasReady is passed as a plain Boolean read in the
            // composition where firstScreen became true. Later changes to it do not reach this
            // call.
            LaunchedEffect(firstScreen) {
                if (firstScreen) askForIdeasAfterDelay(ideasReady, askForIdeas)
            }
            // While the splash shows, the prompt is hidden but askForIdeas is kept. The prompt
            // appears once the splash is gone.
            if (askForIdeas.value && !splash) {
                SuggestionPrompt(
                    state = state.value,
                    onDismiss = { askForIdeas.value = false },
                )
            }

            // Themed splash on top of everything, fades out to reveal the app underneath.
            AnimatedVisibility(
                visible = splash,
                enter = EnterTransition.None,
                exit = fadeOut(tween(500)),
            ) { WelcomeSplashScope(state) }
        }
    }
}

/**
 * The root content as App hands it over. App owns each flag as a value and its setter; here they
 * become the state holders the body reads and writes: the tutorial is App's introShown, the start
 * design offer its showDesignAtStart, and the showcase opened from that offer, the "design is in
 * Settings" note and the ideas prompt its showcaseFromStart, designSkippedNote and askForIdeas.
 */
@Composable
fun AppContent(
    model: EarningsViewModel,
    isOwnerApp: Boolean,
    st: ClockState,
    splash: Boolean,
    setSplash: (Boolean) -> Unit,
    page: Page,
    setPage: (Page) -> Unit,
    introShown: Boolean,
    setIntroShown: (Boolean) -> Unit,
    showcaseFromStart: Boolean,
    setShowcaseFromStart: (Boolean) -> Unit,
    showDesignAtStart: Boolean,
    setShowDesignAtStart: (Boolean) -> Unit,
    askForIdeas: Boolean,
    setAskForIdeas: (Boolean) -> Unit,
    setupBusy: Boolean,
    designSkippedNote: Boolean,
    setDesignSkippedNote: (Boolean) -> Unit,
) {
    // A new lambda and new Relays are built on every call and invoked at once. Only st and
    // setupBusy pass through rememberUpdatedState. A Relay keeps the value from this call, so a
    // write does not change its reads until App recomposes and passes the new value. For example,
    // askDesignAtStart still reads true inside onChoose after it is set to false.
    AppContentLambda(
        model, isOwnerApp, rememberUpdatedState(st),
        showSplash = Relay(splash, setSplash),
        page = Relay(page, setPage),
        showcaseFromStart = Relay(showcaseFromStart, setShowcaseFromStart),
        showTutorial = Relay(introShown, setIntroShown),
        askDesignAtStart = Relay(showDesignAtStart, setShowDesignAtStart),
        designSkippedNote = Relay(designSkippedNote, setDesignSkippedNote),
        settingUpBusiness = rememberUpdatedState(setupBusy),
        askForIdeas = Relay(askForIdeas, setAskForIdeas),
    )()
}

/** A value and its setter as one MutableState: reads give the owner's current value, writes go to the setter. */
private class Relay<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the value fixed at construction, and writes are only forwarded to the owner's
     * setter.
     */
    override var value: T
        get() = current
        set(v) = set(v)
    /**
     * Destructuring yields that same fixed value.
     */
    override fun component1(): T = current
    /**
     * The second component is the owner's setter itself. Calling it has the same effect as writing
     * value.
     */
    override fun component2(): (T) -> Unit = set
}
