/*
 * Shows the site in a web view that keeps its pages, and so its history. It first loads its
 * activity's link, so that a cold start's link is not dropped, and else the start address.
 */
package com.wellano.net.ui.webview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.wellano.net.R

class WebViewFragment : Fragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val webView = inflater.inflate(R.layout.fragment_webview, container, false) as WebView
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        val intent = activity?.intent
        webView.loadUrl(
            intent?.getStringExtra("target_url")
                ?: intent?.getStringExtra("url")
                ?: getString(R.string.start_url)
        )
        return webView
    }

    fun navigateFromNotification(targetUrl: String, notificationId: String?) {
        (view as? WebView)?.loadUrl(targetUrl)
    }
}
