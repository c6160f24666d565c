/*
 * Posts high-priority notifications that reopen MainActivity when tapped, and plays the default
 * notification sound. show calls ensureChannel first, so on Android O and later the channel exists
 * before anything is posted to it; older versions skip channels. Each notification takes a fresh
 * id from a counter in the object, so a new one is added alongside earlier ones instead of
 * replacing them.
 */
package com.elrirex.mes.ui.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.elrirex.mes.MainActivity
import com.elrirex.mes.R

object NotificationHelper {
    private const val CHANNEL_ID = "elrirex_mes_notify"
    private const val CHANNEL_NAME = "示例MES通知"
    /**
     * Incremented before use, so the first id posted is 1001; it lives only in memory and starts
     * again at 1000 in a new process.
     */
    private var lastNotifId = 1000

    fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "派工通知与信息通知"
                    enableVibration(true)
                }
                mgr.createNotificationChannel(channel)
            }
        }
    }

    fun show(context: Context, title: String, content: String) {
        ensureChannel(context)

        val intent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP brings an existing MainActivity forward rather than stacking a new one,
            // and NEW_TASK lets the launch start from a non-activity context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pi = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(content.ifBlank { "您有一条新通知" })
            .setStyle(NotificationCompat.BigTextStyle().bigText(content.ifBlank { "您有一条新通知" }))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .build()

        val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.notify(++lastNotifId, notification)
    }

    /** 播放消息提示音 */
    fun playMessageSound(context: Context) {
        // Any failure while playing the sound is swallowed, so callers never see it.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
        } catch (_: Exception) { }
    }
}
