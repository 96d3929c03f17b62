/*
 * Test helpers for Robolectric tests of MainActivity: the activity is launched fully set up,
 * navigation requests are faked as top-frame gesture GETs, and a loopback HTTP server serves fixed
 * responses while recording what arrives. waitFor polls for background results and drains the main
 * looper between polls.
 */
package com.ralrodex.smarttv

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

// MainActivity as Android starts it; permissions granted beforehand unless told otherwise
fun launchMain(grantPermissions: Boolean = true): ActivityController<MainActivity> {
    if (grantPermissions) {
        // Permissions are granted before setup() so they are already in place when the activity is
        // created.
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

// 테스트가 127.0.0.1에 띄우는 작은 HTTP 서버: 경로마다 응답을 정하고 받은 요청 헤더를 기록한다
class LocalServer : AutoCloseable {
    /**
     * Port 0 lets the OS choose a free port; url() reads the actual port back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    /**
     * Handlers append from the server's dispatcher thread while the test reads on its own thread.
     */
    val requests = CopyOnWriteArrayList<Pair<String, Headers>>()

    fun route(path: String, code: Int, body: ByteArray = ByteArray(0), location: String? = null) =
        server.createContext(path) { exchange ->
            requests += exchange.requestURI.path to exchange.requestHeaders
            location?.let { exchange.responseHeaders.add("Location", it) }
            // A length of -1 tells HttpServer there is no body, whereas 0 would mean chunked
            // streaming.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    override fun close() = server.stop(0)
}

// 백그라운드 스레드의 결과를 메인 루퍼를 돌리며 기다린다
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Throws IllegalStateException with "timed out" after 10 seconds.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        // Idling runs callbacks posted to the main thread, which the condition may depend on.
        idle()
    }
}
