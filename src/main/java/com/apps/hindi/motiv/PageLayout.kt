/*
 * Gives each page theme an integer code; of looks a code up, so of(2) is Sepia and of(7) is null.
 */
package com.apps.hindi.motiv

enum class PageLayout(val value: Int) {
    Day(0), Night(1), Sepia(2), DarkGrey(3), LiteGrey(4), Green(5), ClassicPaper(6);

    companion object {
        private val values = PageLayout.values()
        fun of(value: Int): PageLayout? {
            for (v in values) {
                if (v.value == value) return v
            }
            return null
        }
    }
}
