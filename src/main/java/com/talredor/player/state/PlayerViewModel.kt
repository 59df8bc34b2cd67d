package com.talredor.player.state

class PlayerViewModel
