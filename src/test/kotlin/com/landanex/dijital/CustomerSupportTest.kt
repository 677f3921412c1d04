package com.landanex.dijital

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import com.landanex.dijital.stub.ChatMessage
import org.junit.Assert.assertEquals
import org.junit.Test

class CustomerSupportTest : CustomerTestBase() {

    @Test
    fun contactFormIsSentAndAnswerShown() {
        launch()
        tap("İletişim")
        type("Ad Soyad", "Can Demir")
        type("E-posta", "can@example.com")
        type("Mesajınız", "Kurumsal site için teklif istiyorum.")
        tap("Gönder")
        waitFor("Mesajınız alındı, en kısa sürede dönüş yapacağız.")
        val sent = inStore { contactMessages.single() }
        assertEquals(listOf("Can Demir", "can@example.com", "Kurumsal site için teklif istiyorum."), listOf(sent.name, sent.email, sent.message))
    }

    @Test
    fun liveChatSendsAndReceivesTheAdminsReply() {
        startLoggedIn()
        tapIcon("Canlı destek")
        waitFor("Merhaba, size nasıl yardımcı olabiliriz?")
        compose.onNode(hasSetTextAction()).performTextInput("Paketimi yükseltmek istiyorum.")
        tapIcon("Gönder")
        waitFor("Paketimi yükseltmek istiyorum.")
        val session = inStore {
            val own = chatSessions.single { it.userId == customerId }
            assertEquals("customer", chatMessages.last { it.sessionId == own.id }.senderRole)
            assertEquals("Paketimi yükseltmek istiyorum.", chatMessages.last { it.sessionId == own.id }.message)
            own
        }
        inStore { chatMessages += ChatMessage(nextId(), session.id, "admin", "Paketiniz yükseltildi.") }
        // The screen polls every 3 s of the compose clock.
        waitUntil {
            compose.mainClock.advanceTimeBy(1_000)
            compose.onAllNodesWithText("Paketiniz yükseltildi.").fetchSemanticsNodes().isNotEmpty()
        }
    }
}
