/*
 * Binds cart items to item_shopcar rows with name, quantity, image and a check icon drawn from
 * isChecked, and registers child clicks on the check, quantity, plus, minus and root views.
 * Selection is kept on each model's isChecked flag. selectedAll sets that flag on every row and
 * redraws. The price, id and JSON methods read mData at call time, so they reflect whatever the
 * click handler last changed.
 */
package com.belsara.klubrun.adapter

import android.content.Context
import android.widget.ImageView

import com.alibaba.fastjson.JSON
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.belsara.imageloader.GlideLoadUtils
import com.belsara.klubrun.R
import com.belsara.klubrun.model.ShopCarModel
import com.belsara.tool.Arith
import com.belsara.tool.TextUtils
import com.belsara.klubrun.web.RiceHttpK

class ShopCarAdapter(var context: Context, data: MutableList<ShopCarModel>, var mode: Int = MODE_SHOP_CAR) : BaseQuickAdapter<ShopCarModel, BaseViewHolder>(R.layout.item_shopcar, data) {
    var onSelectedListener: OnSelectedListener? = null
    var onNumberChangeListener: OnNumberChangeListener? = null

    override fun convert(helper: BaseViewHolder, bean: ShopCarModel) {


        helper.setText(R.id.textName, bean.name)
                .setText(R.id.textNumber, bean.num.toString())

        val imgIcon = helper.getView<ImageView>(R.id.imgIcon)


        // Passes the dp_6 dimension in pixels to glideLoad, along with the image URL built from
        // base_url.
        GlideLoadUtils.getInstance().glideLoad(context, TextUtils.getImgUrl(RiceHttpK.base_url, bean.image),context.resources.getDimensionPixelOffset(R.dimen.dp_6), imgIcon)

        //选中与否
        if (bean.isChecked) {
            helper.setImageDrawable(R.id.imgCheck, mContext.resources.getDrawable(R.drawable.icon_checked))
        } else {
            helper.setImageDrawable(R.id.imgCheck, mContext.resources.getDrawable(R.drawable.icon_uncheck))
        }


        // Clicks on these views go to the adapter's child-click listener. The caller handles
        // check toggling and quantity changes.
        helper.addOnClickListener(R.id.imgCheck)
        helper.addOnClickListener(R.id.textNumber)
        helper.addOnClickListener(R.id.imgAdd)
        helper.addOnClickListener(R.id.imgSub)
        helper.addOnClickListener(R.id.constraintRoot)

    }

    /**
     * 所有选中
     */
    fun selectedAll(checked: Boolean) {
        mData.map { it.isChecked = checked }
        notifyDataSetChanged()

    }

    /**
     * Only checked items are serialised. id goes through toInt, so it must be
     * numeric, e.g. [{"id":3,"number":2}].
     */
    fun getIdAndNumJson(): String =   JSON.toJSONString(mData.filter { it.isChecked }.map { IdNum(it.id.toInt(),it.num) })

    /**
     * 是否全选
     */
    fun isSelectedAll() = mData.none { !it.isChecked }

    /**
     * 所有items价格
     */
    fun getAllPrice(): String {
        // Sums num times price over every item, checked or not; num 2 at 3.5 plus num 1 at 4.0
        // gives the currency string followed by 11.0.
        var price = 0.0
        mData.map {
            price = Arith.add(price, Arith.mul(it.num.toDouble(), it.price))
        }
        return context.resources.getString(R.string.CNY) + price.toString()
    }

    /**
     * 已经选中items的价格
     */
    fun getSelectedPrice(): String {
        // Same sum as getAllPrice but over checked items only; with none checked the result is the
        // currency string followed by 0.0.
        var price = 0.0
        mData.filter { it.isChecked }.map {
            price = Arith.add(price, Arith.mul(it.num.toDouble(), it.price))
        }
        return context.resources.getString(R.string.CNY) + price.toString()
    }

    /**
     * 已经选中的items
     */
    fun getSelectedItems(): List<ShopCarModel> = mData.filter { it.isChecked }

    /**
     * 已经选中的ids
     */
    fun getSelectedIds(): String {
        var result = ""
        mData.filter { it.isChecked }.map { result += (it.id.toString() + ",") }
        // Drops the trailing comma: checked ids 3 and 5 become "3,5", a single id "5," becomes
        // "5", and with nothing checked the string stays empty.
        if (result.length > 1) {
            result = result.substring(0, result.lastIndex)
        }
        return result

    }




    interface OnSelectedListener {
        fun onSelected(isSelectedAll: Boolean)
    }

    interface OnNumberChangeListener {
        fun onNumberChange(number: Int)
    }

    companion object {
        const val MODE_SHOP_CAR=0   //购物车
        const val MODE_INFO=1  //商品详情
    }


    /**
     * Holds one checked item's numeric id and quantity; its field names become the JSON keys in
     * getIdAndNumJson.
     */
    data class  IdNum(var id:Int=0, var number:Int=0)

}
