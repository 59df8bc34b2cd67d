/*
 * Advertises the player on the local network through DNS-SD, so other devices can find it by
 * service name and port. The stored listener is the handle that links the two calls: register
 * publishes under a new listener, and unregister withdraws whatever that listener registered.
 */
package com.talredor.player.connection

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

class PlayerNsdPublisher(
    private val context: Context,
) {
    private val nsdManager: NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    private var listener: NsdManager.RegistrationListener? = null

    fun register(serviceName: String, port: Int) {
        // NsdManager rejects a listener that is already in use, so any earlier registration is
        // dropped before a new listener is made.
        unregister()
        val serviceInfo = NsdServiceInfo().apply {
            this.serviceName = serviceName
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("app", "TalreDor")
            setAttribute("version", "1")
            setAttribute("deviceName", serviceName)
        }
        listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = Unit
            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
        }
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener!!)
    }

    fun unregister() {
        listener?.let { activeListener ->
            runCatching { nsdManager.unregisterService(activeListener) }
        }
        listener = null
    }

    companion object {
        const val SERVICE_TYPE = "_android-karaoke._tcp."
    }
}
