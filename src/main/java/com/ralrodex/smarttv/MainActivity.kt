/*
 * Hosts a single full-screen WebView on a fixed start page and connects that page to the device.
 * When the screen turns off or the activity pauses, playback is handed to NativeAudioPlayer, using
 * a position snapshot that injected JavaScript keeps in the page. When the screen comes back on,
 * playback returns to the page's player at the position the native player reports. Navigation is
 * sorted in shouldOverrideUrlLoading into in-app loads, external apps, the share sheet, the dialer
 * or an app kill, and new windows appear as full-screen dialogs. Downloads take one of three
 * paths: blob URLs are read by page JavaScript and streamed in base64 chunks through the
 * AndroidDownloader bridge, MP3s are fetched on a worker thread, and everything else goes to
 * DownloadManager.
 */
package com.ralrodex.smarttv

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.os.Process
import android.os.SystemClock
import android.provider.MediaStore
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.util.UUID
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Everything here runs on the main thread except two parts. The BlobDownloadBridge methods are
 * called by the WebView on its own bridge thread, and downloadFileManually runs on a plain worker
 * thread. Both post their toasts through runOnUiThread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Assigned from the layout in onCreate right after setContentView; onDestroy and every WebView
     * callback rely on them being set, so nothing may touch them before that.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var fullscreenContainer: FrameLayout

    // 동영상 전체 화면 전환 관련
    private var customView: View? = null
    /**
     * customView is non-null exactly while a page element is shown full screen; the back handler
     * and onShowCustomView read it to decide whether full-screen mode is active, and this callback
     * is answered once the view has been removed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Kept so the back handler can call onHideCustomView on the same client that opened the
     * full-screen view; it is set at the end of setupWebView.
     */
    private var chromeClient: WebChromeClient? = null

    // html의 `<input type="file">`을 눌렀을 때
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before the activity starts. The picker result becomes an array of URIs: every clipData item
     * for a multi-select, otherwise the single data URI, and null on cancel or when no intent came
     * back.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            // Example: picking three files returns clipData with itemCount 3, giving an array of
            // three URIs; picking one file usually leaves clipData null and fills data.data
            // instead.
            val uris: Array<Uri>? =
                if (result.resultCode == RESULT_OK && data != null) {
                    val clip = data.clipData
                    if (clip != null) {
                        // 여러 파일 선택
                        Array(clip.itemCount) { i -> clip.getItemAt(i).uri }
                    } else {
                        // A single pick that carries no URI also yields null, which the WebView
                        // treats like a cancel.
                        data.data?.let { arrayOf(it) }
                    }
                } else {
                    null
                }
            // The pending callback is answered once and then dropped, so a later onShowFileChooser
            // starts with an empty slot and a stale request is never answered twice.
            fileChooserCallback?.onReceiveValue(uris)
            fileChooserCallback = null
        }

    // 권한 요청 (결과는 사용하지 않음)
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }

    // 통화 상태 감지
    private var telephonyManager: TelephonyManager? = null
    /**
     * Kept so onDestroy can unregister it with LISTEN_NONE; it stays null when READ_PHONE_STATE
     * was not granted at registration time.
     */
    private var phoneStateListener: PhoneStateListener? = null

    // 화면이 꺼지기 직전 재생 중이었는지
    private var wasPlayingBeforeScreenOff: Boolean = false

    // 창 포커스를 기다리는 재생 재개 동작
    private var pendingResumeAction: (() -> Unit)? = null

    // 새창 띄우기
    private var popupDialog: android.app.Dialog? = null

    // 뒤로가기 버튼
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        // Back closes, in order, the popup dialog, the full-screen video, one step of web history,
        // and only then falls through to the default behaviour. In that last case the callback
        // disables itself so the dispatcher skips it instead of calling it again, then re-enables
        // itself so the next back press is intercepted again.
        override fun handleOnBackPressed() {
            when {
                popupDialog != null -> dismissPopupDialog()
                customView != null -> chromeClient?.onHideCustomView()
                webView.canGoBack() -> webView.goBack()
                else -> {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }
    }

    /**
     * The order matters: views are bound before anything uses them, and setupWebView runs before
     * loadUrl so the clients, the download bridge and the injected scripts are in place for the
     * very first page.
     */
    @SuppressLint("SetJavaScriptEnabled", "SetupWebViewClient")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        progressBar = findViewById(R.id.progressBar)

        // 필요한 권한을 미리 요청
        requestNeededPermissionsUpfront()
        
        setupWebView()
        webView.loadUrl(TARGET_URL)

        // Registered with the activity as lifecycle owner, so the callback is removed
        // automatically when the activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        // 재생 유지용 서비스 시작
        startPlaybackKeepAliveService()

        // 전화 수신 감지 → 웹 미디어 음소거/해제
        registerPhoneStateListener()

        // 화면 꺼짐/켜짐 감지 리시버 (handleScreenOff/On 트리거)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Screen on and off broadcasts are delivered only to receivers registered at runtime like
        // this one; onDestroy unregisters it again.
        registerReceiver(screenStateReceiver, filter)
    }

    /**
     * Collects only the permissions not yet held and asks for them in one dialog; with nothing
     * missing, no dialog opens. Because the result callback is empty, each feature checks its
     * permission again when it is used: phone state for call muting, the microphone for page audio
     * capture, storage for direct file writes before Android 10, and notifications for download
     * alerts.
     */
    private fun requestNeededPermissionsUpfront() {
        val needed = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.RECORD_AUDIO)
        }
        // WRITE_EXTERNAL_STORAGE only matters up to API 28, where downloads are written straight
        // into the public Downloads folder; from API 29 they go through MediaStore instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // POST_NOTIFICATIONS exists only from API 33; earlier versions post notifications without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            needed.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (needed.isNotEmpty()) {
            permissionLauncher.launch(needed.toTypedArray())
        }
    }

    /**
     * On API 26 and later, a service started this way has to call startForeground promptly;
     * onDestroy stops the service again.
     */
    private fun startPlaybackKeepAliveService() {
        val intent = Intent(this, PlaybackKeepAliveService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
    }

    /**
     * The listener is created only if READ_PHONE_STATE is already granted at the moment this runs,
     * so it depends on a grant that existed when onCreate reached it. Ringing and an active call
     * mute all page media, and returning to idle unmutes it.
     */
    private fun registerPhoneStateListener() {
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED
        ) {

            phoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    when (state) {
                        TelephonyManager.CALL_STATE_RINGING,
                        TelephonyManager.CALL_STATE_OFFHOOK -> {
                            muteWebMedia(true)
                        }
                        TelephonyManager.CALL_STATE_IDLE -> {
                            muteWebMedia(false)
                        }
                    }
                }
            }
            // telephonyManager is null when the service is unavailable, in which case nothing is
            // registered even with the permission held.
            telephonyManager?.listen(
                phoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE
            )
        }
    }

    // 페이지의 모든 audio/video 요소 음소거 설정
    private fun muteWebMedia(mute: Boolean) {
        // The Kotlin Boolean is interpolated into the script as the literal true or false, which
        // JavaScript reads as a boolean. Only audio and video elements present in the main
        // document at that moment are touched; elements added later, elements inside iframes and
        // elements in a popup WebView keep their state.
        val js = """
            (function() {
                document.querySelectorAll('audio, video').forEach(function(el) {
                    el.muted = $mute;
                });
            })();
        """.trimIndent()
        // Posting runs the script on the WebView's UI thread, where evaluateJavascript must be
        // called, whatever thread delivered the call state.
        webView.post { webView.evaluateJavascript(js, null) }
    }



    // ========================================================================
    // 화면 꺼짐 / 켜짐 처리
    // ========================================================================

    private val screenStateReceiver = object : android.content.BroadcastReceiver() {
        // Runs on the main thread, so both handlers can touch the WebView directly.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> handleScreenOff()
                Intent.ACTION_SCREEN_ON -> handleScreenOn()
            }
        }
    }

    // JS의 window.__lastPlayingSnapshot에 주기적으로 저장해둔 현재 재생 음원 대상으로
    // 화면 꺼짐 감지 후 백그라운드에서도 재생을 이어가는 로직
    private fun handleScreenOff() {
        // Called both from the screen-off broadcast and from onPause. The page state is read
        // asynchronously. Only when the page reports recent playback with a usable URL is the
        // stream handed to NativeAudioPlayer and the web player paused.
        Log.d(TAG_SCREEN, "handleScreenOff: JS 상태 조회 시작")

        // The callback runs later on the UI thread and receives the script's return value
        // JSON-encoded, which is why it goes through parseEvaluateJavascriptJson.
        webView.evaluateJavascript(GET_CURRENT_MEDIA_SCRIPT) { result ->
            Log.d(TAG_SCREEN, "handleScreenOff: JS 결과 = $result")

            val json = parseEvaluateJavascriptJson(result)
            val playing = json?.optBoolean("playing") ?: false
            // Recorded before the checks below, so a parse failure or a stale snapshot leaves the
            // flag false and handleScreenOn will not try to restart the web player.
            wasPlayingBeforeScreenOff = playing

            if (json == null) {
                Log.w(TAG_SCREEN, "handleScreenOff: JSON 파싱 실패, 중단")
                return@evaluateJavascript
            }
            if (!playing) {
                Log.d(TAG_SCREEN, "handleScreenOff: 재생 중이 아니었음, 중단")
                return@evaluateJavascript
            }

            // org.json's optString returns the text "null" for a JSON null, so that string is
            // rejected along with blank values.
            val url = json.optString("url")?.takeIf { it.isNotBlank() && it != "null" }
            if (url == null) {
                Log.w(TAG_SCREEN, "handleScreenOff: url이 비어있음(전역 변수 못 읽음?), 중단")
                return@evaluateJavascript
            }
            // The script reports seconds; for example, time 83.456 becomes 83456 ms. A missing
            // time gives NaN, which toLong turns into 0, so the native player is handed position
            // 0.
            val positionMs = (json.optDouble("time") * 1000).toLong()

            // 네이티브 플레이어에 쿠키와 현재 페이지 주소를 함께 넘긴다
            val cookies = CookieManager.getInstance().getCookie(url)
            val sourcePageUrl = webView.url
            Log.d(TAG_SCREEN, "handleScreenOff: NativeAudioPlayer.start 호출 url=$url pos=$positionMs")
            // After the native player starts, a second script pauses the page's global player
            // object and the first video element. Each runs inside its own try, so a failure in
            // one still lets the other run, and the same audio is not heard from both sides.
            NativeAudioPlayer.start(this, url, positionMs, cookies, sourcePageUrl)

            // 웹 쪽 재생은 멈춘다
            webView.evaluateJavascript(
                "(function(){" +
                    "try {" +
                    "  if (typeof player !== 'undefined' && player && typeof player.pause === 'function') {" +
                    "    player.pause();" +
                    "  }" +
                    "} catch (e) {}" +
                    "try {" +
                    "  var v = document.querySelector('video');" +
                    "  if (v && !v.paused) { v.pause(); }" +
                    "} catch (e) {}" +
                    "})();",
                null
            )
        }
    }

    // 네이티브 재생을 멈추고 그 위치부터 웹 플레이어 재생을 이어간다
    private fun handleScreenOn() {
        // stop() returns the native playback position, and any negative value means there is
        // nothing to resume. Example: 125300 ms becomes posSeconds 125.3, and the page player
        // seeks to 125.3 s and plays. Without a native position, a web player that was playing
        // before screen-off is restarted only if it reports not playing.
        val resumePositionMs = NativeAudioPlayer.stop()
        Log.d(TAG_SCREEN, "handleScreenOn: resumePositionMs=$resumePositionMs wasPlayingBeforeScreenOff=$wasPlayingBeforeScreenOff")
        // Each branch builds a lambda rather than running it, so the same action can either be
        // posted now or parked until the window regains focus.
        val action: (() -> Unit)? = when {
            resumePositionMs >= 0L -> {
                val posSeconds = resumePositionMs / 1000.0
                {
                    dispatchSyntheticTap()
                    webView.evaluateJavascript(
                        "(function(){ if (typeof player !== 'undefined' && player) {" +
                            "player.seek($posSeconds); player.play(); } })();",
                        null
                    )
                }
            }
            wasPlayingBeforeScreenOff -> {
                {
                    dispatchSyntheticTap()
                    webView.evaluateJavascript(
                        "(function(){ if (typeof player !== 'undefined' && player" +
                            " && typeof player.isPlaying === 'function' && !player.isPlaying()) {" +
                            " player.play(); } })();",
                        null
                    )
                }
            }
            else -> null
        }
        // Cleared unconditionally so a flag left by one screen-off cannot trigger a resume on a
        // later, unrelated screen-on or onResume.
        wasPlayingBeforeScreenOff = false

        if (action == null) return

        // Without window focus, for example while the lock screen is still shown, the action waits
        // in pendingResumeAction; a later handleScreenOn replaces any action still waiting there.
        if (hasWindowFocus()) {
            webView.post(action)
        } else {
            Log.d(TAG_SCREEN, "handleScreenOn: 윈도우 포커스 대기 중, onWindowFocusChanged로 지연")
            pendingResumeAction = action
        }
    }

    // 화면이 가려질 때도 꺼짐과 같은 처리를 한다
    override fun onPause() {
        // Treating pause like screen-off means the native player also takes over whenever another
        // activity, such as the file picker, covers this one.
        super.onPause()
        handleScreenOff()
    }

    override fun onResume() {
        // onResume also runs on first start; with no native position and the flag false, nothing
        // is scheduled.
        super.onResume()
        handleScreenOn()
    }

    // 윈도우 포커스 잡고 동작 수행
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The action is cleared before posting, so later focus changes never run it a second time.
        if (hasFocus) {
            pendingResumeAction?.let { action ->
                pendingResumeAction = null
                Log.d(TAG_SCREEN, "onWindowFocusChanged: 대기 중이던 재생 재개 동작 실행")
                webView.post(action)
            }
        }
    }

    // 웹뷰 중앙에 합성 터치(다운/업)를 보낸다
    private fun dispatchSyntheticTap() {
        // The tap needs an attached, laid-out view; a width or height of 0 gives a centre
        // coordinate of 0 and the tap is skipped. Example: a 1080 by 1920 view is tapped at (540,
        // 960).
        if (!webView.isAttachedToWindow) return
        val x = webView.width / 2f
        val y = webView.height / 2f
        if (x <= 0f || y <= 0f) return

        // Both events share the same down time, and the up event is stamped 50 ms later so the
        // pair reads as one short tap.
        val down = SystemClock.uptimeMillis()
        val touchDown = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0)
        val touchUp = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0)
        try {
            webView.dispatchTouchEvent(touchDown)
            webView.dispatchTouchEvent(touchUp)
        } finally {
            // MotionEvent.obtain draws from a shared pool, so both events are recycled even if
            // dispatch throws.
            touchDown.recycle()
            touchUp.recycle()
        }
    }

    // JS 한테 값 받아와서 JSON 처리 하는 로직
    private fun parseEvaluateJavascriptJson(rawResult: String?): JSONObject? {
        // evaluateJavascript hands back its result JSON-encoded, and the text "null" stands for a
        // null or undefined result; that value and empty input both give null.
        if (rawResult.isNullOrEmpty() || rawResult == "null") return null
        return try {
            // A script that returns JSON.stringify(...) comes back as a quoted, escaped JSON
            // string. JSONTokener unwraps it to the inner text, which is then parsed as an object.
            // Anything that fails to parse, including a result that is not an object, yields null.
            val unwrapped = if (rawResult.startsWith("\"") && rawResult.endsWith("\"")) {
                JSONTokener(rawResult).nextValue() as String
            } else rawResult
            JSONObject(unwrapped)
        } catch (e: Exception) {
            null
        }
    }

    // 모든 액티비티를 닫고 프로세스를 종료
    fun forceKillApp() {
        // finishAffinity only schedules the activities to finish. killProcess then ends the
        // process at once, so onDestroy and other teardown may not get to run.
        finishAffinity()
        Process.killProcess(Process.myPid())
    }

    // ===새 창 열기 관련
    
    // 팝업 웹뷰를 전체 화면 다이얼로그로 띄운다
    fun showPopupDialog(popupWebView: WebView) {
        // Any earlier popup is dismissed first, and its dismiss listener destroys its WebView, so
        // at most one popup dialog exists at a time.
        dismissPopupDialog()

        val dialog = android.app.Dialog(
            this,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen
        )
        // The full-screen theme gives an edge-to-edge black window. The root FrameLayout stacks
        // the popup WebView under a close button pinned to the top end corner.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        val root = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(android.graphics.Color.BLACK)
        }

        root.addView(
            popupWebView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        val closeButton = ImageButton(this).apply {
            setImageResource(R.drawable.ic_close)
            setBackgroundResource(R.drawable.bg_close_button)
            contentDescription = "닫기"
            // Sizes are given in dp and converted with the screen density. At density 2.75, the 10
            // dp padding becomes 27 px, the 44 dp button 121 px and the 20 dp margin 55 px.
            val p = (10 * resources.displayMetrics.density).toInt()
            setPadding(p, p, p, p)
            elevation = 8f
            setOnClickListener { dismissPopupDialog() }
        }
        val size = (44 * resources.displayMetrics.density).toInt()
        val margin = (20 * resources.displayMetrics.density).toInt()
        val params = FrameLayout.LayoutParams(size, size).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = margin
            marginEnd = margin
        }
        root.addView(closeButton, params)

        dialog.setContentView(root)
        // The popup WebView is destroyed whenever the dialog goes away, whether through the close
        // button, the back key, dismissPopupDialog or onCloseWindow. The identity check matters
        // because a dismiss listener can run after popupDialog already points at a newer dialog,
        // which must not be cleared.
        dialog.setOnDismissListener {
            popupWebView.destroy()
            if (popupDialog === dialog) popupDialog = null
        }
        // Being cancelable lets the back key close the dialog directly, which also runs the
        // dismiss listener.
        dialog.setCancelable(true)
        dialog.show()
        popupDialog = dialog
    }

    fun dismissPopupDialog() {
        // Does nothing when no popup is open. Clearing the field here, ahead of the asynchronous
        // dismiss listener, keeps the back handler from seeing a dialog that is already closing.
        popupDialog?.dismiss()
        popupDialog = null
    }

    override fun onDestroy() {
        // Teardown order: stop call-state updates, unregister the screen receiver, stop native
        // playback and the keep-alive service, then close the popup and release the full-screen
        // view. Only after that is the main WebView destroyed and super.onDestroy run.
        phoneStateListener?.let { listener ->
            telephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        }
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is ignored.
        try {
            unregisterReceiver(screenStateReceiver)
        } catch (_: IllegalArgumentException) {
        }
        NativeAudioPlayer.stop()
        stopService(Intent(this, PlaybackKeepAliveService::class.java))
        dismissPopupDialog()
        fullscreenContainer.removeAllViews()
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Configures the main WebView once: its settings, the AndroidDownloader bridge, the download
     * listener, navigation routing, and the chrome client that handles permissions, full-screen
     * video, popups and file uploads.
     */
    @SuppressLint("SetJavaScriptEnabled")

    // 웹 렌더링 세팅
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets page scripts start playback without a user touch, as the player.play() calls
            // injected in handleScreenOn do.
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            // 웹뷰 새창 지원
            javaScriptCanOpenWindowsAutomatically = true
            // Together with automatic window opening, this routes new-window requests to
            // onCreateWindow instead of loading them in the current view. Because
            // PAGE_ENTRY_SCRIPT overrides window.open and rewrites _blank links, only requests it
            // does not catch get there.
            setSupportMultipleWindows(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = true

            userAgentString = "$userAgentString SmartTVApp/1.0"
        }

        // blob 다운로드용 JS 브릿지
        webView.addJavascriptInterface(BlobDownloadBridge(), "AndroidDownloader")

        // 다운로드 요청 처리 (blob은 JS로, 그 외는 네이티브로)
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            if (url.startsWith("blob:")) {
                // Blob URLs can only be read from inside the page that created them, so they are
                // handed back to page JavaScript. Other URLs go to startDownload, with the page
                // title as a naming fallback.
                downloadBlobViaJs(url, mimetype)
            } else {
                startDownload(url, userAgent, contentDisposition, mimetype, webView.title)
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Injected on every page start so that window.open and target="_blank" links are
                // rewritten and the blob click interceptor is installed before the user can click.
                // The script's own window flag keeps the click listener from being added twice.
                view?.evaluateJavascript(PAGE_ENTRY_SCRIPT, null)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                // The snapshot tracker installs a once-per-page timer. Every second while the
                // player is playing, it records the URL and position in
                // window.__lastPlayingSnapshot, which GET_CURRENT_MEDIA_SCRIPT later reads in
                // handleScreenOff.
                view?.evaluateJavascript(PLAYBACK_SNAPSHOT_TRACKER_SCRIPT, null)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // A request without a URL or scheme is left for the WebView to load.
                val uri = request?.url ?: return false
                val scheme = uri.scheme ?: return false

                // stop=stop 파라미터가 있으면 앱 종료
                if (uri.hasParam("stop", "stop")) {
                    // Checked before any scheme test, so a stop=stop query (value compared
                    // case-insensitively) on any hierarchical URL ends the app instead of
                    // navigating.
                    forceKillApp()
                    return true
                }

                // link: 스킴은 공유하기
                if (scheme == "link") {
                    // The share handler's result is ignored; the navigation is consumed either
                    // way.
                    this@MainActivity.handleShareLink(uri.toString())
                    return true
                }

                // 전화 걸기
                if (scheme == "tel") {
                    placeCall(uri)
                    return true
                }

                // http(s)는 target=blank 이거나 지정 호스트면 외부 브라우저로, 그 밖의 스킴은 외부 앱으로
                if (scheme == "http" || scheme == "https") {
                    // target=blank is the marker PAGE_ENTRY_SCRIPT adds to links that had
                    // target="_blank", so those links leave the app for the external browser. The
                    // forced hosts and their subdomains do too.
                    if (uri.hasParam("target", "blank") ||
                        uri.isForceExternalHost()
                    ) {
                        this@MainActivity.openInExternalBrowser(uri)
                        return true
                    }

                    // 일반 이동
                    return false
                }

                // Any other scheme goes to an outside app through ACTION_VIEW. If nothing handles
                // it, openInExternalBrowser returns false, but true is still returned here, so the
                // navigation simply does not happen.
                this@MainActivity.openInExternalBrowser(uri)
                return true
            }
        }

        // 권한 요청, 전체 화면 동영상, 새 창, 파일 선택 처리
        val client = object : WebChromeClient() {
            // Only microphone capture is ever granted, and only while the app itself holds
            // RECORD_AUDIO; every other resource is filtered out. Example: a request for audio and
            // video capture, with the mic permission held, is granted audio only; without that
            // permission the whole request is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                val req = request ?: return
                val micGranted = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED

                val grants = req.resources.filter { resource ->
                    when (resource) {
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                            micGranted
                        else -> false
                    }
                }.toTypedArray()

                // 응답은 UI 스레드에서
                runOnUiThread {
                    if (grants.isNotEmpty()) {
                        req.grant(grants)
                    } else {
                        req.deny()
                    }
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Hides the bar once loading reaches 100, which can happen before onPageFinished.
                if (newProgress >= 100) progressBar.visibility = View.GONE
            }

            // 동영상 전체화면
            override fun onShowCustomView(
                view: View?,
                callback: CustomViewCallback?
            ) {
                // A second full-screen request while one is already showing is refused at once, by
                // telling its callback the view is hidden.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }
                // The web view is hidden and the provided view fills the container.
                // FLAG_FULLSCREEN also hides the status bar until onHideCustomView clears it.
                customView = view
                customViewCallback = callback
                webView.visibility = View.GONE
                fullscreenContainer.visibility = View.VISIBLE
                fullscreenContainer.addView(view, ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ))
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }

            override fun onHideCustomView() {
                // Returns early when nothing is full screen, so calls from both the back handler
                // and the page do nothing extra. The callback is told only after the view has been
                // removed and customView cleared, and the web view is then shown again.
                if (customView == null) return
                fullscreenContainer.visibility = View.GONE
                fullscreenContainer.removeView(customView)
                customView = null
                customViewCallback?.onCustomViewHidden()
                webView.visibility = View.VISIBLE
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            }

            // 팝업웹뷰
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Each popup gets its own WebView with JavaScript, storage, gesture-free playback
                // and nested windows enabled. It does not get the main view's user agent suffix or
                // file access. PopupWebViewClient receives a fresh Ref.BooleanRef, starting false,
                // owned by this popup alone.
                val popupWebView = WebView(this@MainActivity)
                popupWebView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    javaScriptCanOpenWindowsAutomatically = true
                    setSupportMultipleWindows(true)
                }
                // 팝업 어댑터: 첫 이동에서 다이얼로그를 띄우고, 외부 링크는 밖으로 보낸다
                popupWebView.webViewClient = PopupWebViewClient(this@MainActivity, Ref.BooleanRef(), popupWebView)

                // 팝업 내부 다운로드 처리
                popupWebView.addJavascriptInterface(BlobDownloadBridge(), "AndroidDownloader")
                // Sharing this client means full-screen video, further popups, file choosers and
                // permission requests from the popup use the same handlers and state as the main
                // view. The popup's own bridge instance keeps its blob sessions separate, and its
                // blob downloads are read inside the popup page.
                popupWebView.webChromeClient = this
                popupWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
                    if (url.startsWith("blob:")) {
                        downloadBlobViaJs(url, mimetype, popupWebView)
                    } else {
                        startDownload(url, userAgent, contentDisposition, mimetype, popupWebView.title)
                    }
                }

                // The new WebView is passed back through the transport carried by resultMsg, and
                // sendToTarget completes the window creation. Returning true tells the WebView a
                // window was created.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = popupWebView
                resultMsg?.sendToTarget()

                return true
            }

            // Reached when the popup page calls window.close(); dismissing the dialog also
            // destroys the popup WebView through the dismiss listener.
            override fun onCloseWindow(window: WebView?) {
                dismissPopupDialog()
            }

            // 파일 선택 후 업로드 수행
            override fun onShowFileChooser(
                view: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier request that never got an answer is cancelled with null first, so
                // only one callback is pending at a time.
                fileChooserCallback?.onReceiveValue(null)
                fileChooserCallback = filePathCallback

                val intent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT)
                    .apply {
                        type = "*/*"
                        addCategory(Intent.CATEGORY_OPENABLE)
                    }

                return try {
                    fileChooserLauncher.launch(intent)
                    true
                } catch (e: android.content.ActivityNotFoundException) {
                    // Returning false tells the WebView no chooser was shown, so the callback is
                    // dropped without being invoked.
                    fileChooserCallback = null
                    false
                }
            }
        }
        webView.webChromeClient = client
        chromeClient = client
    }

    // 전화 앱의 다이얼 화면 열기
    fun placeCall(uri: Uri) {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; without a dialer app the request is ignored.
        val intent = Intent(Intent.ACTION_DIAL, uri)
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            // 전화 앱이 없는 환경
        }
    }

    // =====================================================
    // ==== CONST AND STATICS
    // =====================================================

    companion object {
        /**
         * Log tag shared by every message about the screen-off playback hand-off and the resume
         * that follows it.
         */
        private const val TAG_SCREEN = "ScreenOffPlayback"
        // 처음 여는 주소
        private const val TARGET_URL = "http://tv.example/?ver=new&version=4"

        // 쿼리 파라미터 값 비교(대소문자 무시)
        fun Uri.hasParam(key: String, value: String): Boolean {
            if (isOpaque) return false
            val actual = getQueryParameter(key) ?: return false
            return actual.equals(value, ignoreCase = true)
        }

        // 항상 외부 브라우저로 여는 호스트
        private val FORCE_EXTERNAL_HOSTS = setOf(
            "qr.kakaopay.com",
            "onestore.co.kr",
        )

        /**
         * Matches a listed host or any subdomain of it, ignoring case. The required leading dot
         * stops look-alikes: for a listed host H, "m.H" matches while "xH" does not. A URI without
         * a host never matches.
         */
        fun Uri.isForceExternalHost(): Boolean {
            val host = this.host ?: return false
            return FORCE_EXTERNAL_HOSTS.any {
                host.equals(it, ignoreCase = true) || host.endsWith(".$it", ignoreCase = true)
            }
        }

        // link://<주소>;<제목> 형식을 공유 인텐트로 넘긴다
        fun Context.handleShareLink(rawUrl: String): Boolean {
            val decoded = try {
                Uri.decode(rawUrl)
            } catch (e: Exception) {
                rawUrl
            }
            val payload = decoded.substringAfter("link://", "")
            if (payload.isBlank()) return false
            val parts = payload.split(";", limit = 2)
            val sourceUrl = parts.getOrNull(0)?.trim().orEmpty()
            val productTagRaw = parts.getOrNull(1)?.trim().orEmpty()
            if (sourceUrl.isBlank()) return false

            val normalizedUrl = when {
                sourceUrl.startsWith("http://") || sourceUrl.startsWith("https://") -> sourceUrl
                else -> "http://$sourceUrl"
            }
            val shareText = if (productTagRaw.isNotBlank()) {
                "$productTagRaw\n$normalizedUrl"
            } else {
                normalizedUrl
            }

            // The title also becomes the subject. A missing share target returns false, though the
            // only caller ignores the result.
            return try {
                val sendIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                    if (productTagRaw.isNotBlank()) {
                        putExtra(Intent.EXTRA_SUBJECT, productTagRaw)
                    }
                }
                startActivity(Intent.createChooser(sendIntent, "공유하기"))
                true
            } catch (e: android.content.ActivityNotFoundException) {
                false
            }
        }

        /**
         * Returns false instead of throwing when no installed app can open the URI.
         */
        fun Context.openInExternalBrowser(uri: Uri): Boolean{
            try{
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
                return true
            } catch (e: android.content.ActivityNotFoundException) {
                return false
            }
        }

        // 다운로드 완료 알림 채널
        private const val DOWNLOAD_CHANNEL_ID = "download_complete"

        /**
         * Reads the snapshot that the tracker refreshes every second while the page player is
         * playing. A snapshot older than 3000 ms counts as stopped, so a paused player is reported
         * as not playing within about three seconds. Example: a snapshot taken 4 s ago gives
         * playing false and url null. The result is a JSON string, which
         * parseEvaluateJavascriptJson unwraps.
         */
        private const val GET_CURRENT_MEDIA_SCRIPT = """
            (function() {
                var snap = window.__lastPlayingSnapshot;
                if (!snap || (Date.now() - snap.ts) > 3000) {
                    return JSON.stringify({url: null, playing: false, time: 0});
                }
                return JSON.stringify({ url: snap.url, playing: true, time: snap.time });
            })();
        """

        private const val PAGE_ENTRY_SCRIPT = """
            (function() {
                window.open = function(url) {
                    if (url) { window.location.href = url; }
                    return null;
                };

                function neutralizeBlankLinks(root) {
                    var links = root.querySelectorAll ? root.querySelectorAll('a[target="_blank"]') : [];
                    links.forEach(function(a) {
                        a.removeAttribute('target');
                        try {
                            var u = new URL(a.getAttribute('href'), window.location.href);
                            if (u.searchParams.get('target') !== 'blank') {
                                u.searchParams.set('target', 'blank');
                                a.setAttribute('href', u.toString());
                            }
                        } catch (e) {}
                    });
                }

                neutralizeBlankLinks(document);

                var observer = new MutationObserver(function() {
                    neutralizeBlankLinks(document);
                });
                observer.observe(document.documentElement, { childList: true, subtree: true });

                // blob: 다운로드 링크는 클릭되는 그 순간 바로 가로챈다.
                // (나중에 다시 fetch하면 그 사이 페이지가 blob URL을 revoke해서
                //  빈 데이터만 받는 경우가 있어, 이동이 실제로 일어나기 전에 선점한다)
                if (!window.__smarttvBlobHandlerInstalled) {
                    window.__smarttvBlobHandlerInstalled = true;

                    document.addEventListener('click', function(e) {
                        var a = e.target && e.target.closest ? e.target.closest('a[href^="blob:"]') : null;
                        if (!a) return;

                        var blobUrl = a.getAttribute('href');

                        // 1) download 속성 -> 2) 페이지 제목 -> 3) 타임스탬프 순으로 이름 결정
                        function sanitize(s) {
                            return s.replace(/[\\/:*?"<>|]/g, ' ').replace(/\s+/g, ' ').trim().slice(0, 80);
                        }
                        var rawName = a.getAttribute('download');
                        if (!rawName && document.title) {
                            rawName = sanitize(document.title);
                        }
                        if (!rawName) {
                            rawName = 'download_' + Date.now();
                        }

                        // 버튼/링크에 보이는 글자(MP4, MP3 등)로 확장자를 우선 추정
                        var labelText = (a.textContent || '').toUpperCase();
                        var forcedExt = null;
                        var forcedMime = null;
                        if (labelText.indexOf('MP3') !== -1) {
                            forcedExt = 'mp3'; forcedMime = 'audio/mpeg';
                        } else if (labelText.indexOf('MP4') !== -1) {
                            forcedExt = 'mp4'; forcedMime = 'video/mp4';
                        }

                        var hasExt = /\.[A-Za-z0-9]{2,5}$/.test(rawName);
                        var fileName = (hasExt || !forcedExt) ? rawName : (rawName + '.' + forcedExt);

                        // 네이티브 setDownloadListener(fallback 경로)가 나중에 참조할 수 있도록 저장
                        // (mtDownload()가 클릭 직후 <a>를 DOM에서 제거해버려 재조회가 불가능하므로)
                        window.__lastBlobDownloadName = fileName;

                        e.preventDefault();
                        e.stopPropagation();

                        var CHUNK_SIZE = 512 * 1024;
                        fetch(blobUrl)
                            .then(function(res) { return res.blob(); })
                            .then(function(blob) {
                                var mimeType = forcedMime || blob.type || 'application/octet-stream';
                                var sessionId = AndroidDownloader.openFile(fileName, mimeType);
                                if (!sessionId) {
                                    AndroidDownloader.onError('\ud30c\uc77c\uc744 \uc900\ube44\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4');
                                    return;
                                }
                                var offset = 0;
                                function readNext() {
                                    if (offset >= blob.size) {
                                        AndroidDownloader.finishFile(sessionId);
                                        return;
                                    }
                                    var slice = blob.slice(offset, offset + CHUNK_SIZE);
                                    var reader = new FileReader();
                                    reader.onloadend = function() {
                                        var base64 = String(reader.result).split(',')[1] || '';
                                        AndroidDownloader.writeChunk(sessionId, base64);
                                        offset += CHUNK_SIZE;
                                        readNext();
                                    };
                                    reader.onerror = function() {
                                        AndroidDownloader.onError('\ud30c\uc77c\uc744 \uc77d\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4');
                                    };
                                    reader.readAsDataURL(slice);
                                }
                                readNext();
                            })
                            .catch(function(err) {
                                AndroidDownloader.onError(String(err));
                            });
                    }, true);
                }
            })();
        """

        // 재생 중인 음원/비디오 URL을 주기적으로 스냅샷 저장
        private const val PLAYBACK_SNAPSHOT_TRACKER_SCRIPT = """
            (function() {
                if (window.__snapshotTrackerInstalled) return;
                window.__snapshotTrackerInstalled = true;
                setInterval(function() {
                    try {
                        if (typeof player !== 'undefined' && player &&
                            typeof player.isPlaying === 'function' && player.isPlaying()) {
                            var url = (typeof movieurl !== 'undefined') ? movieurl : null;
                            var time = (typeof player.getCurrentTime === 'function') ? player.getCurrentTime() : 0;
                            if (url) {
                                window.__lastPlayingSnapshot = { url: url, time: time, ts: Date.now() };
                            }
                        }
                    } catch (e) {}
                }, 1000);
            })();
        """
    }

    // 다운로드 파일명 결정
    private fun buildDownloadFileName(
        url: String,
        contentDisposition: String,
        mimeType: String,
        pageTitle: String?,
    ): String {
        // file 파라미터에 확장자까지 있으면 그대로 사용
        extractFileNameFromQueryParam(url)?.let { decoded ->
            val cleaned = sanitizeFullFileName(decoded)
            // A file query value that decodes to a name with an extension wins outright. It is
            // decoded a second time after getQueryParameter, keeps only its last path part, and
            // then has its base sanitized and extension lowercased:
            // "?file=dir%2FLive%3A%20Set.MP3" yields "Live Set.mp3". A value without a dot falls
            // through to the steps below.
            val ext = cleaned.substringAfterLast(".", "")
            if (ext.isNotBlank()) return cleaned
        }
        // Content-Disposition supplies a candidate extension and, separately, the name before its
        // last dot as a candidate base; both are skipped when blank.
        val dispositionFileName = parseContentDispositionFileName(contentDisposition)
            ?.let { sanitizeFullFileName(it) }
            ?.takeIf { it.isNotBlank() }
        val dispositionExt = dispositionFileName
            ?.substringAfterLast(".", "")
            ?.takeIf { it.isNotBlank() }
        val dispositionBase = dispositionFileName
            ?.let {
                val dot = it.lastIndexOf('.')
                if (dot > 0) it.substring(0, dot) else it
            }
            ?.takeIf { it.isNotBlank() }
        // URLUtil's guess is passed through fixDownloadExtension and supplies the last-resort base
        // and extension.
        val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val fixed = fixDownloadExtension(guessed, mimeType)
        // Extension priority: Content-Disposition, then the MIME mapping, then the extension of
        // the value in fixed, and finally "dat". Base priority: the t query value, then
        // Content-Disposition, then the page title, each sanitized and skipped when blank.
        // Example: a URL with t=Hello, MIME type audio/mpeg and no Content-Disposition gives
        // "Hello.mp3".
        val ext = dispositionExt
            ?: resolveExtension(mimeType)
            ?: fixed.substringAfterLast(".", "").ifBlank { "dat" }

        // 이름은 t 파라미터 -> Content-Disposition -> 페이지 제목 순으로 정함
        val trackTitle = extractTrackTitleFromQueryParam(url)
            ?.let { sanitizeTitleForFileName(it) }
            ?.takeIf { it.isNotBlank() }
        val base = trackTitle
            ?: dispositionBase
            ?: pageTitle?.let { sanitizeTitleForFileName(it).takeIf { t -> t.isNotBlank() } }

        if (base != null) return "$base.$ext"
        // With no base from any source, the value in fixed loses its last extension and takes the
        // chosen one; substringBeforeLast returns the whole name when it has no dot.
        return "${fixed.substringBeforeLast(".", fixed)}.$ext"
    }

    // file 쿼리 파라미터에서 파일명 추출
    private fun extractFileNameFromQueryParam(url: String): String? {
        // A malformed percent sequence makes URLDecoder throw, and an opaque URL makes
        // getQueryParameter throw; both end as null. Path separators are cut, so "../x.mp3"
        // reduces to "x.mp3".
        return try {
            val uri = Uri.parse(url)
            val raw = uri.getQueryParameter("file") ?: return null
            if (raw.isBlank()) return null
            val decoded = URLDecoder.decode(raw, "UTF-8")
            // 경로가 섞여 있어도 마지막 컴포넌트만 사용
            decoded.substringAfterLast("/").substringAfterLast("\\")
                .takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    // t 쿼리 파라미터(곡 제목)
    private fun extractTrackTitleFromQueryParam(url: String): String? {
        // getQueryParameter already percent-decodes the title; an opaque URL throws and returns
        // null here.
        return try {
            val uri = Uri.parse(url)
            uri.getQueryParameter("t")?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }

    // 네이티브 다운로드 Disposition 파싱
    private fun parseContentDispositionFileName(contentDisposition: String): String? {
        // The RFC 5987 form is tried first. The value after the charset and the two quotes is
        // percent-decoded as UTF-8 whatever charset is named, so filename*=UTF-8''My%20Song.mp3
        // gives "My Song.mp3". A decode failure keeps the raw text, and a blank decode returns
        // null without trying the plain form.
        val utf8 = Regex("filename\\*\\s*=\\s*[^']*''([^;]+)", RegexOption.IGNORE_CASE)
            .find(contentDisposition)
            ?.groupValues
            ?.get(1)
            ?.trim()
        if (!utf8.isNullOrBlank()) {
            return try {
                URLDecoder.decode(utf8, "UTF-8").takeIf { it.isNotBlank() }
            } catch (_: Exception) {
                utf8
            }
        }
        // The plain form takes text up to a quote or semicolon, so filename="a b.mp3"; size=9
        // gives "a b.mp3". It cannot match filename*= because the star sits between the name and
        // the equals sign.
        val simple = Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
            .find(contentDisposition)
            ?.groupValues
            ?.get(1)
            ?.trim()
        if (!simple.isNullOrBlank()) return simple
        return null
    }

    // 서버 스크립트 확장자(php 등)나 빈 확장자를 MIME 타입에 맞는 확장자로 바꾼다
    private fun fixDownloadExtension(fileName: String, mimeType: String): String {
        // Names ending in a server-script extension, or with no extension at all (the empty string
        // in the set), get the MIME-derived one. "get.php" with audio/mpeg becomes "get.mp3", and
        // "track" with video/mp4 becomes "track.mp4". "a.mp3" is returned unchanged, and so is any
        // name whose MIME type maps to nothing.
        val currentExt = fileName.substringAfterLast(".", "").lowercase()
        val serverExts = setOf("php", "asp", "aspx", "jsp", "cgi", "do", "")
        if (currentExt !in serverExts) return fileName

        val correctExt = resolveExtension(mimeType) ?: return fileName
        val baseName = if (currentExt.isNotBlank()) {
            fileName.removeSuffix(".$currentExt")
        } else {
            fileName
        }
        return "$baseName.$correctExt"
    }

    // MIME 타입으로 확장자 결정
    private fun resolveExtension(mimeType: String): String? {
        val mime = mimeType.lowercase()
        return when {
            // Order matters: playlist types such as audio/x-mpegurl also contain "mpeg" and would
            // otherwise fall into the mp3 rule, and audio/mp4 meets the mp4 rule before that.
            // Anything else is looked up in MimeTypeMap with the original casing and may come back
            // null.
            mime.contains("mpegurl") -> "m3u8"
            mime.contains("mp2t") -> "ts"
            mime.contains("mp4") -> "mp4"
            mime.startsWith("audio") && mime.contains("mpeg") -> "mp3"
            else -> MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
        }
    }

    // 파일명 사용 금지 특수 문자열 제거
    private fun sanitizeTitleForFileName(title: String): String {
        // Replaces \ / : * ? " < > | with spaces, collapses whitespace runs, trims, and caps the
        // result at 80 characters: "A/B:  C" becomes "A B C".
        return title
            .replace(Regex("[\\\\/:*?\"<>|]"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(80)
    }

    /**
     * Only the base is sanitized; the extension after the last dot is just lowercased. A dot at
     * index 0 counts as part of the base. Example: "Live: Set.MP4" gives "Live Set.mp4".
     */
    private fun sanitizeFullFileName(name: String): String {
        val dot = name.lastIndexOf('.')
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot + 1).lowercase() else ""
        val cleanBase = sanitizeTitleForFileName(base)
        return if (ext.isNotBlank()) "$cleanBase.$ext" else cleanBase
    }

    // 확장자로 MIME 타입 추정
    private fun resolveDownloadMimeType(fileName: String): String? {
        // Extensions outside 2 to 5 characters return null so the caller keeps its own MIME type:
        // "a.mp3" is looked up in MimeTypeMap, "a.x" is not.
        val ext = fileName.substringAfterLast(".", "").lowercase()
        if (ext.isBlank() || ext.length !in 2..5) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    // 다운로드 시작: MP3는 직접 받고, 그 외는 DownloadManager에 맡긴다
    private fun startDownload(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        pageTitle: String? = null,
    ) {
        // The name is settled before the path is chosen, so the MP3 test below can also use its
        // extension.
        val fileName = buildDownloadFileName(url, contentDisposition, mimeType, pageTitle)
        val mime = mimeType.lowercase()
        // Treated as MP3 when the MIME type mentions mp3, is audio with mpeg, or the chosen name
        // ends in .mp3. For example, application/octet-stream with a computed name "Hello.mp3"
        // still takes the direct path.
        val isMp3 = mime.contains("mp3") || (mime.startsWith("audio") && mime.contains("mpeg")) ||
            fileName.substringAfterLast(".", "").lowercase() == "mp3"
        if (isMp3) {
            // 웹뷰의 쿠키와 현재 페이지 주소를 붙여 직접 받는다
            val fallbackReferer = webView.url ?: TARGET_URL
            // Cookies are read on the calling thread. The Referer is the main WebView's page,
            // falling back to the start URL, even when the download began in a popup. The worker
            // thread receives only these values.
            val cookies = CookieManager.getInstance().getCookie(url)
            Toast.makeText(this, "다운로드를 시작합니다: $fileName", Toast.LENGTH_SHORT).show()
            Thread {
                downloadFileManually(url, userAgent, fallbackReferer, cookies, fileName, mimeType)
            }.start()
            return
        }
        // DownloadManager.Request rejects URIs that are not HTTP or HTTPS; that and any other
        // exception become a failure toast instead of a crash.
        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                val cookies = CookieManager.getInstance().getCookie(url)
                // When there are no cookies, an empty Cookie header is still sent.
                addRequestHeader("Cookie", cookies ?: "")
                setDescription("스마트 TV에서 다운로드 중")
                setTitle(fileName)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The file lands in the public Downloads folder under the computed name, and the
                // system shows its own completion notification.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, "다운로드를 시작합니다: $fileName", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "다운로드 실패: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // 소스 파일 직접 다운로드
    private fun downloadFileManually(
        startUrl: String,
        userAgent: String,
        referer: String,
        cookies: String?,
        fileName: String,
        mimeType: String,
    ) {
        // Runs on a worker thread. errorMessage and uri carry state to the shared failure path at
        // the end: any path that does not return early toasts errorMessage and deletes the pending
        // MediaStore entry.
        var errorMessage: String? = null
        var uri: Uri? = null
        try {
            var url = startUrl
            var conn: HttpURLConnection? = null
            var redirectCount = 0
            // 리다이렉트 따라가기 로직 (최대 8번)
            while (redirectCount < 8) {
                // A new connection is opened per hop, and redirects are handled here. That way
                // User-Agent, Referer and cookies are sent again to every hop, and HTTP-to-HTTPS
                // redirects, which HttpURLConnection does not follow on its own, still work.
                val c = URL(url).openConnection() as HttpURLConnection
                conn = c
                c.instanceFollowRedirects = false
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.requestMethod = "GET"
                c.setRequestProperty("User-Agent", userAgent)
                c.setRequestProperty("Referer", referer)
                if (!cookies.isNullOrBlank()) c.setRequestProperty("Cookie", cookies)
                c.connect()
                val code = c.responseCode
                if (code in 300..399) {
                    val location = c.getHeaderField("Location")
                    c.disconnect()
                    conn = null
                    if (location.isNullOrBlank()) {
                        errorMessage = "리다이렉트 주소를 찾을 수 없습니다"
                        break
                    }
                    url = URL(URL(url), location).toString()
                    redirectCount++
                    continue
                }
                // Only 200 counts as success. Any other final status records an HTTP error and
                // leaves conn null, so no file is created.
                if (code != HttpURLConnection.HTTP_OK) {
                    errorMessage = "서버 응답 오류 (HTTP $code)"
                    c.disconnect()
                    conn = null
                }
                break
            }

            // conn is non-null only when the last response was 200.
            val finalConn = conn
            if (finalConn != null) {
                // 파일명 확장자로 알 수 있으면 그 MIME 타입을 우선
                val effectiveMime = resolveDownloadMimeType(fileName) ?: mimeType
                var file: File? = null
                // From API 29, the file is inserted into MediaStore Downloads with IS_PENDING 1,
                // which hides it from other apps until it is complete. Earlier versions write
                // straight into the public folder, which needs the storage permission requested at
                // start.
                val out: OutputStream? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, effectiveMime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    // A null insert or a null stream leaves out null with errorMessage set, which
                    // skips the copy and reaches the failure path.
                    val inserted = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    if (inserted == null) {
                        errorMessage = "파일을 준비하지 못했습니다"
                        null
                    } else {
                        uri = inserted
                        val stream = contentResolver.openOutputStream(inserted)
                        if (stream == null) {
                            errorMessage = "파일을 열지 못했습니다"
                        }
                        stream
                    }
                } else {
                    val downloadsDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    file = File(downloadsDir, fileName)
                    FileOutputStream(file)
                }

                if (out != null) {
                    var totalBytes = 0L
                    // use closes both streams even if a read or write throws. Data is copied in 64
                    // KiB blocks and counted.
                    finalConn.inputStream.use { input ->
                        out.use { fos ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val len = input.read(buffer)
                                // read returns -1 at end of stream, which ends the loop.
                                if (len <= 0) break
                                fos.write(buffer, 0, len)
                                totalBytes += len
                            }
                        }
                    }
                    // An empty body counts as failure, so the pending entry is deleted rather than
                    // published as an empty file.
                    if (totalBytes <= 0L) {
                        errorMessage = "받은 데이터가 0바이트입니다"
                    } else {
                        // Clearing IS_PENDING publishes the entry; on older versions a media scan
                        // makes the new file visible instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                            val values = ContentValues().apply {
                                put(MediaStore.MediaColumns.IS_PENDING, 0)
                            }
                            contentResolver.update(uri, values, null, null)
                        } else if (file != null) {
                            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), null, null)
                        }
                        // The current uri is copied into a val so the posted lambda sees the value
                        // at this point.
                        val savedFileUri = uri
                        runOnUiThread {
                            Toast.makeText(this, "$fileName 다운로드완료", Toast.LENGTH_SHORT).show()
                            showManualDownloadCompleteNotification(fileName, savedFileUri)
                        }
                        // Returning here skips the cleanup below, which would otherwise delete the
                        // finished entry.
                        return
                    }
                }
            }
            conn?.disconnect()
        } catch (e: Exception) {
            // Network, I/O and MediaStore exceptions all end here; a null message gets a generic
            // text.
            errorMessage = e.message ?: "다운로드 중 오류가 발생했습니다"
        }
        // 실패하면 대기 중으로 남은 MediaStore 항목을 지운다
        uri?.let { contentResolver.delete(it, null, null) }
        // The toast goes through runOnUiThread because this code runs on the worker thread.
        runOnUiThread {
            Toast.makeText(this, "다운로드 실패: $errorMessage", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Creating a channel that already exists with the same id leaves it in place, so calling this
     * for every download only keeps it current.
     */
    private fun showManualDownloadCompleteNotification(fileName: String, uri: Uri?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                DOWNLOAD_CHANNEL_ID,
                "다운로드 완료",
                NotificationManager.IMPORTANCE_DEFAULT,
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            manager?.createNotificationChannel(channel)
        }

        val contentIntent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, resolveDownloadMimeType(fileName) ?: "*/*")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
        // fileName.hashCode() serves as both request code and notification id, so a later download
        // with the same name replaces both the notification and its intent through
        // FLAG_UPDATE_CURRENT. FLAG_IMMUTABLE is required from API 31.
        val pendingIntent = try {
            PendingIntent.getActivity(
                this,
                fileName.hashCode(),
                contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } catch (_: Exception) {
            null
        }

        val builder = NotificationCompat.Builder(this, DOWNLOAD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("다운로드완료")
            .setContentText(fileName)
            .setAutoCancel(true)
        if (pendingIntent != null) builder.setContentIntent(pendingIntent)
        val notification = builder.build()

        // From API 33, the notification is posted only with POST_NOTIFICATIONS granted; a
        // SecurityException from a grant revoked in between is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            try {
                NotificationManagerCompat.from(this)
                    .notify(fileName.hashCode(), notification)
            } catch (_: SecurityException) {
            }
        }
    }

    // 페이지 JS가 blob 데이터를 base64 조각으로 넘겨 파일로 저장하는 브릿지
    private inner class BlobDownloadBridge {
        /**
         * Open sessions by id. Each WebView owns one bridge instance, so ids from one page never
         * reach another page's map. An entry is removed by finishFile or closeSessionWithError.
         */
        private val sessions = mutableMapOf<String, BlobDownloadSession>()

        /**
         * Called from the WebView's bridge thread, not the UI thread. Returns a new session id, or
         * an empty string on any failure; the page script treats the empty string as false and
         * reports through onError.
         */
        @JavascriptInterface
        fun openFile(rawFileName: String, mimeType: String): String {
            return try {
                val fileName = sanitizeFileName(rawFileName, mimeType)
                // JS가 넘긴 mimeType(원본 blob의 타입이라 부정확할 수 있음)보다
                // 확장자에서 직접 유추한 MIME 타입을 우선한다 (예: .m4a -> audio/mp4)
                val effectiveMime = resolveMimeTypeFromFileName(fileName) ?: mimeType
                // A random UUID keeps concurrent downloads from sharing a session.
                val sessionId = UUID.randomUUID().toString()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, effectiveMime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    // From API 29, the entry is created pending in MediaStore Downloads; a null
                    // insert or stream ends the call with an empty id.
                    val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                        ?: return ""
                    val out = contentResolver.openOutputStream(uri) ?: return ""
                    sessions[sessionId] = BlobDownloadSession(
                        uri = uri,
                        file = null,
                        out = out,
                        fileName = fileName,
                    )
                } else {
                    val downloadsDir =
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!downloadsDir.exists()) downloadsDir.mkdirs()
                    // Before API 29, the file is opened directly in the public Downloads folder,
                    // truncating any file of the same name.
                    val file = File(downloadsDir, fileName)
                    sessions[sessionId] = BlobDownloadSession(
                        uri = null,
                        file = file,
                        out = FileOutputStream(file),
                        fileName = fileName,
                    )
                }
                sessionId
            } catch (e: Exception) {
                ""
            }
        }

        @JavascriptInterface
        fun writeChunk(sessionId: String, base64Chunk: String) {
            // Chunks for unknown or already closed sessions are ignored, so writes after an error
            // do nothing.
            val session = sessions[sessionId] ?: return
            try {
                // Example: a full 524288-byte slice arrives as 699052 base64 characters and
                // decodes back to 524288 bytes, which are added to bytesWritten. An empty string
                // decodes to zero bytes.
                val bytes = Base64.decode(base64Chunk, Base64.DEFAULT)
                session.out.write(bytes)
                session.bytesWritten += bytes.size
            } catch (e: Exception) {
                // A bad chunk or a write failure closes the session and deletes its pending entry,
                // so the later finishFile call finds nothing.
                closeSessionWithError(sessionId, e.message ?: "쓰기 오류")
            }
        }

        @JavascriptInterface
        fun finishFile(sessionId: String) {
            // The session is removed first, so a repeated finishFile does nothing.
            val session = sessions.remove(sessionId) ?: return
            try {
                session.out.flush()
                session.out.close()

                // A blob that produced no bytes is treated as failed, and on API 29 and later its
                // pending entry is deleted.
                if (session.bytesWritten <= 0L) {
                    session.uri?.let { contentResolver.delete(it, null, null) }
                    runOnUiThread {
                        Toast.makeText(
                            this@MainActivity,
                            "다운로드 실패: 받은 데이터가 0바이트입니다 (원본 blob이 비어있음)",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    return
                }

                // Clearing IS_PENDING publishes the file; before API 29, a media scan registers it
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && session.uri != null) {
                    val values = ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }
                    contentResolver.update(session.uri, values, null, null)
                } else {
                    session.file?.let {
                        MediaScannerConnection.scanFile(
                            this@MainActivity,
                            arrayOf(it.absolutePath),
                            null,
                            null
                        )
                    }
                }
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "${session.fileName} 다운로드완료",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The notification is posted from the bridge thread; only the toasts need
                // runOnUiThread.
                showDownloadCompleteNotification(session)
            } catch (e: Exception) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "다운로드 실패: ${e.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        /**
         * Only shows the message as a toast on the UI thread.
         */
        @JavascriptInterface
        fun onError(message: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "다운로드 실패: $message", Toast.LENGTH_LONG).show()
            }
        }

        /**
         * Used when a write fails: the stream is closed with errors ignored and the partial
         * MediaStore entry deleted. The failure toast is shown even when the session was already
         * gone.
         */
        private fun closeSessionWithError(sessionId: String, message: String) {
            val session = sessions.remove(sessionId)
            if (session != null) {
                try {
                    session.out.close()
                } catch (_: Exception) {
                }
                session.uri?.let { contentResolver.delete(it, null, null) }
            }
            runOnUiThread {
                Toast.makeText(this@MainActivity, "다운로드 실패: $message", Toast.LENGTH_LONG).show()
            }
        }

        // 다운로드 완료 알림
        private fun showDownloadCompleteNotification(session: BlobDownloadSession) {
            // Mirrors showManualDownloadCompleteNotification, using the session's name and URI.
            // Because both use the same channel and a name-based id, a download with the same name
            // replaces the notification from either path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    DOWNLOAD_CHANNEL_ID,
                    "다운로드 완료",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                manager?.createNotificationChannel(channel)
            }

            // 알림 클릭 시 실제 파일을 열 수 있도록 파일 URI를 목적지로 한 Intent를 붙임
            val contentIntent: Intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                session.uri != null
            ) {
                Intent(Intent.ACTION_VIEW).apply {
                    val mimeFromName = resolveMimeTypeFromFileName(session.fileName)
                    setDataAndType(session.uri, mimeFromName ?: "*/*")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            } else {
                Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            val pendingIntent = try {
                PendingIntent.getActivity(
                    this@MainActivity,
                    session.fileName.hashCode(),
                    contentIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } catch (_: Exception) {
                null
            }

            val builder = NotificationCompat.Builder(this@MainActivity, DOWNLOAD_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("다운로드완료")
                .setContentText(session.fileName)
                .setAutoCancel(true)
            if (pendingIntent != null) builder.setContentIntent(pendingIntent)
            val notification = builder.build()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                try {
                    NotificationManagerCompat.from(this@MainActivity)
                        .notify(session.fileName.hashCode(), notification)
                } catch (_: SecurityException) {
                    // 권한이 중간에 회수된 경우: 알림 없이 넘어감
                }
            }
        }

        /**
         * Same 2-to-5 character rule as resolveDownloadMimeType, so both paths guess MIME types
         * alike.
         */
        private fun resolveMimeTypeFromFileName(fileName: String): String? {
            val ext = fileName.substringAfterLast(".", "").lowercase()
            if (ext.isBlank() || ext.length !in 2..5) return null
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        }

        private fun sanitizeFileName(name: String, mimeType: String): String {
            // Only the last path component is kept, and "." or ".." become empty. An empty or
            // blank result is replaced by download_ plus the current time in milliseconds.
            val baseName = name.substringAfterLast('/').substringAfterLast('\\').trim()
                .takeUnless { it == "." || it == ".." }
                .orEmpty()
            val trimmed = baseName.ifBlank { "download_${System.currentTimeMillis()}" }
            // A name whose last dot is followed by 2 to 5 characters is kept; otherwise the MIME
            // extension is appended. "clip" with video/mp4 becomes "clip.mp4", and "Track v1.0"
            // with audio/mpeg becomes "Track v1.0.mp3" because "0" is too short to count.
            if (trimmed.contains(".") && trimmed.substringAfterLast(".").length in 2..5) {
                return trimmed
            }
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
            return if (ext != null) "$trimmed.$ext" else trimmed
        }
    }

    // blob URL을 페이지 JS로 다시 읽어 브릿지로 저장
    private fun downloadBlobViaJs(
        blobUrl: String,
        mimeType: String,
        targetWebView: WebView = webView,
    ) {
        // Backslashes are escaped first, then single quotes, so the URL fits inside single-quoted
        // JavaScript literals without ending them early. The MIME fallback below is escaped the
        // same way.
        val escapedBlobUrl = blobUrl.replace("\\", "\\\\").replace("'", "\\'")
        // Runs for blob downloads the click interceptor did not catch. The name comes from an
        // anchor with this exact href and a download attribute, then the name the interceptor
        // saved, then a timestamp; blob.type wins over the listener's MIME type. Slices of 512 KiB
        // are each sent as base64 before the next is read, so chunks arrive in order: a
        // 1,200,000-byte blob makes three writeChunk calls and then finishFile, while an empty
        // blob goes straight to finishFile.
        val js = """
            (function() {
                var CHUNK_SIZE = 512 * 1024;

                function findDownloadName(url) {
                    var a = document.querySelector('a[href="' + url + '"]');
                    if (a && a.getAttribute('download')) return a.getAttribute('download');
                    return null;
                }

                var fileName = findDownloadName('$escapedBlobUrl') || window.__lastBlobDownloadName || ('download_' + Date.now());

                fetch('$escapedBlobUrl')
                    .then(function(res) { return res.blob(); })
                    .then(function(blob) {
                        var sessionId = AndroidDownloader.openFile(fileName, blob.type || '${mimeType.replace("\\", "\\\\").replace("'", "\\'")}');
                        if (!sessionId) {
                            AndroidDownloader.onError('파일을 준비하지 못했습니다');
                            return;
                        }
                        var offset = 0;
                        function readNext() {
                            if (offset >= blob.size) {
                                AndroidDownloader.finishFile(sessionId);
                                return;
                            }
                            var slice = blob.slice(offset, offset + CHUNK_SIZE);
                            var reader = new FileReader();
                            reader.onloadend = function() {
                                var base64 = String(reader.result).split(',')[1] || '';
                                AndroidDownloader.writeChunk(sessionId, base64);
                                offset += CHUNK_SIZE;
                                readNext();
                            };
                            reader.onerror = function() {
                                AndroidDownloader.onError('파일을 읽는 중 오류가 발생했습니다');
                            };
                            reader.readAsDataURL(slice);
                        }
                        readNext();
                    })
                    .catch(function(e) {
                        AndroidDownloader.onError(String(e));
                    });
            })();
        """.trimIndent()

        // Shown right away, before the page has even fetched the blob; the bridge reports success
        // or failure later.
        Toast.makeText(this, "다운로드를 시작합니다...", Toast.LENGTH_SHORT).show()
        // Runs in the WebView whose page created the blob, which is the popup's own view when
        // called from a popup.
        targetWebView.evaluateJavascript(js, null)
    }
}
