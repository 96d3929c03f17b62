package com.ralrodex.smarttv

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// MainActivity as Android starts it; permissions granted beforehand unless told otherwise
fun launchMain(grantPermissions: Boolean = true): ActivityController<MainActivity> {
    if (grantPermissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

val MainActivity.webView: WebView get() = findViewById(R.id.webview)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

// A navigation request as the WebView engine hands it to shouldOverrideUrlLoading
fun request(url: String): WebResourceRequest = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
