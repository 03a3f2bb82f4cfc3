/*
 * Fetches the update manifest on a background thread and always hands the result to the UI thread,
 * with null standing for any failure.
 */
package app.agent.util

import android.app.Activity
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class UpdateChecker(private val activity: Activity, private val manual: Boolean) : Runnable {
    override fun run() {
        var json: JSONObject? = null
        try {
            val conn = URL(UpdateManager.UPDATE_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Cache-Control", "no-cache")
            try {
                // Only a 200 response is parsed; other statuses, network errors and malformed JSON
                // all leave json null.
                if (conn.responseCode == 200) {
                    json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                }
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
        }
        activity.runOnUiThread(UpdateCheckResult(activity, json, manual))
    }
}
