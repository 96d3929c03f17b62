/*
 * Plays the audio of a remote media URL through one ExoPlayer held in this object. start always
 * tears down any earlier player through stop. It then builds a new player whose HTTP requests
 * carry the given cookie and referer, turns off video tracks and begins playback at the requested
 * offset. stop releases the player and returns its last position, which can be passed back into
 * start to resume.
 */
package com.ralrodex.smarttv

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

object NativeAudioPlayer {
    private const val TAG = "NativeAudioPlayer"
    /**
     * Null whenever nothing is playing; start sets it and stop clears it, so at most one player
     * exists at a time.
     */
    private var exoPlayer: ExoPlayer? = null

    @SuppressLint("UnsafeOptInUsageError")
    fun start(context: Context, url: String, startPositionMs: Long, cookie: String?, referer: String?) {
        // Releasing first stops an earlier player from playing on, and from being left unreleased,
        // when start is called again.
        stop()

        Log.d(TAG, "start() 호출됨 url=${url} startPositionMs=${startPositionMs} cookiePresent=${!cookie.isNullOrBlank()} referer=${referer}")

        // 세션 쿠키와 Referer가 있으면 요청 헤더로 함께 전달한다.
        val requestHeaders = mutableMapOf<String, String>()
        // Blank or null values are left out rather than sent as empty headers.
        if (!cookie.isNullOrBlank()) requestHeaders["Cookie"] = cookie
        if (!referer.isNullOrBlank()) requestHeaders["Referer"] = referer

        // Cross-protocol redirects are allowed, so a redirect between http and https is followed
        // instead of failing playback.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent("Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            .setDefaultRequestProperties(requestHeaders)
            .setAllowCrossProtocolRedirects(true)

        val mediaSourceFactory = DefaultMediaSourceFactory(context)
            .setDataSourceFactory(httpDataSourceFactory)

        exoPlayer = ExoPlayer.Builder(context.applicationContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
            .apply {
                // 비디오 트랙은 비활성화해 음성만 재생하도록 필터링
                trackSelectionParameters = trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .build()

                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        val stateStr = when (playbackState) {
                            Player.STATE_IDLE -> "IDLE"
                            Player.STATE_BUFFERING -> "BUFFERING"
                            Player.STATE_READY -> "READY"
                            Player.STATE_ENDED -> "ENDED"
                            else -> "UNKNOWN($playbackState)"
                        }
                        Log.d(TAG, "재생 상태 변경: $stateStr")
                    }
                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        Log.d(TAG, "isPlaying 변경: $isPlaying")
                    }
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e(TAG, "재생 실패: ${error.errorCodeName} - ${error.message}", error)
                    }
                })

                // A negative start position is clamped to 0, so -500 starts from the beginning.
                setMediaItem(MediaItem.fromUri(url), startPositionMs.coerceAtLeast(0))
                playWhenReady = true
                prepare()
            }
    }

    fun stop(): Long {
        // Returns -1 when no player exists, so a caller can tell nothing playing apart from
        // position 0. The position is captured before stop and release tear the player down.
        val player = exoPlayer ?: return -1L
        val pos = player.currentPosition
        player.stop()
        player.release()
        exoPlayer = null
        return pos
    }
}
