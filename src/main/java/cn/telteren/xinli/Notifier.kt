/*
 * Both functions take any Context and keep no state. createChannels registers the low-importance
 * monitor channel. canNotify combines the user's notification switch with the runtime grant, which
 * is checked only on API 33 and up.
 */
package cn.telteren.xinli

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * 通知：能否发通知，以及下载进度等状态通知所用的 "monitor" 渠道。
 */
object Notifier {

    private const val CHANNEL_MONITOR = "monitor"

    /** 应用启动时建好渠道（Android 8+ 没有渠道的通知不会显示）。 */
    fun createChannels(ctx: Context) {
        val channel = NotificationChannel(
            CHANNEL_MONITOR, ctx.getString(R.string.channel_monitor), NotificationManager.IMPORTANCE_LOW
        ).apply { description = ctx.getString(R.string.channel_monitor_desc) }
        // If getSystemService gives null, no channel is made and nothing is reported; making an
        // existing channel id again only updates its name and description.
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    /** 通知未被关闭，且 Android 13+ 已授予 POST_NOTIFICATIONS。 */
    fun canNotify(ctx: Context): Boolean =
        NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED)
}
