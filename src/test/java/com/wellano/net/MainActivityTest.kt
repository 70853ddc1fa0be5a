/*
 * Drives MainActivity under Robolectric and checks, through the web view's shadow, which address
 * it loads. Without a link it should load the start address, on a cold start the url extra, and on
 * a new intent target_url over url. It also checks the notification channel made at launch, and
 * that back walks the web history before it finishes the activity. Each test builds its own
 * activity from an intent made by link.
 */
package com.wellano.net

import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * With no pairs the intent carries no extras, which is the plain-launch case every test but
     * the link ones uses.
     */
    private fun link(vararg extras: Pair<String, String>) =
        Intent(app, MainActivity::class.java).apply { extras.forEach { putExtra(it.first, it.second) } }

    /**
     * Reads the last address handed to loadUrl on the view with id webview, not where a page may
     * have moved to since.
     */
    private fun loadedUrl(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl

    @Test
    fun launchCreatesChannelAndShowsStartPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, link()).setup().get()

        val channel = app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(MyFirebaseMessagingService.CHANNEL_ID)
        assertEquals("Acmenet Push Notifications", channel.name)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertEquals(app.getString(R.string.start_url), loadedUrl(activity))
    }

    @Test
    fun backStepsThroughHistoryThenFinishes() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, link()).setup()
        val webView = controller.get().findViewById<WebView>(R.id.webview)
        // Two pushed entries leave one page to go back to. So the first back press should call
        // goBack, and the second, with nothing further back, should finish the activity instead.
        shadowOf(webView).pushEntryToHistory(app.getString(R.string.start_url))
        shadowOf(webView).pushEntryToHistory("https://wellano.net/next")

        controller.get().onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(controller.get().isFinishing)

        controller.get().onBackPressed()
        // The count staying at one shows that the second press finished the activity rather than
        // going back again.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun linkOnNewIntentLoadsTargetUrlOverUrl() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, link()).setup()

        // Both extras are set at once so that the test shows which one wins.
        controller.newIntent(link("target_url" to "https://wellano.net/a", "url" to "https://wellano.net/b"))
        assertEquals("https://wellano.net/a", loadedUrl(controller.get()))
    }

    @Test
    fun linkOnColdStartLoadsUrl() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, link("url" to "https://wellano.net/cold"))
            .setup().get()

        assertEquals("https://wellano.net/cold", loadedUrl(activity))
    }
}
