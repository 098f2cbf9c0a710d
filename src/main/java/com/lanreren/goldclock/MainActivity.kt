/*
 * Sets up notification channels, the wallpaper and the premium store, sends each incoming intent
 * through a fixed priority chain, and then hosts the App composable. App collects the view-model
 * state and the business-hub flows and keeps page, splash and dialog flags in remembered state.
 * Effects keyed on those values run one-time or delayed steps: ending the splash, offering a
 * design, routing to the hub, resolving the design and asking for notification permission. The
 * activity passes a finish-shift request to the composition through the shared finishRequested
 * state, and clears it only after the state has loaded.
 */
package com.lanreren.goldclock

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.business.service.BusinessSyncCoordinator
import com.lanreren.goldclock.business.service.GoldClockMessagingService
import com.lanreren.goldclock.business.service.ShiftReminderService
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.clock.Notifier
import com.lanreren.goldclock.clock.Phase
import com.lanreren.goldclock.premium.PremiumFeature
import com.lanreren.goldclock.premium.PremiumStore
import com.lanreren.goldclock.ui.AppPalettes
import com.lanreren.goldclock.ui.AppStyle
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.ResolvedDesign
import com.lanreren.goldclock.ui.Wallpaper
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    // Set when an incoming intent asks to finish the shift
    private val finishRequested = mutableStateOf(false)

    /**
     * The channels and stores are set up before consume and setContent, and consume runs before
     * the first composition, so a finish request in the launch intent is already true when App
     * first reads it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Make sure the notification channels exist
        Notifier.ensureChannels(applicationContext)
        // Start the wallpaper and the premium store
        Wallpaper.start(applicationContext)
        PremiumStore.start(applicationContext)
        // Handle the launch intent (finish-shift request, notification taps, deep links)
        consume(intent)
        setContent { App(finishRequested = finishRequested) }
    }

    // Intents delivered while the activity is already running
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consume(intent)
    }

    /**
     * A null intent does nothing. The finish flag is checked on its own; after that the first
     * handler that claims the intent ends the chain. If the reminder service handles a tap, the
     * messaging service, auth and business routing never see the intent.
     */
    private fun consume(i: Intent?) {
        // Does the intent want the shift closed?
        if (i?.getBooleanExtra("gc.finishShift", false) == true) {
            finishRequested.value = true
            // Removing the extra means a later read of this same Intent object does not raise the
            // finish request again.
            i.removeExtra("gc.finishShift")
        }
        if (i != null && (ShiftReminderService.handleTap(i) || GoldClockMessagingService.handleTap(i))) return
        // Auth callbacks have priority over business links
        if (i?.data != null && AuthService.handle(i)) return
        i?.data?.let { BusinessRouter.handle(it) }
    }
}

@Composable
fun App(
    finishRequested: MutableState<Boolean>,
    model: EarningsViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so st can be stale until the next
    // resume.
    val st by model.state.collectAsStateWithLifecycle()
    var page by remember { mutableStateOf<Page>(Page.Clock) }
    var showcaseFromStart by remember { mutableStateOf(false) }
    var splash by remember { mutableStateOf(true) }

    // The splash lasts until the state loads. An onboarded user with a non-empty name then sees it
    // for 1.8 s more; anyone else loses it as soon as loading ends.
    LaunchedEffect(st.loaded) {
        if (!st.loaded) return@LaunchedEffect
        if (st.settings.onboarded && st.settings.userName.isNotEmpty()) delay(1800)
        splash = false
    }

    // ─── Business Hub ───
    val role by AppRoleStore.shared.chosenRole.collectAsState()
    // Only OWNER counts as the owner app; every other role value takes the employee path.
    val isOwnerApp = role == AppRole.OWNER
    val memberships by BusinessSyncCoordinator.memberships.collectAsState()
    val setupBusy by BusinessRouter.isSettingUpBusiness.collectAsState()
    val pendingDeepLink by BusinessRouter.pending.collectAsState()
    val closeHubReq by BusinessRouter.closeHubRequested.collectAsState()
    var showDesignAtStart by remember { mutableStateOf(false) }
    var introShown by remember { mutableStateOf(false) }
    var designSkippedNote by remember { mutableStateOf(false) }
    var askForIdeas by remember { mutableStateOf(false) }

    // — באפליקציית המעסיק: מוכן רק כשאין הקמת עסק פעילה ויש עסק בבעלות המשתמש.
    val ownerReady = if (isOwnerApp) !setupBusy && memberships.any { it.isOwner } else true

    // — הצעת בחירת עיצוב בהפעלה הראשונה, פעם אחת בלבד.
    LaunchedEffect(st.loaded, st.settings.onboarded, st.settings.designPickedAtStart, page, splash, ownerReady) {
        // Any of these conditions cancels the offer for now; because they are effect keys, the
        // check runs again when one of them changes.
        if (!st.loaded || splash || !st.settings.onboarded || st.settings.designPickedAtStart
            || page != Page.Clock || !ownerReady
        ) return@LaunchedEffect
        // If the offer was shown in an earlier run but the settings never recorded it, this brings
        // the settings up to date instead of offering again.
        if (GC.prefs.getBoolean("gc.designOfferShown", false)) {
            model.markDesignPickedAtStart()
            return@LaunchedEffect
        }
        // The 900 ms wait lets the clock screen settle. A key change during the wait cancels the
        // effect, and after the wait both flags are checked again so the dialog opens at most
        // once.
        delay(900)
        if (showDesignAtStart || GC.prefs.getBoolean("gc.designOfferShown", false)) return@LaunchedEffect
        // The flag is saved before the dialog opens, so a crash or kill while it is showing still
        // counts as offered.
        GC.prefs.edit().putBoolean("gc.designOfferShown", true).apply()
        showDesignAtStart = true
    }

        // — יעד ממתין (הזמנה/קישור): ישר למרכז העסק.
        LaunchedEffect(pendingDeepLink, st.settings.onboarded, isOwnerApp) {
            // The pending link is not cleared here; while it stays set and the keys change, the
            // page is forced back to Business.
            if (pendingDeepLink != null && st.settings.onboarded && !isOwnerApp) page = Page.Business
        }

    // Writing false back lets the next true emission change the key and start this effect again.
    LaunchedEffect(closeHubReq) {
        if (closeHubReq) {
            if (page == Page.Business) page = Page.Clock
            BusinessRouter.closeHubRequested.value = false
        }
    }

        // — במעבר לאפליקציית המעסיק חוזרים למסך השעון.
        LaunchedEffect(isOwnerApp) { if (isOwnerApp) page = Page.Clock }

        // — בקשת גיאופנס או שחרור מוקדם ממתינים מחזירים למצב עובד.
        LaunchedEffect(st.geofencePrompt != null, st.pendingEarlyRelease != null) {
            // Because the keys are only null checks, the effect fires when a prompt appears or
            // goes away, not when its contents change.
            if ((st.geofencePrompt != null || st.pendingEarlyRelease != null) && st.settings.onboarded && isOwnerApp) {
                AppRoleStore.shared.setRole(AppRole.EMPLOYEE)
            }
        }

        // כיוון הפריסה נבחר לפי שפת האפליקציה (isEnglish), לא לפי שפת המכשיר.
        val layoutDir = if (st.settings.isEnglish) LayoutDirection.Ltr else LayoutDirection.Rtl
    val ctx = LocalContext.current

    // ─── מנוע העיצוב ───
    // — בלי פרימיום/תצוגה מקדימה: פלטה וסגנון פרימיום מוחלפים בחינמיים, בלי זכוכית ובלי רקע.
    val settings = st.settings
    // Opening the Showcase page unlocks the full design for as long as it is shown, so previews
    // render the premium look.
    val designUnlocked = PremiumStore.allows(PremiumFeature.DESIGN) || PremiumStore.previewUnlocked || page == Page.Showcase
    LaunchedEffect(settings.themeKey, settings.styleKey, settings.glassLevel, settings.wallpaperDim, Wallpaper.image, designUnlocked) {
        val preset = AppPalettes.palette(settings.themeKey)
        val style = AppStyle.of(settings.styleKey)
        val d = if (designUnlocked) {
            ResolvedDesign(preset, style, settings.glassLevel, settings.wallpaperDim, Wallpaper.isSet)
        } else {
            // Without an unlock, a premium palette falls back to "onyx" and a premium style to
            // BENTO. Glass is forced to 0.0 and the wallpaper to off, while the dim value is kept.
            val freePreset = if (preset.isPremium) AppPalettes.palette("onyx") else preset
            val freeStyle = if (style.isPremium()) AppStyle.BENTO else style
            ResolvedDesign(freePreset, freeStyle, 0.0, settings.wallpaperDim, false)
        }
        Palette.apply(d)
    }

    // ── צבע אייקוני הסטטוס-בר: באפליקציית המעסיק בזמן משמרת — לפי בהירות הזהב; אחרת לפי Palette.isLight.
    val view = LocalView.current
    // In the owner app during a shift, a gold with luminance 0.6 gives true, so the bar is treated
    // as light and gets dark icons; at 0.4 it gets light icons.
    val lightStatusBars = if (isOwnerApp && st.phase != Phase.IDLE) {
        Palette.gold.luminance() > 0.5f
    } else {
        Palette.isLight
    }
    // This runs after every successful composition, so the bar appearance follows each change. If
    // the context is not an Activity, nothing is changed.
    SideEffect {
        val window = (ctx as? Activity)?.window
        if (window != null) {
            val controller = WindowCompat.getInsetsController(window, view)
            controller.isAppearanceLightStatusBars = lightStatusBars
            controller.isAppearanceLightNavigationBars = Palette.isLight
        }
    }

    // בחזרה לאפליקציה — רענון המצב מהרקע.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // This runs on every resume, including the first one after creation.
        model.refreshFromBackground()
    }

    // סיום משמרת שהתבקש מתזכורת — מבוצע רק אחרי שהמצב נטען.
    LaunchedEffect(finishRequested.value, st.loaded) {
        // The flag is cleared before the call, so a recomposition in the meantime cannot finish
        // the shift twice.
        if (finishRequested.value && st.loaded) {
            finishRequested.value = false
            model.finishShiftFromReminder()
        }
    }

    // ── בקשת הרשאת התראות: רק אחרי ה-onboarding וסיום מסך הפתיחה, בהשהיה של 3.5 שנ'.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The permission result is ignored. If the splash or onboarding key changes during the 3.5 s
    // wait, the effect is cancelled and the request is not made.
    LaunchedEffect(st.settings.onboarded, splash) {
        if (st.settings.onboarded && !splash
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && !Notifier.canPost(ctx)
        ) {
            delay(3_500)
            perm.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides layoutDir) {
        // AppContent gets each flag together with a setter, so all of this state stays owned by
        // App.
        AppContent(
            model = model,
            isOwnerApp = isOwnerApp,
            st = st,
            splash = splash,
            setSplash = { splash = it },
            page = page,
            setPage = { page = it },
            introShown = introShown,
            setIntroShown = { introShown = it },
            showcaseFromStart = showcaseFromStart,
            setShowcaseFromStart = { showcaseFromStart = it },
            showDesignAtStart = showDesignAtStart,
            setShowDesignAtStart = { showDesignAtStart = it },
            askForIdeas = askForIdeas,
            setAskForIdeas = { askForIdeas = it },
            setupBusy = setupBusy,
            designSkippedNote = designSkippedNote,
            setDesignSkippedNote = { designSkippedNote = it },
        )
    }
}
