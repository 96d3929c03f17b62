/*
 * Covers the main screen's WebView setup and its client callbacks, calling them directly as the
 * engine would. The tests cover URL routing by scheme, parameter and host, the file chooser,
 * microphone grants, fullscreen video, the order of back navigation and muting during phone calls.
 * Each test launches its own activity, and most read their results from Robolectric shadows of the
 * activity and the WebView.
 */
package com.ralrodex.smarttv

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.telephony.TelephonyManager
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun opensTheWebAppAndAsksMissingPermissions() {
        // Launching without granted permissions makes the activity request the missing ones, in
        // the order asserted below.
        val activity = launchMain(grantPermissions = false).get()
        val web = activity.webView
        assertEquals("http://tv.example/?ver=new&version=4", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertTrue(web.settings.supportMultipleWindows())
        assertTrue(web.settings.userAgentString.endsWith("SmartTVApp/1.0"))
        assertArrayEquals(
            arrayOf(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions,
        )

        val progressBar = activity.findViewById<View>(R.id.progressBar)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // When a page finishes, the progress bar is hidden and the page is queried for its playing
        // snapshot.
        shadowOf(web).webViewClient.onPageFinished(web, "http://tv.example/")
        assertEquals(View.GONE, progressBar.visibility)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__lastPlayingSnapshot"))
    }

    @Test
    fun grantedPermissionsAreNotAskedAgain() {
        val activity = launchMain().get()
        // launchMain grants permissions by default, so nothing is left to request.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun linksAreRoutedBySchemeParameterAndHost() {
        val activity = launchMain().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        // A false result means the WebView loads the URL itself. True means the client handled it,
        // usually by starting an activity.
        val route = { url: String -> client.shouldOverrideUrlLoading(web, request(url)) }
        val next = { shadowOf(activity).nextStartedActivity }

        assertFalse(route("http://tv.example/list?page=2"))
        assertNull(next())
        // A lookalike host that only contains an external store's domain stays in the WebView.
        assertFalse(route("https://notonestore.co.kr/x"))

        // tel: links open the dialer rather than placing a call.
        assertTrue(route("tel:0212345678"))
        next().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0212345678", it.dataString) }

        // target=BLANK links, payment and store hosts, and market links leave the app through
        // ACTION_VIEW with the URL unchanged.
        for (url in listOf(
            "http://tv.example/item?target=BLANK",
            "https://qr.kakaopay.com/pay",
            "https://m.onestore.co.kr/app",
            "market://details?id=com.example",
        )) {
            assertTrue(url, route(url))
            next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(url, it.dataString) }
        }

        assertTrue(route("link://shop.example/item/7;%EC%8B%A0%EC%83%81%ED%92%88"))
        next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertEquals("신상품\nhttp://shop.example/item/7", it.getStringExtra(Intent.EXTRA_TEXT))
            assertEquals("신상품", it.getStringExtra(Intent.EXTRA_SUBJECT))
        }
        // A link that already has a scheme is kept as it is, and without a semicolon there is no
        // subject.
        assertTrue(route("link://https://shop.example/a"))
        next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals("https://shop.example/a", it.getStringExtra(Intent.EXTRA_TEXT))
            assertFalse(it.hasExtra(Intent.EXTRA_SUBJECT))
        }
        // An empty link is consumed without starting anything.
        assertTrue(route("link://"))
        assertNull(next())

        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()))
        // The close link with stop=STOP kills the process and finishes the activity.
        assertTrue(route("myapp://close?stop=STOP"))
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        val activity = launchMain().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val results = mutableListOf<Array<Uri>?>()
        // The chooser is shown with null params, and each call's picked Uris are appended to
        // results.
        val choose = { chrome.onShowFileChooser(activity.webView, ValueCallback { results += it }, null) }
        // Results are delivered for the exact intent that the activity started for a result.
        val answer = { code: Int, data: Intent? ->
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, code, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")

        assertTrue(choose())
        answer(Activity.RESULT_OK, Intent().setData(one))
        assertTrue(choose())
        // Multiple picks arrive as clip data rather than as the data Uri, and all of them are
        // passed on in order.
        answer(Activity.RESULT_OK, Intent().apply {
            clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) }
        })
        assertTrue(choose())
        // A cancel still answers the page's callback, with null.
        answer(Activity.RESULT_CANCELED, null)

        assertArrayEquals(arrayOf(one), results[0])
        assertArrayEquals(arrayOf(one, two), results[1])
        assertNull(results[2])
    }

    @Test
    fun microphoneIsGrantedOnlyWithRecordAudio() {
        // A minimal PermissionRequest that records whether it was denied, or granted and with
        // which resources.
        class Request(private val wanted: Array<String>) : PermissionRequest() {
            var granted: Array<String>? = null
            var denied = false
            override fun getOrigin(): Uri = Uri.parse("http://tv.example/")
            override fun getResources() = wanted
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        }
        val activity = launchMain().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val both = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(both)
        // Of audio and video capture, only audio is granted; a request for video alone is denied.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), both.granted)

        val video = Request(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        chrome.onPermissionRequest(video)
        assertTrue(video.denied)

        // When the app does not hold RECORD_AUDIO, even an audio-only request is denied.
        shadowOf(activity.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val audio = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(audio)
        assertTrue(audio.denied)
        assertNull(audio.granted)
    }

    @Test
    fun fullscreenVideoFillsTheContainerAndRestores() {
        val activity = launchMain().get()
        val web = activity.webView
        val chrome = shadowOf(web).webChromeClient
        val container = activity.findViewById<FrameLayout>(R.id.fullscreen_container)
        val hidden = mutableListOf<String>()
        val callback = { name: String -> WebChromeClient.CustomViewCallback { hidden += name } }
        val video = View(activity)
        val fullscreen = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 }

        chrome.onShowCustomView(video, callback("first"))
        assertSame(video, container.getChildAt(0))
        assertEquals(View.VISIBLE, container.visibility)
        assertEquals(View.GONE, web.visibility)
        assertTrue(fullscreen())

        // A second custom view while one is already shown is refused: its callback fires at once
        // and the first view stays the only child.
        chrome.onShowCustomView(View(activity), callback("second"))
        assertEquals(listOf("second"), hidden)
        assertEquals(1, container.childCount)

        // Hiding releases the first view through its callback, empties the container and restores
        // the WebView and the window.
        chrome.onHideCustomView()
        assertEquals(listOf("second", "first"), hidden)
        assertEquals(0, container.childCount)
        assertEquals(View.GONE, container.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertFalse(fullscreen())
    }

    // 팝업 → 전체 화면 → 웹 뒤로 → 앱 종료 순
    @Test
    fun backClosesPopupThenFullscreenThenGoesBackThenLeaves() {
        val activity = launchMain().get()
        val web = activity.webView
        val chrome = shadowOf(web).webChromeClient
        // Back goes through the dispatcher so that registered callbacks run, then the looper idles
        // for posted work.
        val back = { activity.onBackPressedDispatcher.onBackPressed(); idle() }

        val popup = PopupTest.openPopup(web)
        shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("http://tv.example/popup"))
        chrome.onShowCustomView(View(activity)) {}
        shadowOf(web).setCanGoBack(true)

        // The first back dismisses the popup dialog but leaves the fullscreen view.
        back()
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.fullscreen_container).childCount)
        // The second back leaves fullscreen without touching the web history.
        back()
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.fullscreen_container).childCount)
        assertEquals(0, shadowOf(web).goBackInvocations)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(web).setCanGoBack(false)
        // With no history left, back finishes the activity.
        back()
        assertTrue(activity.isFinishing)
        // 기록 없이 나간 뒤 돌아와도 뒤로가기는 다시 웹 기록을 따른다
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(2, shadowOf(web).goBackInvocations)
    }

    @Test
    fun callsMuteThePageAndIdleUnmutes() {
        val activity = launchMain().get()
        val telephony = shadowOf(activity.getSystemService(TelephonyManager::class.java))
        // Idles first so the call-state change reaches the activity before the last script is
        // read.
        val lastScript = { idle(); shadowOf(activity.webView).lastEvaluatedJavascript }

        // Ringing and off-hook both mute the page's media; only idle unmutes it.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        assertTrue(lastScript().contains("el.muted = true"))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertTrue(lastScript().contains("el.muted = false"))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertTrue(lastScript().contains("el.muted = true"))
    }
}
