package com.belsara.tool

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 精确的加减乘除：以十进制BigDecimal计算，结果为Double。
 * Int and Long operands are taken as they are, so a distance in metres can be divided directly.
 */
object Arith {

    private const val DEF_DIV_SCALE = 10

    fun add(v1: Number, v2: Number): Double = BigDecimal(v1.toString()).add(BigDecimal(v2.toString())).toDouble()

    fun mul(v1: Number, v2: Number): Double = BigDecimal(v1.toString()).multiply(BigDecimal(v2.toString())).toDouble()

    /**
     * 除法，四舍五入到scale位小数，例如div(1234.0, 1000.0, 2)为1.23。
     */
    fun div(v1: Number, v2: Number, scale: Int = DEF_DIV_SCALE): Double =
        BigDecimal(v1.toString()).divide(BigDecimal(v2.toString()), scale, RoundingMode.HALF_UP).toDouble()
}
