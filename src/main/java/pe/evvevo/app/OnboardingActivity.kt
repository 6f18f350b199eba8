/*
 * Links this device to an owner account on first run: unless a link is already stored, it shows
 * one form whose visible fields depend on the current mode, then posts a registration, a login, a
 * Google sign-in or a pasted code. Each network call runs on a background thread and hands its
 * result back through runOnUiThread. On success the server base and device token are saved,
 * heartbeats are scheduled and MainActivity opens; otherwise a message goes to the status line.
 * The mode field is shared state: switchTo sets it and redraws the form, while submit and
 * enviarGoogle read it to choose the endpoint and the fields to send. A Google sign-in answered
 * with 422 and needs_signup switches to GOOGLE_SIGNUP and keeps the ID token for a second request.
 */
package pe.evvevo.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executors
import org.json.JSONObject

class OnboardingActivity : AppCompatActivity() {

    /**
     * REGISTER shows every field, LOGIN only email and password, CODE only the pasted-code box,
     * and GOOGLE_SIGNUP only business, phone and the phone hint.
     */
    private enum class Mode { REGISTER, LOGIN, CODE, GOOGLE_SIGNUP }
    private var mode = Mode.REGISTER
    /**
     * Set only after a Google credential has been parsed. It stays set so a later GOOGLE_SIGNUP
     * submit can resend the same token together with the business data.
     */
    private var googleIdToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An existing link skips the form entirely, and the return keeps the layout from ever
        // being inflated.
        if (Store.isLinked(this)) {
            goToMain()
            return
        }

        supportActionBar?.hide()
        setContentView(R.layout.activity_onboarding)

        findViewById<Button>(R.id.tabRegister).setOnClickListener { switchTo(Mode.REGISTER) }
        findViewById<Button>(R.id.tabLogin).setOnClickListener { switchTo(Mode.LOGIN) }
        findViewById<TextView>(R.id.linkCode).setOnClickListener {
            switchTo(if (mode == Mode.CODE) Mode.REGISTER else Mode.CODE)
        }
        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submit() }
        val btnGoogle = findViewById<Button>(R.id.btnGoogle)
        // A blank client ID hides both the Google button and the "or" separator, so no Google
        // request can be started.
        val googleConfigurado = GOOGLE_WEB_CLIENT_ID.isNotBlank()
        btnGoogle.visibility = if (googleConfigurado) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.txtOr).visibility =
            if (googleConfigurado) View.VISIBLE else View.GONE
        btnGoogle.setOnClickListener { pedirCuentaDeGoogle() }
        // Called last so the first form state, button labels and cleared status come from the same
        // code as every later tab change.
        switchTo(Mode.REGISTER)
    }

    private fun pedirCuentaDeGoogle() {
        val googleOpcion = GetSignInWithGoogleOption.Builder(GOOGLE_WEB_CLIENT_ID)
            .build()
        val solicitud = GetCredentialRequest.Builder()
            .addCredentialOption(googleOpcion)
            .build()

        status(getString(R.string.onb_google_opening))
        setBusy(true)

        // One thread per attempt, ended once its callback has run.
        val executor = Executors.newSingleThreadExecutor()
        CredentialManager.create(this).getCredentialAsync(
            context = this,
            request = solicitud,
            cancellationSignal = null,
            executor = executor,
            callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(response: GetCredentialResponse) {
                    executor.shutdown()
                    val credential = response.credential
                    // Only a Google ID token credential is accepted. Any other credential type, or
                    // a parse failure in createFrom, leaves idToken null and ends in the failure
                    // message below.
                    val idToken = if (credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                        try {
                            GoogleIdTokenCredential.createFrom(credential.data).idToken
                        } catch (e: Exception) {
                            null
                        }
                    } else null

                    if (idToken.isNullOrBlank()) {
                        // The callback runs on the executor thread, so view changes have to be
                        // posted to the UI thread.
                        runOnUiThread {
                            setBusy(false)
                            status(getString(R.string.onb_google_failed))
                        }
                        return
                    }
                    googleIdToken = idToken
                    // The request itself runs on its own thread inside enviarGoogle; the executor
                    // has already been shut down above.
                    enviarGoogle()
                }

                override fun onError(e: GetCredentialException) {
                    executor.shutdown()
                    runOnUiThread {
                        setBusy(false)
                        status(
                            if (e is GetCredentialCancellationException) ""
                            else getString(R.string.onb_google_failed)
                        )
                    }
                }
            }
        )
    }

    private fun enviarGoogle() {
        // Returns silently if no Google token has been obtained yet.
        val idToken = googleIdToken ?: return
        val body = JSONObject().apply {
            put("id_token", idToken)
            put("device_label", Build.MODEL ?: "Celular del dueño")
            deviceFingerprint()?.let { put("device_fingerprint", it) }
            // Business name and phone are added only on the second pass, after the server has
            // asked for signup data.
            if (mode == Mode.GOOGLE_SIGNUP) {
                put("business_name", text(R.id.inputBusiness))
                put("phone", text(R.id.inputPhone))
            }
        }

        runOnUiThread {
            status(getString(R.string.link_checking))
            setBusy(true)
        }
        Thread {
            // A thrown network error becomes code -1 with an empty body, which handleResponse
            // reports as the server being unreachable.
            val (code, response) = try {
                Net.postJsonBody("$SERVER/api/app/google", body.toString())
            } catch (e: Exception) {
                -1 to ""
            }
            runOnUiThread {
                setBusy(false)
                val json = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
                // This check comes before handleResponse, so a 422 carrying needs_signup opens the
                // signup form, while any other 422 still shows the first validation error.
                if (code == 422 && json.optBoolean("needs_signup")) {
                    switchTo(Mode.GOOGLE_SIGNUP)
                    // Must follow switchTo, because switchTo clears the status line.
                    status(getString(R.string.onb_google_needs_data))
                } else {
                    handleResponse(code, response)
                }
            }
        }.start()
    }

    private fun switchTo(newMode: Mode) {
        mode = newMode

        val registerFields = listOf(
            findViewById<View>(R.id.inputBusiness),
            findViewById(R.id.inputName),
            findViewById(R.id.inputPhone),
            findViewById(R.id.phoneHint),
        )
        val credentials = listOf(findViewById<View>(R.id.inputEmail), findViewById(R.id.inputPassword))
        val codePanel = listOf(findViewById<View>(R.id.inputCode))

        // Business, name, phone and hint appear only in REGISTER here; the GOOGLE_SIGNUP block
        // below turns business, phone and hint back on, but never the name field.
        registerFields.forEach { it.visibility = if (mode == Mode.REGISTER) View.VISIBLE else View.GONE }
        credentials.forEach { it.visibility = if (mode == Mode.CODE || mode == Mode.GOOGLE_SIGNUP) View.GONE else View.VISIBLE }
        codePanel.forEach { it.visibility = if (mode == Mode.CODE) View.VISIBLE else View.GONE }

        // En modo completar-registro de Google solo faltan datos del negocio.
        if (mode == Mode.GOOGLE_SIGNUP) {
            findViewById<View>(R.id.inputBusiness).visibility = View.VISIBLE
            findViewById<View>(R.id.inputPhone).visibility = View.VISIBLE
            findViewById<View>(R.id.phoneHint).visibility = View.VISIBLE
        }

        // The Google button is hidden while finishing a Google signup, because a token is already
        // held.
        val googleConfigurado = GOOGLE_WEB_CLIENT_ID.isNotBlank() &&
                mode != Mode.GOOGLE_SIGNUP
        findViewById<Button>(R.id.btnGoogle).visibility =
            if (googleConfigurado) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.txtOr).visibility =
            if (googleConfigurado) View.VISIBLE else View.GONE

        // The tab for the current mode is disabled, so pressing it again does nothing.
        findViewById<Button>(R.id.tabRegister).isEnabled = mode != Mode.REGISTER
        findViewById<Button>(R.id.tabLogin).isEnabled = mode != Mode.LOGIN

        findViewById<Button>(R.id.btnSubmit).text = getString(
            when (mode) {
                Mode.REGISTER -> R.string.onb_submit_register
                Mode.LOGIN -> R.string.onb_submit_login
                Mode.CODE -> R.string.link_button
                Mode.GOOGLE_SIGNUP -> R.string.onb_google_finish
            }
        )
        findViewById<TextView>(R.id.linkCode).text = getString(
            when (mode) {
                Mode.CODE, Mode.GOOGLE_SIGNUP -> R.string.onb_back_simple
                else -> R.string.onb_use_code
            }
        )
        status("")
    }

    private fun submit() {
        when (mode) {
            Mode.REGISTER -> registerOrLink(register = true)
            Mode.LOGIN -> registerOrLink(register = false)
            Mode.CODE -> linkWithPastedCode()
            Mode.GOOGLE_SIGNUP -> {
                // Only business and phone are required here; the stored Google token stands in for
                // email and password.
                if (text(R.id.inputBusiness).isBlank() || text(R.id.inputPhone).isBlank()) {
                    status(getString(R.string.onb_fill_all))
                } else enviarGoogle()
            }
        }
    }

    private fun registerOrLink(register: Boolean) {
        val email = text(R.id.inputEmail)
        val password = text(R.id.inputPassword)

        val body = JSONObject().apply {
            put("email", email)
            put("password", password)
            put("device_label", Build.MODEL ?: "Celular del dueño")
            deviceFingerprint()?.let { put("device_fingerprint", it) }
            if (register) {
                put("business_name", text(R.id.inputBusiness))
                put("name", text(R.id.inputName))
                put("phone", text(R.id.inputPhone))
            }
        }
        // The body is built first but sent only after these checks. Registration requires business
        // and name; phone is sent but never checked.
        if (register && (text(R.id.inputBusiness).isBlank() || text(R.id.inputName).isBlank())) {
            status(getString(R.string.onb_fill_all)); return
        }
        if (email.isBlank() || password.isBlank()) {
            status(getString(R.string.onb_fill_all))
            return
        }

        status(getString(R.string.link_checking))
        setBusy(true)
        // The same body shape goes to /register or /link. Only registration adds the business,
        // name and phone fields.
        val url = "$SERVER/api/app" + (if (register) "/register" else "/link")
        Thread {
            val (code, response) = try {
                Net.postJsonBody(url, body.toString())
            } catch (e: Exception) { -1 to "" }
            runOnUiThread {
                setBusy(false)
                handleResponse(code, response)
            }
        }.start()
    }

    // Interpreta la respuesta del servidor al registrar o vincular (trae el token del dispositivo).
    private fun handleResponse(code: Int, response: String) {
        // A body that is empty or not JSON becomes an empty object, so every optString below
        // returns a blank string.
        val json = try { JSONObject(response) } catch (e: Exception) { JSONObject() }
        val token = json.optString("device_token")
        when {
            // A 2xx answer without a device_token does not match this branch and falls through to
            // the no-server message.
            code in 200..299 && token.isNotBlank() -> {
                Store.saveLink(this, SERVER, json.getString("device_token"))
                HeartbeatScheduler.schedule(this)
                goToMain()
            }
            // 422 = error de validación. Mostrar el primer error concreto que mandó el servidor.
            code == 422 -> status(firstValidationError(json) ?: getString(R.string.onb_check_fields))
            // Shows the server's message when one is present, otherwise the generic invalid-link
            // text.
            code == 401 || code == 403 -> status(
                json.optString("message", getString(R.string.link_invalid))
            )
            // 429 = demasiados intentos seguidos: avisar en vez del genérico "no se alcanza el servidor".
            code == 429 -> status(
                json.optString("message", getString(R.string.link_invalid))
            )
            else -> status(getString(R.string.link_no_server))
        }
    }

    // Primer mensaje de error de la respuesta de validación ("errors" o, si falta, "message").
    private fun firstValidationError(json: JSONObject): String? {
        // Example: {"errors":{"email":["already taken"]}} gives "already taken". Without an errors
        // object, a non-blank message is used, otherwise null.
        val errors = json.optJSONObject("errors") ?: return json.optString("message").ifBlank { null }
        // Takes whichever key the iterator yields first; an empty errors object gives null.
        val firstField = errors.keys().asSequence().firstOrNull() ?: return null
        return errors.optJSONArray(firstField)?.optString(0)
    }

    // Vinculación manual pegando un JSON con base y token.
    private fun linkWithPastedCode() {
        val raw = text(R.id.inputCode)
        val (base, token) = try {
            val json = JSONObject(raw)
            json.getString("base").trim().trimEnd('/') to json.getString("token").trim()
        } catch (e: Exception) {
            status(getString(R.string.link_bad_json)); return
        }
        if (!base.startsWith("https://")) {
            status(getString(R.string.link_https_only)); return
        }

        status(getString(R.string.link_checking))
        setBusy(true)
        Thread {
            val code = try {
                // The token is checked by sending one empty heartbeat. Only a 2xx answer saves the
                // pasted base instead of SERVER.
                Net.postJson("$base/api/device/heartbeat", "{}", token)
            } catch (e: Exception) { -1 }
            runOnUiThread {
                setBusy(false)
                when {
                    code in 200..299 -> {
                        Store.saveLink(this, base, token)
                        HeartbeatScheduler.schedule(this)
                        goToMain()
                    }
                    // A 403 is not handled here and ends in the no-server message.
                    code == 401 -> status(getString(R.string.link_invalid))
                    else -> status(getString(R.string.link_no_server))
                }
            }
        }.start()
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes onboarding from the back stack, so Back from MainActivity does not
        // return to it.
        finish()
    }

    // SHA-256 del ANDROID_ID en hexadecimal. Puede ser null si el sistema no lo entrega.
    private fun deviceFingerprint(): String? {
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: return null
        if (androidId.isBlank()) return null
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest(androidId.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters, two per byte.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Values are trimmed, so input made only of spaces counts as blank in every check.
     */
    private fun text(id: Int): String = findViewById<EditText>(id).text.toString().trim()

    private fun status(message: String) {
        findViewById<TextView>(R.id.txtStatus).text = message
    }

    private fun setBusy(busy: Boolean) {
        // Only the submit button is disabled while busy; the tabs and the Google button remain
        // usable.
        findViewById<Button>(R.id.btnSubmit).isEnabled = !busy
    }

    private companion object {
        const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
        /**
         * Base for the register, link and Google endpoints, and the base saved with tokens
         * obtained through them.
         */
        const val SERVER = "https://api.example"
    }
}
