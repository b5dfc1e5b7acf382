/*
 * Keeps a full city list and a query, and recomputes the filtered results whenever either changes,
 * mirroring the result names into a simple list adapter. bindDatas and bindQueryText may run
 * before the view exists. Then filter only updates results, and onViewCreated runs it again to
 * fill the new adapter. Row taps index results directly, because it holds the same order as the
 * adapter's names.
 */
package com.belsara.klubrun.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import com.belsara.klubrun.R
import com.belsara.klubrun.model.CityModel
import kotlinx.android.synthetic.main.fragment_city_search.*

/**
 * The search results over the city list: the bound cities whose name contains the query text.
 * A tap on a result is reported through OnItemClickListener.
 */
class CitySearchFragment : Fragment() {

    interface OnItemClickListener {
        fun onItemClick(model: CityModel)
    }

    private val datas = mutableListOf<CityModel>()
    // Same order as the adapter rows, so a list position picks the matching city.
    private val results = mutableListOf<CityModel>()
    private var query = ""
    private var listener: OnItemClickListener? = null
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_city_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, ArrayList<String>())
        listCitySearch.adapter = adapter
        listCitySearch.emptyView = textCitySearchEmpty
        listCitySearch.setOnItemClickListener { _, _, position, _ ->
            listener?.onItemClick(results[position])
        }
        filter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // With a null adapter, filter skips the adapter while there is no view.
        adapter = null
    }

    fun bindDatas(list: List<CityModel>) {
        datas.clear()
        datas.addAll(list)
        filter()
    }

    fun bindQueryText(query: String) {
        this.query = query.trim()
        filter()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    private fun filter() {
        results.clear()
        // A blank query matches nothing rather than every city, so an empty query shows the empty
        // view.
        if (query.isNotEmpty()) datas.filterTo(results) { it.name.contains(query, ignoreCase = true) }
        adapter?.let {
            it.clear()
            it.addAll(results.map { city -> city.name })
        }
    }
}
