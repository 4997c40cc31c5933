/*
 * Fetches the current subscription through container.api.subscription.
 */
package ru.belvodex.app.ui.contractor

import ru.belvodex.app.AppContainer

internal suspend fun loadSubscription(container: AppContainer) = container.api.subscription()
