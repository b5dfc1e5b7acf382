package com.belsara.klubrun.model

/**
 * Every field defaults to an empty string or list, so absent values read as empty, not null.
 */
data class SystemModel(
    var boold_type: MutableList<String> = mutableListOf(),//血型
    var hide_rule: String = "",//隐藏规则
    var jacket_type: MutableList<String> = mutableListOf(),//外套规格
    var service_phone: String = "",//服务热线
    var captain_url: String = "",//团队管理手册文件 的下载地址
    var own_url: String = "",//个人信息模板下载地址	文件下载地址
    var shoes_type: MutableList<String> = mutableListOf(),//运动鞋规格	
    var trousers_type: MutableList<String> = mutableListOf(),//领队裤子规格
    var reportTypeList: MutableList<IdNameModel> = mutableListOf()//举报类型列表

)
