/*
 * Declares the app's Application subclass, which adds no state or behavior to the platform base
 * class.
 */
package com.talredor.player

import android.app.Application

class PlayerApplication : Application()
