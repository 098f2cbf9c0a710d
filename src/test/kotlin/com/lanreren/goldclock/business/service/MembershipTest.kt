/*
 * Drives sign-in, business creation, invites, join approval, rejection and removal through
 * AuthService and BusinessService, switching users with the fixture's signIn. Tests check results
 * by reading memberships back as the affected user. expect asserts that a block throws exactly the
 * given BusinessError; sql changes rows directly to set up cases the app can't reach.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.StaffLevel
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.OfflineQueue
import kotlinx.serialization.builtins.serializer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MembershipTest : StandInFixture() {

    /**
     * fail throws an AssertionError rather than a BusinessError, so the catch doesn't swallow it
     * when no error is thrown.
     */
    private suspend fun expect(error: BusinessError, block: suspend () -> Unit) {
        try {
            block(); fail("expected $error")
        } catch (e: BusinessError) {
            assertEquals(error, e)
        }
    }

    @Test
    fun signInWithEmailCodeAndWrongCodeRefused() = runBlocking {
        AuthService.sendEmailCode("Dana@Example.com")
        // The email is kept in lower case.
        assertEquals("dana@example.com", AuthService.pendingEmail.value)
        // Uses "000000" unless that is the real code, in which case "111111", so the code is
        // always wrong.
        AuthService.verifyEmailCode("000000".takeIf { it != server.lastCode("dana@example.com") } ?: "111111")
        assertNull(AuthService.currentUserID)
        // A wrong code leaves the user signed out, with an input error.
        assertTrue(AuthService.error.value is BusinessError.InvalidInput)

        AuthService.verifyEmailCode(server.lastCode("dana@example.com")!!)
        assertNotNull(AuthService.currentUserID)
        assertNull(AuthService.pendingEmail.value)
        // Queues one offline entry, so the check below shows that signing out empties the queue.
        OfflineQueue.keep("profiles", "x", String.serializer(), null, "test", "k")
        AuthService.signOut()
        assertFalse(AuthService.isSignedIn)
        assertEquals(0, OfflineQueue.count)
    }

    @Test
    fun signInWithGoogleTestAccount() = runBlocking {
        AuthService.signInWithGoogle()
        assertNull(AuthService.error.value)
        assertTrue(AuthService.isSignedIn)
        assertTrue(BusinessService.loadMyMemberships(AuthService.currentUserID!!).isEmpty())
    }

    @Test
    fun ownerCreatesBusinessAndFindsIt() = runBlocking {
        val owner = signIn("owner@example.com")
        // Roles are trimmed and duplicates dropped: " Barista ", "Cook", "Cook" becomes
        // ["Barista", "Cook"].
        val created = BusinessService.createBusiness(name = "Cafe", category = "cafe", city = "Haifa", roles = listOf(" Barista ", "Cook", "Cook"))
        assertEquals(listOf("Barista", "Cook"), created.business.roles)
        val mine = BusinessService.loadMyMemberships(owner)
        assertEquals(listOf(created.id), mine.map { it.id })
        assertTrue(mine.single().isOwner)
        assertEquals(owner, mine.single().business.ownerUserRecordName)
    }

    @Test
    fun inviteJoinApproveShowsMemberWithRoles() = runBlocking {
        signIn("owner@example.com")
        val business = BusinessService.createBusiness("Cafe", "cafe", "Haifa", listOf("Barista", "Cook")).business
        val code = BusinessService.createInvite(business).code
        // currentInvite returns the invite just created.
        assertEquals(code, BusinessService.currentInvite(business)?.code)

        val worker = signIn("worker@example.com")
        val invite = BusinessService.lookupInvite(code)
        assertEquals("Cafe", invite.businessName)
        val pending = BusinessService.requestJoin(invite = invite, name = "Noa", phone = "050")
        assertTrue(pending.isPending)
        // The worker already sees the pending membership.
        assertTrue(BusinessService.loadMyMemberships(worker).single().isPending)

        signIn("owner@example.com")
        val (_, joins) = BusinessService.loadMembers(business)
        // With no members given, the one join request is returned as pending.
        val join = BusinessService.pendingJoins(emptyList(), joins).single()
        BusinessService.approve(join, business, listOf("Cook"), 30.0, true, StaffLevel.SENIOR)
        val (members, after) = BusinessService.loadMembers(business)
        val noa = members.single { it.userRecordID == worker }
        assertEquals(listOf("Cook"), noa.assignedRoles)
        assertEquals(StaffLevel.SENIOR, noa.level)
        assertTrue(noa.canWorkDoubles && noa.isApproved)
        // Once the worker is a member, the join no longer counts as pending.
        assertTrue(BusinessService.pendingJoins(members, after).isEmpty())

        signIn("worker@example.com")
        assertTrue(BusinessService.loadMyMemberships(worker).single().isApproved)
    }

    @Test
    fun rejectAndWithdraw() = runBlocking {
        signIn("owner@example.com")
        val business = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val code = BusinessService.createInvite(business).code
        val first = signIn("a@example.com")
        BusinessService.requestJoin(BusinessService.lookupInvite(code), "A", "")
        val second = signIn("b@example.com")
        val membership = BusinessService.requestJoin(BusinessService.lookupInvite(code), "B", "")
        // After withdrawing, only the first worker's request remains.
        BusinessService.withdrawJoin(membership)
        assertTrue(BusinessService.loadMyMemberships(second).isEmpty())

        signIn("owner@example.com")
        val join = BusinessService.pendingJoins(emptyList(), BusinessService.loadMembers(business).second).single()
        assertEquals(first, join.userRecordID)
        BusinessService.reject(join, business)
        val (members, joins) = BusinessService.loadMembers(business)
        assertTrue(BusinessService.pendingJoins(members, joins).isEmpty())
        signIn("a@example.com")
        // The rejected worker still sees the membership, marked rejected.
        assertTrue(BusinessService.loadMyMemberships(first).single().isRejected)
    }

    @Test
    fun memberRemovedThenForgotten() = runBlocking {
        val (business, workers) = team("worker@example.com"); val worker = workers.single()
        val member = BusinessService.loadMembers(business).first.single { it.userRecordID == worker }
        BusinessService.removeMember(member, business)
        // Removing keeps the member row but unapproved; forgetting below deletes it along with any
        // join request.
        assertFalse(BusinessService.loadMembers(business).first.single { it.userRecordID == worker }.isApproved)
        BusinessService.forgetMember(member, business)
        val (members, joins) = BusinessService.loadMembers(business)
        assertTrue(members.none { it.userRecordID == worker } && joins.isEmpty())
    }

    @Test
    fun memberLeaves() = runBlocking {
        val (business, workers) = team("worker@example.com"); val worker = workers.single()
        signIn("worker@example.com")
        BusinessService.leaveBusiness(BusinessService.loadMyMemberships(worker).single())
        assertTrue(BusinessService.loadMyMemberships(worker).isEmpty())
        signIn("owner@example.com")
        // Leaving hides the membership from the worker, while the owner still sees an unapproved
        // row.
        assertFalse(BusinessService.loadMembers(business).first.single { it.userRecordID == worker }.isApproved)
    }

    @Test
    fun deleteAccount() = runBlocking {
        val (business, workers) = team("worker@example.com"); val worker = workers.single()
        signIn("worker@example.com")
        assertTrue(AuthService.deleteAccount())
        assertFalse(AuthService.isSignedIn)
        signIn("owner@example.com")
        // A deleted account leaves no member row behind.
        assertTrue(BusinessService.loadMembers(business).first.none { it.userRecordID == worker })
    }

    @Test
    fun expiredOrRevokedInviteRefused() = runBlocking {
        signIn("owner@example.com")
        val business = BusinessService.createBusiness("Cafe", "", "", listOf("Cook")).business
        val old = BusinessService.createInvite(business).code
        // Regenerating makes the old code unknown rather than expired.
        val fresh = BusinessService.regenerateInvite(business).code
        signIn("worker@example.com")
        expect(BusinessError.InvalidCode) { BusinessService.lookupInvite(old) }
        sql("update invites set expires_at = now() - interval '1 hour' where code = '$fresh'")
        expect(BusinessError.InviteExpired) { BusinessService.lookupInvite(fresh) }
        // An invite object that still claims a future expiry is refused anyway, so the stored
        // expiry decides.
        val invite = com.lanreren.goldclock.business.model.Invite(fresh, business.id, "Cafe", "", java.time.Instant.now().plusSeconds(60), false, java.time.Instant.now())
        expect(BusinessError.InviteExpired) { BusinessService.requestJoin(invite, "W", "") }
    }

    @Test
    fun nonOwnerRefused() = runBlocking {
        val (business, workers) = team("worker@example.com"); val worker = workers.single()
        signIn("worker@example.com")
        expect(BusinessError.NotOwner) { BusinessService.createInvite(business) }
        val me = BusinessService.loadMembers(business).first.single { it.userRecordID == worker }
        expect(BusinessError.NotOwner) { BusinessService.removeMember(me, business) }
        // The server refuses too, when the app's own check is passed by.
        expect(BusinessError.NotOwner) { SupabaseServiceCalls.removeMember(business, worker) }
        signIn("owner@example.com")
        val owner = BusinessService.loadMembers(business).first.single { it.userRecordID != worker }
        // Even the owner can't remove the owner's own membership.
        expect(BusinessError.PermissionDenied) { BusinessService.removeMember(owner, business) }
    }
}

/** The remove_member call as the app sends it, without BusinessService's owner check. */
private object SupabaseServiceCalls {
    /**
     * Sends the remove_member request built by BusinessService directly, skipping its own checks.
     */
    suspend fun removeMember(business: com.lanreren.goldclock.business.model.Business, user: String) =
        com.lanreren.goldclock.business.supabase.SupabaseService.perform("remove_member") { BusinessService.removeMemberRequest(business, user) }
}
