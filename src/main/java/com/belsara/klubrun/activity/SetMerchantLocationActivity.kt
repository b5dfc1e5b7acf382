package com.belsara.klubrun.activity

import android.app.Activity
import android.content.Intent
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import kotlinx.android.synthetic.main.activity_set_merchant_location.*

/**
 * Picks the place of an activity: the name typed here goes back as the "poiName" extra.
 */
class SetMerchantLocationActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_set_merchant_location
    }

    override fun getIntentData() {
    }

    override fun initView() {
        btnPoiOk.setOnClickListener {
            val data = Intent()
            data.putExtra("poiName", editPoiName.text.toString().trim())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun clear() {
    }
}
