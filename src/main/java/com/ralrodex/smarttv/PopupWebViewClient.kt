/*
 * Handles navigation inside a popup WebView. On each page start it injects a script that turns
 * window.open calls and target=_blank links into same-window navigations tagged with a
 * target=blank query parameter. The same script streams clicked blob: downloads to the
 * AndroidDownloader JavaScript interface in chunks. shouldOverrideUrlLoading then routes each URL:
 * the stop parameter and link: and tel: schemes go to the activity, while non-HTTP, tagged or
 * forced-external URLs open externally and close the popup. The first in-place HTTP load shows the
 * dialog, and dialogShown is shared with the caller to track it.
 */
package com.ralrodex.smarttv

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ralrodex.smarttv.MainActivity.Companion.handleShareLink
import com.ralrodex.smarttv.MainActivity.Companion.hasParam
import com.ralrodex.smarttv.MainActivity.Companion.isForceExternalHost
import com.ralrodex.smarttv.MainActivity.Companion.openInExternalBrowser
import kotlin.jvm.internal.Ref

// ====================== [팝업(_blank) 어댑터] ======================
class PopupWebViewClient(
    private val activity: MainActivity,
    private val dialogShown: Ref.BooleanRef,
    private val popupWebView: WebView
) : WebViewClient() {

    /**
     * The script runs again on every page start. The MutationObserver rewrites links added later,
     * and the window flag keeps the blob click handler from being registered twice in one
     * document.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The blob handler listens in the capture phase and cancels the click before navigation.
        // It names the file from the download attribute, else the sanitized title, else a
        // timestamp, and adds mp3 or mp4 when the link text names one and the name has no
        // extension; title 'My: Song' with label 'Download MP3' gives 'My Song.mp3'. The data goes
        // out as base64 slices of 512 KiB through openFile, writeChunk and finishFile, so 1.2 MiB
        // takes three writeChunk calls. A missing session id, a read error or a fetch failure goes
        // to onError.
        view?.evaluateJavascript("""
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
                            .catch(function(err) {
                                AndroidDownloader.onError(String(err));
                            });
                    }, true);
                }
            })();
        """, null)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Requests with no URL or no scheme are left for the WebView to load.
        val url = request?.url ?: return false
        val scheme = url.scheme ?: return false

        // Checked before the scheme, so a matching stop parameter reaches forceKillApp whatever
        // the URL's scheme.
        if (url.hasParam("stop", "stop")) {
            activity.forceKillApp()
            return true
        }

        // Custom link: and tel: URLs are handled here and never loaded in the popup.
        if (scheme == "link") {
            activity.handleShareLink(url.toString())
            return true
        }

        if (scheme == "tel") {
            activity.placeCall(url)
            return true
        }

        val isHttpUrl = scheme == "http" || scheme == "https"
        // Rewritten _blank links arrive here carrying target=blank, so they leave the popup for
        // the external browser.
        if (!isHttpUrl || url.hasParam("target", "blank") || url.isForceExternalHost()) {
            activity.openInExternalBrowser(url)
            // When the dialog is up it is dismissed through the activity; otherwise the unused
            // popup WebView is destroyed here.
            if (dialogShown.element) activity.dismissPopupDialog() else popupWebView.destroy()
            return true
        }

        // Only the first in-place HTTP load shows the dialog, and the flag stops later navigations
        // from showing it again.
        if (!dialogShown.element) {
            activity.showPopupDialog(popupWebView)
            dialogShown.element = true
        }
        // Returning false lets the WebView load the HTTP URL itself inside the popup.
        return false
    }
}
