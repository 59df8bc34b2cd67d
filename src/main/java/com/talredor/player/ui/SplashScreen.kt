package com.talredor.player.ui

fun SplashScreen() = Unit
