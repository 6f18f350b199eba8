/*
 * Covers MainActivity's tabs, Home's notices and unlinking, each test starting from a fresh
 * process through Host.startProcess. Notifications are turned off through Robolectric's
 * NotificationManager shadow, so Home shows both notices and Settings reports the permission
 * missing. Each notice button must switch to the Settings tab and run the flagged action there:
 * the system notification settings for this package, or a wa.me link built from the owner's phone.
 * Unlinking is checked both ways. Cancel keeps the link; confirm clears Store, cancels the
 * heartbeat and hands over to onboarding.
 */
package pe.evvevo.app

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pe.evvevo.app.Host.app

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun start() = Host.startProcess()

    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.host)

    private fun MainActivity.nav() = findViewById<BottomNavigationView>(R.id.bottomNav)

    /** The buttons of Home's notices bar, by their text. */
    private fun MainActivity.notices(): Map<String, Button> {
        val bar = findViewById<LinearLayout>(R.id.barraAvisos)
        // Each child of the bar is one notice, a LinearLayout whose second child is its button, as
        // HomeFragment builds it.
        return (0 until bar.childCount).map { (bar.getChildAt(it) as LinearLayout).getChildAt(1) as Button }
            .associateBy { it.text.toString() }
    }

    @Test
    fun linkedStartShowsHomeAndEachTab() {
        Host.registerNewBusiness()
        // Turned off after registering, so the MainActivity launched next builds Home with the
        // permission missing.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = Host.launch(MainActivity::class.java)
        assertTrue(main.shown() is HomeFragment)
        assertEquals(setOf(app.getString(R.string.perm_button), app.getString(R.string.wa_verify)), main.notices().keys)

        main.nav().selectedItemId = R.id.nav_employees
        Host.waitFor("Employees") { main.shown() is EmployeesFragment }
        main.nav().selectedItemId = R.id.nav_settings
        Host.waitFor("Settings") { main.shown() is SettingsFragment }
        assertEquals(app.getString(R.string.perm_missing), main.findViewById<TextView>(R.id.txtPermission).text.toString())
        assertEquals("Servidor: https://api.example", main.findViewById<TextView>(R.id.txtServer).text.toString())
        main.nav().selectedItemId = R.id.nav_home
        Host.waitFor("Home") { main.shown() is HomeFragment }
    }

    @Test
    fun homeNoticesOpenSettingsWithTheirAction() {
        // Turned off before registering, so the MainActivity opened by onboarding already shows
        // the permission notice.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val main = Host.registerNewBusiness(phone = "+51 987 654 321")
        main.notices().getValue(app.getString(R.string.perm_button)).performClick()
        Host.waitFor("Settings") { main.shown() is SettingsFragment }
        assertTrue(main.nav().menu.findItem(R.id.nav_settings).isChecked)
        // The intent that Settings started for the pedir_permiso flag.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("pe.evvevo.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        main.nav().selectedItemId = R.id.nav_home
        Host.waitFor("Home") { main.shown() is HomeFragment }
        main.notices().getValue(app.getString(R.string.wa_verify)).performClick()
        // The verification request runs on a background thread, so the WhatsApp intent arrives
        // later.
        Host.waitFor("WhatsApp opened") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(main.nav().menu.findItem(R.id.nav_settings).isChecked)
        val whatsapp = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, whatsapp.action)
        // For the phone "+51 987 654 321", the link uses its digits 51987654321. The message must
        // end in a space, encoded as %20, followed by six digits.
        assertTrue(whatsapp.dataString, whatsapp.dataString!!.matches(Regex("https://wa\\.me/51987654321\\?text=.*%20\\d{6}")))
    }

    private fun MainActivity.unlinkDialog(): AlertDialog {
        nav().selectedItemId = R.id.nav_settings
        Host.waitFor("Settings") { shown() is SettingsFragment }
        findViewById<Button>(R.id.btnUnlink).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun unlinkAsksThenReturnsToOnboarding() {
        val main = Host.registerNewBusiness()
        main.unlinkDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // One idle pass so the dialog's dismissal is processed before checking that nothing
        // changed.
        Host.waitFor("the dialog closed") { true }
        assertTrue(Store.isLinked(app))
        assertFalse(main.isFinishing)

        main.unlinkDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.follow(main, OnboardingActivity::class.java)
        assertTrue(main.isFinishing)
        assertFalse(Store.isLinked(app))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("evvevo-heartbeat").get()
        // Exactly one heartbeat entry, and it is cancelled.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    }
}
