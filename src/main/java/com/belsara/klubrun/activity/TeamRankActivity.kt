/*
 * Builds a team ranking screen with three tabs (week, month and year), each a RankItemFragment
 * made with the same url, mode and teamId and differing only in its period code. getIntentData
 * reads status, title and teamId, and initView uses them. This means those fields must be filled
 * before initView runs, or the fragments get an empty teamId and the week tab. initTab sets the
 * pager's adapter, binds the tab strip to the pager and then calls type2index to open the tab
 * matching status. curindex follows the selected page and picks which fragment is told it is
 * visible once a swipe settles.
 */
package com.belsara.klubrun.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.belsara.adapter.SimpeViewPaperAdaper
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.RankFragment
import com.belsara.klubrun.fragment.RankItemFragment
import com.belsara.tool.TextUtils
import com.belsara.view.PagerSlidingTabStrip
import com.belsara.view.RiceToolbar

class TeamRankActivity : BaseActivity() {

    /**
     * Index of the selected page, 0 to 2 once the tabs exist. Both page listeners write it, and
     * the tab strip's idle handler uses it to index fragmentList.
     */
    var curindex = 0
    /**
     * Parallel to fragmentList: the title at index i labels the fragment at index i.
     */
    var listTabs: MutableList<String> = ArrayList()
    private lateinit var mAdapter: SimpeViewPaperAdaper
    var fragmentList: MutableList<Fragment> = ArrayList()
    val url = "rank-list"
    val mode = RankFragment.MODE_PERSON
    /**
     * Defaults to the week code until getIntentData replaces it.
     */
    var status = RunRecordActivity.TYPE_周
    var title = ""
    var teamId = ""

    override fun initView() {
        // With an empty title the toolbar keeps whatever title the layout gives it.
        if (TextUtils.isNotEmpty(title)) {
            findViewById<RiceToolbar>(R.id.toolbar).setTitle(title)
        }
        initTab()
    }

    /**
     * 根据类型选择要显示的tab
     */
    private fun type2index() {
        // The week, month and year codes select tabs 0, 1 and 2. Any other code leaves the current
        // tab unchanged.
        curindex = when (status) {
            RunRecordActivity.TYPE_周 -> {
                0
            }
            RunRecordActivity.TYPE_月 -> {
                1
            }
            RunRecordActivity.TYPE_年 -> {
                2
            }
            else -> {
                curindex
            }
        }
        // For example, status TYPE_月 gives curindex 1, so the second (month) page is shown.
        findViewById<ViewPager>(R.id.viewPager).currentItem = curindex

    }

    private fun initTab() {
        // Lists are filled only while empty, so a repeated initTab call reuses the same three
        // fragments instead of adding three more.
        if (listTabs.size < 1) {
            listTabs.add("周")
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_周, mode, teamId))
            listTabs.add("月")
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_月, mode, teamId))
            listTabs.add("年")
            fragmentList.add(RankItemFragment.newInstance(url, RunRecordActivity.TYPE_年, mode, teamId))
        }
        // With three pages, a limit of 3 keeps every fragment alive whichever page is shown.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentStatePagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return fragmentList[position]
                }

                override fun getCount(): Int {
                    return fragmentList.size
                }

            }

        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                curindex = position
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        // Starts on page 0; type2index moves to the page for status afterwards.
        findViewById<ViewPager>(R.id.viewPager).currentItem = 0
        mAdapter = SimpeViewPaperAdaper(this, fragmentList, listTabs)
        findViewById<ViewPager>(R.id.viewPager).adapter = mAdapter
        // The strip is bound to the pager with tab 0 highlighted.
        findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setViewPager(findViewById(R.id.viewPager), 0)
        findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {

            }

            override fun onPageSelected(arg0: Int) {
                curindex = arg0
            }

            override fun onPageScrollStateChanged(arg0: Int) {
                // once scrolling settles, tell the current page it is visible
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    // curindex was set by onPageSelected for the page now on screen, so the
                    // fragment notified is the visible one.
                    fragmentList[curindex].onHiddenChanged(false)
                }
            }
        })

        // Must come after the adapter is set, because ViewPager ignores currentItem while it has
        // no adapter or pages.
        type2index()
    }


    override fun clear() {

    }

    override fun getLayoutId() = R.layout.activity_team_rank

    override fun getIntentData() {
        // Without a status extra, the week tab is shown.
        status = intent.extras?.getInt("status", RunRecordActivity.TYPE_周) ?: RunRecordActivity.TYPE_周
        // Missing extras give an empty title and teamId; an empty teamId is still passed to every
        // fragment.
        title = intent.extras?.getString("title", "") ?: ""
        teamId = intent.extras?.getString("teamId", "") ?: ""
    }
}
