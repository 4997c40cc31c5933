/*
 * Suspends on the container's API call for the Car list; exceptions reach the caller.
 */
package ru.belvodex.app.ui.profile

import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Car

suspend fun loadMyCars(container: AppContainer): List<Car> = container.api.myCars()
