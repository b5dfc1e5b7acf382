/*
 * Shows a ranking screen with two tabs, one per person and one per team, each backed by a
 * RankFragment held in listFragments. initView builds the two fragments once, wires the back
 * button and both tab labels, then opens the member tab. changeTab restyles the labels and swaps
 * the chosen fragment into R.id.frame.
 */
package com.belsara.klubrun.activity

import android.widget.TextView

import androidx.fragment.app.Fragment

import com.belsara.klubrun.BaseActivity
import com.belsara.klubrun.R
import com.belsara.klubrun.fragment.RankFragment
import com.belsara.tool.FragmentHelper
import kotlinx.android.synthetic.main.activity_rank.*

class RankActivity : BaseActivity() {


    // Index 0 holds the person ranking and index 1 the team ranking, matching TAB_MEMBER and
    // TAB_TEAM.
    var listFragments = mutableListOf<Fragment>()

    override fun getLayoutId(): Int {
        return R.layout.activity_rank
    }

    // These values double as indices into listFragments, so they must follow the order in which
    // initView adds the fragments.
    companion object {
        const val TAB_MEMBER = 0
        const val TAB_TEAM = 1
    }

    override fun initView() {
        imgBack.setOnClickListener {
            finish()
        }
        // Fragments are only created while the list is empty, so a repeated initView call reuses
        // them instead of adding duplicates.
        if (listFragments.size < 1) {
            listFragments.add(
                RankFragment.newInstance(
                    "rank-list",
                    RankFragment.MODE_PERSON
                )
            )
            listFragments.add(
                RankFragment.newInstance(
                    "captain-rank-list",
                    RankFragment.MODE_TEAM
                )
            )
        }

        findViewById<TextView>(R.id.textMember).setOnClickListener {
            changeTab(TAB_MEMBER)
        }
        findViewById<TextView>(R.id.textTeam).setOnClickListener {
            changeTab(TAB_TEAM)
        }
        changeTab(TAB_MEMBER)

    }


    override fun onBackPressed() {

        finish()
    }

    // Both labels are first reset to gray6 text with no background, then the chosen one gets white
    // text and bg_redea_r15; any other tab value leaves both gray and switches nothing.
    private fun changeTab(tab: Int) {
        findViewById<TextView>(R.id.textMember).setTextColor(mContext.resources.getColor(R.color.gray6))
        textMember.background = null
        findViewById<TextView>(R.id.textTeam).setTextColor(mContext.resources.getColor(R.color.gray6))
        textTeam.background = null
        when (tab) {
            TAB_MEMBER -> {
                textMember.setTextColor(mContext.resources.getColor(R.color.white))
                textMember.background =
                    mContext.resources.getDrawable(R.drawable.bg_redea_r15)
                FragmentHelper.switchFragment(listFragments[tab], this, R.id.frame)
            }
            TAB_TEAM -> {
                findViewById<TextView>(R.id.textTeam).setTextColor(mContext.resources.getColor(R.color.white))
                textTeam.background =
                    mContext.resources.getDrawable(R.drawable.bg_redea_r15)
                FragmentHelper.switchFragment(listFragments[tab], this, R.id.frame)
            }
        }
    }

    override fun clear() {
    }
    override fun getIntentData() {
    }
}
