/*
 * Drives the worker's side of joining a business in two phases, chosen by whether the hub state
 * already holds a found invite. In the first phase a typed or QR-scanned code goes into the hub
 * and a lookup is launched. In the second phase the card shows the business, and the name and
 * phone fields write into the same state before the join request is sent. Every input goes through
 * hub.set and the screen redraws from the collected state, so the hub is the single source of
 * truth. extractInviteCode turns a raw scan payload into a code, and the invite card lets the
 * worker reset back to the first phase.
 */
package com.lanreren.goldclock.ui.business

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.Invite
import com.lanreren.goldclock.business.service.BusinessRouter
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette
import kotlinx.coroutines.launch

/**
 * Entry point for a worker. The worker supplies only a code or QR. Once the invite is
 * loaded, the worker completes the join request; approval happens later by the manager,
 * who selects the roles.
 */
@Composable
fun JoinBusinessScreen(
    vm: EarningsViewModel,
    state: ClockState,
    hub: BusinessHubViewModel,
    onBack: () -> Unit,
) {
    // Collected state snapshot; every branch and button flag below reads from it, so any hub.set
    // triggers recomposition.
    val s by hub.state.collectAsState()
    // Coroutines launched here are tied to this composition and are cancelled if the screen leaves
    // it mid-lookup or mid-join.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    BizScreen(title = state.s("הצטרפות לעסק", "Join a Business"), onBack = onBack) {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            // A null foundInvite means no code has resolved yet, so the code-entry phase is shown;
            // otherwise the join form is.
            if (s.foundInvite == null) {
                Column(
                    Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Icon(Icons.Default.QrCodeScanner, null, tint = Palette.gold,
                        modifier = Modifier.padding(top = 8.dp).size(44.dp))
                    Text(
                        state.s("קיבלת קוד מהמנהל?", "Got a code from your manager?"),
                        color = Palette.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        state.s("הקלד את 6 הספרות או סרוק את ה-QR.",
                                "Enter the 6 digits or scan the QR code."),
                        color = Palette.ivory.copy(alpha = 0.6f), fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Forces left-to-right layout so the code digits keep their order even when the
                // surrounding text runs right-to-left.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    // CodeFieldContent returns a composable that is invoked immediately, inside
                    // the LTR provider.
                    CodeFieldContent(hub, hub.state.collectAsState())()
                }
                // The button is disabled until the state says a lookup is possible, and shows
                // progress while the hub is busy.
                BizPrimaryButton(
                    state.s("חפש עסק", "Find business"),
                    Icons.Default.Search,
                    busy = s.isBusy,
                    enabled = s.canLookup,
                ) { scope.launch { hub.lookupCode() } }
                BizSecondaryButton(
                    state.s("סרוק QR", "Scan QR"),
                    Icons.Default.CameraAlt,
                ) {
                    // A new scanner client is built on each tap, limited to QR codes so other
                    // barcode formats are not returned.
                    val scanner = GmsBarcodeScanning.getClient(
                        context,
                        GmsBarcodeScannerOptions.Builder()
                            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
                    )
                    // Results arrive through Play services task listeners, outside the coroutine
                    // scope.
                    scanner.startScan()
                        .addOnSuccessListener { code ->
                            extractInviteCode(code.rawValue.orEmpty())?.let {
                                // The code is written into state before the lookup is launched, so
                                // the lookup starts with the scanned code already in the field.
                                hub.set { st -> st.copy(codeText = it) }
                                scope.launch { hub.lookupCode() }
                            }
                        }
                        .addOnFailureListener {
                            // Any scanner failure is shown as an input error that tells the worker
                            // to type the code by hand, and the typed path stays available.
                            hub.set { st ->
                                st.copy(
                                    error = BusinessError.InvalidInput(
                                        state.s("הסריקה לא זמינה כרגע. הקלד את הקוד ידנית.",
                                                "Scanning isn't available right now. Type the code instead.")
                                    )
                                )
                            }
                        }
                }
            } else {
                // This branch runs only when foundInvite was non-null in this snapshot; a
                // delegated property cannot be smart-cast, hence the assertion.
                val invite = s.foundInvite!!
                // The card is highlighted and also offers the way back to the code phase.
                BizCard(highlight = true) { joinBusinessInviteCard(state, hub, invite) }

                // Name edits are capped at the shared user-name limit and stored in hub state
                // rather than local state.
                BizTextField(
                    label = state.s("השם שלך (כפי שהמנהל יראה אותו)",
                                    "Your name (as the manager will see it)"),
                    placeholder = state.s("שם מלא", "Full name"),
                    value = s.joinName,
                    onValueChange = { v -> hub.set { it.copy(joinName = v) } },
                    maxLength = LocalUser.maxNameLength,
                )
                // The phone is capped at 20 characters and uses the phone keyboard; the
                // placeholder only shows the expected format.
                BizTextField(
                    label = state.s("טלפון (אופציונלי)", "Phone (optional)"),
                    placeholder = "050-0000000",
                    value = s.joinPhone,
                    onValueChange = { v -> hub.set { it.copy(joinPhone = v) } },
                    keyboardType = KeyboardType.Phone,
                    true,
                    maxLength = 20,
                )

                // Short explainer of how the manager approves the request.
                Row(
                    Modifier.fillMaxWidth()
                        .background(Palette.gold.copy(alpha = 0.06f),
                                    RoundedCornerShape(BizUI.corner.dp))
                        .border(1.dp, Palette.gold.copy(alpha = 0.18f),
                                RoundedCornerShape(BizUI.corner.dp))
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Purely decorative icon, so it has no content description.
                    Icon(Icons.Default.HowToReg, null, tint = Palette.gold, modifier = Modifier.size(20.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text(
                            state.s("המנהל יקבע את התפקידים שלך",
                                    "Your manager sets your roles"),
                            color = Palette.ivory, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            state.s(
                                "אחרי שהמנהל יאשר את הבקשה, הוא יבחר במה את/ה עובד/ת (למשל מלצר/ית או שליח/ה), ותוכל/י להירשם למשמרות האלה.",
                                "Once the manager approves your request, they choose what you do (e.g. waiter or courier), and you can sign up for those shifts."
                            ),
                            color = Palette.ivory.copy(alpha = 0.55f), fontSize = 12.sp,
                        )
                    }
                }

                // Spells out what the manager sees of the worker's clock times before joining.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth()) {
                    // Icon is decorative and sized to match the small caption text.
                    Icon(Icons.Default.Schedule, null, tint = Palette.gold, modifier = Modifier.size(14.dp))
                    Text(
                        state.s(
                            "בעסק, המנהל רואה מתי את/ה נכנס/ת ויוצא/ת מהשעון במשמרות שלו (שעות בלבד, בלי הסכומים שלך ובלי מיקום).",
                            "At the business, the manager sees when you clock in and out for its shifts (hours only: not your amounts, not your location)."
                        ),
                        color = Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp,
                    )
                }

                // Sending is gated by the state's own join check and shows progress while the hub
                // is busy.
                BizPrimaryButton(
                    state.s("שלח בקשת הצטרפות", "Send join request"),
                    Icons.Default.Send,
                    busy = s.isBusy,
                    enabled = s.canJoin,
                ) { scope.launch { hub.join() } }
            }
        }
    }
}

/** Accepts a bare invite code or a join link. */
fun extractInviteCode(payload: String): String? {
    // First treats the payload as a link; when the router extracts a code from it, that code is
    // returned as-is without the format check below. runCatching turns a parse exception into a
    // fall-through.
    runCatching { Uri.parse(payload) }.getOrNull()
        ?.let { BusinessRouter.joinCode(it) }
        ?.let { return it }
    // Otherwise the payload is treated as a bare code: it is normalized, then returned only if it
    // passes validation, so an invalid payload gives null.
    val cleaned = Invite.normalizeCode(payload)
    return cleaned.takeIf { Invite.isValidCode(it) }
}

/** The found business and its invite, with a way back to another code. */
@Composable
private fun joinBusinessInviteCard(state: ClockState, hub: BusinessHubViewModel, invite: Invite) {
    // Loaded business details take priority when present, and each field falls back to what the
    // invite carries.
    val business = hub.state.collectAsState().value.joinBusiness
    Text(business?.name ?: invite.businessName, color = Palette.ivory, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    // Blank parts are dropped before joining, so a category of "Cafe" with an empty city shows
    // just "Cafe", and if both are blank the line is omitted.
    val place = listOf(business?.category ?: invite.category, business?.city.orEmpty()).filter { it.isNotBlank() }
    if (place.isNotEmpty()) Text(place.joinToString(" · "), color = Palette.ivory.copy(alpha = 0.6f), fontSize = 13.sp)
    // Tapping this clears the found join through the hub, which sends the screen back to the
    // code-entry phase.
    Text(
        state.s("קוד אחר", "Use another code"),
        color = Palette.gold, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.clickable { hub.resetJoin() },
    )
}
