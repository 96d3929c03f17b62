/*
 * Tests popup windows opened by the page. onCreateWindow hands back a new WebView whose client
 * shows it in a dialog on its first in-app navigation, keeps later in-app pages inside it and
 * routes external links out of the app. The close button, the page closing its window or a
 * blank-target link dismisses the dialog, and a nested popup replaces its parent's dialog.
 */
package com.ralrodex.smarttv

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PopupTest {

    companion object {
        // 페이지가 새 창을 열 때 엔진이 하듯 onCreateWindow를 부른다
        fun openPopup(web: WebView): WebView {
            // The message carries a transport for the chrome client to fill with the popup
            // WebView, and a true return means the client accepted the window.
            val transport = web.WebViewTransport()
            val message = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
            return transport.webView
        }
    }

    @Test
    fun firstInAppNavigationShowsThePopupDialogAndCloseDismissesIt() {
        val activity = launchMain().get()
        val popup = openPopup(activity.webView)
        val client = shadowOf(popup).webViewClient
        assertTrue(client is PopupWebViewClient)

        // The first in-app URL loads in the popup and is what shows the dialog.
        assertFalse(client.shouldOverrideUrlLoading(popup, request("http://tv.example/popup")))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val root = popup.parent as ViewGroup
        // The popup's parent layout is the dialog's content view.
        assertSame(root, dialog.window!!.decorView.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        // Later in-app navigation reuses the dialog already shown instead of opening another.
        assertFalse(client.shouldOverrideUrlLoading(popup, request("https://tv.example/next")))
        assertEquals(1, ShadowDialog.getShownDialogs().size)

        // Each page start in the popup injects the blob download handler script.
        client.onPageStarted(popup, "https://tv.example/next", null)
        assertTrue(shadowOf(popup).lastEvaluatedJavascript.contains("__smarttvBlobHandlerInstalled"))

        // The close button is the second child of the popup's root, after the WebView. Clicking it
        // dismisses the dialog and destroys the popup WebView.
        val close = root.getChildAt(1) as ImageButton
        assertEquals("닫기", close.contentDescription)
        close.performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun popupOpenedFromAPopupIsClosedByItsCloseButton() {
        val activity = launchMain().get()
        val first = openPopup(activity.webView)
        shadowOf(first).webViewClient.shouldOverrideUrlLoading(first, request("http://tv.example/a"))
        val firstDialog = ShadowDialog.getLatestDialog()

        val second = openPopup(first)
        shadowOf(second).webViewClient.shouldOverrideUrlLoading(second, request("http://tv.example/b"))
        val secondDialog = ShadowDialog.getLatestDialog()
        // Idling runs posted main-looper work before the first dialog's state is checked.
        idle()
        assertFalse(firstDialog.isShowing)
        assertTrue(secondDialog.isShowing)

        ((second.parent as ViewGroup).getChildAt(1) as ImageButton).performClick()
        idle()
        assertFalse(secondDialog.isShowing)
    }

    @Test
    fun popupRoutesLinksOutOfTheApp() {
        val activity = launchMain().get()
        val next = { shadowOf(activity).nextStartedActivity }

        // 다이얼로그가 뜨기 전의 외부 링크: 팝업 웹뷰를 버린다
        val unshown = openPopup(activity.webView)
        // An external link that arrives before the dialog exists both leaves the app and destroys
        // the unused popup WebView.
        assertTrue(shadowOf(unshown).webViewClient.shouldOverrideUrlLoading(unshown, request("https://qr.kakaopay.com/x")))
        assertEquals(Intent.ACTION_VIEW, next().action)
        assertTrue(shadowOf(unshown).wasDestroyCalled())

        val popup = openPopup(activity.webView)
        val client = shadowOf(popup).webViewClient
        client.shouldOverrideUrlLoading(popup, request("http://tv.example/popup"))
        val dialog = ShadowDialog.getLatestDialog()

        // Dial and share links leave the dialog open.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("tel:010")))
        assertEquals(Intent.ACTION_DIAL, next().action)
        assertTrue(client.shouldOverrideUrlLoading(popup, request("link://tv.example/a;tag")))
        assertEquals(Intent.ACTION_CHOOSER, next().action)
        assertTrue(dialog.isShowing)

        // A blank-target link opens outside the app, dismisses the dialog and starts nothing else.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("http://tv.example/v?target=blank")))
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("http://tv.example/v?target=blank", it.dataString) }
        idle()
        assertFalse(dialog.isShowing)
        assertNull(next())

        // 페이지가 창을 닫으면 다이얼로그도 닫힌다
        val closing = openPopup(activity.webView)
        shadowOf(closing).webViewClient.shouldOverrideUrlLoading(closing, request("http://tv.example/popup"))
        // The main chrome client's onCloseWindow dismisses that popup's dialog.
        shadowOf(activity.webView).webChromeClient.onCloseWindow(closing)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // A lowercase stop=stop still finishes the activity, so the check ignores case.
        assertTrue(client.shouldOverrideUrlLoading(popup, request("http://tv.example/?stop=stop")))
        assertTrue(activity.isFinishing)
    }
}
