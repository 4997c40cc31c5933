/*
 * Suspends on the container's API call for the Plan list; exceptions reach the caller.
 */
package ru.belvodex.app.ui.profile

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Plan

suspend fun loadPlans(container: AppContainer): List<Plan> = container.api.plans()
