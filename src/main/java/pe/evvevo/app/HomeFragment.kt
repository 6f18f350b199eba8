/*
 * Shows the home screen and, on every resume, rebuilds its notices bar from scratch. Each notice
 * is a message above a button, and the button's click hands off to MainActivity:
 * abrirPermisoNotificaciones or abrirVerificacionWhatsApp. The permission notice appears only
 * while notifications are off, so the bar follows a change the user made in system settings.
 */
package pe.evvevo.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * Inicio: nombre de la app y la barra de avisos, cada uno con un botón que lleva a Ajustes.
 */
class HomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home, container, false)

    override fun onResume() { super.onResume(); refreshNotices() }

    private fun refreshNotices() {
        // Returns without touching the bar when the fragment is not hosted by a MainActivity,
        // since both buttons need its methods.
        val main = activity as? MainActivity ?: return
        val bar = requireView().findViewById<LinearLayout>(R.id.barraAvisos)
        // Cleared first because this runs on every resume; without it each return to Home would
        // add another copy of each notice.
        bar.removeAllViews()
        if (!NotificationManagerCompat.from(main).areNotificationsEnabled()) {
            bar.addView(notice(getString(R.string.perm_missing), getString(R.string.perm_button)) { main.abrirPermisoNotificaciones() })
        }
        bar.addView(notice(getString(R.string.wa_help), getString(R.string.wa_verify)) { main.abrirVerificacionWhatsApp() })
    }

    private fun notice(message: String, button: String, onClick: () -> Unit): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, 12, 0, 12)
            addView(TextView(ctx).apply { text = message; setTextColor(ContextCompat.getColor(ctx, R.color.k_amber)) })
            // The button must stay the second child, after the message. MainScreenTest finds each
            // notice's button through getChildAt(1).
            addView(Button(ctx).apply { text = button; setOnClickListener { onClick() } })
        }
    }
}
