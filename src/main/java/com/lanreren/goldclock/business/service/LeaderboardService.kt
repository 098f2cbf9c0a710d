package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.LeaderboardRow
import com.lanreren.goldclock.business.model.MemberPrefs
import com.lanreren.goldclock.business.supabase.SupabaseService
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Leaderboard access through Supabase RPCs: the member's own board switches, the
 * ranked list for a company, and the `enabled` / `hidden` toggles.
 */
object LeaderboardService {
    /**
     * Read through a getter on every access, so each call uses whatever client SupabaseService
     * holds at that moment.
     */
    private val client: SupabaseClient
        get() = SupabaseService.client

    /**
     * My own board switches.
     *
     * @param business company name
     * @return the first row of `my_member_prefs`, or a default [MemberPrefs] when none comes back
     */
    suspend fun prefs(business: String): MemberPrefs =
        SupabaseService.perform("my_member_prefs") {
            // rpc is called with a single argument object; decodeList expects a JSON array of
            // rows, and an empty array falls through to the default prefs.
            client.postgrest.rpc(
                "my_member_prefs", buildJsonObject { put("p_business", business) },
            ).decodeList<MemberPrefs>()
        }.firstOrNull() ?: MemberPrefs()

    /**
     * The ranked leaderboard for a company; an optional month narrows the result.
     * `null` is sent as a JSON null.
     *
     * @param business company name
     * @param month optional month to filter by; `null` for all-time
     * @return ranked rows
     */
    suspend fun rows(business: String, month: String?): List<LeaderboardRow> =
        SupabaseService.perform("leaderboard") {
            client.postgrest.rpc("leaderboard", buildJsonObject {
                put("p_business", business)
                // p_month is always sent, as JSON null when month is absent, so the function
                // receives an explicit all-time value rather than a missing argument.
                if (month != null) put("p_month", month) else put("p_month", JsonNull)
            }).decodeList<LeaderboardRow>()
        }

    /** Turns the company's leaderboard on or off.
     *  @param business company name
     *  @param on true to enable
     */
    suspend fun setEnabled(business: String, on: Boolean) = callRpc("set_leaderboard", buildJsonObject {
        // Parameter names must match the server function's argument names exactly.
        put("p_business", business)
        put("p_enabled", on)
    })

    /** Sets whether the member is hidden on the leaderboard.
     *  @param business company name
     *  @param hidden true to hide
     */
    suspend fun setHidden(business: String, hidden: Boolean) = callRpc("set_leaderboard_hidden", buildJsonObject {
        put("p_business", business)
        put("p_hidden", hidden)
    })

    /** Shared wrapper for the toggles; the RPC result is ignored. */
    private suspend fun callRpc(function: String, params: JsonObject) {
        // The response is discarded; failures surface only through whatever
        // SupabaseService.perform does with them, labelled by the function name.
        SupabaseService.perform(function) { client.postgrest.rpc(function, params) }
    }
}
