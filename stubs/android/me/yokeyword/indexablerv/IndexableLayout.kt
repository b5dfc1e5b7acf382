// Stand-in for IndexableRecyclerView (me.yokeyword.indexablerv): a RecyclerView that groups an IndexableAdapter's items under index letters.
package me.yokeyword.indexablerv

import android.content.Context
import android.icu.text.Transliterator
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

/**
 * Sorts the adapter's items by their index field in uppercase Latin form (Han characters as
 * pinyin) and writes that form back through setFieldPinyinIndexBy. It then shows one title row per
 * first letter A–Z, with any other first character, or an empty field, grouped under "#" after all
 * letters; "apple", "Bob" and "3D" give rows A, apple, B, Bob, #, 3D. Setting adapter makes its
 * notifyDataSetChanged rerun this grouping, and click positions count title rows.
 */
class IndexableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private val recycler = RecyclerView(context)
    private val rows = mutableListOf<Row>()

    /** A title row has no entity; a content row has its entity and its index in the adapter's list. */
    private class Row(val title: String, val entity: IndexableEntity?, val originalPosition: Int)

    init {
        recycler.layoutManager = LinearLayoutManager(context)
        addView(recycler, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    var layoutManager: RecyclerView.LayoutManager?
        get() = recycler.layoutManager
        set(value) {
            recycler.layoutManager = value
        }

    var adapter: IndexableAdapter<*>? = null
        set(value) {
            field?.mObserver = null
            field = value
            value?.mObserver = Runnable { rebuild() }
            recycler.adapter = if (value == null) null else RowAdapter(value)
            rebuild()
        }

    /** This layout draws no side index bar, so there is no touched-letter overlay to place. */
    fun setOverlayStyle_Center() {
    }

    private fun rebuild() {
        rows.clear()
        val items = adapter?.items ?: emptyList<IndexableEntity>()
        val sorted = items.mapIndexed { i, e -> Triple(pinyin(e.fieldIndexBy ?: "").also { e.setFieldPinyinIndexBy(it) }, e, i) }
            .sortedWith(compareBy({ letter(it.first) == "#" }, { letter(it.first) }, { it.first }))
        var last: String? = null
        for ((py, entity, i) in sorted) {
            val title = letter(py)
            if (title != last) rows.add(Row(title, null, -1))
            last = title
            rows.add(Row(title, entity, i))
        }
        recycler.adapter?.notifyDataSetChanged()
    }

    /** The field in Latin letters, Chinese characters replaced by their pinyin. */
    private fun pinyin(field: String): String =
        hanLatin.transliterate(field).uppercase(Locale.ROOT)

    private fun letter(py: String): String {
        val c = py.firstOrNull() ?: return "#"
        return if (c in 'A'..'Z') c.toString() else "#"
    }

    private inner class RowAdapter(val source: IndexableAdapter<*>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Suppress("UNCHECKED_CAST")
        private val typed = source as IndexableAdapter<IndexableEntity>

        override fun getItemCount() = rows.size

        override fun getItemViewType(position: Int) = if (rows[position].entity == null) TYPE_TITLE else TYPE_CONTENT

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == TYPE_TITLE) return typed.onCreateTitleViewHolder(parent)
            val holder = typed.onCreateContentViewHolder(parent)
            holder.itemView.setOnClickListener { v ->
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val row = rows[position]
                typed.onItemContentClickListener?.onItemClick(v, row.originalPosition, position, row.entity)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            if (row.entity == null) typed.onBindTitleViewHolder(holder, row.title)
            else typed.onBindContentViewHolder(holder, row.entity)
        }
    }

    companion object {
        private const val TYPE_TITLE = 1
        private const val TYPE_CONTENT = 2
        private val hanLatin: Transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }
    }
}
