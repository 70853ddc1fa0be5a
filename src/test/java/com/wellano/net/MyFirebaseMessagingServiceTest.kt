/*
 * Feeds RemoteMessage bundles straight to onMessageReceived and onNewToken under Robolectric, then
 * reads the shadow notification manager, shared preferences and sent broadcasts to check what
 * happened. Posted notifications are looked up by a number derived from the message's
 * notification_id, the id the tests expect the service to post under. The tests cover title and
 * text fallbacks, a notification payload winning over data fields, and repeats, blank messages and
 * disabled notifications posting nothing. They also cover a tapped notification leading
 * MainActivity to its link, and a new token being saved and broadcast. JUnit makes a new instance
 * for each test, so each test gets its own service and shadow.
 */
package com.wellano.net

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun message(vararg values: Pair<String, String>) =
        RemoteMessage(Bundle().apply { values.forEach { putString(it.first, it.second) } })

    /**
     * Masking with 0x7fffffff clears the sign bit, so the id is not negative: a hashCode of -5
     * (0xFFFFFFFB) becomes 0x7FFFFFFB, which is 2147483643.
     */
    private fun posted(id: String) = notifications.getNotification(id.hashCode() and 0x7fffffff)

    private fun title(id: String) = posted(id).extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun pushPostsNotificationThatOpensTheLink() {
        service.onMessageReceived(message("title" to "Tagihan", "body" to "Bayar",
            "target_url" to "https://wellano.net/bill", "notification_id" to "push-1"))

        val notification = posted("push-1")
        assertEquals(MyFirebaseMessagingService.CHANNEL_ID, notification.channelId)
        assertEquals("Tagihan", title("push-1"))
        assertEquals("Bayar", posted("push-1").extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // The saved intent is what the notification's PendingIntent would start, so building the
        // activity from it checks the link from push to loaded page.
        val intent = shadowOf(notification.contentIntent).savedIntent
        assertEquals("push-1", intent.getStringExtra("notification_id"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("https://wellano.net/bill",
            shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun payloadWinsOverDataAndTheFallbacksApply() {
        // In a Firebase message bundle, gcm.n.e set to 1 marks a notification payload, so
        // gcm.n.title is the payload title set against the plain data title.
        service.onMessageReceived(message("gcm.n.e" to "1", "gcm.n.title" to "Payload title", 
            "title" to "Data title", "notification_id" to "payload-1"))
        // There is no title here, only message and url. The expected fallbacks are the app name as
        // title, message as text and url as target_url.
        service.onMessageReceived(message("message" to "Only message",
            "url" to "https://wellano.net/url", "notification_id" to "fallback-1"))

        assertEquals("Payload title", title("payload-1"))
        assertEquals(app.getString(R.string.app_name), title("fallback-1"))
        assertEquals("Only message", posted("fallback-1").extras.getString(Notification.EXTRA_TEXT))
        assertEquals("https://wellano.net/url",
            shadowOf(posted("fallback-1").contentIntent).savedIntent.getStringExtra("target_url"))
    }

    @Test
    fun repeatsBlankMessagesAndDisabledNotificationsPostNothing() {
        service.onMessageReceived(message("title" to "First", "notification_id" to "repeat-1"))
        service.onMessageReceived(message("title" to "Second", "notification_id" to "repeat-1"))
        // The same notification_id came twice and the first title is still shown, so the repeat
        // was dropped rather than replacing it.
        assertEquals("First", title("repeat-1"))

        service.onMessageReceived(message("title" to " ", "body" to "", "notification_id" to "blank-1"))
        // The count is still one: a title of only whitespace with an empty body posts nothing.
        assertEquals(1, notifications.size())

        // With notifications switched off in the shadow, the count below stays at one, so the
        // message is not posted.
        notifications.setNotificationsEnabled(false)
        service.onMessageReceived(message("title" to "Off", "notification_id" to "disabled-1"))
        assertEquals(1, notifications.size())
    }

    @Test
    fun newTokenIsSavedAndBroadcastToThePackage() {
        service.onNewToken("token-1")

        val prefs = app.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString(MyFirebaseMessagingService.KEY_LAST_TOKEN, null))
        // Only checks that the stored time is positive, since its exact value depends on the
        // clock.
        assertTrue(prefs.getLong(MyFirebaseMessagingService.KEY_TOKEN_UPDATED_AT, 0) > 0)
        val broadcast = shadowOf(app).broadcastIntents.last()
        assertEquals(MyFirebaseMessagingService.ACTION_TOKEN_REFRESHED, broadcast.action)
        // Setting the package limits the broadcast to this app's own receivers.
        assertEquals(app.packageName, broadcast.`package`)
        assertEquals("token-1", broadcast.getStringExtra("token"))
    }
}
