package ru.belvodex.app.ui.customer

import androidx.compose.runtime.MutableState
import ru.belvodex.app.AppContainer
import ru.belvodex.app.data.Order
import ru.belvodex.app.data.apiCall

private suspend fun reloadOrder(
    busy: MutableState<Boolean>,
    container: AppContainer,
    order: Order,
    reload: MutableState<Int>
) {
    busy.value = true

    // Failures are caught here, so busy is always reset below.
    val result = runCatching { apiCall { container.loadOrder(order) } }
    if (result.isSuccess) {
        // The reload counter changes only when loading succeeds.
        reload.value++
    }

    busy.value = false
}
