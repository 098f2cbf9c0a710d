/*
 * Covers four things a member does apart from the schedule: availability saved while offline and
 * sent later, a wage the owner sets and the worker reads back, chat with reading, reporting,
 * blocking and deleting, and the monthly leaderboard. Each test signs users in and out, so each
 * step checks what the other side sees through the server.
 */
package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.supabase.OfflineQueue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class StaffDataTest : StandInFixture() {

    @Test
    fun availabilitySavedWhileServerDownIsSentByFlushAndReadByOwner() = runBlocking {
        val (business, ids) = team("a@example.com")
        val week = business.calendar.weekStart(1, Instant.now())
        signIn("a@example.com")
        val m = BusinessService.loadMyMemberships(ids.single()).single()
        // The availability belongs to the worker for the week after the current one, keyed by the
        // calendar's week key, with a note the owner must later see.
        val mine = Availability.new(m.business, business.calendar.weekKey(week), ids.single(), "A").copy(note = "Exam on Tuesday")

        // With the server stopped, save cannot reach it, so the change waits in the offline queue
        // as one entry.
        serverDown()
        AvailabilityService.save(mine, m.business)
        assertEquals(1, OfflineQueue.count)
        // serverUp restarts on the same port and database, so the client's address still works and
        // flush can send the queued entry.
        serverUp()
        OfflineQueue.flush()
        assertEquals(0, OfflineQueue.count)

        signIn("owner@example.com")
        assertEquals("Exam on Tuesday", AvailabilityService.teamAvailability(business, week).single().note)
    }

    @Test
    fun wageReadAfterOwnerSetsIt() = runBlocking {
        val (business, ids) = team("a@example.com")
        PayrollStore.setWage(52.5, ids.single(), business.id, "0000-01-01")
        // The row must exist on the server before switching users, because the worker reads the
        // wage from there.
        idleUntil { hasRow("select 1 from payroll_settings where business_id = '${business.id}'") }
        signIn("a@example.com")
        MyPayStore.refresh(business.id)
        assertEquals(52.5, MyPayStore.hourly(business.id)!!, 0.0)
    }

    @Test
    fun messagesSentReadReportedDeletedAndBlockedRefused() = runBlocking {
        val (business, ids) = team("a@example.com", "b@example.com")
        val (a, b) = ids
        signIn("a@example.com")
        // One message goes to the whole team and one directly to b, so the two threads can be told
        // apart.
        val team = ChatService.send(business.id, ChatPeer.Team, "Who covers Friday?")
        val direct = ChatService.send(business.id, ChatPeer.direct(b), "Can you swap?")

        signIn("b@example.com")
        // The direct thread with a holds only the direct message; the team message is not in it.
        assertEquals(listOf("Can you swap?"), ChatService.messages(business.id, ChatPeer.direct(a)).map { it.body })
        ChatService.markRead(business.id, ChatPeer.direct(a), direct.id)
        // Marking read up to the direct message leaves zero unread in b's inbox entry for a.
        assertEquals(0, ChatService.inbox(business.id).single { it.peerID == a }.unread)
        assertTrue(ChatService.report(team.id, "spam") > 0)
        // b blocks a, so a's next direct message to b must be refused.
        ChatService.block(a)

        signIn("a@example.com")
        try {
            ChatService.send(business.id, ChatPeer.direct(b), "hello?"); fail("sent to a person who blocked me")
        } catch (e: BusinessError) {
            // The refusal is compared as a whole error value, Chat with "blocked".
            assertEquals(BusinessError.Chat("blocked"), e)
        }
        // a deletes the team message a sent, which must then be gone from the team thread.
        ChatService.delete(team.id)
        assertTrue(ChatService.messages(business.id, ChatPeer.Team).none { it.id == team.id })
    }

    @Test
    fun leaderboardOrdersTwoMembersByHours() = runBlocking {
        val (business, ids) = team("a@example.com", "b@example.com")
        val (a, b) = ids
        // The owner turns the board on before any rows are read.
        LeaderboardService.setEnabled(business.id, true)
        // Sessions are inserted straight into the database one day into the current month: 3 hours
        // for a and 5 for b, with worked seconds as hours times 3600.
        for ((user, hours) in listOf(a to 3, b to 5)) sql(
            "insert into work_sessions (id, business_id, user_id, start_time, end_time, worked_seconds, status) values " +
                "(gen_random_uuid(), '${business.id}', '$user', date_trunc('month', now()) + interval '1 day', " +
                "date_trunc('month', now()) + interval '1 day $hours hours', ${hours * 3600}, 'done')"
        )
        signIn("a@example.com")
        // Only rows with a place are ranked, sorted so the first is place one.
        val board = LeaderboardService.rows(business.id, null).filter { it.place != null }.sortedBy { it.place }
        assertEquals(listOf(b, a), board.map { it.userID })
        // b leads with 18000 seconds, and the second row is the signed-in user a, marked isMe.
        assertTrue(board[1].isMe && board[0].workedSeconds == 5 * 3600L)
    }
}
