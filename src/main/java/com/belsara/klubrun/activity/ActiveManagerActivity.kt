/*
 * Hosts four ActiveListFragment pages in a ViewPager with a tab strip. Each page has a status
 * filter from 1 to 4, and all pages share the same mode. getIntentData reads mode and status from
 * the intent, and initTab uses both, so getIntentData must run first. The publish label opens
 * PushActiveActivity. curindex follows the selected page so the tab listener can tell that page it
 * is now visible.
 */
package com.belsara.klubrun.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.belsara.adapter.SimpeViewPaperAdaper
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.ActiveListFragment
import com.belsara.tool.ActivityUtils
import kotlinx.android.synthetic.main.activity_active_manager.*

/**
 * 活动管理
 */
class ActiveManagerActivity : BaseActivity() {
    var fragmentList: MutableList<Fragment> = ArrayList<Fragment>()
    var listTabs: MutableList<String> = ArrayList<String>()
    var mode:Int = 0
    var status:Int = 0
    private lateinit var mAdapter: SimpeViewPaperAdaper
    // Index of the selected page, from 0 to 3, updated by both page listeners.
    var curindex = 0
    override fun initView() {
        textPublish.setOnClickListener {
            ActivityUtils.openActivity(mContext,PushActiveActivity::class.java)
        }
        initTab()
    }
    private fun initTab() {
        // Titles and fragments are added in pairs, so index i of listTabs labels index i of
        // fragmentList.
        listTabs.add("未开始")
        fragmentList.add(ActiveListFragment.newInstance(mode,1))
        listTabs.add("进行中")
        fragmentList.add(ActiveListFragment.newInstance(mode,2))
        listTabs.add("已结束")
        fragmentList.add(ActiveListFragment.newInstance(mode,3))
        listTabs.add("全部")
        fragmentList.add(ActiveListFragment.newInstance(mode,4))
        // With four pages, a limit of 4 keeps every created page in memory.
        viewPager.offscreenPageLimit = 4
        viewPager.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList.get(position)
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                curindex = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        mAdapter = SimpeViewPaperAdaper(this, fragmentList, listTabs)
        viewPager.adapter = mAdapter
        mPagerTab.setViewPager(viewPager, 0)
        mPagerTab.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                arg0: Int,
                arg1: Float,
                arg2: Int
            ) {
            }

            override fun onPageSelected(arg0: Int) {
                curindex = arg0
            }

            override fun onPageScrollStateChanged(arg0: Int) {
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    // Once scrolling settles, onHiddenChanged(false) tells the fragment now on
                    // screen that it is shown.
                    fragmentList.get(curindex).onHiddenChanged(false)
                }
            }
        })
        // status is a page index counted from 0, while the fragments were built with filters 1 to
        // 4. So status 2 opens 已结束, whose fragment was given 3.
        viewPager.currentItem = status
    }
    override fun getIntentData() {
        // If extras or keys are missing, both values fall back to 0, which means the first tab and
        // mode 0.
        mode = intent.extras?.getInt("mode",0) ?: 0
        status = intent.extras?.getInt("status",0) ?: 0
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_active_manager
    }

    override fun clear() {

    }
}
