// Stand-in for the VPN tunnel (the V2Ray core and Android's VpnService), a device-level host that is
// not rebuilt here: it only records connect and disconnect and the guid of the connected server.
package com.belvetec.ang.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VpnStandIn {
    private val connected = MutableStateFlow<String?>(null)

    /** The guid of the server the tunnel runs to, null while it is down. */
    val connectedGuid: StateFlow<String?> = connected

    /**
     * Sets the guid at once and never fails, unlike a real tunnel start, which can fail.
     */
    fun connect(guid: String) {
        connected.value = guid
    }

    fun disconnect() {
        connected.value = null
    }
}
