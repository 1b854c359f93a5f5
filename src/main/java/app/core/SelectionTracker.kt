/*
 * Tracks which positions of a fixed item list are selected, keyed by index in a map; a missing
 * index reads as unselected, and getSelectedItems maps selected indexes back to items.
 */
package app.core

class SelectionTracker<T> (
        private val items: List<T>
    ) {
        /**
         * deselect stores false while clearSelection removes entries; isSelected reads both the
         * same way.
         */
        private val selections: MutableMap<Int, Boolean> = mutableMapOf()

        fun getSelectedItems(): List<T> {
            return items.filterIndexed { index, _ ->
                isSelected(index)
            }
        }

        fun getSelectedCount(): Int {
            return selections.filterValues { it }.count()
        }

        fun isSelected(index: Int): Boolean = selections[index] ?: false

        fun setSelected(index: Int, isSelected: Boolean) {
            // Indexes are not checked against items; an out-of-range index counts in
            // getSelectedCount but never appears in getSelectedItems.
            selections.put(index, isSelected)
        }

        fun select(index: Int) = setSelected(index, true)
        fun deselect(index: Int) = setSelected(index, false)

        fun selectAll() {
            items.forEachIndexed { index, _ ->
                select(index)
            }
        }

        fun deselectAll() {
            items.forEachIndexed { index, _ ->
                deselect(index)
            }
        }

        fun clearSelection() {
            selections.clear()
        }
    }
