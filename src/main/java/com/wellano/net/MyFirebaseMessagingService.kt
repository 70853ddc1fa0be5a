/*
 * Receives push messages, drops repeats by notification id, and posts the rest as high-priority
 * notifications that reopen MainActivity with the target URL as an extra. Duplicate detection uses
 * a bounded set kept in the companion object, so all service instances in the process share it,
 * and it starts empty after a process restart. A refreshed token is saved with a timestamp in
 * private preferences and announced by a broadcast limited to this package.
 */
package com.wellano.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Collections

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data
        // The data payload's "notification_id" takes precedence over the FCM message id; a null or
        // blank id skips the duplicate check entirely.
        val notificationId = data["notification_id"] ?: remoteMessage.messageId
        // add returns false when the id is already present, which marks a repeat delivery.
        if (!notificationId.isNullOrBlank() && !recentNotificationIds.add(notificationId)) {
            Log.d("FCM", "Duplicate notification skipped: $notificationId")
            return
        }

        // Fields from the notification payload win over data fields; the title falls back to the
        // app name, and the body falls back to "message" and then to an empty string.
        val title = remoteMessage.notification?.title
            ?: data["title"]
            ?: getString(R.string.app_name)
        val body = remoteMessage.notification?.body
            ?: data["body"]
            ?: data["message"]
            ?: ""
        val targetUrl = data["target_url"] ?: data["url"]

        if (title.isBlank() && body.isBlank()) return
        showNotification(title, body, targetUrl, notificationId)
    }

    override fun onNewToken(token: String) {
        Log.d("FCM", "FCM token refreshed (length=${token.length})")
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_TOKEN, token)
            .putLong(KEY_TOKEN_UPDATED_AT, System.currentTimeMillis())
            .apply()
        val broadcast = Intent(ACTION_TOKEN_REFRESHED).apply {
            setPackage(packageName)
            putExtra("token", token)
        }
        sendBroadcast(broadcast)
    }

    private fun showNotification(
        title: String,
        message: String,
        targetUrl: String?,
        notificationId: String?
    ) {
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        // Nothing is posted when the user has disabled notifications for the app.
        if (!notificationManagerCompat.areNotificationsEnabled()) return

        val launchIntent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity gets the intent through
            // onNewIntent instead of being recreated.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (!targetUrl.isNullOrBlank()) {
                putExtra("target_url", targetUrl)
            }
            if (!notificationId.isNullOrBlank()) {
                putExtra("notification_id", notificationId)
            }
        }
        // The same id gives the same code, so FLAG_UPDATE_CURRENT refreshes that PendingIntent's
        // extras and notify replaces the earlier notification. Masking with 0x7fffffff clears the
        // sign bit, so a hash of -5 becomes 2147483643. When there is no id, the truncated current
        // time is used instead.
        val requestCode = notificationId?.hashCode() ?: System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode and 0x7fffffff,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // The channel is also created here so that posting works even if MainActivity never ran in
        // this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Acmenet Push Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi tagihan, pembayaran, dan operasional Acmenet Billing"
            }
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        notificationManager.notify(requestCode and 0x7fffffff, builder.build())
    }

    companion object {
        const val CHANNEL_ID = "wellano_fcm_notifications"
        const val ACTION_TOKEN_REFRESHED = "com.wellano.net.ACTION_FCM_TOKEN_REFRESHED"
        const val PREFS_NAME = "mediatech_fcm_prefs"
        const val KEY_LAST_TOKEN = "last_fcm_token"
        const val KEY_TOKEN_UPDATED_AT = "token_updated_at"

        // Bounded LRU set of recently shown notification ids, used to skip duplicates
        private val recentNotificationIds = Collections.synchronizedSet(
            Collections.newSetFromMap(object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
                // The map is in access order, so once a 51st id is added the least recently used
                // one is evicted, which keeps at most 50 ids.
                override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 50
            })
        )
    }
}
