/*
 * Supplies views for an indexed city list. The library asks for title holders for index headers
 * and content holders for CityModel rows, and this adapter inflates item_header_index and
 * item_city for them. Binding only copies the header string or the city name into the holder's
 * TextView.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsara.klubrun.R
import com.belsara.klubrun.model.CityModel
import me.yokeyword.indexablerv.IndexableAdapter

class CityAdapter(private val context: Context) : IndexableAdapter<CityModel>() {
    private val mInflater: LayoutInflater

    override fun onCreateTitleViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.item_header_index, parent, false)
        return IndexVH(view)
    }

    override fun onCreateContentViewHolder(parent: ViewGroup?): RecyclerView.ViewHolder {
        val view = mInflater.inflate(R.layout.item_city, parent, false)
        return ContentVH(view)
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String?) {
        // The cast holds only because onCreateTitleViewHolder returns IndexVH; a holder of any
        // other type throws ClassCastException.
        val indexVH = holder as IndexVH
        indexVH.text.text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder?, entity: CityModel?) {
        // A null holder fails this non-null cast; a null entity passes null to setText, which the
        // TextView shows as empty.
        val contentVH = holder as ContentVH
        contentVH.textName.text = entity?.name
    }

    inner class IndexVH(view: View) : RecyclerView.ViewHolder(view) {
        var text: TextView

        init {
            // item_header_index must contain a view with R.id.text.
            text = view.findViewById(R.id.text)
        }
    }

    inner class ContentVH(view: View) : RecyclerView.ViewHolder(view) {
        var textName: TextView

        init {
            textName = view.findViewById(R.id.textName)
        }
    }

    init {
        // Runs during construction, so mInflater is set before the library calls either onCreate
        // method.
        mInflater = LayoutInflater.from(context)
    }
}
