package com.belvetec.ang.ui.main

/**
 * The one setting every portal URL is built from; the system property "portal.base" points it at
 * another server (the tests and the start use the stand-in on 127.0.0.1).
 */
internal val portalBase: String
    get() = System.getProperty("portal.base") ?: "https://shop.example"
