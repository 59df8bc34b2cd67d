/*
 * Picks which of the three screens to render from the licence flag and the current song, and
 * supplies the view helpers they build with. IdleScreen and PlaybackScreen call showScreen, which
 * clears and rebuilds root only when the name kept in root's tag differs, so repeated renders of
 * the same screen only update their text.
 */
package com.talredor.player.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.talredor.player.MainActivity
import com.talredor.player.license.PlayerLicenseManager.LicenseState
import com.talredor.player.state.PlayerUiState

/** The splash until the licence allows, then Idle while no song is current, else Playback. */
fun PlayerRoot(activity: MainActivity, root: FrameLayout, license: LicenseState, allowed: Boolean, state: PlayerUiState) {
    val playing = allowed && state.currentSong != null
    // The ticker gets the queue text only during playback and is emptied otherwise.
    activity.showTicker(if (playing) QueueTicker(state.queue) else "")
    when {
        !allowed -> SplashScreen(root, license)
        !playing -> IdleScreen(root, state, license)
        else -> PlaybackScreen(activity, root, state)
    }
}

/** Clears root for the named screen; false when it shows it already. */
internal fun showScreen(root: FrameLayout, name: String): Boolean {
    if (root.tag == name) return false
    (root.getChildAt(0) as? WebView)?.destroy()
    root.removeAllViews()
    root.tag = name
    return true
}

internal fun label(context: Context, text: String = "", background: Int = 0) = TextView(context).apply {
    this.text = text
    textSize = 22f
    setTextColor(Color.WHITE)
    setPadding(24, 12, 24, 12)
    setBackgroundResource(background)
}

internal fun column(context: Context, background: Int) = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    setPadding(32, 32, 32, 32)
    setBackgroundResource(background)
}

internal fun FrameLayout.place(view: View, gravity: Int, width: Int = WRAP_CONTENT) =
    addView(view, FrameLayout.LayoutParams(width, WRAP_CONTENT, gravity))
