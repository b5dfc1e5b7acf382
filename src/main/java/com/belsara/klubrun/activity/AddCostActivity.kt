/*
 * Edits one cost entry (group name, fee and team fee) as three editable rows and returns it to the
 * caller. Initial values and a position arrive as intent extras in getIntentData. initView builds
 * the rows into listInfo from them, and SignupInfoAdapter shows that list. On OK every row must be
 * filled. The values are copied by key into a CostModel, which is returned with the untouched
 * position.
 */
package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.adapter.SignupInfoAdapter
import com.belsara.klubrun.model.CostModel
import com.belsara.klubrun.model.SignupInfoModel
import com.belsara.tool.DecimalDigitsInputFilter
import com.belsara.tool.TextUtils
import com.belsara.tool.ToastUtil
import kotlinx.android.synthetic.main.activity_add_cost.*

class AddCostActivity : BaseActivity() {

    override fun clear() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_add_cost
    }

    // Missing extras fall back to empty strings and a position of -1, so the rows start blank.
    override fun getIntentData() {
        name = intent.extras?.getString("name", "") ?: ""
        price = intent.extras?.getString("price", "") ?: ""
        price1 = intent.extras?.getString("price1", "") ?: ""
        position = intent.extras?.getInt("position", -1) ?: -1
    }

    lateinit var signupInfoAdapter: SignupInfoAdapter

    override fun initView() {
        toolbar.setOnOkClickListener {
            var model = CostModel()
            // Rows are checked in list order, and the first empty one stops the save with a toast
            // naming that row. Nothing is returned until all three are filled.
            for (item in listInfo) {
                if (TextUtils.isEmpty(item.value)) {
                    ToastUtil.showShort("请填写${item.name}")
                    return@setOnOkClickListener
                }
                // Each row's key picks the CostModel field it fills. A key other than these three
                // would be checked for emptiness but not stored.
                when (item.key) {
                    "name" -> model.name = item.value
                    "price" -> model.price = item.value
                    "price1" -> model.price1 = item.value
                }
            }
            val resultIntent = Intent()
            val bundle = Bundle()
            // putSerializable needs CostModel to be Serializable. The caller reads it back under
            // the key "model".
            bundle.putSerializable("model", model)
            bundle.putInt("position", position)
            resultIntent.putExtras(bundle)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
        recycler.layoutManager = LinearLayoutManager(mContext)
        signupInfoAdapter = SignupInfoAdapter(mContext, listInfo)
        recycler.adapter = signupInfoAdapter

        listInfo.add(SignupInfoModel("组别名称", "name", "", SignupInfoModel.MODE_EDIT, value = name))
        // Both fee rows open a numeric keyboard that allows a decimal point, and each gets a
        // DecimalDigitsInputFilter built with 2.
        listInfo.add(SignupInfoModel("报名费", "price", "", SignupInfoModel.MODE_EDIT, inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, inputListener = DecimalDigitsInputFilter(
            2
        ), value = price))
        listInfo.add(SignupInfoModel("战队报名费", "price1", "", SignupInfoModel.MODE_EDIT, inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL, inputListener = DecimalDigitsInputFilter(
            2
        ), value = price1))
    }

    var listInfo: MutableList<SignupInfoModel> = mutableListOf()

    var name: String = ""
    var price: String = ""
    var price1: String = ""
    var position: Int = -1
}
