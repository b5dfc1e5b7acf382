/*
 * Lets the user build a list of cost entries and returns that list to the caller as JSON. Saved
 * entries may arrive as JSON under "price_info". Entries are added or edited through
 * AddCostActivity with request code 4664, and removed by long-press after a confirm dialog.
 * listCost is the one list shared by the adapter and every handler, so each change to it is
 * followed by the matching adapter notify call. The toolbar OK button finishes with RESULT_OK only
 * when the list is non-empty.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.CostAdapter
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.model.CostModel
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil

import kotlinx.android.synthetic.main.activity_signup_cost.*

class SignUpCostActivity : BaseActivity() {
    // The adapter is built over this same list object, so change it in place rather than
    // reassigning it.
    var listCost = mutableListOf<CostModel>()
    lateinit var costAdapter: CostAdapter
    // One dialog is reused for every delete, and each long-press replaces its OK listener.
    lateinit var deleteDialog: OkCancelDialog
    override fun getLayoutId(): Int {
        return R.layout.activity_signup_cost
    }

    override fun initView() {
        deleteDialog = OkCancelDialog(mContext)
        toolbar.setOnOkClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (listCost.size > 0) {
                    // fastjson serializes the whole list, and "size" carries the entry count, e.g.
                    // three entries give size 3.
                    val str = JSON.toJSONString(listCost)
                    val intent = Intent()
                    intent.putExtra("json", str)
                    intent.putExtra("size", listCost.size)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else {
                    ToastUtil.showShort("请设置至少一组价格")
                }
            }

        })
        recycler.layoutManager = LinearLayoutManager(mContext)
        costAdapter = CostAdapter(mContext, listCost)
        costAdapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
                // Sending the position marks this as an edit, so onActivityResult can replace that
                // row when the position comes back.
                val bundle = Bundle()
                bundle.putString("name",listCost[position].name)
                bundle.putString("price",listCost[position].price)
                bundle.putString("price1",listCost[position].price1)
                bundle.putInt("position",position)
                ActivityUtils.openActivity(mContext,AddCostActivity::class.java,bundle,4664)
            }
        })
        costAdapter.setOnItemLongClickListener(object : BaseQuickAdapter.OnItemLongClickListener {
            override fun onItemLongClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int): Boolean {
                val costModel = listCost[position]
                deleteDialog.setInfo("要删除组别：${costModel.name}吗？")
                deleteDialog.setOnOkClickListener(object : OkCancelDialog.OnOkClickListener {
                    override fun onOkClick() {
                        // Removing from the list before notifyItemRemoved keeps the list and the
                        // adapter in step.
                        listCost.removeAt(position)
                        costAdapter.notifyItemRemoved(position)
                    }

                })
                deleteDialog.show()
                // Returning true marks the long press as handled.
                return true
            }

        })
        recycler.adapter = costAdapter
        textAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // No bundle is sent here, so no position goes out; the result's position then
                // falls back to -1 and the entry is appended.
                ActivityUtils.openActivity(mContext, AddCostActivity::class.java, 4664);
            }

        })

    }

    override fun clear() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 4664 matches the request code used by both openActivity calls.
        if (requestCode == 4664 && resultCode == Activity.RESULT_OK) {
            try {
                // The cast throws if data or the extra is missing; the catch below only logs it,
                // and the list stays unchanged.
                val model = data?.getSerializableExtra("model") as CostModel
                // A position of -1 means a new entry, otherwise an edited one
                val position = data?.getIntExtra("position",-1)
                if (position!!>=0){
                    listCost.set(position,model)
                    costAdapter.notifyItemChanged(position)
                }else{
                    listCost.add(model)
                    // A new item sits at the last index, e.g. index 2 after a third entry is
                    // added.
                    costAdapter.notifyItemInserted(listCost.size - 1)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun getIntentData() {
        // A missing bundle or extra becomes an empty string, which skips parsing.
        val priceInfo = intent.extras?.getString("price_info", "")?: ""
        if (TextUtils.isNotEmpty(priceInfo)) {
            try {
                // kotson with Gson parses a JSON array into CostModel objects, and malformed JSON
                // is caught and only logged.
                val savedCosts = StringNullAdapter.gson.fromJson<MutableList<CostModel>>(priceInfo)
                listCost.addAll(savedCosts)
                // This uses costAdapter, so initView must already have created it.
                costAdapter.notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
