package com.belvetec.ang.ui.main

// Content type selector that assigns no content type to any item.
@Suppress("ktlint:standard:backing-property-naming")
object InAppStoreTabNoContentType : (Any?) -> Nothing? {
    /**
     * Returning Nothing? gives every item the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
