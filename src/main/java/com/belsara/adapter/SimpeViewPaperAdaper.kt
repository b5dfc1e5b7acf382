/*
 * Feeds a fixed fragment list to a ViewPager by position. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
 * lets only the page on screen reach RESUMED, while the others stay STARTED. Both lists are kept
 * by reference, not copied.
 */
package com.belsara.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * ViewPager的Fragment适配器，第i页为fragments[i]，标题为titles[i]。
 * From an activity it uses its supportFragmentManager, from a fragment its childFragmentManager.
 */
class SimpeViewPaperAdaper private constructor(
    fm: FragmentManager,
    private val fragments: List<Fragment>,
    private val titles: List<String>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    constructor(activity: FragmentActivity, fragments: List<Fragment>, titles: List<String>) :
            this(activity.supportFragmentManager, fragments, titles)

    constructor(fragment: Fragment, fragments: List<Fragment>, titles: List<String>) :
            this(fragment.childFragmentManager, fragments, titles)

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    /**
     * titles must be at least as long as fragments, or asking for a title past its end throws
     * IndexOutOfBoundsException.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
