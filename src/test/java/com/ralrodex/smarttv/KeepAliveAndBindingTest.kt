/*
 * Checks two things. Launching the main screen starts the keep-alive service, and destroying the
 * screen stops that service, which then leaves the foreground. The generated view bindings for
 * both layouts match every view id, and they fail with the id named when a required view is
 * absent.
 */
package com.ralrodex.smarttv

import android.app.Notification
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.ralrodex.smarttv.databinding.ActivityMainBinding
import com.ralrodex.smarttv.databinding.ActivitySplashBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeepAliveAndBindingTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun keepAliveServiceRunsInTheForegroundWhileTheMainScreenLives() {
        val main = launchMain()
        val started = shadowOf(app).nextStartedService
        assertEquals(PlaybackKeepAliveService::class.java.name, started.component?.className)

        // Robolectric only records the start request, so the test builds the service from that
        // intent and delivers one start command to run onStartCommand.
        val service = Robolectric.buildService(PlaybackKeepAliveService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        // FLAG_ONGOING_EVENT is the flag that setOngoing(true) sets.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_notification, notification.smallIcon.resId)

        // Destroying the main screen must issue the stop; the service's own onDestroy then removes
        // the foreground notification.
        main.pause().stop().destroy()
        assertEquals(PlaybackKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }

    @Test
    fun bindingsBindEveryViewOfTheRealLayouts() {
        // Inflating with the app theme lets the theme attributes in the layouts resolve.
        val inflater = LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_SmartTV))
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(
            listOf(R.id.fullscreen_container, R.id.progressBar, R.id.webview),
            listOf(main.fullscreenContainer, main.progressBar, main.webview).map(View::getId),
        )
        val splash = ActivitySplashBinding.inflate(inflater)
        // The splash layout's root carries the splashRoot id, so the binding exposes it under both
        // names.
        assertSame(splash.root, splash.splashRoot)
        assertEquals(
            listOf(R.id.accentLine, R.id.appNameText, R.id.flashSweep, R.id.glowView, R.id.logoContainer, R.id.logoImage,
                R.id.particleField, R.id.pulseRing1, R.id.pulseRing2, R.id.revealOverlay, R.id.shineView),
            with(splash) {
                listOf(accentLine, appNameText, flashSweep, glowView, logoContainer, logoImage,
                    particleField, pulseRing1, pulseRing2, revealOverlay, shineView).map(View::getId)
            },
        )
        assertEquals(app.getString(R.string.app_name), splash.appNameText.text.toString())

        // Binding an empty layout throws, and the message names fullscreen_container as the view
        // it failed to find.
        val missing = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(FrameLayout(app)) }
        assertEquals("Missing required view with ID: com.ralrodex.smarttv:id/fullscreen_container", missing.message)
    }
}
