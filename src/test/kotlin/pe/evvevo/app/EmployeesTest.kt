/*
 * Drives the employees tab end to end against the server at api.example. It registers a business
 * and checks the empty list and the 0 of 3 quota. It checks that an empty name is rejected, then
 * adds Ana and decodes the QR shown in the dialog to get her deep link. It checks that the share
 * chooser carries that link. It then opens the link as her phone would and follows her row through
 * active, paused, active, unlinked and deleted. The helpers find rows by name in listContainer and
 * poll with Host.waitFor, since each action finishes after a background request.
 */
package pe.evvevo.app

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pe.evvevo.app.Host.app

@RunWith(RobolectricTestRunner::class)
class EmployeesTest {

    /**
     * Flattens depth-first: each child, then, if it is a group, all of its descendants.
     */
    private fun ViewGroup.all(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { if (it is ViewGroup) listOf(it) + it.all() else listOf(it) }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The row of [name]: its state and its buttons by text; null while the list lacks it. */
    private fun MainActivity.row(name: String): Pair<String, Map<String, Button>>? {
        val rows = findViewById<LinearLayout>(R.id.listContainer)
        // A row is a LinearLayout with the name at child 0 and the state at child 1. The
        // empty-list TextView is not a LinearLayout, so filterIsInstance skips it.
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .filterIsInstance<LinearLayout>().firstOrNull { (it.getChildAt(0) as TextView).text == name } ?: return null
        // Buttons are keyed by their current text, so the same button reads "Pausar" or "Reanudar"
        // depending on the state.
        return (row.getChildAt(1) as TextView).text.toString() to
            row.all().filterIsInstance<Button>().associateBy { it.text.toString() }
    }

    /**
     * With state null this waits until the row is gone, because row() then returns null and null
     * == null holds.
     */
    private fun MainActivity.waitForState(name: String, state: String?) =
        Host.waitFor("$name $state") { row(name)?.first == state }

    /**
     * Clicks the positive button of the most recent dialog, which is the confirmation that
     * unlinking and deleting open.
     */
    private fun confirm() =
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun manageAnEmployee() {
        Host.startProcess()
        val main = Host.registerNewBusiness()
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_employees
        // The list loads in the background; a non-empty quota text marks it as shown.
        Host.waitFor("the list") { main.findViewById<TextView?>(R.id.txtQuota)?.text?.isNotEmpty() == true }
        assertEquals("Vinculados: 0 de 3", main.text(R.id.txtQuota))
        assertEquals(app.getString(R.string.emp_empty), (main.findViewById<LinearLayout>(R.id.listContainer).getChildAt(0) as TextView).text)

        // The name is still empty here, so only a toast is expected and no dialog.
        main.findViewById<Button>(R.id.btnAdd).performClick()
        assertEquals(app.getString(R.string.onb_fill_all), ShadowToast.getTextOfLatestToast())

        main.findViewById<EditText>(R.id.inputName).setText("Ana")
        main.findViewById<Button>(R.id.btnAdd).performClick()
        Host.waitFor("the QR") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val qr = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Vincular a Ana", qr.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // single() fails unless the dialog holds exactly one ImageView with a bitmap, which is the
        // QR.
        val bitmap = (qr.window!!.decorView as ViewGroup).all().mapNotNull { (it as? ImageView)?.drawable as? BitmapDrawable }.single().bitmap
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // ZXing reads the QR from the raw ARGB pixels; its text is the employee's deep link.
        val deepLink = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        assertTrue(deepLink, deepLink.startsWith("https://api.example/e/"))

        qr.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.waitFor("the chooser") { shadowOf(main).peekNextStartedActivity() != null }
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared, shared.contains(deepLink))
        // Until the phone opens the link, the new employee is listed as unlinked.
        main.waitForState("Ana", app.getString(R.string.emp_state_unlinked))

        // The employee's phone opens the link.
        assertEquals(200, Net.getJsonBody(deepLink, null).first)
        main.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_employees
        main.waitForState("Ana", app.getString(R.string.emp_state_active))
        assertEquals("Vinculados: 1 de 3", main.text(R.id.txtQuota))
        // The button set of an active employee; "Reanudar" replaces "Pausar" once paused.
        assertEquals(setOf("Pausar", "Desvincular", "🗑"), main.row("Ana")!!.second.keys)

        main.row("Ana")!!.second.getValue("Pausar").performClick()
        main.waitForState("Ana", app.getString(R.string.emp_state_paused))
        main.row("Ana")!!.second.getValue("Reanudar").performClick()
        main.waitForState("Ana", app.getString(R.string.emp_state_active))
        main.row("Ana")!!.second.getValue("Desvincular").performClick()
        confirm()
        main.waitForState("Ana", app.getString(R.string.emp_state_unlinked))
        main.row("Ana")!!.second.getValue("🗑").performClick()
        confirm()
        main.waitForState("Ana", null)
        // Deleting a linked-then-unlinked employee brings the quota back to 0.
        assertEquals("Vinculados: 0 de 3", main.text(R.id.txtQuota))
    }
}
