package com.talredor.player.ui

fun PlaybackScreen() = Unit
