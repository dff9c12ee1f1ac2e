package tz.co.thamani.hotspot.ui

import androidx.compose.ui.graphics.Color

// A uniform activity row for the home feed.
internal data class Feed(
    val icon: String,
    val title: String,
    val sub: String,
    val at: String,
    val color: Color,
)
