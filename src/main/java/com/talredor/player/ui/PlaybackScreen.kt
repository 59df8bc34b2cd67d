/*
 * Shows the current song in a WebView running the YouTube IFrame API page, with a status label on
 * top and a scrolling bar holding the activity's ticker text at the bottom; nothing happens when
 * no song is current. The views are built once per screen. Each later call either loads a fresh
 * page when the song id differs from the WebView's tag or, for the same song, pushes volume and
 * play or pause through the page's command function. The page reports state changes back through
 * PlayerEvents, which hands them to activity.update as onPlayerEvent calls.
 */
package com.talredor.player.ui

import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.talredor.player.MainActivity
import com.talredor.player.R
import com.talredor.player.state.PlayerUiState
import com.talredor.shared.models.PlayerState

/** The current song in a YouTube IFrame API page, under the status and the ticker bar. */
fun PlaybackScreen(activity: MainActivity, root: FrameLayout, state: PlayerUiState) {
    val song = state.currentSong ?: return
    if (showScreen(root, "playback")) {
        root.addView(WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            addJavascriptInterface(PlayerEvents(activity), "PlayerEvents")
        })
        root.place(label(activity, background = R.drawable.bg_player_status), Gravity.TOP or Gravity.START)
        (activity.tickerText.parent as? ViewGroup)?.removeView(activity.tickerText)
        val bar = HorizontalScrollView(activity).apply { setBackgroundResource(R.drawable.bg_player_ticker) }
        bar.addView(activity.tickerText)
        root.place(bar, Gravity.BOTTOM, MATCH_PARENT)
    }
    val web = root.getChildAt(0) as WebView
    // The tag remembers which song the page was loaded for, so volume or pause changes do not
    // reload the video.
    if (web.tag != song.id) {
        web.tag = song.id
        val page = PLAYER_PAGE.replace("VIDEO_ID", song.youtubeVideoId).replace("VOLUME", "${state.volume}")
        web.loadDataWithBaseURL("https://www.youtube.com", page, "text/html", "utf-8", null)
    } else {
        val playOrPause = if (state.playerState == PlayerState.Paused) "pauseVideo" else "playVideo"
        web.evaluateJavascript("command('setVolume', ${state.volume}); command('$playOrPause')", null)
    }
    val stateText = when (state.playerState) {
        PlayerState.Loading -> "Đang tải"
        PlayerState.Playing -> "Đang phát"
        PlayerState.Paused -> "Tạm dừng"
        else -> "Lỗi phát"
    }
    (root.getChildAt(1) as TextView).text = "${song.title} - ${song.requestedBy}\n$stateText | Âm lượng: ${state.volume}" +
        " | Giọng hát: ${if (state.vocalEnabled) "bật" else "tắt"}"
    root.getChildAt(2).visibility = activity.tickerText.visibility
}

/** The page's bridge: its calls come on a background thread and are applied on the main one. */
class PlayerEvents(private val activity: MainActivity) {
    @JavascriptInterface
    fun onEvent(event: String) = activity.update { onPlayerEvent(event) }
}

private const val PLAYER_PAGE = """<body style="margin:0;height:100vh"><div id="player"></div>
<script src="https://www.youtube.com/iframe_api"></script><script>
var player, events = {0: 'ended', 1: 'playing', 2: 'paused'};
function command(name, value) { if (player && player[name]) player[name](value); }
function onYouTubeIframeAPIReady() { player = new YT.Player('player', {width: '100%', height: '100%', videoId: 'VIDEO_ID',
  playerVars: {autoplay: 1, controls: 0}, events: {onReady: function () { command('setVolume', VOLUME); command('playVideo'); },
  onStateChange: function (e) { if (events[e.data]) PlayerEvents.onEvent(events[e.data]); },
  onError: function () { PlayerEvents.onEvent('error'); }}}); }
</script>"""
