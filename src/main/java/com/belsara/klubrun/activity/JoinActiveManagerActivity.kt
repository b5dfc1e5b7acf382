/*
 * Shows joined activities as four swipeable tabs, one JoinActiveListFragment per status, and opens
 * on the tab chosen by the status extra. getIntentData stores mode and status, then initView hides
 * the publish button and calls initTab. initTab fills listTabs and fragmentList side by side, so a
 * tab title and its page share an index. curindex follows the selected page, and when a swipe
 * comes to rest the fragment at that index gets onHiddenChanged(false).
 */
package com.belsara.klubrun.activity

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.belsara.adapter.SimpeViewPaperAdaper
import com.belsara.klubrun.adapter.JoinActiveAdapter
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.JoinActiveListFragment
import com.belsara.view.PagerSlidingTabStrip

import kotlinx.android.synthetic.main.activity_active_manager.*

/**
 * 加入活动主页
 */
class JoinActiveManagerActivity:BaseActivity(){

    var mode: Int = 0
    var status=0
    private lateinit var mAdapter: SimpeViewPaperAdaper
    var curindex: Int = 0
    var fragmentList = mutableListOf<Fragment>()
    var listTabs = mutableListOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_active_manager
    }

    override fun getIntentData() {
        // When extras are absent, both values fall back to 0, so the screen opens on the first
        // tab.
        mode= intent.extras?.getInt("mode",0) ?: 0
        status= intent.extras?.getInt("status",0) ?: 0
    }

    override fun clear() {
    }

    override fun initView() {
        var textPublish=findViewById<TextView>(R.id.textPublish)
        // The shared layout's publish button is not used on this screen.
        textPublish.visibility=View.GONE
        initTab()
    }

    private fun initTab(){

        // Page order maps page index to list type: pages 0..3 hold types 1..4, e.g. page 1 is
        // "进行中" with STATUS_ING.
        listTabs.add("未开始")
        fragmentList.add(JoinActiveListFragment.newInstance(JoinActiveAdapter.STATUS_NOSTART))

        listTabs.add("进行中")
        fragmentList.add(JoinActiveListFragment.newInstance(JoinActiveAdapter.STATUS_ING))

        listTabs.add("已结束")
        fragmentList.add(JoinActiveListFragment.newInstance(JoinActiveAdapter.STATUS_FINISHED))

        listTabs.add("全部")
        fragmentList.add(JoinActiveListFragment.newInstance(JoinActiveAdapter.STATUS_ALL))

        // With a limit of 4 and only four pages, every tab fragment stays created while the user
        // swipes between tabs.
        viewPager.setOffscreenPageLimit(4)
        // This adapter is replaced by mAdapter a few lines below, so the pager ends up showing
        // mAdapter's pages.
        viewPager.setAdapter(object : FragmentStatePagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment {
                return fragmentList.get(position)
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        })

        viewPager.setOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                curindex = position
            }
        })

        // Titles match pages only while listTabs and fragmentList are filled in the same order.
        mAdapter = SimpeViewPaperAdaper(this, fragmentList, listTabs)
        viewPager.setAdapter(mAdapter)
        // Attaches the strip to the pager at page 0; the jump to the status tab happens
        // afterwards.
        mPagerTab.setViewPager(viewPager, 0)
        mPagerTab.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {
                // The fragment is told only once scrolling settles, so a fling across several tabs
                // notifies just the page it lands on, as set by onPageSelected.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    fragmentList.get(curindex).onHiddenChanged(false)

                }
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }

            override fun onPageSelected(arg0: Int) {
                curindex = arg0
            }
        })
        // status=2 opens the third tab (STATUS_FINISHED); ViewPager clamps values outside 0..3 to
        // the nearest page.
        viewPager.currentItem=status
    }
}
