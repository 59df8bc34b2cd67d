package com.talredor.player.ui

fun PlayerRoot() = Unit
