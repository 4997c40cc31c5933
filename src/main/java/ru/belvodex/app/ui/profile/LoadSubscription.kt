/*
 * Suspends on the container's API call for the Subscription; exceptions reach the caller.
 */
package ru.belvodex.app.ui.profile

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Subscription

suspend fun loadSubscription(container: AppContainer): Subscription = container.api.subscription()
