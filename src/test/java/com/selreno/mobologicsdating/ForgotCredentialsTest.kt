/*
 * Runs the forgotten-credentials screen end to end against a local GreenMail SMTP server, which is
 * started before each test and stopped after it. The ask helper opens the screen, types an address
 * and presses send. The assertions then read the latest toast and the messages the server
 * captured. Each profile is put in place with store before it is asked for, because the lookup
 * goes by that profile's address.
 */
package com.selreno.mobologicsdating

import android.view.View
import android.widget.EditText
import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetupTest
import com.selreno.mobologicsdating.activities.ForgotCredentialsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class ForgotCredentialsTest : AppTest() {
    /**
     * Binds to a free port and accepts mail without authentication, so the sender needs no login
     * to deliver.
     */
    private val mailServer = GreenMail(ServerSetupTest.SMTP.dynamicPort())
        .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())

    @Before
    fun startMailServer() {
        mailServer.start()
        // The host and port go into the JavaMail system properties, so a mail session built from
        // them reaches this server. stopMailServer clears them again so later tests never see a
        // stale port.
        System.setProperty("mail.smtp.host", "127.0.0.1")
        System.setProperty("mail.smtp.port", mailServer.smtp.port.toString())
    }

    @After
    fun stopMailServer() {
        mailServer.stop()
        System.clearProperty("mail.smtp.host")
        System.clearProperty("mail.smtp.port")
    }

    private fun ask(email: String) {
        val activity = Robolectric.buildActivity(ForgotCredentialsActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.email_text_input).setText(email)
        activity.findViewById<View>(R.id.button_credential_send).performClick()
        idle()
    }

    @Test
    fun theCredentialsAreMailedToTheProfilesAddress() {
        store(profile("hal", "Male"))
        ask("hal@mail.example")
        // Waits until some toast exists, then checks its text and the mail the server received.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Credentials sent check your mail.", ShadowToast.getTextOfLatestToast())
        val mail = mailServer.receivedMessages.single()
        assertEquals("hal@mail.example", mail.allRecipients.single().toString())
        assertEquals("Your TextChat Credentials", mail.subject)
        val body = mail.content.toString()
        assertTrue(body, body.contains("Your password is secret1"))
        assertTrue(body, body.contains("Your Unique id is hal"))

        // a woman's address is found too, whatever gender this device stored last
        store(profile("ivy", "Female"))
        ask("ivy@mail.example")
        // Waits on the second message instead of on a toast, because hal's toast is still the
        // latest and a toast check would pass too early.
        idleUntil { mailServer.receivedMessages.size == 2 }
        assertEquals("ivy@mail.example", mailServer.receivedMessages[1].allRecipients.single().toString())
    }

    @Test
    fun errors() {
        ask("not-an-email")
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast())
        ask("nobody@mail.example")
        assertEquals("No such email exists.", ShadowToast.getTextOfLatestToast())

        store(profile("hal", "Male"))
        // With the server down, the send fails after the address has already been matched to a
        // profile.
        mailServer.stop()
        ask("hal@mail.example")
        // The previous ask left "No such email exists." as the latest toast, so the wait is for
        // any other text.
        idleUntil { ShadowToast.getTextOfLatestToast() != "No such email exists." }
        assertEquals("Couldn't send credentials, try again.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, mailServer.receivedMessages.size)
    }
}
