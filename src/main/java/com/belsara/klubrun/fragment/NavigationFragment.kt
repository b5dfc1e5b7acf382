/*
 * Shows one page of a three-page intro sequence, picked by the "page" argument. initView first
 * resets all three indicator dots to the plain image, then sets the page's picture, caption and
 * focused dot. Only page 2 hides the dot row and shows the enter text, whose click opens
 * LoginActivity and finishes the host activity. Any other page number shows the dot row with no
 * dot focused and leaves the picture and caption as the layout declares them.
 */
package com.belsara.klubrun.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belsara.klubrun.BaseFragment
import com.belsara.klubrun.R
import com.belsara.klubrun.activity.LoginActivity
import com.belsara.tool.ActivityUtils

class NavigationFragment : BaseFragment() {
    companion object {
        fun newInstance(page: Int): NavigationFragment {
            val f = NavigationFragment()
            val args = Bundle()
            args.putInt("page", page)
            f.arguments = args
            return f
        }
    }


    var page = 0

    override fun initView() {
        page = if (arguments != null)
            arguments!!.getInt("page", 0)
        else
            0
        // Resetting every dot first means only the dot set in the when block below ends up
        // focused.
        requireView().findViewById<ImageView>(R.id.imgIndex0).setImageResource(R.drawable.img_index)
        requireView().findViewById<ImageView>(R.id.imgIndex1).setImageResource(R.drawable.img_index)
        requireView().findViewById<ImageView>(R.id.imgIndex2).setImageResource(R.drawable.img_index)
        // INVISIBLE keeps the dot row's space in the layout, so the last page keeps the same
        // layout as the others, while GONE removes textEnter's space entirely.
        if (page != 2) {
            requireView().findViewById<LinearLayout>(R.id.llIndex).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textEnter).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.llIndex).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.textEnter).visibility = View.VISIBLE
        }
        when (page) {
            0 -> {
                requireView().findViewById<ImageView>(R.id.img).setImageResource(R.drawable.img_navigation1)
                requireView().findViewById<ImageView>(R.id.imgText).setImageResource(R.drawable.text_navigation1)
                requireView().findViewById<ImageView>(R.id.imgIndex0).setImageResource(R.drawable.img_index_focus)
            }
            1 -> {
                requireView().findViewById<ImageView>(R.id.img).setImageResource(R.drawable.img_navigation2)
                requireView().findViewById<ImageView>(R.id.imgText).setImageResource(R.drawable.text_navigation2)
                requireView().findViewById<ImageView>(R.id.imgIndex1).setImageResource(R.drawable.img_index_focus)
            }
            2 -> {
                requireView().findViewById<ImageView>(R.id.img).setImageResource(R.drawable.img_navigation3)
                requireView().findViewById<ImageView>(R.id.imgText).setImageResource(R.drawable.text_navigation3)
                requireView().findViewById<ImageView>(R.id.imgIndex2).setImageResource(R.drawable.img_index_focus)
                // The click listener is set only here, on the one page where textEnter is visible.
                requireView().findViewById<TextView>(R.id.textEnter).setOnClickListener {
                    ActivityUtils.openActivity(mContext, LoginActivity::class.java)
                    // Finishing the host removes it from the back stack, so Back from
                    // LoginActivity does not return to the intro pages.
                    activity?.finish()
                }
            }
        }
    }


    override fun getContentViewLayoutID() = R.layout.fragment_navigation
}
