/*
 * Builds the ask screen: it pads the root for window insets, resizes for the keyboard, wires the
 * send, close and three suggestion views to click handlers, and hands a LoadListTask to a
 * single worker thread. The companion's fetchRecentRunTitles does the blocking HTTP request for
 * recent run titles. onDestroy calls shutdownNow on the worker, which drops queued tasks and
 * interrupts a running one.
 */
package com.albenia.agent

import app.agent.util.AgentHosts
import app.agent.util.AskClickHandler
import app.agent.util.AskClickListener
import app.agent.util.InsetsPaddingListener
import app.agent.util.LoadListTask

import androidx.core.view.ViewCompat

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/** Lets the user type a prompt or tap a suggestion, and shows the titles of
 * recent runs. */
class AskActivity : Activity() {

    /**
     * A single thread, so tasks queued here run one at a time and off the main thread.
     */
    val worker: ExecutorService = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask)

        val root = findViewById<View>(R.id.ask_root)
        ViewCompat.setOnApplyWindowInsetsListener(root, InsetsPaddingListener())
        // Asks for an inset pass now, so the listener pads the root without waiting for the insets
        // to change.
        ViewCompat.requestApplyInsets(root)
        // Resize for the keyboard and show it when the screen opens.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        val input = findViewById<EditText>(R.id.ask_text)

        findViewById<ImageButton>(R.id.ask_send).setOnClickListener(AskClickListener(this, input))
        findViewById<ImageButton>(R.id.ask_close).setOnClickListener(AskClickHandler(this))

        // Each suggestion gets a listener bound to the input field, unlike close, which gets none.
        listOf(R.id.ask_one, R.id.ask_two, R.id.ask_three).forEach { id ->
            findViewById<TextView>(id).setOnClickListener(AskClickHandler(this, input))
        }

        input.requestFocus()

        // Fetch recent runs off the main thread.
        worker.execute(
            LoadListTask(
                this,
                findViewById(R.id.ask_recent),
                findViewById(R.id.ask_recent_box),
                input))
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    companion object {

        /** Returns up to three distinct, non-blank titles of the most recent
         * runs, or an empty list if the server does not answer with 200 or
         * sends no run list. */
        @JvmStatic
        fun fetchRecentRunTitles(): List<String> {
            // The limit of three matches the cap on returned titles.
            val url = AgentHosts.agentBase + "/api/runs/recent?limit=3"
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            try {
                // Sends any cookies the WebView cookie store holds for this URL; a null cookie
                // string adds no header.
                CookieManager.getInstance().getCookie(url)?.let {
                    connection.setRequestProperty("Cookie", it)
                }
                // Any non-200 code, for example 404, returns an empty list, and the finally block
                // still disconnects.
                if (connection.responseCode != 200) return emptyList()
                // A body that is not valid JSON makes the JSONArray or JSONObject constructor
                // throw, so the caller gets an exception and not an empty list.
                val body = connection.inputStream.bufferedReader().use { it.readText() }.trim()
                // The body is either a bare array or an object holding "runs".
                val runs = (if (body.startsWith("[")) JSONArray(body) else null)
                    ?: JSONObject(body).optJSONArray("runs")
                    ?: return emptyList()
                // Keeps first-seen order and drops repeats, so the titles A, A, B, C give [A, B,
                // C].
                val titles = LinkedHashSet<String>()
                for (i in 0 until runs.length()) {
                    // Entries that are not objects or have no title become "" and are skipped.
                    val title = (runs.optJSONObject(i)?.optString("title") ?: "").trim()
                    if (title.isNotEmpty()) titles.add(title)
                    // Stops after the third distinct title, even when the array holds more.
                    if (titles.size >= 3) break
                }
                return titles.toList()
            } finally {
                connection.disconnect()
            }
        }
    }
}
