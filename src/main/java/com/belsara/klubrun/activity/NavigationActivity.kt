/*
 * Shows three guide pages in a pager, each a NavigationFragment built with its index 0, 1 or 2.
 * The skip button leads to login. initView fills listFragment once, and the pager adapter reads
 * that list directly for both page count and content.
 */
package com.belsara.klubrun.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.NavigationFragment
import com.belsara.tool.ActivityUtils

import kotlinx.android.synthetic.main.activity_navication.*

/**
 * 引导页
 */
class NavigationActivity:BaseActivity(){

    var listFragment = mutableListOf<Fragment>()

    override fun getLayoutId(): Int {
        return R.layout.activity_navication
    }

    override fun getIntentData() {

    }

    override fun clear() {

    }

    override fun initView() {

        for (i in 0..2){
            listFragment.add(NavigationFragment.newInstance(i))
        }

        // The limit equals the page count, so all three guide fragments stay created while
        // swiping.
        viewPager.setOffscreenPageLimit(listFragment.size)
        viewPager.setAdapter(object : FragmentStatePagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment {
                return listFragment.get(position)
            }

            override fun getCount(): Int {
                return listFragment.size
            }
        })

        textSkip.setOnClickListener {
            ActivityUtils.openActivity(mContext,LoginActivity::class.java)
            // Finishing removes the guide from the back stack, so pressing back on the login
            // screen does not return here.
            finish()
        }
    }
}
