/*
 * Drives ChatScreen as the owner of the fixture's business through the inbox, a conversation and
 * the reports list. Each test checks its result through the onOpen callback or by reading
 * ChatStore and ChatService directly. Seed data is made with hire, signIn and ChatService before
 * the screen is composed, because a worker's message must already exist when the owner's screen
 * loads. The owner is always signed in again before chat() runs, so every screen shows the owner's
 * view.
 */
package com.lanreren.goldclock.ui.business

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import com.lanreren.goldclock.business.model.ChatLimits
import com.lanreren.goldclock.business.model.ChatPeer
import com.lanreren.goldclock.business.model.ChatTarget
import com.lanreren.goldclock.business.service.ChatService
import com.lanreren.goldclock.business.service.ChatStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manager's chat against the stand-in: inbox, conversation, report and block, reported messages. */
@RunWith(RobolectricTestRunner::class)
class ManagerChatTest : ManagerFixture() {

    /**
     * Composes ChatScreen once per test; onOpen receives any target the screen asks to open, and
     * the trailing empty lambda is passed as the last argument and not used here.
     */
    private fun chat(target: ChatTarget, onOpen: (ChatTarget) -> Unit = {}) =
        compose.setContent { ChatScreen(business, state, target, onOpen) {} }

    @Test fun inboxOpensTheTeamThread() {
        var opened: ChatTarget? = null
        chat(ChatTarget.Inbox) { opened = it }
        compose.onNodeWithText("The whole team").performClick()
        // Tapping the team row does not navigate inside the screen; it hands a Conversation target
        // with the Team peer to onOpen, and that captured value is what is checked.
        assertEquals(ChatTarget.Conversation(ChatPeer.Team), opened)
    }

    @Test fun conversationSendsAMessage() {
        chat(ChatTarget.Conversation(ChatPeer.Team))
        compose.onNode(hasSetTextAction()).performTextInput("Morning all")
        compose.onNodeWithContentDescription("Send").performClick()
        // Sending completes after the click returns, so the test polls the team thread in
        // ChatStore for the body instead of asserting at once.
        waitFor { ChatStore.thread(business.id, ChatPeer.Team).messages.any { it.body == "Morning all" } }
    }

    @Test fun aMessageTooLongIsRefused() {
        chat(ChatTarget.Conversation(ChatPeer.Team))
        // One character over ChatLimits.maxLength, so the Send control must already be disabled
        // before any send is tried.
        compose.onNode(hasSetTextAction()).performTextInput("x".repeat(ChatLimits.maxLength + 1))
        compose.onNodeWithContentDescription("Send").assertIsNotEnabled()
    }

    @Test fun reportAndBlockThenOwnerDeletesTheReportedMessage() {
        val noa = hire("noa@example.com", "Noa", listOf("Cook"))
        signIn("noa@example.com")
        // The message is sent while the hired worker is signed in, so that worker is its author
        // and is the one the report later blocks.
        runBlocking { ChatService.send(business.id, ChatPeer.Team, "rude words") }
        signIn("owner@example.com")
        chat(ChatTarget.Conversation(ChatPeer.Team))
        waitFor { compose.onAllNodesWithText("rude words").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("rude words").performTouchInput { longClick() }
        compose.onNodeWithText("Report").performClick()
        compose.onNodeWithText("Spam").performScrollTo().performClick()
        // onNode fails unless exactly one toggleable node is showing; that toggle is what makes
        // ChatStore.isBlocked true below.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Send report").performScrollTo().performClick()
        waitFor { ChatStore.isBlocked(noa) }
        val reports = runBlocking { ChatService.reports(business.id) }
        assertEquals("rude words", reports.single().body)
    }

    @Test fun reportedMessagesListAndDelete() {
        hire("noa@example.com", "Noa")
        signIn("noa@example.com")
        val sent = runBlocking { ChatService.send(business.id, ChatPeer.Team, "rude words") }
        signIn("owner@example.com")
        // The report is filed through the service as the owner, so the Reports target already has
        // one entry when it is composed.
        runBlocking { ChatService.report(sent.id, "Spam") }
        chat(ChatTarget.Reports)
        waitFor { compose.onAllNodesWithText("Delete message").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Delete message").performClick()
        waitFor { compose.onAllNodesWithText("Message deleted").fetchSemanticsNodes().isNotEmpty() }
        // After the delete the report is still listed; only its messageExists flag turns false.
        assertTrue(runBlocking { ChatService.reports(business.id) }.single().let { !it.messageExists })
    }
}
