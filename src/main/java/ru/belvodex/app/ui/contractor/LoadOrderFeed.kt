/*
 * Loads the order feed via container.api.feed, the same call.
 */
package ru.belvodex.app.ui.contractor

import ru.belvodex.app.AppContainer

internal suspend fun loadOrderFeed(container: AppContainer) = container.api.feed()
