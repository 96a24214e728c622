/*
 * Binds a service so clicking passes its sub_url to the connect callback.
 */
package com.belvetec.ang.ui.main

internal class ServiceConnectClick(private val onConnectToService: (String) -> Unit, private val srv: UserServiceItem) : () -> Unit {
    override fun invoke() {
        onConnectToService(srv.sub_url)
    }
}
