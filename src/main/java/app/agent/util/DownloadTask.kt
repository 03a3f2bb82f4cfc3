/*
 * Downloads a URL on a worker thread, follows up to six redirects by hand, and saves the body to
 * Downloads under a resolved file name. WebView cookies are sent only to hosts that
 * AgentHosts.isAgentOrSso accepts. Toasts report the start and any failure.
 */
package app.agent.util

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import com.albenia.agent.R
import java.net.HttpURLConnection
import java.net.URL

class DownloadTask(
    private val context: Context,
    private val url: String,
    private val userAgent: String?,
    private val defaultFileName: String?,
    private val fallbackMimeType: String?,
    private val suggestedFileName: String?
) : Runnable {
    override fun run() {
        val appContext = context
        var connection: HttpURLConnection? = null
        try {
            var currentUrl = url
            var redirects = 0
            var resConn: HttpURLConnection? = null

            while (redirects < 6) {
                val c = URL(currentUrl).openConnection() as HttpURLConnection
                // Redirects are handled manually so each hop's host is checked again before
                // cookies are attached.
                c.instanceFollowRedirects = false
                c.connectTimeout = 20000
                c.readTimeout = 60000
                if (AgentHosts.isAgentOrSso(Uri.parse(currentUrl))) {
                    CookieManager.getInstance().getCookie(currentUrl)?.let { c.setRequestProperty("Cookie", it) }
                }
                userAgent?.let { c.setRequestProperty("User-Agent", it) }

                val code = c.responseCode
                if (code in 300..399) {
                    val loc = c.getHeaderField("Location")
                    c.disconnect()
                    if (loc != null) {
                        // Location may be relative, so it is resolved against the current URL.
                        currentUrl = URL(URL(currentUrl), loc).toString()
                        redirects++
                        continue
                    }
                    // A 3xx response without Location ends the loop with resConn still null.
                    break
                }
                resConn = c
                break
            }

            // resConn is null after six redirects or after a 3xx response without Location, and
            // both cases land in the failure toast.
            val conn = resConn ?: throw IllegalStateException("too many redirects")
            connection = conn

            if (conn.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }

            val contentType = conn.contentType ?: fallbackMimeType ?: "application/octet-stream"
            // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html".
            val mimeType = contentType.substringBefore(';').trim()
            val contentDisposition = conn.getHeaderField("Content-Disposition") ?: defaultFileName
            val fileName = DownloadUtils.resolveFileName(
                suggestedFileName,
                contentDisposition,
                currentUrl,
                mimeType
            )

            // Show Download Started Toast
            DownloadUtils.showToast(appContext, appContext.getString(R.string.download_started, fileName))

            // Download and save
            conn.inputStream.use { input ->
                DownloadUtils.saveToDownloads(appContext, fileName, mimeType, input)
            }

            conn.disconnect()
        } catch (e: Exception) {
            // The failure toast uses the suggested name first, then the last path segment of the
            // original URL, then "file".
            val failName = suggestedFileName ?: Uri.parse(url).lastPathSegment ?: "file"
            DownloadUtils.showToast(appContext, appContext.getString(R.string.download_failed, failName))
            connection?.disconnect()
        }
    }
}
