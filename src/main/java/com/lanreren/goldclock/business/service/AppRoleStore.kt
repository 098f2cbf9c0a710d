package com.lanreren.goldclock.business.service

import android.content.SharedPreferences

import com.lanreren.goldclock.business.BusinessEvents
import com.lanreren.goldclock.business.GC
import com.lanreren.goldclock.business.model.AppRole
import com.lanreren.goldclock.business.model.AppRoleDefaults
import com.lanreren.goldclock.business.supabase.AuthService

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Which side of the app this account is in, plus the business it works for.
 *
 * Role and business are persisted both globally and per account, so each account
 * comes back on its own side.
 */
class AppRoleStore(
    private val defaults: SharedPreferences = GC.prefs,
    private val userID: () -> String? = { AuthService.currentUserID },
) {
    // Slot first of the stored pair is the role; null means no side chosen yet.
    private val _chosenRole = MutableStateFlow(AppRoleDefaults.load(defaults).first)
    val chosenRole: StateFlow<AppRole?> = _chosenRole.asStateFlow()

    // Slot second of the same stored pair is the selected business.
    private val _businessID = MutableStateFlow(AppRoleDefaults.load(defaults).second)
    val businessID: StateFlow<String?> = _businessID.asStateFlow()

    /** Employee until a side is chosen. */
    val role: AppRole
        get() = _chosenRole.value ?: AppRole.EMPLOYEE

    val isOwnerApp: Boolean
        get() = role == AppRole.OWNER

    val currentBusinessID: String?
        get() = _businessID.value

    /**
     * The side a sign-in has committed to that hasn't landed yet (consumed on the next user change).
     */
    private var expectedSide: AppRole? = null

    /** The user-change collector, started once by [follow]. */
    private var watching: Job? = null

    private val currentUserID: String?
        get() = userID()

    /** Starts collecting user changes; does nothing if already started. */
    private fun follow() {
        // Guards against a second collector, which would handle every user change twice.
        if (watching != null) return
        watching = GC.scope.launch {
            BusinessEvents.userDidChange.collect { userDidChange(it) }
        }
    }

    /** The selected business if it is among [ownedBusinessIDs], otherwise the first of them. */
    fun resolvedBusinessID(ownedBusinessIDs: List<String>): String? {
        val chosen = _businessID.value
        // For example, with a selection of "b" and owned ["a","b"], this gives "b"; with owned
        // ["a"] it gives "a"; with an empty list it gives null.
        return if (chosen != null && chosen in ownedBusinessIDs) chosen else ownedBusinessIDs.firstOrNull()
    }

    fun setRole(role: AppRole) {
        // Measured before assigning, so onRoleChanged fires only on a real change, while the prefs
        // are rewritten every time.
        val changed = role != _chosenRole.value
        _chosenRole.value = role
        val d = defaults.edit().putString("gc.appRole", role.raw)
        // Per-account: remember which side this account chose.
        currentUserID?.let { d.putString(AppRoleDefaults.roleKey(it), role.raw) }
        d.apply()
        // Runs after apply(), so a listener reading prefs already sees the new role.
        if (changed) onRoleChanged?.invoke()
    }

    fun select(businessID: String?) {
        _businessID.value = businessID
        val d = defaults.edit()
        if (businessID != null) {
            d.putString("gc.appRole.businessID", businessID)
            currentUserID?.let { d.putString(AppRoleDefaults.businessKey(it), businessID) }
        } else {
            // A null selection removes the keys rather than storing an empty value.
            d.remove("gc.appRole.businessID")
            currentUserID?.let { d.remove(AppRoleDefaults.businessKey(it)) }
        }
        d.apply()
    }

    /** Arms the side to apply on the next user change. */
    fun expectSide(side: AppRole) { expectedSide = side }

    /** Disarms a side set by [expectSide]. */
    fun forgetExpectedSide() { expectedSide = null }

    // Precedence: an armed side, then the account's stored role, then the current side when no one
    // was signed in before, else employee.
    fun userDidChange(previous: String?) {
        val user = currentUserID
        if (user == null) {
            // Signed out: drop the armed side with the session.
            expectedSide = null
            return
        }

        // A commit is good for exactly one user change: consume it here.
        expectedSide?.let {
            expectedSide = null
            // Each branch loads this account's business before setRole, so any onRoleChanged
            // listener sees the matching business.
            applyPerAccountBusiness(user)
            setRole(it)
            return
        }

        AppRole.of(defaults.getString(AppRoleDefaults.roleKey(user), null))?.let {
            applyPerAccountBusiness(user)
            // Assign only on a genuine flip.
            if (it != _chosenRole.value) setRole(it)
            return
        }

        // This covers a first sign-in with a side already picked while signed out.
        if (previous == null && _chosenRole.value != null) {
            applyPerAccountBusiness(user)
            // No previous user: keep the current side and persist it for this account.
            setRole(_chosenRole.value!!)
            return
        }

        applyPerAccountBusiness(user)
        // An account with nothing stored falls back to employee.
        setRole(AppRole.EMPLOYEE)
    }

    private fun applyPerAccountBusiness(user: String) {
        _businessID.value = defaults.getString(AppRoleDefaults.businessKey(user), null)
    }

    /**
     * The active business was deleted: drop the selection, both live and for the current account.
     */
    fun businessWasDeleted(id: String) {
        // Deleting a business other than the selected one leaves the selection untouched.
        if (_businessID.value == id) select(null)
    }

    /** Clears the role, the armed side, every stored role key and the selected business. */
    fun reset() {
        _chosenRole.value = null
        expectedSide = null
        // Wipe the global keys and every per-account one.
        val d = defaults.edit().remove("gc.appRole")
        // Removals are batched on the same editor, so the global and per-account keys go in one
        // apply().
        for (k in defaults.all.keys) if (k.startsWith("gc.appRole.") || k.startsWith("gc.appRole.businessID.")) d.remove(k)
        d.apply()
        // Runs after the batch, so it also clears the live business and the current account's
        // business key.
        select(null)
    }

    companion object {
        /** The shared instance; construction starts the user-change collector. */
        val shared: AppRoleStore by lazy { AppRoleStore().also { it.follow() } }

        /** Invoked when the active role actually changes. */
        var onRoleChanged: (() -> Unit)? = null
    }
}
