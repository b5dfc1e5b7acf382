/*
 * Shows run records in four swipeable pages, day, week, month and year, each a RunRecordFragment
 * built from its type constant and the uid. getIntentData reads the starting type, toolbar title
 * and uid; initView sets the title and calls initTab, which builds the pages, attaches the adapter
 * and tab strip, then jumps to the page for defultType. curindex tracks the selected page and is
 * kept current by the page-change listeners.
 */
package com.belsara.klubrun.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.belsara.adapter.SimpeViewPaperAdaper
import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.RunRecordFragment
import com.belsara.tool.TextUtils
import com.belsara.view.PagerSlidingTabStrip
import com.belsara.view.RiceToolbar

class RunRecordActivity : BaseActivity() {

    /**
     * Page index of the selected tab, 0 to 3 in the order day, week, month, year.
     */
    var curindex = 0
    private lateinit var mAdapter: SimpeViewPaperAdaper
    var listTabs = mutableListOf<String>();
    var fragmentList = mutableListOf<Fragment>()
    /**
     * Type constant of the page to open first; type2index turns it into a page index.
     */
    var defultType = TYPE_日
    var title = ""
    var uid = ""//用于获取他人跑步记录

    override fun getLayoutId(): Int {
        return R.layout.activity_run_record
    }

    override fun initView() {
        // title and uid take effect here only if getIntentData has already run; with an empty
        // title the toolbar title is left untouched.
        if (TextUtils.isNotEmpty(title)) {
            findViewById<RiceToolbar>(R.id.toolbar).setTitle(title)
        }
        initTab()
    }

    /**
     * Type constants are not page indices: TYPE_月 is 1 but its page is index 2, and TYPE_日 is 3
     * but its page is 0. A type matching none of the four leaves curindex unchanged before the
     * pager is moved.
     */
    private fun type2index() {
        when (defultType) {
            TYPE_月 -> {
                curindex = 2
            }
            TYPE_周 -> {
                curindex = 1
            }
            TYPE_日 -> {
                curindex = 0
            }
            TYPE_年 -> {
                curindex = 3
            }
        }
        findViewById<ViewPager>(R.id.viewPager).currentItem = curindex;
    }

    /**
     * The order of these adds fixes the page order that type2index and curindex rely on.
     */
    private fun initTab() {
        listTabs.add("日")
        fragmentList.add(RunRecordFragment.newInstance(TYPE_日, uid))

        listTabs.add("周")
        fragmentList.add(RunRecordFragment.newInstance(TYPE_周, uid))

        listTabs.add("月")
        fragmentList.add(RunRecordFragment.newInstance(TYPE_月, uid))

        listTabs.add("年")
        fragmentList.add(RunRecordFragment.newInstance(TYPE_年, uid))

        // A limit of 4 with four pages keeps every other page alive next to the shown one while
        // swiping.
        findViewById<ViewPager>(R.id.viewPager).offscreenPageLimit = 4
        findViewById<ViewPager>(R.id.viewPager).adapter =
            object : FragmentStatePagerAdapter(supportFragmentManager) {
                override fun getItem(position: Int): Fragment {
                    return fragmentList.get(position)
                }

                override fun getCount(): Int {
                    return fragmentList.size
                }
            }
        findViewById<ViewPager>(R.id.viewPager).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                curindex = position;
            }
        })
        findViewById<ViewPager>(R.id.viewPager).currentItem = 0;

        // This adapter also receives the tab labels and takes the place of the one set above as
        // the pager's adapter.
        mAdapter = SimpeViewPaperAdaper(this, fragmentList, listTabs);
        findViewById<ViewPager>(R.id.viewPager).adapter = mAdapter
        findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setViewPager(
            findViewById<ViewPager>(R.id.viewPager), 0
        )
        findViewById<PagerSlidingTabStrip>(R.id.mPagerTab).setOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {
                // When a swipe settles, the fragment now shown gets onHiddenChanged(false), so it
                // can react to becoming visible.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    fragmentList.get(curindex).onHiddenChanged(false)
                }
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(arg0: Int) {
                curindex = arg0;
            }
        })
        // Runs after the adapter and tab strip are in place, moving the pager to the starting
        // page.
        type2index();

    }

    /**
     * These values are what RunRecordFragment receives and what the "type" extra carries;
     * type2index maps them to page positions.
     */
    companion object {
        const val TYPE_日 = 3
        const val TYPE_周 = 2
        const val TYPE_月 = 1
        const val TYPE_年 = 4
    }

    override fun clear() {

    }

    override fun getIntentData() {
        // Missing extras fall back to TYPE_日 (the day page), and to an empty title and uid.
        defultType = intent.extras?.getInt("type", TYPE_日) ?: TYPE_日
        title = intent.extras?.getString("title", "") ?: ""
        uid = intent.extras?.getString("uid", "") ?: ""
    }
}
