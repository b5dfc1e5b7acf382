/*
 * Shows one fragment in a container with a single transaction, hiding the other fragments there
 * instead of removing them, so they stay added.
 */
package com.belsara.tool

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * Fragment切换
 */
object FragmentHelper {

    /**
     * 在containerId中显示target（未添加时添加），隐藏该容器中的其他Fragment。
     */
    fun switchFragment(target: Fragment, activity: FragmentActivity, containerId: Int) {
        val manager = activity.supportFragmentManager
        val transaction = manager.beginTransaction()
        // Only fragments whose id equals containerId, that is those added to that container, are
        // hidden.
        manager.fragments.filter { it !== target && it.id == containerId }.forEach { transaction.hide(it) }
        if (target.isAdded) transaction.show(target) else transaction.add(containerId, target)
        transaction.commit()
    }
}
