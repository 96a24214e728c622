package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ServersCache

/**
 * Click handler for a single location row: selects [srv] by GUID.
 */
internal class ServersTab2026SelectServerAction(
    private val onSelectServer: (String) -> Unit,
    private val srv: ServersCache
) : () -> Unit {
    override fun invoke() {
        // Only the guid from srv reaches the callback, never the whole entry.
        onSelectServer(srv.guid)
    }
}
