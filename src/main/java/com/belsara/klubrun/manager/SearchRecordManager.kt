/*
 * Keeps a most-recent-first list of search keys as LiveData and mirrors it to MMKV under
 * searchRecord as a JSON array. The singleton loads the stored list once when first created; add
 * and clear update the LiveData first, then persist.
 */
package com.belsara.klubrun.manager

import androidx.lifecycle.MutableLiveData
import com.alibaba.fastjson.JSON
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.tool.TextUtils
import com.tencent.mmkv.MMKV

class SearchRecordManager private constructor() {
    companion object {
        /**
         * Created lazily on first read, so the getter never hands back null despite the nullable
         * type.
         */
        var instance: SearchRecordManager? = null
            get() {
                if (field == null) {
                    field = SearchRecordManager()
                }
                return field
            }
    }

    var liveSearchRecord: MutableLiveData<List<String>> = MutableLiveData()

    init {
        val searchRecord = MMKV.defaultMMKV().decodeString("searchRecord", "")
        if (TextUtils.isNotEmpty(searchRecord)) {
            val searchRecordObj: List<String>? =
                StringNullAdapter.gson.fromJson(searchRecord)
            liveSearchRecord.value = searchRecordObj ?: mutableListOf()
        } else {
            liveSearchRecord.value = mutableListOf()
        }
    }

    fun add(key: String) {
        val searchRecord = mutableListOf<String>()
        searchRecord.addAll(liveSearchRecord.value ?: mutableListOf())
        // Removing before inserting at 0 moves a repeated key to the front, e.g. [b, a] plus a
        // gives [a, b].
        searchRecord.remove(key)
        searchRecord.add(0, key)
        liveSearchRecord.value = searchRecord
        val searchRecordJson: String? = JSON.toJSONString(searchRecord)
        MMKV.defaultMMKV().encode("searchRecord", searchRecordJson)
    }

    fun clear() {
        MMKV.defaultMMKV().encode("searchRecord", "")
        liveSearchRecord.value = mutableListOf()
    }

}
