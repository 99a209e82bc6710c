package com.jalmeto.xtreamiptv.ui

// Selector that yields no key for any item.
object ApplySortSelector : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so all items compare equal.
     */
    override fun invoke(item: Any?): Nothing? = null
}
