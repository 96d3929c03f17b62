/*
 * Walks the app's launch chain under Robolectric, printing each activity it starts and, at the
 * end, the URL the last activity's WebView loaded.
 */
package com.ralrodex.smarttv

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app in its host here, Robolectric, as Android's launcher does: the MAIN/LAUNCHER
 * activity of AndroidManifest.xml, then each activity it opens. Not part of the default test run
 * (its name does not end in Test); README.md gives its command.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        // The loop ends when an activity starts nothing or hands off to another package, so only
        // this app's activities are built.
        while (intent?.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent!!.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            println("started: ${type.simpleName}")
            // Two seconds of simulated main-looper time let delayed hand-offs, such as the splash
            // screen's, fire before the next started intent is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            intent = shadowOf(activity).nextStartedActivity
        }
        // findViewById returns null when the last activity has no webview, and then nothing is
        // printed.
        val webView = activity?.findViewById<WebView>(R.id.webview)
        if (webView != null) println("loaded: ${shadowOf(webView).lastLoadedUrl}")
    }
}
