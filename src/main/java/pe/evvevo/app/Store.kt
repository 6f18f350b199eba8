package pe.evvevo.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Vínculo del celular con el servidor del negocio: la URL base y el token del dispositivo,
 * guardados en las preferencias de la app.
 */
object Store {

    private const val PREFS = "evvevo"
    private const val KEY_BASE = "base_url"
    private const val KEY_TOKEN = "device_token"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveLink(ctx: Context, base: String, token: String) {
        prefs(ctx).edit().putString(KEY_BASE, base).putString(KEY_TOKEN, token).apply()
    }

    fun isLinked(ctx: Context): Boolean = token(ctx).isNotBlank()

    fun baseUrl(ctx: Context): String = prefs(ctx).getString(KEY_BASE, null) ?: ""

    fun token(ctx: Context): String = prefs(ctx).getString(KEY_TOKEN, null) ?: ""

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }
}
