package com.talredor.player.ui

fun IdleScreen() = Unit
