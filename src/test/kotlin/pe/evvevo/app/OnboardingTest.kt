/*
 * Covers OnboardingActivity's ways to link a phone: registering, logging in, pasting a link code
 * and Google sign-in. Each failure must leave Store unlinked. submitAndWait depends on the submit
 * button being disabled while a request runs and enabled again on the reply, after which it reads
 * the status text. Google sign-in is answered by ShadowCredentialManager. With no account set it
 * answers as cancelled, a new email asks for the business data first, and a known email links at
 * once.
 */
package pe.evvevo.app

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pe.evvevo.app.Host.app
import pe.evvevo.app.Host.status
import pe.evvevo.app.Host.type
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {

    @Before
    fun start() = Host.startProcess()

    private fun OnboardingActivity.submitAndWait(): String {
        findViewById<Button>(R.id.btnSubmit).performClick()
        // The button is re-enabled when the reply arrives, so it marks that the status text is
        // final.
        Host.waitFor("a reply") { findViewById<Button>(R.id.btnSubmit).isEnabled }
        return status()
    }

    private fun OnboardingActivity.logIn(email: String, password: String): String {
        findViewById<Button>(R.id.tabLogin).performClick()
        type(R.id.inputEmail, email)
        type(R.id.inputPassword, password)
        return submitAndWait()
    }

    @Test
    fun registerLinksToTheServer() {
        val email = Host.uniqueEmail()
        Host.registerNewBusiness(email)
        assertTrue(Store.isLinked(app))
        assertEquals("https://api.example", Store.baseUrl(app))

        Store.clear(app)
        val onb = Host.openOnboarding()
        onb.type(R.id.inputEmail, Host.uniqueEmail())
        onb.type(R.id.inputPassword, "secreto1")
        // Business and name are empty, so the form is rejected on the phone. The button staying
        // enabled shows that no request was started.
        onb.findViewById<Button>(R.id.btnSubmit).performClick()
        assertEquals(app.getString(R.string.onb_fill_all), onb.status())
        assertTrue("no request was sent", onb.findViewById<Button>(R.id.btnSubmit).isEnabled)

        onb.type(R.id.inputBusiness, "Otra")
        onb.type(R.id.inputName, "Luis")
        onb.type(R.id.inputEmail, email)
        // The email was registered above, so the server refuses it.
        assertEquals("Ese correo ya tiene una cuenta.", onb.submitAndWait())
        assertFalse(Store.isLinked(app))
    }

    @Test
    fun logInWithEmailAndPassword() {
        val email = Host.uniqueEmail()
        Host.registerNewBusiness(email)
        Store.clear(app)

        val onb = Host.openOnboarding()
        assertEquals("Correo o contraseña incorrectos.", onb.logIn(email, "otra"))
        onb.logIn(email, "secreto1")
        Host.follow(onb, MainActivity::class.java)
        assertTrue(Store.isLinked(app))

        Store.clear(app)
        val again = Host.openOnboarding()
        // Four more wrong passwords are answered as wrong, and the fifth is locked out, even with
        // the earlier failure and success on the same email.
        repeat(4) { assertEquals("Correo o contraseña incorrectos.", again.logIn(email, "otra")) }
        assertEquals("Demasiados intentos fallidos. Espera unos minutos.", again.logIn(email, "otra"))
        assertFalse(Store.isLinked(app))
    }

    @Test
    fun pastedCodeLinks() {
        Host.registerNewBusiness()
        val token = Store.token(app)
        Store.clear(app)

        val onb = Host.openOnboarding()
        // Switches the form to pasting a link code.
        onb.findViewById<android.widget.TextView>(R.id.linkCode).performClick()
        onb.type(R.id.inputCode, "no es json")
        assertEquals(app.getString(R.string.link_bad_json), onb.submitAndWait())
        // A valid token does not help: an http base is refused before anything is sent.
        onb.type(R.id.inputCode, """{"base":"http://api.example","token":"$token"}""")
        assertEquals(app.getString(R.string.link_https_only), onb.submitAndWait())
        // The https base with a trailing slash passes the format checks, but the unknown token is
        // rejected.
        onb.type(R.id.inputCode, """{"base":"https://api.example/","token":"desconocido"}""")
        assertEquals(app.getString(R.string.link_invalid), onb.submitAndWait())
        assertFalse(Store.isLinked(app))

        onb.type(R.id.inputCode, """{"base":"https://api.example/","token":"$token"}""")
        onb.findViewById<Button>(R.id.btnSubmit).performClick()
        Host.follow(onb, MainActivity::class.java)
        // Stored without the trailing slash that was pasted.
        assertEquals("https://api.example", Store.baseUrl(app))
        assertEquals(token, Store.token(app))
    }

    @Test
    fun googleSignIn() {
        val onb = Host.openOnboarding()
        onb.findViewById<Button>(R.id.btnGoogle).performClick()
        // With no account set, the shadow answers as a user who closed the picker; onboarding then
        // shows no status text.
        Host.waitFor("the cancel") { onb.findViewById<Button>(R.id.btnSubmit).isEnabled }
        assertEquals("", onb.status())

        ShadowCredentialManager.account = Host.uniqueEmail()
        onb.findViewById<Button>(R.id.btnGoogle).performClick()
        val needsData = app.getString(R.string.onb_google_needs_data)
        Host.waitFor("the sign-up form") { onb.status() == needsData }
        // While asking for the remaining data, the Google button is hidden.
        assertEquals(android.view.View.GONE, onb.findViewById<Button>(R.id.btnGoogle).visibility)
        onb.type(R.id.inputBusiness, "Bodega Google")
        onb.type(R.id.inputPhone, "+51 900 111 222")
        onb.findViewById<Button>(R.id.btnSubmit).performClick()
        Host.follow(onb, MainActivity::class.java)
        assertTrue(Store.isLinked(app))

        val known = Host.uniqueEmail()
        Store.clear(app)
        Host.registerNewBusiness(known)
        Store.clear(app)
        ShadowCredentialManager.account = known
        val again = Host.openOnboarding()
        again.findViewById<Button>(R.id.btnGoogle).performClick()
        Host.follow(again, MainActivity::class.java)
        assertTrue(Store.isLinked(app))
        // Onboarding finishes itself after handing over to MainActivity.
        assertTrue(again.isFinishing)
    }
}
