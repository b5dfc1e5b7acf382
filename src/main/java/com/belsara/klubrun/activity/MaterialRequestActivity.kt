/*
 * Shows a selectable list of materials with per-row quantities, keeps a running total of the
 * selected rows, and submits the selection as a material order. initView wires the row, select-all
 * and submit controls, then calls initData, which loads the list. The activity's list and the
 * adapter share one mutable list, and every count or check change is followed by a refresh of the
 * total text. submit sends the adapter's selected id/quantity data and either opens checkout or
 * shows a success toast, depending on the returned price.
 */
package com.belsara.klubrun.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.fangtao.ftlibrary.gson.StringNullAdapter
import com.github.salomonbrys.kotson.fromJson
import com.ohmerhe.kolley.request.Http
import com.orhanobut.logger.Logger
import com.belsara.dialog.InputDialog
import com.belsara.dialog.OkCancelDialog
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.MyApplication
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.ShopCarAdapter
import com.belsara.klubrun.model.ListsModel
import com.belsara.klubrun.model.OrderNumberModel
import com.belsara.klubrun.model.ShopCarModel
import com.belsara.klubrun.web.PublicModel
import com.belsara.klubrun.web.RiceHttpK
import com.belsara.tool.ActivityUtils
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_material_request.*
import java.nio.charset.Charset

class MaterialRequestActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_material_request
    }

    override fun getIntentData() {

    }

    /**
     * This same instance is handed to ShopCarAdapter, so the adapter and this activity read and
     * write the same row objects.
     */
    var list = mutableListOf<ShopCarModel>()
    lateinit var shopcarAdapter: ShopCarAdapter
    override fun initView() {
        // Built before the row listener is registered, because the textNumber branch reuses this
        // single dialog for every row.
        inputDialog = InputDialog(mContext, "请输入申请数量")
        recycler.layoutManager = LinearLayoutManager(mContext)
        shopcarAdapter = ShopCarAdapter(mContext, list)
        shopcarAdapter.setOnItemChildClickListener { adapter, view, position ->
            when (view.id) {
                R.id.imgSub -> {
                    // The minus button never takes a count below 1; at 1 the tap only refreshes
                    // the view and the total.
                    if (list[position].num > 1) {
                        list[position].num = list[position].num - 1
                    }
                    shopcarAdapter.notifyDataSetChanged()
                    textTotal.text = shopcarAdapter.getSelectedPrice()
                }
                R.id.imgAdd -> {
                    // The plus button stops at 99: a row at 98 goes to 99, and a row at 99 stays
                    // at 99.
                    if (list[position].num < 99) {
                        list[position].num = list[position].num + 1
                    }
                    shopcarAdapter.notifyDataSetChanged()
                    textTotal.text = shopcarAdapter.getSelectedPrice()
                }
                R.id.textNumber -> {
                    //输入数量
                    inputDialog.content = list[position].num.toString()

                    // The OK listener is replaced on every tap, so the lambda captures the
                    // position of the row just tapped and writes the value only to that row.
                    inputDialog.setOnOkClickListener {
                        // Input that is empty or not a positive integer leaves the count unchanged
                        // and only shows a toast.
                        if (!TextUtils.isEmpty(it) && TextUtils.isPositiveInt(it)) {
                            list[position].num = it.toInt()
                            shopcarAdapter.notifyDataSetChanged()
                            textTotal.text = shopcarAdapter.getSelectedPrice()
                        } else {
                            ToastUtil.showShort("请输入正确的数量")
                        }
                    }
                    // Guards against calling show() again on a dialog that is already open.
                    if (!inputDialog.isShowing) {
                        inputDialog.show()
                    }
                }
                R.id.imgCheck, R.id.constraintRoot -> {
                    //选中状态
                    list[position].isChecked = !(list[position].isChecked)
                    // After one row is flipped, the header state is recomputed from the adapter
                    // rather than toggled, so checking the last unchecked row turns select-all on.
                    isSelectAll = shopcarAdapter.isSelectedAll()
                    if (isSelectAll) {
                        textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            mContext.resources.getDrawable(R.drawable.icon_checked),
                            null,
                            null,
                            null
                        )
                    } else {
                        textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            mContext.resources.getDrawable(R.drawable.icon_uncheck),
                            null,
                            null,
                            null
                        )
                    }
                    textTotal.text = shopcarAdapter.getSelectedPrice()
                    shopcarAdapter.notifyDataSetChanged()
                }
            }
        }
        // Binding comes before setEmptyView(layout id), which inflates the empty layout against
        // the bound RecyclerView.
        recycler.adapter = shopcarAdapter
        shopcarAdapter.bindToRecyclerView(recycler)
        shopcarAdapter.setEmptyView(R.layout.no_data)

        //全选
        textSelectAll.setOnClickListener {
            // The header flips its own flag and then forces every row to match. With some rows
            // checked the flag is false, so a tap makes it true and checks all rows.
            isSelectAll = !isSelectAll
            if (isSelectAll) {
                textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    mContext.resources.getDrawable(R.drawable.icon_checked),
                    null,
                    null,
                    null
                )
            } else {
                textSelectAll.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    mContext.resources.getDrawable(R.drawable.icon_uncheck),
                    null,
                    null,
                    null
                )
            }
            shopcarAdapter.selectedAll(isSelectAll)
            textTotal.text = shopcarAdapter.getSelectedPrice()
        }

        textRequest.setOnClickListener {
            // Submitting is blocked locally when nothing is checked, so no request is sent with an
            // empty order.
            if (shopcarAdapter.getSelectedItems().size < 1) {
                ToastUtil.showShort("请选择要申请的物料")
                return@setOnClickListener
            }
            submit()
        }

        initData()
    }

    /**
     * Fetches the material list once, from initView. A SUCCESS code fills the list. The session
     * and profile codes redirect elsewhere, and any other code only shows the server message.
     */
    private fun initData() {
        Http.post {
            url = RiceHttpK.getUrl("matter-list")
            onSuccess { byts ->
                val context = mContext
                val target: Any = context
                // activity is set only when mContext is an AppCompatActivity or a Fragment.
                // Otherwise it stays null, and the NO_DATA branch falls back to a plain
                // startActivity.
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                // The body is decoded with the platform default charset. The envelope is parsed
                // first, and its data is parsed into a typed model only on SUCCESS.
                val json = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var model: ListsModel<ShopCarModel>? = null
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        model = StringNullAdapter.gson.fromJson<ListsModel<ShopCarModel>>(result.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // Session expired: clear the user and go back to the launcher
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        // NEW_TASK is needed because the intent starts from the application
                        // context. CLEAR_TASK drops the existing back stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        // Checks the top activity so that repeated responses do not stack a second
                        // launcher on top of one already showing.
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")
                        ) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        // Profile incomplete
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.SignupInfoActivity")
                        ) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(result.message)
                    }
                }
                // model is non-null only in the SUCCESS branch. The shared list is cleared and
                // refilled in place rather than reassigned, because the adapter keeps the original
                // list reference.
                if (model != null) {
                    list.clear()
                    list.addAll(model.lists)

                    shopcarAdapter.notifyDataSetChanged()
                }
            }
            onFail {
                var result = it.message
                // Failure messages that contain "java", such as exception text, are logged and
                // replaced with a generic toast. Other messages are shown as they are.
                if ((it.message ?: "").contains("java")) {
                    Logger.e(it.message ?: "")
                    result = "未知错误"
                }
                ToastUtil.showShort(result)
            }
        }
    }

    private fun submit() {
        Http.post {
            url = RiceHttpK.getUrl("submit-matter-order")
            params {
                "access_token" - MyApplication.instance.user!!.access_token
                "order_info" - shopcarAdapter.getIdAndNumJson()
            }
            onSuccess { byts ->
                val context = mContext
                val target: Any = context
                var activity: AppCompatActivity? = null
                if (context is AppCompatActivity) {
                    activity = context
                } else if (target is Fragment) {
                    activity = target.activity as AppCompatActivity
                }
                val json = String(byts, Charset.defaultCharset())
                val result = PublicModel.forjson(json)
                Logger.d(url)
                Logger.json(json)
                var model: OrderNumberModel? = null
                when (result.code) {
                    RiceHttpK.SUCCESS -> {
                        model = StringNullAdapter.gson.fromJson<OrderNumberModel>(result.data)
                    }
                    RiceHttpK.NO_TOKEN -> {
                        // Session expired: clear the user and go back to the launcher
                        ToastUtil.showShort("请先登录")
                        MyApplication.instance.clear()
                        val intent = Intent(MyApplication.instance, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        val bundle = Bundle()
                        bundle.putBoolean("toMain", true)
                        intent.putExtras(bundle)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.LauncherActivity")
                        ) {
                            MyApplication.instance.startActivity(intent)
                        }
                    }
                    RiceHttpK.NO_DATA -> {
                        // Profile incomplete
                        ToastUtil.showLong("请先完善资料")
                        val intent = Intent(MyApplication.instance, SignupInfoActivity::class.java)
                        if (!ActivityUtils.getTopActivity(MyApplication.instance)
                                .contains("com.belsara.klubrun.activity.SignupInfoActivity")
                        ) {
                            if (activity != null) {
                                activity.startActivityForResult(intent, 4672)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                    else -> {
                        ToastUtil.showShort(result.message)
                    }
                }
                // Only a SUCCESS response gives a model. Any other code has already been handled
                // above, and nothing more happens here.
                if (model != null) {
                    // A positive price opens CheckoutActivity as a deposit payment, with the order
                    // number and the price as a string. A price of 0 or less only confirms that
                    // the request was accepted.
                    if (model.price > 0) {
                        val bundle = Bundle()
                        bundle.putString("type", "deposit")
                        bundle.putString("orderNumber", model.order_number)
                        bundle.putString("price", model.price.toString())
                        ActivityUtils.openActivity(mContext, CheckoutActivity::class.java, bundle)
                    } else {
                        ToastUtil.showShort("申请成功，等待审核")
                    }
                }
            }
            onFail {
                var result = it.message
                if ((it.message ?: "").contains("java")) {
                    Logger.e(it.message ?: "")
                    result = "未知错误"
                }
                ToastUtil.showShort(result)
            }
        }
    }

    lateinit var deleteDialog: OkCancelDialog
    lateinit var inputDialog: InputDialog
    override fun clear() {
    }

    /**
     * Shared by the header toggle, which flips it, and the row toggle, which recomputes it from
     * the adapter. Both then redraw the header icon from this value.
     */
    var isSelectAll = false
}
