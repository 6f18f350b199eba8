package pe.evvevo.app

import java.net.HttpURLConnection
import java.net.URL

/**
 * Llamadas JSON por HTTPS al servidor. Devuelven el código de estado y, donde se pide, el cuerpo,
 * también el de una respuesta de error. Si no se puede conectar, lanza la excepción.
 */
object Net {

    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 20_000

    fun postJson(url: String, body: String, token: String?): Int =
        request("POST", url, body, token).first

    fun postJsonBody(url: String, body: String, token: String? = null): Pair<Int, String> =
        request("POST", url, body, token)

    fun getJsonBody(url: String, token: String?): Pair<Int, String> =
        request("GET", url, null, token)

    private fun request(method: String, url: String, body: String?, token: String?): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Error statuses carry their body on the error stream.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            return code to text
        } finally {
            conn.disconnect()
        }
    }
}
