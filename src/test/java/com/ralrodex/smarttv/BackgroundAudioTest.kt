/*
 * Checks the screen-off hand-off of audio. On screen off the activity asks the page for its
 * playing snapshot, pauses the web player and fetches the track natively with the page's cookie
 * and referer. On screen on it resumes the web player at the saved time. Each test sends the
 * broadcasts and answers the snapshot script itself.
 */
package com.ralrodex.smarttv

import android.content.Intent
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundAudioTest {

    private val server = LocalServer().apply { route("/track.mp3", 200, ByteArray(4096)) }
    /**
     * JUnit builds a new instance for each test, so every test gets its own server and a freshly
     * launched activity.
     */
    private val activity = launchMain().get()
    private val web = shadowOf(activity.webView)

    @After
    fun stopServer() = server.close()

    // 화면 꺼짐 방송을 보내고, 페이지가 하듯 스냅샷 스크립트에 답한다
    private fun screenOffAnswering(snapshot: String?) {
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(web.lastEvaluatedJavascript.contains("__lastPlayingSnapshot"))
        // Script results arrive JSON-encoded, so the snapshot is passed as a quoted JSON string
        // and a missing snapshot as the literal null.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(snapshot?.let(JSONObject::quote) ?: "null")
    }

    private fun screenOn() {
        activity.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        activity.onWindowFocusChanged(true)
        idle()
    }

    @Test
    fun screenOffHandsPlaybackToTheNativePlayerAndScreenOnHandsItBack() {
        val url = server.url("/track.mp3")
        CookieManager.getInstance().setCookie(url, "sid=abc")

        screenOffAnswering("""{"url":"$url","playing":true,"time":12.5}""")
        assertTrue(web.lastEvaluatedJavascript.contains("player.pause()"))
        waitFor { server.requests.isNotEmpty() }
        val headers = server.requests.first().second
        assertEquals("sid=abc", headers.getFirst("Cookie"))
        assertEquals("http://tv.example/?ver=new&version=4", headers.getFirst("Referer"))

        screenOn()
        assertTrue(web.lastEvaluatedJavascript.contains("player.seek(12.5); player.play();"))
    }

    @Test
    fun nothingPlayingStartsNothing() {
        // Neither a null answer nor a not-playing snapshot starts anything, so no pause or play
        // script follows and the last evaluated script stays the snapshot query.
        for (snapshot in listOf(null, """{"url":null,"playing":false,"time":0}""")) {
            screenOffAnswering(snapshot)
            assertTrue(web.lastEvaluatedJavascript.contains("__lastPlayingSnapshot"))
            screenOn()
            assertTrue(web.lastEvaluatedJavascript.contains("__lastPlayingSnapshot"))
        }
        // 재생 중이었지만 주소가 없으면 네이티브 재생 없이 웹 플레이어만 다시 재생시킨다
        screenOffAnswering("""{"url":"null","playing":true,"time":3}""")
        assertTrue(web.lastEvaluatedJavascript.contains("__lastPlayingSnapshot"))
        screenOn()
        assertTrue(web.lastEvaluatedJavascript.contains("!player.isPlaying()) { player.play(); }"))
        // The pause gives any stray native request time to reach the server before the test
        // asserts that none arrived.
        Thread.sleep(300)
        assertTrue(server.requests.isEmpty())
    }
}
