/*
 * String helpers for null checks, image urls, file names from urls and comma-joined lists.
 */
package com.belsara.tool

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * 字符串工具（不是android.text.TextUtils）
 */
@OptIn(ExperimentalContracts::class)
object TextUtils {

    fun isEmpty(s: String?): Boolean {
        // The contract lets callers treat s as non-null after a false result, without !!.
        contract { returns(false) implies (s != null) }
        return s == null || s.isEmpty()
    }

    fun isNotEmpty(s: String?): Boolean {
        contract { returns(true) implies (s != null) }
        return !isEmpty(s)
    }

    /**
     * 图片地址：相对路径拼在base后面（之间只留一个"/"），http(s)开头的地址原样返回，空路径返回""。
     * For example base "https://host/api/v1/" and "upload/a.png" give "https://host/api/v1/upload/a.png".
     */
    fun getImgUrl(base: String, path: String?): String {
        // isNullOrEmpty's contract makes path non-null in the lines below.
        if (path.isNullOrEmpty()) return ""
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        // Trimming both sides keeps exactly one slash, e.g. "h/" and "/a.png" give "h/a.png".
        return base.trimEnd('/') + "/" + path.trimStart('/')
    }

    /**
     * 地址的最后一段（去掉?后的参数），用作缓存文件名。
     */
    fun getFileName(url: String): String = url.substringBefore('?').substringAfterLast('/')

    /**
     * 是否为正整数，例如"12"为true，"0"、"-3"、"1.5"为false。
     */
    fun isPositiveInt(s: String): Boolean = s.matches(Regex("\\d+")) && (s.toIntOrNull() ?: 0) > 0

    /**
     * 以","连接，strToList的逆操作。
     */
    fun listToStr(list: List<String>): String = list.joinToString(",")

    /**
     * 按","拆分listToStr的结果。Empty text is not a list and throws IllegalArgumentException.
     */
    fun strToList(s: String): List<String> {
        // "".split(",") would give a one-item list holding "", not an empty list.
        require(s.isNotEmpty()) { "empty list text" }
        return s.split(",")
    }
}
