/*
 * Handles app self-updates: it throttles manifest checks, downloads and hash-checks the APK,
 * installs it through a PackageInstaller session, and shows the bundled changelog. Network work
 * goes to one single-thread executor, so checks and downloads run one at a time in the order they
 * were submitted. The download and install steps are separate methods that callers run in
 * sequence.
 */
package app.agent.util

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import com.albenia.agent.R
import com.albenia.agent.UpdateReceiver
import bridge.Bridge
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object UpdateManager {
    const val TAG = "VelmoraUpdate"
    const val UPDATE_URL = "https://updates.example/download/android.json"
    /**
     * With a single thread, a check and a download never overlap, and queued tasks run in
     * submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField
    var pendingUpdate: JSONObject? = null

    @JvmStatic
    fun checkForUpdates(activity: Activity, manual: Boolean) {
        val prefs = activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Automatic checks are skipped if less than 24 hours (86,400,000 ms) have passed since the
        // last recorded check, while manual checks always go ahead. A missing timestamp defaults
        // to 0, so the first check always runs.
        if (!manual && now - prefs.getLong("checked_at", 0L) < 24L * 60L * 60L * 1000L) {
            return
        }
        // The time is saved before the network call, so a failed check still counts toward the
        // 24-hour window.
        prefs.edit().putLong("checked_at", now).apply()

        executor.execute(UpdateChecker(activity, manual))
    }

    @JvmStatic
    fun startUpdateDownload(activity: Activity, info: JSONObject) {
        val version = info.optString("version")
        val fileName = info.optString("file")
        // Lowercased to match computeSha256, which emits lowercase hex.
        val sha256 = info.optString("sha256").lowercase(Locale.ROOT)
        // A non-cancelable dialog that starts at 0% is passed to the download task.
        val progressDialog = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, version))
            .setMessage(activity.getString(R.string.update_downloading, 0))
            .setCancelable(false)
            .show()

        executor.execute(
            UpdateDownloadTask(activity, fileName, sha256, progressDialog, info, 1)
        )
    }

    /**
     * Streams the response to out in 64 KiB chunks and calls onProgress only when the whole-number
     * percent changes. Non-200 responses and bodies over 200 MiB throw IllegalStateException, and
     * the connection is disconnected in every case.
     */
    @JvmStatic
    inline fun downloadFile(urlString: String, out: File, onProgress: (Int) -> Unit) {
        val conn = URL(urlString).openConnection() as HttpURLConnection
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        try {
            if (conn.responseCode != 200) throw IllegalStateException("HTTP ${conn.responseCode}")
            val total = conn.contentLengthLong
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    var read: Int
                    var downloaded = 0L
                    // Starting at -1 makes the first chunk always report, even at 0%.
                    var lastPercent = -1
                    while (input.read(buf).also { read = it } >= 0) {
                        output.write(buf, 0, read)
                        downloaded += read
                        // The size check runs after each write, so the file can grow by up to one
                        // buffer past the limit before the throw.
                        if (downloaded > 200L * 1024 * 1024) throw IllegalStateException("too big")
                        // For example, a total of 1,000,000 bytes with 250,000 downloaded gives
                        // 25. Without a Content-Length (total -1), progress stays at 0.
                        val percent = if (total > 0) (downloaded * 100 / total).toInt() else 0
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    @JvmStatic
    fun openDownloadPage(activity: Activity, info: JSONObject) {
        val fileName = info.optString("file")
        // Only paths under /download/ that end in .apk are opened; anything else returns silently.
        if (!fileName.startsWith("/download/") || !fileName.endsWith(".apk")) return
        Bridge.openUri(activity, Uri.parse("https://updates.example$fileName"))
    }

    /**
     * Writes the APK into a full-install session for this package and commits it. The install
     * result arrives as a broadcast to UpdateReceiver.
     */
    @JvmStatic
    fun installApk(context: Context, apkFile: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apkFile.length())
        }
        val sessionId = installer.createSession(params)
        val session = installer.openSession(sessionId)
        session.use { s ->
            s.openWrite("base.apk", 0, apkFile.length()).use { out ->
                apkFile.inputStream().use { input -> input.copyTo(out) }
                // fsync flushes the written bytes to the session before the stream closes and
                // commit runs.
                s.fsync(out)
            }
            val callback = Intent(context, UpdateReceiver::class.java).setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The sessionId is used as the request code, so each session gets its own
            // PendingIntent.
            s.commit(PendingIntent.getBroadcast(context, sessionId, callback, flags).intentSender)
        }
    }

    @JvmStatic
    fun computeSha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var read: Int
            while (input.read(buf).also { read = it } >= 0) digest.update(buf, 0, read)
        }
        // Each byte becomes two lowercase hex digits, which gives a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    @JvmStatic
    fun showChangelog(activity: Activity, fromVersionCode: Int) {
        // A missing asset or a malformed entry yields an empty list, and then the method returns
        // without showing a dialog.
        val changelog = try {
            val json = activity.assets.open("changelog.json").bufferedReader().use { it.readText() }
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                ReleaseInfo(
                    obj.getString("version"),
                    obj.getInt("code"),
                    parseStringList(obj.optJSONArray("en")),
                    parseStringList(obj.optJSONArray("id"))
                )
            }
        } catch (_: Exception) {
            emptyList()
        }

        // Keeps releases newer than fromVersionCode, up to code 15. For example, a fromVersionCode
        // of 12 shows codes 13 through 15.
        val newReleases = changelog.filter { it.code > fromVersionCode && it.code <= 15 }
        if (newReleases.isEmpty()) return

        // Both "in" and "id" are checked because Java locales may report Indonesian as either
        // code.
        val isIndonesian = java.util.Locale.getDefault().language == "in" ||
                java.util.Locale.getDefault().language == "id"
        // Releases appear in changelog file order and are separated by blank lines, with each note
        // prefixed by a dash.
        val message = newReleases.joinToString("\n\n") { rel ->
            val lines = (if (isIndonesian) rel.id else rel.en) as List<*>
            lines.joinToString("\n") { "- $it" }
        }
        AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.whats_new_title, "0.1.14"))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    @JvmStatic
    fun parseStringList(arr: JSONArray?): List<String> {
        // A language key missing from the entry gives a null array here, which becomes an empty
        // list.
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { arr.getString(it) }
    }
}
