/*
 * Builds the create-business form. The screen reads the hub view model's state and works out role
 * options from the catalog category named there, or from the general presets. It then hands its
 * local form state and the hub to a body object drawn inside BizScreen. Edits go through pick,
 * toggleRole and addCustomRole, which rewrite the hub state with hub.set instead of keeping roles
 * locally. pick also updates the local custom-name and selected-id flags, and addCustomRole
 * records typed roles that match no catalog option. The other composables draw the setup banner,
 * its step markers, and the category and role chips.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanreren.goldclock.business.LocalUser
import com.lanreren.goldclock.business.model.BusinessCatalog
import com.lanreren.goldclock.business.model.BusinessCategory
import com.lanreren.goldclock.business.service.BusinessService
import com.lanreren.goldclock.clock.ClockState
import com.lanreren.goldclock.clock.EarningsViewModel
import com.lanreren.goldclock.ui.Palette

@Composable
fun CreateBusinessScreen(
    vm: EarningsViewModel,
    state: ClockState,
    hub: BusinessHubViewModel,
    onBack: () -> Unit,
    isSetup: Boolean = false
) {
    // The State object itself is kept, besides the delegated value, so that addCustomRole can read
    // the hub state when it runs rather than the snapshot from this composition.
    val hs = hub.state.collectAsState()
    val hubState by hs
    val scope = rememberCoroutineScope()
    val en = state.isEnglish
    // These holders are made with remember, so they last across recompositions but not across a
    // configuration change.
    val newRoleText = remember { mutableStateOf("") }
    val useCustomName = remember {
        // This is worked out only on first composition. For example, a newCategory of "My Bakery"
        // that the catalog does not know starts the form in custom-name mode. Later changes to
        // newCategory do not re-run this.
        mutableStateOf(hubState.newCategory.isNotEmpty() && BusinessCatalog.category(hubState.newCategory) == null)
    }
    val customRoleNames = remember { mutableStateOf(setOf<String>()) }
    val selectedCategoryId = remember { mutableStateOf<String?>(null) }

    // Roles come from the app's own catalog, in the app language.
    // Custom business name → general role presets.
    val catalogCategory = BusinessCatalog.category(hubState.newCategory)
    // A null category, which covers an empty or custom name, falls back to the general role
    // presets.
    val roleCatalog = catalogCategory?.roles ?: BusinessCatalog.generalRoles
    // These are the catalog names in the current language, the same strings addCustomRole matches
    // typed text against.
    val roleOptions = roleCatalog.map { it.name.text(en) }

    // The title and back action depend on isSetup, and onBack is passed as null during setup.
    BizScreen(
        title = if (isSetup) state.s("הקמת העסק", "Set Up Your Business") else state.s("עסק חדש", "New Business"),
        onBack = if (isSetup) null else onBack
    ) {
        // The body gets every piece of state built above, and invoke() is called on it inside the
        // BizScreen content.
        with(CreateBusinessScreenBody(isSetup, state, hub, scope, hs, en, catalogCategory, useCustomName,
            selectedCategoryId, customRoleNames, roleOptions, newRoleText)) { invoke() }
    }
}

/** Picks a catalog category, or "Other" when [category] is null, and adapts the chosen roles to it. */
internal fun pick(
    catalogCategory: BusinessCategory?, hub: BusinessHubViewModel, otherSelected: MutableState<Boolean>,
    typedMatchID: MutableState<String?>, en: Boolean, typedRoles: MutableState<Set<String>>, category: BusinessCategory?,
) {
    // The delegates read and write the caller's MutableState holders directly, so changes here
    // show up in the screen.
    var useCustomName by otherSelected
    var selectedCategoryId by typedMatchID
    val customRoleNames by typedRoles
    // The selection counts as unchanged in two cases: a catalog category that is already the
    // stored category while not in custom mode, or "Other" while already in custom mode. Choosing
    // a catalog category while in custom mode never counts as unchanged, because useCustomName is
    // true.
    val current = if (category != null && !useCustomName) catalogCategory?.id == category.id else category == null && useCustomName
    // Returning early stops a repeated tap from adapting the roles a second time.
    if (current) return
    useCustomName = category == null
    selectedCategoryId = category?.id
    // Choosing "Other" stores an empty category name. The roles are adapted from the current list
    // and the custom role names recorded by addCustomRole.
    hub.set {
        it.copy(
            newCategory = category?.name?.text(en) ?: "",
            newRoles = BusinessCatalog.adaptRoles(it.newRoles, category, en, customRoleNames)
        )
    }
}

/** Adds [role] to the new business's roles, or takes it off when it is there. */
internal fun toggleRole(hub: BusinessHubViewModel, role: String) {
    hub.set {
        // The new list is computed inside hub.set from the state it passes in. A role already
        // present is removed and a missing one is added.
        val updated = if (role in it.newRoles) it.newRoles - role else it.newRoles + role
        it.copy(newRoles = updated)
    }
}

/** Adds the typed role to the new business's roles and clears the field. */
internal fun addCustomRole(
    roleOptions: List<String>, hub: BusinessHubViewModel, customRole: MutableState<String>, hs: State<HubState>,
    typedRoles: MutableState<Set<String>>,
) {
    var newRoleText by customRole
    val hubState by hs
    var customRoleNames by typedRoles
    // Only the single typed entry is cleaned. If cleaning leaves nothing, the method returns here
    // and the text field is not cleared.
    val cleaned = BusinessService.cleanRoles(listOf(newRoleText)).firstOrNull().orEmpty()
    if (cleaned.isEmpty()) return
    // When the typed text matches a catalog option, the catalog string is stored in place of the
    // user's spelling.
    val match = BusinessCatalog.matchingRole(cleaned, roleOptions)
    if (match != null) {
        // The presence check reads the hub state through hs, and the add runs only when the role
        // is missing.
        if (match !in hubState.newRoles) hub.set { it.copy(newRoles = it.newRoles + match) }
    } else if (hubState.newRoles.none { BusinessCatalog.normalized(it) == BusinessCatalog.normalized(cleaned) }) {
        hub.set { it.copy(newRoles = it.newRoles + cleaned) }
        // New non-catalog roles are remembered here so that pick can pass them to adaptRoles.
        customRoleNames = customRoleNames + cleaned
    }
    // The field is cleared whether or not anything was added, including when the role was already
    // present.
    newRoleText = ""
}

/** Owner-setup banner: a welcome and the setup sequence. */
@Composable
internal fun OwnerIntro(state: ClockState) {
    // An empty display name switches the greeting below to the version without a name.
    val name = LocalUser.displayName
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // 1) Badge mark
        Box(modifier = Modifier.size(84.dp).background(Palette.gold.copy(alpha = 0.14f), CircleShape), contentAlignment = Alignment.Center) {
            Box(modifier = Modifier.size(56.dp).background(Palette.gold, CircleShape), contentAlignment = Alignment.Center) {
                Icon(Icons.Filled.WorkspacePremium, null, modifier = Modifier.size(26.dp), tint = Palette.ink)
            }
        }
        // 2) Welcome text
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                if (name.isEmpty()) state.s("בוא/י נקים את העסק", "Let's set up your business")
                else state.s("$name, בוא/י נקים את העסק", "$name, let's set up your business"),
                color = Palette.ivory, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif, textAlign = TextAlign.Center
            )
            Text(
                state.s("כמה פרטים על העסק, אחר כך שעות הפעילות והמשמרות, ומשם מזמינים את העובדים.",
                    "A few details about the business, then opening hours and shifts, and then you invite your staff."),
                color = Palette.ivory.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center
            )
        }
        // 3) Progress strip — current step: Business
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // The strip is fixed, and step 1 is always the highlighted one.
            SetupStep(1, state.s("פרטי העסק", "Business"), selected = true)
            SetupStep(2, state.s("משמרות", "Shifts"), selected = false)
            SetupStep(3, state.s("עובדים", "Staff"), selected = false)
        }
    }
}

/** One step in the new-owner setup progress. */
@Composable
internal fun SetupStep(n: Int, title: String, selected: Boolean) {
    // Selected steps get a faint gold pill and a solid gold number badge, and other steps use
    // neutral fills with dimmer text.
    Row(
        modifier = Modifier
            .background(if (selected) Palette.gold.copy(alpha = 0.14f) else Palette.fill(0.05f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Box(
            modifier = Modifier.size(20.dp).background(if (selected) Palette.gold else Palette.fill(0.12f), CircleShape),
            contentAlignment = Alignment.Center
        ) { Text(n.toString(), color = if (selected) Palette.ink else Palette.ivory.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold) }
        Text(title, color = if (selected) Palette.ivory else Palette.ivory.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * A category choice chip showing an emoji and a single-line name. It is gold when selected, and
 * otherwise a faint fill with a thin border.
 */
@Composable
internal fun CategoryChip(emoji: String, name: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // comes after it so the padded area also takes taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) Palette.gold else Palette.fill(0.08f))
            .border(1.dp, if (selected) Color.Transparent else Palette.fill(0.12f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(emoji, fontSize = 16.sp)
        Text(name, color = if (selected) Palette.ink else Palette.ivory, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * A text-only version of CategoryChip used for role choices, with the same selected and unselected
 * styling and the same modifier order.
 */
@Composable
internal fun SelectableChip(title: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = title,
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) Palette.gold else Palette.fill(0.08f))
            .border(1.dp, if (selected) Color.Transparent else Palette.fill(0.12f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Palette.ink else Palette.ivory,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
}
