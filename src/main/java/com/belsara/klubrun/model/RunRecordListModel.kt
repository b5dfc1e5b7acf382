/*
 * Bundles a list of RunRecordModel entries with total_count, total_kilo and total_time.
 */
package com.belsara.klubrun.model

data class RunRecordListModel(
    var lists: List<RunRecordModel> = mutableListOf(),
    var total_count: String = "",
    var total_kilo: Long = 0,
    var total_time: Long = 0
)
