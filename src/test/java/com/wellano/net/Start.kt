/*
 * The start example, with Robolectric as Android: hands -Dpush or -Dtoken to the service, then
 * launches MainActivity by the notification posted, or with -Durl as target_url.
 */
package com.wellano.net

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs as a JUnit test but asserts nothing. It only acts on the url, push and token system
 * properties it is given and prints what came of them.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        var intent = Intent(app, MainActivity::class.java)
        // Put in as target_url, which the tests show wins over url.
        System.getProperty("url")?.let { intent.putExtra("target_url", it) }
        System.getProperty("push")?.let { push ->
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                // Splits only at whitespace that is followed by a word and =, so values may hold
                // spaces. For example, title=Hi there body=Pay now gives title "Hi there" and body
                // "Pay now", each pair split at its first =.
                push.split(Regex("\\s+(?=\\w+=)")).forEach { putString(it.substringBefore('='), it.substringAfter('=')) }
            }))
            // When several notifications are listed, each one overwrites intent, so the last one
            // listed is the one launched.
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                intent = shadowOf(it.contentIntent).savedIntent
                println("notification: title=" + it.extras.getString(Notification.EXTRA_TITLE) +
                    ", text=" + it.extras.getString(Notification.EXTRA_TEXT) +
                    ", extras=" + intent.extras?.let { e -> e.keySet().associateWith(e::getString) })
            }
        }
        System.getProperty("token")?.let {
            service.onNewToken(it)
            // Mode 0 is MODE_PRIVATE.
            println("saved: " + app.getSharedPreferences(MyFirebaseMessagingService.PREFS_NAME, 0).all)
        }
        // Without a posted notification this is the plain intent, holding at most the target_url
        // from url.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println("loaded: " + shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
