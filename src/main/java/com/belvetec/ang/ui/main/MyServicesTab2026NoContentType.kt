package com.belvetec.ang.ui.main

/**
 * Returns null content type so every item is treated as the same type.
 */
internal object MyServicesTab2026NoContentType : (Any) -> Nothing? {
    /**
     * Every key maps to null, so all items share one content type.
     */
    override fun invoke(key: Any): Nothing? = null
}
