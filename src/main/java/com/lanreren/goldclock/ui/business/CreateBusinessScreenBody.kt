/*
 * Draws the form for creating a business: a name field, category chips grouped as food, retail and
 * services, an "Other" free-text category, an optional city field, role chips with a custom-role
 * adder, a note on what happens next, and a create button. Form values live in HubState, which is
 * read through hs and changed only by hub.set with a copy. The selection state of the screen
 * (otherSelected, typedMatchID, typedRoles, customRole) sits in MutableStates owned by the caller.
 * Chip taps go through pick, typing in Other goes through onTypedCategory, and the button launches
 * submitBusiness in the given scope.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanreren.goldclock.business.model.BusinessCatalog
import com.lanreren.goldclock.business.model.BusinessCategory
import com.lanreren.goldclock.business.model.CategoryGroup
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.ui.appChip
import com.lanreren.goldclock.ui.PlainField
import com.lanreren.goldclock.ui.Palette

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the form needs as constructor values and is drawn with with(body) { invoke() }
 * inside a ColumnScope; current is the chosen catalog category or null, and pool is the list of
 * role names shown as chips.
 */
class CreateBusinessScreenBody(
    private val isOwnerSetup: Boolean,
    private val state: ClockState,
    private val hub: BusinessHubViewModel,
    private val scope: CoroutineScope,
    private val hs: State<HubState>,
    private val en: Boolean,
    private val current: BusinessCategory?,
    private val otherSelected: MutableState<Boolean>,
    private val typedMatchID: MutableState<String?>,
    private val typedRoles: MutableState<Set<String>>,
    private val pool: List<String>,
    private val customRole: MutableState<String>,
) {
    /**
     * The opt-in is needed because FlowRow, used for the role chips, is marked experimental.
     */
    @OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
    @Composable
    operator fun ColumnScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
            if (isOwnerSetup) OwnerIntro(state)
            // Each keystroke is written back into HubState.newName by copying the state, and input
            // is capped at 40 characters.
            BizTextField(
                state.s("שם העסק", "Business name"),
                state.s("למשל: קפה נועה", "e.g. Noa's Cafe"),
                hs.value.newName,
                { v -> hub.set { it.copy(newName = v) } },
                maxLength = 40
            )
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    state.s("תחום העסק", "Type of business"),
                    color = Palette.ivory.copy(0.8f), fontSize = 15.sp
                )
                // Only these three groups are drawn, in this order; a catalog category whose group
                // is not in the list gets no chip on this screen.
                listOf(CategoryGroup.FOOD, CategoryGroup.RETAIL, CategoryGroup.SERVICES).forEach { group ->
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(group.title(en), color = Palette.soft(0.45f), fontSize = 12.sp)
                        Row(
                            modifier = Modifier
                                .horizontalScroll(rememberScrollState())
                                .padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A chip shows as selected only when Other is off and its id equals
                            // current's id, so turning on Other clears every catalog chip even
                            // while current is still set.
                            BusinessCatalog.categories.filter { it.group == group }.forEach { cat ->
                                CategoryChip(
                                    cat.icon, cat.name.text(en),
                                    !otherSelected.value && current?.id == cat.id
                                ) { pick(current, hub, otherSelected, typedMatchID, en, typedRoles, cat) }
                            }
                        }
                    }
                }
                // "Other": a type of business that isn't in the catalog, typed in by the owner.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    // The Other chip calls pick with a null category, the same path the catalog
                    // chips use.
                    CategoryChip("✨", state.s("אחר", "Other"), otherSelected.value) {
                        pick(current, hub, otherSelected, typedMatchID, en, typedRoles, null)
                    }
                    if (otherSelected.value) {
                        // The field appears only while Other is on, and every edit goes through
                        // onTypedCategory rather than straight into HubState, so the roles can
                        // follow a catalog match.
                        PlainField(
                            value = hs.value.newCategory,
                            onValueChange = { v -> onTypedCategory(en, hub, hs, typedMatchID, typedRoles, v) },
                            placeholder = state.s(
                                "שם התחום, למשל: חנות פרחים",
                                "Type of business, e.g. Flower shop"
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .appChip(14)
                                .padding(12.dp)
                        )
                    }
                }
            }
            BizTextField(
                state.s("עיר (אופציונלי)", "City (optional)"),
                state.s("תל אביב", "Tel Aviv"),
                hs.value.newCity,
                { v -> hub.set { it.copy(newCity = v) } },
                maxLength = 30
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    state.s("תפקידים בעסק", "Roles in the business"),
                    color = Palette.ivory.copy(0.8f), fontSize = 15.sp
                )
                // Three cases: a chosen category gives its own hint; no category, Other off and
                // empty typed text asks the user to pick one; otherwise (Other on or text typed)
                // general jobs are offered.
                val rolesHint =
                    if (current != null) {
                        state.s(
                            "תפקידים שיש ב${current.name.he}. הבסיסיים כבר מסומנים; הקש כדי להוסיף או להסיר.",
                            "Jobs a ${current.name.en.lowercase()} has. The main ones are already selected; tap to add or remove."
                        )
                    } else if (!otherSelected.value && hs.value.newCategory.isEmpty()) {
                        state.s(
                            "בחר תחום כדי לקבל את התפקידים שמתאימים לו. כשעובד מצטרף, את/ה קובע/ת במה הוא עובד, ובכל משמרת מגדירים כמה צריך מכל תפקיד.",
                            "Pick a type of business to get the jobs that fit it. When someone joins, you decide what they do; each shift sets how many of each it needs."
                        )
                    } else {
                        state.s(
                            "תפקידים כלליים. אפשר גם להוסיף תפקיד משלך.",
                            "General jobs. You can also add your own."
                        )
                    }
                Text(rolesHint, color = Palette.soft(0.45f), fontSize = 12.sp)
                // The chips come from pool, and RoleChipsContent receives hub and hs so it can
                // read and change the chosen roles.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) { with(RoleChipsContent(pool, hub, hs)) { invoke() } }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    PlainField(
                        value = customRole.value,
                        onValueChange = { customRole.value = it },
                        placeholder = state.s("תפקיד אחר…", "Other role…"),
                        modifier = Modifier
                            .weight(1f)
                            .appChip(14)
                            .padding(12.dp)
                    )
                    // Blank or space-only input such as "   " trims to empty, which disables the
                    // click and draws the icon in bronze instead of gold.
                    val canAdd = customRole.value.trim().isNotEmpty()
                    // The icon has no content description and acts as the add button through
                    // clickable.
                    Icon(
                        Icons.Default.AddCircle,
                        null,
                        Modifier
                            .size(28.dp)
                            .clickable(enabled = canAdd, onClick = {
                                addCustomRole(pool, hub, customRole, hs, typedRoles)
                            }),
                        if (canAdd) Palette.gold else Palette.bronze
                    )
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Palette.gold.copy(0.06f), RoundedCornerShape(BizUI.corner.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Text(
                    state.s("מה קורה אחר כך", "What happens next"),
                    color = Palette.ivory.copy(0.8f), fontSize = 15.sp
                )
                Text(
                    state.s(
                        "תקבל קוד בן 6 ספרות ו-QR להזמנת העובדים. אתה גם רשום כעובד בעסק, כך שתוכל לשבץ את עצמך. את המיקום ושאר ההגדרות אפשר להשלים אחר כך.",
                        "You'll get a 6-digit code and a QR to invite staff. You're also a member, so you can schedule yourself. Location and other settings can be completed later."
                    ),
                    color = Palette.ivory.copy(0.5f), fontSize = 12.sp
                )
            }
            // The button gets both the busy flag and canCreate from HubState; submitBusiness is a
            // suspend call, so it runs in the caller's scope rather than inside composition.
            BizPrimaryButton(
                state.s("צור עסק", "Create business"),
                Icons.Default.Check,
                hs.value.isBusy,
                hs.value.canCreate
            ) { scope.launch { submitBusiness(hub) } }
        }
    }

    /**
     * Stores the typed Other category and, when the text names a catalog category, fits the chosen
     * roles to it.
     */
    private fun onTypedCategory(
        en: Boolean,
        hub: BusinessHubViewModel,
        hs: State<HubState>,
        typedMatchID: MutableState<String?>,
        typedRoles: MutableState<Set<String>>,
        v: String,
    ) {
        // The text is cut to 30 characters before both matching and storing, so a 35-character
        // entry keeps only its first 30.
        val typed = v.take(30)
        val matched = BusinessCatalog.category(typed)
        // Starts from the roles already chosen, so an unchanged match writes them back as they
        // are.
        var roles = hs.value.newRoles
        // Only re-adapt the roles when the matched catalog category changes.
        if (matched?.id != typedMatchID.value) {
            // Saving the matched id, or null, means later keystrokes that match the same category
            // skip adaptRoles. If the match is lost, the id goes back to null but the roles are
            // left as they were.
            typedMatchID.value = matched?.id
            if (matched != null) {
                // typedRoles.value is passed in with the current roles, so adaptRoles can take
                // into account the roles the user set by hand.
                roles = BusinessCatalog.adaptRoles(roles, matched, en, typedRoles.value)
            }
        }
        // The text and the roles are written in one hub.set, so HubState never holds a new
        // category with roles from the old one.
        hub.set {
            it.copy(
                newCategory = typed,
                newRoles = roles
            )
        }
    }
}
