package pe.evvevo.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part that Robolectric leaves out, and waiting for the app's background requests. */
object Host {

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * As Android does when the app's process starts: the manifest's startup provider initialises
     * WorkManager. Both keep their instance in static fields, which outlive Robolectric's
     * application of one test, so they are cleared first, as a new process would have them.
     */
    fun startProcess() {
        clearStatic(AppInitializer::class.java, "sInstance")
        clearStatic(WorkManagerImpl::class.java, "sDelegatedInstance")
        clearStatic(WorkManagerImpl::class.java, "sDefaultInstance")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pe.evvevo.app.androidx-startup")
    }

    private fun clearStatic(cls: Class<*>, field: String) =
        cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)

    fun uniqueEmail() = "owner${System.nanoTime()}@negocio.pe"

    /** Runs the main looper until [done] holds. */
    fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Launches an activity as the launcher does, or from the intent that another one started. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for [from] to start an activity, checks its class and launches it. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        waitFor("an activity started") { shadowOf(from).peekNextStartedActivity() != null }
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == cls.name) { "started ${intent.component}" }
        return launch(cls, intent)
    }

    /** The app started unlinked shows onboarding, as the launcher opens it. */
    fun openOnboarding(): OnboardingActivity = follow(launch(MainActivity::class.java), OnboardingActivity::class.java)

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.status(): String = findViewById<TextView>(R.id.txtStatus).text.toString()

    /** Registers a new business through onboarding's form; returns the MainActivity it opens. */
    fun registerNewBusiness(email: String = uniqueEmail(), phone: String = "+51 987 654 321"): MainActivity {
        val onb = openOnboarding()
        onb.type(R.id.inputBusiness, "Bodega Rosa")
        onb.type(R.id.inputName, "Rosa")
        onb.type(R.id.inputPhone, phone)
        onb.type(R.id.inputEmail, email)
        onb.type(R.id.inputPassword, "secreto1")
        onb.findViewById<TextView>(R.id.btnSubmit).performClick()
        return follow(onb, MainActivity::class.java)
    }
}
