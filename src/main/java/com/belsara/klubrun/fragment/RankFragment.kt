/*
 * Shows rankings in three tabs, for week, month and year, in a ViewPager with a tab strip. Each
 * tab is a RankItemFragment built from the same url and mode with a different period type.
 * initView reads url and mode from the arguments, then initTab builds the tab lists and wires the
 * pager. curindex tracks the selected page, and when scrolling settles the current tab's fragment
 * receives onHiddenChanged(false).
 */
package com.belsara.klubrun.fragment

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.belsara.adapter.SimpeViewPaperAdaper
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.RunRecordActivity
import com.belsara.view.PagerSlidingTabStrip

class RankFragment : BaseFragment() {
    /**
     * Index into fragmentList, kept current by the page-change listeners below.
     */
    var curindex = 0
    private var mAdapter: SimpeViewPaperAdaper? = null
    var listTabs: MutableList<String> = ArrayList()
    var fragmentList: MutableList<Fragment> = ArrayList()
    var url: String = ""
    var mode = 0
    override fun initView() {
        url = if (arguments != null)
            // getString can still return null when the key is stored with a null value, so the
            // elvis keeps url non-null.
            arguments!!.getString("url", "") ?: ""
        else
            ""
        mode = if (arguments != null)
            arguments!!.getInt("mode", 0)
        else
            0
        initTab()
    }




    private fun initTab() {
        // listTabs and fragmentList are fields, so a repeat initView on the same instance keeps
        // three tabs instead of adding three more.
        if (listTabs.size < 1) {
            listTabs.add("周")
            // listTabs and fragmentList must stay in the same order.
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_周,mode))
            listTabs.add("月")
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_月,mode))
            listTabs.add("年")
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_年,mode))
        }
        // A limit of 3 pages on each side keeps every tab's page alive once created.
        requireView().findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragmentList[position]
            }

            override fun getCount(): Int {
                return fragmentList.size
            }
        }
        requireView().findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                curindex = position

            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }
        })
        requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        // This adapter replaces the anonymous one set above, so it is the one the pager keeps,
        // built from the same two lists.
        mAdapter = SimpeViewPaperAdaper(this, fragmentList, listTabs)
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = mAdapter
        // Links the tab strip to the pager, with index 0 selected to match currentItem.
        requireView().findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setViewPager(requireView().findViewById(R.id.viewPager), 0)
        requireView().findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                curindex = position
            }

            override fun onPageScrollStateChanged(arg0: Int) {
                // For example, swiping from week to month sets curindex to 1 in onPageSelected,
                // and when scrolling goes idle fragmentList[1] gets onHiddenChanged(false).
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    fragmentList[curindex].onHiddenChanged(false)
                }
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }
        })
    }

    override fun getContentViewLayoutID() = R.layout.fragment_tab

    companion object {

        /**
         * Values for mode, passed unchanged to every RankItemFragment.
         */
        const val MODE_TEAM=0
        const val MODE_PERSON=1
        /**
         * @return A new instance of fragment RankFragment.
         */
        fun newInstance(url: String,mode:Int) =
                RankFragment().apply {
                    arguments = Bundle().apply {
                        putString("url", url)
                        putInt("mode", mode)
                    }
                }
    }
}
