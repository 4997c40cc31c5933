/*
 * Suspends on the container's API call for the Me record; exceptions reach the caller.
 */
package ru.belvodex.app.ui.profile

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Me

suspend fun loadMe(container: AppContainer): Me = container.api.me()
