/*
 * Renders the sign-in screen for the workplace account in English or Hebrew, choosing its layout
 * direction to match. Its display state comes from flows on AuthService: the busy flag, the
 * current error, the address awaiting a code, and the signed-in user. While no code is pending,
 * the screen shows Google sign-in plus an email field that requests a one-time code. Once a
 * pending address appears, the same spot swaps to a code-entry step. The two text inputs live in
 * remembered MutableState holders that the small read/write helpers at the bottom access. When the
 * composable first enters and whenever role changes, a side effect records the expected role and
 * adopts any stored session.
 */
package com.lanreren.goldclock.ui.business

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.service.AppRoleStore
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.ui.AppBackground
import com.lanreren.goldclock.ui.Palette
import com.lanreren.goldclock.ui.appCard
import com.lanreren.goldclock.ui.appChip
import kotlinx.coroutines.launch

/**
 * Shared sign-in screen. [purpose] shapes the copy around *why* they're signing in:
 * [AuthPurpose.WORKPLACE] for the workplace account, [AuthPurpose.JOINING]
 * for someone a manager has just invited, [AuthPurpose.JOINING_AT_FIRST_RUN]
 * for the first-run offer to join a team.
 */
@Composable
fun BusinessAuthScreen(
    purpose: AuthPurpose = AuthPurpose.WORKPLACE,
    role: AppRole = AppRole.EMPLOYEE,
    /** When non-null, a close button and the system back both call it. */
    onCancel: (() -> Unit)? = null,
    onSkip: (() -> Unit)? = null,
) {
    // True selects the English copy and a left-to-right layout; false selects the Hebrew copy and
    // a right-to-left layout for the whole screen.
    val tr = LocalUser.isEnglish
    // Collecting these flows recomposes the screen whenever AuthService changes any of them, so no
    // local copies of auth state are kept here.
    val busy by AuthService.isBusy.collectAsState()
    val error by AuthService.error.collectAsState()
    // Null means no code has been requested. A non-null value switches the sign-in zone to the
    // code step and is echoed in the "We emailed" line.
    val awaitingCode by AuthService.pendingEmail.collectAsState()
    val googleReady by AuthService.googleAvailable.collectAsState()
    // Read only to hide the owner-to-employee switch link once someone is signed in.
    val signedIn by AuthService.userID.collectAsState()
    val scope = rememberCoroutineScope()

    // A plain remember keeps these across recompositions but not across activity recreation, so
    // typed text is lost on rotation. They are passed as holders so the helpers and the code field
    // can read and write them.
    val emailInput = remember { mutableStateOf("") }
    val codeInput = remember { mutableStateOf("") }
    val context = LocalContext.current

    // Save the expected side + restore the last session; rerun when role changes.
    DisposableEffect(role) {
        // Recording the expected side before adopting the stored session means any session picked
        // up here is matched against the role this screen was opened for.
        AppRoleStore.shared.expectSide(role)
        AuthService.adoptStoredSessionIfNeeded()
        // Nothing to undo on leave or role change; DisposableEffect is used only for its keyed
        // rerun on role.
        onDispose { /* intentionally empty */ }
    }

    // Registered only when a cancel action exists; without one, back presses fall through to
    // whatever handler sits below this screen.
    if (onCancel != null) BackHandler(onBack = onCancel)

    // Everything inside inherits this direction, including the TopStart close button, which
    // therefore lands top-left in English and top-right in Hebrew.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (tr) LayoutDirection.Ltr else LayoutDirection.Rtl,
    ) {
    Box(modifier = Modifier.fillMaxSize()) {
        AppBackground()
        // Scrolling column: the heading, the sign-in zone, then the legal lines.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 40.dp, bottom = 30.dp),
        ) {
        // With a wallpaper behind, the content gets a card backdrop plus extra vertical padding;
        // otherwise it is only inset horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (Palette.hasWallpaper)
                        Modifier.appCard(24, null, 0).padding(horizontal = 16.dp, vertical = 20.dp)
                    else
                        Modifier.padding(horizontal = 16.dp),
                ),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(84.dp)
                    .background(Palette.gold.copy(alpha = 0.15f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The key icon is shown only for the workplace purpose; both joining purposes
                // share the group icon.
                Icon(
                    imageVector = if (purpose == AuthPurpose.WORKPLACE) Icons.Default.Key else Icons.Default.Group,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = Palette.gold,
                )
            }
            // Each of the three purposes has its own heading, and the subtitle below follows the
            // same three-way split.
            Text(
                text = when (purpose) {
                    AuthPurpose.WORKPLACE -> if (tr) "One account for your workplace" else "חשבון אחד לעסק שלך"
                    AuthPurpose.JOINING -> if (tr) "You've been invited" else "הוזמנת להצטרף"
                    AuthPurpose.JOINING_AT_FIRST_RUN -> if (tr) "Do you work on a team?" else "עובד/ת במקום עם צוות?"
                },
                color = Palette.ivory,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
            )
            Text(
                text = when (purpose) {
                    AuthPurpose.WORKPLACE -> if (tr) {
                        "Shifts, your team and requests are shared through your " +
                            "account, so the same schedule shows on every phone — " +
                            "iPhone or Android. Your personal clock stays on this device."
                    } else {
                        "המשמרות, הצוות והבקשות נשמרים בחשבון שלך, כך שאותו סידור " +
                            "מופיע בכל טלפון — אייפון או אנדרואיד. השעון האישי שלך נשאר במכשיר הזה."
                    }
                    AuthPurpose.JOINING -> if (tr) {
                        "Sign in and we'll take you straight to the invitation. " +
                            "Joining needs an account so your manager knows who you " +
                            "are and your shifts follow you to any phone."
                    } else {
                        "התחבר/י ונמשיך ישר להזמנה. ההצטרפות דורשת חשבון כדי שהמנהל/ת ידע/תדע מי " +
                            "את/ה, ושהמשמרות שלך ילכו איתך לכל טלפון."
                    }
                    AuthPurpose.JOINING_AT_FIRST_RUN -> if (tr) {
                        "Sign in to join your workplace with a code from your manager — " +
                            "you'll see the schedule and sign up for shifts. Working for " +
                            "yourself? Skip this; the clock works without an account."
                    } else {
                        "התחברות מאפשרת להצטרף לעסק עם קוד מהמנהל/ת — תראה/י את הסידור " +
                            "ותירשם/י למשמרות. עצמאי/ת? אפשר לדלג, השעון עובד גם בלי חשבון."
                    }
                },
                color = Palette.soft(0.6f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Sign-in zone: either the idle buttons or the code-entry step.
        if (awaitingCode == null) {
            // Idle state: no code pending, so both sign-in routes are offered.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Google sign-in button; disabled while an auth action is busy.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .appChip(14)
                        .clickable(enabled = !busy) { scope.launch { signInWithGoogle() } },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The whole row is the tap target, and taps are ignored while busy so a second
                    // Google flow cannot start mid-action.
                    Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(18.dp), tint = Palette.ivory)
                    Spacer(Modifier.width(10.dp))
                    Text(if (tr) "Continue with Google" else "המשך עם Google", color = Palette.ivory, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                // E-mail sign-in: the address gets a one-time code; the code step follows.
                BizTextField(
                    label = if (tr) "Email" else "אימייל",
                    placeholder = "name@example.com",
                    value = emailInput.value,
                    onValueChange = { emailInput.value = it },
                    keyboardType = KeyboardType.Email,
                )
                // Enabled once the trimmed input contains an '@', so " a@b " qualifies and "ab"
                // does not. No other format check happens here.
                BizPrimaryButton(
                    text = if (tr) "Send me a code" else "שלחו לי קוד",
                    icon = Icons.Default.Email,
                    busy = busy,
                    enabled = readEmail(emailInput).contains('@'),
                    onClick = { scope.launch { sendEmailCode(emailInput) } },
                )
            }
        } else {
            // Code-entry step.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The address shown is the one AuthService holds as pending, not the text field,
                // so it reflects what the code was actually sent to.
                Text(
                    text = (if (tr) "We emailed " else "שלחנו מייל אל ") + awaitingCode,
                    color = Palette.ivory,
                    fontSize = 14.sp,
                )
                // The email may carry a link or a code; say what to do with either.
                Text(
                    text = if (tr) {
                        "If the email has a link, just tap it. " +
                            "If it has a code, type it here."
                    } else {
                        "אם במייל יש קישור — פשוט הקישו עליו. אם יש קוד — הקלידו אותו כאן."
                    },
                    color = Palette.soft(0.6f),
                    fontSize = 12.sp,
                )
                // Pin to LTR so the code digits keep their left-to-right order.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // The field receives the coroutine scope and the code holder, so it can update
                    // codeInput and launch work itself.
                    BusinessAuthCodeField(scope, codeInput)
                }
                // Only digits count, so separators or letters don't unlock the button early:
                // "12-34" counts 4 and enables it, while "ab1" counts 1 and keeps it disabled.
                val digits = codeInput.value.count { it.isDigit() }
                BizPrimaryButton(
                    text = if (tr) "Sign in" else "כניסה",
                    icon = Icons.Default.Check,
                    busy = busy,
                    enabled = digits >= 4,
                    onClick = { scope.launch { verifyCode(codeInput) } },
                )
                // Backs out of the code step. The email input is left untouched, so the previous
                // address is still filled in if the idle step reappears.
                Text(
                    text = if (tr) "Use a different address" else "כתובת אחרת",
                    color = Palette.gold,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The typed code is cleared first, so a later code step starts empty
                            // rather than showing a stale code.
                            codeInput.value = ""
                            AuthService.cancelEmailCode()
                        }
                        .padding(8.dp),
                )
            }
        }

        // Lets an employee who landed on the owner's sign-in switch to the employee side.
        // Shown only before a code is requested and while nobody is signed in.
        if (role == AppRole.OWNER && awaitingCode == null && signedIn == null) {
                // Visible only on the owner side, before a code is requested and while nobody is
                // signed in.
                Text(
                    text = if (tr) "I'm an employee, not a business owner — take me to the Money Clock"
                    else "אני עובד/ת, לא בעל/ת עסק — קחו אותי לשעון הכסף",
                    modifier = Modifier.fillMaxWidth().clickable {
                        // Sets the expected side before the role, the same order the entry effect
                        // uses, so both stay on the employee side together.
                        AppRoleStore.shared.expectSide(AppRole.EMPLOYEE)
                        AppRoleStore.shared.setRole(AppRole.EMPLOYEE)
                    }.padding(vertical = 14.dp),
                    color = Palette.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
            }
        // Lets someone skip signing in and use the clock on its own.
            // Not shown while a code is being verified.
            if (onSkip != null && awaitingCode == null) {
                // Tapping hands control straight to the caller's skip action. This screen records
                // nothing itself when skipped.
                Text(
                    text = if (tr) "Not now — just the clock" else "לא עכשיו — רק השעון",
                    modifier = Modifier.fillMaxWidth().clickable(onClick = onSkip).padding(vertical = 14.dp),
                    color = Palette.gold, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                )
            }

        // Trust line — what we keep, and where the account can be deleted.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // States what data is kept and that deletion is available from Settings; the two legal
            // lines share a muted colour and a small size.
            Text(
                text = if (tr) {
                    "We keep your name, and your email if you signed in with one. You can delete the account from Settings at any time."
                } else {
                    "אנחנו שומרים את השם שלך, ואת האימייל אם התחברת איתו. אפשר למחוק את החשבון מההגדרות בכל רגע."
                },
                color = Palette.soft(0.4f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            // Consent line that the two link texts below point to.
            Text(
                text = if (tr) {
                    "By continuing you agree to the Terms of Use and the Privacy Policy."
                } else {
                    "בהמשך ההתחברות אתה מסכים לתנאי השימוש ולמדיניות הפרטיות."
                },
                color = Palette.soft(0.4f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )

        // Plain legal links — they open the web versions of the documents.
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The English pages sit under a language sub-path, while the Hebrew pages use the site
            // root, so both links follow the current language.
            val host = "https://legal-pages.example" + if (tr) "/en" else ""
            val legalLinks = listOf(
                (if (tr) "Terms of Use" else "תנאי שימוש") to "$host/terms",
                (if (tr) "Privacy Policy" else "מדיניות פרטיות") to "$host/privacy",
            )
            // Each pair holds a localized title and its URL, giving one tappable text per
            // document.
            for ((title, url) in legalLinks) {
                Text(
                    text = title,
                    color = Palette.goldSoft,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable {
                        // If launching the view intent throws, for example when no app can open
                        // the link, the failure is swallowed and the tap simply does nothing.
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                )
            }
        }
        }
        }
        }

        // Full-screen progress veil while an auth action is busy.
        if (busy) {
            // Placed after the content column in the Box, so it draws over the whole screen with a
            // dim layer and a centred spinner.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.25f)),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = Palette.gold) }
        }

        // Close button, drawn above the busy veil so it stays reachable.
        if (onCancel != null) {
            // Declared after the veil, so it draws on top and remains visible during busy states.
            // It also calls onCancel, just like the system back.
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(top = 6.dp)
                    .size(44.dp)
                    .clickable(onClick = onCancel),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Palette.soft(0.5f),
                )
            }
        }
    }
    } // CompositionLocalProvider

    // Sits outside the direction provider, so it uses the ambient layout direction. Dismissing it
    // writes null back to AuthService.error, which removes the alert on the next recomposition.
    BizErrorAlert(error) { AuthService.error.value = null }
}

/**
 * Returns the code exactly as typed, with no trimming, unlike readEmail.
 */
internal fun readCode(code: MutableState<String>): String = code.value
/**
 * Replaces the held code in place; every reader of the same holder, including the digit count
 * above, sees the new value.
 */
internal fun writeCode(code: MutableState<String>, value: String) { code.value = value }
/**
 * Trims surrounding whitespace, so the '@' check and any sender see the address without stray
 * spaces.
 */
internal fun readEmail(email: MutableState<String>): String = email.value.trim()
