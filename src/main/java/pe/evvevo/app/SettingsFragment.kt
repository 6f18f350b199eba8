/*
 * Shows the settings screen. It fills the server and version texts from Store and BuildConfig and
 * wires one button per action. The permission line is set on each resume, so it reflects a change
 * made in system settings. The arguments pedir_permiso and verificar_whatsapp run the matching
 * button action once, right after creation. WhatsApp verification posts to the server on a
 * background thread, then goes back to the UI thread to open the returned link or show a toast.
 * Unlinking, after a confirm dialog, cancels the heartbeat, clears Store and replaces the activity
 * with onboarding.
 */
package pe.evvevo.app

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import org.json.JSONObject

/**
 * Ajustes: servidor y versión, permiso de notificaciones, verificación de WhatsApp y
 * desvinculación del celular. Las marcas "pedir_permiso" y "verificar_whatsapp" que pone
 * MainActivity ejecutan su acción al crearse.
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val ctx = requireContext()
        view.findViewById<TextView>(R.id.txtServer).text = getString(R.string.status_server, Store.baseUrl(ctx))
        view.findViewById<TextView>(R.id.txtVersion).text = getString(R.string.settings_version, BuildConfig.VERSION_NAME)
        view.findViewById<Button>(R.id.btnNotifAccess).setOnClickListener { openNotificationSettings() }
        view.findViewById<Button>(R.id.btnVerificarWa).setOnClickListener { verifyWhatsApp() }
        view.findViewById<Button>(R.id.btnUnlink).setOnClickListener { confirmUnlink() }
        // Only on first creation, so a recreated fragment does not repeat the flagged action.
        if (savedInstanceState == null) {
            if (arguments?.getBoolean("pedir_permiso") == true) openNotificationSettings()
            if (arguments?.getBoolean("verificar_whatsapp") == true) verifyWhatsApp()
        }
    }

    override fun onResume() {
        super.onResume()
        val enabled = NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
        requireView().findViewById<TextView>(R.id.txtPermission).text =
            getString(if (enabled) R.string.perm_ok else R.string.perm_missing)
    }

    private fun openNotificationSettings() {
        startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName))
    }

    private fun verifyWhatsApp() {
        // Taken before the thread starts, because requireContext() throws once the fragment is
        // detached while the request runs.
        val ctx = requireContext().applicationContext
        Thread {
            // Any failure to connect becomes code -1 with an empty body. Parsing "" then fails
            // into an empty JSONObject, so the toast falls back to wa_unavailable.
            val (code, body) = try {
                Net.postJsonBody(Store.baseUrl(ctx) + "/api/device/whatsapp/verify", "{}", Store.token(ctx))
            } catch (e: Exception) { -1 to "" }
            val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            activity?.runOnUiThread {
                // The view is null if the fragment's view was destroyed during the request; the
                // result is then dropped instead of touching a gone screen.
                if (view == null) return@runOnUiThread
                val link = json.optString("link")
                // Both a 2xx status and a non-blank link are needed. A 200 without "link" shows
                // the server's "message", or wa_unavailable if that is blank.
                if (code !in 200..299 || link.isBlank()) {
                    toast(json.optString("message").ifBlank { getString(R.string.wa_unavailable) })
                } else try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (e: ActivityNotFoundException) {
                    // Reached when no installed app can open the link.
                    toast(getString(R.string.wa_no_whatsapp))
                }
            }
        }.start()
    }

    private fun confirmUnlink() {
        AlertDialog.Builder(requireContext()).setTitle(R.string.unlink_title).setMessage(R.string.unlink_message)
            .setPositiveButton(R.string.unlink_confirm) { _, _ -> unlink() }
            .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun unlink() {
        val act = requireActivity()
        // After these steps MainScreenTest expects the heartbeat work to be CANCELLED and
        // Store.isLinked false.
        HeartbeatScheduler.cancel(act)
        Store.clear(act)
        startActivity(Intent(act, OnboardingActivity::class.java))
        act.finish()
    }

    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}
