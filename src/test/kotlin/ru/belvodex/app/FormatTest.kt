/*
 * Checks the ui formatters on fixed values: rub groups thousands and leaves 990 ungrouped, km
 * gives metres under 1 km and one decimal with a comma above it, and statusTitle falls back to the
 * raw code.
 */
package ru.belvodex.app

import org.junit.Assert.assertEquals
import org.junit.Test

import ru.belvodex.app.ui.km
import ru.belvodex.app.ui.rub
import ru.belvodex.app.ui.statusTitle

class FormatTest {
    @Test
    fun pricesGroupThousandsWithASpace() {
        // The Russian locale groups with a no-break space.
        assertEquals("12 500 ₽", rub(12500).replace('\u00a0', ' '))
        assertEquals("990 ₽", rub(990))
    }

    @Test
    fun distancesUnderAKilometreAreInMetres() {
        assertEquals("350 м", km(0.35))
        assertEquals("2,3 км", km(2.34))
    }

    @Test
    fun unknownStatusesShowTheirCode() {
        assertEquals("Исполнитель выбран", statusTitle("ASSIGNED"))
        assertEquals("ARCHIVED", statusTitle("ARCHIVED"))
    }
}
