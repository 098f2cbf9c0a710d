package com.lanreren.goldclock.business.service

import com.lanreren.goldclock.business.BusinessError
import com.lanreren.goldclock.business.model.Availability
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.supabase.AuthService
import com.lanreren.goldclock.business.supabase.OfflineQueue
import com.lanreren.goldclock.business.supabase.SupabaseService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class ChatOutboxTest : TeamFixture() {

    @Test
    fun teamAndDirectMessagesReadReportedDeletedAndBlockedRefused() = runBlocking {
        team()
        val id = business.id
        member("noa@example.com")
        ChatStore.send("Hello team", id, ChatPeer.Team, true)
        ChatStore.send("Hi Tal", id, ChatPeer.of(tal), true)

        member("tal@example.com")
        val inbox = ChatService.inbox(id).associateBy { it.peer }
        assertEquals(1 to 1, inbox.getValue(ChatPeer.Team).unread to inbox.getValue(ChatPeer.of(noa)).unread)
        ChatStore.setVisible(id, ChatPeer.of(noa))
        ChatStore.refresh(id, ChatPeer.of(noa))
        val direct = ChatService.messages(id, ChatPeer.of(noa)).single()
        assertEquals("Hi Tal" to 0, direct.body to ChatService.inbox(id).single { it.peer == ChatPeer.of(noa) }.unread)
        ChatStore.report(direct, "rude")

        member("noa@example.com")
        ChatStore.delete(ChatService.messages(id, ChatPeer.Team).single(), id, ChatPeer.Team)
        assertTrue(ChatService.messages(id, ChatPeer.Team).isEmpty())

        signIn("owner@example.com")
        assertEquals(listOf("Hi Tal" to "rude"), ChatService.reports(id).map { it.body to it.reason })

        member("tal@example.com")
        ChatStore.block(noa, "Noa", id)
        assertTrue(ChatStore.isBlocked(noa))
        member("noa@example.com")
        expect(BusinessError.Chat("blocked")) { ChatService.send(id, ChatPeer.of(tal), "Hello?") }
    }

    @Test
    fun writeMadeWhileServerIsDownIsSentByFlush() = runBlocking {
        team()
        val week = business.calendar.weekStart(1, Instant.now())
        member("noa@example.com")
        val down = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        SupabaseService.connect(down, "test-anon-key")
        AuthService.start()
        AvailabilityService.save(Availability.new(business, business.calendar.weekKey(week), noa, "Noa").copy(note = "exams"), business)
        assertEquals(1, OfflineQueue.count)

        SupabaseService.connect(server.url, "test-anon-key")
        AuthService.start()
        OfflineQueue.flush()
        assertEquals(0, OfflineQueue.count)
        signIn("owner@example.com")
        assertEquals(listOf("exams"), AvailabilityService.teamAvailability(business, week).map { it.note })
    }
}
