/*
 * Sends an unlinked device to onboarding; otherwise hosts the Home, Employees and Settings
 * fragments in one container switched by the bottom navigation. Each tab selection creates a new
 * fragment that replaces the current one. The two public methods open a new Settings fragment with
 * a boolean argument flag set.
 */
package pe.evvevo.app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Pantalla principal con navegación inferior: Inicio, Empleados y Ajustes.
 * Si aún no está vinculado envía al onboarding.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The check runs before setContentView, so an unlinked device finishes without building
        // the layout.
        if (!Store.isLinked(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        supportActionBar?.hide()
        setContentView(R.layout.activity_main)

        val nav = findViewById<BottomNavigationView>(R.id.bottomNav)
        nav.setOnItemSelectedListener {
            show(
                when (it.itemId) {
                    R.id.nav_employees -> EmployeesFragment()
                    R.id.nav_settings -> SettingsFragment()
                    else -> HomeFragment()
                }
            )
            true
        }
        // Home is shown only on first creation; after recreation the fragment manager restores the
        // previous fragment itself.
        if (savedInstanceState == null) {
            show(HomeFragment())
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.host, fragment).commit()
    }

    /** Navega a Ajustes con la marca "verificar_whatsapp". */
    fun abrirVerificacionWhatsApp() = abrirAjustesCon("verificar_whatsapp")

    /** Navega a Ajustes con la marca "pedir_permiso". */
    fun abrirPermisoNotificaciones() = abrirAjustesCon("pedir_permiso")

    private fun abrirAjustesCon(flag: String) {
        val settings = SettingsFragment().apply {
            arguments = Bundle().apply { putBoolean(flag, true) }
        }
        // Checks the Settings tab so the bar matches the fragment being shown.
        findViewById<BottomNavigationView>(R.id.bottomNav).menu.findItem(R.id.nav_settings)?.isChecked = true
        show(settings)
    }
}
