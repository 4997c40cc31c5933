/*
 * Fetches the contractor's order feed through container.api.feed.
 */
package ru.belvodex.app.ui.contractor

import ru.belvodex.app.AppContainer

internal suspend fun loadFeedItems(container: AppContainer) = container.api.feed()
