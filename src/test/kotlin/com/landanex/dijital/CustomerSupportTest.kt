/*
 * Covers the contact form and live chat. The contact test runs logged out. The chat test first
 * removes the customer's seeded chat sessions, so exactly one session exists after the first
 * message. It then puts an admin reply straight into the store and advances the compose clock
 * until the polling screen shows it.
 */
package com.landanex.dijital

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.landanex.dijital.stub.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class CustomerSupportTest : CustomerTestBase() {

    @Test
    fun contactFormIsSentAndAnswerShown() {
        // No login: the contact form is used while logged out.
        launch()
        tap("İletişim")
        type("Ad Soyad", "Can Demir")
        type("E-posta", "can@example.com")
        type("Mesajınız", "Kurumsal site için teklif istiyorum.")
        tap("Gönder")
        waitFor("Mesajınız alındı, en kısa sürede dönüş yapacağız.")
        // single fails if the form produced zero messages or more than one.
        val sent = inStore { contactMessages.single() }
        assertEquals(listOf("Can Demir", "can@example.com", "Kurumsal site için teklif istiyorum."), listOf(sent.name, sent.email, sent.message))
    }

    @Test
    fun liveChatFirstMessageReachesTheSessionAndTheAdminsReplyArrives() {
        inStore {
            val own = chatSessions.filter { it.userId == customerId }
            // Messages are dropped first, while own still finds their sessions; the sessions go
            // next.
            chatMessages.removeAll { m -> own.any { it.id == m.sessionId } }
            chatSessions -= own
        }
        startLoggedIn()
        tapIcon("Canlı destek")
        waitFor("Henüz mesaj yok.")
        // onNode requires the chat screen to have exactly one text field.
        compose.onNode(hasSetTextAction()).assertIsDisplayed().performTextInput("Paketimi yükseltmek istiyorum.")
        tapIcon("Gönder")
        waitFor("Paketimi yükseltmek istiyorum.")
        val session = inStore {
            val own = chatSessions.single { it.userId == customerId }
            assertEquals(listOf("customer" to "Paketimi yükseltmek istiyorum."),
                chatMessages.filter { it.sessionId == own.id }.map { it.senderRole to it.message })
            own
        }
        inStore { chatMessages += ChatMessage(nextId(), session.id, "admin", "Paketiniz yükseltildi.") }
        // The screen polls every 3 s of the compose clock.
        waitUntil {
            // Advancing 1 000 ms per poll means a 3 s poll fires within three passes.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onAllNodesWithText("Paketiniz yükseltildi.").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
