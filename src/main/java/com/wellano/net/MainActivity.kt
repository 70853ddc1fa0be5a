/*
 * Hosts a navigation host whose first child fragment is expected to be a WebViewFragment, and
 * sends deep links and the back button to it. A launch intent with a "target_url" or "url" extra,
 * such as one built for a push notification, is passed to that fragment on creation and on each
 * new intent. A back press first steps back through the web view's history and only then falls
 * back to the default activity behaviour.
 */
package com.wellano.net

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.fragment.NavHostFragment
import com.wellano.net.databinding.ActivityMainBinding
import com.wellano.net.ui.webview.WebViewFragment

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The channel is created here so it exists before any notification arrives; creating it
        // again with the same id does not add a second channel.
        ensureDefaultNotificationChannel()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        forwardDeepLinkIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // onNewIntent does not replace the stored intent by itself, so setIntent keeps getIntent
        // in step with the newest one.
        setIntent(intent)
        forwardDeepLinkIntent(intent)
    }

    private fun ensureDefaultNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                MyFirebaseMessagingService.CHANNEL_ID,
                "Acmenet Push Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Notifikasi layanan, pembayaran, dan operasional Acmenet Billing"
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    private fun forwardDeepLinkIntent(incoming: Intent?) {
        // A "target_url" extra wins over "url"; when neither is present, nothing is forwarded.
        val targetUrl = incoming?.getStringExtra("target_url")
            ?: incoming?.getStringExtra("url")
            ?: return
        val notificationId = incoming?.getStringExtra("notification_id")

        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
        val webFragment = (navHost as? NavHostFragment)
            ?.childFragmentManager
            ?.fragments
            ?.firstOrNull() as? WebViewFragment

        // If the nav host has no child yet, or its first child is not a WebViewFragment, the link
        // is dropped without notice.
        if (webFragment != null) {
            webFragment.navigateFromNotification(targetUrl, notificationId)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
        val webFragment = (navHost as? NavHostFragment)
            ?.childFragmentManager
            ?.fragments
            ?.getOrNull(0)

        if (webFragment is WebViewFragment) {
            val webView = webFragment.view?.findViewById<WebView>(R.id.webview)
            // The back press is consumed only when the web view has history to go back to.
            if (webView?.canGoBack() == true) {
                webView.goBack()
                return
            }
        }
        super.onBackPressed()
    }
}
