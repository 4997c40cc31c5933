package ru.belvodex.app.ui.contractor

/**
 * Default content type for feed list items: none.
 */
internal object FeedItemsContentTypeDefault : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all feed items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
