/*
 * Exercises the download paths fed by the WebView's download listener and by the page's
 * AndroidDownloader bridge. MP3 links are fetched in-app into MediaStore Downloads with the page's
 * user agent, cookie and referer, then announced by a toast and a notification. Other types are
 * queued in DownloadManager, and blob URLs are handed back to the page. Output streams registered
 * for the first three download rows capture the saved bytes.
 */
package com.ralrodex.smarttv

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentUris
import android.provider.MediaStore
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val server = LocalServer()
    private val activity = launchMain().get()
    private val web = activity.webView
    private val listener = shadowOf(web).downloadListener

    // MediaStore 삽입이 돌려주는 .../downloads/1, 2, ... 마다 저장 스트림을 등록
    private val saved = (1L..3L).map { id ->
        ByteArrayOutputStream().also {
            shadowOf(activity.contentResolver)
                .registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id), it)
        }
    }

    @After
    fun stopServer() = server.close()

    private fun notificationTitles() = shadowOf(activity.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT) }

    private fun enqueued(): List<DownloadManager.Request> {
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        return (0 until manager.requestCount).map { manager.getRequest(it.toLong()) }
    }

    /**
     * Mimics the WebView callback with a fixed user agent, which the in-app fetch must forward,
     * and a content length of zero.
     */
    private fun download(url: String, mime: String, disposition: String = "") =
        listener.onDownloadStart(url, "TestAgent/1", disposition, mime, 0)

    @Test
    fun mp3IsFetchedIntoDownloadsAndOtherFilesGoToDownloadManager() {
        val song = "ID3 song bytes".toByteArray()
        server.route("/song.mp3", 200, song)
        server.route("/go", 302, location = "/song.mp3")
        CookieManager.getInstance().setCookie(server.url("/"), "sid=abc")

        // The t parameter gives the name, the extension comes from audio/mpeg, and the 302 is
        // followed to the song route.
        download(server.url("/go?t=My%20Song"), "audio/mpeg")
        waitFor { ShadowToast.getTextOfLatestToast() == "My Song.mp3 다운로드완료" }
        assertArrayEquals(song, saved[0].toByteArray())
        // Headers are read from the redirected request, which shows they are kept across the
        // redirect.
        val headers = server.requests.last { it.first == "/song.mp3" }.second
        assertEquals("TestAgent/1", headers.getFirst("User-Agent"))
        assertEquals("http://tv.example/?ver=new&version=4", headers.getFirst("Referer"))
        assertEquals("sid=abc", headers.getFirst("Cookie"))
        assertEquals(listOf("다운로드완료" to "My Song.mp3"), notificationTitles())

        // Non-MP3 types are not fetched in-app. The request is queued with the file parameter as
        // its title and a destination in the Download folder.
        download(server.url("/video?file=clip.mp4"), "video/mp4")
        val request = shadowOf(enqueued().single())
        assertEquals("clip.mp4", request.title)
        assertTrue(request.destination.toString().endsWith("Download/clip.mp4"))
        assertTrue(request.requestHeaders.contains(android.util.Pair("User-Agent", "TestAgent/1")))
        assertTrue(request.requestHeaders.contains(android.util.Pair("Cookie", "sid=abc")))
    }

    @Test
    fun failedMp3DownloadsToastTheReason() {
        server.route("/missing.mp3", 404)
        server.route("/empty.mp3", 200)
        server.route("/nowhere.mp3", 302)
        val failure = { path: String, reason: String ->
            download(server.url(path), "audio/mpeg")
            waitFor { ShadowToast.getTextOfLatestToast() == "다운로드 실패: $reason" }
        }
        // Each kind of failure has its own reason: an error status, an empty body, and a redirect
        // that has no Location.
        failure("/missing.mp3", "서버 응답 오류 (HTTP 404)")
        failure("/empty.mp3", "받은 데이터가 0바이트입니다")
        failure("/nowhere.mp3", "리다이렉트 주소를 찾을 수 없습니다")
        // Failures only show a toast and post no completion notification.
        assertTrue(notificationTitles().isEmpty())
    }

    @Test
    fun downloadNamesFollowParametersHeadersTitleAndMimeType() {
        val popup = PopupTest.openPopup(web)
        // The pushed history entry becomes the page title, which is used when neither a parameter
        // nor a disposition header names the file.
        shadowOf(web).pushEntryToHistory("Live: Show/Part 1")
        download("http://tv.example/get?file=%EA%B3%A1%20A.MP4&t=x", "video/mp4")
        download("http://tv.example/get?t=Title%3A%20One", "video/mp4")
        download("http://tv.example/get", "application/vnd.apple.mpegurl", "attachment; filename*=UTF-8''%EB%85%B8%EB%9E%98.m3u8")
        download("http://tv.example/get", "video/mp2t", "attachment; filename=\"clip.bin\"")
        download("http://tv.example/get", "video/mp4")
        shadowOf(popup).downloadListener.onDownloadStart("http://tv.example/download.php", "UA", "", "video/mp2t", 0)

        // Order traced: the file parameter wins and its extension is lowercased; a t parameter
        // loses its colon; the percent-encoded UTF-8 filename* form is decoded; a quoted filename
        // keeps its own extension despite the MIME type; the page-title fallback drops the colon
        // and slash; the popup's download falls back to the URL path name plus .ts for video/mp2t.
        assertEquals(
            listOf("곡 A.mp4", "Title One.mp4", "노래.m3u8", "clip.bin", "Live Show Part 1.mp4", "download.ts"),
            enqueued().map { shadowOf(it).title.toString() },
        )
    }

    @Test
    fun blobChunksFromThePageAreSavedIntoDownloads() {
        val bridge = shadowOf(web).getJavascriptInterface("AndroidDownloader")
        // Bridge methods are found by name through reflection and invoked with string arguments,
        // as the page's JavaScript would call them.
        fun call(name: String, vararg args: String) = bridge.javaClass.methods.first { it.name == name }
            .apply { isAccessible = true }.invoke(bridge, *args)
        val encode = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray()) }

        // openFile returns a session id that later chunks and finishFile refer to. The folder
        // prefix is dropped and audio/mp4 maps to .m4a, as the toast shows.
        val session = call("openFile", "folder/My Clip", "audio/mp4") as String
        call("writeChunk", session, encode("first chunk, "))
        call("writeChunk", session, encode("second chunk"))
        call("finishFile", session)
        idle()
        assertEquals("first chunk, second chunk", saved[0].toString())
        assertEquals("My Clip.m4a 다운로드완료", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("다운로드완료" to "My Clip.m4a"), notificationTitles())

        // Finishing a session that received no chunks gives the zero-byte failure toast.
        call("finishFile", call("openFile", "empty.bin", "application/octet-stream") as String)
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("0바이트"))
        call("onError", "boom")
        idle()
        assertEquals("다운로드 실패: boom", ShadowToast.getTextOfLatestToast())

        // Blob URLs are resolved inside the page: the listener evaluates a fetch of that blob and
        // shows the start toast.
        listener.onDownloadStart("blob:http://tv.example/1234", "UA", "", "video/mp4", 0)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("fetch('blob:http://tv.example/1234')"))
        assertEquals("다운로드를 시작합니다...", ShadowToast.getTextOfLatestToast())
    }
}
