/*
 * Renders one order feed card from an OrderFeedItem as a Compose layout. The header row shows the
 * category, the car's make and model, and an optional status chip. Below it come a short
 * description and a footer row with the address, the distance, the format and the creation time.
 * The item is fixed at construction and is read on each call of the composable invoke operator.
 */
package ru.belvodex.app.ui.contractor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.belvodex.app.data.OrderFeedItem
import ru.belvodex.app.ui.Chip
import ru.belvodex.app.ui.categoryTitle
import ru.belvodex.app.ui.dateTime
import ru.belvodex.app.ui.formatTitle
import ru.belvodex.app.ui.km
import ru.belvodex.app.ui.theme.ink2
import ru.belvodex.app.ui.theme.ok
import ru.belvodex.app.ui.theme.okSoft
import ru.belvodex.app.ui.theme.warn
import ru.belvodex.app.ui.theme.warnSoft

internal class FeedCardContent(private val item: OrderFeedItem) {

    @Composable
    operator fun invoke() {
        Column(Modifier.padding(14.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the title the remaining width, so the status chip stays pinned
                // to the row's end.
                Text(
                    "${categoryTitle(item.category)} · ${item.car.make} ${item.car.model}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 15.5.sp,
                    modifier = Modifier.weight(1f),
                )
                // At most one chip shows here: the not-drivable warning takes priority, so an item
                // that is both not drivable and already bid on shows only the warning.
                if (item.isNotDrivable) {
                    Chip("Не на ходу", warnSoft, warn)
                } else if (item.myBidId != null) {
                    Chip("Вы откликнулись", okSoft, ok)
                }
            }
            // Capped at two lines so a long description keeps the card's height bounded.
            Text(item.description, modifier = Modifier.padding(top = 3.dp), fontSize = 13.sp,
                maxLines = 2, color = ink2)
            // Top alignment keeps the chip and the timestamp level at their tops when their
            // heights differ.
            Row(
                Modifier.fillMaxWidth().padding(top = 9.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Chip("${item.address} · ${km(item.distanceKm)}",
                    MaterialTheme.colorScheme.surfaceVariant, ink2)
                Text("${formatTitle(item.format)} · ${dateTime(item.createdAt)}",
                    color = ink2, fontSize = 12.5.sp)
            }
        }
    }
}
