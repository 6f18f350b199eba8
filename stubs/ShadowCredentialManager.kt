// Stand-in for Google sign-in, which can't be had here: a Robolectric shadow of the platform's
// android.credentials.CredentialManager, through which androidx.credentials asks on SDK 34 and up.
// It plays the phone's Google account: getCredential answers with a GoogleIdTokenCredential for the
// account that its caller set, whose id token is an unsigned JWT holding that email and the server
// client id the app asked for (stubs/server.py reads it back). With no account set it answers as a
// user who closed the account picker. robolectric.properties lists it for every run.
package stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34)
class ShadowCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = account
        if (email == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed")) }
            return
        }
        val clientId = request.credentialOptions.firstNotNullOfOrNull {
            try { GetSignInWithGoogleOption.createFrom(it.credentialRetrievalData).serverClientId } catch (e: Exception) { null }
        }
        if (clientId == null) {
            executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google option")) }
            return
        }
        val data = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email, clientId)).build().data
        executor.execute {
            callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data)))
        }
    }

    private fun idToken(email: String, clientId: String): String {
        fun part(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        return part(JSONObject().put("alg", "none")) + "." + part(JSONObject().put("email", email).put("aud", clientId)) + "."
    }

    companion object {
        /** The Google account on the phone; null answers as a user who cancelled. */
        @JvmStatic
        var account: String? = null

        @Resetter
        @JvmStatic
        fun reset() {
            account = null
        }
    }
}
