/*
 * Checks a remote JSON manifest for a higher version code and, unless a listed app store installed
 * the app, offers to download the new APK and open it in the system installer. check fetches the
 * manifest on a background thread and posts showUpdateDialog to the main looper. The dialog's
 * button calls startDownload, which streams the file on another thread, shows progress
 * notifications under id 1003, and then posts installApk back to the main thread. A missing
 * download directory, a non-200 response or an exception makes startDownload hand the URL to
 * DownloadManager instead. When install permission is missing, installApk stores the file with
 * MainActivity.setPendingInstallFile.
 */
package cn.telteren.xinli

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * 应用内更新（自更新）：检查网站上的 update-xinli.json，命中新版本则应用内下载 APK 并触发
 * 系统安装界面。
 *
 * 触发时机：仅"非应用商店安装"才检查（商店安装由商店自己负责更新）。检查在后台线程做，
 * 不阻塞 UI。
 */
object UpdateChecker {

    private const val UPDATE_URL = "https://updates.example/update-xinli.json"
    /**
     * A fixed name, so each in-app download overwrites the previous file in the same directory.
     */
    private const val APK_NAME = "xinli-update.apk"

    // 常见应用商店的安装来源包名 —— 命中这些视为"商店安装"，由商店自行更新。
    private val STORE_INSTALLERS = setOf(
        "com.android.vending",          // Google Play
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "com.heytap.market",
        "com.bbk.appstore",
        "com.vivo.appstore",
        "com.tencent.android.qqdownloader",
        "com.sec.android.app.samsungapps",
        "com.meizu.mstore"
    )

    /**
     * A store install returns at once without starting a thread; a failed check is ignored and
     * never shown to the user.
     */
    fun check(activity: MainActivity) {
        if (isStoreInstall(activity)) return   // 商店安装：不自更新
        Thread {
            try {
                val conn = (URL(UPDATE_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Cache-Control", "no-cache")
                }
                // A non-200 status ends the thread without a prompt.
                if (conn.responseCode != 200) return@Thread
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(text)
                // A missing versionCode reads as 0, which never exceeds an installed code of 0 or
                // more, so no dialog appears.
                val latestCode = json.optInt("versionCode", 0)
                // From API 33 the PackageInfoFlags overload is used; longVersionCode is narrowed
                // to Int before the comparison.
                val currentCode = if (Build.VERSION.SDK_INT >= 33) {
                    activity.packageManager.getPackageInfo(
                        activity.packageName, PackageManager.PackageInfoFlags.of(0)
                    ).longVersionCode.toInt()
                } else {
                    @Suppress("DEPRECATION")
                    activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode
                }
                val apkUrl = json.optString("url")
                // Example: a manifest with code 12 and an https URL, against an installed code 11,
                // posts the dialog. An equal code or an http URL does nothing. The dialog is
                // posted to the main looper because UI work cannot run on this thread.
                if (latestCode > currentCode && apkUrl.startsWith("https://")) {
                    Handler(Looper.getMainLooper()).post { showUpdateDialog(activity, json, apkUrl) }
                }
            } catch (_: Exception) { /* 静默：检查失败不打扰用户 */ }
        }.start()
    }

    /**
     * An installer of null, such as a sideloaded install, counts as not from a store, and so does
     * any exception, so the check goes ahead.
     */
    private fun isStoreInstall(ctx: Context): Boolean = try {
        @Suppress("DEPRECATION")
        val installer = ctx.packageManager.getInstallerPackageName(ctx.packageName)
        installer != null && STORE_INSTALLERS.contains(installer)
    } catch (_: Exception) { false }

    private fun showUpdateDialog(activity: MainActivity, json: JSONObject, apkUrl: String) {
        // The post runs later, and the activity may already be finishing or destroyed by then.
        if (activity.isFinishing || activity.isDestroyed) return
        val notes: JSONArray? = json.optJSONArray("notes")
        val sb = StringBuilder()
        sb.append("版本 ").append(json.optString("versionName")).append("  ")
            .append(json.optString("sizeText", "")).append('\n')
        if (notes != null) {
            for (i in 0 until notes.length()) sb.append("\n· ").append(notes.optString(i))
        }
        // With forceUpdate set, back and outside taps are disabled and there is no dismiss button,
        // so the update button is the only way out.
        val force = json.optBoolean("forceUpdate", false)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(json.optString("title", "发现新版本"))
            .setMessage(sb.toString())
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity, apkUrl) }
            .setCancelable(!force)
        if (!force) dialog.setNegativeButton("以后再说", null)
        try { dialog.show() } catch (_: Exception) {}
    }

    private fun startDownload(activity: MainActivity, apkUrl: String) {
        // Null when shared external storage is unavailable.
        val dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: run {
            // 没有应用私有目录：降级为系统下载
            fallbackSystemDownload(activity, apkUrl)
            return
        }
        if (!dir.exists()) dir.mkdirs()
        val target = File(dir, APK_NAME)
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15000
                    readTimeout = 30000
                }
                // return@Thread still runs the finally block, so the connection is disconnected.
                if (conn.responseCode != 200) { fallbackSystemDownload(activity, apkUrl); return@Thread }
                // An unknown length (-1) becomes 1. Then pct is clamped to 100 after the first
                // read, so only one 100% notice is shown. With a known 10,000,000 bytes, 500,000
                // downloaded gives 5.
                val total = conn.contentLengthLong.coerceAtLeast(1)
                conn.inputStream.use { input ->
                    FileOutputStream(target).use { out ->
                        val buf = ByteArray(65536)        // 64KB
                        var done = 0L
                        var lastPct = -1
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val pct = (done * 100 / total).toInt().coerceIn(0, 100)
                            // Notifies only on multiples of 5, each at most once. A large read can
                            // skip one, for example going from 4 straight to 6.
                            if (pct != lastPct && pct % 5 == 0) {
                                lastPct = pct
                                notifyProgress(activity, pct)
                            }
                        }
                    }
                }
                // The progress notification is cancelled before the installer opens, and
                // installApk needs the main thread because it may show a dialog.
                Handler(Looper.getMainLooper()).post {
                    try { NotificationManagerCompat.from(activity).cancel(1003) } catch (_: SecurityException) {}
                    installApk(activity, target)
                }
            } catch (_: Exception) {
                // 下载失败：删除残缺文件，降级为系统下载
                try { NotificationManagerCompat.from(activity).cancel(1003) } catch (_: SecurityException) {}
                // Deletes the partial file, so the fallback starts the download again from
                // scratch.
                try { if (target.exists()) target.delete() } catch (_: Exception) {}
                fallbackSystemDownload(activity, apkUrl)
            } finally {
                conn?.disconnect()
            }
        }.start()
    }

    /**
     * Uses the "monitor" channel and the same id 1003, so each call replaces the previous progress
     * notice.
     */
    private fun notifyProgress(ctx: Context, pct: Int) {
        if (!Notifier.canNotify(ctx)) return
        val n = NotificationCompat.Builder(ctx, "monitor")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("正在下载新版本")
            .setContentText("$pct%")
            .setOngoing(true).setSilent(true)
            .setProgress(100, pct, false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        try { NotificationManagerCompat.from(ctx).notify(1003, n) } catch (_: SecurityException) {}
    }

    /**
     * This copy goes to public Downloads and is not installed here; the completion notification
     * stays visible for the user to act on. Errors are swallowed.
     */
    private fun fallbackSystemDownload(ctx: Context, apkUrl: String) {
        try {
            val req = DownloadManager.Request(Uri.parse(apkUrl))
                .setTitle("心溯心理 更新")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "心溯心理-xinli-update.apk")
            val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(req)
        } catch (_: Exception) {}
    }

    /**
     * Public, so it can be called again with the file saved by setPendingInstallFile once the user
     * comes back from settings.
     */
    fun installApk(activity: MainActivity, file: File) {
        if (!file.exists()) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            if (activity.isFinishing || activity.isDestroyed) return
            // Saves the file before sending the user to settings, so installation can resume after
            // permission is granted.
            activity.setPendingInstallFile(file)
            AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请在系统设置中允许本应用安装更新，然后返回将自动继续。")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        activity.startActivity(
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}"))
                        )
                    } catch (_: Exception) {
                        activity.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
                    }
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }
        // The authority must match a FileProvider declared in the manifest whose paths cover the
        // download directory; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            activity, "${activity.packageName}.fileprovider", file
        )
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK starts the
            // installer in its own task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try { activity.startActivity(i) } catch (_: Exception) {}
    }
}
