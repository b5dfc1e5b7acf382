/*
 * Wraps a private list so every add or clear is reported to the listener, while getList hands out
 * a copy.
 */
package com.belsara.klubrun.utils

class LiveList<T>(private var dataChangeListener: DataChangeListener<T>) {
    private val items: MutableList<T> = ArrayList()

    fun getList(): List<T> {
        return ArrayList(items)
    }

    fun add(element: T) {
        items.add(element)
        // Size is read after adding, so the first add on an empty list reports 1.
        dataChangeListener.onAdd(items.size, element)
    }

    fun clear() {
        items.clear()
        dataChangeListener.onClear()
    }

    interface DataChangeListener<T> {
        fun onAdd(afterSize: Int, item: T)
        fun onClear()
    }
}
