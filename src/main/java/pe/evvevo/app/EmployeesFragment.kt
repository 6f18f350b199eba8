/*
 * Shows the device's employees and lets the user add, pause or resume, unlink and delete them, and
 * show a linking QR code, all through JSON calls to the server. Every server call goes through
 * api, which runs the request on a background thread and returns the status code and parsed body
 * on the UI thread, but only while the fragment still has a view. refresh rebuilds the quota text
 * and every row from scratch on each resume and after each action. row builds one employee's row
 * and wires its buttons to action or showQr. Adding an employee ends by opening that employee's QR
 * dialog.
 */
package pe.evvevo.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

/**
 * Gestión de empleados desde el propio celular:
 * listar + alta con cupo + activar/pausar + desvincular + borrar + QR de vinculación.
 * El cupo vinculado lo informa el servidor en la respuesta de la lista.
 */
class EmployeesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_employees, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btnAdd).setOnClickListener { addEmployee() }
    }

    override fun onResume() { super.onResume(); refresh() }

    /**
     * A null payload means GET; otherwise the JSON text is POSTed. Both use the stored base URL
     * and token. Any exception becomes code -1 with an empty body, and a body that doesn't parse
     * becomes an empty JSONObject, so callbacks always get an object and must check the code
     * themselves. The application context is captured before the thread starts.
     */
    private fun api(path: String, payload: JSONObject? = null, done: (Int, JSONObject) -> Unit) {
        val ctx = requireContext().applicationContext
        Thread {
            val (code, body) = try {
                if (payload == null) Net.getJsonBody(Store.baseUrl(ctx) + path, Store.token(ctx))
                else Net.postJsonBody(Store.baseUrl(ctx) + path, payload.toString(), Store.token(ctx))
            } catch (e: Exception) { -1 to "" }
            val json = try { JSONObject(body) } catch (e: Exception) { JSONObject() }
            // If the fragment is detached the result is dropped, and the view check skips the
            // callback once the view is gone, since callbacks touch views and call requireContext.
            activity?.runOnUiThread { if (view != null) done(code, json) }
        }.start()
    }

    /** Acción simple que devuelve {message}; refresca la lista y muestra el mensaje. */
    private fun action(path: String, confirmTitle: String? = null, confirmMsg: String? = null) {
        // An empty JSON body makes this a POST. The server's message wins. Without one, a 2xx code
        // gives a generic success text, and any other code, including -1 from a failed request,
        // gives the no-server text. The list is refreshed either way.
        val run = { api(path, JSONObject()) { c, j ->
            toast(j.optString("message", if (c in 200..299) "Listo" else getString(R.string.link_no_server)))
            refresh()
        } }
        // Without a title the action runs at once; with one it runs only after OK in a
        // confirmation dialog.
        if (confirmTitle == null) run() else
            AlertDialog.Builder(requireContext()).setTitle(confirmTitle).setMessage(confirmMsg)
                .setPositiveButton(android.R.string.ok) { _, _ -> run() }
                .setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun refresh() {
        api("/api/device/employees") { code, j ->
            val v = view ?: return@api
            // On a non-2xx code only the quota text changes, and the rows from the last successful
            // load stay on screen.
            if (code !in 200..299) { v.findViewById<TextView>(R.id.txtQuota).text = getString(R.string.link_no_server); return@api }
            // A linked_included of 0 or absent means no cap. For example, 3 linked of 5 uses the
            // capped text, while a maximum of 0 shows only the count of 3.
            val linkedMax = j.optInt("linked_included", 0)
            val linkedCount = j.optInt("linked_count", 0)
            v.findViewById<TextView>(R.id.txtQuota).text =
                if (linkedMax > 0) getString(R.string.emp_quota, linkedCount, linkedMax)
                else getString(R.string.emp_quota_unlimited, linkedCount)
            val box = v.findViewById<LinearLayout>(R.id.listContainer)
            // Clearing first keeps repeated refreshes from stacking rows. If employees is missing,
            // the list stays empty without the empty-state text.
            box.removeAllViews()
            val arr = j.optJSONArray("employees") ?: return@api
            if (arr.length() == 0) box.addView(TextView(requireContext()).apply {
                text = getString(R.string.emp_empty); setTextColor(ContextCompat.getColor(requireContext(), R.color.k_muted)); setPadding(0, 24, 0, 24)
            })
            for (i in 0 until arr.length()) box.addView(row(arr.getJSONObject(i)))
        }
    }

    /** Fila compacta: nombre arriba (1 línea), estado + botones debajo. */
    private fun row(e: JSONObject): View {
        val ctx = requireContext()
        // id and name must be present, while linked and paused default to false, so an entry
        // without them shows as unlinked.
        val id = e.getLong("id"); val name = e.getString("name")
        val linked = e.optBoolean("linked"); val paused = e.optBoolean("paused")
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 14, 0, 14) }
        col.addView(TextView(ctx).apply {
            text = name; textSize = 16f; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(ctx, R.color.k_text))
        })
        col.addView(TextView(ctx).apply {
            // Unlinked takes precedence over paused, so a paused but unlinked employee shows the
            // unlinked state. The colour below uses the same order.
            text = when { !linked -> getString(R.string.emp_state_unlinked); paused -> getString(R.string.emp_state_paused); else -> getString(R.string.emp_state_active) }
            textSize = 13f; maxLines = 1
            setTextColor(ContextCompat.getColor(ctx, when { !linked -> R.color.k_muted; paused -> R.color.k_amber; else -> R.color.k_green }))
        })
        col.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = 8 }
            // Unlinked employees get only the QR button; linked ones get pause/resume and unlink
            // instead. Delete is added in both cases.
            if (!linked) addView(smallButton(ctx, getString(R.string.emp_btn_qr)) { showQr(id, name) })
            else {
                // Toggle runs without confirmation, while unlink and delete pass a title and
                // message so that action asks first.
                addView(smallButton(ctx, getString(if (paused) R.string.emp_btn_resume else R.string.emp_btn_pause)) {
                    action("/api/device/employees/$id/toggle") })
                addView(smallButton(ctx, getString(R.string.emp_btn_unlink)) {
                    action("/api/device/employees/$id/unlink", getString(R.string.emp_btn_unlink), getString(R.string.emp_confirm_unlink, name)) })
            }
            // Weight 0.5 makes delete narrower. Next to two weight-1 buttons it gets 0.5/2.5, or
            // one fifth of the row; next to the single QR button it gets one third.
            addView(smallButton(ctx, "🗑", weight = 0.5f) {
                action("/api/device/employees/$id/delete", getString(R.string.emp_btn_delete), getString(R.string.emp_confirm_delete, name)) })
        })
        return col
    }

    private fun smallButton(ctx: Context, text: String, weight: Float = 1f, onClick: () -> Unit): Button =
        Button(ctx).apply {
            this.text = text; textSize = 12f; minWidth = 0; minimumWidth = 0
            // A width of 0 with a weight lets the row split its width by weight. Zeroing minWidth
            // and minimumWidth lets the buttons shrink below their default minimum.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight).apply { marginEnd = 8 }
            setOnClickListener { onClick() }
        }

    private fun addEmployee() {
        val input = requireView().findViewById<EditText>(R.id.inputName)
        val name = input.text.toString().trim()
        // Names are trimmed first, so whitespace-only input is rejected before any request.
        if (name.isBlank()) { toast(getString(R.string.onb_fill_all)); return }
        api("/api/device/employees", JSONObject().put("name", name)) { code, j ->
            if (code == 201) { input.setText(""); refresh(); showQr(j.getLong("id"), j.getString("name")) }
            else toast(j.optString("message", getString(R.string.onb_check_fields)))
        }
    }

    private fun showQr(id: Long, name: String) {
        // An empty POST body asks the server for a deep link and its validity in minutes, which
        // defaults to 30 when absent.
        api("/api/device/employees/$id/qr", JSONObject()) { code, j ->
            if (code !in 200..299) { toast(j.optString("message", getString(R.string.link_no_server))); return@api }
            val ctx = requireContext()
            val deep = j.getString("deep_link"); val mins = j.optInt("expires_minutes", 30)
            val img = ImageView(ctx).apply { setImageBitmap(qrBitmap(deep, 720)); setPadding(32, 24, 32, 8) }
            AlertDialog.Builder(ctx).setTitle(getString(R.string.emp_qr_title, name))
                .setView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL; addView(img)
                    addView(TextView(ctx).apply { text = getString(R.string.emp_qr_help, mins); textSize = 13f; setPadding(48, 0, 48, 16); setTextColor(ContextCompat.getColor(ctx, R.color.k_muted)) })
                })
                .setPositiveButton(R.string.emp_qr_share) { _, _ ->
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, getString(R.string.emp_qr_share_text, name, deep))
                    }, getString(R.string.emp_qr_share)))
                }
                .setNegativeButton(R.string.emp_qr_done, null).show()
        }
    }

    /**
     * Encodes content into a size×size QR matrix and copies it pixel by pixel into an RGB_565
     * bitmap, black for set modules and white elsewhere. At 720 this is 518,400 setPixel calls.
     */
    private fun qrBitmap(content: String, size: Int): Bitmap {
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        return Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).apply {
            for (x in 0 until size) for (y in 0 until size)
                setPixel(x, y, if (m.get(x, y)) Color.BLACK else Color.WHITE)
        }
    }

    private fun toast(msg: String) = Toast.makeText(requireContext(), msg, Toast.LENGTH_LONG).show()
}
